/*
 * Loads the store list from the pipe-separated raw resource stores in the background and prepares
 * a map pin image for each store. The header row is read first and sets the static column indices
 * on StoresScreenModel.Store, which each later row's Store constructor relies on. For each store,
 * prepareLocationMarker downloads the logo, scales it to the mask, cuts it with the mask, draws it
 * onto the pin background and saves it as a PNG in the cache directory. A pin file that already
 * exists is reused and not rebuilt. Read errors end the loop early, but the stores gathered so far
 * are still returned.
 */
package com.draderix.eren1.loaders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.draderix.eren1.R;
import com.draderix.eren1.models.StoresScreenModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class StoresLoader extends AsyncTaskLoader<StoresScreenModel> {

    private static final String TAG = StoresLoader.class.getSimpleName();

    private final Resources resources;
    /**
     * The app cache directory, where each store's pin PNG is saved under
     * store.getMarkerBitmapName().
     */
    private final File cacheDirectory;

    /**
     * With DST_OUT, drawing the mask clears the logo wherever the mask is opaque and keeps it
     * where the mask is transparent.
     */
    private final Paint maskPaint;
    /**
     * Decoded in loadInBackground after the header line and before any row, and
     * prepareLocationMarker needs both to be set.
     */
    private Bitmap mask, markerBackground;

    public StoresLoader(Context context) {
        super(context);
        resources = context.getResources();
        cacheDirectory = context.getCacheDir();
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public StoresScreenModel loadInBackground() {
        final ArrayList<StoresScreenModel.Store> stores = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(resources.openRawResource(R.raw.stores), "UTF-8"));
            String temp;
            // An empty resource has no header, so no bitmaps are decoded and an empty model is
            // returned.
            if ((temp = bufferedReader.readLine()) != null) {
                initializeColumns(temp);

                markerBackground = BitmapFactory.decodeResource(resources, R.drawable.pin);
                mask = BitmapFactory.decodeResource(resources, R.drawable.pin_logo_mask);

                int line = 0;
                while ((temp = bufferedReader.readLine()) != null) {
                    line += 1;
                    try {
                        // Any failure in a row is swallowed. A store whose constructor succeeds is
                        // added before its pin is built, so a pin failure still keeps the store in
                        // the list.
                        final StoresScreenModel.Store store = new StoresScreenModel.Store(temp);
                        stores.add(store);
                        prepareLocationMarker(store);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (IOException e) {
            // Stores read before the error are kept and returned.
            Log.e(TAG, "Exception occurred while reading stores.txt", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception occurred while closing reader", e);
                }
            }
        }
        // Never returns null; at worst the list is empty.
        return new StoresScreenModel(stores);
    }

    private void initializeColumns(String csvHeader) {
        // The pipe is escaped because split takes a regular expression, so "A|B" gives ["A", "B"].
        final String[] headers = csvHeader.split("\\|");
        for (int i = 0; i < headers.length; i++) {
            // The first header includes a leading U+FEFF because InputStreamReader does not strip
            // a UTF-8 byte order mark. Unknown headers are ignored, and a repeated header keeps
            // its last index. A column missing from the header keeps whatever static index it had
            // before.
            final String key = headers[i].trim();
            if ("\ufeffMA\u011eAZA \u0130SM\u0130".equalsIgnoreCase(key)) StoresScreenModel.Store.storeNameColumn = i;
            else if ("MARKA".equalsIgnoreCase(key)) StoresScreenModel.Store.brandColumn = i;
            else if ("IMAGE".equalsIgnoreCase(key)) StoresScreenModel.Store.imageColumn = i;
            else if ("ADRES".equalsIgnoreCase(key)) StoresScreenModel.Store.addressColumn = i;
            else if ("TELEFON".equalsIgnoreCase(key)) StoresScreenModel.Store.phoneColumn = i;
            else if ("\u015eEH\u0130R".equalsIgnoreCase(key)) StoresScreenModel.Store.cityColumn = i;
            else if ("\u0130L\u00c7E".equalsIgnoreCase(key)) StoresScreenModel.Store.districtColumn = i;
            else if ("X".equalsIgnoreCase(key)) StoresScreenModel.Store.xColumn = i;
            else if ("Y".equalsIgnoreCase(key)) StoresScreenModel.Store.yColumn = i;
        }
    }

    private void prepareLocationMarker(StoresScreenModel.Store store) {
        // An existing file ends the work for this store, so each pin is built once for the life of
        // the cache.
        File pinImageBitmap = new File(cacheDirectory.getPath(), store.getMarkerBitmapName());
        if (!pinImageBitmap.exists()) {

            // Download logo image
            Bitmap logo;
            try {
                // This returns before the file is created, so a failed download is tried again on
                // the next load.
                logo = downloadBitmap(store.image);
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while downloading logo", e);
                return;
            }

            try {
                // The file is created before drawing; saveBitmap deletes it again if saving fails,
                // so a later load tries once more.
                pinImageBitmap.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Exception occurred while creating file", e);
                return;
            }

            // The pin is built at the full size of the pin background image.
            final Bitmap marker = Bitmap.createBitmap(markerBackground.getWidth(), markerBackground.getHeight(), Bitmap.Config.ARGB_8888);

            int newLogoWidth, newLogoHeight;
            // The logo is scaled to fill the mask along its longer side. With a 100x80 mask, a
            // 200x100 logo gives a ratio of 0.5 and a size of 100x40. A 50x100 logo goes to the
            // portrait branch and becomes 50x80. A square logo also takes that branch, with a
            // ratio of 1, and fills the mask.
            if (logo.getWidth() > logo.getHeight()) {
                // Landscape logo
                float ratio = logo.getHeight() / (float) logo.getWidth();
                newLogoWidth = mask.getWidth();
                newLogoHeight = (int) (mask.getHeight() * ratio);
            } else {
                // Portrait logo
                float ratio = logo.getWidth() / (float) logo.getHeight();
                newLogoHeight = mask.getHeight();
                newLogoWidth = (int) (mask.getWidth() * ratio);
            }

            // A transparent canvas the size of the mask, onto which the scaled logo is centred and
            // then cut.
            final Bitmap maskedLogo = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
            final Bitmap resizedLogo = Bitmap.createScaledBitmap(logo, newLogoWidth, newLogoHeight, false);
            maskedLogo.setHasAlpha(true);
            // The original logo is freed as soon as the scaled copy exists, to keep bitmap memory
            // low during the loop. A logo that already has the new size comes back as the same
            // bitmap, which is still drawn below.
            if (resizedLogo != logo) {
                logo.recycle();
            }
            final Canvas logoCanvas = new Canvas(maskedLogo);
            // Centres the logo with integer division, so a 100x40 logo in a 100x80 mask lands at
            // (0, 20).
            logoCanvas.drawBitmap(resizedLogo, maskedLogo.getWidth() / 2 - resizedLogo.getWidth() / 2, maskedLogo.getHeight() / 2 - resizedLogo.getHeight() / 2, null);
            logoCanvas.drawBitmap(mask, 0, 0, maskPaint);

            final Canvas canvas = new Canvas(marker);
            canvas.drawBitmap(markerBackground, 0, 0, null);
            // Centred horizontally on the pin, and centred vertically on the marker_image_top
            // offset from the pin's top edge.
            canvas.drawBitmap(maskedLogo, markerBackground.getWidth() / 2 - maskedLogo.getWidth() / 2, resources.getDimensionPixelSize(R.dimen.marker_image_top) - maskedLogo.getHeight() / 2, null);

            saveBitmap(marker, pinImageBitmap);
            marker.recycle();
            resizedLogo.recycle();
            maskedLogo.recycle();
        }
    }

    private Bitmap downloadBitmap(String url) throws Exception {
        InputStream is = null;
        try {
            is = (InputStream) new URL(url).getContent();
            final Bitmap bitmap = BitmapFactory.decodeStream(is);
            // decodeStream answers null for content that is not an image.
            if (bitmap == null) {
                throw new IOException("Logo is not an image: " + url);
            }
            return bitmap;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception occurred while closing InputStream", e);
                }
            }
        }
    }

    private void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream outputStream = null;
        boolean saved = false;
        try {
            outputStream = new FileOutputStream(file);
            // compress returns false when it cannot write the image, and a thrown exception leaves
            // saved at false as well.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while saving location marker", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception occurred while closing file output stream", e);
                }
            }
            // An empty or partial file would pass for a cached marker on every later load.
            if (!saved) {
                file.delete();
            }
        }
    }
}
