/*
 * Static helpers used across the SDK. They convert dates between an ISO 8601 UTC form and a
 * compact digit form, find and cache the running Application, read manifest meta-data, load
 * streams and JSON, manage a private storage tree with pending_upload and pending_recovery
 * folders, track first launch in SharedPreferences, parse colors and UUIDs, and build executors.
 * The directory methods dereference baseDir, so createBaseDir must run before them; the two
 * pending-directory getters rebuild the tree when their field is still null. The application field
 * is guarded by fieldLock, while the directory fields are mostly guarded by the class monitor.
 */
package io.repro.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Utils {

    /**
     * Each call builds a new formatter because SimpleDateFormat keeps mutable state. The trailing
     * Z is a quoted literal, so the zone is never read from the text and is forced to UTC here.
     */
    private static SimpleDateFormat getISO8601DateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * Returns null when the text does not match the pattern; only ParseException is caught.
     * Parsing starts at the beginning of the string, and any text after a full match is ignored.
     */
    public static Date parseStringAsISO8601FormatDate(String dateStr) {
        Date date = null;
        try {
            date = getISO8601DateFormat().parse(dateStr);
        } catch(ParseException e) {
            // unparsable input yields null
        }
        return date;
    }

    /**
     * Reads the 17-digit form: 4 year digits, 2 each for month, day, hour, minute and second, then
     * 3 millisecond digits, interpreted in UTC.
     */
    public static Date parseStringAsyyyyMMddHHmmssSSSFormatDate(String dateStr) {
        Date date = null;
        try {
            date = getyyyyMMddHHmmssSSSDateFormat().parse(dateStr);
        } catch(ParseException e) {
            // unparsable input yields null
        }
        return date;
    }

    /**
     * Output is in UTC whatever the device time zone is.
     */
    public static String formatDateInISO8601(Date date) {
        return getISO8601DateFormat().format(date);
    }

    private static SimpleDateFormat getyyyyMMddHHmmssSSSDateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static String formatDateInyyyyMMddHHmmssSSS(Date date) {
        return getyyyyMMddHHmmssSSSDateFormat().format(date);
    }

    /**
     * Rewrites an ISO 8601 string as 17 digits by parsing and reformatting in UTC, so no zone
     * shift occurs. The result is null for unparsable input, so callers must check for it.
     */
    public static String convertISO8601ToyyyyMMddHHmmssSSS(String dateStr) {
        Date date = parseStringAsISO8601FormatDate(dateStr);
        return date == null ? null : getyyyyMMddHHmmssSSSDateFormat().format(date);
    }

    /**
     * Serializes setReadOnly calls made by saveJsonToFile.
     */
    private static final Object fileAttributesLock = new Object();
    /**
     * Guards the cached application field.
     */
    private static final Object fieldLock = new Object();

    /**
     * Name of the folder, under the app's private files directory, that holds all data written
     * here.
     */
    private static final String DIRECTORY = "io.repro.android";

    /**
     * Set through setApplication or discovered lazily by getApplication.
     */
    private static Application application;

    /**
     * When nothing is cached, it calls ActivityThread.currentActivityThread().getApplication() by
     * reflection. Any failure is logged and null is returned. The field stays null in that case,
     * so the next call tries again. Holding fieldLock makes concurrent first callers share a
     * single result.
     */
    public static Application getApplication() {
        synchronized(fieldLock) {
            if (application==null) {
                try {
                    Class<?> clazz = Class.forName("android.app.ActivityThread");
                    Object activityThread = clazz
                            .getMethod("currentActivityThread").invoke(null);
                    application = (Application) clazz
                            .getMethod("getApplication").invoke(activityThread);
                } catch (Throwable t) {
                    android.util.Log.e("Repro", "failed to get Application object.");
                }
            }
            return application;
        }
    }

    static void setApplication(Application app) {
        synchronized(fieldLock) {
            application = app;
        }
    }

    /**
     * Returns null when no Application is available (after reporting through Assert) or when the
     * package lookup fails. The returned Bundle may itself be null if the manifest declares no
     * meta-data.
     */
    static Bundle getMetaData() {
        Application app = getApplication();
        if (app == null) {
            Assert.assertFailed("app should not be null");
            return null;
        }
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(
                    app.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static ApplicationInfo getApplicationInfo() {
        Application app = getApplication();
        if (app == null) {
            Assert.assertFailed("app should not be null");
            return null;
        }
        return app.getApplicationInfo();
    }

    /**
     * Line terminators are dropped, so input "a\nb" gives "ab". Bytes are decoded with the
     * platform default charset. On IOException, the text read so far is returned. A null stream
     * gives an empty string, and the stream is left open.
     */
    public static String readString(InputStream in) {
        if (in == null) return "";
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                sb.append(line);
            }
        } catch(IOException e) {
            Log.e(e.getLocalizedMessage());
        }
        return sb.toString();
    }

    /**
     * The \A delimiter matches only at the start of input, so the first next() returns the whole
     * stream as one token. Closing the Scanner also closes the stream. Any exception, including
     * malformed JSON, is logged and yields null.
     */
    public static JSONObject loadJSON(InputStream in) {
        try {
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            StringBuffer buf = new StringBuffer();
            while (s.hasNext()) {
                buf.append(s.next());
            }
            s.close();
            return new JSONObject(buf.toString());
        } catch (Exception e) {
            Log.v("failed to load JSON", e);
        }
        return null;
    }

    /**
     * Set by createBaseDir; the methods below read it without a null check.
     */
    private static File baseDir;
    private static File pendingUploadDir;
    private static File pendingRecoveryDir;

    /**
     * Assigns baseDir before checking the disk, so the field is set even when mkdir fails. mkdir
     * creates only the last path component and relies on the files directory already existing. An
     * existing folder counts as success.
     */
    static boolean createBaseDir() {
        Application app = getApplication();
        if (app == null) {
            Assert.assertFailed("app should not be null");
            return false;
        }
        baseDir = new File(app.getFilesDir(), DIRECTORY);
        if (!baseDir.exists()) {
            if (!baseDir.mkdir()) {
                Log.e("Failed to create base directory");
                return false;
            }
        }
        return true;
    }

    /**
     * The field is recorded only when baseDir exists on disk. If it does not, the method still
     * returns true but leaves pendingUploadDir unset. False is returned only when mkdir fails.
     */
    static boolean createPendingUploadDir() {
        synchronized (Utils.class) {
            if (baseDir.exists()) {
                File targetDir = new File(baseDir.toString(), "pending_upload");
                if ((!targetDir.exists()) && (!targetDir.mkdir())) {
                    Log.e("Failed to create pending_upload directory");
                    return false;
                } else {
                    setPendingUploadDir(targetDir);
                }
            }
            return true;
        }
    }

    /**
     * Rebuilds the tree on demand. The result can still be null when the base folder could not be
     * created.
     */
    static synchronized File getPendingUploadDir() {
        if (pendingUploadDir == null) {
            Log.v("pending_upload doesn't exist for unknown reason. create it now to recover.");
            createBaseDir();
            createPendingUploadDir();
        }
        return pendingUploadDir;
    }

    static synchronized void setPendingUploadDir(File f) {
        pendingUploadDir = f;
    }

    /**
     * Mirrors createPendingUploadDir but runs without the class monitor; the field is written
     * through the synchronized setter.
     */
    static boolean createPendingRecoveryDir() {
        if (baseDir.exists()) {
            File targetDir = new File(baseDir.toString(), "pending_recovery");
            if ((!targetDir.exists()) && (!targetDir.mkdir())) {
                Log.e("Failed to create pending_recovery directory");
                return false;
            } else {
                setPendingRecoveryDir(targetDir);
            }
        }
        return true;
    }

    /**
     * Walks the tree depth-first and returns only non-directory entries. A folder that cannot be
     * listed (listFiles returns null) contributes nothing.
     */
    static List<File> listFileRecursively(File parent) {
        File[] list = parent.listFiles();
        List<File> result = new ArrayList<>();
        if (list == null || list.length == 0) {
            return result;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                result.addAll(listFileRecursively(f));
            } else {
                result.add(f);
            }
        }
        return result;
    }

    static synchronized File getPendingRecoveryDir() {
        if (pendingRecoveryDir == null) {
            Log.v("pending_recovery doesn't exist for unknown reason. create it now to recover.");
            createBaseDir();
            createPendingRecoveryDir();
        }
        return pendingRecoveryDir;
    }

    private static synchronized void setPendingRecoveryDir(File f) {
        pendingRecoveryDir = f;
    }

    /**
     * Returns the older sessions folder only when it exists on disk; otherwise null.
     */
    static File getLegacySessionTopDir() {
        if (baseDir.exists()) {
            File targetDir = new File(baseDir.toString(), "sessions");
            if (targetDir.exists()) {
                return targetDir;
            }
        }
        return null;
    }

    /**
     * Same as getLegacySessionTopDir for the crash_reports folder.
     */
    static File getLegacyCrashReportTopDir() {
        if (baseDir.exists()) {
            File targetDir = new File(baseDir.toString(), "crash_reports");
            if (targetDir.exists()) {
                return targetDir;
            }
        }
        return null;
    }

    /**
     * Returns only the subdirectories of pending_recovery. The result is null when that folder was
     * never set up or has vanished, and listFiles can also return null on an I/O error.
     */
    static File[] getSessionRecoveryDirs() {
        synchronized (Utils.class) {
            if (pendingRecoveryDir == null || !pendingRecoveryDir.exists()) {
                return null;
            }
            File[] dirs = pendingRecoveryDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathName) {
                    return pathName.isDirectory();
                }
            });
            return dirs;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    public static boolean equals(Object a, Object b){
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Resolves a resource id by name within the app's own package; getIdentifier returns 0 when no
     * resource matches.
     */
    public static int RID(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. A missing target is only logged. A failed delete is tried once more before being
     * reported through Assert.
     */
    public static void deleteFile(File fileOrDirectory) {
        File target = fileOrDirectory;
        if (target == null) {
            final String msg = "target file should not be null";
            Assert.assertFailed(msg);
            return;
        }
        if (!target.exists()) {
            Log.v("fileOrDirectory " + target.getName() + " does not exist.");
            return;
        }
        if (target.isDirectory()) {
            File[] childFiles = target.listFiles();
            if (childFiles != null) {
                for (File child : childFiles) {
                    deleteFile(child);
                }
            }
        }
        if (target.delete()) {
            Log.v("Deleted: " + target.getName());
        } else {
            // Retry once before reporting the failure.
            if (target.delete()) {
                Log.v("Deleted: " + target.getName());
            } else {
                final String msg = "Failed to delete: " + target.getName();
                Assert.assertFailed(msg);
            }
        }
    }

    // Convert hex color string to int. 8 length string should be passed.
    public static int parseColor(String colorStr) throws NumberFormatException {
        // A null argument throws NullPointerException here. Characters that are not hex throw
        // NumberFormatException from parseInt below.
        if (colorStr.length() != 8) {
            throw new NumberFormatException("The format of customization color should be 8 digits in hexadecimal.");
        }
        // The hex string is in RRGGBBAA order, so it is reordered for Color.argb.
        int r = Integer.parseInt(colorStr.substring(0, 2), 16);
        int g = Integer.parseInt(colorStr.substring(2, 4), 16);
        int b = Integer.parseInt(colorStr.substring(4, 6), 16);
        int a = Integer.parseInt(colorStr.substring(6, 8), 16);
        // Worked example: "FF000080" gives r=255, g=0, b=0, a=128, so the result is
        // Color.argb(128, 255, 0, 0), a half-transparent red.
        return Color.argb(a, r, g, b);
    }

    /**
     * firstInstallTime is in milliseconds since the epoch. The result is null when the package
     * lookup fails.
     */
    static Date getInstallDate() {
        Context context = Utils.getApplication();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Failed to get install Date. error: ", e);
            return null;
        }
        return new Date(packageInfo.firstInstallTime);
    }

    /**
     * Boolean key in the io.repro.tracking preferences; only markFirstLaunch sets it to true.
     */
    private static String RPR_HAVE_LAUNCH = "haveLaunched";

    /**
     * An absent key reads as false, so this reports true until markFirstLaunch has run.
     */
    static boolean isFirstLaunch() {
        boolean haveLaunched = getApplication().getSharedPreferences("io.repro.tracking",
                Context.MODE_PRIVATE).getBoolean(RPR_HAVE_LAUNCH, false);
        return !haveLaunched;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isFirstLaunch sees the change immediately.
     */
    static void markFirstLaunch() {
        Application app = getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences("io.repro.tracking",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(RPR_HAVE_LAUNCH, true);
        editor.apply();
    }

    /**
     * 7*24*60*60*1000 = 604,800,000 ms, which fits in an int, so the int arithmetic does not
     * overflow. Both bounds are exclusive: an install time exactly seven days ago, or equal to
     * now, fails.
     */
    static boolean isInstallDateWithinFirstLaunchTrackRange() {
        Date installDate = getInstallDate();
        if (installDate == null) {
            final String msg = "installDate should not be null";
            Assert.assertFailed(msg);
            return false;
        }
        Date current = new Date();
        // Passes when the installDate is in between 7 days ago and now.
        return (installDate.after(new Date(current.getTime() - 7 * 24 * 60 * 60 * 1000)) && installDate.before(current));
    }

    /**
     * Gives forms such as "en_US" from Locale.toString, with an empty string as the fallback.
     */
    static String getLocale() {
        Locale locale = Locale.getDefault();
        return (locale != null) ? locale.toString() : "";
    }

    /**
     * Returns null when the package is not found. Callers pass GET_META_DATA when they need
     * metaData filled in.
     */
    static ApplicationInfo getApplicationInfo(Context context, int flags) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ai;
    }

    /**
     * A failed lookup gives 0, which is below any real SDK level.
     */
    static int getApplicationTargetSDKVersion(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context, 0);
        if (applicationInfo != null) {
            return applicationInfo.targetSdkVersion;
        }
        return 0;
    }

    /**
     * Bundle.getInt falls back to defaultValue when the key is missing or holds a different type.
     */
    static int getResourceIdFromMetaData(Context context, String key, int defaultValue) {
        int value = defaultValue;
        ApplicationInfo applicationInfo = getApplicationInfo(context, PackageManager.GET_META_DATA);
        if (applicationInfo != null && applicationInfo.metaData != null) {
            value = applicationInfo.metaData.getInt(key, defaultValue);
        }
        return value;
    }

    static boolean getBooleanFromMetaData(Context context, String key, boolean defaultValue) {
        boolean value = defaultValue;
        ApplicationInfo applicationInfo = getApplicationInfo(context, PackageManager.GET_META_DATA);
        if (applicationInfo != null && applicationInfo.metaData != null) {
            value = applicationInfo.metaData.getBoolean(key, defaultValue);
        }
        return value;
    }

    /**
     * Bundle.getString also returns defaultValue when the key is mapped to null.
     */
    static String getStringFromMetaData(Context context, String key, String defaultValue) {
        String value = defaultValue;
        ApplicationInfo applicationInfo = getApplicationInfo(context, PackageManager.GET_META_DATA);
        if (applicationInfo != null && applicationInfo.metaData != null) {
            value = applicationInfo.metaData.getString(key, defaultValue);
        }
        return value;
    }

    /**
     * Returns capture group 1 of the first match, so the regex needs at least one group. No match
     * gives "", and a group that did not take part gives null.
     */
    static String extractMatchString(String regex, String info) {
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(info);
        if (m.find()) {
            return m.group(1);
        } else {
            return "";
        }
    }

    /**
     * FileWriter truncates the file and writes with the default charset. The writer is closed
     * before the attribute change. A failure to set read-only is only logged.
     */
    public static void saveJsonToFile(JSONObject json, File f, boolean readOnly) throws IOException {
        try (FileWriter writer = new FileWriter(f)) {
            writer.write(json.toString());
        }
        if (readOnly) {
            boolean ret;
            synchronized (fileAttributesLock) {
                ret = f.setReadOnly();
            }
            if (!ret) {
                Log.w("could not set "+ f.getName() + "to read only");
            }
        }
    }

    /**
     * Threads are named prefix + "." + the default name, so the name "x" gives names like
     * "x.pool-N-thread-M".
     */
    public static ExecutorService newSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(new ReproThreadFactory(name));
    }

    static ExecutorService newFixedThreadExecutor(int num, String name) {
        return Executors.newFixedThreadPool(num, new ReproThreadFactory(name));
    }

    /**
     * Wraps the Runnable the executor hands to each new thread, so a Throwable escaping it is
     * reported through Assert instead of reaching the thread's uncaught-exception handler.
     */
    static private class ReproThreadFactory implements ThreadFactory {

        ReproThreadFactory(String name) {
            prefix = name;
        }

        final String prefix;
        final ThreadFactory realThreadFactory = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(final Runnable target) {
            // catch uncaught exception to prevent ExecutorService stops
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        target.run();
                    } catch (Throwable t) {
                        Assert.assertFailed("uncaught exception in ExecutorService", t);
                    }
                }
            };
            Thread thread = realThreadFactory.newThread(runnable);
            thread.setName(prefix + "." + thread.getName());
            return thread;
        }

    }

    /**
     * Rejects null, NaN and both infinities, logging a separate warning for each case.
     */
    public static boolean isValidDoubleValue(Double value) {
        if (value == null) {
            Log.w("Passed Value was null");
            return false;
        } else if (Double.isNaN(value)) {
            Log.w("Passed Value was NaN");
            return false;
        } else if (Double.isInfinite(value)) {
            Log.w("Passed Value was Infinity.");
            return false;
        }
        return true;
    }

    /**
     * Strings go through Double.valueOf, which trims surrounding whitespace and accepts forms like
     * "1e3". Other types and unparsable strings give null. A long larger than 2^53 may lose
     * precision.
     */
    public static Double convertToDouble(Object val) {
        try {
            if (val instanceof String) {
                return Double.valueOf((String)val);
            } else if (val instanceof Number) {
                return ((Number)val).doubleValue();
            }
        } catch (NumberFormatException e) {
            Log.e("Failed to convert to Double. Value was:" + val);
        }
        return null;
    }

    /**
     * Thanks to short-circuiting, the install-date check and its Assert run only while the app is
     * still on its first launch.
     */
    static public boolean isFirstLaunchWithinInstallDateRange() {
        return Utils.isFirstLaunch() && Utils.isInstallDateWithinFirstLaunchTrackRange();
    }

    /**
     * Checks the 8-4-4-4-12 layout: hyphens at indexes 8, 13, 18 and 23, and hex digits of either
     * case everywhere else. Version and variant digits are not checked.
     */
    public static boolean isValidUUIDFormat(String uuid) {
        if (uuid == null || uuid.length() != 36) {
            return false;
        }
        for (int i = 0; i < uuid.length(); i++) {
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (uuid.charAt(i) != '-') {
                    return false;
                }
            } else {
                int digit = Character.digit(uuid.charAt(i), 16);
                if (digit == -1) {
                    return false;
                }
            }
        }
        return true;
    }
}
