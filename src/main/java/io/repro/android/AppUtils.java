/*
 * Gathers static helpers shared by the package: manifest meta-data and package info, number, color
 * and UTC timestamp conversion, JSON and stream reading and writing, and named thread pools whose
 * tasks have their Throwables reported. It also manages the on-disk directory layout under the
 * app's files directory. The Application is cached once it is set or found by reflection, and most
 * helpers that need a Context go through getApplication. The directory helpers share baseDir, so
 * ensureBaseDirectory must run before the pending-upload, pending-recovery, crash-report and
 * sessions helpers; the two pending getters call it themselves while their directory is still
 * unset.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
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

import org.json.JSONObject;

/**
 * Internal utility methods.
 */
public final class AppUtils {

    /**
     * Preference key read by isFirstLaunch and set to true by markLaunched.
     */
    static private String haveLaunchedKey = "haveLaunched";

    /**
     * Root data directory assigned by ensureBaseDirectory; the other directory helpers dereference
     * it, so it must be assigned first.
     */
    private static File baseDir;
    /**
     * Cached results of ensurePendingUploadDir and ensurePendingRecoveryDir, guarded by the
     * AppUtils class monitor; they stay null until those methods run while baseDir exists.
     */
    private static File pendingUploadDir;
    private static File pendingRecoveryDir;
    private static final Object fileLock = new Object(); // guard for File helper methods

    /**
     * Set explicitly by setApplication or filled lazily by getApplication, always under
     * applicationLock.
     */
    static private Application application;
    static private final Object applicationLock = new Object(); // guard for application property.

    static int getTargetSdkVersion(Context context) {
        // Stays 0 when the package lookup fails, so callers must treat 0 as unknown.
        int targetSdkVersion = 0;

        final ApplicationInfo appInfo = findApplicationInfo(context, 0);
        if (appInfo != null) {
            targetSdkVersion = appInfo.targetSdkVersion;
        }

        return targetSdkVersion;
    }

    static int getMetaDataInt(Context context, String name, int defaultValue) {
        final ApplicationInfo appInfo = findApplicationInfo(context, PackageManager.GET_META_DATA);
        // Falls back to defaultValue when the package lookup fails, when the manifest declares no
        // meta-data, or when the key is missing.
        if (appInfo != null && appInfo.metaData != null) {
            return appInfo.metaData.getInt(name, defaultValue);
        }
        return defaultValue;
    }

    static boolean getMetaDataBoolean(Context context, String name, boolean defaultValue) {
        final ApplicationInfo appInfo = findApplicationInfo(context, PackageManager.GET_META_DATA);
        if (appInfo != null && appInfo.metaData != null) {
            return appInfo.metaData.getBoolean(name, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Bundle.getString with a default value exists only from API 12, which this annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    static String getMetaDataString(Context context, String name, String defaultValue) {
        final ApplicationInfo appInfo = findApplicationInfo(context, PackageManager.GET_META_DATA);
        if (appInfo != null && appInfo.metaData != null) {
            return appInfo.metaData.getString(name, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns null instead of throwing when the package manager cannot find this app's own
     * package; additionalFlags such as GET_META_DATA decide which parts of ApplicationInfo are
     * filled.
     */
    static ApplicationInfo findApplicationInfo(Context context, int additionalFlags) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), additionalFlags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getResourceId(Context context, String name, String defType) {
        // Resources.getIdentifier returns 0 when no resource with that name and type exists in the
        // app's package.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * A String is parsed and any Number is widened: "3.5" gives 3.5 and Integer 2 gives 2.0. An
     * unparsable string is logged and gives null, as do null and every other type.
     */
    public static Double toDouble(Object value) {
        Double vDouble = null;

        try {
            if (value instanceof String) {
                vDouble = Double.valueOf((String)value);
            } else if (value instanceof Number) {
                vDouble = ((Number)value).doubleValue();
            }
        } catch (NumberFormatException e) {
            Logger.error("Failed to convert to Double. Value was:" + value);
        }

        return vDouble;
    }

    public static String toCompactTimestamp(String timestamp) {
        // Converts from the ISO form, with milliseconds and a literal Z, to the 17-digit compact
        // form; both are read and written in UTC.
        Date date = parseIsoTimestamp(timestamp);
        return createCompactDateFormat().format(date);
    }

    public static String formatIsoTimestamp(Date date) {
        return createIsoDateFormat().format(date);
    }

    /**
     * Threads come from NamedThreadFactory, so every task runs inside a wrapper that reports
     * Throwables.
     */
    static ExecutorService newNamedFixedThreadPool(int nThreads, String poolName) {
        return Executors.newFixedThreadPool(
                nThreads,
                new NamedThreadFactory(poolName)
        );
    }

    public static ExecutorService newNamedSingleThreadExecutor(String poolName) {
        return Executors.newSingleThreadExecutor(
                new NamedThreadFactory(poolName)
        );
    }

    /**
     * Delegates thread creation to the JDK default factory and adds only the pool-name prefix and
     * the catch-all wrapper.
     */
    private static class NamedThreadFactory implements ThreadFactory {

        final String poolName;
        final ThreadFactory defaultFactory;

        NamedThreadFactory(String name) {
            defaultFactory = Executors.defaultThreadFactory();
            poolName = name;
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            // make runnable safe before creating a thread.
            Runnable safeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Any Throwable, errors included, is caught and sent to ErrorReporter, so it
                    // never reaches the thread's uncaught-exception handler.
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        ErrorReporter.report("uncaught exception in ExecutorService", t);
                    }
                }
            };

            Thread thread = defaultFactory.newThread(safeRunnable);
            // For a pool named "upload" and a default name "pool-1-thread-1", the thread is named
            // "upload.pool-1-thread-1".
            thread.setName(poolName + "." + thread.getName());

            return thread;
        }
    }

    public static JSONObject readJson(InputStream stream) {
        JSONObject json;

        try {
            // The \A delimiter matches only at the start of input, so the whole stream normally
            // arrives as one token; the loop simply appends any further tokens.
            Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            StringBuffer buffer = new StringBuffer();
            while (scanner.hasNext()) {
                buffer.append(scanner.next());
            }
            scanner.close();
            // Empty or malformed content makes the JSONObject constructor throw; the exception is
            // logged at debug level and the method returns null.
            json = new JSONObject(buffer.toString());
        } catch (Exception e) {
            Logger.debug("failed to load JSON", e);
            return null;
        }

        return json;
    }

    static void setApplication(Application app) {
        synchronized (applicationLock) {
            application = app;
        }
    }

    @Nullable
    public static Application getApplication() {
        synchronized (applicationLock) {
            // Only a successful lookup is cached; after a failure, the next call tries again.
            if (application == null) {
                try {
                    // Reflection on android.app.ActivityThread: currentActivityThread is static,
                    // hence the null receiver, and getApplication is then invoked on the returned
                    // thread object. Any Throwable is logged and the method returns null.
                    final Class<?> activityThread = Class.forName("android.app.ActivityThread");
                    final Method currentActivityThread = activityThread.getMethod("currentActivityThread");
                    final Object thread = currentActivityThread.invoke(null);
                    final Method getApplication = activityThread.getMethod("getApplication");
                    application = (Application)getApplication.invoke(thread);
                } catch (final Throwable e) {
                    Log.e("Repro", "failed to get Application object.");
                }
            }
            return application;
        }
    }

    public static void deleteRecursively(final File fileOrDirectory) {
        if (fileOrDirectory == null) {
            ErrorReporter.report("target file should not be null");
            return;
        }
        if (!fileOrDirectory.exists()) {
            Logger.verbose("fileOrDirectory " + fileOrDirectory.getName() + " does not exist.");
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            final File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }

        // A failed delete is tried once more before it is reported; a null or missing target
        // returns earlier without deleting anything.
        if (fileOrDirectory.delete()) {
            Logger.verbose("Deleted: " + fileOrDirectory.getName());
        } else if (fileOrDirectory.delete()) {
            Logger.verbose("Deleted: " + fileOrDirectory.getName());
        } else {
            ErrorReporter.report("Failed to delete: " + fileOrDirectory.getName());
        }
    }

    public static void writeJson(JSONObject json, File writeTo, boolean markReadOnly) throws IOException {
        // try-with-resources closes the writer, flushing the data, before the file is marked
        // read-only.
        try (FileWriter fileWriter = new FileWriter(writeTo)) {
            fileWriter.write(json.toString());
        }

        if (markReadOnly) {
            boolean readOnlySet;
            synchronized (fileLock) {
                readOnlySet = writeTo.setReadOnly();
            }
            // Failing to set read-only only logs a warning; the written file stays and no
            // exception is thrown.
            if (!readOnlySet) {
                Logger.warn("could not set " + writeTo.getName() + "to read only");
            }
        }
    }

    /**
     * Rejects null, NaN and both infinities, logging a warning for each; any finite value passes.
     */
    public static boolean isValidDouble(Double doubleValue) {
        if (doubleValue == null) {
            Logger.warn("Passed Value was null");
            return false;
        }
        if (doubleValue.isNaN()) {
            Logger.warn("Passed Value was NaN");
            return false;
        }
        if (doubleValue.isInfinite()) {
            Logger.warn("Passed Value was Infinity.");
            return false;
        }

        return true;
    }

    public static boolean objectsEqual(Object o1, Object o2) {
        // Two nulls count as equal, and a null never equals a non-null.
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    public static String readStreamToString(InputStream stream) {
        // A null stream gives an empty string rather than an exception.
        if (stream == null) {
            return "";
        }
        StringBuffer readData = new StringBuffer();
        BufferedReader streamReader = null;
        String line = null;
        try {
            streamReader = new BufferedReader(new InputStreamReader(stream));
            // readLine strips line terminators, so "a\nb" comes back as "ab"; bytes are decoded
            // with the platform default charset. On an IOException, the text read so far is
            // returned.
            while ((line = streamReader.readLine()) != null) {
                readData.append(line);
            }
        } catch (IOException e) {
            Logger.error(e.getLocalizedMessage());
        }
        return readData.toString();
    }

    public static String formatCompactTimestamp(Date date) {
        return createCompactDateFormat().format(date);
    }

    public static int parseColor(String colorStr) {
        // Expects RRGGBBAA with alpha last, so "FF000080" gives red 255, green 0, blue 0 and alpha
        // 128, passed to Color.argb in alpha-first order. A non-hex pair makes parseInt throw
        // NumberFormatException.
        if (colorStr.length() != 8) {
            throw new NumberFormatException("The format of customization color should be 8 digits in hexadecimal.");
        }
        int r = Integer.parseInt(colorStr.substring(0, 2), 16);
        int g = Integer.parseInt(colorStr.substring(2, 4), 16);
        int b = Integer.parseInt(colorStr.substring(4, 6), 16);
        int a = Integer.parseInt(colorStr.substring(6, 8), 16);
        return Color.argb(a, r, g, b);
    }

    @Nullable
    public static Date parseCompactTimestamp(String timestamp) {
        // Returns null instead of throwing when the text does not match the pattern.
        try {
            return createCompactDateFormat().parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseIsoTimestamp(String timestamp) {
        try {
            return createIsoDateFormat().parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Each call builds a new formatter, so callers on different threads never share a
     * SimpleDateFormat, which is not thread-safe; Locale.US keeps the output in ASCII digits
     * whatever the device locale.
     */
    private static SimpleDateFormat createCompactDateFormat() {
        // Seventeen digits with no separators: year, month, day, hour, minute, second,
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    private static SimpleDateFormat createIsoDateFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    static List<File> listFilesRecursively(File root) {
        // listFiles returns null when root is not a directory or cannot be read, which yields an
        // empty list. Only regular files are collected; directories are descended into but never
        // added.
        final File[] files = root.listFiles();

        final List<File> allFiles = new ArrayList<File>();

        if (files == null) {
            return allFiles;
        }

        if (files.length == 0) {
            return allFiles;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                allFiles.addAll(listFilesRecursively(file));
            } else {
                allFiles.add(file);
            }
        }

        return allFiles;
    }

    /**
     * Points baseDir at io.repro.android inside the app's files directory and creates it if
     * missing. baseDir is reassigned on every call, and mkdir makes only this one level. Returns
     * false when no Application is available or creation fails.
     */
    static boolean ensureBaseDirectory() {
        Application app = getApplication();
        if (app == null) {
            ErrorReporter.report("app should not be null");
            return false;
        }
         /*
          * Initialize directory structures.
          */
        // Base Directory
        baseDir = new File(app.getFilesDir(), "io.repro.android");
        if (!baseDir.exists()) {
            if (!baseDir.mkdir()) {
                Logger.error("Failed to create base directory");
                return false;
            }
        }
        return true;
    }

    static boolean ensurePendingUploadDir() {
        synchronized (AppUtils.class) {
            // When baseDir does not exist, the method still returns true but leaves
            // pendingUploadDir unset, so getPendingUploadDir can still return null.
            if (baseDir.exists()) {
                // Upload directory
                File uploadDir = new File(baseDir.toString(), "pending_upload");
                if (!uploadDir.exists()) {
                    if (!uploadDir.mkdir()) {
                        Logger.error("Failed to create pending_upload directory");
                        return false;
                    }
                }
                setPendingUploadDir(uploadDir);
            }
            return true;
        }
    }

    static boolean ensurePendingRecoveryDir() {
        if (baseDir.exists()) {
            File recoveryDir = new File(baseDir.toString(), "pending_recovery");
            if (!recoveryDir.exists()) {
                if (!recoveryDir.mkdir()) {
                    Logger.error("Failed to create pending_recovery directory");
                    return false;
                }
            }
            // Cached through the synchronized setter; as with the upload directory, a missing
            // baseDir returns true without caching anything.
            setPendingRecoveryDir(recoveryDir);
        }
        return true;
    }

    static void setPendingUploadDir(File dir) {
        synchronized (AppUtils.class) {
            pendingUploadDir = dir;
        }
    }

    private static void setPendingRecoveryDir(File dir) {
        synchronized (AppUtils.class) {
            pendingRecoveryDir = dir;
        }
    }

    /**
     * firstInstallTime is in milliseconds since the epoch; null is returned when the app's own
     * package cannot be found.
     */
    static Date getInstallDate() {
        final Context context = getApplication();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Date(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.verbose("Failed to get install Date. error: ", e);
            return null;
        }
    }

    static File getCrashReportsDir() {
        // Unlike the pending directories, crash_reports and sessions are never created here; null
        // means the directory is absent.
        if (baseDir.exists()) {
            File crashReportsDir = new File(baseDir.toString(), "crash_reports");
            if (crashReportsDir.exists()) {
                return crashReportsDir;
            }
        }
        return null;
    }

    static File getSessionsDir() {
        if (baseDir.exists()) {
            File sessionsDir = new File(baseDir.toString(), "sessions");
            if (sessionsDir.exists()) {
                return sessionsDir;
            }
        }
        return null;
    }

    static String getLocaleString() {
        final Locale locale = Locale.getDefault();
        // Locale.toString gives forms such as "en_US".
        return (locale != null) ? locale.toString() : "";
    }

    @Nullable
    static Bundle getMetaData() {
        // Unlike the Context-based meta-data getters, this one returns the whole meta-data Bundle,
        // which is null when the manifest declares none.
        Application application = getApplication();
        if (application == null) {
            ErrorReporter.report("app should not be null");
            return null;
        }

        PackageManager packageManager = application.getPackageManager();
        Bundle bundle = null;
        try {
            bundle = packageManager.getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA
            ).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return bundle;
    }

    static ApplicationInfo getAppInfo() {
        Application app = getApplication();
        if (app == null) {
            ErrorReporter.report("app should not be null");
            return null;
        }
        return app.getApplicationInfo();
    }

    @Nullable
    static File getPendingUploadDir () {
        synchronized (AppUtils.class) {
            // Lazy recovery: if the directory was never set up, the base and upload directories
            // are created now; the result is still null if that fails.
            if (pendingUploadDir == null) {
                Logger.verbose("pending_upload doesn't exist for unknown reason. create it now to recover.");
                ensureBaseDirectory();
                ensurePendingUploadDir();
            }
            return pendingUploadDir;
        }
    }

    @Nullable
    static File getPendingRecoveryDir() {
        synchronized (AppUtils.class) {
            if (pendingRecoveryDir == null) {
                Logger.verbose("pending_recovery doesn't exist for unknown reason. create it now to recover.");
                ensureBaseDirectory();
                ensurePendingRecoveryDir();
            }
            return pendingRecoveryDir;
        }
    }

    @Nullable
    static File[] getPendingRecoveryChildren() {
        synchronized (AppUtils.class) {
            // Makes no recovery attempt, unlike getPendingRecoveryDir; returns null when the
            // directory is unset or no longer exists.
            if (pendingRecoveryDir == null || !pendingRecoveryDir.exists()) {
                return null;
            }
            // Only subdirectories are returned; plain files inside pending_recovery are filtered
            // out.
            return pendingRecoveryDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
        }
    }

    static boolean isFirstLaunch() {
        Application app = getApplication();
        SharedPreferences preferences = app.getSharedPreferences("io.repro.tracking", Context.MODE_PRIVATE);
        // Reads the same preferences file and key that markLaunched writes, so the result stays
        // true until markLaunched has run.
        return !preferences.getBoolean(haveLaunchedKey, false);
    }

    /**
     * This method checks if the install should be tracked.
     * - true  : if the launch flag is not set yet and the app was installed within the last week
     * - false : else
     * @return true if the launch flag is not set yet and the app was installed recently.
     */
    public static boolean shouldTrackInstall() {
        return isFirstLaunch() && isRecentInstall();
    }

    /**
     * This method checks if app is installed recently. (Ex. installed WEEK ago)
     * - true  : if install date is between 1 week ago and now
     * - false : else (caution: this include case where install date is late than now)
     * @return true if install date is between 1 week ago and now
     */
    static boolean isRecentInstall() {
        // A missing install date is reported and counts as not recent.
        final Date installDate = getInstallDate();
        if (installDate == null) {
            ErrorReporter.report("installDate should not be null");
            return false;
        }

        final Date now = new Date();

        // determine 1 week ago
        final long msPerWeek = 1000 * 60 * 60 * 24 * 7;
        long time = System.currentTimeMillis() - msPerWeek;
        final Date weekAgo = new Date(time);

        // return true, if install date is greater than 1 week ago && smaller than now
        return installDate.after(weekAgo) && installDate.before(now);
    }

    static void markLaunched() {
        Application app = getApplication();
        SharedPreferences preferences = app.getSharedPreferences("io.repro.tracking", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(haveLaunchedKey, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following isFirstLaunch already returns false.
        editor.apply();
    }
}
