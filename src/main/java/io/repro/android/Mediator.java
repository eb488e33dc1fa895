/*
 * Turns Activity lifecycle callbacks into session start and stop work that runs on one background
 * thread. Resumes and delayed stops become Command objects. These are submitted at once when the
 * session is ACTIVE, or INACTIVE for resumes. During ACTIVATING, and STOPPING for resumes, they
 * wait in a shared list until sessionStateChanged replays them in arrival order. A stop is acted
 * on only if no task is visible one second later. The file also holds the session-activation
 * sequence and the gate for showing in-app messages.
 */
package io.repro.android;

import android.app.Activity;

import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

final class Mediator {
    /**
     * Delay in ms between an activity stop and the visibility check that decides whether the
     * session ends.
     */
    private static final long APP_VISIBILITY_CHECK_WAIT = 1000L;

    private static final ExecutorService sExecutor =
            Utils.newSingleThreadExecutor(Mediator.class.getName());
    /**
     * Guards sCommandsForSessionStateChanged, which is touched from the timer thread, the
     * lifecycle caller and whoever calls sessionStateChanged.
     */
    private static final Object sFieldLock = new Object();
    private static final LinkedList<Command> sCommandsForSessionStateChanged =
            new LinkedList<>();

    /**
     * Stops the session after a short delay if the app is no longer visible.
     */
    static void activityStopped(Activity activity) {
        try {
            final Timer timer = createActivityStoppedTimer();
            timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // the timer runs this task only: its thread ends once the task is done
                            timer.cancel();
                            if (TaskManager.isCurrentTaskVisible()) {
                                return;
                            }

                            // These two cleanups run whenever no task is visible, whatever the
                            // session state, including INACTIVE.
                            MarkupStore.getInstance().clearAllTasks();

                            MessageListFetcher.getInstance().shutdown();

                            switch (Session.getState()) {
                                case INACTIVE:
                                    break;
                                case ACTIVATING:
                                    ActivityStoppedCommand cmd = new ActivityStoppedCommand();
                                    synchronized (sFieldLock) {
                                        sCommandsForSessionStateChanged.addLast(cmd);
                                    }
                                    break;
                                case ACTIVE:
                                    Command.exec(new ActivityStoppedCommand(), sExecutor);
                                    break;
                                // No stop is queued while the session is already stopping.
                                case STOPPING:
                            } // switch
                        } // run()
                    }, APP_VISIBILITY_CHECK_WAIT);
        } catch (InternalError e) {
            // creating the Timer may fail with InternalError; it is ignored.
        }
    }

    static void activityStarted(Activity activity) {
    }

    static void activityResumed(Activity activity) {
        Command cmd = new ActivityResumedCommand(activity);

        // A resume during a state transition is held back so that, once replayed,
        // ActivityResumedCommand checks Session.isNeedActivate against the settled state.
        switch (Session.getState()) {
            case INACTIVE:
                Command.exec(cmd, sExecutor);
                break;
            case ACTIVATING:
                synchronized (sFieldLock) {
                    sCommandsForSessionStateChanged.addLast(cmd);
                }
                break;
            case ACTIVE:
                Command.exec(cmd, sExecutor);
                break;
            case STOPPING:
                synchronized (sFieldLock) {
                    sCommandsForSessionStateChanged.addLast(cmd);
                }
                break;
            default:
        }
    }

    static void activityPaused(Activity activity) {
    }

    static void sessionStateChanged() {
        LinkedList<Command> copy = null;
        synchronized (sFieldLock) {
            // The list is copied and cleared under the lock and the commands are submitted outside
            // it; commands queued after this point wait for the next call.
            copy = new LinkedList<>(sCommandsForSessionStateChanged);
            sCommandsForSessionStateChanged.clear();
        }
        for (Command cmd : copy) {
            Command.exec(cmd, sExecutor);
        }
    }

    static void startSession(boolean runOnExecutor) {
        // Running on sExecutor puts the start behind any commands already submitted there.
        if (runOnExecutor) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    startSession();
                }
            });
        } else {
            startSession();
        }
    }

    private static void startSession() {
        if (!Session.isNeedActivate()) {
            return;
        }

        // AAID retrieval is started even if the token check below then returns early;
        // Config.setAAID runs whenever the callback fires.
        if (AAIDUtil.getAaidCollectionFlag()) {
            AAIDUtil.retrieveAAID(Utils.getApplication(), new AAIDUtil.Callback() {
                @Override
                public void onRetrieveAAID(String aaid) {
                    Log.v("AAID: " + aaid);
                    Config.setAAID(aaid);
                }
            });
        }

        // Without a token nothing is reset, tracked or activated, so a later call still finds
        // Session.isNeedActivate true and goes through the full sequence.
        if (Config.getToken().isEmpty()) {
            Log.v("When working on the cross platform, Unity/Cordova/Cocos2d-x, " +
                  "ActivityTracker is started and call Session.activate() before setting token");
            return;
        }

        // The trigger counter is reset and the foreground event tracked before Session.activate is
        // called.
        OccurrenceTriggerCounter.reset();

        Tracker.trackMoveToForeground();

        Session.activate();
    }

    static void showInAppMessage(EventProtocol event) {
        showInAppMessage(event, null);
    }

    static void showInAppMessage(EventProtocol event, Activity activity) {
        if (Session.getState() != Session.State.ACTIVE) {
            Log.v("didn't show in-app message because the Session is not active");
            return;
        }

        // With no explicit activity the currently visible one is used; if none is visible nothing
        // is shown.
        if (activity == null) {
            activity = TaskManager.currentVisibleActivity();
        }

        if (activity == null) {
            Log.v("didn't show in-app message because the parent Activity was not found");
            return;
        }

        InAppMessageManager.getInstance().showMessageIfAvailable(activity, event);
    }

    private static final class ActivityResumedCommand extends Command {
        final Activity activity;

        ActivityResumedCommand(Activity activity) {
            this.activity = activity;
        }

        @Override
        void exec() {
            // Starts a session only if one is needed and the user has opted in; otherwise the
            // resume has no effect.
            if (Session.isNeedActivate()) {
                if (OptInStatus.isOptedIn()) {
                    startSession();
                } else {
                    Log.v("Didn't restart session: end user opted out.");
                }
            }
        }
    }

    private static final class ActivityStoppedCommand extends Command {
        @Override
        public void exec() {
            Session.stop();
        }
    }

    /**
     * Commands are executed on the given executor.
     */
    private static abstract class Command {
        abstract void exec();

        /**
         * Because sExecutor is a single-thread executor, commands run one at a time in submission
         * order.
         */
        static void exec(final Command command, ExecutorService executor) {
            executor.execute(new Runnable() {
                public void run() {
                    command.exec();
                }
            });
        }
    }

    /**
     * Each stop creates its own named Timer, so overlapping stops schedule independent checks.
     */
    private static Timer createActivityStoppedTimer() {
        return new Timer(Mediator.class.getName() + "#createActivityStoppedTimer");
    }
}
