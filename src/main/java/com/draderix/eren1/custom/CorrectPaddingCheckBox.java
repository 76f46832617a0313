/*
 * A CheckBox that adds extra left padding on older Android versions and applies an app font from
 * TypefaceHelper. Every constructor routes through init, so both steps run however the view is
 * created.
 */
package com.draderix.eren1.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CorrectPaddingCheckBox extends CheckBox {
    public CorrectPaddingCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    public CorrectPaddingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CorrectPaddingCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 17, add 10dp of extra left padding
            final float scale = getResources().getDisplayMetrics().density;
            // The 10dp is converted to pixels by density and rounded: at density 1.5 this adds 15
            // pixels (10 × 1.5 + 0.5 = 15.5, truncated).
            setPadding(getPaddingLeft() + (int) (10.0f * scale + 0.5f), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }

        initTypeface(context, attrs);
    }

    private void initTypeface(Context context, AttributeSet attrs) {
        // The typeface lookup runs only outside the layout editor's preview.
        if (!this.isInEditMode()) {
            setTypeface(TypefaceHelper.getTypeface(context, attrs));
        }
    }
}
