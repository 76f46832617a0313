/*
 * Sends the given token to the server's NotificationService SaveToken endpoint with type android
 * in the query string, using BaseRequest. Any response body counts as success, so
 * parseJSONResponse returns true without reading it.
 */
package com.draderix.eren1.models;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.network.BaseRequest;

import org.json.JSONException;

public class SaveTokenRequest extends BaseRequest<Boolean> {

    public SaveTokenRequest(String token,
                            Response.Listener<Boolean> listener,
                            ErenHoldingErrorListener eventListener) {
        super(String.format("%sapi/NotificationService/SaveToken?type=android&value=%s", BaseRequest.SERVER_ADDRESS, token),
                listener, eventListener);
    }

    @Override
    protected Boolean parseJSONResponse(String response) throws JSONException, VolleyError {
        return true;
    }
}
