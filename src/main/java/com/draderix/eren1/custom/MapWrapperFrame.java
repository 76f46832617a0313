/*
 * Holds the map and passes touches that land on the open info window to that window's view. The
 * map only draws the window as a picture, so without this its buttons would never see a touch.
 */
package com.draderix.eren1.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperFrame extends FrameLayout {
    private GoogleMap map;
    /**
     * Height in pixels between the marker's anchor point and the bottom of its info window.
     */
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperFrame(Context context) {
        super(context);
    }

    public MapWrapperFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (map != null && marker != null && infoWindow != null && marker.isInfoWindowShown()) {
            // The window is drawn centred above the marker, its bottom bottomOffsetPixels above
            // the marker's point.
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            float left = point.x - infoWindow.getWidth() / 2;
            float top = point.y - bottomOffsetPixels - infoWindow.getHeight();
            float x = ev.getX() - left;
            float y = ev.getY() - top;
            if (x >= 0 && x < infoWindow.getWidth() && y >= 0 && y < infoWindow.getHeight()) {
                MotionEvent copy = MotionEvent.obtain(ev);
                copy.offsetLocation(-left, -top);
                boolean consumed = infoWindow.dispatchTouchEvent(copy);
                copy.recycle();
                if (consumed)
                    return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
