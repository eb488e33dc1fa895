/*
 * Keeps four platform-describing strings in static fields: one call fills them from a map and
 * getters read them back. Each value is looked up under its key constant; a missing key, a null
 * map or a non-String value leaves that field null. Each call to setPlatformSpecificRuntimeValues
 * overwrites all four fields, replacing earlier values with null where lookups fail.
 */
package io.repro.android;

import java.util.Map;

public class SubSDKUtils {
    public static String SUB_SDK_PLATFORM_NAME_KEY = "sub_sdk_platform";
    public static String SUB_SDK_PLATFORM_VERSION_KEY = "sub_sdk_platform_version";
    public static String SUB_SDK_RUNTIME_VERSION_KEY = "sub_sdk_runtime_version";
    public static String SUB_SDK_BRIDGE_VERSION_KEY = "sub_sdk_bridge_version";

    private static String sPlatform;
    private static String sPlatformVersion;
    private static String sRuntimeVersion;
    private static String sBridgeVersion;

    public static void setPlatformSpecificRuntimeValues(Map<String, Object> platformSpecificRuntimeValues) {
        sPlatform = SubSDKUtils.getStringSafely(platformSpecificRuntimeValues, SubSDKUtils.SUB_SDK_PLATFORM_NAME_KEY);
        sPlatformVersion = SubSDKUtils.getStringSafely(platformSpecificRuntimeValues, SubSDKUtils.SUB_SDK_PLATFORM_VERSION_KEY);
        sRuntimeVersion = SubSDKUtils.getStringSafely(platformSpecificRuntimeValues, SubSDKUtils.SUB_SDK_RUNTIME_VERSION_KEY);
        sBridgeVersion = SubSDKUtils.getStringSafely(platformSpecificRuntimeValues, SubSDKUtils.SUB_SDK_BRIDGE_VERSION_KEY);
    }

    /**
     * Turns lookup failures into null instead of exceptions. A null map throws
     * NullPointerException, and a value such as Integer 5 throws ClassCastException; both are
     * logged at debug level before returning null.
     */
    private static String getStringSafely(Map<String, Object> map, String key) {
        try {
            Object value = map.get(key);
            return value == null ? null : (String) value;
        } catch (NullPointerException e) {
            Log.d("setPlatformSpecificRuntimeValues: a null key has received");
            return null;
        } catch (ClassCastException e) {
            Log.d("setPlatformSpecificRuntimeValues: Failed to cast the value for key: " + key);
            return null;
        }
    }

    /**
     * Each getter returns null until setPlatformSpecificRuntimeValues has run.
     */
    public static String getPlatform() {return sPlatform;}
    public static String getPlatformVersion() {return sPlatformVersion;}
    public static String getRuntimeVersion() {return sRuntimeVersion;}
    public static String getBridgeVersion() {return sBridgeVersion;}
}
