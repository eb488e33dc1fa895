/*
 * Checks that BadgeModule.clearBadge, reached through the application's React Native host, removes
 * every active notification. It posts two notifications on one channel, confirms both are active,
 * clears, and expects none left.
 */
package com.fenveren;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeModuleTest {

    @Test
    public void clearBadgeCancelsEveryNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created first so that the builder below names a channel that exists.
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        for (int id = 1; id <= 2; id++) {
            // Ids 1 and 2 differ, so the second post adds a notification instead of replacing the
            // first.
            manager.notify(id, new Notification.Builder(app, "news").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("news " + id).build());
        }
        assertEquals(2, manager.getActiveNotifications().length);

        // Relies on the test application being a ReactApplication and on the module being found
        // under the key "BadgeModule".
        BadgeModule module = (BadgeModule) ((ReactApplication) app).getReactNativeHost()
                .createNativeModules(new ReactApplicationContext(app)).get("BadgeModule");
        module.clearBadge();

        assertEquals(0, manager.getActiveNotifications().length);
    }
}
