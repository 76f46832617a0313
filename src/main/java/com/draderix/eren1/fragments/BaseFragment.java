/*
 * Base for fragments whose host activity is a BaseActivity: requests run through that activity
 * tagged with this fragment, and every request so tagged is cancelled once the fragment stops.
 */
package com.draderix.eren1.fragments;

import android.support.v4.app.Fragment;

import com.draderix.eren1.activities.BaseActivity;
import com.draderix.eren1.network.BaseRequest;

public abstract class BaseFragment extends Fragment {

    protected <T> void executeRequest(BaseRequest<T> request) {
        getBaseActivity().executeRequest(request, this);
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected void showMessage(String message) {
        if (getBaseActivity() != null)
            getBaseActivity().showMessageDialog(message);
    }

    @Override
    public void onStop() {
        getBaseActivity().cancelRequests(this);
        super.onStop();
    }
}
