/*
 * Builds one options string that sets notification consent for a phone number and, when given, an
 * email. It posts that string and treats a SONUC of 1 in the unescaped XML reply as success.
 * Failure throws a VolleyError with the text matched by the inherited ACIKLAMA pattern, or no
 * message.
 */
package com.draderix.eren1.network.erensubscribe;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeToNotificationsRequest extends BaseSubscriptionRequest<Boolean> {

    public SubscribeToNotificationsRequest(boolean isSubscribe, String firstName, String lastName,
                                           String msisdn, String email,
                                           Response.Listener<Boolean> listener,
                                           ErenHoldingErrorListener errorListener) {
        super(getBody(isSubscribe, firstName, lastName, msisdn, email), "api/Subscribe/SubscribeToNotifications",
                listener, errorListener);
    }

    @Override
    protected Boolean parseJSONResponse(String responseJSON) throws JSONException, VolleyError {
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
            if (matcher.find()) {
                String errorMessage = matcher.group(1);
                throw new VolleyError(errorMessage);
            }
            throw new VolleyError();
        }
    }

    public static JSONObject getBody(boolean isSubscribe, String firstName, String lastName, String msisdn, String email) {
        // Each segment is ":isyeriKod:*" followed by a leading 1 for the phone segment or 2 for
        // the email segment, then the address, the 1 or 0 flag and the two names, all joined by
        // "*"; names are blanked when unsubscribing. For msisdn X, first name A, last name B and
        // email e while subscribing, the result is ":isyeriKod:*1*X*1*A*B|:isyeriKod:*2*e*1*A*B".
        String options = String.format(":isyeriKod:*1*%s*%s*%s*%s", msisdn, isSubscribe ? "1" : "0",
                isSubscribe ? firstName : "", isSubscribe ? lastName : "");
        if (!TextUtils.isEmpty(email)) {
            options += String.format("|:isyeriKod:*2*%s*%s*%s*%s", email, isSubscribe ? "1" : "0",
                    isSubscribe ? firstName : "", isSubscribe ? lastName : "");
        } else if (!isSubscribe) {
            // Unsubscribing without an email still sends an email segment with an empty address
            // and flag 0, giving ":isyeriKod:*1*X*0**|:isyeriKod:*2**0**"; subscribing without an
            // email sends the phone segment only.
            options += "|:isyeriKod:*2**0**";
        }
        JSONObject result = new JSONObject();
        try {
            result.put("options", options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
