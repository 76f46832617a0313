/*
 * Hosts a two-button RadioGroup that switches a child container between the public and private
 * campaign lists. The checked-change listener installed in onResume first clears the child back
 * stack and then replaces the container with a new list fragment. If the private tab is chosen
 * while logged out, the listener instead re-checks the public tab, saves a screenshot of the host
 * activity as a PNG in the cache directory, and starts the first subscribe step with that file's
 * path. A shared-preferences listener, registered in onResume and removed in onPause, switches
 * back to the public tab when "userId" changes and the user is no longer logged in.
 */
package com.draderix.eren1.fragments.campaigns;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;
import com.draderix.eren1.fragments.RootFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CampaignsTabFragment extends RootFragment {
    private RadioGroup tabs;

    /**
     * Reacts only to the "userId" key. It reads the tabs field, which is set only while the view
     * exists, and it is registered only between onResume and onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("userId".equals(key) && !ErenHoldingPreferences.isLoggedIn(getContext())) {
                RadioButton publicTab = (RadioButton) tabs.findViewById(R.id.tab_public_campaigns);
                publicTab.setChecked(true);
            }
        }
    };

    /**
     * Stores both values in the arguments bundle under the keys "defaultFragment" and "position".
     */
    public static CampaignsTabFragment instantiate(String defaultFragmentName, int position) {
        CampaignsTabFragment fragment = new CampaignsTabFragment();
        Bundle args = new Bundle();
        args.putString("defaultFragment", defaultFragmentName);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_campaigns_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tabs = (RadioGroup) view.findViewById(R.id.tabs);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is installed before the checked state is corrected below, so the setChecked
        // call there fires it and loads the first child fragment.
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clears the back stack first, so detail fragments pushed from the previous list
                // are not left above the new one.
                if (getChildFragmentManager().getBackStackEntryCount() > 0 ) {
                    clearBackStack();
                }
                Fragment selectedFragment;
                switch (checkedId) {
                    case R.id.tab_private_campaigns:
                        if (!ErenHoldingPreferences.isLoggedIn(getContext())) {
                            // Guests go back to the public tab and into the subscription flow
                            RadioButton publicCampaignsTab = (RadioButton) tabs.findViewById(R.id.tab_public_campaigns);
                            // Checking the public tab re-enters this listener with the public id,
                            // and that call loads CampaignsFragment; the return below then ends
                            // this private-tab call without a transaction.
                            publicCampaignsTab.setChecked(true);
                            MainActivity activity = (MainActivity) getActivity();
                            Bitmap background = activity.getScreenshot();
                            // The subscribe flow starts only when a screenshot is available;
                            // otherwise the user simply stays on the public tab.
                            if (background != null) {
                                File cache = new File(getActivity().getCacheDir() + "/backgroundCache.png");
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(cache);
                                    // PNG is lossless, so the quality value 100 has no effect on
                                    // the output.
                                    background.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } catch (IOException e) {
                                    Log.e("MainActivity", e.getMessage(), e);
                                } finally {
                                    // The stream is flushed and closed whether or not compress
                                    // succeeded, and failures while closing are ignored.
                                    if (fos != null) {
                                        try {
                                            fos.flush();
                                            fos.close();
                                        } catch (IOException ignore) {}
                                    }
                                }

                                // Passes the cached screenshot's file path to the first subscribe
                                // step.
                                SubscribeStep1Activity.start(getActivity(), cache.getPath());
                            }
                            return;
                        }
                        selectedFragment = new PrivateCampaignsFragment();
                        break;
                    case R.id.tab_public_campaigns:
                        selectedFragment = new CampaignsFragment();
                        break;
                    default:
                        // Only the two known tab ids are expected, and any other id throws.
                        throw new UnsupportedOperationException();
                }

                    // disallowAddToBackStack keeps tab switches off the back stack, so the back
                    // button does not step back through earlier tab choices.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.container, selectedFragment)
                            .disallowAddToBackStack()
                            .commit();
            }
        });
        // getCheckedRadioButtonId returns -1 when nothing is checked. For example, on the first
        // resume, -1 makes the code check the public tab, and the listener then loads
        // CampaignsFragment. The private tab is also forced back to public if the user logged out
        // while away.
        if (tabs.getCheckedRadioButtonId() <= 0 ||
                tabs.getCheckedRadioButtonId() == R.id.tab_private_campaigns && !ErenHoldingPreferences.isLoggedIn(getContext())) {
            RadioButton publicCampaignsTab = (RadioButton) tabs.findViewById(R.id.tab_public_campaigns);
            publicCampaignsTab.setChecked(true);
        }
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        // The listener is unregistered here, mirroring its registration in onResume, so preference
        // changes are not handled while the fragment is paused.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops the reference to the RadioGroup along with the view, so onResume must run after a
        // new onViewCreated before tabs is used again.
        tabs = null;
        super.onDestroyView();
    }
}
