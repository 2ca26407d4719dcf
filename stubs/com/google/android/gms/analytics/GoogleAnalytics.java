/* Stand-in for Google Analytics: hands out trackers that send nothing. */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {}

    public void enableAutoActivityReports(Application application) {}

    /**
     * Ignores configResId; real Analytics configures the tracker from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
