/*
 * Uploads queued JSON files from the pending upload directory one at a time on a background
 * thread, POSTing each one to an endpoint chosen by its file name prefix. startUpload sets a
 * lock-guarded running flag and submits a loop. On each pass the loop lists the pending files
 * oldest first, deletes the oldest beyond twenty, picks the newest non-writable file, uploads it,
 * and then deletes the file or waits to retry. The loop ends when no file qualifies, the user has
 * opted out, retries run out or the wait is interrupted. retryCount carries over between passes
 * and is only changed from the executor thread.
 */
package io.repro.android;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import io.repro.android.http.client.HttpClient;
import io.repro.android.http.client.HttpRequest;
import io.repro.android.http.response.HttpResponse;

public class FileUploader {

    /**
     * Guards running so that concurrent startUpload callers and the loop see a consistent flag.
     */
    private static final Object lock = new Object();
    /**
     * A single thread means loop bodies never run in parallel, even if two loops were submitted.
     */
    private static final ExecutorService executor = AppUtils.newNamedSingleThreadExecutor(
            "io.repro.android.FileUploader"
    );

    /**
     * True from the moment startUpload claims the loop until the loop stops. The loop's while
     * condition reads it, so setRunning(false) from a handler ends the loop after the current
     * pass.
     */
    private static boolean running;
    /**
     * Counts consecutive NeedRetry results. It is reset to 0 by any DoNext, by giving up, or by an
     * interruption.
     */
    private static int retryCount = 0;

    /**
     * Compared with >, so retries stop on the fourth consecutive NeedRetry. Counts 0, 1 and 2 each
     * lead to a wait and an increment, and count 3 ends the loop.
     */
    private static final int RETRY_MAX = 2;
    /**
     * Ten seconds between retries.
     */
    private static final int RETRY_INTERVAL_MILLIS = 1000 * 10;

    /**
     * Upper bound on files kept in the pending directory; older files past it are deleted before
     * each pick.
     */
    private static final int PENDING_UPLOAD_MAX = 20;

    // region: for preventing multiple threads start uploading

    enum UploadResult {
        /**
         * The file is finished, whether it succeeded, failed permanently or was skipped, and is
         * deleted.
         */
        DoNext,
        /**
         * The file is kept and the loop waits before trying again.
         */
        NeedRetry
    }

    private static boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    private static void setRunning(boolean value) {
        synchronized (lock) {
            running = value;
        }
    }

    // endregion

    @Nullable
    private static File[] pendingFiles() {
        // Set on each failing path and logged once before returning null.
        String reason;
        final File dir = AppUtils.getPendingUploadDir();
        if (dir == null) {
            reason = "FileUploader: failed to get pending_upload for unknown reason.";
        } else {
            File[] files = dir.listFiles();
            // listFiles returns null when the path is not a readable directory; both null and an
            // empty array mean there is nothing to upload.
            if (files == null || files.length == 0) {
                reason = "FileUploader: pending upload file was 0.";
            } else {
                // sort by file older one first
                final Map<File, Long> lastModifiedByFile = new HashMap<>();
                // Timestamps are read once before sorting, so every comparison during the sort
                // uses the same value for a file.
                for (File f : files) {
                    lastModifiedByFile.put(f, f.lastModified());
                }
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file, File other) {
                        Long fileTime = lastModifiedByFile.get(file);
                        Long otherTime = lastModifiedByFile.get(other);
                        // A file missing from the map compares as equal; every listed file is put
                        // in the map above.
                        if (fileTime == null || otherTime == null) return 0;
                        return fileTime.compareTo(otherTime);
                    }
                });
                // Sorted ascending by modification time, for example times 30, 10, 20 give the
                // order 10, 20, 30.
                return files;
            }
        }
        Logger.verbose(reason);
        return null;
    }

    @Nullable
    private static List<File> trimExcessFiles(File[] files) {
        if (files == null || files.length == 0) return null;
        final List<File> origList = Arrays.asList(files);
        // The copy is needed because the list from Arrays.asList is fixed-size and rejects remove.
        List<File> list = new ArrayList<File>(origList);
        // Zero or negative when within the cap, so the loop does not run; for example 23 files
        // give 3 removals.
        int excessCount = list.size() - PENDING_UPLOAD_MAX;
        for (int i = 0; i < excessCount; i++) {
            // Index 0 is the oldest because pendingFiles sorted ascending; removal affects only
            // the copied list.
            final File file = list.remove(0);
            String message;
            if (file == null) {
                message = "FileUploader: deleted excessive file, but file was null.";
            } else {
                AppUtils.deleteRecursively(file);
                message =
                        "FileUploader: deleted excessive file, " + "file name: " + file.getName();
            }
            Logger.verbose(message);
        }
        return list;
    }

    private static boolean isFileSizeOk(File file) {
        if (file == null) return false;
        // Files over 1048576 bytes are not sent; the caller treats them as DoNext, so they are
        // deleted.
        if (file.length() > 1024 * 1024) {
            Logger.verbose("FileUploader: delete file because file size is over 1MB");
            return false;
        }
        return true;
    }

    public static void startUpload() {
        // Check and set are separate locked calls, so two racing callers can both pass; the
        // single-thread executor then runs their loops one after the other.
        if (isRunning()) {
            Logger.verbose("FileUploader: still running.");
            return;
        }
        setRunning(true);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each pass re-reads the directory, so files added during a run are picked up, and
                // a file kept for retry is chosen again if it is still the newest candidate.
                while (isRunning()) {
                    final UploadResult result;
                    final File file = nextFileToUpload();
                    if (file == null) {
                        // Clears the flag so a later startUpload can start a new loop.
                        setRunning(false);
                        return;
                    }
                    // Checked for each file, so opting out during a run stops before the next
                    // upload and leaves the chosen file on disk.
                    if (!OptInStatus.isOptedIn()) {
                        String message = "FileUploader: end user opted out.";
                        Logger.verbose(message);
                        setRunning(false);
                        return;
                    }
                    if (isFileSizeOk(file)) {
                        result = uploadFile(file);
                    } else {
                        // An oversized file skips the upload but still goes through DoNext, which
                        // deletes it.
                        result = FileUploader.UploadResult.DoNext;
                    }
                    handleUploadResult(file, result);
                }
            }
        });
    }

    private static void handleUploadResult(File file, UploadResult result) {
        switch (result) {
            case DoNext:
                // Success, a non-retryable failure or a skipped file all clear the retry streak
                // and delete the file.
                retryCount = 0;
                AppUtils.deleteRecursively(file);
                return;
            case NeedRetry:
                Logger.verbose("FileUploader: retry count " + retryCount);
                if (retryCount > RETRY_MAX) {
                    retryCount = 0;
                    Logger.verbose("FileUploader: reached max in succession retry count.");
                    setRunning(false);
                } else {
                    Logger.verbose("FileUploader: will retry " + file.getName());
                    // Blocks the executor thread for the interval; the next loop pass then tries
                    // again.
                    sleepForRetry();
                }
                return;
            // Not reached with the two enum values; if it were, the file would be reported and
            // deleted.
            default:
                ErrorReporter.report("FileUploader: got invalid result.");
                AppUtils.deleteRecursively(file);
        }
    }

    private static void sleepForRetry() {
        try {
            Thread.sleep(RETRY_INTERVAL_MILLIS);
            // Incremented only after a complete wait.
            retryCount++;
        } catch (InterruptedException e) {
            Logger.debug("FileUploader: thread was interrupted while wait fo retry.", e);
            // An interruption stops the loop instead of retrying immediately.
            setRunning(false);
            retryCount = 0;
        }
    }

    private static File nextFileToUpload() {
        File[] files = pendingFiles();
        if (files == null || files.length == 0) return null;
        List<File> list = trimExcessFiles(files);
        if (list == null) return null;
        // pick newer file first
        for (int i = list.size() - 1; 0 <= i; i--) {
            File f = list.get(i);
            if (!f.canWrite()) {
                return f;
            }
        }
        return null;
    }

    private static JSONObject loadJson(File file) {
        try {
            InputStream is = new FileInputStream(file);
            // A missing file is logged and gives null; other read failures depend on readJson.
            return AppUtils.readJson(is);
        } catch (FileNotFoundException e) {
            Logger.debug("FileUploader: failed to load json.", e);
            return null;
        }
    }

    private static UploadResult uploadFile(File file) {
        final String url = urlForFile(file);
        // Returning DoNext deletes a file with an unknown prefix so it does not come back on every
        // pass; urlForFile has already reported it.
        if (url == null) {
            Logger.verbose("FileUploader: delete file because url is null: file name: " + file.getName());
            return UploadResult.DoNext;
        }
        final JSONObject json = loadJson(file);
        // Content that cannot be loaded is also deleted rather than retried.
        if (json == null) return UploadResult.DoNext;

        Logger.verbose("FileUploader: request url: " + url);

        HttpRequest req = buildRequest(url, json.toString());
        HttpClient client = new HttpClient();
        HttpResponse res;
        try {
            // A 15000 ms timeout is passed to execute, in addition to the connect and read
            // timeouts set on the request.
            res = client.execute(req, 15000L);
        } catch (IOException | IllegalStateException e) {
            Logger.debug("FileUploader: get IOException or IllegalStateException error, will retry", e);
            return UploadResult.NeedRetry;
        }
        if (res == null) {
            Logger.verbose("FileUploader: response is null");
            return UploadResult.NeedRetry;
        }
        int code = res.getStatusCode();
        // 429 and 5xx are retried; every other code, 4xx included, ends with DoNext and the file
        // is deleted.
        if (isRetryStatus(code)) {
            Logger.verbose("FileUploader: failed to upload. will retry. status code: " + code);
            return UploadResult.NeedRetry;
        } else {
            String message;
            if (200 <= code && code < 300) {
                message = "FileUploader: succeeded to upload";
            } else {
                message = "FileUploader: failed to upload. status code: " + code;
            }
            Logger.verbose(message);
        }
        return UploadResult.DoNext;
    }

    private static HttpRequest buildRequest(String url, String body) {
        return new HttpRequest.Builder(HttpRequest.Method.POST, url)
                .authHeaders(tokenHeaders())
                .contentHeaders(jsonHeaders())
                .body(body)
                .connectTimeout(15000)
                .readTimeout(15000)
                .build();
    }

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass; the token is read again
     * on each call.
     */
    private static Map<String, String> tokenHeaders() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", ConfigManager.getToken());
        }};
    }

    private static Map<String, String> jsonHeaders() {
        return new HashMap<String, String>() {{
            put("Content-Type", "application/json");
        }};
    }

    private static String urlForFile(File file) {
        String name = file.getName();
        // Files renamed by LegacyFileSorter carry the legacy_clip_ prefix and are routed here.
        if (name.startsWith("legacy_clip")) {
            return ConfigManager.endpoints.getLegacyClipUrl();
        } else if (name.startsWith("crash")) {
            return ConfigManager.endpoints.getCrashReportUrl();
        } else if (name.startsWith("event_chunk")) {
            return ConfigManager.endpoints.getEventChunkUrl();
        } else if (name.startsWith("log")) {
            return ConfigManager.endpoints.getLogUrl();
        }
        String message = "FileUploader: unknown file name: " + name;
        ErrorReporter.report(message);
        return null;
    }

    private static boolean isRetryStatus(int code) {
        // For example 503 and 429 give true; 404 and 300 give false.
        return (code == 429) || (500 <= code && code < 600);
    }

}
