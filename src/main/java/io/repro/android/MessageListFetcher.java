/*
 * Fetches the in-app message list with HTTP GET, either once or in a periodic loop, on an executor
 * owned by the singleton. configure sets the destination URL, interval, user annotation and
 * first-launch flag, and it replaces the executor if stop has shut it down. fetchOnce and
 * startRefetch both post work to that executor and pass the parsed in_app_messages array, or null
 * on any failure, to a MessageListCallback along with the caller's tag. stop shuts the executor
 * down; after that no fetch runs until configure is called again.
 */
package io.repro.android;

import android.net.Uri;
import android.os.Build;

import io.repro.android.network.http.HttpClient;
import io.repro.android.network.http.HttpRequest;
import io.repro.android.network.response.HttpResponse;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFetcher {

    private final HttpClient httpClient;
    /**
     * Not final because configure swaps in a new executor; every swap and every submission happens
     * inside synchronized(this).
     */
    private ExecutorService executor;

    private String destUrl;
    private int intervalMs;
    private boolean isFirstLaunch;
    private String userAnnotation;
    /**
     * Lets only one refetch loop be queued at a time; only the loop clears it, when it exits.
     */
    private volatile boolean refetching = false;

    private static final MessageListFetcher INSTANCE = new MessageListFetcher();

    private MessageListFetcher() {
        httpClient = new HttpClient();
        executor = AppUtils.newNamedSingleThreadExecutor("io.repro.android.message_list_fetcher");
    }
    private HttpRequest buildRequest(int connectTimeoutMs, int responseTimeoutMs, String uri) {
        return new HttpRequest.Builder(HttpRequest.Method.GET, uri)
                .setConnectTimeout(connectTimeoutMs)
                .setReadTimeout(responseTimeoutMs)
                .build();
    }

    /**
     * Builds the query string from the current configuration; user_annotation takes
     * ConfigManager.getUserId(), and is_first_launch becomes "true" or "false".
     */
    private String buildUrl(String baseUrl) {
        return Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("idfv", DeviceId.getDeviceId())
                .appendQueryParameter("os", "android")
                .appendQueryParameter("os_version", Build.VERSION.RELEASE)
                .appendQueryParameter("sdk_version", "5.6.0")
                .appendQueryParameter("token", ConfigManager.getToken())
                .appendQueryParameter("user_annotation", ConfigManager.getUserId())
                .appendQueryParameter("is_first_launch", String.valueOf(this.isFirstLaunch))
                .build().toString();
    }

    /**
     * IDだけを取り出す
     */
    private String serializeIds(JSONArray array) {
        // Keeps only id and variant_group_id for logging; it stops at the first malformed entry,
        // so with three entries where the second lacks variant_group_id, only the first is output.
        JSONArray idArray = new JSONArray();
        for (int i=0; i < array.length(); i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", array.getJSONObject(i).getString("id"));
                object.put("variant_group_id", array.getJSONObject(i).getString("variant_group_id"));
                idArray.put(object);
            } catch (JSONException e) {
                Logger.debug("Received an invalid message list.");
                break;
            }
        }
        return idArray.toString();
    }

    /**
     * Returns null when no URL is configured, when the request throws IOException or
     * IllegalStateException, or when parseResponse rejects the response.
     */
    private JSONArray fetchMessageList() {
        if (this.destUrl == null || this.destUrl.isEmpty()) {
            ErrorReporter.report("Failed to fetch a message list: no dest url");
            return null;
        }

        int connectTimeoutMs = 3000;
        int readTimeoutMs = 3000;
        // The overall limit passed to execute is slightly above the sum of the 3000 ms connect and
        // 3000 ms read timeouts.
        long readTimeoutLimitMs = 6100;
        HttpRequest request = buildRequest(connectTimeoutMs, readTimeoutMs, buildUrl(destUrl));
        HttpResponse response = null;
        try {
            response = httpClient.execute(request, readTimeoutLimitMs);
        } catch (IOException | IllegalStateException e) {
            return null;
        }

        JSONArray jsonArray = parseResponse(response);
        if (jsonArray == null) {
            return null;
        }
        Logger.debug("Received a message list. " + serializeIds(jsonArray));

        return jsonArray;
    }

    /**
     * Only a 2xx response with a non-empty body is parsed; every other case falls through to one
     * warning with the reason chosen below, and the result is null.
     */
    private JSONArray parseResponse(HttpResponse response) {
        String errorMessage;
        if (response != null) {
            int status = response.getStatusCode();
            if (200 <= status && status < 300) {
                byte[] bytes = response.getBody();
                if (bytes != null) {
                    // Decoded with the platform default charset.
                    String jsonString = new String(bytes);
                    if (!jsonString.isEmpty()) {
                        // Set before the try so that a JSONException, including a missing
                        // in_app_messages key, falls through and logs this message.
                        errorMessage = "Failed to fetch a message list because the response is invalid JSON string.";
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            return jsonObject.getJSONArray("in_app_messages");
                        } catch (JSONException e) {
                            // no-op
                        }
                    } else {
                        errorMessage = "Failed to fetch a message list because its response is empty.";
                    }
                } else {
                    errorMessage = "Failed to fetch a message list because its response's byte is zero.";
                }
            } else {
                errorMessage = "Failed to fetch a message list because it returns error status. (" + status + ")";
            }
        } else {
            errorMessage = "Failed to fetch a message list because its response is empty.";
        }

        Logger.warn(errorMessage);
        return null;
    }

    public static MessageListFetcher getInstance() {
        return INSTANCE;
    }

    private int getIntervalMs() {
        return this.intervalMs;
    }

    /**
     * On first launch only the user annotation counts; otherwise either the annotation or
     * ConfigManager's user id is enough. For example, if it is not the first launch, the
     * annotation is empty and the user id is "u1", the result is false and fetching proceeds.
     */
    private boolean isMissingIdentity() {
        String userId = ConfigManager.getUserId();

        if (isFirstLaunch) {
            return this.userAnnotation == null || this.userAnnotation.isEmpty();
        } else {
            return (this.userAnnotation == null || this.userAnnotation.isEmpty()) && (userId == null || userId.isEmpty());
        }
    }

    /**
     * Evaluated on every loop iteration, so opting out or leaving ACTIVE ends the loop at its next
     * wake-up.
     */
    private boolean isRefetchEligible() {
        return OptInStatus.isOptedIn() && Session.getState() == Session.SessionState.ACTIVE;
    }

    private void sleepInterval() throws InterruptedException {
        Thread.sleep(getIntervalMs());
    }

    /**
     * Holds the same monitor as fetchOnce, startRefetch and stop, so none of them sees a
     * half-replaced executor.
     */
    public void configure(String destUrl, int intervalMs, String userAnnotation, boolean isFirstLaunch) {
        synchronized(this) {
            this.destUrl = destUrl;
            this.intervalMs = intervalMs;
            // After construction this is the only place a new executor is created, so a stopped
            // fetcher stays idle until it is reconfigured.
            if (executor.isShutdown() || executor.isTerminated()) {
                executor = AppUtils.newNamedSingleThreadExecutor("io.repro.android.message_list_fetcher");
            }
            this.isFirstLaunch = isFirstLaunch;
            this.userAnnotation = userAnnotation;
        }
    }

    public void fetchOnce(final String tag, final MessageListCallback callback) {
        synchronized(this) {
            if (executor.isShutdown() || executor.isTerminated()) {
                // When the executor is shut down, the callback runs synchronously on the caller's
                // thread, while this monitor is held.
                callback.onResult(null, tag);
                Logger.debug("MessageListFetcher#fetchOnce: The Executor has already been shut down.");
                return;
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The identity check runs on the executor thread when the task executes, not
                    // when it is submitted.
                    if (MessageListFetcher.this.isMissingIdentity()) {
                        Logger.debug("MessageListFetcher#fetchOnce: The Message List API was not called because the UserAnnotation and IDFV could not be obtained.");
                        callback.onResult(null, tag);
                        return;
                    }

                    JSONArray array = MessageListFetcher.this.fetchMessageList();
                    if (array == null) {
                        Logger.debug("Failed to fetch a message list.");
                    } else {
                        Logger.debug("Succeeded to fetch a message list.");
                    }
                    callback.onResult(array, tag);
                }
            });
        }
    }

    public void startRefetch(final String tag, final MessageListCallback callback) {
        synchronized(this) {
            if (executor.isShutdown() || executor.isTerminated()) {
                Logger.debug("MessageListFetcher#start: The Executor has already been shut down.");
                return;
            }
            // A second call while a loop is active is ignored, and its tag and callback are never
            // used.
            if (refetching) {
                Logger.debug("MessageListFetcher#start: The refetcher is already running");
                return;
            }
            refetching = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The loop sleeps before each fetch, so the first result arrives one interval
                    // after start. It exits on shutdown, on an interrupt during sleep (which
                    // shutdownNow causes), or when refetching is no longer eligible.
                    while (!executor.isTerminated() && !executor.isShutdown()) {
                        try {
                            sleepInterval();
                        } catch (InterruptedException e) {
                            Logger.debug("MessageListFetcher#start: The sleep process has been interrupted.");
                            break;
                        }

                        // optin/optoutはリフレッシュのたびにリアルタイムに判断する。
                        if (!isRefetchEligible()) {
                            break;
                        }
                        if (isMissingIdentity()) {
                            Logger.debug("MessageListFetcher#start: The refetching task was skipped because the UserAnnotation and IDFV could not be obtained.");
                            // Skips only this round; the loop sleeps again and retries.
                            continue;
                        }

                        JSONArray array = MessageListFetcher.this.fetchMessageList();
                        if (array == null) {
                            Logger.debug("Failed to fetch a message list.");
                        } else {
                            Logger.debug("Succeeded to fetch a message list.");
                        }
                        callback.onResult(array, tag);
                    }
                    // Cleared on every exit path so that a later startRefetch can begin a new
                    // loop.
                    refetching = false;
                    Logger.debug("MessageListFetcher#start: Periodic refetch was interrupted.");
                }
            });
        }
    }

    /**
     * Waits up to 1000 ms for queued work to finish, then calls shutdownNow, which interrupts a
     * sleeping refetch loop; being interrupted while waiting also forces shutdownNow.
     */
    public void stop() {
        synchronized(this) {
            executor.shutdown();
            try {
                if(!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
    }

    public interface MessageListCallback {
        /**
         * array is null whenever the fetch was skipped or failed; tag is whatever string the
         * caller passed in.
         */
        void onResult(JSONArray array, String tag);
    }
}
