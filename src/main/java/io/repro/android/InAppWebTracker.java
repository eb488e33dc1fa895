/*
 * Intercepts link navigations from an HTML in-app message's WebView and routes each URL one of
 * three ways. URLs with the repro scheme become SDK calls. URLs matching the stored universal-link
 * pattern go to the registered open-URL callback. Any other URL is handed to an ACTION_VIEW
 * intent. For repro URLs the host picks the call, the path segments pick the variant, and the data
 * query parameter carries a JSON object that callSDKMethod dispatches to tracking, user-profile,
 * close or CTA handlers. A shared flag blocks later SDK calls once a close or CTA succeeds, and
 * both dispatch overloads are synchronized so the flag is checked and updated one call at a time.
 */
package io.repro.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.message.HtmlMessageFragment;
import io.repro.android.message.data.ForwarderApi;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;
import io.repro.android.util.JSONUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppWebTracker extends WebViewClient {
    private static final String REPRO_SCHEME = "repro";

    /**
     * Fragment showing the message; it starts outside intents, closes the dialog and runs CTA
     * actions.
     */
    private final HtmlMessageFragment mFragment;
    private final InAppMessage mInAppMessage;
    /**
     * Cookie passed on to the forwarder API task when a Silver Egg CTA is clicked.
     */
    private final String mSilverEggCookie;

    /**
     * Becomes true once closeDialog or clickCta reports success, and from then on callSDKMethod
     * drops all four SDK methods; any exception during dispatch sets it back to false.
     */
    private boolean mIsTappedButton = false;

    public InAppWebTracker(HtmlMessageFragment fragment, InAppMessage inAppMessage, String silverEggCookie) {
        mFragment = fragment;
        mInAppMessage = inAppMessage;
        mSilverEggCookie = silverEggCookie;
    }

    /**
     * String-based callback with the same routing as the WebResourceRequest overload; it returns
     * true for every URL it handles itself, so the WebView does not load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        Uri url = Uri.parse(urlString);
        if (isReproScheme(url)) {
            callSDKMethod(url.getHost(), url.getPathSegments(), url.getQueryParameter("data"));
            return true;
        } else if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(urlString)) { // Universal Link
            // A matching URL is consumed even when no callback is registered, so it is neither
            // loaded in the WebView nor opened externally.
            Repro.OpenUrlCallback callback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
            if (callback != null) {
                callback.onOpened(url);
            }
            return true;
        } else {
            // Any other URL opens in whichever app handles it; if no app does, the WebView's
            // default handling decides.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlString));
                mFragment.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return super.shouldOverrideUrlLoading(view, urlString);
            }
        }
    }

    /**
     * Request-based callback with the same routing as the string overload above.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (isReproScheme(url)) {
            callSDKMethod(url.getHost(), url.getPathSegments(), url.getQueryParameter("data"));
            return true;
        } else if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(url.toString())) { // Universal Link
            Repro.OpenUrlCallback callback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
            if (callback != null) {
                callback.onOpened(url);
            }
            return true;
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                mFragment.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }

    /**
     * The comparison is case-sensitive, and a URL without a scheme yields null, which never
     * matches.
     */
    private boolean isReproScheme(Uri url) {
        return REPRO_SCHEME.equals(url.getScheme());
    }

    /**
     * These are the names guarded by mIsTappedButton, and they cover every case of the dispatch
     * switch, so an unknown host skips the guard and reaches the default branch.
     */
    private boolean isSDKMethod(String method) {
        List<String> sdkMethods = Arrays.asList(
                "closeDialog",
                "clickCta",
                "setUserProfile",
                "track");

        return sdkMethods.contains(method);
    }

    /**
     * Dispatches with no path segments; closeDialog and clickCta read none.
     */
    synchronized void callSDKMethod(String method, String data) {
        callSDKMethod(method, null, data);
    }

    /**
     * Dispatches one repro URL. setUserProfile and track expect segment 0 to be standard or custom
     * and segment 1 to name the type or event; any other first segment does nothing. data must
     * parse as a JSON object for every branch except closeDialog. The profile and tracking
     * helpers' results are discarded and never change mIsTappedButton.
     */
    synchronized void callSDKMethod(String method, List<String> pathSegments, String data) {
        if (method == null) {
            Log.v("InAppWebTracker: Passed host was null.");
            return;
        }
        // After a successful close or CTA, even tracking and profile calls from the page are
        // ignored, so a second tap has no effect.
        if (isSDKMethod(method) && mIsTappedButton) {
            Log.v("InAppWebTracker: Already tapped html in app button.");
            return;
        }
        try {
            switch (method) {
                case "closeDialog":
                    Log.d("HTML InApp: Close button tapped.");
                    // The result of closeDialog(true) becomes the guard flag.
                    mIsTappedButton = mFragment.closeDialog(true);
                    break;
                case "clickCta":
                    mIsTappedButton = clickCta(new JSONObject(data));
                    break;
                case "setUserProfile":
                    if ("standard".equals(pathSegments.get(0))) {
                        setStandardUserProfile(pathSegments.get(1), new JSONObject(data));
                    } else if ("custom".equals(pathSegments.get(0))) {
                        setCustomUserProfile(pathSegments.get(1), new JSONObject(data));
                    }
                    break;
                case "track":
                    if ("standard".equals(pathSegments.get(0))) {
                        trackStandardEvent(pathSegments.get(1), new JSONObject(data));
                    } else if ("custom".equals(pathSegments.get(0))) {
                        // Custom events take their name from data, so the second path segment is
                        // not read here.
                        trackCustomEvent(new JSONObject(data));
                    }
                    break;
                default:
                    Log.v("InAppWebTracker: Passed host name is not supported one, host name: " + method);
            }
        } catch(Exception e) {
            // Any failure, such as data that is not a JSON object or too few path segments, is
            // reported and clears the guard so the page can try again.
            Assert.assertFailed("Failed to call SDK method via WebView", e);
            mIsTappedButton = false;
        }
    }

    /**
     * Checks event properties against a required list and an allowed list. It returns false only
     * for a missing required key, a required key set to JSON null or to the strings null or
     * undefined, or a required value that is not numeric. Unknown keys and a bad optional value or
     * num_items type only log a warning and still return true.
     */
    private boolean validateProperties(JSONObject properties, List<String> required,
                                       List<String> allowed) {
        if (properties == null) {
            // the page may leave out the properties of an event whose properties are all optional
            properties = new JSONObject();
        }
        // With required keys, a null or empty properties object fails on the first key instead of
        // throwing.
        if (required != null) {
            for (String k : required) {
                if (!properties.has(k)) {
                    Log.w("Missing required key: " + k);
                    return false;
                }
                String v = properties.optString(k);
                // Rejects an explicit JSON null as well as the literal strings null and undefined.
                if (properties.isNull(k) || "null".equals(v) || "undefined".equals(v)) {
                    Log.w(k + " must be specified.");
                    return false;
                }
            }

            // Double.MIN_VALUE marks a value optDouble cannot read as a number: {"value":"abc"}
            // yields the sentinel and fails, while {"value":"12.5"} reads as 12.5 and passes.
            if (required.contains("value")
                    && properties.optDouble("value", Double.MIN_VALUE) == Double.MIN_VALUE) {
                Log.w("Required value 'value' type is invalid:" + properties.optString("value"));
                return false;
            }
        }

        // Extra keys are tolerated; each one is only logged.
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (!allowed.contains(k)) {
                Log.w("Invalid property key specified: " + k);
            }
        }

        if (allowed.contains("value") && properties.has("value")
                && properties.optDouble("value", Double.MIN_VALUE) == Double.MIN_VALUE) {
            Log.w("'value' type is invalid:" + properties.optString("value"));
        }

        // Integer.MIN_VALUE marks a num_items that cannot be read as an int; this check only
        // warns.
        if (allowed.contains("num_items") && properties.has("num_items")
                && properties.optInt("num_items", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            Log.w("'num_items' type is invalid:" + properties.optString("num_items"));
        }

        return true;
    }

    /**
     * Maps a standard event name to its Repro tracking call. Each branch reads properties with
     * optJSONObject, which gives null when the key is missing or not an object. It then builds the
     * typed properties and calls Repro only if validation passes. ViewContent, AddToCart and
     * Purchase also pass their required fields as separate arguments. Returns false only for an
     * unknown name.
     */
    private boolean trackStandardEvent(String eventName, JSONObject params) {
        switch (eventName) {
            case "ViewContent":
                JSONObject viewContentJson = params.optJSONObject("properties");
                // Conversion runs before validation; when the check fails its result is simply
                // dropped.
                ViewContentProperties viewContentProperties = ViewContentProperties.fromJson(viewContentJson);
                if (validateProperties(viewContentJson, Arrays.asList("content_id"),
                        Arrays.asList("content_id", "content_name", "content_category",
                                "value", "currency", "extras"))) {
                    // Validation with a required key returns false for null JSON, so
                    // viewContentJson is an object here.
                    Repro.trackViewContent(viewContentJson.optString("content_id"), viewContentProperties);
                }
                break;
            case "AddToCart":
                JSONObject addToCartJson = params.optJSONObject("properties");
                AddToCartProperties addToCartProperties = AddToCartProperties.fromJson(addToCartJson);
                if (validateProperties(addToCartJson, Arrays.asList("content_id"),
                        Arrays.asList("content_id", "content_name", "content_category",
                                "value", "currency", "extras"))) {
                    Repro.trackAddToCart(addToCartJson.optString("content_id"), addToCartProperties);
                }
                break;
            case "AddToWishlist":
                JSONObject addToWishlistJson = params.optJSONObject("properties");
                AddToWishlistProperties addToWishlistProperties = AddToWishlistProperties.fromJson(addToWishlistJson);
                if (validateProperties(addToWishlistJson, null,
                        Arrays.asList("content_id", "content_name", "content_category",
                                "value", "currency", "extras"))) {
                    Repro.trackAddToWishlist(addToWishlistProperties);
                }
                break;
            case "InitiateCheckout":
                JSONObject initiateCheckoutJson = params.optJSONObject("properties");
                InitiateCheckoutProperties initiateCheckoutProperties = InitiateCheckoutProperties.fromJson(initiateCheckoutJson);
                if (validateProperties(initiateCheckoutJson, null,
                        Arrays.asList("content_id", "content_name", "content_category",
                                "value", "currency", "num_items", "extras"))) {
                    Repro.trackInitiateCheckout(initiateCheckoutProperties);
                }
                break;
            case "AddPaymentInfo":
                JSONObject addPaymentInfoJson = params.optJSONObject("properties");
                AddPaymentInfoProperties addPaymentInfoProperties = AddPaymentInfoProperties.fromJson(addPaymentInfoJson);
                if (validateProperties(addPaymentInfoJson, null,
                        Arrays.asList("content_id", "content_category",
                                "value", "currency", "extras"))) {
                    Repro.trackAddPaymentInfo(addPaymentInfoProperties);
                }
                break;
            case "Purchase":
                JSONObject purchaseJson = params.optJSONObject("properties");
                PurchaseProperties purchaseProperties = PurchaseProperties.fromJson(purchaseJson);
                // Purchase is the only event that requires value and currency; value must read as
                // a number, which optDouble then returns.
                if (validateProperties(purchaseJson, Arrays.asList("content_id", "value", "currency"),
                        Arrays.asList("content_id", "value", "currency",
                                "content_name", "content_category",
                                "num_items", "extras"))) {
                    Repro.trackPurchase(purchaseJson.optString("content_id"),
                            purchaseJson.optDouble("value"),
                            purchaseJson.optString("currency"),
                            purchaseProperties);
                }
                break;
            case "Lead":
                JSONObject leadJson = params.optJSONObject("properties");
                LeadProperties leadProperties = LeadProperties.fromJson(leadJson);
                if (validateProperties(leadJson, null,
                        Arrays.asList("content_name", "content_category", "value", "currency",
                                "extras"))) {
                    Repro.trackLead(leadProperties);
                }
                break;
            case "CompleteRegistration":
                JSONObject completeRegistrationJson = params.optJSONObject("properties");
                CompleteRegistrationProperties completeRegistrationProperties = CompleteRegistrationProperties.fromJson(completeRegistrationJson);
                if (validateProperties(completeRegistrationJson, null,
                        Arrays.asList("content_name", "value", "currency", "status", "extras"))) {
                    Repro.trackCompleteRegistration(completeRegistrationProperties);
                }
                break;
            case "Search":
                JSONObject searchJson = params.optJSONObject("properties");
                SearchProperties searchProperties = SearchProperties.fromJson(searchJson);
                if (validateProperties(searchJson, null,
                        Arrays.asList("content_id", "content_category",
                                "value", "currency", "search_string", "extras"))) {
                    Repro.trackSearch(searchProperties);
                }
                break;
            case "Share":
                JSONObject shareJson = params.optJSONObject("properties");
                ShareProperties shareProperties = ShareProperties.fromJson(shareJson);
                if (validateProperties(shareJson, null,
                        Arrays.asList("content_id", "content_name", "content_category",
                                "service_name", "extras"))) {
                    Repro.trackShare(shareProperties);
                }
                break;
            default:
                Log.w("trackStandardEvent: invalid event name specified");
                return false;
        }
        return true;
    }

    /**
     * Tracks a page-defined event named by data.name. The name must be present, not null, not
     * start with the reserved ___repro___ prefix, and be at most 191 characters long; a
     * 192-character name is rejected. Without a properties key the event is tracked with no
     * properties.
     */
    private boolean trackCustomEvent(JSONObject params) {
        String key = params.optString("name", null);
        if (key == null || params.isNull("name")) {
            Log.w("trackCustomEvent: key must be specified.");
            return false;
        } else if (key.startsWith("___repro___") || key.length() > 191) {
            Log.w("trackCustomEvent: invalid key " + key);
            return false;
        }
        if (!params.has("properties")) {
          Repro.track(key);
          return true;
        }
        // properties may be a nested object, whose JSON text optString returns, or a string
        // containing JSON; either is reparsed into an object and converted to a map. A non-object
        // value such as 5 throws, and the method returns false.
        String properties = params.optString("properties");
        try {
            JSONObject propertiesJson = new JSONObject(properties);
            Map<String, Object> propertiesMap = JSONUtils.toMap(propertiesJson);
            // A null map from the converter drops the event.
            if (propertiesMap != null) {
                Repro.track(key, propertiesMap);
            } else {
                return false;
            }
        } catch (JSONException e) {
            Log.d("trackCustomEvent: value is not a JSON object.");
            return false;
        }
        return true;
    }

    /**
     * Sets one built-in profile field, chosen by type, from data.value. Int and long fields use
     * their type's MIN_VALUE as the sentinel for a missing or unreadable value. rawValue only
     * feeds the log messages, except for EmailAddress, where it is the value itself.
     */
    private boolean setStandardUserProfile(String type, JSONObject params) {
        String rawValue = params.optString("value", "");
        switch (type) {
            case "Gender":
                int genderInt = params.optInt("value", Integer.MIN_VALUE);
                if (genderInt == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Gender: invalid value "
                            + rawValue);
                    return false;
                }
                // fromInt returns null for a number with no matching gender, which is rejected
                // like an unreadable value.
                UserProfileGender gender = UserProfileGender.fromInt(genderInt);
                if (gender == null) {
                    Log.w("setStandardUserProfile/Gender: invalid value "
                            + rawValue);
                    return false;
                }
                Repro.setUserGender(gender);
                break;
            case "Age":
                int age = params.optInt("value", Integer.MIN_VALUE);
                if (age == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Age: invalid value "
                            + rawValue);
                    return false;
                }
                Repro.setUserAge(age);
                break;
            case "DateOfBirth":
                // The value is read as milliseconds since the epoch, the unit Date(long) takes.
                long date = params.optLong("value", Long.MIN_VALUE);
                if (date == Long.MIN_VALUE) {
                    Log.w("setStandardUserProfile/DateOfBirth: invalid date value "
                            + rawValue);
                    return false;
                }
                Repro.setUserDateOfBirth(new Date(date));
                break;
            case "EmailAddress":
                String emailAddress = rawValue;
                // A missing value falls back to the empty default and is rejected; no format check
                // is made.
                if (emailAddress.isEmpty()) {
                    Log.w("setStandardUserProfile/EmailAddress: invalid value");
                    return false;
                }
                Repro.setUserEmailAddress(emailAddress);
                break;
            case "Prefecture":
                int prefectureInt = params.optInt("value", Integer.MIN_VALUE);
                if (prefectureInt == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value "
                            + rawValue);
                    return false;
                }
                UserProfilePrefecture prefecture = UserProfilePrefecture.fromInt(prefectureInt);
                if (prefecture == null) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value "
                            + rawValue);
                    return false;
                }
                Repro.setUserResidencePrefecture(prefecture);
                break;
            default:
                Log.w("setStandardUserProfile: invalid type specified " + type);
                return false;
        }
        return true;
    }

    /**
     * Sets a custom profile attribute named data.key, with the type given by the path segment. A
     * missing key rejects the call for every type; each type then checks the value against its own
     * sentinel before calling Repro.
     */
    private boolean setCustomUserProfile(String type, JSONObject params) {
        String key = params.optString("key", null);
        String rawValue = params.optString("value", "");
        if (key == null) {
            Log.w("setCustomUserProfile/" + type + ": the key was given null");
            return false;
        }
        switch (type) {
            case "int":
                // A value that reads as exactly Integer.MIN_VALUE cannot be told apart from an
                // unreadable one, so it is rejected too.
                int intv = params.optInt("value", Integer.MIN_VALUE);
                if (intv == Integer.MIN_VALUE) {
                    Log.w("setCustomUserProfile/int: invalid value " + rawValue);
                    return false;
                }
                Repro.setIntUserProfile(key, params.optInt("value"));
                break;
            case "double":
                // Double.MIN_VALUE is the smallest positive double, not the most negative, so it
                // marks unreadable input; a real value of 4.9E-324 would also be rejected.
                double doublev = params.optDouble("value", Double.MIN_VALUE);
                if (doublev == Double.MIN_VALUE) {
                    Log.w("setCustomUserProfile/double: invalid value "
                            + rawValue);
                    return false;
                }
                Repro.setDoubleUserProfile(key, doublev);
                break;
            case "string":
                String stringv = params.optString("value", null);
                // Numbers and booleans pass as their text form; only a missing or JSON null value
                // fails.
                if (params.isNull("value") || stringv == null) {
                    Log.w("setCustomUserProfile/string: key or value was given null");
                    return false;
                }
                Repro.setStringUserProfile(key, stringv);
                break;
            case "date":
                // The value is milliseconds since the epoch, as with DateOfBirth.
                long datev = params.optLong("value", Long.MIN_VALUE);
                if (datev == Long.MIN_VALUE) {
                    Log.w("setCustomUserProfile/date: invalid value "
                            + rawValue);
                    return false;
                }
                Repro.setDateUserProfile(key, new Date(datev));
                break;
            default:
                Log.w("setCustomUserProfile: invalid type specified " + type);
                return false;
        }
        return true;
    }

    /**
     * Handles a CTA tap and returns whether the fragment acted, which becomes the guard flag.
     * Silver Egg data first triggers a forwarder call, which is logged and skipped when the data
     * is invalid. The CTA handling then continues either way.
     */
    private boolean clickCta(JSONObject data) {
        // If the `data` is for Silver Egg recommendations, then call forwarder API.
        if (SilverEggIntegration.isSilverEggParameters(data)) {
            if (SilverEggIntegration.hasValidSilverEggParameters(data)) {
                callForwarderApi(data);
            } else {
                Log.e("HTML InApp: Received invalid parameters for Silver Egg recommendation. " +
                        "data=" + data.toString());
            }
        }

        // Get CTA number; a missing or invalid one closes the dialog.
        int ctaNumber = data.optInt("ctaNumber", -1);
        // Without ctaNumber, Silver Egg data counts as a successful tap and closes with true; any
        // other data closes with false.
        if (ctaNumber == -1) {
            if (SilverEggIntegration.isSilverEggParameters(data)) {
                return mFragment.closeDialog(true);
            }
            Log.e("HTML InApp: Received invalid CTA number. data=" + data.toString());
            return mFragment.closeDialog(false);
        } else if (ctaNumber != 1 && ctaNumber != 2) {
            // Only CTA numbers 1 and 2 exist.
            Log.e("HTML InApp: Received invalid CTA number. data=" + data.toString());
            return mFragment.closeDialog(false);
        }

        // Perform the action of the tapped CTA.
        Log.d("HTML InApp: CTA " + ctaNumber + " button tapped.");
        // performAction takes a zero-based index, so CTA 1 maps to 0 and CTA 2 maps to 1.
        return mFragment.performAction(ctaNumber - 1);
    }

    // Call forwarder API with the Silver Egg product and cref.
    private void callForwarderApi(JSONObject data) {
        // getString throws when either key is missing; the failure is reported and nothing is
        // enqueued.
        try {
            String silverEggProd = data.getString("silverEggProd");
            String silverEggCref = data.getString("silverEggCref");
            ForwarderApi.enqueueForwarderApiTask(mInAppMessage, silverEggProd, silverEggCref, mSilverEggCookie);
        } catch (JSONException e) {
            Assert.assertFailed("InAppWebTracker: Could not get silverEggProd or silverEggCref.", e);
        }
    }
}
