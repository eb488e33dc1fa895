/*
 * Gives one shared instance whose getDisplaySize reads the Application's display metrics in
 * pixels.
 */
package io.repro.android;

import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Reads the device's display from the Application; callable off the UI thread.
 */
final class DeviceMonitor {
    private static final DeviceMonitor sInstance = new DeviceMonitor();

    private DeviceMonitor() {
    }

    static DeviceMonitor getInstance() {
        return sInstance;
    }

    Point getDisplaySize() {
        if (Utils.getApplication() == null) {
            // Without an Application (Repro.setup not yet run) it records a soft assertion and
            // returns a 0x0 point instead of throwing.
            Assert.assertFailed("Utils.getApplication() should not be null");
            return new Point();
        }
        DisplayMetrics metrics = Utils.getApplication().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
