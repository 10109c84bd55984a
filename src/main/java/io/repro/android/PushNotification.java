/*
 * Records push-notification opens and fetches the device push token. An opened notification ID
 * that is already known is ignored. Otherwise it is sent to EventTracker at once while the Session
 * is ACTIVE, or written to SharedPreferences with its open time when it is not;
 * restoreTrackedNotifications later replays those stored opens as pending events and empties the
 * store. IDs sent in the current session stay in trackedIds under LOCK until Session clears them.
 * Token fetching tries FirebaseMessaging through reflection first, then FirebaseInstanceId, and
 * reports the token asynchronously through TokenCallback.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public final class PushNotification {
    /**
     * Guards trackedIds only. The preference store uses its own monitor on
     * NotificationStore.class, and trackNotification serializes on PushNotification.class.
     */
    static final Object LOCK = new Object();
    /**
     * IDs already sent as push events during the current session, kept so a repeated open is not
     * sent twice. Emptied by clearTrackedIds when session data is cleared.
     */
    static ArrayList<String> trackedIds = new ArrayList<>();

    static {
        // Runs once when the class is first loaded, removing entries under the old key base so
        // only the V2 layout remains. Any exception inside is swallowed, so class loading does not
        // fail on it.
        NotificationStore.clearLegacyOpenedNotifications();
    }

    static void clearTrackedIds() {
        synchronized (LOCK) {
            trackedIds.clear();
        }
    }

    /**
     * Both the persisted store and the in-memory list are checked, so an ID stored while inactive,
     * or already sent this session, is dropped. Holding the PushNotification.class monitor makes
     * this mutually exclusive with the static synchronized restoreTrackedNotifications, so a store
     * write cannot interleave with a restore that clears the store.
     */
    public static void trackNotification(Context context, String notificationId) {
        synchronized (PushNotification.class) {
            if (context == null) {
                ErrorReporter.reportError("Failed to track notification: Context is null");

                return;
            }

            if (notificationId == null || notificationId.equals("")) {
                Logger.warn("Notification ID cannot be null or empty");

                return;
            }

            if (NotificationStore.containsOpenedNotification(context, notificationId) || isTrackedId(notificationId)) {
                return;
            }

            // Any state other than ACTIVE (INACTIVE, ACTIVATING or STOPPING) persists the open
            // with the current time, so it can be replayed once a session starts.
            if (Session.getState() != Session.SessionState.ACTIVE) {
                NotificationStore.storeOpenedNotification(context, new TrackedNotification(notificationId, new Date()));
            } else {
                EventTracker.trackPushNotification(notificationId);

                // Marked only after sending, so the next identical call returns early at the
                // duplicate check.
                addTrackedId(notificationId);
            }
        }
    }

    /**
     * If neither library is present the callback is never called. Otherwise it is called later
     * from a task listener, and only on success.
     */
    static void fetchPushToken(final TokenCallback callback) {
        if (isFirebaseMessagingAvailable()) {
            Logger.info("FirebaseMessaging found");
            fetchFirebaseMessagingToken(callback);
        } else if (isFirebaseInstanceIdAvailable()) {
            Logger.info("FirebaseInstanceId found");
            fetchFirebaseInstanceIdToken(callback);
        } else {
            Logger.warn("FirebaseMessaging & FirebaseInstanceId libraries both not found");
        }
    }

    private static void addTrackedId(@NonNull String trackedId) {
        synchronized (LOCK) {
            trackedIds.add(trackedId);
        }
    }

    /**
     * Returns true whenever the state can't be determined. API 18 and lower always report enabled,
     * since AppOpsManager exists only from API 19. API 19 to 23 query the notification app-op
     * through reflection. API 24 and up use NotificationManager.areNotificationsEnabled, available
     * from that level.
     */
    static boolean arePushNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;
            try {
                Class args[] = new Class[]{Integer.TYPE, Integer.TYPE, String.class};

                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                // checkOpNoThrow(int, int, String) and OP_POST_NOTIFICATION are not public SDK
                // members, so they are looked up by name.
                Method method = appOpsClass.getMethod("checkOpNoThrow", args);
                Field field = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so the object passed to get is ignored.
                int value = (Integer) field.get(Integer.class);
                Integer result = (Integer) method.invoke(appOpsManager, value, uid, packageName);
                // A mode of 0 is AppOpsManager.MODE_ALLOWED; any other mode counts as disabled.
                return result == 0;
            } catch (Throwable e) {
                return true;
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
    }

    /**
     * Fallback through the instance-ID API. A missing getInstanceId surfaces as NoSuchMethodError
     * at call time; it is caught so the fetch just ends without calling the callback.
     */
    private static void fetchFirebaseInstanceIdToken(final TokenCallback callback) {
        final Task<InstanceIdResult> task;
        try {
            final FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            if (instance == null) {
                Logger.warn("FirebaseInstanceId Instance is null.");

                return;
            }

            task = instance.getInstanceId();
        } catch (NoSuchMethodError e) {
            Logger.warn("Method getInstanceId() not found. Using older versions of 'FirebaseInstanceId'?");

            return;
        }

        // Runs when the task completes. A failure or a null result only logs, so the callback is
        // never called for a failure.
        task.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Logger.error("getInstanceId failed", task.getException());
                    return;
                }

                final InstanceIdResult result = task.getResult();
                if (result == null) {
                    Logger.error("InstanceIdResult is null");

                    return;
                }

                final String token = result.getToken();

                Logger.debug("Successfully acquired push token with FirebaseInstanceId library link legacy method");

                callback.onToken(token);
            }
        });
    }

    /**
     * Checks only that the class loads, not that getInstanceId exists; the NoSuchMethodError catch
     * in the fetch covers that case.
     */
    private static boolean isFirebaseInstanceIdAvailable() {
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean isTrackedId(@NonNull String trackedId) {
        synchronized (LOCK) {
            return trackedIds.contains(trackedId);
        }
    }

    /**
     * Reaches FirebaseMessaging.getInstance().getToken() entirely through reflection, so this
     * class compiles and loads without that library present. Each failure kind is logged
     * separately and ends the fetch without calling the callback.
     */
    private static void fetchFirebaseMessagingToken(final TokenCallback callback) {
        Task<String> task;
        try {
            @SuppressWarnings("unchecked") final Class<?> firebaseMessagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            final Method getInstanceMethod = firebaseMessagingClass.getMethod("getInstance");
            final Method getTokenMethod = firebaseMessagingClass.getMethod("getToken");
            final Object instance = getInstanceMethod.invoke(null);

            if (instance == null) {
                Logger.warn("FirebaseMessaging.getInstance() was null when accessing via reflection.");
                return;
            }

            final Object tokenTask = getTokenMethod.invoke(instance);
            // instanceof is false for null, so a null return is rejected here too.
            if (!(tokenTask instanceof Task)) {
                Logger.warn("FirebaseMessaging.getInstance().getToken() was not Task<String> when accessing via reflection.");
                return;
            }


            @SuppressWarnings("unchecked")
            final Task<String> cast = (Task<String>) tokenTask;
            task = cast;
        } catch (ClassNotFoundException e) {
            Logger.warn("com.google.firebase.messaging.FirebaseMessaging not found at runtime");

            return;
        } catch (NoSuchMethodException e) {
            Logger.warn("Method not found on FirebaseMessaging reflection: " + e);

            return;
        } catch (IllegalAccessException e) {
            Logger.warn("IllegalAccessException while accessing FirebaseMessaging via reflection: " + e);

            return;
        } catch (IllegalArgumentException e) {
            Logger.warn("IllegalArgumentException while accessing FirebaseMessaging via reflection: " + e);

            return;
        } catch (InvocationTargetException e) {
            Logger.warn("InvocationTargetException while accessing FirebaseMessaging via reflection: " + e);

            return;
        } catch (Throwable e) {
            Logger.warn("Throwable catched while accessing FirebaseMessaging via reflection: " + e);

            return;
        }

        task.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Logger.error("FirebaseMessaging.getInstance().getToken() task failed: " + task.getException());
                    return;
                }

                final String token = task.getResult();
                // isInstance is false for null, so this rejects a null token as well as a wrong
                // type.
                if (!String.class.isInstance(token)) {
                    Logger.error("FirebaseMessaging.getInstance().getToken() result is null or not a string type");

                    return;
                }

                Logger.debug("Successfully acquired push token with FirebaseMessaging reflection method");

                callback.onToken(token);
            }
        });
    }

    /**
     * getMethod throws NoSuchMethodException rather than returning null, so reaching the
     * comparison already means the method exists. The catch turns a missing class or method into
     * false.
     */
    private static boolean isFirebaseMessagingAvailable() {
        try {
            final Class<?> firebaseMessagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            return firebaseMessagingClass.getMethod("getToken") != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Holds the same PushNotification.class monitor as trackNotification. Each valid stored open
     * is replayed with its original open time and added to trackedIds, so a later open of the same
     * ID in this session is ignored. The whole store is then cleared, including entries skipped as
     * invalid. When no Application is available it returns early and the store is kept.
     */
    static synchronized void restoreTrackedNotifications() {
        final Application application = AppUtils.getApplication();
        if (application == null) {
            Logger.debug("PushNotification: failed to get context");

            return;
        }

        for (final TrackedNotification trackedNotification : NotificationStore.loadOpenedNotifications(application)) {
            final String trackedNotificationId = trackedNotification.getNotificationId();
            final Date trackedAt = trackedNotification.getTrackedAt();
            // A second guard, since loadOpenedNotifications already skips empty IDs and
            // unparseable times.
            if (trackedNotificationId == null || trackedNotificationId.isEmpty() || trackedAt == null) {
                Logger.debug("PushNotification: value is null or empty.");
                continue;
            }

            EventTracker.trackPendingPushNotification(trackedNotificationId, trackedAt);
            addTrackedId(trackedNotificationId);
        }

        NotificationStore.clearOpenedNotifications(application);
    }

    interface TokenCallback {
        void onToken(String token);
    }

    /**
     * Immutable pair of a notification ID and the time it was opened.
     */
    private static final class TrackedNotification {
        private final String notificationId;
        private final Date trackedAt;

        TrackedNotification(String notificationId, Date trackedAt) {
            this.notificationId = notificationId;
            this.trackedAt = trackedAt;
        }

        String getNotificationId() {
            return notificationId;
        }

        Date getTrackedAt() {
            return trackedAt;
        }
    }

    /**
     * Persists opened notifications in the default SharedPreferences as an indexed list. A count
     * is kept under '<base>.count' and, for each index i below it, '<base>[i].id' and
     * '<base>[i].tracked_at'. Entries are appended one at a time and only ever removed all at
     * once.
     */
    @SuppressLint("CommitPrefEdits")
    private static class NotificationStore {
        private static final String OPENED_NOTIFICATION_KEY_BASE =
                "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE";
        private static final String OPENED_NOTIFICATION_KEY_BASE_V2 =
                "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE_V2";

        private static String countKey(String keyBase) {
            // Locale.US keeps the generated key text the same whatever the device locale is.
            return String.format(Locale.US, "%s.count", keyBase);
        }

        private static String notificationIdKey(String keyBase, int index) {
            // Locale.US makes %d emit ASCII digits, so an index always maps to the same key. For
            // example, index 3 gives '<base>[3].id'.
            return String.format(Locale.US, "%s[%d].id", keyBase, index);
        }

        private static String trackedAtKey(String keyBase, int index) {
            return String.format(Locale.US, "%s[%d].tracked_at", keyBase, index);
        }

        /**
         * Appends at index count and increments the count. With 2 entries stored, the new one goes
         * to [2] and the count becomes 3. commit writes synchronously, so a following load sees
         * the entry. If an exception occurs it is swallowed and the open is not stored.
         */
        static void storeOpenedNotification(Context context, TrackedNotification trackedNotification) {
            synchronized (NotificationStore.class) {
                try {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor editor = prefs.edit();
                    // A missing count means an empty store, so the first entry gets index 0.
                    final int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                    editor.putInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), count + 1);
                    editor.putString(
                            notificationIdKey(OPENED_NOTIFICATION_KEY_BASE_V2, count),
                            trackedNotification.getNotificationId());
                    editor.putString(
                            trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, count),
                            AppUtils.formatCompactTimestamp(trackedNotification.getTrackedAt()));
                    editor.commit();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * static synchronized locks NotificationStore.class, the same monitor the other methods
         * hold, and they call it re-entrantly. Entries with a missing ID or time, or a time that
         * doesn't parse, are skipped without renumbering. An exception returns whatever was read
         * so far.
         */
        static synchronized ArrayList<TrackedNotification> loadOpenedNotifications(Context context) {
            final ArrayList<TrackedNotification> trackedNotifications = new ArrayList<>();
            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                for (int i = 0; i < count; i++) {
                    final String notificationId = prefs.getString(
                            notificationIdKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    final String trackedAtCompactFormat = prefs.getString(
                            trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    if (notificationId.isEmpty() || trackedAtCompactFormat.isEmpty()) {
                        continue;
                    }

                    final Date trackedAt = AppUtils.parseCompactTimestamp(trackedAtCompactFormat);
                    if (trackedAt == null) {
                        continue;
                    }

                    trackedNotifications.add(new TrackedNotification(notificationId, trackedAt));
                }
            } catch (Exception ignored) {
            }

            return trackedNotifications;
        }

        /**
         * Removes each indexed entry below the stored count and then the count itself in one
         * commit, so the next append starts at index 0 again.
         */
        static void clearOpenedNotifications(Context context) {
            synchronized (NotificationStore.class) {
                try {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor editor = prefs.edit();
                    final int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                    for (int i = 0; i < count; i++) {
                        editor.remove(notificationIdKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                        editor.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                    }

                    editor.remove(countKey(OPENED_NOTIFICATION_KEY_BASE_V2));
                    editor.commit();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Loads and scans the full stored list on each call, so cost grows with the number of
         * stored opens. An exception is swallowed and reported as not found.
         */
        static boolean containsOpenedNotification(Context context, String notificationId) {
            synchronized (NotificationStore.class) {
                try {
                    for (TrackedNotification trackedNotification : loadOpenedNotifications(context)) {
                        if (notificationId.equals(trackedNotification.getNotificationId())) {
                            return true;
                        }
                    }

                } catch (Exception ignored) {
                }

                return false;
            }
        }

        // Removes the notifications stored under the legacy key base.
        static void clearLegacyOpenedNotifications() {
            // Takes the Context from AppUtils.getApplication because the static initializer passes
            // none. apply writes in the background, and nothing in this class reads the legacy
            // keys afterwards.
            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication());
                final SharedPreferences.Editor editor = prefs.edit();
                final int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE), 0);
                for (int i = 0; i < count; i++) {
                    editor.remove(notificationIdKey(OPENED_NOTIFICATION_KEY_BASE, i));
                    editor.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE, i));
                }

                editor.remove(countKey(OPENED_NOTIFICATION_KEY_BASE));
                editor.apply();
            } catch (Exception ignored) {
            }
        }
    }
}
