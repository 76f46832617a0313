/*
 * Requests one page of a card's past transactions by POSTing a JSON body built by params. The date
 * range in that body always runs from a fixed start date to the current date. The response array
 * is turned into Transaction objects in the order the server sends them.
 */
package com.draderix.eren1.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPastTransactionsRequest extends BaseRequest<List<Transaction>> {
    /**
     * Produces two-digit day, two-digit month and four-digit year, separated by hyphens, matching
     * the format of the fixed start date in params.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    public GetPastTransactionsRequest(final String cardNumber,
                                      final int pageNumber,
                                      final int pageSize,
                                      final Response.Listener<List<Transaction>> listener,
                                      final ErenHoldingErrorListener errorListener){
        // The body is built before the super call. Errors go through ErenHoldingErrorListener, so
        // error responses with a body reach onErenHoldingError.
        super(params(cardNumber, pageNumber, pageSize), "api/Transactions/GetMore", listener, errorListener);
    }

    @Override
    protected List<Transaction> parseJSONResponse(String jsonString) throws JSONException, VolleyError {
        final JSONArray jsonArray = new JSONArray(jsonString);

        final List<Transaction> result = new ArrayList<Transaction>(jsonArray.length());

        for(int i = 0; i < jsonArray.length(); i++){
            result.add(new Transaction(jsonArray.getJSONObject(i)));
        }

        return result;
    }

    /**
     * The card number is sent under the "customerId" key. pageNumber and count are passed through
     * unchecked, so any paging rules are whatever the server applies.
     */
    public static JSONObject params(final String cardNumber, final int pageNumber, final int pageSize){
        final JSONObject parameters = new JSONObject();
        try {
            parameters.put("customerId", cardNumber);
            parameters.put("startDate", "01-01-2013");
            // The end date is computed when the request is built, not when it is sent.
            parameters.put("endDate", DATE_FORMAT.format(new Date(System.currentTimeMillis())));
            parameters.put("pageNumber", pageNumber);
            parameters.put("count", pageSize);
        } catch (JSONException e) { e.printStackTrace(); }

        return parameters;
    }
}
