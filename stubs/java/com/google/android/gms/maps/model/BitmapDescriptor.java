package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker image: the drawable resource it is made from.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
