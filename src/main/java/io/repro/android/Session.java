/*
 * Drives the session lifecycle through the states INACTIVE, ACTIVATING, ACTIVE and STOPPING.
 * activate fetches remote config and then the in-app message list. startSession, run on a
 * single-thread executor, creates a recovery directory holding the session context, then starts
 * tracking, uploads and chunk writing and shows session-start messages. deactivate runs
 * stopSession on the same executor; it moves through STOPPING, clears per-session data when
 * tracking is enabled, and returns to INACTIVE. Shared fields are mostly accessed through
 * LOCK-guarded getters and setters, and every state change goes through setState, which flushes
 * Mediator's pending tasks.
 */
package io.repro.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import io.repro.android.chunk.ChunkRegistry;
import io.repro.android.chunk.ChunkWriter;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.MessageFactory;
import io.repro.android.message.support.ImageDownloader;
import io.repro.android.message.support.MessageSettings;
import io.repro.android.message.support.MessageTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session {
    private static final Object LOCK = new Object();
    private static SessionInfo sessionInfo = new SessionInfo(ConfigManager.getUserId());
    /**
     * A single worker thread, so startSession and deactivate tasks run one at a time in submission
     * order.
     */
    private static ExecutorService executor = AppUtils.newNamedSingleThreadExecutor("io.repro.android.Session");
    private static SessionState state = SessionState.INACTIVE;
    /**
     * Replaced by the server-adjusted time when a session starts; the session directory is named
     * after it.
     */
    private static Date sessionStartDate = new Date();
    /**
     * Null while no session directory exists. Set by createSessionDirectory, and cleared on setup
     * failure or by clearSessionData.
     */
    private static File sessionDir;
    private static boolean inAppMessagesEnabled = true;

    /**
     * Builds the device and app context written to context.json. A null sessionId falls back to
     * the instance ID from settings. The anonymous subclass fills the object in its instance
     * initializer, so a JSONException from any put is caught below and yields null rather than a
     * partial object.
     */
    public static JSONObject buildSessionContext(@Nullable String sessionId) {
        final Context context = AppUtils.getApplication();
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject() {{
                put("bundle_id", context.getApplicationInfo().packageName);
                put("idfv", DeviceId.getDeviceId());
                put("user_annotation", ConfigManager.getUserId());
                put("idfa", ConfigManager.getDeviceToken());
                put("production", ConfigManager.isInstalledFromStore());
                put("device", ConfigManager.deviceInfo);
                put("os", "android");
                put("platform", "android");
                put("os_version", ConfigManager.osVersion);
                put("ip_address", ConfigManager.settings.getIpAddress());
                put("width", ScreenInfo.getInstance().getSize().x);
                put("height", ScreenInfo.getInstance().getSize().y);
                put("sdk_version", "5.6.0");
                put("app_version", getVersionName());
                put("push_token", ConfigManager.getPushRegistrationId());
                put("push_enabled", PushNotification.arePushNotificationsEnabled(context));
                put("insight_id", ConfigManager.settings.getInsightId());
                put("session_id", (sessionId != null) ? sessionId : ConfigManager.settings.getInstanceId());
            }};
        } catch (JSONException e) {
            ErrorReporter.reportError("Couldn't build session context: " + e.getLocalizedMessage());
            jsonObject = null;
        }

        return jsonObject;
    }

    public static void setSessionDir(File dir) {
        synchronized (LOCK) {
            sessionDir = dir;
        }
    }

    private static void setSessionStartDate(Date date) {
        synchronized (LOCK) {
            sessionStartDate = date;
        }
    }

    static boolean isInactive() {
        return getState() == SessionState.INACTIVE;
    }

    /**
     * Does nothing unless INACTIVE. The state stays ACTIVATING while config and messages are
     * fetched, so a second call is ignored until the first either returns to INACTIVE or starts
     * the session.
     */
    static void activate() {
        if (!isInactive()) return;
        setState(SessionState.ACTIVATING);
        SessionRecovery.recoverSessions();
        ConfigManager.fetchConfig(new ConfigManager.ConfigCallback() {
            @Override
            public void onConfigFinished(boolean success) {
                if (!success) {
                    // A config failure drops events queued during activation and resets the state,
                    // so a later activate can retry.
                    EventTracker.discardPendingEvents();
                    Session.setState(SessionState.INACTIVE);
                    return;
                }

                final MessageListFetcher messageListFetcher = MessageListFetcher.getInstance();
                messageListFetcher.configure(
                        ConfigManager.endpoints.getMessageListApiUrl(),
                        ConfigManager.settings.getInAppMessageRefetchInterval(),
                        DeviceId.getDeviceId(),
                        AppUtils.shouldTrackInstall());

                messageListFetcher.fetchOnce(ConfigManager.getInstanceId(), new MessageListFetcher.MessageListCallback() {
                    @Override
                    public void onResult(JSONArray messageList, String instanceId) {
                        // A list fetched for an instance ID other than the current one is dropped,
                        // and no session is started for it.
                        if (!ConfigManager.getInstanceId().equals(instanceId)) {
                            Logger.info("Session.activate: Received a message list requested in another session.");
                            return;
                        }

                        startSession(messageList);
                    }
                });
            }
        });
    }

    /**
     * Runs on the session executor after any startSession task already queued. Remote config is
     * cleared and the crash reporter is marked every time, but stopSession acts only when the
     * state is ACTIVE.
     */
    static void deactivate() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.remoteConfig.clearRemoteConfig();
                stopSession();
                CrashReporter.markSessionStart();
            }
        });
    }

    enum SessionState {INACTIVE, ACTIVATING, ACTIVE, STOPPING;}

    static SessionInfo getSessionInfo() {
        synchronized (LOCK) {
            return sessionInfo;
        }
    }

    static void setSessionInfo(SessionInfo value) {
        synchronized (LOCK) {
            sessionInfo = value;
        }
    }

    static boolean isInAppMessagesEnabled() {
        synchronized (LOCK) {
            return inAppMessagesEnabled;
        }
    }

    static void setInAppMessagesEnabled(boolean newValue) {
        synchronized (LOCK) {
            inAppMessagesEnabled = newValue;
        }
    }

    private static ChunkWriter createChunkWriter(@NonNull File sessionDir) {
        return new ChunkWriter(
                sessionDir,
                ConfigManager.getDataUploadInterval(),
                ConfigManager.getServerTimeOffset(),
                ConfigManager.getInstanceId());
    }

    /**
     * Shifts a time by the server time offset from settings. For example, 1,000,000 ms with an
     * offset of 500 gives 1,000,500 ms. A new Date is returned, and the argument is left
     * unchanged.
     */
    static Date offsetByResponseTime(Date date) {
        final Date offsetDate = new Date();
        offsetDate.setTime(date.getTime() + ConfigManager.settings.getServerTimeOffset());
        return offsetDate;
    }

    /**
     * The pending-task flush runs outside the lock, after the new state is already visible to
     * getState.
     */
    private static void setState(SessionState state) {
        Logger.verbose("Session state: " + state.toString());
        synchronized (LOCK) {
            Session.state = state;
        }
        Mediator.flushPendingTasks();
    }

    private static void startSession(final JSONArray messageListJson) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Must run before createSessionDirectory, which names the directory after this
                // date.
                setSessionStartDate(getSessionTimestamp());
                // Without a recovery directory the session can't be recorded. So the partly built
                // directory is removed, queued events are dropped, and the state is reset so
                // activate can run again.
                if (!createSessionDirectory()) {
                    ErrorReporter.reportError("Failed to set up recovery session");
                    final File sessionDir = getSessionDir();
                    if (sessionDir != null) {
                        AppUtils.deleteRecursively(sessionDir);
                        setSessionDir(null);
                    }
                    EventTracker.discardPendingEvents();
                    Session.setState(SessionState.INACTIVE);
                    return;
                } else {
                    Logger.debug("Succeeded to set up session recovery dir and files");
                }

                EventTracker.trackSessionStart();
                trackUserProfile();
                Logger.info("Start new session");
                setState(SessionState.ACTIVE);
                // Periodic refetch runs only when settings allow it, and lists for a stale
                // instance ID are ignored as in activate.
                if (ConfigManager.settings.isInAppMessageRefetchable()) {
                    MessageListFetcher.getInstance().startRefetch(
                            ConfigManager.getInstanceId(), new MessageListFetcher.MessageListCallback() {
                                @Override
                                public void onResult(JSONArray messageList, String instanceId) {
                                    if (!ConfigManager.getInstanceId().equals(instanceId)) {
                                        Logger.info("Session.start: Received a message list requested in another session.");
                                        return;
                                    }

                                    InAppMessageManager.getInstance().handleMessageList(messageList);
                                }
                            });
                }
                CrashReporter.markSessionActive(getSessionStartDate(), ConfigManager.settings.getInsightId());

                final ConfigManager.Settings.Merchant merchant = ConfigManager.settings.getMerchant();
                MessageSettings.setDomain(merchant.domain);
                MessageSettings.setMerchantId(merchant.merchantId);
                MessageTracker.getInstance().setEnabled(ConfigManager.settings.isInAppMessageRefetchable());

                // Remote config, uploads and the chunk writer start only for opted-in users. The
                // writer is registered under the session directory's name, which is the compact
                // start timestamp.
                if (OptInStatus.isOptedIn()) {
                    ConfigManager.remoteConfig.setRemoteConfig(ConfigManager.settings.getRemoteConfig());
                    FileUploader.startUpload();
                    final File sessionDir = getSessionDir();
                    if (sessionDir != null) {
                        final ChunkWriter chunkWriter = createChunkWriter(sessionDir);
                        ChunkRegistry.register(sessionDir.getName(), chunkWriter);
                        chunkWriter.start();
                    } else {
                        Logger.debug("Session: Because of failing to get current session dir, EventChunkUploader will not run.");
                    }
                }

                ImageDownloader.setTimeout(ConfigManager.settings.getImageDownloadTimeout());
                // Records closing failures and clears the message cache before this session's list
                // is loaded.
                flushMessages();
                final InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
                inAppMessageManager.clearPending();
                inAppMessageManager.setEndpoint(ConfigManager.endpoints.getInAppMessageEndpoint());
                inAppMessageManager.loadMessages(messageListJson);

                if (isInAppMessagesEnabled()) {
                    if (OptInStatus.isOptedIn()) {
                        Mediator.showMessage(MessageFactory.SessionStart.build());
                    } else {
                        Logger.debug("Didn't show in app message: end user opted out.");
                    }
                }

                inAppMessageManager.finishSession();

                // The launch mark is set before the other checks, so the first-launch event is
                // attempted at most once, even when it is skipped for opt-out or an old install.
                if (AppUtils.isFirstLaunch()) {
                    AppUtils.markLaunched();
                    if (AppUtils.isRecentInstall()) {
                        if (OptInStatus.isOptedIn()) {
                            EventTracker.trackFirstLaunch();
                        } else {
                            Logger.debug("Didn't track first launch event: end user opted out.");
                        }
                    } else {
                        Logger.info("Didn't track first launch because install date is out of range.");
                    }
                }

                // Restoring also clears the stored notification IDs, so it only runs for opted-in users.
                if (OptInStatus.isOptedIn()) {
                    PushNotification.restoreTrackedNotifications();
                }
            }
        });
    }

    private static void flushMessages() {
        // Locks Session.class, a different monitor from LOCK.
        synchronized (Session.class) {
            InternalState.recordClosingFailures(InAppMessageManager.getClosingFailures());
            InAppMessageManager.clearCache();
        }
    }

    public static JSONObject getSessionInfoJson() {
        return getSessionInfo().toJson();
    }

    @Nullable
    public static File getSessionDir() {
        synchronized (LOCK) {
            return sessionDir;
        }
    }

    private static Date getSessionStartDate() {
        synchronized (LOCK) {
            return sessionStartDate;
        }
    }

    static SessionState getState() {
        synchronized (LOCK) {
            return state;
        }
    }

    /**
     * A null name gives an empty string. Names over 32 characters keep their first 32, so a
     * 40-character name loses its last 8. A name of exactly 32 passes unchanged.
     */
    private static String getVersionName() {
        if (ConfigManager.getVersionName() == null) {
            Logger.warn("Empty version name : The version name must not be empty.\n" +
                        "Please confirm your build.gradle config file.");
            return "";
        } else if (ConfigManager.getVersionName().length() > 32) {
            String trimmed = ConfigManager.getVersionName().substring(0, 32);
            Logger.error("Too long version name : The version name must be shorter than 32 characters. It is trimmed to fit within 32 characters.\n" +
                    "original: '" + ConfigManager.getVersionName() + "'\n" +
                    "trimmed:  '" + trimmed + "'");
            return trimmed;
        } else {
            return ConfigManager.getVersionName();
        }
    }

    private static void trackUserProfile() {
        if (OptInStatus.isOptedIn()) {
            getSessionInfo().trackDeviceInfo();
            getSessionInfo().trackAppInfo();
            getSessionInfo().trackSessionStart(getSessionStartDate());
        } else {
            Logger.debug("Didn't track user profile automatically: end user opted out.");
        }
    }

    /**
     * Current device time plus the offset from ConfigManager.getServerTimeOffset. This is the same
     * shift offsetByResponseTime applies using the settings value.
     */
    private static Date getSessionTimestamp() {
        Date now = new Date();
        return new Date(now.getTime() + ConfigManager.getServerTimeOffset());
    }

    /**
     * Creates '<pending recovery dir>/<compact start timestamp>', then writes responded_at.json
     * with the server time offset and context.json with the session context. mkdir returns false
     * if the directory already exists or its parent is missing, which reports failure. The session
     * dir is set before the JSON writes, so if a write fails it stays set for startSession to
     * delete.
     */
    private static boolean createSessionDirectory() {
        File sessionDir = new File(AppUtils.getPendingRecoveryDir(),
                AppUtils.formatCompactTimestamp(Session.sessionStartDate));
        if (!sessionDir.mkdir()) {
            Logger.debug("Failed to create session directory.");
            return false;
        }

        setSessionDir(sessionDir);

        JSONObject respondedAtJson;
        try {
            respondedAtJson = new JSONObject() {
                {
                    put("responded_at", ConfigManager.settings.getServerTimeOffset());
                }
            };
        } catch (JSONException e) {
            ErrorReporter.reportError("Failed to build json for responded at json", e);
            return false;
        }

        try {
            AppUtils.writeJson(respondedAtJson, new File(sessionDir, "responded_at.json"), false);
            AppUtils.writeJson(buildSessionContext(null), new File(sessionDir, "context.json"), false);
        } catch (IOException e) {
            ErrorReporter.reportError("Failed to save json to file", e);

            return false;
        }

        return true;
    }

    /**
     * Only an ACTIVE session is stopped, and pending in-app messages are cancelled before
     * flushing.
     */
    private static void stopSession() {
        if (getState() != SessionState.ACTIVE) return;
        Logger.info("Stop session");
        setState(SessionState.STOPPING);
        InAppMessageManager.getInstance().cancelPending();
        flushSession();
    }

    private static void flushSession() {
        // Proceeds only from the STOPPING state that stopSession sets just before calling.
        if (getState() != SessionState.STOPPING) {
            Logger.info("Didn't flush session because it's still active");
            return;
        }

        Logger.info("Flash session");

        // The state returns to INACTIVE even when tracking is disabled; in that case the session
        // data is not cleared.
        if (ConfigManager.settings.isTrackable()) {
            clearSessionData();
        } else {
            Logger.warn("Didn't save session info because tracking is disabled");
        }
        setState(SessionState.INACTIVE);
    }

    /**
     * Resets per-session state so the next session starts fresh. In-app messages are disabled,
     * sent notification IDs are forgotten so the same ID can be tracked again, chunk writers and
     * tracking are reset, and logs are flushed. The session dir is cleared before uploads start.
     */
    private static void clearSessionData() {
        final InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        inAppMessageManager.setEnabled(false);
        inAppMessageManager.reset();
        PushNotification.clearTrackedIds();
        ChunkRegistry.clear();
        EventTracker.resetTracking();
        Logger.clearLogs();
        Logger.flushLogs();
        Session.setSessionDir(null);
        FileUploader.startUpload();
    }
}
