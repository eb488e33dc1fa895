/*
 * Exposes a React Native module named "BadgeModule" whose single JavaScript-callable method,
 * clearBadge, cancels this app's posted notifications and then removes the launcher icon badge
 * count through ShortcutBadger.
 */
package com.fenveren;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeModule extends ReactContextBaseJavaModule {
  public BadgeModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "BadgeModule";
  }

  @ReactMethod
  public void clearBadge() {
    ReactApplicationContext context = getReactApplicationContext();
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The system service lookup may return null, so that case skips cancelling and still clears
    // the badge.
    if (notificationManager != null) {
      notificationManager.cancelAll();
    }

    boolean success = ShortcutBadger.removeCount(context);
    // Removal can fail on unsupported launchers, so the result is logged rather than thrown.
    Log.d("BadgeModule", "Badge cleared: " + success);
  }
}
