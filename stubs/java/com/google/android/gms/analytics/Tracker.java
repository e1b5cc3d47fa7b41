package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker: keeps every hit sent, as its map of Measurement
 * Protocol parameters plus the tracker's own (tracking id, screen name).
 */
public class Tracker {

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public synchronized void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        hits.add(sent);
    }
}
