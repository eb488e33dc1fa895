/*
 * Reads the secure Android ID through the application's content resolver, returning an empty
 * string after a soft assertion when null.
 */
package io.repro.android;

import android.provider.Settings;

final class AndroidID {
    static String get() {
        String androidID = Settings.Secure.getString(Utils.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null) {
            Assert.assertFailed("androidID should not be null");
            androidID = "";
        }
        return androidID;
    }
}
