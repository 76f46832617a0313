/*
 * Maps a font attribute to an asset font file and caches the loaded Typeface per file name, so
 * each asset is read once however many views ask for it.
 */
package com.draderix.eren1.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.draderix.eren1.R;

import java.util.HashMap;

public class TypefaceHelper {
    private static final HashMap<String, Typeface> TYPEFACES = new HashMap<>();

    public static final String resolveAttrToFontFileName(int value) {
        String fileName;
        // 2 selects arialbd.ttf; 1 and any other value fall back to arial.ttf.
        switch (value) {
            case 1:
                fileName = "arial.ttf";
                break;
            case 2:
                fileName = "arialbd.ttf";
                break;
            default:
                fileName = "arial.ttf";
                break;
        }
        return fileName;
    }

    public static Typeface getTypeface(Context context, AttributeSet attrs) {
        int fontType = 1;
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppFont);
            // The AppFont fontType attribute is read, defaulting to 1. With null attrs the
            // lookup is skipped and 1 is used, so the asset path is "fonts/arial.ttf".
            fontType = a.getInt(R.styleable.AppFont_fontType, 1);
            a.recycle();
        }
        String fileName = resolveAttrToFontFileName(fontType);
        if(!TYPEFACES.containsKey(fileName)) {
            TYPEFACES.put(fileName, Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", fileName)));
        }
        return TYPEFACES.get(fileName);
    }
}
