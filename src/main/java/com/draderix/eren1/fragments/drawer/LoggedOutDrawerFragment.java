/*
 * Shows the drawer menu for a signed-out user, with three entries that lead to the subscription
 * flow. All three share one click listener. It grabs the root view's drawing cache, writes it as a
 * PNG into the app cache directory and starts SubscribeStep1Activity with that file's path.
 * rootView is kept from onViewCreated until onDestroyView, with its drawing cache turned on so a
 * bitmap is available when a button is clicked.
 */
package com.draderix.eren1.fragments.drawer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderix.eren1.R;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;
import com.draderix.eren1.fragments.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LoggedOutDrawerFragment extends BaseFragment {

    private View rootView;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getDrawingCache returns null when the cache cannot be built, and then the click does
            // nothing.
            Bitmap bitmap = rootView.getDrawingCache();
            if (bitmap != null) {
                // The file name is fixed, so each click overwrites the previous snapshot.
                File filepath = new File(getActivity().getCacheDir() + "/backgroundCache.png");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(filepath);
                    // The quality value does not matter for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (IOException e) {
                    // On a write error the exception is only logged and the activity below still
                    // starts with the path.
                    Log.e("MainActivity", e.getMessage(), e);
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException ignored) {
                    }
                }

                SubscribeStep1Activity.start(getActivity(), filepath.getPath());
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drawer_menu_loggedout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.dt_subscribe).setOnClickListener(onClickListener);
        view.findViewById(R.id.dt_connectionButton).setOnClickListener(onClickListener);
        view.findViewById(R.id.dt_changeConnection).setOnClickListener(onClickListener);

        // Drawing-cache capture must be turned on here, before the first click, or getDrawingCache
        // has nothing to return.
        rootView = view;
        rootView.setDrawingCacheEnabled(true);
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }
}
