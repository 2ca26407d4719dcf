/* Stand-in for an Analytics tracker: takes hits and sends nothing. */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    public void enableExceptionReporting(boolean enable) {}

    public void enableAdvertisingIdCollection(boolean enable) {}

    public void send(Map<String, String> hit) {}
}
