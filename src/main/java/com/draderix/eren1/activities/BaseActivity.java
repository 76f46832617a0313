/*
 * Shared base for the app's screens. It sends network requests through the application-wide Volley
 * queue with one retry policy and a tag for later cancelling. It also turns failures reported
 * through the memory storage error listener into one flow: the progress dialog is hidden, then an
 * alert titled with the app name is shown.
 */
package com.draderix.eren1.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.draderix.eren1.ErenHoldingApplication;
import com.draderix.eren1.ErenHoldingMemoryStorage;
import com.draderix.eren1.R;
import com.draderix.eren1.network.BaseRequest;
import com.draderix.eren1.network.erensubscribe.BaseSubscriptionRequest;

public class BaseActivity extends AppCompatActivity implements ErenHoldingMemoryStorage.ErrorListener {

  /**
   * The one progress dialog this screen may show; null means none is showing.
   */
  private ProgressDialog currentDialog;

  private RequestQueue getRequestQueue() {
    return ((ErenHoldingApplication) getApplication()).getRequestQueue();
  }

  public ErenHoldingMemoryStorage getMemoryStorage() {
    return ((ErenHoldingApplication) getApplication()).getMemoryStorage();
  }

  public <T>void executeRequest(BaseRequest<T> request) {
    executeRequest(request, null);
  }

  /**
   * The tag is what cancelRequests matches, so all requests sent with the same tag can be dropped
   * together.
   */
  public <T>void executeRequest(BaseRequest<T> request, Object tag) {
    request.setTag(tag);
    request.setRetryPolicy(BaseRequest.RETRY_POLICY);
    getRequestQueue().add(request);
  }

  /**
   * Same steps as the BaseRequest overload, for the subscription request type.
   */
  public <T>void executeRequest(BaseSubscriptionRequest<T> request, Object tag) {
    request.setTag(tag);
    request.setRetryPolicy(BaseRequest.RETRY_POLICY);
    getRequestQueue().add(request);
  }

  public void cancelRequests(Object tag) {
    getRequestQueue().cancelAll(tag);
  }

  protected void showError(String message) {
    // A null or empty message falls back to the generic connection-problem text.
    showMessageDialog(TextUtils.isEmpty(message) ? getString(R.string.connection_problem) : message);
  }

  public void showMessageDialog(String message) {
    new AlertDialog.Builder(this)
      .setTitle(R.string.app_name)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      })
      .show();
  }

  public void showProgressDialog() {
    // The guard keeps repeated calls from stacking dialogs. Clearing the field in
    // hideProgressDialog lets the next call show a new one.
    if (currentDialog == null) {
      currentDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
    }
  }

  public void hideProgressDialog() {
    if (currentDialog != null) {
      currentDialog.dismiss();
      currentDialog = null;
    }
  }

  protected void showError(int messageResId) {
    showError(getString(messageResId));
  }

  @Override
  public void onErenHoldingError(BaseRequest.ErenHoldingError error) {
    hideProgressDialog();
    showError(error.errorMessageResId);
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // The spinner is removed first so it does not stay up behind the error alert.
    hideProgressDialog();
    Log.e(BaseActivity.class.getSimpleName(), "", error);

    // No-connection errors and errors without a message get the generic text. Any other message is
    // shown as given.
    if (TextUtils.isEmpty(error.getMessage()) || error instanceof NoConnectionError) {
      showError(R.string.connection_problem);
    } else {
      showError(error.getMessage());
    }
  }
}
