package com.draderix.eren1;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.models.Brand;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.models.TipOfTheDay;
import com.draderix.eren1.network.BaseRequest;
import com.draderix.eren1.network.GetBrandsRequest;
import com.draderix.eren1.network.GetTipsRequest;
import com.draderix.eren1.network.campaigns.GetCampaignsRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds brands, campaigns and tips in memory and refreshes each from the network on request.
 */
public class ErenHoldingMemoryStorage {

    /**
     * Lets callers register one error listener without depending on BaseRequest directly.
     */
    public interface ErrorListener extends BaseRequest.ErenHoldingErrorListener {}

    public interface Listener {
        /**
         * Note that the update process is done asynchronously. Calls to the {@link
         * #requestBrandsListUpdate()} method will not update the value of the {@link #brands} field
         * immediately, instead, this method will be called once the request finishes and the
         * field's value has been updated.
         */
        void onBrandsListUpdated();

        /**
         * Note that the update process is done asynchronously. Calls to the {@link
         * #requestCampaignsListUpdate()} method will not update the value of the {@link #campaigns}
         * field immediately, instead, this method will be called once the request finishes and
         * the field's value has been updated.
         */
        void onCampaignsListUpdated();

        /**
         * Note that the update process is done asynchronously. Calls to the {@link
         * #requestTipsOfTheDayUpdate()} method will not update the value of the {@link
         * #tipOfTheDays} field immediately, instead, this method will be called once the
         * request finishes and the field's value has been updated.
         */
        void onTipsOfTheDayUpdated();
    }

    /**
     * These lists are replaced in place on each response, so references held elsewhere see the new
     * contents.
     */
    public final List<Brand> brands = new ArrayList<>();
    public final List<Campaign> campaigns = new ArrayList<>();
    public final List<TipOfTheDay> tipOfTheDays = new ArrayList<>();

    private final RequestQueue requestQueue;

    private final Response.Listener<List<Brand>> brandsResponseListener = new
            Response.Listener<List<Brand>>() {
        @Override
        public void onResponse(List<Brand> response) {
            // Clear then addAll, so an empty response empties the list and listeners are still
            // notified.
            brands.clear();
            brands.addAll(response);
            for (Listener l : listeners) {
                l.onBrandsListUpdated();
            }
        }
    };

    private final Response.Listener<List<Campaign>> campaignsResponseListener = new
            Response.Listener<List<Campaign>>() {
        @Override
        public void onResponse(List<Campaign> response) {
            campaigns.clear();
            campaigns.addAll(response);
            for (Listener l : listeners) {
                l.onCampaignsListUpdated();
            }
        }
    };

    private final Response.Listener<List<TipOfTheDay>> tipsResponseListener = new
            Response.Listener<List<TipOfTheDay>>() {
        @Override
        public void onResponse(List<TipOfTheDay> response) {
            tipOfTheDays.clear();
            tipOfTheDays.addAll(response);
            for (Listener l : listeners) {
                l.onTipsOfTheDayUpdated();
            }
        }
    };

    /**
     * Only one error listener is kept; setting another replaces it, and null silences errors.
     */
    private ErrorListener errorListener;

    private final List<Listener> listeners = new ArrayList<>();

    public ErenHoldingMemoryStorage(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Duplicates are ignored, so each listener gets one callback per update.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void requestBrandsListUpdate() {
        // Each call queues a new request; overlapping calls may complete in any order and the last
        // response wins.
        requestQueue.add(new GetBrandsRequest(brandsResponseListener, innerErrorListener));
    }

    public void requestCampaignsListUpdate() {
        requestQueue.add(new GetCampaignsRequest(campaignsResponseListener, innerErrorListener));
    }

    public void requestTipsOfTheDayUpdate() {
        requestQueue.add(new GetTipsRequest(tipsResponseListener, innerErrorListener));
    }

    /**
     * Forwards errors to the current errorListener at the moment the error arrives, not the one
     * set when the request was made.
     */
    private final BaseRequest.ErenHoldingErrorListener innerErrorListener = new BaseRequest.ErenHoldingErrorListener() {
        @Override
        public void onErenHoldingError(BaseRequest.ErenHoldingError error) {
            if (errorListener != null) {
                errorListener.onErenHoldingError(error);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            }
        }
    };

    /**
     * True only when all three lists are non-empty; one empty server list keeps this false.
     */
    public boolean hasData() {
        return !brands.isEmpty() && !campaigns.isEmpty() && !tipOfTheDays.isEmpty();
    }

}
