/*
 * Tracks elapsed play time with keyed WatchCount timers. Two standard keys exist: total time and
 * time with a network connection. prepare restarts both. The pause and resume callbacks affect
 * every timer, while the network callbacks touch only timers carrying NET_FOCUS_FLAG. The map is
 * created lazily, so each method accepts a null map.
 */
package ru.belnotra.cardsdk.game;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import ru.belnotra.cardsdk.android.R;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class Stopwatch
        implements Serializable, Streaming {
    private static final String TAG = "STOPWATCH";

    public static final long serialVersionUID = 2;

    public static final int TOTAL_TIME = 0;
    public static final int TIME_NET_TOTAL = 1;
    private Map<Integer, WatchCount> mWatchCounts;

    @Override
    public byte getClassId() {
        return 9;
    }

    @Override
    public byte getClassVersion() {
        return 2;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds for a string resource. For example,
     * 3725000 ms is 3725 s, giving ss 5, 62 minutes, mm 2 and hh 1.
     */
    public static String format(Context context, long value) {
        long second = value / 1000;
        int ss = (int)(second % 60);
        long m = second / 60;
        int mm = (int)(m % 60);
        int hh = (int)(m / 60);
        return context.getString(R.string.statistics_stopwatch_stamp, hh, mm, ss);
    }

    public void putWatchCount(int key, WatchCount watchCount) {
        // Creates the map on first use, as prepare does.
        if (mWatchCounts == null) mWatchCounts = new ArrayMap<Integer, WatchCount>();
        mWatchCounts.put(key, watchCount);
    }

    public void removeAllWatchCount() {
        if (mWatchCounts != null) mWatchCounts.clear();
    }

    @Override
    public void write(ArgsOutputStream os) throws IOException {
        os.writeStreamingMap(mWatchCounts);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void read(ArgsInputStream is) throws IOException {
        // Any failure during reading, including a bad cast, surfaces as an IOException.
        try { mWatchCounts = (Map<Integer, WatchCount>)is.readStreamingMap(); }
        catch(Throwable th) { throw new IOException(th); }
    }

    /**
     * Discards every existing timer and starts both standard timers now. The network timer is
     * paused right away unless netConn is true. Synchronized like the focus methods: the game
     * thread prepares while the UI thread may be resuming the timers.
     */
    public synchronized void prepare(boolean netConn) {

        if (mWatchCounts == null) mWatchCounts = new ArrayMap<Integer, WatchCount>();
        else {
            mWatchCounts.clear();
        }
        mWatchCounts.put(TOTAL_TIME, new WatchCount().start());
        mWatchCounts.put(TIME_NET_TOTAL, new WatchCount(WatchCount.NET_FOCUS_FLAG)
                        .start()
                        .onFocus(netConn));
    }

    public synchronized void onPause() {
        if (mWatchCounts != null) {
            for (WatchCount wc : mWatchCounts.values()) wc.onFocus(false);
        }

    }

    /**
     * Timers flagged for the network resume only when netConn is true; all other timers resume.
     */
    public synchronized void onResume(boolean netConn) {

        if (mWatchCounts != null) {
            for (WatchCount wc : mWatchCounts.values()) {
                if (wc.getFlag(WatchCount.NET_FOCUS_FLAG)) wc.onFocus(netConn);
                else wc.onFocus(true);
            }
        }
    }

    public synchronized void onNetConnected() {
        if (mWatchCounts != null) {
            for (WatchCount wc : mWatchCounts.values()) {
                if (wc.getFlag(WatchCount.NET_FOCUS_FLAG)) wc.onFocus(true);
            }
        }
    }

    public synchronized void onNetNotAvailable() {
        if (mWatchCounts != null) {
            for (WatchCount wc : mWatchCounts.values()) {
                if (wc.getFlag(WatchCount.NET_FOCUS_FLAG)) wc.onFocus(false);
            }
        }
    }

    /**
     * Each running span is added into its count, so getTime afterwards returns a fixed total.
     */
    public synchronized void stopAll() {
        if (mWatchCounts != null) {
            for (WatchCount wc : mWatchCounts.values()) wc.stop();
        }
    }

    /**
     * Not synchronized, unlike the focus methods; start discards that timer's earlier count.
     */
    public void start(int key) {
        if (mWatchCounts != null) {
            WatchCount wc = mWatchCounts.get(key);
            if (wc != null) wc.start();
        }
    }

    public void stop(int key) {
        if (mWatchCounts != null) {
            WatchCount wc = mWatchCounts.get(key);
            if (wc != null) wc.stop();
        }
    }

    public void reset(int key) {
        if (mWatchCounts != null) {
            WatchCount wc = mWatchCounts.get(key);
            if (wc != null) wc.reset();
        }
    }

    /**
     * Returns 0 when no timers exist yet or the key is unknown.
     */
    public synchronized long getTime(int key) {
        if (mWatchCounts != null) {
            WatchCount wc = mWatchCounts.get(key);
            if (wc != null) return wc.getTime();
        }
        return 0;
    }

}
