/*
 * Runs the app session lifecycle as a static state machine. activate moves INACTIVE to ACTIVATING,
 * configures, fetches the in-app message list and hands it to start. start creates the session's
 * recovery directory and moves to ACTIVE, and stop moves ACTIVE through STOPPING back to INACTIVE.
 * start and stop do their work on one single-thread executor, so a queued stop runs after a queued
 * start. Mutable static fields are read and written under sFieldLock through their accessors,
 * except that setUpSessionRecovery reads startedAt directly. The name of the directory in
 * currentSessionDir keys the event chunk uploader, and SessionRecovery skips that directory.
 */
package io.repro.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.trigger.Event;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class Session {

    /**
     * Guards user, state, startedAt, currentSessionDir and messageOnActiveEnabled. Each accessor
     * holds it only for a single read or write, so a read followed by a write elsewhere is not one
     * atomic step.
     */
    private static final Object sFieldLock = new Object();

    /**
     * Built from the user ID Config holds when the class loads; setUser replaces it later.
     */
    private static User user = new User(Config.getUserID());
    /**
     * Has a single thread, so the start and stop tasks run one at a time in the order they were
     * submitted.
     */
    @Nullable
    private static ExecutorService executor = Utils.newSingleThreadExecutor("io.repro.android.Session");

    private static State state = State.INACTIVE;
    private static final int APP_VERSION_LENGTH_MAX = 32;

    /**
     * Replaced in start with the offset-corrected time. It then names the recovery directory and
     * becomes the user's last session date.
     */
    private static Date startedAt = new Date();

    /**
     * Set once setUpSessionRecovery has created the directory, and cleared by complete or by
     * start's failure path; null means no live session directory.
     */
    @Nullable
    private static File currentSessionDir;

    /**
     * This flag determines whether the Repro SDK will show in-app messages on foregroundtransition.
     * It will be useful if you want to avoid in-app messages on app foreground in some kind of scenes.
     */
    private static boolean messageOnActiveEnabled = true;

    @NonNull
    static User getUser() {
        synchronized (sFieldLock) {
            return Session.user;
        }
    }

    static void setUser(@NonNull User user) {
        synchronized (sFieldLock) {
            Session.user = user;
        }
    }

    static State getState() {
        synchronized (sFieldLock) {
            return state;
        }
    }

    public static void setCurrentSessionDir(@Nullable File sessionDir) {
        synchronized (sFieldLock) {
            Session.currentSessionDir = sessionDir;
        }
    }

    @Nullable
    public static File getCurrentSessionDir() {
        synchronized (sFieldLock) {
            return Session.currentSessionDir;
        }
    }

    /**
     * The mediator is notified only after the lock is released, so its callback runs without
     * sFieldLock held.
     */
    private static void setState(@NonNull State state) {
        Log.i("Session state: " + state.toString());
        synchronized (sFieldLock) {
            Session.state = state;
        }
        Mediator.sessionStateChanged();
    }

    private static Date getStartedAt() {
        synchronized (sFieldLock) {
            return Session.startedAt;
        }
    }

    private static void setStartedAt(Date startedAt) {
        synchronized (sFieldLock) {
            Session.startedAt = startedAt;
        }
    }

    /**
     * @see #messageOnActiveEnabled
     */
    static boolean isEnabledInAppMessagesOnForegroundTransition() {
        synchronized (sFieldLock) {
            return messageOnActiveEnabled;
        }
    }

    /**
     * @see #messageOnActiveEnabled
     */
    static void setEnabledInAppMessagesOnForegroundTransition(boolean enabled) {
        synchronized (sFieldLock) {
            Session.messageOnActiveEnabled = enabled;
        }
    }

    /**
     * Among the non-ACTIVE states only INACTIVE qualifies, so calls made while ACTIVATING or
     * STOPPING are ignored.
     */
    static boolean isNeedActivate() {
        // a session whose directory opting out deleted is over too: opting in starts a new one
        return getState() == State.INACTIVE || (getState() == State.ACTIVE && getCurrentSessionDir() == null);
    }

    /**
     * The check and the switch to ACTIVATING are separate locked steps, not one atomic operation.
     */
    static void activate() {
        if (!isNeedActivate()) {
            return;
        }

        setState(State.ACTIVATING);

        // Recover sessions left over from earlier runs before configuring the new one.
        SessionRecovery.recover();

        // The callback decides the outcome. On failure the temporary events are cleared and the
        // state returns to INACTIVE. On success, start is reached only through the message-list
        // fetch below.
        Config.configure(new Config.Callback() {
            @Override
            public void didConfigure(boolean isSuccessful) {

                if (isSuccessful) {
                    final MessageListFetcher instance = MessageListFetcher.getInstance();
                    instance.initialize(Config.env.getMessageListAPIURL(),
                            Config.session.getInAppMessageRefetchInterval(),
                            DeviceID.get(), Utils.isFirstLaunchWithinInstallDateRange());
                    instance.fetchOnce(Config.getSessionID(), new MessageListFetcher.Callback() {
                        @Override
                        public void onCompleted(@Nullable JSONArray jsonArray, @NonNull final String sessionID) {
                            // Compares the session ID that is current now with the one the fetch
                            // was made for. A list answered after another session began is
                            // dropped, and start is not called for it.
                            if (Config.getSessionID().equals(sessionID)) {
                                Session.start(jsonArray);
                            } else {
                                Log.d("Session.activate: Received a message list requested in another session.");
                            }
                        }
                    });
                } else {
                    Tracker.clearTmpEvents();
                    setState(State.INACTIVE);
                }
            }
        });
    }

    static void stop() {
        // Queued on the session executor, so it runs after any start queued earlier; stopImpl
        // ignores the call unless the state is ACTIVE.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Config.remoteConfigStorage.resetFetchCycle();

                Session.stopImpl();
                CrashReporter.onSessionStop();
            }
        });
    }

    private static void start(final JSONArray inAppMessagesJson) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Must come before setUpSessionRecovery, which names the new directory after
                // startedAt; the value is the device clock plus Config.getTimeOffsetMillis().
                setStartedAt(fixedSessionStartDate());
                if (setUpSessionRecovery()){
                    Log.v("Succeeded to set up session recovery dir and files");
                    // Runs only after the session directory exists, the point at which temporary
                    // events can be written to file.
                    Tracker.writeTemporaryEventsToFile();

                    // Reads startedAt for the last session date, so it has to follow setStartedAt.
                    setAdditionalUserInfo();
                    Log.d("Start new session");
                    setState(Session.State.ACTIVE);

                    if (Config.session.getInAppMessageRefetchable()) {
                        // Later list refreshes are checked against the current session ID, the
                        // same way as the first fetch. When the IDs match, the refreshed list
                        // replaces the in-app message list.
                        MessageListFetcher.getInstance().start(Config.getSessionID(), new MessageListFetcher.Callback() {
                            @Override
                            public void onCompleted(@Nullable JSONArray jsonArray, @NonNull final String sessionID) {
                                if (!Config.getSessionID().equals(sessionID)) {
                                    Log.d("Session.start: Received a message list requested in another session.");
                                    return;
                                }
                                InAppMessageManager.getInstance().resetupMessageList(jsonArray);
                            }
                        });
                    }

                    CrashReporter.onSessionStart(getStartedAt(), Config.session.getInsightId());

                    Config.Session.SilverEggSetting silverEggSetting = Config.session.getSilverEgg();
                    SilverEggIntegration.setDomain(silverEggSetting.domain);
                    SilverEggIntegration.setMerchantId(silverEggSetting.merchantId);

                    MarkupStore.getInstance().setInAppMessageRefetchable(Config.session.getInAppMessageRefetchable());

                    // Remote config handling, file uploads and the event chunk uploader all
                    // require opt-in; an opted-out start still reaches ACTIVE.
                    if (OptInStatus.isOptedIn()) {
                        Config.remoteConfigStorage.handleReceivedRemoteConfig(Config.session.getReceivedRawRemoteConfig());
                        FileUploader.run();

                        File currentSessionDir = Session.getCurrentSessionDir();
                        if (currentSessionDir != null) {
                            final EventChunkUploader eventChunkUploader = Session.buildEventChunkUploader(currentSessionDir);
                            // The key is the directory name, which SessionRecovery uses to find
                            // this uploader and stop it before recovering the same directory.
                            EventChunkUploaderList.put(currentSessionDir.getName(),eventChunkUploader);
                            eventChunkUploader.run();
                        } else {
                            Log.v("Session: Because of failing to get current session dir, EventChunkUploader will not run.");
                        }
                    }

                    ImageStore.setImageDownloadTimeout(Config.session.getImageDownloadTimeout());

                    final InAppMessageManager instance = InAppMessageManager.getInstance();
                    // Archived properties are restored before the archive flag is set and before
                    // the fetched list is applied.
                    instance.unarchiveProperties();
                    instance.setArchivePropertiesEnabled(Config.env.getInAppArchivable());
                    instance.refreshUnseenMessages(inAppMessagesJson);

                    // Showing the foreground message needs both this flag and opt-in; the
                    // background download below starts either way.
                    if (isEnabledInAppMessagesOnForegroundTransition()) {
                        if (OptInStatus.isOptedIn()) {
                            Mediator.showInAppMessage(Event.createInternalAppCameToForegroundEvent());
                        } else {
                            Log.v("Didn't show in app message: end user opted out.");
                        }
                    }
                    instance.startBackgroundDownload();

                    // The launch is marked before the range and opt-in checks, so a first launch
                    // outside the range, or while opted out, is marked without being tracked.
                    if (Utils.isFirstLaunch()) {
                        Utils.markFirstLaunch();
                        if (Utils.isInstallDateWithinFirstLaunchTrackRange()) {
                            if (OptInStatus.isOptedIn()) {
                                Tracker.trackFirstLaunch();
                            } else {
                                Log.v("Didn't track first launch event: end user opted out.");
                            }
                        } else {
                            Log.d("Didn't track first launch because install date is out of range.");
                        }
                    }

                    if (OptInStatus.isOptedIn()) {
                        PushNotification.trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved();
                    }

                } else {
                    // setUpSessionRecovery can fail after it created and stored the directory.
                    // This path therefore deletes that directory and clears the field before
                    // returning to INACTIVE.
                    Assert.assertFailed("Failed to set up recovery session");

                    {
                        File currentSessionDir = Session.getCurrentSessionDir();
                        if (currentSessionDir != null) {
                            Utils.deleteFile(currentSessionDir);
                            setCurrentSessionDir(null);
                        }
                    }
                    Tracker.clearTmpEvents();
                    setState(State.INACTIVE);
                }
            }
        });

    }

    private static void stopImpl() {
        // Only an ACTIVE session is stopped; INACTIVE, ACTIVATING and STOPPING all return here.
        if (getState() != State.ACTIVE) return;
        Log.d("Stop session");

        setState(Session.State.STOPPING);

        InAppMessageManager.getInstance().stopBackgroundDownload();
        flush();
    }

    private static void flush() {
        // Reached from stopImpl right after the switch to STOPPING, so this check passes on that
        // path.
        if (getState() != State.STOPPING) {
            Log.d("Didn't flush session because it's still active");
            return;
        }
        Log.d("Flash session");

        // With tracking off nothing is saved and currentSessionDir keeps its value, but the state
        // still ends as INACTIVE.
        if (Config.session.getTrackable()) {
            complete();
        } else {
            Log.w("Didn't save session info because tracking is disabled");
        }

        setState(Session.State.INACTIVE);
    }

    /**
     * Archives and clears in-app message state and records the move-to-background event. It then
     * writes the log file and starts FileUploader once that write completes. Last, it drops the
     * current session directory so a later SessionRecovery pass no longer skips it.
     */
    private static void complete() {
        final InAppMessageManager instance = InAppMessageManager.getInstance();
        instance.archiveProperties(false);
        instance.clear();

        PushNotification.clearAlreadyTrackedNotificationIDs();
        EventChunkUploaderList.clearAllOldSessionEventChunkUploader();

        // Tracked while currentSessionDir is still set, before the field is cleared below.
        Tracker.trackMoveToBackground();

        Log.writeToFile(new Log.LogFileListener() {
            @Override
            public void onWriteCompleted() {
                FileUploader.run();
            }
        });

        Session.setCurrentSessionDir(null);
        Log.clear();
    }

    public static JSONObject buildContext(final @Nullable String actualSessionId) {
        final Context context = Utils.getApplication();
        JSONObject jsonObject = null;
        try {
            // An anonymous JSONObject subclass filled in its initializer. A JSONException from any
            // put is reported, and the method then returns null.
            jsonObject = new JSONObject(){{
                put("bundle_id", context.getApplicationInfo().packageName);
                put("idfv", DeviceID.get());
                put("user_annotation", Config.getUserID());
                put("idfa", Config.getAAID());
                put("production", Config.isProduction());
                put("device", Config.device);
                put("os", "android");
                put("platform", "android");
                put("os_version", Config.osVersion);
                put("width", DeviceMonitor.getInstance().getDisplaySize().x);
                put("height", DeviceMonitor.getInstance().getDisplaySize().y);
                put("sdk_version", BuildConfig.SDK_VERSION);
                put("app_version", getTrimmedAppVersion());
                put("push_token", Config.getPushRegistrationID());
                put("push_enabled", PushNotification.areNotificationsEnabled(context));
                put("insight_id", Config.session.getInsightId());
                // setUpSessionRecovery passes null here, so context.json carries the session ID
                // held by Config.session.
                put("session_id", actualSessionId == null ? Config.session.getSessionId() : actualSessionId);
            }};
        }catch (JSONException e) {
            Assert.assertFailed("Couldn't build session context: " + e.getLocalizedMessage());
        }

        return jsonObject;
    }

    public static JSONObject buildUserProfile() {
        return getUser().getClonedProfile();
    }

    private static void setAdditionalUserInfo() {
        if (OptInStatus.isOptedIn()) {
            Session.getUser().setLocale();
            Session.getUser().setTimeZone();
            Session.getUser().setLastSessionDate(getStartedAt());
        } else {
            Log.v("Didn't track user profile automatically: end user opted out.");
        }
    }

    /**
     * Returns a new Date and leaves the argument unchanged; a 2,000 ms date with a 500 ms offset
     * from Config.session gives 2,500 ms.
     */
    static Date getFixedDate(Date date) {
        final Date result = new Date();
        result.setTime(date.getTime() + Config.session.getTimeOffsetMillis());
        return result;
    }

    /**
     * Cycles INACTIVE, ACTIVATING, ACTIVE, STOPPING, INACTIVE. ACTIVATING also drops back to
     * INACTIVE when configuration or recovery setup fails.
     */
    enum State {
        INACTIVE, ACTIVATING, ACTIVE, STOPPING
    }

    /**
     * Only null is replaced, by an empty string. A longer value keeps its first 32 characters, so
     * a 40-character name loses its last 8. Anything of 32 characters or fewer, including an empty
     * string, is returned unchanged.
     */
    private static String getTrimmedAppVersion() {
        if (Config.getAppVersion() == null) {
            Log.w(
                    "Empty version name : The version name must not be empty.\n"
                    + "Please confirm your build.gradle config file."
            );
            return "";
        } else {
            if (Config.getAppVersion().length() > APP_VERSION_LENGTH_MAX) {
                final String trimmedVersionName = Config.getAppVersion().substring(0, APP_VERSION_LENGTH_MAX);
                Log.e(
                        "Too long version name : "
                        + "The version name must be shorter than " + APP_VERSION_LENGTH_MAX + " characters. "
                        + "It is trimmed to fit within " + APP_VERSION_LENGTH_MAX + " characters.\n"
                        + "original: '" + Config.getAppVersion() + "'\n"
                        + "trimmed:  '" + trimmedVersionName + "'"
                );
               return trimmedVersionName;
            } else {
               return Config.getAppVersion();
            }
        }
    }

    /**
     * After stopping this uploader, SessionRecovery waits its upload interval plus
     * EventChunkUploader.TIMEOUT_MILLS.
     */
    private static EventChunkUploader buildEventChunkUploader(@NonNull File sessionDir) {
        return new EventChunkUploader(
                sessionDir,
                Config.getDataUploadIntervalMills(),
                Config.getTimeOffsetMillis(),
                Config.getSessionID());
    }

    /**
     * Creates the directory named from startedAt inside the pending recovery dir, then writes the
     * two JSON files SessionRecovery later reads back.
     */
    private static boolean setUpSessionRecovery() {
        final File sessionDir = new File(Utils.getPendingRecoveryDir(),
                Utils.formatDateInyyyyMMddHHmmssSSS(startedAt));

        // mkdir returns false if the directory already exists, as when two sessions share a start
        // millisecond, or if its parent is missing.
        if (!sessionDir.mkdir()) {
            Log.v("Failed to create session directory.");
            return false;
        }

        // Stored before the files are written, so a later failure here leaves the field set for
        // start's cleanup.
        setCurrentSessionDir(sessionDir);

        JSONObject respondedAt = null;
        try {
            respondedAt = new JSONObject() {{
                // Stores the time offset under responded_at along with the compression flag;
                // SessionRecovery reads both keys, and requires responded_at.
                put("responded_at", Config.session.getTimeOffsetMillis());
                put("allow_data_compression", Config.isAllowDataCompression());
            }};
        } catch (JSONException e) {
            Assert.assertFailed("Failed to build json for responded at json", e);
            return false;
        }

        try {
            Utils.saveJsonToFile(respondedAt, new File(sessionDir, "responded_at.json"), false);
            Utils.saveJsonToFile(buildContext(null), new File(sessionDir, "context.json"), false);
        } catch (IOException e) {
            Assert.assertFailed("Failed to save json to file", e);
            return false;
        }

        return true;
    }

    /**
     * Applies the same kind of shift as getFixedDate to the current time, reading the offset from
     * Config.getTimeOffsetMillis().
     */
    private static Date fixedSessionStartDate() {
        Date nowDate = new Date();
        return new Date(nowDate.getTime() + Config.getTimeOffsetMillis());
    }
}
