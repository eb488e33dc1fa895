/*
 * Every message goes through print, which writes it to logcat under the Repro tag and appends a
 * timestamped copy to the shared sLines buffer. Verbose lines are printed and kept only when the
 * environment enables verbose logging; the other levels always are. writeToFile snapshots the
 * buffer into a log_ file in pending_upload for FileUploader, and clear empties it. writeToFile
 * does not clear, so the caller must call clear to keep the same lines from being written again.
 */
package io.repro.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SDK's log: printed through android.util.Log under the tag "Repro", and kept, so that the lines of a session
 * can be written into pending_upload and sent to the log URL.
 */
public final class Log {

    private static final String TAG = "Repro";

    public interface LogFileListener {
        void onWriteCompleted();
    }

    /**
     * Guarded by its own monitor; it grows with every printed line until clear runs.
     */
    private static final List<String> sLines = new ArrayList<>();

    private Log() {
    }

    public static void v(String message) {
        v(message, null);
    }

    public static void v(String message, Throwable throwable) {
        if (Config.env.getShowVerboseLog()) {
            print(android.util.Log.VERBOSE, "V", message, throwable);
        }
    }

    public static void d(String message) {
        d(message, null);
    }

    static void d(String message, Throwable throwable) {
        print(android.util.Log.DEBUG, "D", message, throwable);
    }

    public static void i(String message) {
        print(android.util.Log.INFO, "I", message, null);
    }

    public static void w(String message) {
        w(message, null);
    }

    public static void w(String message, Throwable throwable) {
        print(android.util.Log.WARN, "W", message, throwable);
    }

    public static void e(String message) {
        e(message, null);
    }

    public static void e(String message, Throwable throwable) {
        print(android.util.Log.ERROR, "E", message, throwable);
    }

    /** A failed soft assertion. */
    static void a(String message) {
        a(message, null);
    }

    static void a(String message, Throwable throwable) {
        print(android.util.Log.ERROR, "A", "Assertion failed: " + message, throwable);
    }

    /** An event as it was tracked. */
    static void event(JSONObject event) {
        // A null event still logs, as "Event: null".
        d("Event: " + (event == null ? null : event.toString()));
    }

    /** The server's answer to the config request. */
    static void config(JSONObject config) {
        if (config == null) {
            return;
        }
        try {
            // Indents nested JSON by four spaces; if that throws, the one-line form is logged
            // instead.
            v("Config: " + config.toString(4));
        } catch (JSONException e) {
            v("Config: " + config);
        }
    }

    /** Writes the kept lines as one file into pending_upload, then tells the listener. */
    static void writeToFile(LogFileListener listener) {
        final List<String> lines;
        synchronized (sLines) {
            // Copied under the lock so the file is written without holding it, letting other
            // threads keep logging meanwhile.
            lines = new ArrayList<>(sLines);
        }
        if (!lines.isEmpty()) {
            final File file = new File(Utils.getPendingUploadDir(), "log_" + Utils.formatDateInyyyyMMddHHmmssSSS(new Date()) + ".txt");
            try (FileWriter writer = new FileWriter(file)) {
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
            } catch (IOException e) {
                // Goes straight to logcat rather than through print, so this failure is not added
                // to the buffer.
                android.util.Log.e(TAG, "Failed to write the log file: " + e.getLocalizedMessage());
            }
        }
        // The listener is told in every case, even when nothing was written or the write failed.
        if (listener != null) {
            listener.onWriteCompleted();
        }
    }

    static void clear() {
        synchronized (sLines) {
            sLines.clear();
        }
    }

    private static void print(int priority, String level, String message, Throwable throwable) {
        // String.valueOf turns a null message into "null" rather than failing.
        String text = String.valueOf(message);
        if (throwable != null) {
            text += "\n" + android.util.Log.getStackTraceString(throwable);
        }
        android.util.Log.println(priority, TAG, text);
        synchronized (sLines) {
            // Kept lines read as date, level letter, text; an assertion is kept with "A" and the
            // "Assertion failed: " prefix, though logcat shows it at ERROR.
            sLines.add(Utils.formatDateInISO8601(new Date()) + " " + level + " " + text);
        }
    }
}
