package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps support fragment: an empty FrameLayout whose GoogleMap keeps state
 * and draws nothing. The map is ready once the view exists; callbacks run on the main thread.
 */
public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any one of these callbacks is dropped if the view is destroyed before it runs, because
        // the map it was posted with is no longer the fragment's map.
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap();
        for (OnMapReadyCallback callback : pendingCallbacks) {
            post(callback);
        }
        pendingCallbacks.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /**
     * Accepts a call from any thread, while the Maps SDK requires getMapAsync to be called on the
     * main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        handler.post(() -> {
            if (map == readyMap) {
                callback.onMapReady(readyMap);
            }
        });
    }
}
