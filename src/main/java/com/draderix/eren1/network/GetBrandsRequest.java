/*
 * Fetches the brand list with a GET request. Each element of the returned JSON array becomes a
 * Brand, and the list is sorted by name, ignoring case, before it is delivered to the listener.
 */
package com.draderix.eren1.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.Brand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetBrandsRequest extends BaseRequest<List<Brand>> {
    public GetBrandsRequest(final Response.Listener<List<Brand>> listener,
                            final Response.ErrorListener errorListener){
        // Relative path, so BaseRequest prefixes SERVER_ADDRESS; with no body, the request is a
        // GET.
        super("api/BrandsService/GetBrands?useFullWebPath=true", listener, errorListener);
    }

    @Override
    protected List<Brand> parseJSONResponse(String jsonString) throws JSONException, VolleyError {
        final JSONArray jsonArray = new JSONArray(jsonString);

        final List<Brand> brands = new ArrayList<Brand>(jsonArray.length());

        for(int i = 0; i < jsonArray.length(); i++){
            final Brand newBrand = new Brand(jsonArray.getJSONObject(i));
            brands.add(newBrand);
        }

        // Ascending, case-insensitive order: for example, "beta", "Alpha" becomes "Alpha", "beta".
        // A Brand with a null name would make the sort throw.
        Collections.sort(brands, new Comparator<Brand>() {
            @Override
            public int compare(Brand lhs, Brand rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });

        return brands;
    }
}
