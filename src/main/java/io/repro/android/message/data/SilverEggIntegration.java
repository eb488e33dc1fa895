/*
 * Holds process-wide settings for an external product-recommendation API and uses them to check
 * messages and build request URLs. The domain, merchant ID, cookie and product key are stored in
 * static fields by the setters, so they must be set before hasRequiredParameters or
 * buildRecommendRequestUrl read them. The checks run against an in-app message's HTML panel and
 * the event that triggered it. SilverEggApiOptions carries the per-request cookie and product key
 * name into the URL builder.
 */
package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.html.HtmlMessagePanel;

import java.util.Map;

import org.json.JSONObject;

public class SilverEggIntegration {
    /**
     * Query keys that isSilverEggParameters and hasValidSilverEggParameters look for in a JSON
     * object.
     */
    private static final String URL_PARAM_KEY_CREF = "silverEggCref";
    private static final String URL_PARAM_KEY_PROD = "silverEggProd";
    /**
     * Static, so one value is shared by every caller in the process, and the last setter call
     * wins.
     */
    private static String sSilverEggCookie;
    private static String sSilverEggProdKey;
    private static String sDomain;
    private static String sMerchantId;

    /**
     * Ignores null and keeps the previous value, but accepts an empty string, which getCookie then
     * reports as null.
     */
    public static void setCookie(String key) {
        if (key == null) {
            Log.w("SilverEggIntegration: Cookie cannot be set to null.");
            return;
        }
        sSilverEggCookie = key;
    }

    // Returns null if it has not been set.
    public static String getCookie() {
        if (sSilverEggCookie == null || sSilverEggCookie.isEmpty()) {
            return null;
        }
        return sSilverEggCookie;
    }

    /**
     * Like setCookie, a null is ignored, but an empty string is stored and getProdKey returns it
     * unchanged.
     */
    public static void setProdKey(String key) {
        if (key == null) {
            Log.w("SilverEggIntegration: ProdKey cannot be set to null.");
            return;
        }
        sSilverEggProdKey = key;
    }

    public static String getProdKey() {
        return sSilverEggProdKey;
    }

    /**
     * Returns false when the message has no panel; otherwise the panel decides.
     */
    public static boolean isSilverEggMessage(InAppMessage message) {
        if (message.getPanel() == null) {
            return false;
        }

        return message.getPanel().isSilverEggMessage();
    }

    /**
     * Returns true if either key exists, even with an empty value; hasValidSilverEggParameters is
     * the stricter check.
     */
    public static boolean isSilverEggParameters(JSONObject jsonObject) {
        return jsonObject.has(URL_PARAM_KEY_CREF) || jsonObject.has(URL_PARAM_KEY_PROD);
    }

    public static boolean hasValidSilverEggParameters(JSONObject jsonObject) {
        // optString with a null fallback yields null for a missing key, so isPresent treats a
        // missing key and an empty value the same way.
        String prodVal = jsonObject.optString(URL_PARAM_KEY_PROD, null);
        String crefVal = jsonObject.optString(URL_PARAM_KEY_CREF, null);
        return isPresent(prodVal) && isPresent(crefVal);
    }

    private static boolean isPresent(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Not validated here; hasRequiredParameters rejects a null or empty domain later.
     */
    public static void setDomain(String domain) {
        sDomain = domain;
    }

    public static void setMerchantId(String merchantId) {
        sMerchantId = merchantId;
    }

    // Returns null if the given message does not have the value set any prod_id.
    public static String getProdId(InAppMessage message, String specifiedProdKeyName) {
        Map<String, Object> properties = null;
        if (message.getEventThatTriggeredThisMessage() != null) {
            properties = message.getEventThatTriggeredThisMessage().getProperties();
        }
        if (properties == null) {
            Log.d("The prod_id could not be found because the event property is null.");
            return null;
        }
        String key = specifiedProdKeyName;
        if (!properties.containsKey(key)) {
            Log.d("The prod_id could not be found because it is not included in the event properties.");
            return null;
        }
        Object prodIdValue = properties.get(key);
        String prodId = (prodIdValue instanceof String) ? (String) prodIdValue : null;
        if (prodId == null || prodId.isEmpty()) {
            Log.w("The prod_id in the event property is an invalid value.");
            return null;
        }
        return prodId;
    }

    /**
     * Checks domain, merchant ID, cookie, spec ID and item count in that order and stops at the
     * first failure, logging which parameter caused it.
     */
    public static boolean hasRequiredParameters(InAppMessage message, String silverEggCookie) {
        HtmlMessagePanel htmlPanel = (HtmlMessagePanel) message.getPanel();
        if (htmlPanel == null) {
            Log.e("Failed to check parameters because the panel is null.");
            return false;
        }

        if (!(message.getPanel() instanceof HtmlMessagePanel)) {
            Assert.assertFailed("This panel is not an HtmlMessagePanel.");
            return false;
        }

        String domain = sDomain;
        if (!isPresent(domain)) {
            Log.w("The parameter 'domain' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        String merchantId = sMerchantId;
        if (!isPresent(merchantId)) {
            Log.w("The parameter 'merchant_id' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        String cookie = silverEggCookie;
        if (!isPresent(cookie)) {
            Log.w("The parameter 'cookie' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        String specId = htmlPanel.getSilverEggSpecId();
        if (!isPresent(specId)) {
            Log.w("The parameter 'spec_id' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        String numVal = htmlPanel.getSilverEggItemNum();
        if (!isPresent(numVal)) {
            Log.w("The parameter 'item_num' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        // The item count is stored as text, so it must parse as a positive int: "3" passes, while
        // "0", "-2", "abc" and " 3" (with its leading space) fail.
        int num;
        try {
            num = Integer.parseInt(htmlPanel.getSilverEggItemNum());
        } catch (NumberFormatException e) {
            Log.w("The parameter 'item_num' for Silver Egg is not a number.");
            return false;
        }
        if (num <= 0) {
            Log.w("The parameter 'item_num' for Silver Egg is not a valid number.");
            return false;
        }

        return true;
    }

    /**
     * Does not check the values itself; a missing domain or merchant ID is passed straight into
     * the Uri.Builder.
     */
    public static String buildRecommendRequestUrl(InAppMessage message, SilverEggApiOptions options) {
        HtmlMessagePanel htmlPanel = (HtmlMessagePanel) message.getPanel();
        if (htmlPanel == null) {
            Log.e("The given panel is null");
            return null;
        }

        if (!(message.getPanel() instanceof HtmlMessagePanel)) {
            Assert.assertFailed("The given panel is not the type of HtmlMessagePanel.");
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(sDomain);
        builder.path("/pycre5/json/recommend");
        // Uri.Builder percent-encodes each query value, so cookies or IDs containing spaces or '&'
        // do not break the query string.
        builder.appendQueryParameter("merch", sMerchantId);
        builder.appendQueryParameter("cookie", options.getSilverEggCookie());
        builder.appendQueryParameter("spec", htmlPanel.getSilverEggSpecId());
        builder.appendQueryParameter("num", String.valueOf(htmlPanel.getSilverEggItemNum()));
        // The product key name comes from options, not from the static sSilverEggProdKey, and the
        // prod parameter is left out entirely when no valid product ID is found.
        String prodId = getProdId(message, options.getSilverEggProdKey());
        if (prodId != null) {
            builder.appendQueryParameter("prod", prodId);
        }

        return builder.build().toString();
    }

    // Parameters for requests to the Silver Egg API.
    public static class SilverEggApiOptions {
        private String mSilverEggCookie;
        private String mSilverEggProdKey;

        public static SilverEggApiOptions create() {
            return new SilverEggApiOptions();
        }

        public SilverEggApiOptions setSilverEggCookie(String silverEggCookie) {
            this.mSilverEggCookie = silverEggCookie;
            return this;
        }

        public SilverEggApiOptions setSilverEggProdKey(String silverEggProdKey) {
            this.mSilverEggProdKey = silverEggProdKey;
            return this;
        }

        public String getSilverEggCookie() {
            return mSilverEggCookie;
        }

        public String getSilverEggProdKey() {
            return mSilverEggProdKey;
        }
    }
}
