package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Google Map: keeps markers, camera, settings and listeners, draws nothing. Camera
 * updates apply at once and call the move-started and idle listeners; a tap on the map's view
 * goes to the marker under it or else to the map click listener (Web Mercator projection).
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final float TILE_SIZE_DP = 256f;
    private static final float MARKER_TOUCH_RADIUS_DP = 24f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * No animation: the camera takes its new position at once.
     */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        CameraPosition next = update.move.apply(this, cameraPosition);
        cameraPosition = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    /**
     * Width of the whole world in pixels at the zoom.
     */
    double worldSize(float zoom) {
        return TILE_SIZE_DP * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /**
     * Latitude to the Web Mercator y of a world of size 1 (0 at the top, 1 at the bottom).
     */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * A tap at the view's pixel: the marker within reach, nearest first, gets it; with no marker
     * listener or when the listener returns false, the camera centres on the marker. Elsewhere the
     * map click listener gets the point tapped.
     */
    void onTap(float x, float y) {
        double world = worldSize(cameraPosition.zoom);
        double centerX = (cameraPosition.target.longitude + 180.0) / 360.0 * world;
        double centerY = mercatorY(cameraPosition.target.latitude) * world;
        Marker nearest = null;
        double nearestDistance = MARKER_TOUCH_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            double markerX = (marker.getPosition().longitude + 180.0) / 360.0 * world - centerX + view.getWidth() / 2.0;
            double markerY = mercatorY(marker.getPosition().latitude) * world - centerY + view.getHeight() / 2.0;
            double distance = Math.hypot(markerX - x, markerY - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(nearest)) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(nearest.getPosition(), cameraPosition.zoom));
            }
        } else if (onMapClickListener != null) {
            double worldX = centerX + x - view.getWidth() / 2.0;
            double worldY = centerY + y - view.getHeight() / 2.0;
            double longitude = worldX / world * 360.0 - 180.0;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
            onMapClickListener.onMapClick(new LatLng(latitude, longitude));
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }
}
