/*
 * Uses the proximity sensor as a hands-free click. While enabled, a reading of 0 or less calls the
 * click listener with a null view. Readings are ignored for 2 seconds after setEnable or start.
 * setEnable switches the listener on or off, while start and stop re-register and unregister it
 * only when enabled, to follow the activity lifecycle.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;

public class SensorController implements SensorEventListener {
    private static final String TAG = "SensorController";

    private SensorManager mSensorManager;
    private Sensor mProximity;
    private long timeStampLast;
    private View.OnClickListener clickListener;
    private boolean enable = false;
    private boolean processing = false;

    public static SensorController createSensorController(Context context) {
        // Returns null on API level 3 and below, so callers must check for null.
        return (Build.VERSION.SDK_INT > 3) ? new SensorController(context) : null;
    }

    private SensorController(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public boolean isSupportProximity() {
        // False when the device reports no default proximity sensor.
        return mProximity != null;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setEnable(boolean value) {
        enable = value;
        // Resets the 2 second quiet period every time the state changes, so registering does not
        // fire an immediate click.
        timeStampLast = System.currentTimeMillis();
        if (enable) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
        } else {
            mSensorManager.unregisterListener(this);
        }
    }

    public void start() {
        if (enable) {
            timeStampLast = System.currentTimeMillis();
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (enable) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The quiet period is measured from the last setEnable or start, not from the last click.
        // After those 2 seconds, every near reading fires, and processing keeps the handler from
        // running again while a listener call is still in progress.
        if (((System.currentTimeMillis() - timeStampLast) >= 2000) && !processing) {
            processing = true;
            if (event.values[0] <= 0) {
                if (clickListener != null) clickListener.onClick(null);
            }
            processing = false;
        }
    }
}
