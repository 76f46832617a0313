// Stands in for Google Maps' Projection (play-services-maps is not served by Maven here): a plain
// linear mapping, with the camera target at the middle of the padded map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng location) {
        int[] p = map.getPadding();
        double centerX = p[0] + (map.view.getWidth() - p[0] - p[2]) / 2.0;
        double centerY = p[1] + (map.view.getHeight() - p[1] - p[3]) / 2.0;
        double x = centerX + (location.longitude - map.target.longitude) * map.pixelsPerDegree;
        double y = centerY - (location.latitude - map.target.latitude) * map.pixelsPerDegree;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
