package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps ready callback.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
