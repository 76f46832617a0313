/*
 * Looks up a subscription by phone number and parses the escaped XML in the reply's result field
 * into a SubscriptionProfileModel. The phone number is kept in a field because the parse method
 * uses it in both success cases. A SONUC of 1 builds a full profile from the XML. A DURUM of 1621
 * builds a profile from the phone number alone. Anything else throws a VolleyError with the
 * ACIKLAMA text if present.
 */
package com.draderix.eren1.network.erensubscribe;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionRequest extends BaseSubscriptionRequest<SubscriptionProfileModel> {
    /**
     * Same pattern as the inherited one, which it hides.
     */
    protected static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<ACIKLAMA>(.*)</ACIKLAMA>");
    private final String phoneNumber;

    public GetSubscriptionRequest(String phoneNumber,
                                  Response.Listener<SubscriptionProfileModel> listener,
                                  ErenHoldingErrorListener errorListener) {
        super(getBody(phoneNumber), "api/Subscribe/GetSubscription", listener, errorListener);
        this.phoneNumber = phoneNumber;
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

        SubscriptionProfileModel resultProfile;
        // SONUC is tested first, so a reply carrying both SONUC 1 and DURUM 1621 yields the full
        // profile built from the XML.
        if (xmlString.contains("<SONUC>1</SONUC>")) {
            resultProfile = new SubscriptionProfileModel(phoneNumber, xmlString);
        } else if (xmlString.contains("<DURUM>1621</DURUM>")) {
            resultProfile = new SubscriptionProfileModel(phoneNumber);
            resultProfile.phoneNumber = phoneNumber;
        } else {
            Matcher matcher = ERROR_MESSAGE_PATTERN.matcher(xmlString);
            if (matcher.find()) {
                String errorMessage = matcher.group(1);
                throw new VolleyError(errorMessage);
            }
            throw new VolleyError();
        }

        return resultProfile;
    }

    public static JSONObject getBody(String phoneNumber) {
        JSONObject result = new JSONObject();
        try {
            result.put("PhoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
