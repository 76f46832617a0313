/*
 * Posts a phone number, with the message parameter sent under the key code, to the SMS endpoint
 * and reports success as true. Unlike the other subscription replies, success here is a Kod of 0.
 * The error text comes from a mixed-case Aciklama tag, so this class declares its own pattern
 * instead of using the inherited upper-case one.
 */
package com.draderix.eren1.network.erensubscribe;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSmsRequest extends BaseSubscriptionRequest<Boolean> {
    private static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<Aciklama>(.*)</Aciklama>");

    public SendSmsRequest(String phoneNumber, String message,
                          Response.Listener<Boolean> listener,
                          ErenHoldingErrorListener errorListener) {
        super(getBody(phoneNumber, message), "api/Subscribe/SendSms", listener, errorListener);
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

        // A plain substring match, so "<Kod>00</Kod>" or spaces inside the tag would not count as
        // success.
        if (xmlString.contains("<Kod>0</Kod>")) {
            return true;
        } else {
            Matcher matcher = ERROR_MESSAGE_PATTERN.matcher(xmlString);
            if (matcher.find()) {
                String errorMessage = matcher.group(1);
                throw new VolleyError(errorMessage);
            }
            // Any reply without Kod 0 fails; when no Aciklama text is found, the VolleyError has
            // no message.
            throw new VolleyError();
        }
    }

    public static JSONObject getBody(String phoneNumber, String code){
        JSONObject result = new JSONObject();
        try{
            result.put("phoneNumber", phoneNumber);
            result.put("code", code);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }
}
