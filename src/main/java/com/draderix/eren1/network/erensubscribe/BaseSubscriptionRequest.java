/*
 * Common parent for the subscription calls: it passes a JSON post body and a relative path
 * straight to BaseRequest, and it shares one pattern for pulling error text out of XML replies.
 */
package com.draderix.eren1.network.erensubscribe;

import com.android.volley.Response;
import com.draderix.eren1.network.BaseRequest;

import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class BaseSubscriptionRequest<T> extends BaseRequest<T> {
    protected static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<ACIKLAMA>(.*)</ACIKLAMA>");

    protected BaseSubscriptionRequest(JSONObject postBody, String relativePath,
                                      Response.Listener<T> listener,
                                      ErenHoldingErrorListener errorListener) {
        super(postBody, relativePath, listener, errorListener);
    }
}
