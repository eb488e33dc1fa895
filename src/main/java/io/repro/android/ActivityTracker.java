/*
 * Receives activity lifecycle callbacks, logs each one, and forwards start, resume, stop and pause
 * to Mediator only when the matching TaskManager call returns true. Start and resume are
 * suppressed when the launching intent carries the prevent-session extra set to true. A null
 * activity reports a soft assertion and returns without logging or forwarding.
 */
package io.repro.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Monitors activity state changes.
 */
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Only start and resume check this extra, so a flagged activity still has its stop and pause
     * passed to TaskManager.
     */
    private static final String INTENT_EXTRA_KEY_PREVENT_SESSION_START = "___repro_prevent_session_start___";

    static boolean isRegistered;

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Started: " + activity.getLocalClassName());

        // An activity without an intent counts as allowed; an intent whose extra is true yields
        // false.
        boolean shouldStartSession = activity.getIntent() != null
                ? !activity.getIntent().getBooleanExtra(INTENT_EXTRA_KEY_PREVENT_SESSION_START, false)
                : true;

        // Short-circuit order matters: when suppressed, TaskManager.onActivityStarted is never
        // called, so it does not record this start at all.
        if (shouldStartSession && TaskManager.onActivityStarted(activity)) {
            Mediator.activityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Stopped: " + activity.getLocalClassName());

        // No extra check here, so TaskManager can receive a stop for an activity whose start it
        // never saw.
        if (TaskManager.onActivityStopped(activity)) {
            Mediator.activityStopped(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Resumed: " + activity.getLocalClassName());

        boolean shouldStartSession = activity.getIntent() != null
                ? !activity.getIntent().getBooleanExtra(INTENT_EXTRA_KEY_PREVENT_SESSION_START, false)
                : true;

        // Same short-circuit as start: a suppressed resume never reaches TaskManager.
        if (shouldStartSession && TaskManager.onActivityResumed(activity)) {
            Mediator.activityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Paused: " + activity.getLocalClassName());

        if (TaskManager.onActivityPaused(activity)) {
            Mediator.activityPaused(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        // Destroyed, created and save-state callbacks only log and never reach TaskManager or
        // Mediator.
        Log.i("Activity Destroyed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Created: " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity SaveInstanceState: " + activity.getLocalClassName());
    }
}
