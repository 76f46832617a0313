// Stands in for Google Maps' UiSettings (play-services-maps is not served by Maven here); a map that
// draws nothing has no buttons to set.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
