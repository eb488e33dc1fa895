/*
 * Runs fetch tasks from mTaskDeque on a worker thread that is started only when needed.
 * HIGHEST-priority tasks jump the queue and preempt the running task. Every change to the queue or
 * the running task happens while synchronized on mTaskDeque. removeTasks prunes other work for one
 * message, and removeAllTasks empties the queue and cancels what is running.
 */
package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;

import java.util.Iterator;
import java.util.concurrent.Future;

class MarkupFetchTaskExecutor<V> extends TaskExecutor<V> {

    void removeAllTasks() {
        synchronized (mTaskDeque) {
            // The running task is no longer in the deque, so clearing the deque cannot stop it and
            // it has to be cancelled.
            if (mRunningTask != null) {
                mRunningTask.cancel();
            }
            mTaskDeque.clear();
        }

        Log.v("MarkupFetchTaskExecutor: Cleared fetching queue.");
    }

    void removeTasks(
        InAppMessage message,
        MarkupFetchTask markupFetchTask 
    ) {
        synchronized (mTaskDeque) {
            if (
                mRunningTask != null 
                &&
                mRunningTask.mTask instanceof MarkupFetchTask
            ) {
                MarkupFetchTask runningTask = (MarkupFetchTask) mRunningTask.mTask;
                InAppMessage runningInAppMessage = runningTask.getInAppMessage();

                // The running task is cancelled only when it fetches the same message at LOWEST
                // priority and is not equal to the task being kept.
                if ( runningInAppMessage.getId().equals(message.getId())
                     && mRunningTask.mPriority == Priority.LOWEST) { 

                    if (!runningTask.equals(markupFetchTask)) {
                        mRunningTask.cancel();
                    }
                }
            }

            Iterator<TaskWrapper<V>> iterator = mTaskDeque.iterator();

            while (iterator.hasNext()) {
                TaskWrapper<V> taskWrapper = iterator.next();

                if (taskWrapper.mTask instanceof MarkupFetchTask) {
                    MarkupFetchTask task = (MarkupFetchTask) taskWrapper.mTask;
                    InAppMessage inAppMessage = task.getInAppMessage();

                    
                    // Queued tasks for the same message id are dropped whatever their priority,
                    // except those equal to markupFetchTask.
                    if (inAppMessage.getId().equals(message.getId() ) ) {
                        
                        if (!task.equals(markupFetchTask)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    @Override
    Future<V> enqueueTask(Task<V> task, Priority priority) {
        TaskResult<V> result = new TaskResult<>();
        TaskWrapper<V> w = new TaskWrapper<>(task, priority, result);

        synchronized (mTaskDeque) {
            Log.v("MarkupFetchTaskExecutor#enqueueTask: task = " + w);

            // HIGHEST preempts: the running task is cancelled and the worker thread is interrupted
            // to cut short any sleep, then the new task goes to the head so that it runs next.
            if (w.mPriority == Priority.HIGHEST) {
                if (mRunningTask != null) {
                    mRunningTask.cancel();
                    mThread.interrupt();
                    Log.v("MarkupFetchTaskExecutor#enqueueTask: cancelled running task = " + mRunningTask);
                }

                mTaskDeque.offerFirst(w);

                Log.v("MarkupFetchTaskExecutor#enqueueTask: added to head");
            } else {
                mTaskDeque.offerLast(w);

                Log.v("MarkupFetchTaskExecutor#enqueueTask: added to tail");
            }

            // A thread is started only when none exists and the executor is not paused; otherwise
            // the task waits in the deque.
            if (mThread == null && !getIsPaused()) {
                mThread = new Thread(new DequeueLoop(), MarkupFetchTaskExecutor.class.getName() + "#enqueueTask");
                mThread.start();
            }
        }

        // The Future is returned at once, before the task has run.
        return result;
    }
}
