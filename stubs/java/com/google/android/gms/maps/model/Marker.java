// Stands in for Google Maps' Marker (play-services-maps is not served by Maven here). Showing the
// info window asks the map's InfoWindowAdapter for its view and lays it out at its own size, as the
// library does before drawing it; one window is shown at a time. getIcon and getInfoWindowView are
// for tests.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** With no view from the adapter nothing is shown, as for a marker without a title. */
    public void showInfoWindow() {
        for (Marker other : map.getMarkers()) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        View view = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        if (view != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        infoWindowView = view;
    }

    public void hideInfoWindow() {
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowView != null;
    }

    /** The view the adapter gave for the shown info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public void remove() {
        hideInfoWindow();
        map.getMarkers().remove(this);
    }
}
