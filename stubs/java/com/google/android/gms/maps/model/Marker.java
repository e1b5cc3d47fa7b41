package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker: position, title, icon and tag are kept, nothing is drawn.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private Object tag;

    /**
     * Public here, while the Maps SDK gives out markers only through GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
