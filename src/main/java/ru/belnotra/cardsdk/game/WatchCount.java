/*
 * Accumulating timer. mTimeCount holds finished spans and mTimeStamp marks the start of the
 * current span. start begins from zero, stop folds the open span into the count, onFocus pauses
 * and resumes without stopping, and getTime adds any open span to the count.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class WatchCount implements Streaming {

    public static final byte serialVersionUID = 1;

    public static final int DEFAULT_FLAG = 0;

    public static final int NET_FOCUS_FLAG = 1;

    private long mTimeStamp;

    private long mTimeCount;

    /**
     * Bit mask; NET_FOCUS_FLAG is bit 1, and getFlag tests it.
     */
    private int mFlags;

    private boolean mRunning;

    @Override
    public byte getClassId() {
        return 27;
    }

    @Override
    public byte getClassVersion() {
        return serialVersionUID;
    }


    public WatchCount() {
        mRunning = false;
        mFlags = DEFAULT_FLAG;
    }

    public WatchCount(int flags) {
        mRunning = false;
        mFlags = flags;
    }

    public boolean getFlag(int fl) {
        return (mFlags & fl) > 0;
    }

    /**
     * Clears any earlier count, so restarting loses time already gathered; returns this for
     * chaining.
     */
    public WatchCount start() {
        mTimeStamp = System.currentTimeMillis();
        mTimeCount = 0;
        mRunning = true;
        return this;
    }

    public void stop() {
        // A zero stamp means the timer is already paused, so nothing is added twice.
        if (mTimeStamp > 0) mTimeCount += (System.currentTimeMillis() - mTimeStamp);
        mTimeStamp = 0;
        mRunning = false;
    }

    public void reset() {
        mTimeStamp = 0;
        mTimeCount = 0;
        mRunning = false;
    }

    // A zero time stamp means the count is paused while running
    public WatchCount onFocus(boolean hasFocus) {
        if (mRunning) {
            if (hasFocus) {
                if (mTimeStamp == 0) mTimeStamp = System.currentTimeMillis();
            }
            else {
                if (mTimeStamp > 0) mTimeCount += (System.currentTimeMillis() - mTimeStamp);
                mTimeStamp = 0;
            }
        }
        return this;
    }

    public long getTime() {
        if (mRunning) {
            // With 5000 ms counted and a span that started 2000 ms ago, this returns 7000.
            return mTimeStamp > 0 ? System.currentTimeMillis() - mTimeStamp + mTimeCount : mTimeCount;
        }
        return mTimeCount;
    }

    @Override
    public void write(ArgsOutputStream os) throws IOException {
        // The stream order must match read, and flags are written as one byte.
        os.writeLong(mTimeStamp);
        os.writeLong(mTimeCount);
        os.writeBoolean(mRunning);
        os.writeByte(mFlags);
    }

    @Override
    public void read(ArgsInputStream is) throws IOException {
        mTimeStamp = is.readLong();
        mTimeCount = is.readLong();
        mRunning = is.readBoolean();
        mFlags = is.readByte();
    }
}
