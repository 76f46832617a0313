/*
 * Shows the user's stored phone number as a QR code plus digit-grouped text once logged in, and
 * redraws it when the "ParoPhoneNumber" preference later gets a non-empty value. When its pager
 * page scrolls into view while logged out, it instead saves a screenshot of the main activity as a
 * PNG in the cache directory and starts the first subscribe step with that file's path. The
 * preference listener is registered in onViewCreated and removed in onDestroyView, so it only
 * fires while the QR views exist.
 */
package com.draderix.eren1.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.glxn.qrgen.android.QRCode;

public class PhoneNumberFragment extends BaseInnerFragment {
    private View qrView;
    private ImageView qrImage;
    private TextView qrPhoneTextView;
    /**
     * Kept in a field so the same instance can be passed to both register and unregister.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("ParoPhoneNumber".equals(key)
                    && !TextUtils.isEmpty(ErenHoldingPreferences.getParoNumber(getActivity())))
                displayQr(ErenHoldingPreferences.getParoNumber(getActivity()));
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        qrView = view.findViewById(R.id.qrLayout);
        qrImage = (ImageView) view.findViewById(R.id.qrImage);
        qrPhoneTextView = (TextView) view.findViewById(R.id.qrPhone);
        if (ErenHoldingPreferences.isLoggedIn(getActivity()))
            displayQr(ErenHoldingPreferences.getParoNumber(getActivity()));
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onViewPagerScrolledIn() {
        super.onViewPagerScrolledIn();
        if (!ErenHoldingPreferences.isLoggedIn(getActivity())) {
            // Cache a screenshot to use as background of the subscribe screen
            Bitmap bitmap = ((MainActivity) getActivity()).getScreenshot();
            // A null screenshot means no file is written and the subscribe screen is not opened;
            // the cast above requires the host to be MainActivity.
            if (bitmap != null) {
                // The file name is fixed, so each scroll-in overwrites the previously cached
                // background.
                final File imageFile = new File(getActivity().getCacheDir() + "/backgroundCache.png");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(imageFile);
                    // The quality value of 100 has no effect for lossless PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.e("MainActivity", e.getMessage(), e);
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
                SubscribeStep1Activity.start(getActivity(), imageFile.getPath());
            }
        }
    }

    private void displayQr(String phone) {
        // An empty or null number leaves the QR layout exactly as it was.
        if (!TextUtils.isEmpty(phone)) {
            // Only parentheses and spaces are removed; for example, "(012) 345 67 89" becomes
            // "0123456789", which is encoded into a square QR code qr_dimen pixels on each side.
            String qrString = phone.replace("(", "").replace(")", "").replace(" ", "");
            int size = getResources().getDimensionPixelSize(R.dimen.qr_dimen);
            ByteArrayOutputStream out = QRCode.from(qrString).withSize(size, size).stream();
            byte[] qrAsPng;
            try {
                // QRGen yields PNG bytes in a stream, which are then decoded back into a Bitmap
                // for the ImageView.
                qrAsPng = out.toByteArray();
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(qrAsPng, 0, qrAsPng.length);
            qrImage.setImageBitmap(bmp);
            // Group the digits for display; shorter numbers are shown unformatted
            try {
                // With the example above this gives "012 345 67 89"; digits past the tenth are
                // left out of the displayed text but remain in the QR code.
                qrString = String.format("%s %s %s %s", qrString.substring(0, 3), qrString.substring(3, 6), qrString.substring(6, 8), qrString.substring(8, 10));
            } catch (Exception e) {
            }
            qrPhoneTextView.setText(qrString);
            qrView.setVisibility(View.VISIBLE);
        }
    }
}
