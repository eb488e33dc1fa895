/*
 * Records analytics events through a single path: custom events from callers, standard
 * commerce-style events built from typed property objects, and internal lifecycle, push, in-app
 * message and profile events. Entry points trim the name, gather properties into a map and run
 * EventValidator. On failure they log the validator's error; on success they call trackInternal.
 * trackInternal builds the Event, logs it, and then either writes it to the current session
 * directory (restarting that directory's uploader if idle) or buffers it in sTmpEvents when no
 * directory exists, before handing it to Mediator. Buffered events stay until
 * writeTemporaryEventsToFile flushes them or clearTmpEvents drops them.
 */
package io.repro.android;

import android.content.Context;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventFileUtil;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.EventValidator;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.util.WhitespaceRemover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    /* package */ static List<Event> sTmpEvents = new ArrayList<>();

    /**
     * カスタムイベントを記録する.
     *
     * @param eventName イベント名
     */
    public static void track(String eventName) {
        // Whitespace is removed before validation so the validator and the stored event both see
        // the same name.
        final String trimmedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);

        // Null properties and null extras mean only the name is checked here.
        final EventValidator validator = new EventValidator(trimmedEventName, null, null);
        if (validator.validateCustomEvent()) {
            // An empty immutable map is passed so that trackInternal's JSON conversion always has
            // a non-null map to iterate.
            trackInternal(EventProtocol.EventType.EventTypeCustom, trimmedEventName, Collections.<String, Object>emptyMap());
        } else {
            // A rejected event is dropped: nothing is counted, written, buffered or handed to
            // Mediator.
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * プロパティ付きのカスタムイベントを記録する.
     *
     * @param eventName イベント名
     * @param properties イベントプロパティ
     */
    public static void track(String eventName, Map<String, Object> properties) {
        final String trimmedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);

        final EventValidator validator = new EventValidator(trimmedEventName, properties, null);
        if (validator.validateCustomEvent()) {
            // Validation sees the caller's possibly null map, but trackInternal receives an empty
            // map instead, because propertiesMapToJSON iterates its argument unconditionally.
            trackInternal(EventProtocol.EventType.EventTypeCustom, trimmedEventName, properties != null ? properties : Collections.<String, Object>emptyMap());
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * JSONプロパティ付きのカスタムイベントを記録する.
     *
     * @param eventName イベント名
     * @param jsonProperties イベントプロパティ
     */
    public static void track(String eventName, JSONObject jsonProperties) {
        // Copies the top-level keys of the JSON object into a map, storing nested values as they
        // are. A null jsonProperties leaves the map empty, so the event is tracked with no
        // properties.
        Map<String, Object> properties = new HashMap<>();
        if (jsonProperties != null) {
            Iterator<String> iter = jsonProperties.keys();
            try {
                for (String key; iter.hasNext(); ) {
                    key = iter.next();
                    Object value = jsonProperties.get(key);
                    properties.put(key, value);
                }
            } catch (JSONException e) {
                // A JSONException stops the copy at the failing key. Keys already copied stay, and
                // tracking continues with that partial map.
                Assert.assertFailed("Invalid property", e);
            }
        }

        final String trimmedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);

        final EventValidator validator = new EventValidator(trimmedEventName, properties, null);
        if (validator.validateCustomEvent()) {
            // Unlike the Map overload, properties can never be null here.
            trackInternal(EventProtocol.EventType.EventTypeCustom, trimmedEventName, properties);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /* package */ static void trackInternalEventSetUserProfile(Map<String, Object> properties, boolean shouldScheduleMessageShown) {
        // When true, the event goes straight to Mediator without trackInternal, so it is not
        // counted, logged, written or buffered. Only the false branch records it.
        if (shouldScheduleMessageShown) {
            Mediator.showInAppMessage(new Event.EventBuilder()
                    .setType(EventProtocol.EventType.EventTypeInternalSetUserProfile)
                    .setName("___repro___set_user_profile")
                    .setProperties(properties)
                    .build());
        } else {
            trackInternal(EventProtocol.EventType.EventTypeInternalSetUserProfile, "___repro___set_user_profile", properties);
        }
    }

    /* package */ static void trackInternalEventLinkLineId(String userId, String channelId) {
        Map<String, Object> properties = new HashMap<>();
        // Both IDs are stored even when null; propertiesMapToJSON later turns null values into
        // JSONObject.NULL.
        properties.put("line_provided_user_id", userId);
        properties.put("line_provided_channel_id", channelId);
        trackInternal(EventProtocol.EventType.EventTypeInternalLinkLineId, "___repro___link_line_id", properties);
    }

    /* package */ static void trackInternalEventUnlinkLineId(String userId, String channelId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("line_provided_user_id", userId);
        properties.put("line_provided_channel_id", channelId);
        trackInternal(EventProtocol.EventType.EventTypeInternalUnlinkLineId, "___repro___unlink_line_id", properties);
    }

    /**
     * Remote Config取得イベントを記録する.
     *
     * @param properties イベントプロパティ
     */
    public static void trackGetRemoteConfig(Map<String, Object> properties) {
        // Checked with validateStandardEvent under the fixed internal name and with no extras,
        // rather than as a custom event.
        final EventValidator validator = new EventValidator("___repro___get_remote_config", properties, null);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeInternalRemoteConfigActivated, "___repro___get_remote_config", properties);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * {@link EventProtocol.EventType#EventTypeInternalFirstLaunch}イベントを記録する.
     */
    /* package */ static void trackFirstLaunch() {
        trackInternal(EventProtocol.EventType.EventTypeInternalFirstLaunch, "___repro___first_launch", Collections.<String, Object>emptyMap());
    }

    /**
     * {@link Repro}がフォアグランドに移った際に{@link EventProtocol.EventType#EventTypeInternalMoveToForeground}を蓄積する.
     */
    /* package */ static void trackMoveToForeground() {
        // The properties are built fresh on each call, so push_enabled reflects the notification
        // setting at the moment of the move to foreground.
        trackInternal(EventProtocol.EventType.EventTypeInternalMoveToForeground, "___repro___move_to_foreground", buildPushEnabledProperty());
        // A new random UUID session id is set only after the foreground event has passed through
        // trackInternal.
        Config.session.setSessionId(UUID.randomUUID().toString());
    }

    /**
     * Silences the missing serialVersionUID warning raised by the anonymous HashMap subclass that
     * double-brace initialization creates below.
     */
    @SuppressWarnings("serial")
    private static Map<String, Object> buildPushEnabledProperty() {
        Context appCtx = Utils.getApplication();
        return new HashMap<String, Object>() {{
            put("push_enabled", PushNotification.areNotificationsEnabled(appCtx));
        }};
    }

    /**
     * {@link Repro}がバックグランドに移った際に{@link EventProtocol.EventType#EventTypeInternalMoveToBackground}を蓄積する.
     */
    /* package */ static void trackMoveToBackground() {
        trackInternal(EventProtocol.EventType.EventTypeInternalMoveToBackground, "___repro___move_to_background", Collections.<String, Object>emptyMap());
        // Clearing after tracking discards every event still buffered for lack of a session
        // directory, including this background event itself if it was buffered.
        clearTmpEvents();
    }

    /**
     * In-App Messageが表示時に{@link EventProtocol.EventType#EventTypeInternalShowInAppMessage}を蓄積する.
     */
    public static void trackShowInAppMessage(JSONObject message, Map<String, Object> properties) {
        // The message object becomes the event's metadata. Extras are null and the timestamp is
        // null, so trackInternal stamps the current time.
        trackInternal(EventProtocol.EventType.EventTypeInternalShowInAppMessage, "___repro___show_in_app_message", properties, message, null, null);
    }

    /**
     * In-App Messageのボタンタップ時に{@link EventProtocol.EventType#EventTypeInternalClickInAppMessageButton}を蓄積する.
     */
    public static void trackClickInAppMessageButton(Map<String, Object> properties, JSONObject metadata) {
        trackInternal(EventProtocol.EventType.EventTypeInternalClickInAppMessageButton, "___repro___click_in_app_message_button", properties, metadata, null, null);
    }

    /**
     * Push通知を開く際に{@link EventProtocol.EventType#EventTypeInternalOpenPushNotification}を蓄積する.
     */
    /* package */ static void trackOpenPushNotification(String pushId) {
        // A null timestamp makes trackInternal use new Date().
        trackOpenPushNotification(pushId, null);
    }

    /**
     * Push通知を開く際に{@link EventProtocol.EventType#EventTypeInternalOpenPushNotification}を蓄積する.
     * timestampを指定できる. nullの場合は現在時刻となる.
     */
    /* package */ static void trackOpenPushNotification(String pushId, Date timestamp) {
        // Same serial warning suppression as in buildPushEnabledProperty, for the same anonymous
        // subclass reason.
        @SuppressWarnings("serial")
        HashMap<String, Object> properties = new HashMap<String, Object>() {{
            // The push id is stored under the key "repro"; a null pushId appears as
            // JSONObject.NULL in the logged JSON.
            put("repro", pushId);
        }};
        trackInternal(EventProtocol.EventType.EventTypeInternalOpenPushNotification, "___repro___open_push_notification", properties, null, null, timestamp);
    }

    /**
     * ViewContentイベントを記録する.
     *
     * @param contentIdProperty content ID
     * @param properties イベントプロパティ
     */
    /* package */ static void trackViewContent(StringProperty contentIdProperty, ViewContentProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final ViewContentProperties props = properties == null ? new ViewContentProperties() : properties.clone();

        // Only fields whose is…Set flag is true become keys, so an unset field is absent rather
        // than mapped to null. content_id comes from the separate contentIdProperty argument,
        // never from props.
        Map<String, Object> propertyMap = new HashMap<>();
        if (contentIdProperty != null && contentIdProperty.isSet()) {
            propertyMap.put("content_id", contentIdProperty.getValue());
        }
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___view_content", propertyMap, extras);
        // Marks content_id as required. With contentIdProperty null or unset, that key is missing
        // from propertyMap when the validator runs.
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            // Standard events pass null metadata and the filtered extras map, which
            // pullOutExtrasFromProperties never returns as null.
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___view_content", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Searchイベントを記録する.
     *
     * @param properties イベントプロパティ
     */
    /* package */ static void trackSearch(SearchProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final SearchProperties props = properties == null ? new SearchProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }
        if (props.isContentIdSet()) {
            propertyMap.put("content_id", props.getContentId());
        }
        if (props.isSearchStringSet()) {
            propertyMap.put("search_string", props.getSearchString());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        // Unlike view content and add to cart, no property name is marked required before
        // validation.
        final EventValidator validator = new EventValidator("___repro___search", propertyMap, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___search", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * AddToCartイベントを記録する.
     *
     * @param contentIdProperty content ID
     * @param properties イベントプロパティ
     */
    /* package */ static void trackAddToCart(StringProperty contentIdProperty, AddToCartProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final AddToCartProperties props = properties == null ? new AddToCartProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        // As in view content, content_id is taken from the separate argument, and
        // setRequiredPropertyName below demands it.
        if (contentIdProperty != null && contentIdProperty.isSet()) {
            propertyMap.put("content_id", contentIdProperty.getValue());
        }
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___add_to_cart", propertyMap, extras);
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___add_to_cart", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * AddToWishlistイベントを記録する.
     *
     * @param properties イベントプロパティ
     */
    /* package */ static void trackAddToWishlist(AddToWishlistProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final AddToWishlistProperties props = properties == null ? new AddToWishlistProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }
        // For this event, content_id is read from the properties object itself rather than from a
        // separate argument.
        if (props.isContentIdSet()) {
            propertyMap.put("content_id", props.getContentId());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___add_to_wishlist", propertyMap, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___add_to_wishlist", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * InitiateCheckoutイベントを記録する.
     *
     * @param properties イベントプロパティ
     */
    /* package */ static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final InitiateCheckoutProperties props = properties == null ? new InitiateCheckoutProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }
        if (props.isContentIdSet()) {
            propertyMap.put("content_id", props.getContentId());
        }
        // num_items is added when set, alongside the fields shared with the other standard events.
        if (props.isNumItemsSet()) {
            propertyMap.put("num_items", props.getNumItems());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___initiate_checkout", propertyMap, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___initiate_checkout", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * AddPaymentInfoイベントを記録する.
     *
     * @param properties イベントプロパティ
     */
    /* package */ static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final AddPaymentInfoProperties props = properties == null ? new AddPaymentInfoProperties() : properties.clone();

        // This event reads value, currency, content_category and content_id; no content_name is
        // taken from props.
        Map<String, Object> propertyMap = new HashMap<>();
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }

        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }
        if (props.isContentIdSet()) {
            propertyMap.put("content_id", props.getContentId());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___add_payment_info", propertyMap, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___add_payment_info", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /* package */ static void trackPurchase(StringProperty contentIdProperty, DoubleProperty valueProperty, StringProperty currencyProperty, PurchaseProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final PurchaseProperties props = properties == null ? new PurchaseProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        // content_id, value and currency come from the three separate arguments; props supplies
        // only content_name, content_category and num_items.
        if (contentIdProperty != null && contentIdProperty.isSet()) {
            propertyMap.put("content_id", contentIdProperty.getValue());
        }
        if (valueProperty != null && valueProperty.isSet()) {
            propertyMap.put("value", valueProperty.getValue());
        }
        if (currencyProperty != null && currencyProperty.isSet()) {
            propertyMap.put("currency", currencyProperty.getValue());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }
        if (props.isNumItemsSet()) {
            propertyMap.put("num_items", props.getNumItems());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___purchase", propertyMap, extras);
        // All three argument-derived keys are required. For example, a valueProperty that is null
        // or unset leaves "value" out of propertyMap before validation.
        validator.setRequiredPropertyName("content_id", "value", "currency");
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___purchase", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /* package */ static void trackShare(ShareProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final ShareProperties props = properties == null ? new ShareProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        if (props.isContentIdSet()) {
            propertyMap.put("content_id", props.getContentId());
        }
        // This event has no value or currency keys; service_name is read instead.
        if (props.isServiceNameSet()) {
            propertyMap.put("service_name", props.getServiceName());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___share", propertyMap, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___share", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /* package */ static void trackLead(LeadProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final LeadProperties props = properties == null ? new LeadProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            propertyMap.put("content_category", props.getContentCategory());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___lead", propertyMap, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___lead", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /* package */ static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        /* プロパティの値が省略されていた場合、空のプロパティオブジェクトを生成 */
        final CompleteRegistrationProperties props = properties == null ? new CompleteRegistrationProperties() : properties.clone();

        Map<String, Object> propertyMap = new HashMap<>();
        if (props.isValueSet()) {
            propertyMap.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            propertyMap.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            propertyMap.put("content_name", props.getContentName());
        }
        // status is the one key here that the other standard events do not read.
        if (props.isStatusSet()) {
            propertyMap.put("status", props.getStatus());
        }

        /* extrasを抽出 */
        Map<String, Object> extras = pullOutExtrasFromProperties(props);

        final EventValidator validator = new EventValidator("___repro___complete_registration", propertyMap, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___complete_registration", propertyMap, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * extrasから標準イベントプロパティのキーを除いたものを返す
     *
     * @param props StandardEventPropertiesのサブクラス
     * @return extrasのcollection
     */
    private static Map<String, Object> pullOutExtrasFromProperties(StandardEventProperties props) {
        /* extrasを抽出 */
        List<String> standardPropertyKeys = Arrays.asList(props.getStandardKeys());
        // Example: if getStandardKeys returns {"value"} and the extras are {value: 1, color:
        // "red"}, the loop logs an info message for "value" and returns {color: "red"}. The typed
        // field always wins over the same key in extras.
        Map<String, Object> originalExtras = props.getExtras();
        Map<String, Object> extras = new HashMap<>();
        if (originalExtras != null) {
            for (Map.Entry<String, Object> entry : originalExtras.entrySet()) {
                if (standardPropertyKeys.contains(entry.getKey())) {
                    Log.i("Ignore \"" + entry.getKey() + "\" key in extras property: "
                            + "Use \"" + entry.getKey() + "\" property of \"" + props.getClass().getSimpleName() + "\".");
                } else {
                    extras.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // A new map is returned. It is empty when the original extras are null or when every key
        // is a standard one.
        return extras;
    }

    /**
     * Converts each entry into a JSONObject, turning null values into JSONObject.NULL so the key
     * is kept. A JSONException from put, such as for a NaN Double, silently drops that one key.
     * The map must not be null, since its entrySet is iterated.
     */
    private static JSONObject propertiesMapToJSON(Map<String, Object> properties) {
        JSONObject jsonProps = new JSONObject();
        for (Map.Entry<String, Object> propPair : properties.entrySet()) {
            Object value = propPair.getValue();
            try {
                jsonProps.put(propPair.getKey(), value != null ? value : JSONObject.NULL);
            } catch (JSONException ignored) {
            }
        }
        return jsonProps;
    }

    private synchronized static void trackInternal(EventProtocol.EventType type, String eventName, Map<String, Object> properties) {
        // Delegates with no metadata, no extras and no timestamp.
        trackInternal(type, eventName, properties, null, null, null);
    }

    /**
     * Both trackInternal overloads, writeTemporaryEventsToFile and clearTmpEvents are synchronized
     * on Tracker.class. Counting, writing or buffering, and clearing therefore never interleave
     * across threads.
     */
    private synchronized static void trackInternal(EventProtocol.EventType type, String eventName, Map<String, Object> properties, JSONObject metadata, Map<String, Object> extras, Date timestamp) {
        // The tracked count is whatever OccurrenceTriggerCounter.increment returns for this name,
        // taken for every event that reaches here, including ones later buffered and dropped. A
        // null timestamp becomes the current time.
        final Event event = new Event.EventBuilder()
                .setName(eventName)
                .setType(type)
                .setProperties(properties)
                .setExtras(extras)
                .setMetadata(metadata)
                .setTimestamp(timestamp != null ? timestamp : new Date())
                .setTrackedCount(OccurrenceTriggerCounter.increment(eventName))
                .build();

        Log.event(event.toJson());

        JSONObject jsonProperties = propertiesMapToJSON(properties);
        // Extras JSON is built only when extras are non-null. Custom and internal events all pass
        // null extras, so their debug line shows no extras.
        JSONObject jsonExtras = extras != null ? propertiesMapToJSON(extras) : null;

        try {
            // Example: "___repro___view_content" logs "Track standard event name=view_content
            // properties=…", while a custom "Tap" logs "Track custom event name=Tap". The label
            // depends only on the prefix, so internal events are also reported as standard.
            // toString(4) pretty-prints the JSON, and its exception is ignored so that logging
            // never stops tracking.
            Log.d("Track " + (eventName.startsWith("___repro___") ? "standard" : "custom")
                    + " event name=" + eventName.replaceFirst("^___repro___", "")
                    + (jsonProperties != null ? " properties=" + jsonProperties.toString(4) : "")
                    + (jsonExtras != null ? " extras=" + jsonExtras.toString(4) : ""));
        } catch (JSONException ignored) {
        }

        // With a session directory, the event goes to a file at once. Without one, it waits in
        // sTmpEvents for writeTemporaryEventsToFile or is discarded by clearTmpEvents.
        if (Session.getCurrentSessionDir() != null) {
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());
            runEventChunkUploaderIfStopped();
        } else {
            sTmpEvents.add(event);
        }

        // Mediator receives the event whether it was written or buffered.
        Mediator.showInAppMessage(event);
    }

    /**
     * 一時的に格納しておいたイベントを現在のセッションディレクトリにファイルとして書き込む.
     */
    /* package */ synchronized static void writeTemporaryEventsToFile() {
        // The guard checks Config.getSessionID(), not the directory. When it fails, the buffer is
        // left untouched so its events can be flushed on a later call.
        if (Config.getSessionID() == null) {
            Log.e("Cannot create files of temporary events without the current session directory.");
            return;
        }

        // Buffered events are written in the order they were tracked. The class lock keeps
        // trackInternal from appending while this loop runs.
        for (Event event : sTmpEvents) {
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());
        }
        clearTmpEvents();
    }

    /**
     * 一時的に格納しておいたイベントを削除する.
     */
    /* package */ synchronized static void clearTmpEvents() {
        sTmpEvents.clear();
    }

    /**
     * Its only caller is trackInternal, so it runs while Tracker's class lock is held.
     */
    private static void runEventChunkUploaderIfStopped() {
        File dir = Session.getCurrentSessionDir();
        // A missing or deleted session directory leaves nothing to restart.
        if (dir == null || !dir.exists()) {
            return;
        }

        // Uploaders are looked up by the session directory's name; if none is registered, no
        // restart happens.
        EventChunkUploader uploader = EventChunkUploaderList.get(dir.getName());
        // The uploader is run only when it reports it is not keep-uploading, so one that is
        // already running is left alone.
        if (uploader != null && !uploader.getIsKeepUploading()) {
            Log.v("EventChunkUploader: Restart event chunk upload. uploader session dir name: " + dir.getName());
            uploader.run();
        }
    }
}
