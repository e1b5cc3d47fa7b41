package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps camera update factory.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((map, current) -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((map, current) -> new CameraPosition(current.target, current.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((map, current) -> new CameraPosition(current.target, current.zoom - 1));
    }

    /**
     * Centres the bounds and takes the largest zoom that shows them inside the map less the padding
     * (in pixels) on each side; the zoom stays as it is while the map has no size yet.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((map, current) -> {
            LatLng center = bounds.getCenter();
            float zoom = current.zoom;
            int width = map.getWidth() - 2 * padding;
            int height = map.getHeight() - 2 * padding;
            if (width > 0 && height > 0) {
                double worldWidth = map.worldSize(0);
                double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0 * worldWidth;
                double spanY = (GoogleMap.mercatorY(bounds.southwest.latitude)
                        - GoogleMap.mercatorY(bounds.northeast.latitude)) * worldWidth;
                double zoomX = spanX > 0 ? Math.log(width / spanX) / Math.log(2) : GoogleMap.MAX_ZOOM;
                double zoomY = spanY > 0 ? Math.log(height / spanY) / Math.log(2) : GoogleMap.MAX_ZOOM;
                zoom = (float) Math.min(zoomX, zoomY);
            }
            return new CameraPosition(center, zoom);
        });
    }
}
