/*
 * Runs posted Runnables one at a time on a single background HandlerThread, created and started
 * when the class loads; both post methods wrap its looper in a new Handler.
 */
package io.repro.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class ReproThread extends HandlerThread {

    private static ReproThread sInstance = new ReproThread();

    public static ReproThread getInstance() {
        return sInstance;
    }

    private ReproThread() {
        super("io.repro.android.ReproThread");
        // Starting here lets getLooper in the post methods wait for the looper rather than return
        // null.
        start();
    }

    public void post(Runnable runnable) {
        Looper looper = getLooper(); // it blocks while looper is created...
        // getLooper returns null once the thread has quit or died, so the task is dropped.
        if (looper == null) {
            Assert.assertFailed("ReproThread is not yet started or is not alive.");
            return;
        }
        new Handler(looper).post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        Looper looper = getLooper(); // it blocks while looper is created...
        if (looper == null) {
            Assert.assertFailed("ReproThread is not yet started or is not alive.");
            return;
        }
        // The delay is in milliseconds.
        new Handler(looper).postDelayed(runnable, delay);
    }
}
