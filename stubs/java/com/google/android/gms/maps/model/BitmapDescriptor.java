// Stands in for Google Maps' BitmapDescriptor (play-services-maps is not served by Maven here). It
// holds what it was made from; the getters are for tests.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String path;
    private final int resourceId;

    BitmapDescriptor(String path, int resourceId) {
        this.path = path;
        this.resourceId = resourceId;
    }

    /** The file of fromPath, else null. */
    public String getPath() {
        return path;
    }

    /** The drawable of fromResource, else 0. */
    public int getResourceId() {
        return resourceId;
    }
}
