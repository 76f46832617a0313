/*
 * Fetches this device's GCM registration token and reports it to the server with a
 * SaveTokenRequest on the application's shared queue, recording success in preferences. The work
 * runs on the IntentService worker thread, which sleeps in a loop until one of the three Volley
 * callbacks sets isRequestFinished. This keeps the service alive until the request completes.
 * ErenHoldingInstanceIDListenerService starts it whenever the token is refreshed.
 */
package com.draderix.eren1;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.draderix.eren1.models.SaveTokenRequest;
import com.draderix.eren1.network.BaseRequest;

import java.io.IOException;
import java.net.URLEncoder;

public class ErenHoldingGcmRegisterService extends IntentService {

    /**
     * Set by the Volley callbacks on the main thread and polled by the worker thread below, so it
     * is volatile for the worker to see the write.
     */
    private volatile boolean isRequestFinished;

    public ErenHoldingGcmRegisterService() {
        super(ErenHoldingGcmRegisterService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // getToken blocks on the network and throws IOException on failure; the catch below
            // then ends the call and nothing is sent.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            token = URLEncoder.encode(token, "UTF-8");
            ((ErenHoldingApplication) getApplication()).getRequestQueue().add(new SaveTokenRequest(token, new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    // Only a true response marks the device registered; false and both error
                    // callbacks just end the wait.
                    if (response) {
                        ErenHoldingPreferences.setGcmRegistered(ErenHoldingGcmRegisterService.this);
                    }
                    isRequestFinished = true;
                }
            }, new BaseRequest.ErenHoldingErrorListener() {
                @Override
                public void onErenHoldingError(BaseRequest.ErenHoldingError error) {
                    isRequestFinished = true;
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    isRequestFinished = true;
                }
            }));
            // Polls once a second. IntentService handles one intent at a time, so further intents
            // wait until this loop ends.
            while (!isRequestFinished) {
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
