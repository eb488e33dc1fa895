/*
 * Obtains the device's FCM push token and records push-open events for the tracker.
 * getPushRegistrationId chooses between a reflective FirebaseMessaging path and a directly linked
 * FirebaseInstanceId path, and hands the token to a Callback once the Firebase task completes.
 * trackNotificationOpened reports an open right away while the Session is ACTIVE; otherwise it
 * saves the ID and open time to SharedPreferences through PersistentStore.
 * trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved later replays those saved opens
 * and empties the store. An in-memory ID list, together with the persisted entries, keeps the same
 * ID from being reported twice in a process.
 */
package io.repro.android;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Registers the push token and tracks push open events internally.
 * Normally Repro's default push integration is enough and this class does not have to be used directly.
 */
public final class PushNotification {

    static {
        // Remove the obsolete V1 store.
        PersistentStore.removeV1PersistentStore();
    }

    /**
     * Starts from true, so any failed lookup reports notifications as enabled. Up to API 23 the
     * post-notification app-op is read through AppOpsManager; from API 24 on, NotificationManager
     * is asked directly.
     */
    @SuppressWarnings({"deprecation"})
    static boolean areNotificationsEnabled(Context context) {
        boolean enabledNotification = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Up to API 23, ask AppOpsManager via reflection whether posting notifications is allowed.
            AppOpsManager appops = (AppOpsManager)
                    context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {

                // The int-op overload of checkOpNoThrow and the OP_POST_NOTIFICATION constant are
                // resolved by name at runtime. Any failure lands in the Throwable catch below and
                // leaves the result at true.
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is a static field, so Field.get ignores its argument; the
                // Integer.class passed here only fills that slot.
                int value = (Integer) opPostNotificationValue.get(Integer.class);

                int state = ((Integer) checkOpNoThrow.invoke(appops, value, uid, pkg));

                // Every mode other than MODE_ALLOWED, for example MODE_IGNORED or MODE_ERRORED,
                // yields false.
                enabledNotification = (state == AppOpsManager.MODE_ALLOWED);

            } catch (Throwable e) {
                // Assume enabled if the lookup fails.
            }

        } else {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            enabledNotification = notificationManager.areNotificationsEnabled();
        }

        return enabledNotification;
    }

    /**
     * Get Push registration ID (FCM token) asynchronously, and pass it to the callback.
     * @param callback a callback block got a valid token.
     */
    static void getPushRegistrationId(final Callback callback) {
        // FirebaseMessaging is tried first, and only when it exposes getToken();
        // FirebaseInstanceId is the fallback. If neither is present, only a warning is logged and
        // the callback is never invoked.
        if(isFirebaseMessagingAvailableAndHasGetToken()){
            Log.d("FirebaseMessaging found");
            getPushRegistrationId_UsingFirebaseMessaging(callback);
        }else if(isFirebaseInstanceIdAvailable()){
            Log.d("FirebaseInstanceId found");
            getPushRegistrationId_UsingFirebaseInstanceId(callback);
        }else{
            Log.w("FirebaseMessaging & FirebaseInstanceId libraries both not found");
        }
    }

    /**
     * All access to FirebaseMessaging goes through reflection, so the class is only resolved at
     * runtime. Every lookup or invocation failure logs a warning and returns without calling the
     * callback. The callback runs only from the task listener, after a successful result.
     */
    private static void getPushRegistrationId_UsingFirebaseMessaging(final Callback callback) {

        final Task<String> taskGetToken;

        // On reflection, get Token(String) from Object via Task via FirebaseMessaging.getInstance().
        // (This corresponds `FirebaseMessaging.getInstance().getToken()`)
        try {

            final Class classFirebaseMessaging = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            final Method methodGetInstance = classFirebaseMessaging.getMethod("getInstance");
            final Method methodGetToken = classFirebaseMessaging.getMethod("getToken");

            // getInstance is static, so the reflective call passes null as the receiver.
            final Object objectFirebaseMessaging = methodGetInstance.invoke(null);
            if(objectFirebaseMessaging == null){
                Log.w("FirebaseMessaging.getInstance() was null when accessing via reflection.");
                return;
            }

            final Object objectTaskGetToken = methodGetToken.invoke(objectFirebaseMessaging);

            // The instanceof check guards the unchecked cast to Task<String>. A non-Task result
            // ends the attempt instead of throwing ClassCastException.
            if(!(objectTaskGetToken instanceof Task)){
                Log.w("FirebaseMessaging.getInstance().getToken() was not Task<String> when accessing via reflection.");
                return;
            }else{
                // cast Task<String>
                taskGetToken = (Task<String>) objectTaskGetToken;
            }

        } catch (ClassNotFoundException e) {
            Log.w("com.google.firebase.messaging.FirebaseMessaging not found at runtime");
            return;
        } catch (NoSuchMethodException e) {
            Log.w("Method not found on FirebaseMessaging reflection: "+e);
            return;
        } catch (IllegalAccessException e) {
            Log.w("IllegalAccessException while accessing FirebaseMessaging via reflection: "+e);
            return;
        } catch (IllegalArgumentException e) {
            Log.w("IllegalArgumentException while accessing FirebaseMessaging via reflection: "+e);
            return;
        } catch (InvocationTargetException e) {
            Log.w("InvocationTargetException while accessing FirebaseMessaging via reflection: "+e);
            return;
        } catch (Throwable e) {
            Log.w("Throwable catched while accessing FirebaseMessaging via reflection: "+e);
            return;
        }

        // Acquiring process.
        taskGetToken.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(final Task<String> task) {

                if(!task.isSuccessful()) {
                    Log.e("FirebaseMessaging.getInstance().getToken() task failed: "+task.getException());
                    return;
                }

                final Class<String> tokenClass = String.class;
                String token = task.getResult();
                // Class.isInstance returns false for null, so a null result also falls into the
                // error branch rather than reaching the callback.
                if(tokenClass.isInstance(token)) {
                    Log.v("Successfully acquired push token with FirebaseMessaging reflection method");
                    callback.didRegistered(token);
                } else {
                    Log.e("FirebaseMessaging.getInstance().getToken() result is null or not a string type");
                }
            }
        });
    }

    /**
     * Unlike the FirebaseMessaging path, this one calls FirebaseInstanceId directly. A linked
     * library that lacks getInstanceId() surfaces as NoSuchMethodError, which is caught here. Only
     * successful, non-null InstanceIdResult values reach the callback.
     */
    private static void getPushRegistrationId_UsingFirebaseInstanceId(final Callback callback) {

        final Task<InstanceIdResult> taskGetInstanceId;

        // This corresponds `FirebaseInstanceId.getInstance().getInstanceId()`

        try {

            final FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

            if(instance == null){
                Log.w("FirebaseInstanceId Instance is null.");
                return;
            }

            taskGetInstanceId = instance.getInstanceId();

        } catch (NoSuchMethodError e) {
            Log.w("Method getInstanceId() not found. Using older versions of 'FirebaseInstanceId'?");
            return;
        }

        taskGetInstanceId.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(final Task<InstanceIdResult> task) {

                if (!task.isSuccessful()) {
                    Log.e("getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID tokenStr
                final InstanceIdResult result = task.getResult();

                if (result == null) {
                    Log.e("InstanceIdResult is null");
                    return;
                }

                final String tokenStr = result.getToken();
                Log.v("Successfully acquired push token with FirebaseInstanceId library link legacy method");
                callback.didRegistered(tokenStr);
            }
        });
    }

    /**
     * Ignores a null context or an empty ID. An ID counts as already handled when it is either
     * waiting in PersistentStore or recorded in the in-memory list. Otherwise it is reported now
     * while the session is ACTIVE, or saved with the current time for a later replay.
     */
    public static synchronized void trackNotificationOpened(Context context, String notificationId) {
        if (context == null) {
            Assert.assertFailed("Failed to track notification: Context is null");
            return;
        }
        if (notificationId == null || notificationId.equals("")) {
            Log.w("Notification ID cannot be null or empty");
            return;
        }
        // Checking both places stops a second tap on a notification from creating a second stored
        // entry, and stops a replayed ID from being tracked again in the same process.
        if (PersistentStore.contains(context, notificationId) || isAlreadyTrackedNotificationID(notificationId)) {
            // This notification has been tracked.
            return;
        }

        if (Session.getState() == Session.State.ACTIVE) {
            Tracker.trackOpenPushNotification(notificationId);
            // Remembering the ID only in memory means the duplicate check lasts until the list is
            // cleared or the process ends.
            addAlreadyTrackedNotificationID(notificationId);
        } else {
            // Session is not active yet; store the notification so it can be tracked later.
            Date trackedAt = new Date();
            PersistentStore.add(context, new PersistentPushNotification(notificationId, trackedAt));
        }
    }

    /**
     * Replays every saved open with its stored time and marks each ID as tracked. The whole V2
     * store is then cleared. An entry whose ID or time is missing is skipped here and still
     * removed by that clear.
     */
    static synchronized void trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved() {
        Context context = Utils.getApplication();
        if (context == null) {
            Log.v("PushNotification: failed to get context");
            return;
        }
        ArrayList<PersistentPushNotification> persistentPushNotifications = PersistentStore.load(context);
        for (PersistentPushNotification persistentPushNotification : persistentPushNotifications) {
            String pushNotificationId = persistentPushNotification.getPushNotificationId();
            Date trackedAt = persistentPushNotification.getTrackedAt();
            if (pushNotificationId == null || pushNotificationId.isEmpty() || trackedAt == null) {
                Log.v("PushNotification: value is null or empty.");
                continue;
            }
            Tracker.trackOpenPushNotification(pushNotificationId, trackedAt);
            addAlreadyTrackedNotificationID(pushNotificationId);
        }
        // Clearing only after the loop keeps the stored entries readable while they are replayed.
        // Synchronization on this class keeps trackNotificationOpened from adding entries in
        // between.
        PersistentStore.clear(context);
    }

    /**
     * Persists a list in the default SharedPreferences as flat keys. For a base B, the layout is
     * "B.count" plus "B[i].id" and "B[i].tracked_at" for each index i from 0 to count-1. For
     * example, count 2 means keys B[0].id, B[0].tracked_at, B[1].id and B[1].tracked_at. Any
     * exception inside these helpers is swallowed.
     */
    private static class PersistentStore {

        private static final String OPENED_NOTIFICATION_KEY_BASE_V1 = "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE";
        private static final String OPENED_NOTIFICATION_KEY_BASE_V2 = "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE_V2";

        /**
         * Removes the V1 keys, which use the same layout as V2. It runs from the outer class's
         * static initializer, so it happens once per class load. A missing count defaults to 0, in
         * which case only the count key is removed.
         */
        static void removeV1PersistentStore() {
            try {
                Context context = Utils.getApplication();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                int count = pref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V1), 0);
                for (int i = 0; i < count; i++) {
                    editor.remove(idKey(OPENED_NOTIFICATION_KEY_BASE_V1, i));
                    editor.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V1, i));
                }
                editor.remove(countKey(OPENED_NOTIFICATION_KEY_BASE_V1));
                // apply() writes in the background, while add and clear use commit(), which blocks
                // until the write is stored.
                editor.apply();
            } catch (Exception ignore) {
            }
        }

        private static String countKey(String base) {
            return String.format(Locale.US, "%s.count", base);
        }

        private static String idKey(String base, int index) {
            return String.format(Locale.US, "%s[%d].id", base, index);
        }

        private static String trackedAtKey(String base, int index) {
            return String.format(Locale.US, "%s[%d].tracked_at", base, index);
        }

        /**
         * Scans the loaded entries one by one. A null notificationID or any failure while loading
         * yields false.
         */
        static synchronized boolean contains(Context context, String notificationID) {
            try {
                ArrayList<PersistentPushNotification> persistentPushNotifications = load(context);
                for (PersistentPushNotification persistentPushNotification : persistentPushNotifications) {
                    if (notificationID.equals(persistentPushNotification.getPushNotificationId())) {
                        return true;
                    }
                }
            } catch (Exception ignore) {
            }
            return false;
        }

        static synchronized void add(Context context, PersistentPushNotification persistentPushNotification) {
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                // Appends at index count and then stores count + 1. With count 3, the new entry is
                // written to B[3].id and B[3].tracked_at, and the count becomes 4.
                int count = pref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2 ),0);
                editor.putInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2 ), count + 1);
                editor.putString(idKey(OPENED_NOTIFICATION_KEY_BASE_V2 , count), persistentPushNotification.getPushNotificationId());
                // The date is stored as a string through Utils, and load parses it back with the
                // matching Utils parser.
                editor.putString(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2 , count), Utils.formatDateInyyyyMMddHHmmssSSS(persistentPushNotification.getTrackedAt()));
                editor.commit();
            } catch (Exception ignore) {
            }
        }

        /**
         * Entries with an empty ID, an empty time or a time that does not parse are left out, so
         * the list can be shorter than the stored count. If an exception occurs, the entries
         * gathered so far are returned.
         */
        static synchronized ArrayList<PersistentPushNotification> load(Context context) {
            ArrayList<PersistentPushNotification> persistentPushNotifications = new ArrayList<>();
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                int count = pref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                for (int i = 0; i < count; i++) {
                    String id = pref.getString(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    String trackedAtAsString = pref.getString(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    if (id.isEmpty() || trackedAtAsString.isEmpty()) {
                        continue;
                    }
                    Date trackedAt = Utils.parseStringAsyyyyMMddHHmmssSSSFormatDate(trackedAtAsString);
                    if (trackedAt == null) {
                        continue;
                    }
                    persistentPushNotifications.add(new PersistentPushNotification(
                            id, trackedAt));
                }
            } catch (Exception ignore) {
            }
            return persistentPushNotifications;
        }

        static synchronized void clear(Context context) {
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                // Only indices below the stored count are removed, which matches every index that
                // add can have written.
                int count = pref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                for (int i = 0; i < count; i++) {
                    editor.remove(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                    editor.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                }
                editor.remove(countKey(OPENED_NOTIFICATION_KEY_BASE_V2));
                editor.commit();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Guards sAlreadyTrackedNotificationIDs. The list only grows until
     * clearAlreadyTrackedNotificationIDs empties it.
     */
    static final Object sAlreadyTrackedNotificationIDsLock = new Object();
    static ArrayList<String> sAlreadyTrackedNotificationIDs = new ArrayList<>();

    static void clearAlreadyTrackedNotificationIDs() {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            sAlreadyTrackedNotificationIDs.clear();
        }
    }

    private static void addAlreadyTrackedNotificationID(String s) {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            sAlreadyTrackedNotificationIDs.add(s);
        }
    }

    /**
     * contains() scans the list linearly, so its cost grows with the number of IDs tracked since
     * the last clear.
     */
    private static boolean isAlreadyTrackedNotificationID(String s) {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            return sAlreadyTrackedNotificationIDs.contains(s);
        }
    }

    /**
     * An immutable pair of a notification ID and its open time, built by trackNotificationOpened
     * and by PersistentStore.load.
     */
    private static final class PersistentPushNotification {

        private final String mPushNotificationId;

        private final Date mTrackedAt;

        PersistentPushNotification(String pushNotificationId, Date trackedAt) {
            mPushNotificationId = pushNotificationId;
            mTrackedAt = trackedAt;
        }

        String getPushNotificationId() {
            return mPushNotificationId;
        }

        Date getTrackedAt() {
            return mTrackedAt;
        }
    }

    /**
     * Receives the push token. It is invoked only from a successful Firebase task listener, at
     * most once per getPushRegistrationId call.
     */
    interface Callback {
        void didRegistered(String token);
    }

    /**
     * Only checks that the class can be loaded. Whether getInstanceId() exists is found out later
     * through NoSuchMethodError.
     */
    private static boolean isFirebaseInstanceIdAvailable() {
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true only when the FirebaseMessaging class loads and has a public no-argument
     * getToken(). Any Throwable during the lookup leaves the result false.
     */
    private static boolean isFirebaseMessagingAvailableAndHasGetToken() {
        boolean hasMethod = false;
        try {
            Class firebaseMessagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Method getTokenMethod = firebaseMessagingClass.getMethod("getToken");
            if(getTokenMethod != null){
                hasMethod = true;
            }
        } catch (Throwable ignore) {
        }
        return hasMethod;
    }
}
