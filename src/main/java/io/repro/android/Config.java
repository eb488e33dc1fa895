/*
 * Holds the SDK's process-wide configuration in static state. An Env of endpoints and developer
 * flags is read once from a bundled JSON asset. A Session is filled from the server's
 * configuration response, and user, token and push identifiers are kept in memory or in shared
 * preferences. setup must run before configure, because configure reads the localConfig flag and
 * the session-config URL that setup writes into env. configure either parses a local asset on the
 * caller's thread or posts a request on the ReproThread, and parseResponse copies the response's
 * insight object into session; transient failures go through retry, and final outcomes reach
 * didConfigure.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.repro.android.remoteconfig.RemoteConfigStorage;
import io.repro.android.util.HTTPConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All shared state lives in static fields, so every caller in the process reads and writes the
 * same Env, Session and identifiers.
 */
public final class Config {

    /**
     * Receives the final result of configure: trackable is true only when a response was parsed
     * and its insight object marked the app trackable, and false for every failure path that
     * reaches didConfigure.
     */
    interface Callback {
        void didConfigure(boolean trackable);
    }

    /**
     * Starts with production defaults and is overwritten by setup from the asset; every accessor
     * synchronizes on the instance, so a single read or write never interleaves with another.
     */
    public static final class Env {
        private String type = "production";
        private String localConfig = "";

        /**
         * The derived URLs below repeat the same base, so an Env that never passes through setup,
         * such as envDefaults, still points all endpoints at one consistent server.
         */
        private String serverUrl = "https://api.reproio.com";
        private String sessionConfUrl = "https://api.reproio.com" + "/v1/insights/config";
        private String htmlMessageApiUrl = "https://api.reproio.com" + "/v1/internal/native/message";
        private String htmlMessageForwarderApiUrl = "https://api.reproio.com" + "/v1/internal/native/forwarder";
        private String messageListAPIURL = "https://api.reproio.com" + "/v3/internal/in_app_messages";
        private String eventChunkUrl = "https://api.reproio.com" + "/v2/internal/event-chunks";
        private String logUrl = "https://api.reproio.com" + "/v2/internal/sdk/logs";
        private String crashReportUrl = "https://api.reproio.com" + "/v2/internal/sdk/crash-logs";
        private String legacyClipUrl = "https://api.reproio.com" + "/v2/internal/clips";
        private String newsFeedsApiUrl = "https://api.reproio.com" + "/v1/newsfeeds";

        private boolean inAppArchivable = true;
        private boolean shouldCrashOnSoftAssertionFailed = false;
        private boolean showVerboseLog = false;

        synchronized void reconfigureAllEndPointsWithServerUrl (String serverUrl) {
            this.serverUrl = serverUrl;
            sessionConfUrl = serverUrl + "/v1/insights/config";
            htmlMessageApiUrl = serverUrl + "/v1/internal/native/message";
            htmlMessageForwarderApiUrl = serverUrl + "/v1/internal/native/forwarder";
            messageListAPIURL = serverUrl + "/v3/internal/in_app_messages";
            eventChunkUrl = serverUrl + "/v2/internal/event-chunks";
            logUrl = serverUrl + "/v2/internal/sdk/logs";
            crashReportUrl = serverUrl + "/v2/internal/sdk/crash-logs";
            legacyClipUrl = serverUrl + "/v2/internal/clips";
            newsFeedsApiUrl = serverUrl + "/v1/newsfeeds";
        }

        /**
         * Static, so one proxy is shared by every Env instance including envDefaults; it stays
         * null until setup finds a non-null proxy_host.
         */
        public static Proxy networkProxy;

        synchronized void setNetworkProxy (Proxy proxy) {
            networkProxy = proxy;
        }
        public synchronized Proxy getNetworkProxy() {
            return Env.networkProxy;
        }

        synchronized String getType() {
            return type;
        }

        synchronized String getServerUrl() {
            return serverUrl;
        }

        synchronized void setType(String type) {
            this.type = type;
        }

        synchronized String getLocalConfig() {
            return localConfig;
        }

        synchronized void setLocalConfig(String localConfig) {
            this.localConfig = localConfig;
        }

        synchronized String getSessionConfUrl() {
            return sessionConfUrl;
        }

        synchronized void setSessionConfUrl(String sessionConfUrl) {
            this.sessionConfUrl = sessionConfUrl;
        }

        public synchronized String getHtmlMessageApiUrl() {
            return htmlMessageApiUrl;
        }

        synchronized void setHtmlMessageApiUrl(String htmlMessageApiUrl) {
            this.htmlMessageApiUrl = htmlMessageApiUrl;
        }

        public synchronized String getHtmlMessageForwarderApiUrl() {
            return htmlMessageForwarderApiUrl;
        }

        synchronized void setHtmlMessageForwarderApiUrl(String htmlMessageForwarderApiUrl) {
            this.htmlMessageForwarderApiUrl = htmlMessageForwarderApiUrl;
        }

        public synchronized String getMessageListAPIURL() {
            return messageListAPIURL;
        }

        synchronized void setMessageListAPIURL(String messageListAPIURL) {
            this.messageListAPIURL = messageListAPIURL;
        }

        public synchronized String getEventChunkUrl() {
            return eventChunkUrl;
        }

        synchronized void setEventChunkUrl(String eventChunkUrl) {
            this.eventChunkUrl = eventChunkUrl;
        }

        synchronized String getLogUrl() {
            return logUrl;
        }

        synchronized void setLogUrl(String logUrl) {
            this.logUrl = logUrl;
        }

        synchronized String getCrashReportUrl() {
            return crashReportUrl;
        }

        synchronized void setCrashReportUrl(String crashReportUrl) {
            this.crashReportUrl = crashReportUrl;
        }

        synchronized String getLegacyClipUrl() {
            return legacyClipUrl;
        }

        synchronized void setLegacyClipUrl(String legacyClipUrl) {
            this.legacyClipUrl = legacyClipUrl;
        }

        public synchronized String getNewsFeedsApiUrl() {
            return newsFeedsApiUrl;
        }

        synchronized void setNewsFeedsApiUrl(String newsFeedsApiUrl) {
            this.newsFeedsApiUrl = newsFeedsApiUrl;
        }

        synchronized boolean getInAppArchivable() {
            return inAppArchivable;
        }

        synchronized void setInAppArchivable(boolean inAppArchivable) {
            this.inAppArchivable = inAppArchivable;
        }

        synchronized void setShouldCrashOnSoftAssertionFailed(boolean shouldCrashOnSoftAssertionFailed) {
            this.shouldCrashOnSoftAssertionFailed = shouldCrashOnSoftAssertionFailed;
        }

        synchronized boolean getShouldCrashOnSoftAssertionFailed() {
            return shouldCrashOnSoftAssertionFailed;
        }

        synchronized void setShowVerboseLog(boolean showVerboseLog) {
            this.showVerboseLog = showVerboseLog;
        }

        synchronized boolean getShowVerboseLog() {
            return showVerboseLog;
        }
    }

    /**
     * A second fresh instance is kept as sessionDefaults, and its initial values are the fallbacks
     * parseResponse passes to each optInt and optBoolean lookup.
     */
    static final class Session {

        /**
         * Plain mutable holder; getSilverEgg hands out this same instance, so callers observe
         * later setSilverEgg updates to its public fields.
         */
        public static class SilverEggSetting {
            public String domain;
            public String merchantId;
        }

        private int appId = 0;
        private boolean trackable = false;
        /**
         * Server time minus local time in milliseconds, set by parseResponse; a positive value
         * means the server clock is ahead.
         */
        private long timeOffsetMillis = 0L;
        private int imageDownloadTimeout = 0;
        private JSONObject receivedRawRemoteConfig = null;
        /**
         * Initialized from the enclosing class's constant, 3000 ms.
         */
        private int dataUploadIntervalMills = DEFAULT_DATA_UPLOAD_INTERVAL_MILLS;
        private String sessionId = "";
        private int insightId = 0;
        private Session.SilverEggSetting silverEgg = new Session.SilverEggSetting();
        private boolean inAppMessageRefetchable = true;
        private int inAppMessageRefetchInterval = DEFAULT_IN_APP_MESSAGE_REFETCH_INTERVAL_MILLIS;
        private boolean allowDataCompression = false;

        synchronized int getAppId() {
            return appId;
        }

        synchronized void setAppId(int appId) {
            this.appId = appId;
        }

        synchronized boolean getTrackable() {
            return trackable;
        }

        synchronized void setTrackable(boolean trackable) {
            this.trackable = trackable;
        }

        synchronized int getImageDownloadTimeout() {
            return imageDownloadTimeout;
        }

        synchronized void setImageDownloadTimeout(int imageDownloadTimeout) {
            this.imageDownloadTimeout = imageDownloadTimeout;
        }

        synchronized long getTimeOffsetMillis() {
            return timeOffsetMillis;
        }

        synchronized void setTimeOffsetMillis(long timeOffsetMillis) {
            this.timeOffsetMillis = timeOffsetMillis;
        }

        synchronized JSONObject getReceivedRawRemoteConfig() {
            return receivedRawRemoteConfig;
        }

        synchronized void setReceivedRawRemoteConfig(JSONObject receivedRawRemoteConfig) {
            this.receivedRawRemoteConfig = receivedRawRemoteConfig;
        }

        synchronized int getDataUploadIntervalMills() {
            return dataUploadIntervalMills;
        }

        synchronized void setDataUploadIntervalMills(int dataUploadIntervalMills) {
            // Zero or negative values fall back to the default, so -5 stores 3000 while 5000 is
            // stored as given.
            if (dataUploadIntervalMills <= 0) {
                this.dataUploadIntervalMills = DEFAULT_DATA_UPLOAD_INTERVAL_MILLS;
                return;
            }
            this.dataUploadIntervalMills = dataUploadIntervalMills;
        }

        synchronized boolean getInAppMessageRefetchable() {
            return inAppMessageRefetchable;
        }

        synchronized void setInAppMessageRefetchable(boolean inAppMessageRefetchable) {
            this.inAppMessageRefetchable = inAppMessageRefetchable;
        }

        synchronized int getInAppMessageRefetchInterval() {
            return inAppMessageRefetchInterval;
        }

        /**
         * Unlike the upload interval, no lower bound is applied here, so a 0 from the server is
         * stored as is.
         */
        synchronized void setInAppMessageRefetchInterval(int inAppMessageRefetchInterval) {
            this.inAppMessageRefetchInterval = inAppMessageRefetchInterval;
        }

        public synchronized boolean isAllowDataCompression() {
            return allowDataCompression;
        }

        synchronized void setAllowDataCompression(boolean allowDataCompression) {
            this.allowDataCompression = allowDataCompression;
        }

        synchronized String getSessionId() {
            return sessionId;
        }

        synchronized void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        synchronized int getInsightId() {
            return insightId;
        }

        synchronized void setInsightId(int insightId) {
            this.insightId = insightId;
        }

        /**
         * The argument must be non-null; parseResponse substitutes an empty object, for which
         * optString yields "" for both fields. The existing holder is mutated rather than
         * replaced.
         */
        synchronized void setSilverEgg(JSONObject silverEgg) {
            this.silverEgg.domain = silverEgg.optString("domain");
            this.silverEgg.merchantId = silverEgg.optString("merchant_id");
        }

        synchronized Session.SilverEggSetting getSilverEgg() {
            return this.silverEgg;
        }

    }

    /**
     * Computed once at class load as manufacturer and model joined by a comma, e.g. "MAKER,MODEL",
     * with ",emulator" appended when the product name contains "sdk".
     */
    static final String device = Build.MANUFACTURER + "," + Build.MODEL + (Build.PRODUCT.contains("sdk") ? ",emulator" : "");
    static final String osVersion = Build.VERSION.RELEASE;

    // Session
    static Session session = new Session();

    // Config via file
    public static Env env = new Env();

    // Remote Config
    static RemoteConfigStorage remoteConfigStorage = new RemoteConfigStorage();

    /**
     * Set in setup's finally block, so setup does its work at most once even when the asset is
     * missing or malformed.
     */
    private static boolean isReady = false;

    /**
     * Fallback sources that this class never mutates; they keep each field's initial value for the
     * opt lookups in setup and parseResponse.
     */
    private static final Session sessionDefaults = new Session();
    private static final Env envDefaults = new Env();

    private static final int DEFAULT_DATA_UPLOAD_INTERVAL_MILLS = 3000;
    /**
     * Equals 180000 ms, and it is kept whenever a response lacks in_app_message_refetch_interval,
     * because sessionDefaults supplies it.
     */
    private static final int DEFAULT_IN_APP_MESSAGE_REFETCH_INTERVAL_MILLIS = 1000 * 60 * 3; // 3 minutes

    /**
     * Together with retryCount this bounds retry to three delayed re-attempts after the first try;
     * didConfigure resets the counter to 0.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static int retryCount = 0;

    /**
     * userId is filled lazily from shared preferences by getUserID, while token and aaid are held
     * only in memory here.
     */
    private static String userId = "";
    private static String token = "";
    private static String aaid = "";

    static final int maxSession = 5;

    /**
     * Returns the host app's versionName from the package manager, or "" after reporting through
     * Assert when there is no Application or the package lookup fails.
     */
    static String getAppVersion() {
        if (null == Utils.getApplication()) {
            Assert.assertFailed("Utils.getApplication() should not be null");
            return "";
        }

        try {
            PackageInfo info = Utils.getApplication().getPackageManager().getPackageInfo(Utils.getApplication().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.assertFailed("versionName was not found");
        }
        return "";
    }

    /**
     * Returns the Locale string of the current resources configuration, e.g. "en_US", or "" when
     * no Application is available.
     */
    static String getLocale() {
        if (null == Utils.getApplication()) {
            Assert.assertFailed("Utils.getApplication() should not be null");
            return "";
        }

        return Utils.getApplication().getResources().getConfiguration().locale.toString();
    }

    /**
     * Treats any non-empty installer package name as a production install; installs without a
     * recorded installer, such as ones made over adb, report null and count as non-production.
     */
    static boolean isProduction() {
        if (null == Utils.getApplication()) {
            Assert.assertFailed("Utils.getApplication() should not be null");
            return false;
        }

        String installer = Utils.getApplication()
            .getPackageManager()
            .getInstallerPackageName(Utils.getApplication().getApplicationInfo().packageName);
        return installer != null && !installer.isEmpty();
    }

    /**
     * Reads repro.config.json: top-level "env" names a sibling object whose "server" becomes the
     * base URL, "flags" holds developer switches, and "network" may define a proxy. For example
     * {"env":"staging","staging":{"server":S}} rebases every endpoint on S, while an env name
     * without a matching object keeps the production URL.
     */
    static void setup() {
        if (isReady) return;

        try {
            // A missing asset throws IOException, which is caught below and leaves all Env
            // defaults in place.
            JSONObject config = Utils.loadJSON(Utils.getApplication().getAssets().open("repro.config.json"));

            String envType = config.optString("env", envDefaults.getType());
            // Missing sections are replaced by empty objects, so the lookups below simply return
            // their fallbacks.
            JSONObject flags = config.optJSONObject("flags") == null ? new JSONObject() : config.optJSONObject("flags");
            JSONObject envTypeObject = config.optJSONObject(envType) == null ? new JSONObject() : config.optJSONObject(envType);
            String serverUrl = envTypeObject.optString("server", envDefaults.getServerUrl());

            env.setType(envType);
            env.reconfigureAllEndPointsWithServerUrl(serverUrl);
            env.setLocalConfig(flags.optString("localConfig", envDefaults.getLocalConfig()));
            env.setInAppArchivable(flags.optBoolean("inAppArchivable", true));
            env.setShouldCrashOnSoftAssertionFailed(flags.optBoolean("shouldCrashOnSoftAssertionFailed", envDefaults.getShouldCrashOnSoftAssertionFailed()));
            // The asset key is showTraceLog, but it drives the verbose-log flag.
            env.setShowVerboseLog(flags.optBoolean("showTraceLog", envDefaults.getShowVerboseLog()));

            // The proxy is configured only when proxy_host is present and not JSON null;
            // proxy_port is then required, and getInt throws JSONException without it. The
            // exception aborts only this block, because the other env settings were already
            // applied above.
            if (config.has("network")) {
                JSONObject network = config.getJSONObject("network");
                if (!network.isNull("proxy_host")) {
                    String host = network.getString("proxy_host");
                    int port = network.getInt("proxy_port");
                    // Resolves the host name, which may perform a DNS lookup; UnknownHostException
                    // is an IOException and is swallowed below.
                    InetAddress address = InetAddress.getByName(host);
                    InetSocketAddress inetSockaddr = new InetSocketAddress(address, port);
                    Proxy httpProxy = new Proxy(Proxy.Type.HTTP, inetSockaddr);
                    env.setNetworkProxy(httpProxy);
                }
            }

        } catch (JSONException e) {
            // nothing to do
        } catch (IOException e) {
            // nothing to do
        } finally {
            // Marks the class ready even after a failure, so a broken asset is not re-read on the
            // next setup call.
            isReady = true;
        }
    }

    static void configure(final Callback callback) {
        // retryCount in this log is already incremented for delayed re-attempts, because retry
        // bumps it right after scheduling.
        Log.d("Start configuration (retry: " + retryCount + ")");

        // A non-empty localConfig names an asset used instead of the server; this path runs
        // synchronously on the caller's thread and never retries.
        if (!env.getLocalConfig().isEmpty()) {
            try {
                JSONObject config = Utils.loadJSON(Utils.getApplication().getAssets().open(env.getLocalConfig()));

                if (config != null) {
                    Log.v("Config: " + config.toString(4));
                }

                // Trackable requires both a successful parse and the parsed trackable flag; any
                // exception, including a missing asset, reports false.
                didConfigure(callback, parseResponse(config) && session.getTrackable());
            } catch (Exception e) {
                Log.e(e.getLocalizedMessage());
                didConfigure(callback, false);
            }
        }
        else {
            ReproThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // The request body is built on the ReproThread, so getLocale and getUserID run
                    // there and may read shared preferences off the caller's thread.
                    JSONObject postJson = new JSONObject(new HashMap<String, Object>() {
                        {
                            put("token", getToken());
                            put("os", "android");
                            put("sdk_version", BuildConfig.SDK_VERSION);
                            put("idfv", DeviceID.get());
                            put("device", device);
                            put("os_version", osVersion);
                            put("locale", getLocale());
                            put("user_annotation", getUserID());
                            put("is_first_launch", Utils.isFirstLaunchWithinInstallDateRange());
                        }
                    });

                    // Pretty-printing exists only for logging, yet a JSONException here returns
                    // without posting the request and without invoking the callback.
                    try {
                        Log.v("Parameters: " + postJson.toString(4));
                    } catch (JSONException e) {
                        Log.e("Invalid parameters");
                        return;
                    }

                    HTTPConnection.postJSONObject(env.getSessionConfUrl(), null, postJson, new HTTPConnection.Callback() {
                        @Override
                        public void onSuccess(InputStream inputStream) {
                            try {
                                final JSONObject config = new JSONObject(Utils.readString(inputStream));
                                Log.v("Config response received.");

                                // A body that parses as JSON but lacks a usable insight object is
                                // retried, like a body that is not JSON at all.
                                if (Config.parseResponse(config)) {
                                    didConfigure(callback, session.getTrackable());
                                } else {
                                    retry(callback);
                                }
                            } catch (JSONException e) {
                                Log.e("Config: couldn't parse response as json", e);
                                retry(callback);
                            }
                        }

                        @Override
                        public void onError(int statusCode, InputStream inputStream, Throwable error) {
                            // A plain IOException without a status code is treated as an
                            // unauthorized (invalid or empty) app token.

                            if (isMalformed401Response(error)) {
                                Log.e("Config failed: Unauthorized token (" + error.getLocalizedMessage() + ")");
                            } else if (error != null) {
                                Log.e("Config failed: " + error.getLocalizedMessage(), error);
                            } else {
                                Log.e("Config failed: status: " + statusCode + ", data: " + Utils.readString(inputStream));
                            }

                            // Ends configuration as untrackable without retry when the server sent
                            // a body or the error is a plain IOException. Other bodiless errors
                            // are retried; a SocketTimeoutException, for example, is a subclass
                            // and fails the exact-class test.
                            if (inputStream != null || isMalformed401Response(error)) {
                                didConfigure(callback, false);
                            } else {
                                retry(callback);
                            }
                        }

                        // Compares the exact class, so IOException subclasses such as
                        // UnknownHostException or SocketTimeoutException do not match.
                        private boolean isMalformed401Response(final Throwable error) {
                            return (error != null) && (error.getClass() == IOException.class);
                        }
                    });
                }
            });
        }

    }

    /**
     * Requires an "insight" object, then copies its fields into session. Absent keys fall back to
     * sessionDefaults rather than to current session values, so a later response missing a key
     * resets that setting to its initial default.
     */
    private static boolean parseResponse(JSONObject config) {
        Log.config(config);

        try {
            JSONObject insight = config.optJSONObject("insight");
            if (null == insight) {
                Assert.assertFailed("Invalid configuration: insight is empty");
                return false;
            }

            // Stored unparsed; optJSONObject leaves it null when remote_config is absent or not an
            // object.
            session.setReceivedRawRemoteConfig(config.optJSONObject("remote_config"));
            session.setAppId(insight.optInt("app_id", sessionDefaults.getAppId()));
            session.setTrackable(insight.optBoolean("trackable", sessionDefaults.getTrackable()));
            session.setImageDownloadTimeout(insight.optInt("image_download_timeout", sessionDefaults.getImageDownloadTimeout()));
            // Goes through the setter's guard, so 0 or a negative value becomes 3000.
            session.setDataUploadIntervalMills(insight.optInt("data_upload_interval", sessionDefaults.getDataUploadIntervalMills()));
            session.setInsightId(insight.optInt("id", sessionDefaults.getInsightId()));
            session.setInAppMessageRefetchable(insight.optBoolean("in_app_message_refetchable", sessionDefaults.getInAppMessageRefetchable()));
            session.setInAppMessageRefetchInterval(insight.optInt("in_app_message_refetch_interval", sessionDefaults.getInAppMessageRefetchInterval()));
            session.setAllowDataCompression(insight.optBoolean("allow_data_compression", sessionDefaults.isAllowDataCompression()));
            // An absent or non-object silver_egg becomes an empty object, clearing domain and
            // merchantId to "".
            session.setSilverEgg(insight.optJSONObject("silver_egg") == null ? new JSONObject() : insight.optJSONObject("silver_egg"));

            // responded_at is in seconds
            long respondedAt = config.optLong("responded_at", System.currentTimeMillis() / 1000L) * 1000L;
            // Example: responded_at 1000 gives 1000000 ms; with a local clock of 999400 ms the
            // offset is +600. Without responded_at the fallback is local seconds truncated, so the
            // offset lands between about -999 and 0 ms.
            session.setTimeOffsetMillis(respondedAt - (System.currentTimeMillis()));

            return true;
        } catch (Exception e) {
            Assert.assertFailed("Invalid configuration", e);
            return false;
        }
    }

    /**
     * Schedules configure with a delay chosen from the current count, then increments it. The
     * trace is: first failure waits 3000 ms, second 10000, third 30000, and a fourth gives up with
     * false, so configure makes at most four attempts.
     */
    private static void retry(final Callback callback) {
        if (retryCount < MAX_RETRY_COUNT) {
            ReproThread.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    configure(callback);
                }
            }, retryInterval(retryCount));

            // Incremented after posting; the value is read again only when the delayed configure
            // runs.
            retryCount += 1;
        } else {
            Log.e("Failed to retry configuration 3 times");
            didConfigure(callback, false);
        }
    }

    /**
     * The counter is reset after the callback, so a later configure cycle starts again from the
     * shortest delay.
     */
    private static void didConfigure(Callback callback, boolean trackable) {
        callback.didConfigure(trackable);
        retryCount = 0;
    }

    /**
     * Rejects null or empty IDs with a warning, then keeps the trimmed value in memory and writes
     * it with commit, which blocks until preferences are saved.
     */
    synchronized static void setUserID(String userID) {
        if (userID == null || userID.equals("")) {
            Log.w("User ID cannot be null or empty");
            return;
        }

        String trimmedUserID = User.trimUid(userID);
        Log.i("Set user ID: " + trimmedUserID);

        userId = trimmedUserID;

        SharedPreferences.Editor e = Utils.getApplication().getSharedPreferences("io.repro.user", Context.MODE_PRIVATE).edit();
        e.putString("id", trimmedUserID);
        e.commit();
    }

    synchronized static String getUserID() {
        // An empty cache is re-read from preferences on every call until a non-empty ID has been
        // stored.
        if (userId.equals("")) {
            SharedPreferences prefs = Utils.getApplication().getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
            userId = prefs.getString("id", "");
        }

        return userId;
    }

    /**
     * Not synchronized at class level; Session's getter takes its own lock.
     */
    public static String getSessionID() {
        return session.getSessionId();
    }

    public static synchronized String getToken() {
        return token;
    }

    public static synchronized boolean isAllowDataCompression() {
        return session.isAllowDataCompression();
    }

    synchronized static void setToken(String value) {
        token = value;
    }

    synchronized static String getAAID() {
        return aaid;
    }

    synchronized static void setAAID(String value) {
        aaid = value;
    }

    static int getDataUploadIntervalMills() {
        return session.getDataUploadIntervalMills();
    }

    static int getInAppMessageRefetchIntervalMillis() {
        return session.getInAppMessageRefetchInterval();
    }

    static long getTimeOffsetMillis() {
        return session.getTimeOffsetMillis();
    }

//region PushRegistration methods

    private final static String REGISTRATION_ID_SHARED_PREFERENCES_NAME = "io.repro.registration_id";
    private final static String REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME = "id";

    /*package*/ synchronized static String getPushRegistrationID() {
        // Reads straight from preferences each call, returning "" when no ID was ever stored or no
        // Application is available.
        Context context = Utils.getApplication();
        if (context == null) {
            Assert.assertFailed("Failed to get push registration ID: can't get context.");
            return "";
        }

        SharedPreferences preferences = context.getSharedPreferences(REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, "");
    }

    /*package*/ synchronized static void setPushRegistrationID(final String id) {
        // Requires an Application context; returns after reporting through Assert when none is
        // available.
        Context context = Utils.getApplication();
        if (context == null) {
            Assert.assertFailed("Failed to set push registration ID: can't get context.");
            return;
        }
        // A null ID is stored as "", which getPushRegistrationID cannot tell apart from a
        // never-stored ID.
        String registrationID = id != null ? id : "";

        Log.d("Push Registration ID: " + registrationID);

        SharedPreferences.Editor e = context.getSharedPreferences(REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        e.putString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, registrationID);
        // Unlike setUserID, this uses apply, so the write to disk happens asynchronously.
        e.apply();
    }

//endregion PushRegistration methods

    private static long retryInterval(int retryCount) {
        // Delays grow with the attempt count: 3 s, 10 s, 30 s, and 60 s for any count of 3 or
        // more, which retry never passes because it stops once the count reaches 3.
        switch (retryCount) {
            case 0:
                return 3000;
            case 1:
                return 10000;
            case 2:
                return 30000;
            default:
                return 1000 * 60;
        }
    }

}
