package io.repro.android;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONObject;

/**
 * Writes a JSON crash report to the pending upload directory when an SDK thread dies after
 * markSessionActive has armed it.
 */
class CrashReporter {
  // Last session information.
  private static CrashState crashState = new CrashState();

  // Uncaught exception handler
  private static UncaughtHandler handler = null;

  // Whether uncaught exceptions are written as crash reports
  private static boolean crashPending = false;

  // ---------- CrashState ----------

  static class CrashState {
    /**
     * Stays -1 until markSessionActive supplies the id; written as insight_id.
     */
    int insightId = -1;
    Date startedAt = null;
    boolean sessionActive = false;
  }

  // ---------- Crash report ----------
  static class CrashReport {
    JSONObject json;

    CrashReport(Date crashDate, CrashState crashState, Thread crashedThread, Throwable e) {
      json = new JSONObject();

      // With missing inputs the report stays an empty JSON object, which saveToFile still writes.
      if (crashDate == null || crashState == null) {
        ErrorReporter.report("need tracked_at and info for crash report");
        return;
      }

      Date trackedAt = Session.offsetByResponseTime(crashDate);
      Date logStartedAt = null;

      if (crashState.startedAt != null) {
        logStartedAt = Session.offsetByResponseTime(crashState.startedAt);
      }

      // A failing put leaves the fields added so far, and the report is still kept.
      try {
        String reason = e == null ? "" : e.toString();
        json.put("reason", reason);
        String stackTrace = "";
        if (e != null) {
          StringWriter sw = new StringWriter();
          PrintWriter p = new PrintWriter(sw);
          e.printStackTrace(p);
          stackTrace = sw.toString();
          p.close();
        }

        json.put("type", "exception");
        json.put("tracked_at", AppUtils.formatIsoTimestamp(trackedAt));
        json.put("insight_id", crashState.insightId);
        json.put("production", ConfigManager.isInstalledFromStore());
        json.put("os", "android");
        json.put("os_version", ConfigManager.osVersion);
        json.put("sdk_version", "5.6.0");
        json.put("idfv", DeviceId.getDeviceId());
        json.put("device", ConfigManager.deviceInfo);
        json.put("locale", AppUtils.getLocaleString());
        json.put("thread_name", crashedThread == null ? "" : crashedThread.getName());
        json.put("thread_description", "");
        json.put("stack_trace", stackTrace);
        json.put("log_started_at", logStartedAt == null ? "" : AppUtils.formatIsoTimestamp(logStartedAt));
        json.put("is_session_active", crashState.sessionActive);
      } catch (Throwable throwable) {
        ErrorReporter.reportWithThrowable("error when creating crash report", throwable);
      }
    }

    // Save report json to the pending upload directory
    void saveToFile(String filenameTag) {
      // Nothing is written while the end user is opted out.
      if (!OptInStatus.isOptedIn()) {
        Logger.verbose("Didn't write crash report to file: end user opted out.");
        return;
      }

      File file = new File(AppUtils.getPendingUploadDir(), filenameTag + ".json");

      try {
        AppUtils.writeJson(json, file, true);
      } catch (IOException e) {
        Logger.errorWithThrowable("Failed to write json to file", e);
      }
    }
  }

  // ---------- Interfaces ----------

  /**
   * Record the time logs start from and clear the active-session flag.
   */
  synchronized static void markSessionStart() {
    crashState.startedAt = new Date();
    crashState.sessionActive = false;
  }

  static void markSessionActive(Date date, int insightId) {
    synchronized (CrashReporter.class) {
      // Copies the date so later changes to the caller's Date don't alter the report.
      crashState.startedAt = new Date(date.getTime());
      crashState.sessionActive = true;
      crashState.insightId = insightId;
      crashPending = true;
    }
  }

  /**
   * Install crash handler.
   */
  static void installCrashHandler() {
    // handler is static, so repeated installs keep a single wrapper around the previous handler.
    synchronized (CrashReporter.class) {
      // Install hook only once. Otherwise crash handler will be called twice.
      if (handler == null) {
        handler = new UncaughtHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(handler);
      }
    }
  }

  // ---------- Internal Implementation ----------
  private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    UncaughtHandler(Thread.UncaughtExceptionHandler previous) {defaultHandler = previous;}

    /**
     * Always forwards to the previous handler, so the app's own or the system handler still runs
     * for every thread.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
      // Only write a crash report when the crashed thread is one of the SDK's threads.
      if (t.getName().startsWith("io.repro")) {
        writeCrashReport(t, e);
      }

      if (defaultHandler != null) {
        defaultHandler.uncaughtException(t, e);
      }
    }

    Thread.UncaughtExceptionHandler defaultHandler = null;
  }

  private static void writeCrashReport(Thread t, Throwable e) {
    synchronized(CrashReporter.class) {
      // Do nothing if there is no crash to report.
      if (!crashPending) return;

      if (AppUtils.getPendingUploadDir() == null) {
        ErrorReporter.report("file_uploader dir should not be null.");
        return;
      }

      final Date crashDate = new Date();
      String filenameTag = AppUtils.formatCompactTimestamp(crashDate);

      // Any Throwable while building or saving is swallowed, so the previous handler still
      // receives the original exception. Logs are flushed either way.
      try {
        CrashReport crashReport = new CrashReport(crashDate, crashState, t, e);

        Logger.info("created crash report with file name: crash_" + filenameTag);
        crashReport.saveToFile("crash_" + filenameTag); // Save to file
        Logger.flush();
      } catch (Throwable throwable) {
        Logger.flush();
      }
    }
  }
}
