/*
 * Posts a user identifier to the campaign proxy and turns the JSON array reply into Campaign
 * objects built from id, name, description and dd-MM-yyyy start and end dates. Only campaigns
 * running at parse time are kept. They are then sorted by createDate, newest first, as in the
 * public campaign list. The request body is built once, in the constructor, by the static params
 * helper.
 */
package com.draderix.eren1.network.campaigns;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.network.BaseRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPrivateCampaignsRequest extends BaseRequest<List<Campaign>> {
    /**
     * SimpleDateFormat is not thread-safe, so each request has its own: requests may be parsed at
     * the same time on separate network threads.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    public GetPrivateCampaignsRequest(String userId, Response.Listener<List<Campaign>> listener,
            ErenHoldingErrorListener errorListener) {
        super(params(userId), "api/CampaignProxy/GetAll", listener, errorListener);
    }

    @Override
    protected List<Campaign> parseJSONResponse(String responseJSON) throws JSONException, VolleyError {
        JSONArray array = new JSONArray(responseJSON);
        List<Campaign> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            int id = object.getInt("id");
            long startDate = 0L;
            long endDate = 0L;
            // If either date is missing or unparsable, the exception is only printed and that date
            // stays 0; an end date of 0 is never after the current time, so the check below drops
            // such a campaign.
            try {
                startDate = DATE_FORMAT.parse(object.getString("startDate")).getTime();
                endDate = DATE_FORMAT.parse(object.getString("endDate")).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String name = object.getString("name");
            String shortDescription = object.getString("description");
            // Both bounds are strict, so a campaign whose start equals the current millisecond is
            // not yet kept.
            if (startDate < System.currentTimeMillis() && endDate > System.currentTimeMillis()) {
                Campaign next = new Campaign(id, name, shortDescription, startDate, endDate);
                result.add(next);
            }
        }
        Collections.sort(result, new Comparator<Campaign>() {
            @Override
            public int compare(Campaign lhs, Campaign rhs) {
                return (int) (rhs.createDate / 1000 - lhs.createDate / 1000);
            }
        });
        return result;
    }

    private static JSONObject params(String userId) {
        JSONObject result = new JSONObject();
        try {
            // If a put throws, the exception is printed and the object is returned as built so
            // far.
            result.put("kartNo", userId);
            result.put("param1", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
