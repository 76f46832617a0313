/*
 * Base class for the app's Volley requests. It sends POST when given a JSON body and GET
 * otherwise. A relative address is prefixed with SERVER_ADDRESS, and every request gets a
 * single-attempt retry policy. The raw response is decoded as UTF-8 and handed to the subclass's
 * parseJSONResponse. Error responses that carry a body become ErenHoldingError, which deliverError
 * routes to onErenHoldingError when an ErenHoldingErrorListener was supplied.
 */
package com.draderix.eren1.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.draderix.eren1.R;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<T> extends JsonRequest<T> {
    /**
     * Read from the "eren.server" system property, falling back to the default. Relative paths are
     * appended with no separator, so the value must end with "/".
     */
    public static final String SERVER_ADDRESS = System.getProperty("eren.server", "http://203.0.113.10/erencms/");
    /**
     * Only the POST constructor sets this, so GET requests always take Volley's ordinary error
     * path.
     */
    private ErenHoldingErrorListener erenHoldingErrorListener;

    protected BaseRequest(final JSONObject jsonBody, //Can be null
                          final String address, //should either start with http or be a relative path
                          final Response.Listener<T> listener,
                          final ErenHoldingErrorListener errorListener){
        super(Method.POST, address.startsWith("http") ? address : SERVER_ADDRESS + address, jsonBody == null ? null : jsonBody.toString(), listener, errorListener);

        erenHoldingErrorListener = errorListener;
        setRetryPolicy(RETRY_POLICY);
    }

    protected BaseRequest(final String address, //should either start with http or be a relative path
                          final Response.Listener<T> listener,
                          final Response.ErrorListener errorListener){
        super(Method.GET, address.startsWith("http") ? address : SERVER_ADDRESS + address, null, listener, errorListener);

        setRetryPolicy(RETRY_POLICY);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Any error response with body data, whatever that data contains, is replaced with the
        // generic catch-all message. Errors without a response or without data keep Volley's
        // default handling.
        if(volleyError.networkResponse != null)
            return (volleyError.networkResponse.data != null) ? new ErenHoldingError(R.string.error_explanation_catch_all) : super.parseNetworkError(volleyError);
        else
            return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            final String jsonString = EncodingUtils.getString(response.data, "UTF-8");
            // The null cache entry means Volley does not cache these results.
            return Response.success(parseJSONResponse(jsonString), null);
        } catch (JSONException e) {
            // A malformed body is reported as a plain VolleyError, so it reaches onErrorResponse
            // and not onErenHoldingError.
            return Response.error(new VolleyError(e));
        } catch(VolleyError volleyError){
            return Response.error(volleyError);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if(erenHoldingErrorListener == null) {
            super.deliverError(error);
        } else {
            if(error instanceof ErenHoldingError) {
                erenHoldingErrorListener.onErenHoldingError((ErenHoldingError) error);
            } else {
                super.deliverError(error);
            }
        }
    }

    /**
     * Receives the whole decoded body. An implementation may throw VolleyError to report a
     * server-level failure as an error.
     */
    protected abstract T parseJSONResponse(final String jsonString) throws JSONException, VolleyError;

    /**
     * Sixty-second timeout and zero retries: each request is tried exactly once, so the backoff
     * multiplier has no effect.
     */
    public static final RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(60000, 0, 1f);

    /**
     * Carries a string resource id rather than message text, leaving the UI to resolve the
     * wording.
     */
    public static class ErenHoldingError extends VolleyError{
        public final int errorMessageResId;

        public ErenHoldingError(final int errorMessageResId){
            super();
            this.errorMessageResId = errorMessageResId;
        }
    }

    public static interface ErenHoldingErrorListener extends Response.ErrorListener{
        public void onErenHoldingError(final ErenHoldingError error);
    }
    
}
