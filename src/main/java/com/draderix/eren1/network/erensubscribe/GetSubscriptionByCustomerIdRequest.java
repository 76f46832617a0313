/*
 * Posts a customer id and returns the subscription profile parsed from the escaped XML in the
 * reply's result field. A SONUC of 1 hands the whole unescaped XML to SubscriptionProfileModel,
 * with false as its second argument. Any other reply throws a VolleyError that carries the
 * ACIKLAMA text, or no message when that tag is absent.
 */
package com.draderix.eren1.network.erensubscribe;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionByCustomerIdRequest extends BaseSubscriptionRequest<SubscriptionProfileModel> {
    /**
     * Hides the inherited pattern with an identical one, so matching works the same through
     * either.
     */
    protected static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<ACIKLAMA>(.*)</ACIKLAMA>");

    public GetSubscriptionByCustomerIdRequest(String customerId,
                                              Response.Listener<SubscriptionProfileModel> listener,
                                              ErenHoldingErrorListener errorListener) {
        super(getBody(customerId), "api/Subscribe/GetSubscriptionByCustomerId", listener, errorListener);
    }

    @Override
    protected SubscriptionProfileModel parseJSONResponse(String responseJSON) throws JSONException, VolleyError {
        String xmlString = new JSONObject(responseJSON).getString("result");
        xmlString = xmlString
                .replaceAll("&amp;", "&")
                .replaceAll("&apos;", "'")
                .replaceAll("&quot;", "\"")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">");

        if (xmlString.contains("<SONUC>1</SONUC>")) {
            return new SubscriptionProfileModel(xmlString, false);
        } else{
            Matcher matcher = ERROR_MESSAGE_PATTERN.matcher(xmlString);
            if (matcher.find()) {
                String errorMessage = matcher.group(1);
                throw new VolleyError(errorMessage);
            }
        }
        // Reached only when SONUC is not 1 and no ACIKLAMA text is found, so the error carries no
        // message.
        throw new VolleyError();
    }

    public static JSONObject getBody(String customerId) {
        JSONObject result = new JSONObject();
        try {
            result.put("customerId", customerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
