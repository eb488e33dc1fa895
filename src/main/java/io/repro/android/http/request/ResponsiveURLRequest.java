/*
 * Runs one Request on its own worker thread and blocks the calling thread until the request
 * finishes, a timeout passes, or another thread calls cancel(). The worker stores its response or
 * caught exception in instance fields and then counts down a latch. The caller waits on that latch
 * and afterwards returns or rethrows what the worker left. The lock guards the cancel and waiting
 * flags and both thread references, so cancel() interrupts threads only while a wait is in
 * progress.
 */
package io.repro.android.http.request;

import io.repro.android.Log;
import io.repro.android.http.response.Response;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResponsiveURLRequest {
    /**
     * Thrown when the worker does not count down the latch in time; because it is an IOException,
     * callers catching IOException also receive it.
     */
    public static class TimeoutException extends IOException {
        public TimeoutException(String detailMessage) {
            super(detailMessage);
        }
    }

    private Thread mConnectionThread;
    private Thread mRequestThread;

    /**
     * Shared by the waiting thread and cancel(); it guards isCancelled, isWaiting, mRequestThread
     * and mConnectionThread.
     */
    private final Object lock = new Object();
    private boolean isCancelled = false;
    /**
     * True only between starting the worker and leaving the wait; stop() interrupts threads only
     * while it holds.
     */
    private boolean isWaiting = false;

    /**
     * Written by the worker and read by the caller after a successful await, which orders the
     * worker's writes before those reads.
     */
    private IOException mIOException = null;
    private IllegalStateException mIllegalStateException = null;
    private Throwable mThrowable = null;
    private Response mResponse = null;


    public Response performRequestWithTimeout(
            final Request request, long timeoutMillis, final boolean useCompression)
            throws IOException, IllegalStateException {

        final CountDownLatch latch = new CountDownLatch(1);

        boolean isLatchCountedDown = false;
        boolean isInterrupted = false;

        synchronized (lock) {
            // A cancel either lands before this check and nothing starts, or lands after isWaiting
            // is set and interrupts the wait.
            if (isCancelled()) return null;

            // 1. Create network connection thread
            mConnectionThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (useCompression)
                                    mResponse = request.executeForBinary();
                                else
                                    mResponse = request.execute();

                            } catch (IOException e) {
                                mIOException = e;
                            } catch (IllegalStateException e) {
                                mIllegalStateException = e;
                            } catch (Throwable e) {
                                // unexpected exceptions,
                                // we convert this to IOException
                                mThrowable = e;
                            } finally {
                                // notify request thread releasing latch
                                latch.countDown();
                            }
                        }
                    },
                    "io.repro.android.message.data.ResponsiveURLRequest");


            // 2. Launch network connection.
            mConnectionThread.start();

            // 3. Store current thread
            mRequestThread = Thread.currentThread();

            isWaiting = true;
        }

        try {
            try {
                isLatchCountedDown = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.v("Latch waiting for performRequestSynced has been interrupted", e);
                isInterrupted = true;
            }
        } finally {
            synchronized (lock) {
                // Clears any interrupt, including one sent by stop() after the wait ended; an
                // interrupt received during the wait is restored below through isInterrupted.
                Thread.interrupted();
                isWaiting = false;
                mRequestThread = null;

                // After a cancel, stop() has already interrupted the worker, so only a timeout
                // interrupts it here.
                if (!isCancelled()) {
                    if (!isLatchCountedDown) {
                        // request has not finished, so we deactivate connection thread
                        try {
                            mConnectionThread.interrupt();
                        } catch (SecurityException se) {
                            Log.v("security exception caught during interrupt", se);
                        }
                    }
                }

                mConnectionThread = null;
            }
        }

        // Cancellation wins over a timeout and over any worker result.
        if (isCancelled()) return null;

        if (isInterrupted) {
            // the interruption did not come from cancel(): it is kept for the caller
            Thread.currentThread().interrupt();
        }
        if (!isLatchCountedDown)
            throw new TimeoutException("performRequestSynced has exceeded the timeout");
        if (mIOException != null) throw mIOException;
        if (mIllegalStateException != null) throw mIllegalStateException;
        // Only the message of the unexpected throwable is kept; its type and stack trace are not
        // passed on.
        if (mThrowable != null)
            throw new IOException("converted unexpected exception to IOException: " + mThrowable.getMessage());

        return mResponse;
    }


    private void stop() {
        synchronized (lock) {
            if (isWaiting) {
                try {
                    if (mRequestThread != null) {
                        mRequestThread.interrupt();
                    }
                    if (mConnectionThread != null) {
                        mConnectionThread.interrupt();
                    }
                } catch (SecurityException se) {
                    Log.v("security exception caught during interrupt", se);
                }
            }
        }
    }


    /**
     * Cancel this operation.
     */
    public void cancel() {
        synchronized (lock) {
            // The flag is set before stop(), so the interrupted waiter sees the cancel when it
            // rechecks isCancelled() and returns null.
            isCancelled = true;
            stop();
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return isCancelled;
        }
    }

}
