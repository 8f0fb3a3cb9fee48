/*
 * Accelerometer listener that counts sudden changes in the summed x, y and z readings and reports
 * a shake after three such hits. Each sample is compared with the one before it. A change larger
 * than the shake_value preference, or the shared default threshold, counts as a hit. Hits are
 * cleared when none arrives for 700 ms, and a completed shake vibrates the device before the
 * listener is called, so setListener must run before events arrive.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.support.v7.preference.PreferenceManager;

public class ShakeDetector implements SensorEventListener {
    private Context context;
    private long currentTime;
    private ShakeListener shakeListener;
    private long elapsedTime = 0;
    private long lastSampleTime = 0;
    private long lastShakeTime = 0;
    private final int requiredShakeCount = 3;
    private final int shakeResetMs = 700;
    private final int vibrateMs = 200;
    private float accelX = 0.0f;
    private float accelY = 0.0f;
    private float accelZ = 0.0f;
    private float prevX = 0.0f;
    private float prevY = 0.0f;
    private float prevZ = 0.0f;
    private float accelDelta = 0.0f;
    private int shakeCount = 0;
    private SharedPreferences prefs;

    public interface ShakeListener {
        void onShake();
    }

    public ShakeDetector(Context context) {
        this.currentTime = 0L;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void setListener(ShakeListener shakeListener) {
        this.shakeListener = shakeListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        this.currentTime = System.currentTimeMillis();
        this.accelX = sensorEvent.values[0];
        this.accelY = sensorEvent.values[1];
        this.accelZ = sensorEvent.values[2];
        // The first event only records the baseline time and readings, because there is no earlier
        // sample to compare with.
        if (this.lastSampleTime == 0) {
            this.lastSampleTime = this.currentTime;
            this.lastShakeTime = this.currentTime;
            this.prevX = this.accelX;
            this.prevY = this.accelY;
            this.prevZ = this.accelZ;
        } else {
            this.elapsedTime = this.currentTime - this.lastSampleTime;
            // An event with the same millisecond timestamp as the last sample is ignored, and the
            // previous readings stay as the baseline.
            if (this.elapsedTime > 0) {
                // Axes are summed before comparing, so opposite changes can cancel: x rising by 15
                // while y falls by 15 gives a delta of 0.
                this.accelDelta = Math.abs(this.accelX + this.accelY + this.accelZ - this.prevX - this.prevY - this.prevZ);
                // The threshold is read from preferences on every event, so a changed shake_value
                // takes effect at once.
                if (Float.compare(this.accelDelta, this.prefs.getInt("shake_value", SettingsKeys.shakeThreshold)) > 0) {
                    this.shakeCount++;
                    if (this.shakeCount >= this.requiredShakeCount) {
                        this.shakeCount = 0;
                        ((Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(this.vibrateMs);
                        this.shakeListener.onShake();
                    }
                    this.lastShakeTime = this.currentTime;
                }
                // lastShakeTime has already been updated on a hit, so this clears the count only
                // on a non-hit event that comes 700 ms or more after the last hit.
                if (this.currentTime - this.lastShakeTime >= this.shakeResetMs) {
                    this.shakeCount = 0;
                }
                this.prevX = this.accelX;
                this.prevY = this.accelY;
                this.prevZ = this.accelZ;
                this.lastSampleTime = this.currentTime;
            }
        }
    }
}
