/*
 * Hosts the drawer and picks which menu fills its dt_content container: LoggedInDrawerFragment
 * when ErenHoldingPreferences.isLoggedIn is true, otherwise LoggedOutDrawerFragment. The choice is
 * made once in onViewCreated and made again whenever the "userId" key changes in the default
 * SharedPreferences. That listener is registered in onViewCreated and unregistered in
 * onDestroyView. The host activity must implement Listener, and the close button, the sign-out
 * switch and the child menus use it to shut the drawer.
 */
package com.draderix.eren1.fragments.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;

public class NavigationDrawerFragment extends Fragment {
    private Listener listener;

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, and an
     * anonymous listener passed straight in could be garbage-collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The key is compared without regard to case, and every other preference change is
            // ignored.
            if ("userId".equalsIgnoreCase(key)) {
                if (ErenHoldingPreferences.isLoggedIn(getActivity())) {
                    // commitAllowingStateLoss lets the swap run even after the activity has saved
                    // its state, for example when the preference changes while the app is in the
                    // background.
                    getChildFragmentManager().beginTransaction().replace(R.id.dt_content, new LoggedInDrawerFragment()).commitAllowingStateLoss();
                } else {
                    getChildFragmentManager().beginTransaction().replace(R.id.dt_content, new LoggedOutDrawerFragment()).commitAllowingStateLoss();
                    // The drawer is closed only on the switch to signed-out, not on sign-in.
                    if (listener != null)
                        listener.closeDrawer();
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.dt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.closeDrawer();
            }
        });

        // After a re-creation the child fragment manager restores the previous menu, and this
        // check stops a second one from being added on top of it.
        if (getChildFragmentManager().findFragmentById(R.id.dt_content) == null) {
            if (ErenHoldingPreferences.isLoggedIn(getActivity()))
                getChildFragmentManager().beginTransaction().add(R.id.dt_content, new LoggedInDrawerFragment()).commitAllowingStateLoss();
            else
                getChildFragmentManager().beginTransaction().add(R.id.dt_content, new LoggedOutDrawerFragment()).commitAllowingStateLoss();
        }

        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so there is no preference callback while
        // there is no view to update.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface Listener {

        void closeDrawer();
    }
}
