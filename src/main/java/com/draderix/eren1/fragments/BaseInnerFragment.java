/*
 * Base for screens nested under a RootFragment: each one listens to the activity's memory storage
 * from onStart to onStop, and gets empty defaults for the storage callbacks and the pager's
 * scroll-in and scroll-out hooks, so a subclass overrides only the ones it uses.
 */
package com.draderix.eren1.fragments;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.draderix.eren1.ErenHoldingMemoryStorage;

/**
 * A screen shown inside a RootFragment's container. It listens to the memory storage while
 * started, so subclasses only override the callbacks they need.
 */
public abstract class BaseInnerFragment extends BaseFragment implements ErenHoldingMemoryStorage.Listener {

    @Override
    public void onStart() {
        super.onStart();
        getMemoryStorage().addListener(this);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop(), mirroring onStart, so no storage update reaches a stopped
        // fragment.
        getMemoryStorage().removeListener(this);
        super.onStop();
    }

    protected ErenHoldingMemoryStorage getMemoryStorage() {
        return getBaseActivity().getMemoryStorage();
    }

    protected RootFragment getRootFragment() {
        Fragment parent = getParentFragment();
        // Walks up the parent chain to the nearest RootFragment, so the caller must be nested
        // under one.
        while (!(parent instanceof RootFragment)) {
            parent = parent.getParentFragment();
        }
        return (RootFragment) parent;
    }

    public void onViewPagerScrolledIn() {
    }

    public void onViewPagerScrolledOut() {
    }

    @Override
    public void onBrandsListUpdated() {
    }

    @Override
    public void onCampaignsListUpdated() {
    }

    @Override
    public void onTipsOfTheDayUpdated() {
    }

    protected static void configureWebViewStatic(WebView webView, String html) {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
