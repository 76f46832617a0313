/*
 * When the GCM instance ID token is refreshed, starts the register service to fetch and upload the
 * new token.
 */
package com.draderix.eren1;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ErenHoldingInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, ErenHoldingGcmRegisterService.class);
        startService(intent);
    }
}
