/*
 * Cleans up data from an older session-based storage layout on a background thread. start runs
 * moveLegacyClips and then deleteCrashReports on a single-thread executor. Moving keeps only the
 * five last session entries in name order and picks one valid JSON file from each kept session.
 * Each pick is renamed into the pending upload directory with a legacy_clip_ prefix, so
 * FileUploader routes it to the legacy clip endpoint. The whole sessions directory is then
 * deleted.
 */
package io.repro.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Moves previously created legacy clip files into the upload directory and deletes legacy
 * session directories and crash reports.
 */
class LegacyFileSorter {
    private static final ExecutorService executor = AppUtils.newNamedSingleThreadExecutor(
            "io.repro.android.LegacyFileSorter"
    );

    /**
     * Any exception, such as a missing file or a parse failure, is reported and yields false.
     */
    private static boolean isValidJsonFile(File file) {
        JSONObject json = null;
        boolean isValid = false;
        try {
            InputStream is = new FileInputStream(file);
            json = AppUtils.readJson(is);
            isValid = (json != null);
        } catch (Exception e) {
            String message = "LegacyFileSorter: failed to load json: " + file.getName();
            ErrorReporter.report(message);
        }
        return isValid;
    }

    /**
     * Returns the text after the last dot, so "a.b.json" gives "json"; a name without a dot is
     * returned whole.
     */
    private static String getExtension(File file) {
        String s = file.getName();
        final String dot = ".";
        int idx = s.lastIndexOf(dot);
        if (idx != -1) {
            s = s.substring(idx + dot.length(), s.length());
        }
        return s;
    }

    private static File findLegacyJson(File sessionDir) {
        // Empty session directories are removed immediately.
        List<File> list = AppUtils.listFilesRecursively(sessionDir);
        if (list.size() == 0) {
            AppUtils.deleteRecursively(sessionDir);
            return null;
        }
        File legacyFile = null;
        for (File f : list) {
            // Deletes non-JSON files and JSON files directly under a movieEvents directory. Of the
            // rest, the last one in the list is kept; earlier candidates stay until the sessions
            // directory is deleted.
            if (!getExtension(f).equals("json") || !isNotMovieEvent(f)) {
                AppUtils.deleteRecursively(f);
                continue;
            }
            legacyFile = f;
        }
        if (legacyFile == null) return null;
        // A candidate that does not parse is deleted, and the session contributes no clip.
        if (!isValidJsonFile(legacyFile)) {
            AppUtils.deleteRecursively(legacyFile);
            return null;
        }
        return legacyFile;
    }

    private static boolean hasLegacyCrashFiles() {
        File crashReportsDir = AppUtils.getCrashReportsDir();
        // Only checks that the directory lookup returns non-null; it does not look inside the
        // directory.
        return crashReportsDir != null;
    }

    private static boolean hasSessionDir() {
        File sessionsDir = AppUtils.getSessionsDir();
        return sessionsDir != null;
    }

    private static boolean isNotMovieEvent(File file) {
        // Matches paths ending in "/movieEvents/<name>.json", where the name contains no slash.
        return !file.getAbsolutePath().matches(".*/movieEvents/([^/]+?)\\.json$");
    }

    private static void moveLegacyClips() {
        String message;
        if (!hasSessionDir()) {
            Logger.verbose("LegacyFileSorter: there are no legacy clips and log files.");
            return;
        }
        // Trimming runs first, so clips are gathered only from the kept sessions.
        trimSessions();
        List<File> legacyClips = collectLegacyClips();
        for (File f : legacyClips) {
            // A failed rename is only logged; the source file is still removed when the sessions
            // directory is deleted below.
            boolean success = f.renameTo(new File(
                    AppUtils.getPendingUploadDir(), "legacy_clip_" + f.getName()));
            if (success) {
                message = "LegacyFileSorter: Succeeded to rename legacy clip file "
                        + "to pending_upload dir: " + f.getName();
            } else {
                message = "LegacyFileSorter: Failed to rename legacy clip file "
                        + "to pending_upload dir: " + f.getName();
            }
            Logger.verbose(message);
        }
        Logger.verbose("LegacyFileSorter: will delete legacy session dirs and files.");
        AppUtils.deleteRecursively(AppUtils.getSessionsDir());
    }

    private static void trimSessions() {
        File sessionsDir = AppUtils.getSessionsDir();
        if (sessionsDir == null) {
            Logger.verbose("LegacyFileSorter: session directory doesn't exist");
            return;
        }
        File[] files = sessionsDir.listFiles();
        if (files == null || files.length <= 5) return;
        // File arrays sort by pathname, so with 7 entries the first 2 in name order are deleted
        // and the last 5 kept.
        Arrays.sort(files);
        for (int i = 0; i < files.length - 5; i++) {
            File file = files[i];
            Logger.verbose("LegacyFileSorter: delete excessive session: " + file);
            AppUtils.deleteRecursively(file);
        }
    }

    private static void deleteCrashReports() {
        if (!hasLegacyCrashFiles()) {
            Logger.verbose("LegacyFileSorter: there are no legacy crash reports.");
            return;
        }
        Logger.verbose("LegacyFileSorter: will delete crash reports.");
        AppUtils.deleteRecursively(AppUtils.getCrashReportsDir());
    }

    private static List<File> collectLegacyClips() {
        List<File> clips = new ArrayList<File>();
        File sessionsDir = AppUtils.getSessionsDir();
        if (sessionsDir == null) {
            Logger.verbose("LegacyFileSorter: session directory doesn't exist");
            return clips;
        }
        File[] files = sessionsDir.listFiles();
        if (files == null || files.length == 0) return clips;
        Arrays.sort(files);

        for (File f : files) {
            // Plain files at the top level are skipped; only directories are treated as sessions.
            if (f.isFile()) continue;
            File json = findLegacyJson(f);
            if (json != null) {
                clips.add(json);
            }
        }
        return clips;
    }

    static void start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Clips are moved before crash reports are deleted, and both steps run on the
                // executor thread.
                moveLegacyClips();
                deleteCrashReports();
            }
        });
    }
}
