package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.quavovo.hsing.HSingApplication;

/**
 * Calls isActivityAlive (the screen-enter hook) on create and restart, and
 * unregisterLogoutReceiver (the app-leave hook) on stop only when the whole app has left the
 * foreground. The subclasses override the hooks under these names; registerLogoutReceiver starts
 * a measurement.
 */
public abstract class BasicUmengReportActivity extends BasicActivity {

    /** start time of the current measurement, 0 when none is running */
    private long startTime;

    protected abstract void isActivityAlive();

    protected abstract void unregisterLogoutReceiver();

    protected void registerLogoutReceiver() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Calculate the elapsed time since registerLogoutReceiver() and report it via
     * onDurationReport method
     */
    protected void reportElapsedTime() {
        // Zero means no measurement is running. For example, a mark at 10,000 ms and a report at
        // 13,500 ms give 3,500. A second call without a new mark reports nothing.
        if (startTime == 0) {
            return;
        }
        onDurationReport(System.currentTimeMillis() - startTime);
        startTime = 0;
    }

    /**
     * Callback method for reporting duration time, called in reportElapsedTime()
     *
     * @param duration elapsed time in milliseconds
     * @see #reportElapsedTime()
     */
    protected void onDurationReport(long duration) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityAlive();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityAlive();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // unregisterLogoutReceiver runs before the elapsed time is reported.
        if (!HSingApplication.getInstance().isAppForeground()) {
            unregisterLogoutReceiver();
        }

        reportElapsedTime();
    }
}
