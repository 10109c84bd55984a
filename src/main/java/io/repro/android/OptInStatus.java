/*
 * Decides whether the end user is opted in: a choice stored in SharedPreferences wins, and without
 * one the manifest metadata default is used, which is true when the key is missing or not a
 * boolean. setOptedIn stores the new value and reacts only to a real change. Opting in resets the
 * logger and restarts with the current token; opting out disables remote config and deletes the
 * session directory. Both sources are loaded lazily once and then cached in memory.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * エンドユーザーのopt-in/outステータスを取り扱います
 */
public final class OptInStatus {

    private static StoredOptInStatus stored = new StoredOptInStatus();
    private static OptInDefault defaults = new OptInDefault();

    private static void onOptedIn() {
        Logger.info("OptInStatus: OPTOUT -> OPTIN");
        Logger.reset();
        Repro.restart(ConfigManager.getToken());
    }

    static void setOptedIn(boolean optin) {
        // Uses the same monitor as the static synchronized isOptedIn, so reading, storing and
        // notifying form one step for readers.
        synchronized (OptInStatus.class) {

            // Read before storing so the old and new values can be compared; setting the same
            // value again triggers neither hook.
            boolean current = isOptedIn();

            stored.setOptedIn(optin);

            if (!current && optin) {
                onOptedIn();
            } else if (current && !optin) {
                onOptedOut();
            }
        }
    }

    private static void onOptedOut() {
        Logger.info("OptInStatus: OPTIN -> OPTOUT");

        ConfigManager.remoteConfig.set(Boolean.FALSE);

        // Clears the reference after deleting so no later write targets the removed directory.
        if (Session.getSessionDir() != null) {
            AppUtils.deleteRecursively(Session.getSessionDir());
            Session.setSessionDir(null);
        }
    }

    public static synchronized boolean isOptedIn() {
        if (stored.getOptedIn() != null) {
            return stored.getOptedIn();
        } else {
            return defaults.getDefaultOptIn();
        }
    }

    static class StoredOptInStatus {
        private boolean loaded = false;
        private Boolean optedIn = null;

        private void loadFromPrefs() {
            SharedPreferences pref = AppUtils.getApplication().getSharedPreferences("io.repro.android.OptInStatus", Context.MODE_PRIVATE);
            // Null when the key is absent, which keeps "never chosen" apart from false; the
            // default passed to getBoolean never applies because contains is checked first.
            optedIn = pref.contains("OptedIn") ? pref.getBoolean("OptedIn", true) : null;
            loaded = true;
        }

        private void saveToPrefs() {
            SharedPreferences pref = AppUtils.getApplication().getSharedPreferences("io.repro.android.OptInStatus", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // optedIn is never null here because setOptedIn always passes a primitive.
            editor.putBoolean("OptedIn", optedIn);
            editor.apply();
            // Marks the value as loaded so getOptedIn returns the in-memory value instead of
            // reading prefs that apply may not have written yet.
            loaded = true;
        }

        Boolean getOptedIn() {
            if (!loaded) {
                loadFromPrefs();
            }
            return optedIn;
        }

        void setOptedIn(boolean optedIn) {
            this.optedIn = optedIn;
            saveToPrefs();
        }
    }

    static class OptInDefault {
        private boolean loaded = false;
        private boolean defaultOptIn = false;

        private void loadMetadata() {
            Bundle meta = AppUtils.getMetaData();
            // Metadata false gives false; a non-boolean value such as a string logs a warning and
            // gives true; a missing key gives true.
            if (meta != null && meta.containsKey("io.repro.android.EndUserOptInDefault")) {
                Object defaultOptInValue = meta.get("io.repro.android.EndUserOptInDefault");
                if (defaultOptInValue instanceof Boolean) {
                    defaultOptIn = (Boolean) defaultOptInValue;
                } else {
                    Logger.warn("metadata 'io.repro.android.EndUserOptInDefault' must be boolean type.");
                    defaultOptIn = true;
                }
            } else {
                // metadata not found
                defaultOptIn = true;
            }
            loaded = true;
        }

        boolean getDefaultOptIn() {
            if (!loaded) {
                loadMetadata();
            }
            return defaultOptIn;
        }
    }
}
