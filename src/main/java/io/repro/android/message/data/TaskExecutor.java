/*
 * Runs tasks one at a time on a background thread, ordering them in a deque where HIGHEST tasks go
 * to the head and LOWEST tasks to the tail. enqueueTask hands back a TaskResult future, and tasks
 * equal by their equals are merged so that one execution completes every merged future. A HIGHEST
 * task cancels the running task and requeues it just behind itself. DequeueLoop polls the head
 * until the deque is empty, then clears mThread so the next enqueue starts a new thread. The
 * deque, running task and thread field are all guarded by locking mTaskDeque.
 */
package io.repro.android.message.data;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class TaskExecutor<V> {
    enum Priority {
        HIGHEST,
        LOWEST
    }

    /**
     * Also the lock for mRunningTask and mThread.
     */
    protected final LinkedList<TaskWrapper<V>> mTaskDeque = new LinkedList<>();
    /**
     * The wrapper currently executing; set to null by a cancel during execution, which tells the
     * loop to discard that execution's value.
     */
    protected TaskWrapper<V> mRunningTask;
    /**
     * Non-null while a DequeueLoop thread is alive; the loop clears it under the deque lock just
     * before it exits.
     */
    protected Thread mThread;
    /**
     * Only checked before creating a thread, so pausing never stops a loop that is already
     * running.
     */
    private boolean mIsPaused = false;

    Future<V> enqueueTask(Task<V> task, Priority priority) {
        TaskResult<V> taskResult = new TaskResult<>();
        TaskWrapper<V> taskWrapper = new TaskWrapper<>(task, priority, taskResult);
        synchronized (mTaskDeque) {
            Log.v("enqueueTask: task = " + taskWrapper);
            // Merging into the running wrapper adds the new future to its mRefList, so the
            // execution in progress completes it as well.
            if (mRunningTask != null && mRunningTask.equals(taskWrapper)) {
                mRunningTask.merge(taskWrapper);
                Log.v("enqueueTask: merged to running task = " + mRunningTask);
            } else if (taskWrapper.mPriority == Priority.HIGHEST) {
                if (mRunningTask != null) {
                    // cancel() always returns true, so the running task is always requeued.
                    // Example: A running, deque [B]; enqueueing HIGHEST H gives [A, B], then [H,
                    // A, B] below.
                    if (mRunningTask.cancel()) {
                        mTaskDeque.offerFirst(mRunningTask);
                        Log.v("enqueueTask: cancelled running task = " + mRunningTask);
                        // it waits in the deque now: a later task neither cancels nor queues it again
                        mRunningTask = null;
                    }
                }
                // A queued duplicate is removed and its futures move into the new wrapper, which
                // keeps HIGHEST because merge only ever raises priority.
                if (mTaskDeque.contains(taskWrapper)) {
                    int index = mTaskDeque.indexOf(taskWrapper);
                    TaskWrapper<V> anotherTask = mTaskDeque.remove(index);
                    taskWrapper.merge(anotherTask);
                    Log.v("enqueueTask: merged another task = " + taskWrapper);
                }
                mTaskDeque.offerFirst(taskWrapper);
                Log.v("enqueueTask: added to head");
            } else if (taskWrapper.mPriority == Priority.LOWEST) {
                // A LOWEST duplicate keeps the existing wrapper's place and priority; only the new
                // future is added to it.
                if (mTaskDeque.contains(taskWrapper)) {
                    int index = mTaskDeque.indexOf(taskWrapper);
                    TaskWrapper<V> anotherTask = mTaskDeque.get(index);
                    anotherTask.merge(taskWrapper);
                    Log.v("enqueueTask: merged by another task = " + anotherTask);
                } else {
                    mTaskDeque.offerLast(taskWrapper);
                    Log.v("enqueueTask: added to tail");
                }
            }
            // While paused, tasks only accumulate; setIsPaused(false) starts nothing by itself, so
            // they run after the next enqueue.
            if (mThread == null && !getIsPaused()) {
                mThread = new Thread(new DequeueLoop(), "io.repro.android.message.data.TaskExecutor#enqueueTask");
                mThread.start();
            }
        }
        return taskResult;
    }

    /**
     * Drops every LOWEST task, running or queued, without requeuing; their futures never receive a
     * value, so get() returns only on timeout or interrupt.
     */
    public void cancelPrecachingTasks() {
        synchronized (mTaskDeque) {
            if (mRunningTask != null) {
                if (mRunningTask.mPriority == Priority.LOWEST) {
                    Log.d("TaskExecutor#cancelPrecachingTasks: Cancelled a running precaching-task. " + mRunningTask);
                    mRunningTask.cancel();
                    mRunningTask = null;
                }
            }
            Iterator<TaskWrapper<V>> iterator = mTaskDeque.iterator();
            while (iterator.hasNext()) {
                TaskWrapper<V> taskWrapper = iterator.next();
                if (taskWrapper.mPriority == Priority.LOWEST) {
                    Log.d("TaskExecutor#cancelPrecachingTasks: Cancelled a precaching-task. " + taskWrapper);
                    taskWrapper.cancel();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Locks this rather than mTaskDeque, so the flag has its own monitor.
     */
    synchronized void setIsPaused(boolean flag) {
        mIsPaused = flag;
    }

    protected synchronized boolean getIsPaused() {
        return mIsPaused;
    }

    class DequeueLoop implements Runnable {
        @Override
        public void run() {
            while (true) {
                TaskWrapper<V> taskWrapper;
                Task<V> task;
                // The lock is held only to pick the next task; execute() runs unlocked so enqueue
                // can merge or cancel meanwhile.
                synchronized (mTaskDeque) {
                    taskWrapper = mTaskDeque.pollFirst();
                    if (taskWrapper == null) {
                        // Cleared under the same lock enqueueTask uses, so an enqueue arriving
                        // after this sees null and starts a fresh thread.
                        mThread = null;
                        return;
                    }
                    mRunningTask = taskWrapper;
                    Log.v("execution start: " + mRunningTask);
                    // A wrapper requeued by a HIGHEST enqueue still carries the cancelled flag,
                    // which must be reset before it runs again.
                    taskWrapper.setIsCancelled(false);
                    task = taskWrapper.mTask;
                }
                V value = task.execute();
                synchronized (mTaskDeque) {
                    // Null here means the task was cancelled while executing; its value is
                    // discarded and the requeued wrapper, if any, runs later.
                    if (mRunningTask != null) {
                        Log.v("execution end: " + mRunningTask);
                        if (!mRunningTask.isCancelled()) {
                            // Every future merged into this wrapper receives the same value.
                            for (TaskResult<V> result : mRunningTask.mRefList) {
                                result.setResult(value);
                            }
                        } else {
                            Log.v("execution was cancelled: " + mRunningTask);
                        }
                        mRunningTask = null;
                    } else {
                        Log.v("execution end: the running task is null");
                    }
                }
            }
        }
    }

    /**
     * Pairs a task with its priority and the futures waiting on it; equality and hash come from
     * the task alone.
     */
    protected static class TaskWrapper<V> {
        protected Task<V> mTask;
        Priority mPriority;
        private LinkedList<TaskResult<V>> mRefList = new LinkedList<>();
        private boolean mIsCancelled = false;

        TaskWrapper(Task<V> task, Priority priority, TaskResult<V> result) {
            mTask = task;
            mPriority = priority;
            mRefList.add(result);
        }

        void merge(TaskWrapper<V> anotherTask) {
            if (anotherTask.mPriority == Priority.HIGHEST) {
                this.mPriority = Priority.HIGHEST;
            }
            this.mRefList.addAll(anotherTask.mRefList);
            // Nulling the absorbed list means the absorbed wrapper must not be used again; each
            // caller drops or removes it.
            anotherTask.mRefList = null;
        }

        /**
         * Always returns true; whether work stops depends on the Task's own cancel.
         */
        boolean cancel() {
            // Only the task which can be cancelled through Task interface can be cancelled
            // by this method.
            mTask.cancel();
            mIsCancelled = true;
            return true;
        }

        boolean isCancelled() {
            return mIsCancelled;
        }

        void setIsCancelled(boolean value) {
            mIsCancelled = value;
        }

        @Override
        public boolean equals(Object object) {
            if (this.getClass().equals(object.getClass())) {
                TaskWrapper<V> anotherTask = (TaskWrapper<V>) object;
                return mTask.equals(anotherTask.mTask);
            }
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            return mTask.hashCode();
        }

        @Override
        public String toString() {
            return mPriority + "#" + mTask + "#" + mRefList;
        }
    }

    /**
     * One-shot future: a latch of count one opens when setResult is called, releasing every
     * waiting get.
     */
    protected static class TaskResult<V> implements Future<V> {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private final Object mLock = new Object();
        private V mResult;

        TaskResult() {
        }

        void setResult(V result) {
            Log.v("setResult " + this);
            synchronized (mLock) {
                mResult = result;
            }
            // Counted down after storing, so any get released by the latch reads the stored value.
            mLatch.countDown();
        }

        @Override
        public boolean cancel(boolean b) {
            // Futures cannot be cancelled directly; cancellation goes through the executor.
            Assert.assertFailed("not supported");
            return false;
        }

        @Override
        public boolean isCancelled() {
            Assert.assertFailed("not supported");
            return false;
        }

        @Override
        public boolean isDone() {
            // True once setResult has run; a future dropped by cancelPrecachingTasks stays false.
            return mLatch.getCount() <= 0;
        }

        @Override
        public V get() throws InterruptedException {
            Log.v("await before " + this);
            mLatch.await();
            Log.v("await after " + this);
            synchronized (mLock) {
                return mResult;
            }
        }

        @Override
        public V get(long l, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
            Log.v("await before " + this);
            // await returns false when the wait elapses without setResult, which becomes a
            // TimeoutException.
            boolean isTimeout = !mLatch.await(l, timeUnit);
            Log.v("await after " + this);
            synchronized (mLock) {
                if (isTimeout) {
                    throw new TimeoutException();
                } else {
                    return mResult;
                }
            }
        }
    }

    /**
     * execute runs on the loop thread while cancel may be called from an enqueuing thread; equals
     * and hashCode decide which requests are merged.
     */
    interface Task<V> {
        V execute();
        void cancel();

        boolean equals(Task t);

        int hashCode();
    }
}
