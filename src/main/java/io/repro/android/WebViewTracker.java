/*
 * Wraps an app's WebViewClient so that pages in a WebView can call SDK tracking and user-profile
 * methods by navigating to URLs with a custom scheme. All callbacks except the two
 * shouldOverrideUrlLoading variants forward to the wrapped client, or to the WebViewClient
 * defaults when none was given. The URL-loading callbacks parse the URL, and when its scheme
 * matches they take the host as the method name, the "data" query parameter as JSON and the path
 * segments as profile selectors, dispatch through callSDKMethod and consume the navigation. Each
 * dispatched handler checks opt-in status first, and exceptions thrown during dispatch are caught
 * and passed to Assert.assertFailed.
 */
package io.repro.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.tracking.WebViewStandardEventPropertiesConverter;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class WebViewTracker extends WebViewClient {

    /**
     * Compared with equals against the scheme returned by Uri.getScheme, so only an exact,
     * case-sensitive match routes a URL to the SDK.
     */
    private static String REPRO_SCHEME = "repro";

    // Wrapped client that receives every callback not handled here; may be null.
    private final WebViewClient mClient;

    /**
     * A null client is allowed: every forwarding override then falls back to the base
     * WebViewClient behaviour, so the tracker can also serve as the WebView's only client.
     */
    WebViewTracker(WebViewClient client) {
        mClient = client;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // The same null check recurs in every forwarding override below; keeping it in each method
        // is what lets a missing wrapped client work without any extra setup.
        if (mClient == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            mClient.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Forwarded unchanged; with no wrapped client the base class decides which of the two
        // messages to send.
        if (mClient == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            mClient.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Resource loads are only passed through; SDK URLs are caught in shouldOverrideUrlLoading,
        // not here.
        if (mClient == null) {
            super.onLoadResource(view, url);
        } else {
            mClient.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (mClient == null) {
            super.onPageCommitVisible(view, url);
        } else {
            mClient.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Page lifecycle callbacks carry no tracking logic, so the wrapped client sees every page
        // start and finish exactly as it would without the tracker.
        if (mClient == null) {
            super.onPageFinished(view, url);
        } else {
            mClient.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mClient == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            mClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // With no wrapped client the base implementation handles the certificate request, which by
        // default cancels it.
        if (mClient == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            mClient.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older overload and the WebResourceRequest overload below are both forwarded, so a
        // wrapped client receives errors whichever one the WebView version invokes.
        if (mClient == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            mClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (mClient == null) {
            super.onReceivedError(view, request, error);
        } else {
            mClient.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Without a wrapped client the base implementation cancels the authentication request.
        if (mClient == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            mClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (mClient == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            mClient.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (mClient == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            mClient.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Without a wrapped client the base implementation cancels the load on an SSL error; the
        // tracker adds no handling of its own.
        if (mClient == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            mClient.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (mClient == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            mClient.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        // Forwarded as is; the base implementation picks which message to send when no client is
        // wrapped.
        if (mClient == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            mClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (mClient == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            mClient.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The returned response comes straight from the wrapped client or the base class; a null
        // result lets the WebView load the resource normally.
        if (mClient == null) {
            return super.shouldInterceptRequest(view, request);
        } else {
            return mClient.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (mClient == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return mClient.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // The boolean result is passed back untouched; the base class returns false, so the
        // WebView handles the key itself.
        if (mClient == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return mClient.shouldOverrideKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older WebView versions call this String overload and newer ones call the
        // WebResourceRequest overload below, so both check the scheme before any forwarding
        // happens.
        Uri uri = Uri.parse(url);
        if (isReproJavaScriptWebViewTrackingUrl(uri)) {
            // Dispatch runs synchronously on the callback thread, before the method returns.
            actualParseAndEvaluateReproWebViewUrl(uri);
            // Returning true marks the navigation as handled, so the page does not leave its
            // current document and the wrapped client never sees the SDK URL.
            return true;
        }

        // Only URLs with another scheme reach this point, keeping the app's own override logic
        // unaffected by the tracker.
        if (mClient == null) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            return mClient.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request already carries a parsed Uri, so no Uri.parse step is needed here.
        Uri url = request.getUrl();
        if (isReproJavaScriptWebViewTrackingUrl(url)) {
            actualParseAndEvaluateReproWebViewUrl(url);
            return true;
        }

        if (mClient == null) {
            return super.shouldOverrideUrlLoading(view, request);
        } else {
            return mClient.shouldOverrideUrlLoading(view, request);
        }
    }

    public static boolean isReproJavaScriptWebViewTrackingUrl(Uri url) {
        return REPRO_SCHEME.equals(url.getScheme());
    }

    public static void actualParseAndEvaluateReproWebViewUrl(Uri url) {
        String methodName = url.getHost();
        String data = url.getQueryParameter("data");
        List<String> pathSegments = url.getPathSegments();
        callSDKMethod(methodName, data, pathSegments);
    }

    /**
     * Maps the host name to a handler; the JSON text is parsed only inside a matching case, so
     * unknown method names never parse their data.
     */
    private static void callSDKMethod(String methodName, String data, List<String> pathSegments) {
        try {
            // A null method name makes the String switch throw NullPointerException, which the
            // catch below takes; a name that matches no case falls through and is ignored without
            // any log.
            switch (methodName) {
                case "track":
                    track(new JSONObject(data));
                    break;
                case "trackViewContent":
                    trackViewContent(new JSONObject(data));
                    break;
                case "trackSearch":
                    trackSearch(new JSONObject(data));
                    break;
                case "trackAddToCart":
                    trackAddToCart(new JSONObject(data));
                    break;
                case "trackAddToWishlist":
                    trackAddToWishlist(new JSONObject(data));
                    break;
                case "trackInitiateCheckout":
                    trackInitiateCheckout(new JSONObject(data));
                    break;
                case "trackAddPaymentInfo":
                    trackAddPaymentInfo(new JSONObject(data));
                    break;
                case "trackPurchase":
                    trackPurchase(new JSONObject(data));
                    break;
                case "trackShare":
                    trackShare(new JSONObject(data));
                    break;
                case "trackLead":
                    trackLead(new JSONObject(data));
                    break;
                case "trackCompleteRegistration":
                    trackCompleteRegistration(new JSONObject(data));
                    break;
                case "setUserProfile":
                    // Only setUserProfile needs the path segments, which select between standard
                    // and custom profile fields.
                    setUserProfile(pathSegments, new JSONObject(data));
                    break;
            }
        } catch (Exception e) {
            // Catches malformed JSON, missing required keys such as "name" or "properties", and
            // any exception raised by the handlers themselves, so nothing propagates back into the
            // WebView callback.
            Assert.assertFailed("Failed to call SDK method via WebView", e);
        }
    }

    /**
     * Expects data such as {"name": "...", "properties": {...}}: a missing name throws
     * JSONException to callSDKMethod, while properties that are absent or not an object become
     * null and the event is still tracked.
     */
    private static void track(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling track method via WebView: end user opted out.");
            return;
        }

        String eventName = data.getString("name");
        JSONObject properties = data.optJSONObject("properties");
        Tracker.track(eventName, properties);
        Log.i("WebView: track " + eventName + " with " + properties);
    }

    /**
     * The content id is read from the top level of data, while the remaining properties are
     * converted from the nested "properties" value.
     */
    private static void trackViewContent(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackViewContent method via WebView: end user opted out.");
            return;
        }

        // A missing "properties" key throws JSONException out of this method, whereas a value the
        // converter rejects raises ConvertException and is only logged here.
        try {
            Tracker.trackViewContent(
                    WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId"),
                    WebViewStandardEventPropertiesConverter.convertToViewContentProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Search events take no content id; only the "properties" value is converted.
     */
    private static void trackSearch(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackSearch method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackSearch(
                    WebViewStandardEventPropertiesConverter.convertToSearchProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Like trackViewContent, this reads contentId from the top level and the other fields from
     * "properties".
     */
    private static void trackAddToCart(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToCart method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackAddToCart(
                    WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId"),
                    WebViewStandardEventPropertiesConverter.convertToAddToCartProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Only the nested "properties" value is converted; there is no top-level id.
     */
    private static void trackAddToWishlist(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToWishlist method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackAddToWishlist(
                    WebViewStandardEventPropertiesConverter.convertToAddToWishlistProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Follows the same pattern: opt-in check, then a single converted "properties" argument.
     */
    private static void trackInitiateCheckout(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackInitiateCheckout method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackInitiateCheckout(
                    WebViewStandardEventPropertiesConverter.convertToInitiateCheckoutProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Same shape as trackInitiateCheckout, with its own converter for payment information.
     */
    private static void trackAddPaymentInfo(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddPaymentInfo method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackAddPaymentInfo(
                    WebViewStandardEventPropertiesConverter.convertToAddPaymentInfoProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Purchase needs four arguments: contentId from the top level, plus value, currency and the
     * other properties from the nested object, e.g. {"contentId": "a1", "properties": {"value":
     * 1200.0, "currency": "JPY"}}.
     */
    private static void trackPurchase(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackPurchase method via WebView: end user opted out.");
            return;
        }

        try {
            // Arguments are evaluated left to right, so a ConvertException from an earlier getter
            // stops the later ones from running and the event is not tracked.
            Tracker.trackPurchase(
                    WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId"),
                    WebViewStandardEventPropertiesConverter.getDoubleProperty(data.get("properties"), "value"),
                    WebViewStandardEventPropertiesConverter.getStringProperty(data.get("properties"), "currency"),
                    WebViewStandardEventPropertiesConverter.convertToPurchaseProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Converts only the nested "properties" value.
     */
    private static void trackShare(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackShare method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackShare(
                    WebViewStandardEventPropertiesConverter.convertToShareProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Same single-argument pattern as the other standard events.
     */
    private static void trackLead(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackLead method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackLead(
                    WebViewStandardEventPropertiesConverter.convertToLeadProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Converts only the nested "properties" value; any ConvertException is logged and nothing is
     * tracked.
     */
    private static void trackCompleteRegistration(JSONObject data) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackCompleteRegistration method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackCompleteRegistration(
                    WebViewStandardEventPropertiesConverter.convertToCompleteRegistrationProperties(data.get("properties"))
            );
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Expects exactly two path segments: the first chooses standard or custom fields and the
     * second names the field or value type, e.g. /standard/Age or /custom/date.
     */
    private static void setUserProfile(List<String> pathSegments, JSONObject data) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling setUserProfile method via WebView: end user opted out.");
            return;
        }

        // Shorter or longer paths are rejected before get(0) and get(1) are read, so those indexes
        // are always in range below.
        if (pathSegments.size() != 2) {
            Log.w("setUserProfile: invalid path segments");
            return;
        }

        if ("standard".equals(pathSegments.get(0))) {
            setStandardUserProfile(pathSegments.get(1), data);
        } else if ("custom".equals(pathSegments.get(0))) {
            setCustomUserProfile(pathSegments.get(1), data);
        } else {
            Log.w("setUserProfile: invalid type specified " + pathSegments.get(0));
        }
    }

    private static void setStandardUserProfile(String type, JSONObject data) {
        // The string form of "value" is used directly for the email address and otherwise appears
        // only in log messages; numeric fields re-read the value with the typed opt methods.
        String value = data.optString("value", "");
        switch (type) {
            case "EmailAddress": {
                // An absent value yields the "" fallback, so it is rejected here just like an
                // empty address.
                if (value.isEmpty()) {
                    Log.w("setStandardUserProfile/EmailAddress: invalid value");
                    return;
                }
                Repro.setUserEmailAddress(value);
                break;
            }
            case "Age": {
                // optInt accepts numbers and numeric strings; Integer.MIN_VALUE doubles as the
                // absence marker, so that exact value is treated as missing.
                int intValue = data.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {  // no good value available
                    Log.w("setStandardUserProfile/Age: invalid value " + value);
                    return;
                }
                Repro.setUserAge(intValue);
                break;
            }
            case "DateOfBirth": {
                // The long is passed to new Date(long), so it is read as milliseconds since the
                // epoch.
                long longValue = data.optLong("value", Long.MIN_VALUE);
                if (longValue == Long.MIN_VALUE) {  // no good value available
                    Log.w("setStandardUserProfile/DateOfBirth: invalid date value " + value);
                    return;
                }
                Repro.setUserDateOfBirth(new Date(longValue));
                break;
            }
            case "Gender": {
                // The integer is a code that fromInt maps to an enum constant; a code it does not
                // map returns null and is logged below.
                int intValue = data.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {  // no good value available
                    Log.w("setStandardUserProfile/Gender: invalid value " + value);
                    return;
                }
                UserProfileGender gender = UserProfileGender.fromInt(intValue);
                if (gender == null) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + value);
                    return;
                }
                Repro.setUserGender(gender);
                break;
            }
            case "Prefecture": {
                // Uses the same two-stage check as Gender: first a readable integer, then a code
                // that fromInt maps.
                int intValue = data.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {  // no good value available
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                    return;
                }
                UserProfilePrefecture prefecture = UserProfilePrefecture.fromInt(intValue);
                if (prefecture == null) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                    return;
                }
                Repro.setUserResidencePrefecture(prefecture);
                break;
            }
            default:
                Log.w("setStandardUserProfile: invalid type specified " + type);
                break;
        }
    }

    private static void setCustomUserProfile(String type, JSONObject data) {
        // The key is mandatory for every custom type; a null fallback makes a missing key
        // detectable before the switch runs.
        String key = data.optString("key", null);
        // Kept only as a readable form of the value for the warnings below.
        String value = data.optString("value", "");
        if (key == null) {
            Log.w("setCustomUserProfile/" + type + ": the key was given null");
            return;
        }
        switch (type) {
            case "int": {
                // Integer.MIN_VALUE marks a missing or non-numeric value, as in the standard Age
                // field.
                int intValue = data.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {  // no good value available
                    Log.w("setCustomUserProfile/int: invalid value " + value);
                    return;
                }
                Repro.setIntUserProfile(key, data.optInt("value"));
                break;
            }
            case "double": {
                // optDouble returns Double.MIN_VALUE only when the value is missing or not
                // numeric, so exactly that value is treated as absent.
                double dValue = data.optDouble("value", Double.MIN_VALUE);
                if (dValue == Double.MIN_VALUE) {  // no good value available
                    Log.w("setCustomUserProfile/double: invalid value " + value);
                    return;
                }
                Repro.setDoubleUserProfile(key, dValue);
                break;
            }
            case "string": {
                // optString turns a non-string value such as 5 into its text "5", so only a
                // missing value leaves the null fallback.
                String stringValue = data.optString("value", null);
                if (stringValue == null) {  // no good value available
                    Log.w("setCustomUserProfile/string: key or value was given null");
                    return;
                }
                Repro.setStringUserProfile(key, stringValue);
                break;
            }
            case "date": {
                // Read as epoch milliseconds like DateOfBirth; Long.MIN_VALUE marks a missing or
                // non-numeric value.
                long longValue = data.optLong("value", Long.MIN_VALUE);
                if (longValue == Long.MIN_VALUE) {  // no good value available
                    Log.w("setCustomUserProfile/date: invalid value " + value);
                    return;
                }
                Repro.setDateUserProfile(key, new Date(longValue));
                break;
            }
            default:
                Log.w("setCustomUserProfile: invalid type specified " + type);
                break;
        }
    }
}
