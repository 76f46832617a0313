/*
 * Posts a subscription profile, serialised by the model itself, to the create-subscription
 * endpoint and reads back a success flag. The reply's result field holds escaped XML. After
 * unescaping, a SONUC of 1 means success. Otherwise the ACIKLAMA text becomes the error, with a
 * catch-all message when there is none.
 */
package com.draderix.eren1.network.erensubscribe;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.R;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSubscriptionRequest extends BaseSubscriptionRequest<Boolean> {

    public CreateSubscriptionRequest(SubscriptionProfileModel model,
                                     Response.Listener<Boolean> listener,
                                     ErenHoldingErrorListener errorListener) {
        super(getBody(model), "api/Subscribe/CreateSubscription", listener, errorListener);

    }

    @Override
    protected Boolean parseJSONResponse(String responseJSON) throws JSONException, VolleyError {
        // The XML arrives entity-escaped inside a JSON string. "&amp;" is replaced first, so
        // "&amp;lt;" becomes "<" rather than staying "&lt;".
        String xmlString = new JSONObject(responseJSON).getString("result");
        xmlString = xmlString
                .replaceAll("&amp;", "&")
                .replaceAll("&apos;", "'")
                .replaceAll("&quot;", "\"")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">");

        if (xmlString.contains("<SONUC>1</SONUC>")) {
            return true;
        } else {
            Matcher matcher = ERROR_MESSAGE_PATTERN.matcher(xmlString);
            // The greedy group runs from the first opening tag to the last closing tag on the same
            // line, and "." does not cross line breaks, so error text split over lines is not
            // found.
            if (matcher.find()) {
                String errorMessage = matcher.group(1);
                throw new VolleyError(errorMessage);
            }
            // With no error text, the catch-all explanation is shown.
            throw new ErenHoldingError(R.string.error_explanation_catch_all);
        }
    }

    public static JSONObject getBody(SubscriptionProfileModel model) {
        JSONObject body;

        try {
            // If the model cannot serialise itself, an empty object is posted instead of failing
            // the constructor.
            body = model.toJsonObject();
        } catch (JSONException e) {
            e.printStackTrace();
            body = new JSONObject();
        }

        return body;
    }
}
