package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UI settings: kept, nothing is drawn.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
