/*
 * Start-up screen that loads the app's data before opening MainActivity. If memory storage already
 * has data, it forwards straight away. Otherwise, after a Google Play services check, it chains
 * requests through the memory storage listener: campaigns, then brands, then tips of the day, then
 * the stores loader, then image prefetching for up to three campaigns. When the last image
 * settles, MainActivity opens two seconds later with any campaignId extra carried over. Listeners
 * are attached in onStart and removed in onStop, so storage callbacks reach this screen only while
 * it is started.
 */
package com.draderix.eren1.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;
import com.draderix.eren1.ErenHoldingGcmRegisterService;
import com.draderix.eren1.ErenHoldingMemoryStorage;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.loaders.StoresLoader;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.models.StoresScreenModel;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity implements ErenHoldingMemoryStorage.Listener {

  /**
   * Number of image prefetches still pending. Each callback decrements it, and the one that brings
   * it to zero moves on.
   */
  private int imagesLeftToLoad;

  /**
   * Failures count the same as successes, so a broken image does not hold the chain back from
   * finishing.
   */
  private final com.squareup.picasso.Callback campaignImagesCallback = new com.squareup.picasso.Callback() {
    @Override
    public void onSuccess() {
      imagesLeftToLoad--;
      if (imagesLeftToLoad == 0) {
        proceedToMainActivity();
      }
    }

    @Override
    public void onError() {
      imagesLeftToLoad--;
      if (imagesLeftToLoad == 0) {
        proceedToMainActivity();
      }
    }
  };

  private final LoaderManager.LoaderCallbacks<StoresScreenModel> storesLoaderCallbacks = new LoaderManager.LoaderCallbacks<StoresScreenModel>() {
    @Override
    public android.support.v4.content.Loader<StoresScreenModel> onCreateLoader(int id, Bundle args) {
      return new StoresLoader(SplashActivity.this);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<StoresScreenModel> loader, StoresScreenModel data) {
      // Each of up to three campaigns adds one fetch for its image and one for its brand logo when
      // present. For example, three campaigns with both give a count of six. All fetches are
      // counted before any starts, since Picasso answers a cached image at once, inside fetch().
      // With no campaigns, or none of the first three with an image or logo, there is nothing to
      // wait for.
      if (getMemoryStorage().campaigns.size() > 0) {
        List<String> images = new ArrayList<>();
        for (int i = 0; i < Math.min(3, getMemoryStorage().campaigns.size()); i++) {
          Campaign c = getMemoryStorage().campaigns.get(i);
          if (!TextUtils.isEmpty(c.image)) {
            images.add(c.image);
          }
          if (c.brand != null && !TextUtils.isEmpty(c.brand.logo)) {
            images.add(c.brand.logo);
          }
        }
        imagesLeftToLoad += images.size();
        if (images.isEmpty()) {
          proceedToMainActivity();
        }
        for (String image : images) {
          Picasso.with(SplashActivity.this).load(image).fetch(campaignImagesCallback);
        }
      } else {
        proceedToMainActivity();
      }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<StoresScreenModel> loader) {

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    // Data already in memory means the loading chain is not needed, so this forwards at once with
    // the same campaignId extra.
    if (getMemoryStorage().hasData()) {
      if (getIntent().hasExtra("campaignId")) {
        MainActivity.start(this, getIntent().getLongExtra("campaignId", -1));
      } else {
        MainActivity.start(this);
      }
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (checkPlayServices()) {
      // Registration starts only while the preference says it has not been done yet.
      if (!ErenHoldingPreferences.getGcmRegistered(this)) {
        Intent i = new Intent(this, ErenHoldingGcmRegisterService.class);
        startService(i);
      }

      // The error listener is set before the first request, so a failure from the campaigns
      // request already reaches this screen's showError.
      getMemoryStorage().setErrorListener(this);
      getMemoryStorage().addListener(this);
      getMemoryStorage().requestCampaignsListUpdate();
    }
  }

  @Override
  public void onCampaignsListUpdated() {
    getMemoryStorage().requestBrandsListUpdate();
  }

  @Override
  public void onBrandsListUpdated() {
    getMemoryStorage().requestTipsOfTheDayUpdate();
  }

  @Override
  public void onTipsOfTheDayUpdated() {
    // initLoader reuses the loader with id 0 if it exists, and forceLoad makes it load again so
    // onLoadFinished runs for this pass.
    getSupportLoaderManager().initLoader(0, Bundle.EMPTY, storesLoaderCallbacks).forceLoad();
  }

  private void proceedToMainActivity() {
    // Detaching here stops storage updates from reaching this screen during the two-second delay.
    getMemoryStorage().removeListener(this);
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        // -1 is the fallback for a missing id, although hasExtra has already been checked.
        if (getIntent().hasExtra("campaignId")) {
          MainActivity.start(SplashActivity.this, getIntent().getLongExtra("campaignId", -1));
        } else {
          MainActivity.start(SplashActivity.this);
        }
        finish();
      }
    }, 2000);
  }

  @Override
  protected void onStop() {
    super.onStop();
    getMemoryStorage().setErrorListener(null);
    getMemoryStorage().removeListener(this);
  }

  /**
   * Replaces the base alert so that pressing OK retries from the campaigns request, which continues
   * the chain through onCampaignsListUpdated, whichever request failed.
   */
  @Override
  protected void showError(String message) {
    new AlertDialog.Builder(this)
      .setTitle(R.string.app_name)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          getMemoryStorage().requestCampaignsListUpdate();
          dialog.dismiss();
        }
      })
      .show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Cancelling the Play services resolution dialog shows a toast and ends the start-up here.
      case PLAY_SERVICES_RESOLUTION_REQUEST:
        if (resultCode == RESULT_CANCELED) {
          Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1001;

  /**
   * Returns true only when Play services are available. A recoverable problem shows the system
   * resolution dialog with request code 1001, handled in onActivityResult. An unrecoverable one
   * closes the screen; either way the loading chain is not started.
   */
  private boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        showErrorDialog(resultCode);
      } else {
        Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
        finish();
      }
      return false;
    }
    return true;
  }

  void showErrorDialog(int code) {
    GooglePlayServicesUtil.getErrorDialog(code, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
  }
}
