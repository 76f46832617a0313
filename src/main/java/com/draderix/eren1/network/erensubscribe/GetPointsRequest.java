/*
 * Posts a card number under kartNo and returns the reply's result as text, with each comma turned
 * into a dot.
 */
package com.draderix.eren1.network.erensubscribe;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.network.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPointsRequest extends BaseRequest<String> {

    public GetPointsRequest(String kartNo, Response.Listener<String> listener, ErenHoldingErrorListener errorListener) {
        super(getBody(kartNo), "api/Subscribe/GetPuan", listener, errorListener);
    }

    @Override
    protected String parseJSONResponse(String responseJSON) throws JSONException, VolleyError {
        JSONObject responseObj = new JSONObject(responseJSON);
        // A missing or JSON-null result gives "", otherwise "12,5" becomes "12.5"; every comma is
        // replaced, so "1,234,5" becomes "1.234.5".
        return responseObj.isNull("result") ? "" :responseObj.getString("result").replace(",", ".");
    }

    private static JSONObject getBody(String kartNo) {
        JSONObject result = new JSONObject();
        try {
            result.put("kartNo", kartNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
