/*
 * Touch listener for a view inside a map info window. The window gets its touches from
 * MapWrapperFrame, so a click is made out of the raw down and up events here.
 */
package com.draderix.eren1.custom;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;
    private Marker marker;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() < view.getWidth()
                && event.getY() >= 0 && event.getY() < view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                // A touch that ends on the view after starting on it counts as a click.
                if (view.isPressed() && inside)
                    onClickConfirmed(view, marker);
                view.setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                break;
            default:
                break;
        }
        return true;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
