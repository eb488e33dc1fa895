/*
 * Cleans up files left by an older on-device storage layout, using a background single-thread
 * executor. The session path trims the session directory to Config.maxSession entries and keeps at
 * most one parseable clip JSON from each remaining session directory. It renames those clips into
 * the pending-upload directory with a "legacy_clip_" prefix, then passes the legacy session top
 * directory to Utils.deleteFile. Other files found inside session directories are deleted along
 * the way, and the crash path deletes the legacy crash report directory.
 */
package io.repro.android;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

class LegacyFileSorter {

    private LegacyFileSorter() {
    }

    /**
     * One thread runs both cleanup steps for each sortLegacyFiles call, so repeated calls queue up
     * and never overlap.
     */
    private static final ExecutorService sExecutor =
            Utils.newSingleThreadExecutor(LegacyFileSorter.class.getName());

    static void sortLegacyFiles() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                moveLegacyClipsAndRemoveLogs();
                removeLegacyCrashReportsAndLogs();
            }
        });
    }

    private static void moveLegacyClipsAndRemoveLogs() {
        if (!isSessionFileExists()) {
            Log.v("LegacyFileSorter: there are no legacy clips and log files.");
            return;
        }

        // Trimming runs before the search so only the kept sessions are moved.
        removeExcessiveSessions();

        for (File f : searchSessions()) {
            // Clips whose rename fails are still under the session top directory when it is passed
            // to deleteFile below.
            if (f.renameTo(new File(Utils.getPendingUploadDir(), "legacy_clip_" + f.getName()))) {
                Log.v("LegacyFileSorter: Succeeded to rename legacy clip file to pending_upload dir: " + f.getName());
            } else {
                Log.v("LegacyFileSorter: Failed to rename legacy clip file to pending_upload dir: " + f.getName());
            }
        }

        Log.v("LegacyFileSorter: will delete legacy session dirs and files.");
        Utils.deleteFile(Utils.getLegacySessionTopDir());
    }

    private static void removeLegacyCrashReportsAndLogs() {
        if (!isCrashReportExists()) {
            Log.v("LegacyFileSorter: there are no legacy crash reports.");
            return;
        }

        Log.v("LegacyFileSorter: will delete crash reports.");
        Utils.deleteFile(Utils.getLegacyCrashReportTopDir());
    }

    private static boolean isSessionFileExists() {
        // Existence is judged only by whether Utils returns a non-null directory; nothing inside
        // it is checked.
        return Utils.getLegacySessionTopDir() != null;
    }

    private static boolean isCrashReportExists() {
        return Utils.getLegacyCrashReportTopDir() != null;
    }

    private static void removeExcessiveSessions() {
        File dir = Utils.getLegacySessionTopDir();

        if (dir == null) {
            Log.v("LegacyFileSorter: session directory doesn't exist");
            return;
        }

        File[] files = dir.listFiles();

        // if the number of sessions exceeds 5, keep only the last 5 in sorted order.
        final int maxSessions = Config.maxSession;

        if (files == null || files.length <= maxSessions) {
            return;
        }

        // File.compareTo orders by pathname, so the entries deleted below are the lowest names;
        // with 7 entries and a limit of 5, indexes 0 and 1 are deleted.
        Arrays.sort(files);

        for (int i = 0; i < files.length - maxSessions; i++) {
            Log.v("LegacyFileSorter: delete excessive session: " + files[i]);
            Utils.deleteFile(files[i]);
        }
    }

    private static List<File> searchSessions() {
        List<File> clips = new ArrayList<>();
        File dir = Utils.getLegacySessionTopDir();

        if (dir == null) {
            Log.v("LegacyFileSorter: session directory doesn't exist");
            return clips;
        }

        File[] files = dir.listFiles();

        if (files == null || files.length == 0) {
            return clips;
        }

        Arrays.sort(files);

        for (File f : files) {
            // Plain files at the top level are skipped and never returned; only subdirectories are
            // searched for a clip.
            if (f.isFile()) {
                continue;
            }
            File f2 = getLegacyClipInSessionDir(f);
            if (f2 != null) {
                clips.add(f2);
            }
        }

        return clips;
    }

    private static File getLegacyClipInSessionDir(File sessionDir) {
        List<File> files = Utils.listFileRecursively(sessionDir);
        if (files.size() == 0) {
            Utils.deleteFile(sessionDir);
            return null;
        }

        // If several JSON files pass isClipJSON, the last one in the listing is the one kept and
        // returned.
        File jsonFile = null;

        // list up .json files
        for (File f : files) {
            if (!getExtension(f).equals("json")) {
                Utils.deleteFile(f);
                continue;
            }
            if (isClipJSON(f)) {
                jsonFile = f;
            } else {
                // non-clip JSON files are deleted.
                Utils.deleteFile(f);
            }
        }

        // check JSON format.
        if (jsonFile != null) {
            // A clip that cannot be parsed is deleted, so the session yields nothing and
            // searchSessions skips it.
            if (canParseJSON(jsonFile)) {
                return jsonFile;
            } else {
                Utils.deleteFile(jsonFile);
            }
        }
        return null;
    }

    private static boolean canParseJSON(File file) {
        try {
            return Utils.loadJSON(new FileInputStream(file)) != null;
        } catch (Exception e) {
            Assert.assertFailed("LegacyFileSorter: failed to load json: " + file.getName());
            return false;
        }
    }

    /**
     * Takes the text after the last period, e.g. "a.tar.json" gives "json"; a name with no period
     * is returned whole, so it equals "json" only for a file named exactly that.
     */
    private static String getExtension(File file) {
        String fileName = file.getName();
        int period = fileName.lastIndexOf(".");
        if (period != -1) {
            return fileName.substring(period + 1, fileName.length());
        } else {
            return fileName;
        }
    }

    private static boolean isClipJSON(File file) {
        // Files whose absolute path ends in a movieEvents directory followed by a .json name are
        // not clips; every other JSON path counts as one.
        return !file.getAbsolutePath().matches(".*/movieEvents/([^/]+?)\\.json$");
    }
}
