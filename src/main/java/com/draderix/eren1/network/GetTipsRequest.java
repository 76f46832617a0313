/*
 * Fetches the tips list with a GET request and turns each element of the returned JSON array into
 * a TipOfTheDay, in server order.
 */
package com.draderix.eren1.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.TipOfTheDay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTipsRequest extends BaseRequest<List<TipOfTheDay>>{
    public GetTipsRequest(final Response.Listener<List<TipOfTheDay>> listener,
                          final Response.ErrorListener errorListener){
        // Relative path resolved against SERVER_ADDRESS by BaseRequest.
        super("api/TipService/GetTips?useFullWebPath=true", listener, errorListener);
    }

    @Override
    protected List<TipOfTheDay> parseJSONResponse(String jsonString) throws JSONException, VolleyError {
        final JSONArray jsonArray = new JSONArray(jsonString);

        final List<TipOfTheDay> result = new ArrayList<TipOfTheDay>(jsonArray.length());

        // An element that is not a JSON object makes getJSONObject throw, and BaseRequest reports
        // the whole response as an error.
        for(int i = 0; i < jsonArray.length(); i++){
            result.add(new TipOfTheDay(jsonArray.getJSONObject(i)));
        }

        return result;
    }
}
