/*
 * Static entry points for the host app: setup wires the SDK into the Application, and every
 * tracking and user-profile call passes through isOptedIn first, so after an opt-out those calls
 * only log and return. Calls that configure the SDK itself (device ID, push registration ID, user
 * ID, opt-in, open-URL callback, remote config, WebView tracking) are not gated. The class only
 * forwards: events go to Tracker, profile fields to the session's User, and settings to Config and
 * the storages.
 */
package io.repro.android;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import io.repro.android.remoteconfig.RemoteConfig;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;

import java.util.Date;
import java.util.Map;

/**
 * The Repro SDK's public calls.
 */
public final class Repro {

    /** Receives the URLs that in-app messages open and that match the app's open-URL filter. */
    public interface OpenUrlCallback {
        void onOpened(Uri uri);
    }

    private Repro() {
    }

    /**
     * Sets up the SDK from Application#onCreate. It starts no session: a session starts when an Activity comes to the
     * foreground (ActivityTracker), so a process started without one, by a service, sends nothing.
     *
     * @param application the app's Application
     * @param token the app token
     */
    public static void setup(Application application, String token) {
        // With no Application nothing is set up, so Utils.getApplication stays unset for every
        // later call.
        if (application == null) {
            Log.e("Repro.setup: application should not be null");
            return;
        }
        // The Application is stored before anything below that may read it through Utils.
        Utils.setApplication(application);
        Config.setup();
        Config.setToken(token != null ? token : "");
        // The sub-directories and the legacy-file sort run only when the base directory could be
        // created.
        if (Utils.createBaseDir()) {
            Utils.createPendingUploadDir();
            Utils.createPendingRecoveryDir();
            LegacyFileSorter.sortLegacyFiles();
        }
        AAIDUtil.loadAaidCollectionFlagFromManifest();
        UniversalLinkVolatileStorage.getInstance().loadUniversalLinkUrlFilterFromManifest();
        // The static flag keeps a second setup call from registering a second ActivityTracker,
        // which would see each lifecycle event twice.
        if (!ActivityTracker.isRegistered) {
            application.registerActivityLifecycleCallbacks(new ActivityTracker());
            ActivityTracker.isRegistered = true;
        }
        Log.i("Repro SDK " + BuildConfig.SDK_VERSION + " set up");
    }

    /**
     * The token is set before the session starts, so the session starts with it.
     */
    static void startSession(String token) {
        Config.setToken(token);
        Mediator.startSession(true);
    }

    public static String getDeviceID() {
        // The same ID that crash reports send as idfv, created on first use.
        return DeviceID.get();
    }

    public static void setPushRegistrationID(String id) {
        // Stored in Config only, with no opt-in check.
        Config.setPushRegistrationID(id);
    }

    /** Sets the user ID; the anonymous user's profile carries over to the user. */
    public static void setUserID(String userID) {
        Config.setUserID(userID);
        // A null or empty ID still reaches Config, but the session user is kept as is; otherwise a
        // new User is built from the ID as Config now holds it and from the current user.
        if (userID != null && !userID.isEmpty()) {
            Session.setUser(new User(Config.getUserID(), Session.getUser()));
        }
    }

    /** The end user's opt-in: false stops tracking and sending, true starts a session again. */
    public static void optIn(boolean optedIn) {
        OptInStatus.setOptedIn(optedIn);
    }

    public static void setOpenUrlCallback(OpenUrlCallback callback) {
        UniversalLinkVolatileStorage.getInstance().setOpenUrlCallback(callback);
    }

    public static RemoteConfig getRemoteConfig() {
        // Returns the interface held by Config's remote-config storage rather than a new object.
        return Config.remoteConfigStorage.externalInterface;
    }

    /** Tracks the repro:// links of the WebView's pages, and hands every other call on to its own client. */
    public static void startWebViewTracking(WebView webView) {
        // Call once per WebView: a second call would wrap the tracker in another tracker.
        webView.setWebViewClient(new WebViewTracker(webView.getWebViewClient()));
    }

    public static void linkLineUserId(String lineUserId, String lineChannelId) {
        // Like the track calls, linking is skipped after an opt-out.
        if (isOptedIn("linkLineUserId")) {
            LineIdManager.linkLineID(lineUserId, lineChannelId);
        }
    }

    // Events

    public static void track(String name) {
        // Every gated call has this shape: check, then forward, with nothing kept while opted out.
        if (isOptedIn("track")) {
            Tracker.track(name);
        }
    }

    public static void track(String name, Map<String, Object> properties) {
        if (isOptedIn("track")) {
            Tracker.track(name, properties);
        }
    }

    public static void trackViewContent(String contentId, ViewContentProperties properties) {
        if (isOptedIn("trackViewContent")) {
            // The content ID is wrapped in a StringProperty before Tracker sees it; trackAddToCart
            // does the same.
            Tracker.trackViewContent(new StringProperty(contentId), properties);
        }
    }

    public static void trackSearch(SearchProperties properties) {
        if (isOptedIn("trackSearch")) {
            Tracker.trackSearch(properties);
        }
    }

    public static void trackAddToCart(String contentId, AddToCartProperties properties) {
        if (isOptedIn("trackAddToCart")) {
            Tracker.trackAddToCart(new StringProperty(contentId), properties);
        }
    }

    public static void trackAddToWishlist(AddToWishlistProperties properties) {
        if (isOptedIn("trackAddToWishlist")) {
            Tracker.trackAddToWishlist(properties);
        }
    }

    public static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        if (isOptedIn("trackInitiateCheckout")) {
            Tracker.trackInitiateCheckout(properties);
        }
    }

    public static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        if (isOptedIn("trackAddPaymentInfo")) {
            Tracker.trackAddPaymentInfo(properties);
        }
    }

    public static void trackPurchase(String contentId, double value, String currency, PurchaseProperties properties) {
        if (isOptedIn("trackPurchase")) {
            // Content ID, value and currency each get their own property wrapper, the value as a
            // DoubleProperty.
            Tracker.trackPurchase(new StringProperty(contentId), new DoubleProperty(value), new StringProperty(currency), properties);
        }
    }

    public static void trackShare(ShareProperties properties) {
        if (isOptedIn("trackShare")) {
            Tracker.trackShare(properties);
        }
    }

    public static void trackLead(LeadProperties properties) {
        if (isOptedIn("trackLead")) {
            Tracker.trackLead(properties);
        }
    }

    public static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        if (isOptedIn("trackCompleteRegistration")) {
            Tracker.trackCompleteRegistration(properties);
        }
    }

    // User profiles

    public static void setUserGender(UserProfileGender gender) {
        if (isOptedIn("setUserGender")) {
            // Profile setters change Session's current User; after setUserID that is the new User,
            // so later values go to it.
            Session.getUser().setGender(gender);
        }
    }

    public static void setUserAge(int age) {
        if (isOptedIn("setUserAge")) {
            // The age is passed on as given; no range is checked here.
            Session.getUser().setAge(age);
        }
    }

    public static void setUserDateOfBirth(Date dateOfBirth) {
        if (isOptedIn("setUserDateOfBirth")) {
            Session.getUser().setDateOfBirth(dateOfBirth);
        }
    }

    public static void setUserEmailAddress(String emailAddress) {
        if (isOptedIn("setUserEmailAddress")) {
            Session.getUser().setEmailAddress(emailAddress);
        }
    }

    public static void setUserResidencePrefecture(UserProfilePrefecture prefecture) {
        if (isOptedIn("setUserResidencePrefecture")) {
            Session.getUser().setResidencePrefecture(prefecture);
        }
    }

    public static void setStringUserProfile(String key, String value) {
        if (isOptedIn("setStringUserProfile")) {
            Session.getUser().setProfile(key, value);
        }
    }

    public static void setIntUserProfile(String key, int value) {
        if (isOptedIn("setIntUserProfile")) {
            // The int is boxed to Integer here, and the double below to Double, before reaching
            // setProfile.
            Session.getUser().setProfile(key, Integer.valueOf(value));
        }
    }

    public static void setDoubleUserProfile(String key, double value) {
        if (isOptedIn("setDoubleUserProfile")) {
            Session.getUser().setProfile(key, Double.valueOf(value));
        }
    }

    public static void setDateUserProfile(String key, Date value) {
        if (isOptedIn("setDateUserProfile")) {
            Session.getUser().setProfile(key, value);
        }
    }

    /**
     * The method name only labels the verbose log line, e.g. "Ignore calling trackSearch: end user
     * opted out."
     */
    private static boolean isOptedIn(String method) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling " + method + ": end user opted out.");
            return false;
        }
        return true;
    }
}
