// Stands in for Google Maps' CameraUpdate (play-services-maps is not served by Maven here). It
// holds what CameraUpdateFactory made it from; the getters are for tests.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng latLng;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng latLng, float zoom, LatLngBounds bounds, int padding) {
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The target of newLatLng / newLatLngZoom, else null. */
    public LatLng getLatLng() {
        return latLng;
    }

    /** The zoom of newLatLngZoom, else NaN. */
    public float getZoom() {
        return zoom;
    }

    /** The bounds of newLatLngBounds, else null. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** The padding of newLatLngBounds, else 0. */
    public int getPadding() {
        return padding;
    }
}
