// Stands in for Google Maps' BitmapDescriptorFactory (play-services-maps is not served by Maven
// here); nothing is decoded, as the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(absolutePath, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
