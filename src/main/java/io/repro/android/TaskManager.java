/*
 * Tracks which of the app's own tasks hold which activities, driven by activity lifecycle
 * callbacks, so callers can ask whether the current task still has activities and which activity
 * in it is resumed. Each callback looks up a Task in a shared static list by the activity's task
 * id. onActivityStarted is the only place that creates a Task and sets the current task, so the
 * stop, resume and pause callbacks succeed only after a start was recorded for that task. All
 * entry points synchronize on the class, which guards the list and the current task.
 */
package io.repro.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

class TaskManager {

    /**
     * Tasks seen in this app; an entry leaves the list only when onActivityStarted finds its id
     * missing from the app's own tasks, so a task whose stack empties on stop stays here.
     */
    private final static ArrayList<Task> sTasks = new ArrayList<>();
    /**
     * Task of the most recently recorded start; cleared when its stack empties on stop or when it
     * is found not to belong to this app.
     */
    private static Task sCurrentTask;

    /**
     * Scans by index from the front and returns the first match, or null when nothing matches or
     * the list is empty.
     */
    private static <T, L extends List<T>> T firstOrNull(final L array, final Predicator<T> predicator) {
        for (int i=0; i<array.size(); i++) {
            final T container = array.get(i);
            if (predicator.predicate(container)) {
                return container;
            }
        }

        return null;
    }

    /**
     * Scans from the end, so on a Stack the most recently pushed match wins.
     */
    private static <T, L extends List<T>> T lastOrNull(final L array, final Predicator<T> predicator) {
        for (int i=array.size()-1; i>=0; i--) {
            final T container = array.get(i);
            if (predicator.predicate(container)) {
                return container;
            }
        }

        return null;
    }

    /**
     * True only if the activity's task id is among getAppTasks; a SecurityException yields false,
     * which onActivityStarted treats as another application's task.
     */
    private static Boolean isRunningInSelf(final Activity activity) {
        final int taskId = activity.getTaskId();
        final ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            final List<AppTask> appTasks = am.getAppTasks();
            final AppTask found = firstOrNull(appTasks, new Predicator<AppTask>() {
                @Override
                public boolean predicate(AppTask task) {
                    return task.getTaskInfo().id == taskId;
                }
            });
            return found != null;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when the activity was pushed; e.g. two starts in task 7 push two containers
     * onto one Task and leave task 7 current.
     */
    static synchronized boolean onActivityStarted(final Activity activity) {
        if (activity == null) {
            return false;
        }

        final int taskId = activity.getTaskId();
        // A task id of -1 is rejected before any state changes.
        if (taskId == -1 ) {
            return false;
        }

        // Looked up before the ownership check so that a stale entry for a task now outside this
        // app can be dropped.
        Task task = findTaskById(taskId);
        if (!isRunningInSelf(activity)) {
            // if the task belongs to the other application, then remove the task from tasks list
            if (task != null) {
                sTasks.remove(task);
                if (sCurrentTask == task) {
                    sCurrentTask = null;
                }
            }

            Log.v("TaskManager: ignore " + activity.getLocalClassName() + " while starting");
            return false;
        }
        if (task == null) {
            task = new Task(taskId);
            sTasks.add(task);
            Log.v("TaskManager: new task(" + task.mId + ") found");
        } else if (task.countOfActivity() == 0) {
            Log.v("TaskManager: found task(" + task.mId + ") that has empty stack. this type of task might be associated with the other application.");
        }
        // No duplicate check: starting the same activity twice adds a second container, and later
        // lookups act only on the newest one.
        task.pushActivity(activity);

        Log.v("TaskManager: current running task id = " + task.mId);

        // set the latest one as current task
        sCurrentTask = task;

        return true;
    }

    /**
     * A task id never recorded by a start raises an assertion failure and returns false without
     * changing state.
     */
    static synchronized boolean onActivityStopped(final Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return false;
        }
        final int taskId = activity.getTaskId();
        if (taskId == -1) {
            return false;
        }

        final Task task = findTaskById(taskId);
        if (task == null) {
            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while stopping");
            return false;
        }
        task.removeActivity(activity);

        // Only the current task is cleared when empty; any other empty Task stays in the list with
        // no further effect.
        if (task.countOfActivity() == 0) {
            if (sCurrentTask == task) {
                Log.v("TaskManager: current running task id = (nothing)");
                sCurrentTask = null;
            }
        }

        return true;
    }

    /**
     * Marks the newest container for this activity Resumed; an activity missing from the task's
     * stack is skipped yet still returns true.
     */
    static synchronized boolean onActivityResumed(final Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return false;
        }
        final int taskId = activity.getTaskId();
        if (taskId == -1) {
            return false;
        }

        final Task task = findTaskById(taskId);
        if (task == null) {
            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while resuming");
            return false;
        }

        task.resumeActivity(activity);

        return true;
    }

    /**
     * Mirror of onActivityResumed, setting Paused.
     */
    static synchronized boolean onActivityPaused(final Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return false;
        }
        final int taskId = activity.getTaskId();
        if (taskId == -1) {
            return false;
        }

        final Task task = findTaskById(taskId);
        if (task == null) {
            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while pausing");
            return false;
        }

        task.pauseActivity(activity);

        return true;
    }

    /**
     * Counts containers in any state, so a task whose activities are all paused still reports
     * visible.
     */
    static synchronized boolean isCurrentTaskVisible() {
        return (sCurrentTask != null && sCurrentTask.countOfActivity() != 0);
    }

    /**
     * Returns the newest Resumed container's activity in the current task; e.g. stack [A Paused, B
     * Resumed] gives B, and all paused gives null.
     */
    static synchronized Activity currentVisibleActivity() {
        if (sCurrentTask == null) {
            return null;
        }

        final ActivityContainer container = lastOrNull(sCurrentTask.mActivities, new Predicator<ActivityContainer>() {
            @Override
            public boolean predicate(ActivityContainer container) {
                return container.mState == ActivityContainer.State.Resumed;
            }
        });

        return container != null ? container.mActivity : null;
    }

    /**
     * Ids stay unique because onActivityStarted adds a Task only after this lookup finds none.
     */
    private static synchronized Task findTaskById(final int id) {
        return firstOrNull(sTasks, new Predicator<Task>() {
            @Override
            public boolean predicate(Task task) {
                return task.mId == id;
            }
        });
    }

    private interface Predicator<T> {
        boolean predicate(T item);
    }

    /**
     * Pairs an activity with its last recorded lifecycle state; every container starts as Started
     * and changes only through resumeActivity and pauseActivity.
     */
    private static final class ActivityContainer {

        enum State {
            Started, Resumed, Paused
        }

        Activity mActivity;
        State mState;

        ActivityContainer(Activity activity) {
            mActivity = activity;
            mState = State.Started;
        }
    }

    /**
     * One entry per task id, holding its containers in push order; removal takes a container out
     * of any position, not only the top.
     */
    private final static class Task {

        final int mId;
        private final Stack<ActivityContainer> mActivities;

        Task(int id) {
            mActivities = new Stack<>();
            mId = id;
        }

        void pushActivity(final Activity activity) {
            Log.v("TaskManager.Task(" + mId + "): push " + activity.getLocalClassName() + " to stack");
            final ActivityContainer container = new ActivityContainer(activity);
            mActivities.push(container);
        }

        void removeActivity(final Activity activity) {
            final ActivityContainer oldContainer = findContainerByActivity(activity);
            if (oldContainer != null) {
                Log.v("TaskManager.Task(" + mId + "): remove " + activity.getLocalClassName() + " from stack");
                mActivities.remove(oldContainer);
            }
        }

        void resumeActivity(final Activity activity) {
            final ActivityContainer container = findContainerByActivity(activity);
            if  (container != null) {
                Log.v("TaskManager.Task(" + mId + "): resume " + activity.getLocalClassName());
                container.mState = ActivityContainer.State.Resumed;
            }
        }

        void pauseActivity(final Activity activity) {
            final ActivityContainer container = findContainerByActivity(activity);
            if  (container != null) {
                Log.v("TaskManager.Task(" + mId + "): pause " + activity.getLocalClassName());
                container.mState = ActivityContainer.State.Paused;
            }
        }

        int countOfActivity() {
            return mActivities.size();
        }

        private ActivityContainer findContainerByActivity(final Activity activity) {
            final ActivityContainer container = lastOrNull(mActivities, new Predicator<ActivityContainer>() {
                @Override
                public boolean predicate(ActivityContainer container) {
                    // Matches by equals against the activity passed to the lifecycle callback.
                    return container.mActivity.equals(activity);
                }
            });
            return container;
        }
    }
}
