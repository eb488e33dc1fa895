/*
 * Builds the JSON snapshot of user and device data given to HTML in-app message scripts, and
 * exposes it to page JavaScript through an interface object. output reads the key-value user
 * profile and moves its time zone and locale entries into a device-info object. It then adds the
 * user ID and, when given, the Silver Egg recommendations.
 */
package io.repro.android;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptIntegrator {
    public static final String JAVASCRIPT_INTEGRATION_VARIABLE_NAME = "__repro_native_interface";

    private static final String USER_DATA_REPRO_USER_ID = "__repro_user_id";
    private static final String USER_DATA_REPRO_USER_PROFILE = "__repro_user_profile";
    private static final String USER_DATA_REPRO_DEVICE_INFO = "__repro_device_info";
    private static final String SILVER_EGG_RECOMMENDATIONS = "__silver_egg_recommendations";

    /**
     * Returns null when any step throws JSONException, including Silver Egg text that is not a
     * JSON object, so the page gets no partial data.
     */
    public static JSONObject output(String silverEggJson) {
        JSONObject userProfile = Session.getUser().dumpKeyValueStyleUserProfile();
        String timeZone = userProfile.optString("___repro___time_zone");
        String locale = userProfile.optString("___repro___locale");
        // Removed so these internal keys appear only under device info.
        userProfile.remove("___repro___time_zone");
        userProfile.remove("___repro___locale");

        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("os_version", emptyToNull(Config.osVersion));
            deviceInfo.put("os_name", "android");
            deviceInfo.put("device_name", emptyToNull(Config.device));
            deviceInfo.put("locale", emptyToNull(locale));
            deviceInfo.put("timezone", emptyToNull(timeZone));
            deviceInfo.put("idfv", emptyToNull(Repro.getDeviceID()));
            deviceInfo.put("idfa", emptyToNull(Config.getAAID()));
            deviceInfo.put("push_enabled", PushNotification.areNotificationsEnabled(Utils.getApplication()));

            JSONObject output = new JSONObject();
            output.put(USER_DATA_REPRO_USER_ID, emptyToNull(Config.getUserID()));
            output.put(USER_DATA_REPRO_USER_PROFILE, userProfile);
            output.put(USER_DATA_REPRO_DEVICE_INFO, deviceInfo);

            if (silverEggJson != null) {
                output.put(SILVER_EGG_RECOMMENDATIONS, new JSONObject(silverEggJson));
            }
            return output;
        } catch (JSONException e) {
            Log.d("Failed to dump user profiles or device information.", e);
        }
        return null;
    }

    /**
     * Empty strings become null, so JSONObject.put drops the key instead of storing an empty
     * value.
     */
    private static String emptyToNull(String str) {
        if ("".equals(str)) {
            return null;
        }
        return str;
    }

    public static class InAppJavaScriptInterface {
        private final String mSilverEggJson;

        public InAppJavaScriptInterface(String silverEggJson) {
            mSilverEggJson = silverEggJson;
        }

        @JavascriptInterface
        public String getValues() {
            // The snapshot is rebuilt on each call, so the page sees the current profile rather
            // than one taken at construction.
            JSONObject values = JavaScriptIntegrator.output(mSilverEggJson);
            if (values != null) {
                return values.toString();
            }
            return null;
        }
    }
}
