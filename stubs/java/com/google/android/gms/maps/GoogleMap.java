// Stands in for Google Maps' GoogleMap (play-services-maps is not served by Maven here; the real
// map is drawn by the Play services app, a host program no device here has). This one draws
// nothing and keeps what it is given: markers, camera, padding, info window adapter; it shows no
// location.
// getMarkers, getCameraUpdate, getPadding and getInfoWindowAdapter are for tests.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final double MAX_ZOOM = 21;

    final View view;
    LatLng target = new LatLng(0, 0);
    double pixelsPerDegree = pixelsPerDegree(2);
    private final List<Marker> markers = new ArrayList<Marker>();
    private final int[] padding = new int[4];
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate cameraUpdate;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
        if (update.getBounds() != null) {
            LatLngBounds b = update.getBounds();
            target = b.getCenter();
            double width = view.getWidth() - padding[0] - padding[2] - 2 * update.getPadding();
            double height = view.getHeight() - padding[1] - padding[3] - 2 * update.getPadding();
            double lngSpan = b.northeast.longitude - b.southwest.longitude;
            double latSpan = b.northeast.latitude - b.southwest.latitude;
            double ppd = pixelsPerDegree(MAX_ZOOM);
            if (lngSpan > 0) {
                ppd = Math.min(ppd, width / lngSpan);
            }
            if (latSpan > 0) {
                ppd = Math.min(ppd, height / latSpan);
            }
            if (ppd > 0) {
                pixelsPerDegree = ppd;
            }
        } else {
            target = update.getLatLng();
            if (!Float.isNaN(update.getZoom())) {
                pixelsPerDegree = pixelsPerDegree(update.getZoom());
            }
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /** The markers on the map, in the order they were added (the map's own list). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** The last update given to moveCamera or animateCamera, or null. */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    /** left, top, right, bottom as given to setPadding. */
    public int[] getPadding() {
        return padding.clone();
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    private static double pixelsPerDegree(double zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }
}
