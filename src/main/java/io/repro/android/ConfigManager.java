/*
 * Holds the SDK's process-wide client configuration and runs the handshake that fills it in.
 * loadEnvironmentConfig reads a bundled asset once and copies endpoint URLs, credentials and debug
 * flags into the static endpoints object. fetchConfig then either reads a local asset or posts
 * device parameters to the config URL on the task queue, and applyConfig copies the response into
 * the static settings object. Failed fetches are rescheduled through retryConfig with growing
 * delays, and finishConfig reports the outcome to the caller's ConfigCallback. Tokens, the user ID
 * and the push ID live in static fields or shared preferences, guarded by the class lock.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import io.repro.android.network.ApiClient;
import io.repro.android.remoteconfig.RemoteConfigStore;

/**
 * Client configuration
 */
public final class ConfigManager {

  // ---------- Internal Classes ----------

  static final class Settings {
    /**
     * Filled in place by parseMerchant; both fields become "" when the response has no merchant
     * object.
     */
    public static class Merchant {
      public String domain;
      public String merchantId;
    }

    // Application ID
    private int appId = 0;

    // Is insight enabled for this client?
    private boolean trackable = false;

    // IP address
    private String ipAddress = "";

    // Time offset between server and client
    private long serverTimeOffset = 0;

    // Image download time out
    private int imageDownloadTimeout = 0;

    // Remote config
    private JSONObject remoteConfig = null;

    // Interval to send data to server
    private int dataUploadInterval = 3000;

    // Instance ID
    private String instanceId = "";

    // Insight ID issued from server.
    private int insightId = 0;

    // Merchant information
    private Merchant merchant = new Merchant();

    // Re-fetch in-app-message refetch flag
    private boolean inAppMessageRefetchable = true;

    // Re-fetch in-app-message interval
    private int inAppMessageRefetchInterval = 180000;

    /**
     * A fresh instance carries only the field initialisers, which is why defaultSettings can serve
     * as the source of fallback values in applyConfig.
     */
    Settings() {}

    /**
     * Each accessor locks this Settings instance, not the ConfigManager class, so reads here never
     * wait on the class-level locks used for tokens and user IDs.
     */
    synchronized int getAppId() { return appId; }

    synchronized int getDataUploadInterval() { return dataUploadInterval; }

    synchronized String getIpAddress() { return ipAddress; }

    /**
     * Mutates the single Merchant instance rather than replacing it, so a reference obtained
     * earlier from getMerchant sees the new values. optString turns a missing key into "".
     */
    synchronized void parseMerchant(final JSONObject json) {
      merchant.domain = json.optString("domain");
      merchant.merchantId = json.optString("merchant_id");
    }

    synchronized boolean isInAppMessageRefetchable() {
      return inAppMessageRefetchable;
    }

    synchronized void setAppId(int id) { appId = id; }

    /**
     * Non-positive values fall back to the default. For example, -5 or 0 stores 3000, while 5000
     * is kept as is.
     */
    synchronized void setDataUploadInterval(final int interval) {
      if (interval > 0) {
        dataUploadInterval = interval;
      } else {
        dataUploadInterval = 3000;
      }
    }

    /**
     * Unlike the upload interval, this setter does not range-check, so 0 or a negative value from
     * the response is stored unchanged.
     */
    synchronized void setInAppMessageRefetchInterval(int intervalMs) {
      inAppMessageRefetchInterval = intervalMs;
    }

    synchronized void setImageDownloadTimeout(final int timeout) { imageDownloadTimeout = timeout; }

    synchronized void setInAppMessageRefetchable(final boolean refetchable) {
      inAppMessageRefetchable = refetchable;
    }

    synchronized void setInsightId(final int id) { insightId = id; }
    synchronized void setInstanceId(final String iid) { instanceId = iid; }
    synchronized void setIpAddress(final String address) { ipAddress = address;}
    synchronized void setRemoteConfig(final JSONObject json) { remoteConfig = json; }
    synchronized void setServerTimeOffset(final long timeOffset) { serverTimeOffset = timeOffset; }
    synchronized void setTrackable(final boolean isTrackable) { trackable = isTrackable; }

    synchronized int getImageDownloadTimeout() { return imageDownloadTimeout; }
    synchronized int getInAppMessageRefetchInterval() { return inAppMessageRefetchInterval; }
    synchronized int getInsightId() { return insightId; }
    synchronized JSONObject getRemoteConfig() { return remoteConfig; }
    synchronized String getInstanceId() { return instanceId; }
    /**
     * Returns the live shared object, not a copy, so callers read fields that a later
     * parseMerchant may overwrite.
     */
    synchronized Merchant getMerchant() { return merchant; }
    synchronized long getServerTimeOffset() { return serverTimeOffset; }
    synchronized boolean isTrackable() { return trackable; }
  }

  /**
   * Every field starts at a built-in default. loadEnvironmentConfig overwrites them from the
   * asset, using a separate untouched instance (defaultEndpoints) to supply the fallback for each
   * missing key.
   */
  public static final class Endpoints {
    // Environment name
    private String environment = "production";

    // Asset path of a local configuration file
    private String localConfig = "";

    // The Insight Config API URL
    private String insightConfigUrl = "https://api.insight-service.example/v1/insights/config";

    // The html message API URL
    private String htmlMessageApiUrl = "https://api.insight-service.example/v1/internal/native/message";

    /**
     * Set from the server section's "htmlMessageForwarderAPIURL" key; otherwise it keeps this
     * default.
     */
    private String htmlMessageForwarderApiUrl = "https://api.insight-service.example/v1/internal/native/forwarder";

    // The message list API
    private String messageListApiUrl = "https://api.insight-service.example/v3/internal/in_app_messages";

    // The event chunk API
    private String eventChunkUrl = "https://api.insight-service.example/v2/internal/event-chunks";

    // The log upload API
    private String logUrl = "https://api.insight-service.example/v2/internal/sdk/logs";

    // The crash report API
    private String crashReportUrl = "https://api.insight-service.example/v2/internal/sdk/crash-logs";

    // The clip upload API
    private String legacyClipUrl = "https://api.insight-service.example/v2/internal/clips";

    // News feeds API
    private String newsFeedsApiUrl = "https://api.insight-service.example/v1/newsfeeds";

    // User for API authentication
    private String user = "";

    // Password for API authentication
    private String password = "";

    // In-app message archivable flag
    private boolean inAppArchivable = true;

    /**
     * Set only from the asset's "flags" section, key "shouldCrashOnSoftAssertionFailed". Defaults
     * to false.
     */
    private boolean shouldCrashOnSoftAssertionFailed = false;

    /**
     * Set only from the asset's "flags" section, key "showVerboseLog". Defaults to false.
     */
    private boolean showVerboseLog = false;

    synchronized String getCrashReportUrl() { return crashReportUrl; }

    synchronized void setCrashReportUrl(String value) {
      this.crashReportUrl = value;
    }

    synchronized void setInAppArchivable(boolean value) {
      inAppArchivable = value;
    }

    /**
     * Public so code outside this package can read the upload target. The matching setter stays
     * package-private.
     */
    public synchronized String getEventChunkUrl() { return eventChunkUrl; }

    synchronized void setEventChunkUrl(String value) {
      this.eventChunkUrl = value;
    }

    synchronized void setShouldCrashOnSoftAssertionFailed(final boolean shouldCrashOnSoftAssertionFailed) {
      this.shouldCrashOnSoftAssertionFailed = shouldCrashOnSoftAssertionFailed;
    }

    public synchronized String getHtmlMessageApiUrl() { return htmlMessageApiUrl; }

    synchronized void setHtmlMessageApiUrl(String htmlMessageApiUrl) {
      this.htmlMessageApiUrl = htmlMessageApiUrl;
    }

    synchronized void setShowVerboseLog(boolean showVerboseLog) {
      this.showVerboseLog = showVerboseLog;
    }

    public synchronized String getHtmlMessageForwarderApiUrl() { return htmlMessageForwarderApiUrl; }

    synchronized void setHtmlMessageForwarderApiUrl(String htmlMessageForwarderApiUrl) {
      this.htmlMessageForwarderApiUrl = htmlMessageForwarderApiUrl;
    }

    synchronized void setLegacyClipUrl(String value) { this.legacyClipUrl = value; }

    synchronized boolean isInAppArchivable() {
      return inAppArchivable;
    }

    synchronized String getLegacyClipUrl() { return this.legacyClipUrl; }

    synchronized void setLocalConfig(final String localConfig) {
      this.localConfig = localConfig;
    }

    synchronized String getLocalConfig() { return this.localConfig; }

    synchronized void setLogUrl(String value) { this.logUrl = value; }

    synchronized String getLogUrl() { return this.logUrl; }

    synchronized void setMessageListApiUrl(final String url) {
      this.messageListApiUrl = url;
    }

    public synchronized String getMessageListApiUrl() { return this.messageListApiUrl; }

    synchronized void setNewsFeedsApiUrl(String newsFeedsApiUrl) {
      this.newsFeedsApiUrl = newsFeedsApiUrl;
    }

    public synchronized String getNewsFeedsApiUrl() { return this.newsFeedsApiUrl; }

    synchronized void setPassword(final String value) { this.password = value; }

    synchronized String getPassword() { return this.password; }

    synchronized void setInsightConfigUrl(String value) {
      this.insightConfigUrl = value;
    }

    synchronized void setEnvironment(String value) { this.environment = value; }

    synchronized String getEnvironment() { return this.environment; }

    synchronized void setUser(String value) { this.user = value; }

    synchronized String getInsightConfigUrl() { return this.insightConfigUrl; }

    synchronized String getUser() { return this.user; }

    synchronized boolean shouldCrashOnSoftAssertionFailed() {
      return this.shouldCrashOnSoftAssertionFailed;
    }

    synchronized boolean showVerboseLog() {
      return this.showVerboseLog;
    }
  }

  // ---------- Private Properties ----------

  // App token
  private static String token = "";

  // Device token
  private static String deviceToken = "";

  // User ID
  private static String userId = "";

  // Retry count of configuration
  private static int retryCount = 0;

  // retry delay msec.
  private static long retryDelayMillis(final int retry) {
    // Maps the retry index to a delay. Index 0 gives 3000, 1 gives 10000, 2 gives 30000, and
    // anything higher gives 60000.
    switch (retry) {
      case 0:
        return 3000;
      case 1:
        return 10000;
      case 2:
        return 30000;
      default:
        return 60000;
    }
  }

  // ---------- Public Interface ----------

  final static String deviceInfo = android.os.Build.MANUFACTURER + "," +
          android.os.Build.MODEL +
          (android.os.Build.PRODUCT.contains("sdk") ? ",emulator" : "");

  /**
   * Both values are computed once when the class loads. deviceInfo is "MANUFACTURER,MODEL", with
   * ",emulator" appended when the build product name contains "sdk".
   */
  final static String osVersion = android.os.Build.VERSION.RELEASE;

  /**
   * Shared mutable state. applyConfig overwrites its fields after each successful fetch, and the
   * static getters below delegate to it.
   */
  static Settings settings = new Settings();

  /**
   * Public and replaced field by field by loadEnvironmentConfig, so URLs read before that call
   * still hold the built-in defaults.
   */
  public static Endpoints endpoints = new Endpoints();

  static RemoteConfigStore remoteConfig = new RemoteConfigStore();

  /**
   * Device token reads and writes lock the ConfigManager class.
   */
  static synchronized String getDeviceToken() {
    return deviceToken;
  }

  static synchronized void setDeviceToken(String token) {
    deviceToken = token;
  }

  static void fetchConfig(final ConfigCallback cb) {
    // retryCount is shared across attempts, so this logs how many rescheduled attempts preceded
    // this one.
    Logger.info("Start configuration (retry: " + retryCount + ")");

    // Use the local config file from assets instead of the server when one is set.
    if (!endpoints.getLocalConfig().isEmpty()) {
      try {
        // Runs synchronously on the calling thread, unlike the network path below, which is posted
        // to the task queue.
        InputStream is = AppUtils.getApplication().getAssets().open(endpoints.getLocalConfig());
        JSONObject response = AppUtils.readJson(is);
        if (response != null) {
          Logger.verbose("Config: " + response.toString(4));
        }

        // The fetch succeeds only if the response parses into settings and the server-side
        // trackable flag is true.
        boolean success = applyConfig(response) && settings.isTrackable();
        finishConfig(cb, success);

      } catch (Exception e) {
        Logger.error(e.getLocalizedMessage());
        // Any failure on the local-file path, such as a missing asset, ends the attempt without a
        // retry.
        finishConfig(cb, false);
      }
      // Returning here keeps the network request from also running when a local config is in use.
      return;
    }

    // The request and its callbacks run off the caller's thread, so the ConfigCallback is invoked
    // from there.
    TaskQueue.getInstance().post(new Runnable() {
      @Override
      public void run() {
        // The anonymous HashMap subclass is filled in its initialiser and then copied into a
        // JSONObject. Values such as the token and user ID are read at send time.
        JSONObject parameters = new JSONObject(new HashMap<String, Object>() {{
          put("token", getToken());
          put("os", "android");
          put("sdk_version", "5.6.0");
          put("idfv", DeviceId.getDeviceId());
          put("device", deviceInfo);
          put("os_version", osVersion);
          put("locale", getLocale());
          put("user_annotation", getUserId());
          put("is_first_launch", AppUtils.shouldTrackInstall());
        }});

        try {
          Logger.verbose("Parameters: " + parameters.toString(4));
        } catch (JSONException e) {
          Logger.error("Invalid parameters");
          return;
        }

        // Credentials and the URL come from endpoints, so a config asset only takes effect when
        // loadEnvironmentConfig ran before this request.
        ApiClient.post(endpoints.getInsightConfigUrl(),
                ApiClient.authHeaders(endpoints.getUser(), endpoints.getPassword()),
                parameters,
                new ApiClient.ResponseCallback() {
                  // Compares the exact class, so subclasses of IOException such as a socket
                  // timeout are not treated as unauthorized.
                  private boolean isUnauthorized(Throwable throwable) {
                    return throwable != null && throwable.getClass() == IOException.class;
                  }

                  @Override
                  public void onSuccess(InputStream response) {
                    try {
                      JSONObject json = new JSONObject(AppUtils.readStreamToString(response));
                      Logger.verbose("Config response received.");

                      // A response that parses but lacks a usable "insight" object is retried. A
                      // valid one finishes immediately, even if trackable is false.
                      if (ConfigManager.applyConfig(json)) {
                        boolean success = settings.isTrackable();
                        finishConfig(cb, success);
                      } else {
                        retryConfig(cb);
                      }
                    } catch (JSONException e) {
                      Logger.errorWithThrowable("Config: couldn't parse response as json", e);
                      // A body that is not valid JSON counts as a transient failure and goes
                      // through the retry budget.
                      retryConfig(cb);
                    }
                  }

                  @Override
                  public void onFailure(int statusCode, InputStream error, Throwable throwable) {
                    if (isUnauthorized(throwable)) {
                      Logger.error("Config failed: " + "Unauthorized token (" + throwable.getLocalizedMessage() + ")");
                    } else {
                      if (throwable != null) {
                        Logger.errorWithThrowable("Config failed: " + throwable.getLocalizedMessage(), throwable);
                      } else {
                        Logger.error("Config failed: " + "status: " + statusCode + ", data: " + AppUtils.readStreamToString(error));
                      }
                    }

                    // A retry happens only when no error stream came back and the failure is not
                    // the unauthorized case. An error body or an unauthorized failure finishes at
                    // once with false.
                    boolean shouldRetry = error == null && !isUnauthorized(throwable);
                    if (shouldRetry) {
                      retryConfig(cb);
                    } else {
                      finishConfig(cb, false);
                    }
                  }
                });
      }
    });
  }

  /**
   * A null ID is stored as "". apply() queues the preference write asynchronously, and the class
   * lock serialises it with getPushRegistrationId.
   */
  static void setPushRegistrationId(final String pushId) {
    synchronized (ConfigManager.class) {
      Context ctx = AppUtils.getApplication();
      if (ctx != null) {
        String pid = (pushId != null ? pushId : "");

        Logger.info("Push Registration ID: " + pid);

        SharedPreferences pref = ctx.getSharedPreferences("io.repro.registration_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("id", pid);
        editor.apply();
      } else {
        ErrorReporter.report("Failed to set push registration ID: can't get context.");
      }
    }
  }

  static synchronized void setToken(String value) {
    token = value;
  }

  /**
   * The parameter shadows the static field, so the sanitised value is written to
   * ConfigManager.userId explicitly. Null or "" is rejected and leaves the previous ID in place.
   */
  static void setUserId(String userId) {
    synchronized (ConfigManager.class) {
      if (userId == null || userId.equals("")) {
        Logger.warn("User ID cannot be null or empty");
        return;
      }

      userId = SessionInfo.sanitizeUserId(userId);
      Logger.debug("Set user ID: " + userId);

      ConfigManager.userId = userId;
      SharedPreferences pref = AppUtils.getApplication().getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("id", userId);
      // commit() writes synchronously, so the ID is on disk before the lock is released.
      editor.commit();
    }
  }

  /**
   * Returns "" both when nothing was stored and when no application context is available.
   */
  static String getPushRegistrationId() {
    synchronized (ConfigManager.class) {
      Context ctx = AppUtils.getApplication();
      if (ctx != null) {
        SharedPreferences pref = ctx.getSharedPreferences("io.repro.registration_id", Context.MODE_PRIVATE);
        return pref.getString("id", "");
      } else {
        ErrorReporter.report("Failed to get push registration ID: can't get context.");
        return "";
      }
    }
  }

  public static String getInstanceId() {
    return settings.getInstanceId();
  }

  static long getServerTimeOffset() {
    return settings.getServerTimeOffset();
  }

  public static synchronized String getToken() {
    return token;
  }

  /**
   * Lazily loads the cached ID from preferences. While the stored value is also "", every call
   * reads preferences again.
   */
  static synchronized String getUserId() {
    if (userId.equals("")) {
      // copy from local
      SharedPreferences pref = AppUtils.getApplication().getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
      userId = pref.getString("id", "");
    }

    return userId;
  }

  /**
   * True when the package manager reports any non-empty installer package. A sideloaded install
   * reports null and yields false. CrashReporter writes this as "production".
   */
  static boolean isInstalledFromStore() {
    if (AppUtils.getApplication() == null) {
      ErrorReporter.report("Utils.getApplication() should not be null");
      return false;
    }

    String storeString = AppUtils.getApplication().getPackageManager().getInstallerPackageName(AppUtils.getApplication().getApplicationInfo().packageName);
    return (storeString != null && !storeString.isEmpty());
  }

  /**
   * Returns "" when there is no application or the package lookup fails.
   */
  static String getVersionName() {
    if (AppUtils.getApplication() == null) {
      ErrorReporter.report("Utils.getApplication() should not be null");
      return "";
    }

    try {
      return AppUtils
              .getApplication()
              .getPackageManager()
              .getPackageInfo(AppUtils.getApplication().getPackageName(), 0)
              .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      ErrorReporter.report("versionName was not found");
      return "";
    }
  }

  // ---------- Internal Implementation ----------

  private static final Settings defaultSettings = new Settings();
  /**
   * Holds untouched Endpoints defaults. Together with defaultSettings it is used only as the
   * source of fallback values for missing keys.
   */
  private static final Endpoints defaultEndpoints = new Endpoints();

  /**
   * Returns the Locale's toString form, for example "en_US", or "" without an application.
   */
  static String getLocale() {
    if (AppUtils.getApplication() == null) {
      ErrorReporter.report("Utils.getApplication() should not be null");
      return "";
    } else {
      return AppUtils.getApplication().getResources().getConfiguration().locale.toString();
    }
  }

  /**
   * Schedules the next fetch with the delay for the current count, then increments it. Tracing
   * from 0: the first call waits 3000 and sets 1, the second waits 10000 and sets 2, the third
   * waits 30000 and sets 3, and the fourth finishes with false.
   */
  private static void retryConfig(final ConfigCallback cb) {
    if (retryCount < 3) {
      TaskQueue.getInstance().postDelayed(new Runnable() {
        @Override
        public void run() {
          ConfigManager.fetchConfig(cb);
        }
      }, retryDelayMillis(retryCount));
      retryCount++;
    } else {
      Logger.error("Failed to retry configuration 3 times");
      finishConfig(cb, false);
    }
  }

  /**
   * Resets the counter after notifying the callback, so the next fetchConfig starts a fresh retry
   * budget.
   */
  private static void finishConfig(final ConfigCallback cb, final boolean success) {
    cb.onConfigFinished(success);
    retryCount = 0;
  }

  /**
   * Runs at most once per process. The finally block sets configLoaded even when the asset is
   * missing or malformed, so later calls return early.
   */
  static void loadEnvironmentConfig() {
    if (configLoaded) {
      return;
    }

    try {
      // Load config
      InputStream is = AppUtils.getApplication().getAssets().open("repro.config.json");
      JSONObject response = AppUtils.readJson(is);
      // A malformed file reads as null and leaves the defaults.
      if (response == null) {
        return;
      }

      // If keys are not found, it should use the default value
      String environment = response.optString("env", defaultEndpoints.getEnvironment());
      // Each missing section becomes an empty object, so every optString below falls back to the
      // defaultEndpoints value. For example, "env":"staging" reads URLs from
      // response.staging.server and credentials from response.staging.
      JSONObject flags = response.optJSONObject("flags") != null ? response.optJSONObject("flags") : new JSONObject();
      JSONObject env = response.optJSONObject(environment) != null ? response.optJSONObject(environment) : new JSONObject();
      JSONObject server = env.optJSONObject("server") != null ? env.optJSONObject("server") : new JSONObject();
      JSONObject aws = env.optJSONObject("aws") != null ? env.optJSONObject("aws") : new JSONObject();

      endpoints.setEnvironment(environment);
      endpoints.setInsightConfigUrl(server.optString("insightConfURL", defaultEndpoints.getInsightConfigUrl()));
      endpoints.setHtmlMessageApiUrl(server.optString("htmlMessageAPIURL", defaultEndpoints.getHtmlMessageApiUrl()));
      endpoints.setHtmlMessageForwarderApiUrl(server.optString("htmlMessageForwarderAPIURL", defaultEndpoints.getHtmlMessageForwarderApiUrl()));
      endpoints.setMessageListApiUrl(server.optString("messageListAPIURL", defaultEndpoints.getMessageListApiUrl()));
      endpoints.setEventChunkUrl(server.optString("eventChunkURL", defaultEndpoints.getEventChunkUrl()));
      endpoints.setLogUrl(server.optString("logURL", defaultEndpoints.getLogUrl()));
      endpoints.setCrashReportUrl(server.optString("crashReportURL", defaultEndpoints.getCrashReportUrl()));
      endpoints.setLegacyClipUrl(server.optString("legacyClipURL", defaultEndpoints.getLegacyClipUrl()));
      endpoints.setNewsFeedsApiUrl(server.optString("newsFeedsAPIURL", defaultEndpoints.getNewsFeedsApiUrl()));

      endpoints.setUser(env.optString("user", defaultEndpoints.getUser()));
      endpoints.setPassword(env.optString("password", defaultEndpoints.getPassword()));

      endpoints.setLocalConfig(flags.optString("localConfig", defaultEndpoints.getLocalConfig()));
      // Uses a literal true as the fallback, which matches the Endpoints initialiser.
      endpoints.setInAppArchivable(flags.optBoolean("inAppArchivable", true));
      endpoints.setShouldCrashOnSoftAssertionFailed(flags.optBoolean("shouldCrashOnSoftAssertionFailed", defaultEndpoints.shouldCrashOnSoftAssertionFailed()));
      endpoints.setShowVerboseLog(flags.optBoolean("showVerboseLog", defaultEndpoints.showVerboseLog()));
    } catch (IOException e) {
      // Missing config file; do nothing
    } finally {
      configLoaded = true;
    }
  }

  /**
   * Returns false when the "insight" object is missing or any step throws. Keys missing inside
   * "insight" fall back to defaultSettings values.
   */
  private static boolean applyConfig(final JSONObject response) {
    Logger.logConfig(response);

    try {
      JSONObject insightConf = response.optJSONObject("insight");

      if (insightConf == null) {
        ErrorReporter.report("Invalid configuration: insight is empty");
        return false;
      }

      // Stores null when the response has no "remote_config" object.
      settings.setRemoteConfig(response.optJSONObject("remote_config"));

      settings.setAppId(insightConf.optInt("app_id", defaultSettings.getAppId()));
      settings.setTrackable(insightConf.optBoolean("trackable", defaultSettings.isTrackable()));
      settings.setIpAddress(insightConf.optString("ip_address", defaultSettings.getIpAddress()));
      settings.setImageDownloadTimeout(insightConf.optInt("image_download_timeout", defaultSettings.getImageDownloadTimeout()));
      settings.setDataUploadInterval(insightConf.optInt("data_upload_interval", defaultSettings.getDataUploadInterval()));
      settings.setInsightId(insightConf.optInt("id", defaultSettings.getInsightId()));
      settings.setInAppMessageRefetchable(insightConf.optBoolean("in_app_message_refetchable", defaultSettings.isInAppMessageRefetchable()));
      settings.setInAppMessageRefetchInterval(insightConf.optInt("in_app_message_refetch_interval", defaultSettings.getInAppMessageRefetchInterval()));
      settings.parseMerchant(insightConf.optJSONObject("silver_egg") == null ? new JSONObject() : insightConf.optJSONObject("silver_egg"));
      // "responded_at" is server time in seconds. With responded_at = 1000 and a local clock of
      // 999500 ms, the offset is 1000000 - 999500 = 500 ms. When the key is missing, the local
      // seconds are used, leaving only truncation error in the range -999 to 0 ms.
      settings.setServerTimeOffset(response.optLong("responded_at", System.currentTimeMillis() / 1000) * 1000 - System.currentTimeMillis());

      return true;
    } catch (final Exception e) {
      ErrorReporter.reportWithThrowable("Invalid configuration", e);
      return false;
    }
  }

  /**
   * Guards loadEnvironmentConfig and is never reset within the process.
   */
  private static boolean configLoaded = false;

  /**
   * The argument is applyConfig's result combined with the trackable setting, or false for any
   * failed attempt.
   */
  interface ConfigCallback {
    void onConfigFinished(boolean trackable);
  }

  /**
   * Delegates to settings, so before a successful fetch it returns the default 3000.
   */
  static int getDataUploadInterval() { return settings.getDataUploadInterval(); }
}
