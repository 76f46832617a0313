/*
 * Requests the campaign list and turns the JSON array reply into Campaign objects. It keeps only
 * campaigns with a true status whose start time has passed and whose end time has not yet come.
 * The kept campaigns are ordered by creation date, newest first.
 */
package com.draderix.eren1.network.campaigns;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.network.BaseRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetCampaignsRequest extends BaseRequest<List<Campaign>> {

    public GetCampaignsRequest(Response.Listener<List<Campaign>> listener,
                                Response.ErrorListener errorListener) {
        super("api/CampaignService/GetCampaigns?useFullWebPath=true", listener, errorListener);
    }

    @Override
    protected List<Campaign> parseJSONResponse(String responseJSON) throws JSONException,
            VolleyError {
        JSONArray array = new JSONArray(responseJSON);
        List<Campaign> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            Campaign next = new Campaign(array.getJSONObject(i));
            if (next.status &&
                    next.getStartDateTime() < System.currentTimeMillis() &&
                    next.getEndDateTime() > System.currentTimeMillis()) {
                result.add(next);
            }
        }
        Collections.sort(result, new Comparator<Campaign>() {
            @Override
            public int compare(Campaign lhs, Campaign rhs) {
                // Compares creation dates in whole seconds, so a larger createDate sorts first:
                // lhs 2000 and rhs 5000 give 5 - 2 = 3, which places rhs ahead, and dates within
                // the same second compare equal.
                return (int) (rhs.createDate / 1000 - lhs.createDate / 1000);
            }
        });
        return result;
    }
}
