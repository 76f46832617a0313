/*
 * Sends a support email by POSTing the object built by the static getBody as a single multipart
 * form field. The instance getBody wraps that JSON text between boundary lines that must match the
 * boundary named in getBodyContentType. Success is judged by comparing the whole response body
 * against one literal string.
 */
package com.draderix.eren1.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailRequest extends BaseRequest<Boolean>{
    /**
     * Kept because getBody rebuilds the request body from this object instead of using the string
     * given to the superclass.
     */
    private JSONObject postBody;
    public SendEmailRequest(final JSONObject postBody,
                            final Response.Listener<Boolean> listener,
                            final ErenHoldingErrorListener errorListener){
        super(postBody, "api/Email/Send", listener, errorListener);
        this.postBody = postBody;
    }

    @Override
    public String getBodyContentType() {
        // The boundary here must match the delimiter lines written in getBody, or the server
        // cannot split the form parts.
        return "multipart/form-data; boundary=WebKitFormBoundary7MA4YWxkTrZu0gW";
    }

    @Override
    public byte[] getBody() {

        final StringBuilder requestBody = new StringBuilder();

        // One form part named "jsonObj" holds the JSON text. The closing delimiter is the boundary
        // followed by "--", with CRLF line endings as multipart requires.
        requestBody.append("--WebKitFormBoundary7MA4YWxkTrZu0gW").append("\r\n")
                .append("Content-Disposition: form-data; name=\"jsonObj\"").append("\r\n")
                .append("\r\n")
                .append(postBody.toString()).append("\r\n")
                .append("--WebKitFormBoundary7MA4YWxkTrZu0gW--");

        try {
            final String requestBodyString = requestBody.toString();
            Log.d(SendEmailRequest.class.getSimpleName(), requestBodyString);
            return requestBodyString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this fallback to the plain
            // JSON body is not expected to run.
            return super.getBody();
        }
    }

    @Override
    protected Boolean parseJSONResponse(String jsonString) throws JSONException, VolleyError {
        // True only when the body equals this quoted text, ignoring case. Any other body,
        // including different spacing, gives false rather than an error.
        return "\"{result: true}\"".equalsIgnoreCase(jsonString);
    }

    /**
     * Builds the object passed as postBody. The recipient is fixed, and the user's email becomes
     * the sender. A null argument removes that key, because JSONObject.put drops null values.
     */
    public static JSONObject getBody(final String name,
                                         final String phone,
                                         final String email,
                                         final String subject,
                                         final String message) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("To","support@company.example");
        result.put("From",email);
        result.put("UserName",name);
        result.put("Subject",subject);
        result.put("Body",message);
        result.put("UserPhone",phone);

        return result;
    }
}
