/*
 * Builds the JSON user profile that HTML in-app messages read through a JavaScript bridge.
 * buildUserProfile takes the session info and moves its time zone and locale keys into a device
 * info object. It then combines these with the user ID and the optional recommendation JSON.
 * UserProfileJsBridge calls it on every getValues call and returns the string form.
 */
package io.repro.android;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileBuilder {
    /**
     * Turns empty strings into null. org.json's put with a null value removes the key, so empty
     * values are left out of the output rather than written as "".
     */
    private static String nullIfEmpty(String s) {
        if ("".equals(s)) {
            return null;
        } else {
            return s;
        }
    }

    public static JSONObject buildUserProfile(String silverEggRecommendations) {
        final JSONObject userInfo = Session.getSessionInfo().toJson();
        final String timezone = userInfo.optString("___repro___time_zone");
        final String locale = userInfo.optString("___repro___locale");
        // Removed so these values appear only under the device info.
        userInfo.remove("___repro___time_zone");
        userInfo.remove("___repro___locale");

        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("os_version", nullIfEmpty(ConfigManager.osVersion));
            deviceInfo.put("os_name", "android");
            deviceInfo.put("device_name", nullIfEmpty(ConfigManager.deviceInfo));
            deviceInfo.put("ip_address", nullIfEmpty(ConfigManager.settings.getIpAddress()));
            deviceInfo.put("locale", nullIfEmpty(locale));
            deviceInfo.put("timezone", nullIfEmpty(timezone));
            deviceInfo.put("idfv", nullIfEmpty(Repro.getDeviceID()));
            deviceInfo.put("idfa", nullIfEmpty(ConfigManager.getDeviceToken()));
            deviceInfo.put("push_enabled",
                    PushNotification.arePushNotificationsEnabled(AppUtils.getApplication()));

            JSONObject root = new JSONObject();
            root.put("__repro_user_id", nullIfEmpty(ConfigManager.getUserId()));
            root.put("__repro_user_profile", userInfo);
            root.put("__repro_device_info", deviceInfo);
            if (silverEggRecommendations != null) {
                // The recommendation text must parse as a JSON object; otherwise the JSONException
                // is caught, logged, and the method returns null.
                root.put("__silver_egg_recommendations", new JSONObject(silverEggRecommendations));
            }
            return root;
        } catch (JSONException e) {
            Logger.info("Failed to dump user profiles or device information.", e);
        }

        return null;
    }

    /**
     * A utility to build user information in JSON format at JavaScript, HTML in-app messages.
     */
    public static class UserProfileJsBridge {
        private final String recommendationsJson;

        public UserProfileJsBridge(String recommendationsJson) {
            this.recommendationsJson = recommendationsJson;
        }

        /**
         * Exposed to page JavaScript. It builds fresh data on every call and returns null when
         * building failed.
         */
        @JavascriptInterface
        public String getValues() {
            JSONObject profile = UserProfileBuilder.buildUserProfile(recommendationsJson);
            if (profile == null) {
                return null;
            }
            return profile.toString();
        }
    }
}
