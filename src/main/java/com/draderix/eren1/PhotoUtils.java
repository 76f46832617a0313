package com.draderix.eren1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

public class PhotoUtils {

    /**
     * Decodes the file at a power-of-two sample size that keeps both sides at least sizePx, so a
     * camera photo is not loaded at full size. A missing or unreadable file leaves the view as it
     * is.
     */
    public static void setPhoto(String filePath, ImageView view, int sizePx) {
        if (filePath == null || !new File(filePath).exists())
            return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= sizePx
                && options.outHeight / (inSampleSize * 2) >= sizePx) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap != null)
            view.setImageBitmap(bitmap);
    }
}
