/* Stand-in for an Analytics tracker: takes hits, keeps them in hits and sends nothing. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Tracker {
    public void enableExceptionReporting(boolean enable) {}

    public void enableAdvertisingIdCollection(boolean enable) {}

    public final List<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
