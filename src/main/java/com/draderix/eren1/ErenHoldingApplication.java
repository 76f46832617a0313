/*
 * Sets up process-wide services when the app starts: crash reporting, one shared Volley request
 * queue, an in-memory data store that sends all its requests through that queue, and a Picasso
 * singleton whose memory cache is sized from the heap limit. Other components reach the queue and
 * the store by casting getApplication() to this class, as the GCM register service does. Both
 * getters return null until onCreate has run.
 */
package com.draderix.eren1;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

public class ErenHoldingApplication extends Application {

    private RequestQueue requestQueue;

    private ErenHoldingMemoryStorage memoryStorage;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        requestQueue = Volley.newRequestQueue(this);

        // The store is built after the queue because it keeps this queue reference and adds every
        // one of its requests to it.
        memoryStorage = new ErenHoldingMemoryStorage(requestQueue);

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.loggingEnabled(false);
        builder.memoryCache(new LruCache(calculateMemoryCacheSize(this)));
        // Installed at process start so the custom cache is in place before any screen loads
        // images through Picasso.
        Picasso.setSingletonInstance(builder.build());
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ErenHoldingMemoryStorage getMemoryStorage() {
        return memoryStorage;
    }

    /**
     * Returns a third of the app's heap limit in bytes; for example, a memory class of 48 MB gives
     * 1024 * 1024 * 48 / 3 = 16,777,216 bytes, that is 16 MB.
     */
    static int calculateMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the manifest requests a large heap, the larger limit is used so the cache grows
        // with it.
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP)
                != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }
        // Target a third of the available heap.
        return 1024 * 1024 * memoryClass / 3;
    }

    /**
     * Keeps the Honeycomb-only call in its own class, reached only behind the SDK check in
     * calculateMemoryCacheSize.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }

}
