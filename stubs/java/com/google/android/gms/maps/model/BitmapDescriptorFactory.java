package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps marker image factory.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Loads no image and needs no initialized map, unlike the Maps SDK's factory.
        return new BitmapDescriptor(resourceId);
    }
}
