/*
 * Installs one process-wide default uncaught-exception handler at the first session start and
 * keeps the current session's start time and insight id in it. onSessionStop clears the start
 * time, so a crash outside a session writes no report. On a crash, uncaughtException reads that
 * state under the class lock, writes a JSON report file named after the crash time, and only then
 * passes the exception to the handler it replaced. All three entry points share the single
 * sInstance and synchronize on CrashReporter.class.
 */
package io.repro.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Writes an uncaught exception thrown during a session as a crash report into pending_upload, where FileUploader sends
 * it to the crash-log URL at the next session start, then hands the exception on to the handler that was there before.
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static CrashReporter sInstance;

    /**
     * The default handler found at install time; when it is null, nothing runs after the report.
     */
    private final Thread.UncaughtExceptionHandler mPreviousHandler;
    private Date mSessionStartedAt;
    private int mInsightId;

    private CrashReporter(Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    static synchronized void onSessionStart(Date startedAt, int insightId) {
        if (sInstance == null) {
            // Installed only once, so a later session start cannot make this handler its own
            // previous handler and write each crash twice.
            sInstance = new CrashReporter(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
        sInstance.mSessionStartedAt = startedAt;
        sInstance.mInsightId = insightId;
    }

    static synchronized void onSessionStop() {
        if (sInstance != null) {
            sInstance.mSessionStartedAt = null;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final Date sessionStartedAt;
        final int insightId;
        // Same monitor as the static synchronized session calls, so the start time and insight id
        // are read as one consistent pair.
        synchronized (CrashReporter.class) {
            sessionStartedAt = mSessionStartedAt;
            insightId = mInsightId;
        }
        if (sessionStartedAt != null) {
            writeReport(thread, throwable, sessionStartedAt, insightId);
        }
        // Runs after the report is written, because the handler it hands on to may end the
        // process.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }

    private static void writeReport(Thread thread, Throwable throwable, Date sessionStartedAt, int insightId) {
        final Date crashedAt = Session.getFixedDate(new Date());
        try {
            JSONObject report = new JSONObject();
            report.put("insight_id", insightId);
            report.put("session_id", Config.getSessionID());
            report.put("idfv", DeviceID.get());
            report.put("sdk_version", BuildConfig.SDK_VERSION);
            report.put("os_version", Config.osVersion);
            report.put("device", Config.device);
            report.put("session_started_at", Utils.formatDateInISO8601(sessionStartedAt));
            report.put("crashed_at", Utils.formatDateInISO8601(crashedAt));
            report.put("thread", thread.getName());
            report.put("exception", throwable.getClass().getName());
            report.put("message", throwable.getMessage());
            report.put("stack_trace", android.util.Log.getStackTraceString(throwable));
            // The crash_report_ prefix is what FileUploader matches to pick the crash-report URL,
            // and the millisecond time suffix keeps report names apart.
            File file = new File(Utils.getPendingUploadDir(), "crash_report_" + Utils.formatDateInyyyyMMddHHmmssSSS(crashedAt) + ".json");
            Utils.saveJsonToFile(report, file, false);
            Log.e("Crash report written: " + file.getName());
        } catch (JSONException | IOException e) {
            Log.e("Failed to write a crash report", e);
        }
    }
}
