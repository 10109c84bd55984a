/*
 * Accumulates process-wide diagnostic counters for log writing, in-app message display, image
 * downloads and message API results, and turns them into a JSON report. Every recording method
 * updates one shared Counters instance under the InternalState class monitor. summarize holds the
 * same monitor while it writes every counter as a name/value pair and lists per-message error
 * reasons. It then swaps in a fresh instance, so each report covers only what was recorded since
 * the previous summarize.
 */
package io.repro.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects internal counters and summarizes them as JSON.
 */
public final class InternalState {
    /**
     * A value of -1 means not yet set; fields that start at 0 are counts or sums. Each new
     * instance restores these defaults.
     */
    private static final class Counters{
        /**
         * Overwritten by each setLogWriteTime call and stays -1 until the first one.
         */
        long logWriteTime = -1;

        long messagesInConfigCount = -1;

        long cachedFilesAfterConfigCount = -1;

        /**
         * Min and max stay -1 until the first delay is recorded; after that they track the
         * extremes.
         */
        long messageDisplayDelayMin = -1;

        long messageDisplayDelayMax = -1;

        /**
         * Together with the count, this sum gives the average reported by summarize.
         */
        long messageDisplayDelayTotal = 0;

        long messageDisplayDelayCount = 0;

        long failedBeforeDownloadCount = 0;

        long cachedCount = 0;

        long downloadSuccessCount = 0;

        long downloadFailureCount = 0;

        /**
         * Same -1 convention as the message display delay extremes.
         */
        long imageDownloadDelayMin = -1;

        long imageDownloadDelayMax = -1;

        long imageDownloadDelayTotal = 0;

        long imageDownloadDelayCount = 0;

        // message IDs having trouble with API call
        List<String> apiTimeoutMessageIds = new ArrayList<String>();

        // message IDs having trouble with closing webview
        List<String> failedClosingViews = new ArrayList<String>();

        long secondaryUrlSuccessCount = 0;

        long imageOkCount = 0;

        long imageTimeoutCount = 0;

        long imageFailedCount = 0;

        long imageCancelledCount = 0;

        long apiTimeoutCount = 0;

        long invalidResponseCount = 0;

        long closingFailureCount = 0;
    }

    /**
     * Not final because summarize replaces it; all access goes through the class monitor.
     */
    private static Counters state = new Counters();

    public enum MessageDisplayResult {
        FailedBeforeDownload,
        Cached,
        DownloadSuccess,
        DownloadFailure
    }

    public enum ImageDownloadResult {
        OK,
        Timeout,
        Failed,
        Cancelled
    }

    /**
     * Overwrites any earlier value rather than accumulating.
     */
    public static void setLogWriteTime(long seconds) {
        synchronized (InternalState.class) {
            state.logWriteTime = seconds;
        }
    }

    public static void setFileCountInConfig(long count) {
        synchronized (InternalState.class) {
            state.messagesInConfigCount = count;
        }
    }

    public static void setCachedFileCount(long count) {
        synchronized (InternalState.class) {
            state.cachedFilesAfterConfigCount = count;
        }
    }

    public static void recordMessageDisplayDelay(long seconds) {
        synchronized (InternalState.class) {
            // The first sample sets both min and max, so the -1 default never enters a comparison;
            // for example samples 5, 2, 9 give min 2, max 9, total 16 and count 3.
            if (state.messageDisplayDelayCount == 0) {
                state.messageDisplayDelayMin = seconds;
                state.messageDisplayDelayMax = seconds;
            } else {
                state.messageDisplayDelayMin = state.messageDisplayDelayMin > seconds ?
                        seconds : state.messageDisplayDelayMin;
                state.messageDisplayDelayMax = state.messageDisplayDelayMax < seconds ?
                        seconds : state.messageDisplayDelayMax;
            }
            state.messageDisplayDelayTotal += seconds;
            ++state.messageDisplayDelayCount;
        }
    }

    public static void recordMessageDisplayResult(MessageDisplayResult result) {
        synchronized (InternalState.class) {
            // A null result is ignored and nothing is counted.
            if (result == null) {
                return;
            }
            switch (result) {
                case FailedBeforeDownload:
                    ++state.failedBeforeDownloadCount;
                    break;
                case Cached:
                    ++state.cachedCount;
                    break;
                case DownloadSuccess:
                    ++state.downloadSuccessCount;
                    break;
                case DownloadFailure:
                    ++state.downloadFailureCount;
                    break;
            }
        }
    }

    public static void recordImageDownloadDelay(long seconds) {
        synchronized (InternalState.class) {
            // Seeded on the first sample in the same way as message display delays.
            if (state.imageDownloadDelayCount == 0) {
                state.imageDownloadDelayMin = seconds;
                state.imageDownloadDelayMax = seconds;
            } else {
                state.imageDownloadDelayMin = state.imageDownloadDelayMin > seconds ?
                        seconds : state.imageDownloadDelayMin;
                state.imageDownloadDelayMax = state.imageDownloadDelayMax < seconds ?
                        seconds : state.imageDownloadDelayMax;
            }
            state.imageDownloadDelayTotal += seconds;
            ++state.imageDownloadDelayCount;
        }
    }

    public static void recordMessageApiTimeout(String messageId) {
        synchronized (InternalState.class) {
            // The nested synchronized block uses the same class monitor and is reentrant, so this
            // call does not block.
            incrementApiTimeout();
            // Duplicate IDs are kept, and each one becomes its own error entry in the report.
            state.apiTimeoutMessageIds.add(messageId);
        }
    }

    private static void setClosingFailureCount(long count) {
        synchronized (InternalState.class) {
            state.closingFailureCount = count;
        }
    }

    public static void recordClosingFailures(List<String> list) {
        synchronized (InternalState.class) {
            // Replaces both the count and the list with this snapshot instead of adding to earlier
            // ones. The list is copied, so later changes to the caller's list do not reach the
            // report.
            setClosingFailureCount(list.size());
            state.failedClosingViews = new ArrayList<String>(list);
        }
    }

    public static void recordImageDownloadResult(ImageDownloadResult result) {
        synchronized (InternalState.class) {
            switch (result) {
                case OK:
                    ++state.imageOkCount;
                    break;
                case Timeout:
                    ++state.imageTimeoutCount;
                    break;
                case Failed:
                    ++state.imageFailedCount;
                    break;
                case Cancelled:
                    ++state.imageCancelledCount;
                    break;
                default:
                    break;
            }
        }
    }

    private static void incrementApiTimeout() {
        synchronized (InternalState.class) {
            ++state.apiTimeoutCount;
        }
    }

    /**
     * A static synchronized method locks InternalState.class, the same monitor that the explicit
     * blocks use.
     */
    public static synchronized void recordInvalidResponse() {
        ++state.invalidResponseCount;
    }

    /**
     * Each value is appended as an object with a "name" key and a "value" key.
     */
    private static void putNamedValue(JSONArray ary, String name, long value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("value", value);
        ary.put(obj);
    }

    private static void putReasonMessages(JSONArray ary, String reason, List<String> messageIds)
            throws JSONException {

        // One object per message ID, so an empty list adds nothing.
        for (String messageId : messageIds) {
            JSONObject obj = new JSONObject();
            obj.put("reason", reason);
            obj.put("message_id", messageId);
            ary.put(obj);
        }
    }

    /**
     * Runs under the class monitor, so no recording call can interleave with building the report
     * or resetting the counters.
     */
    synchronized static JSONObject summarize() {
        JSONObject obj = new JSONObject();
        JSONArray intArray = new JSONArray();
        JSONArray errorArray = new JSONArray();

        try {
            putNamedValue(intArray, "lastTimeConsumedByLogWriteToFile", state.logWriteTime);

            putNamedValue(intArray, "countOfMessagesInConfig", state.messagesInConfigCount);
            putNamedValue(intArray, "countOfCachedFilesAfterConfig",
                    state.cachedFilesAfterConfigCount);

            putNamedValue(intArray, "messageDisplayDelayMin", state.messageDisplayDelayMin);
            putNamedValue(intArray, "messageDisplayDelayMax", state.messageDisplayDelayMax);
            // Integer division truncates, so a total of 7 over a count of 2 gives 3; with no
            // samples the average is reported as -1.
            putNamedValue(intArray, "messageDisplayDelayAvg",
                    state.messageDisplayDelayCount > 0 ?
                            state.messageDisplayDelayTotal / state.messageDisplayDelayCount : -1);
            putNamedValue(intArray, "messageDisplayDelayCount", state.messageDisplayDelayCount);

            putNamedValue(intArray, "messageDisplayResultCountOfFailedBeforeDownload",
                    state.failedBeforeDownloadCount);
            putNamedValue(intArray, "messageDisplayResultCountOfCached",
                    state.cachedCount);
            putNamedValue(intArray, "messageDisplayResultCountOfDownloadSuccess",
                    state.downloadSuccessCount);
            putNamedValue(intArray, "messageDisplayResultCountOfDownloadFailure",
                    state.downloadFailureCount);

            putNamedValue(intArray, "imageDownloadDelayMin", state.imageDownloadDelayMin);
            putNamedValue(intArray, "imageDownloadDelayMax", state.imageDownloadDelayMax);
            putNamedValue(intArray, "imageDownloadDelayAvg",
                    state.imageDownloadDelayCount > 0 ?
                            state.imageDownloadDelayTotal / state.imageDownloadDelayCount : -1);
            putNamedValue(intArray, "imageDownloadDelayCount", state.imageDownloadDelayCount);

            putNamedValue(intArray, "countOfImageDownloadSucceededBySecondaryUrl",
                    state.secondaryUrlSuccessCount);

            putNamedValue(intArray, "imageDownloadResultCountOfOK", state.imageOkCount);
            putNamedValue(intArray, "imageDownloadResultCountOfTimeout", state.imageTimeoutCount);
            putNamedValue(intArray, "imageDownloadResultCountOfFailed", state.imageFailedCount);
            putNamedValue(intArray, "imageDownloadResultCountOfCancelled", state.imageCancelledCount);

            putNamedValue(intArray, "messageApiResultCountOfTimeout", state.apiTimeoutCount);
            putNamedValue(intArray, "messageApiResultCountOfInvalidResponse", state.invalidResponseCount);

            putNamedValue(intArray, "htmlInAppMessageCountOfClosingFailure", state.closingFailureCount);
            putReasonMessages(errorArray, "messageApiTimeout", state.apiTimeoutMessageIds);
            putReasonMessages(errorArray, "failedClosingView", state.failedClosingViews);

            // If a JSONException is thrown earlier, these keys are never added and a partial or
            // empty object is returned.
            obj.put("int", intArray);
            obj.put("html_in_app_message_errors", errorArray);
        } catch (JSONException e) {
            ErrorReporter.report("InternalState.summarize failed", e);
        } finally {
            // The reset happens even on failure, so counters collected before a failed summary are
            // discarded.
            state = new Counters();
        }
        return obj;
    }
}
