/*
 * Keeps two collections for in-app messages: a JSON array of entries for messages already shown,
 * which is saved to storage, and an in-memory ordered list of unseen messages with a set of their
 * ids. refreshUnseenMessages parses a server JSON array into InAppMessage objects. It drops unseen
 * messages that vanished or whose content hash changed, then appends new ones that were not shown
 * before. getAvailableMessages filters a copy of that list against the shown entries, and
 * markMessageShown records a display. archiveProperties and unarchiveProperties write and read the
 * shown entries as flat keys in the default SharedPreferences; each collection has its own lock,
 * and unarchiveProperties replaces the shown array, so entries recorded before it runs are lost.
 */
package io.repro.android.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.util.ImageUtils;
import io.repro.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InAppMessageList {

    /**
     * Key of a string set of shown ids; it is only read for conversion in unarchiveProperties and
     * is removed on every archive.
     */
    private static final String SHOWN_NOTIFICATION_KEY = "io.repro.android.message.SHOW_NOTIFICATION_KEY";
    /**
     * Prefix for the flat keys that hold the shown entries, e.g. the prefix plus ".count" for the
     * length and the prefix plus "[0].id" for the first entry's id.
     */
    private static final String SHOWN_NOTIFICATION_KEY_ALL_BASE = "io.repro.android.message.SHOW_NOTIFICATION_KEY_ALL";

    private static final int SUPPORTED_API_VER_LOWER_HTML_IN_APP = 21;
    
    /**
     * Stored as variant_group_id when an entry has no group; messageHasBeenPresentedPreviously
     * matches such entries by message id instead of by group.
     */
    private static final String EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK = "";

    /**
     * When false, archiveProperties writes nothing, while the in-memory state is still kept and
     * used.
     */
    private boolean mArchivePropertiesEnabled = true;

    private final Object mShownMessagesLock = new Object();
    /**
     * Each element is an object with string fields id, sent and variant_group_id. unarchive and
     * clear replace the array rather than emptying it, so read and write it only under
     * mShownMessagesLock.
     */
    private JSONArray mShownMessages = new JSONArray();

    /**
     * Mirrors the ids in mUnseenMessages so membership can be tested without scanning the list;
     * both must change together under mUnseenMessagesLock.
     */
    private final Set<String> mUnseenMessageIds = new HashSet<String>();
    private final List<InAppMessage> mUnseenMessages = new LinkedList<InAppMessage>();
    private final Object mUnseenMessagesLock = new Object();

    void setArchivePropertiesEnabled(boolean archivePropertiesEnabled) {
        mArchivePropertiesEnabled = archivePropertiesEnabled;
    }

    /**
     * With async true the edit is written with apply(), which returns before the disk write;
     * otherwise commit() blocks until it is written.
     */
    public void archiveProperties(boolean async, Context context) {
        if (!mArchivePropertiesEnabled)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        archiveShownMessages(editor);
        // remove old format
        editor.remove(SHOWN_NOTIFICATION_KEY);
        if (async) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Loads the flat keys first, then appends one entry per id from the string-set key if present,
     * each with an empty group id so it matches by id.
     */
    void unarchiveProperties(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> idSet = prefs.getStringSet(SHOWN_NOTIFICATION_KEY, null);

        // migration
        synchronized (mShownMessagesLock) {
            unarchiveShownMessages(prefs);

            // migrate: translate id-set into JSONArray
            if (idSet != null) {
                Iterator<String> itr = idSet.iterator();
                while (itr.hasNext()) {
                    String id = itr.next();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id", id);
                    map.put("sent", "1");
                    map.put("variant_group_id", EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
                    mShownMessages.put(new JSONObject(map));
                }
            }

            try {
                // toString(4) pretty-prints with a four-space indent; its JSONException is only
                // reported, not rethrown.
                Log.v("unarchiveProperties: \n" + mShownMessages.toString(4));
            } catch (JSONException e) {
                Assert.assertFailed("JSONException:", e);
            }
        }
    }

    /**
     * Parses elements one at a time so a bad element is logged and skipped while the rest are
     * kept; messages without panels are dropped too.
     */
    private List<InAppMessage> parseNecessaryMessageFromJson(Context context, JSONArray jsonArray) {
        List<InAppMessage> messages = new ArrayList<InAppMessage>();
        for (int index = 0; index < jsonArray.length(); ++index) {
            try {
                JSONObject messageJson = jsonArray.getJSONObject(index);
                InAppMessage message = new InAppMessage(messageJson, ImageUtils.isLargeDisplay(context));

                // Check if there are any panels available to display.
                if (message.isEmpty()) {
                    Log.e("Could not retrieve panels for message " + message.getId() + ", will not show the message.");
                    continue;
                }
                messages.add(message);
            } catch (JSONException e) {
                Log.e("Received a strange response from messages service: " + jsonArray.toString(), e);
            } catch (IllegalStateException e) {
                Log.e("Failed to parse a response from message service: " + jsonArray.toString(), e);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is caught per element, so an oversized message is reported and
                // the loop goes on with the next one.
                Assert.assertFailed("Not enough memory to show load message from package: " + jsonArray.toString(), e);
            }
        }
        return messages;
    }

    /**
     * Linear search returning the first message with the given id, or null when none matches.
     */
    private InAppMessage findMessageById(List<InAppMessage> messages,
                                         String id) {
        for (InAppMessage message: messages) {
            if (message.getId().equals(id))
                return message;
        }
        return null;
    }

    /**
     * Refresh unseen message list. Old messages and the messages that decide they
     * won't be presented will be filtered out.
     */
    void refreshUnseenMessages(JSONArray messageArray, Context context) {
        // A null array leaves the unseen list untouched, whereas an empty array removes every
        // unseen message in the first loop below.
        if (messageArray == null)
            return;

        synchronized (mUnseenMessagesLock) {
            List<InAppMessage> messages =
                    parseNecessaryMessageFromJson(context, messageArray);

            // Filter out removed message or filter out messages with different content inside unseen_messages.
            for (Iterator<InAppMessage> iterator = mUnseenMessages
                    .iterator(); iterator.hasNext(); ) {
                // Example: unseen holds A (hash h1) and B; the server sends A (hash h2) and C. B
                // is removed as absent and A as changed, so both ids leave the set and the new A
                // can be added in the last loop.
                InAppMessage message = iterator.next();
                InAppMessage refreshedMessage = findMessageById(messages,
                                message.getId());
                if (refreshedMessage == null
                        || !message.hasSameCampaignContentHash(
                        refreshedMessage)) {
                    iterator.remove();
                    mUnseenMessageIds.remove(message.getId());
                }
            }

            for (Iterator<InAppMessage> iterator = messages
                    .iterator(); iterator.hasNext(); ) {
                InAppMessage message = iterator.next();
                // The shown check also matches by variant group, so a new message in an already
                // shown group never enters the unseen list.
                if (messageHasBeenPresentedPreviously(message)) {
                    iterator.remove();
                    continue;
                }
                // Don't add duplicates
                InAppMessage duplicate = getUnseenMessageById(
                                message.getId());
                // Dropping a same-id, same-content message keeps the unseen copy already held, so
                // earlier references to it stay valid.
                if ((duplicate != null) && (duplicate.hasSameCampaignContentHash(
                        message))) {
                    iterator.remove();
                }
            }

            // The id set also filters duplicate ids inside the server array itself: only the first
            // occurrence of an id is appended.
            for (InAppMessage message : messages) {
                String messageId = message.getId();
                if (!mUnseenMessageIds.contains(messageId)) {
                    mUnseenMessageIds.add(messageId);
                    mUnseenMessages
                            .add(message);
                }
            }
        }
    }

    /**
     * Takes the unseen lock again; refreshUnseenMessages already holds it, which Java's reentrant
     * monitors allow.
     */
    private InAppMessage getUnseenMessageById(String id) {
        synchronized (mUnseenMessagesLock) {
            for (InAppMessage message: mUnseenMessages) {
                if (message.getId().equals(id))
                    return message;
            }
            return null;
        }
    }

    /**
     * Example: a saved entry {id "m1", variant_group_id "g1"} matches any message whose group id
     * is "g1", even with another id, while an entry with an empty group id matches only a message
     * whose id equals its id.
     */
    private boolean messageHasBeenPresentedPreviously(InAppMessage message) {
        synchronized (mShownMessagesLock) {
            for (int i = 0; i < mShownMessages.length(); ++i) {
                JSONObject savedData = mShownMessages.optJSONObject(i);
                String variantGroupId = savedData.optString("variant_group_id",
                        EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
                if (!variantGroupId.equals(EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK)) { // new-sdk message format
                    if (variantGroupId.equals(message.getGroupId())) {
                        return true;
                    }
                } else {  // old-sdk message format
                    String id = savedData.optString("id", "");
                    if (id.equals(message.getId())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Mark a message by id so that it won't be shown again
     */
    void markMessageShown(InAppMessage message) {
        if (message == null) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("id", message.getId());
        map.put("variant_group_id", message.getGroupId());
        map.put("sent", "1");
        synchronized (mShownMessagesLock) {
            mShownMessages.put(new JSONObject(map));
        }
    }


    ///////////////////////////////////////////////////////
    // Read/Unread messages management
    ///////////////////////////////////////////////////////

    private void archiveShownMessages(SharedPreferences.Editor editor) {
        // write interface of JSONArray with SharedPreferences.Editor
        // * format of the writer
        // .count: represents number of entry
        // [i].id: corresponds to JSONObject.id
        // [i].sent: corresponds to JSONObject.sent
        // [i].variant_group_id: corresponds to JSONObject.variant_group_id
        synchronized (mShownMessagesLock) {
            int length = mShownMessages.length();
            // Writes the array length as the count, so unarchiveShownMessages reads indices 0 to
            // count minus one.
            editor.putInt(String.format(Locale.US,
                    "%1$s.count",
                    SHOWN_NOTIFICATION_KEY_ALL_BASE), length);
            for (int i = 0; i < length; ++i) {
                JSONObject item = mShownMessages.optJSONObject(i);
                if (item == null) {
                    Assert.assertFailed("the local data of shownMessages was inconsistent");
                    continue;
                }
                // Missing fields fall back to defaults so each written index gets all three keys.
                String id = item.optString("id", "");
                String variantGroupId =
                        item.optString("variant_group_id",
                                EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
                String sent = item.optString("sent", "1");
                editor.putString(String.format(Locale.US,
                        "%1$s[%2$d].%3$s",
                        SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "id"), id);
                editor.putString(String.format(Locale.US,
                        "%1$s[%2$d].%3$s",
                        SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "sent"), sent);
                editor.putString(String.format(Locale.US,
                        "%1$s[%2$d].%3$s",
                        SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "variant_group_id"), variantGroupId);
            }

            try {
                Log.v("archiveShownMessages: \n" + mShownMessages.toString(4));
            } catch (JSONException e) {
                Assert.assertFailed("JSONException:", e);
            }
        }
    }

    /**
     * Does not lock itself; unarchiveProperties calls it under mShownMessagesLock. With no count
     * key the length is 0 and the array ends up empty; missing id or group keys become empty
     * strings, and sent is always restored as "1".
     */
    private void unarchiveShownMessages(SharedPreferences prefs) {
        int length = prefs.getInt(String.format(Locale.US,
                "%1$s.count",
                SHOWN_NOTIFICATION_KEY_ALL_BASE), 0);
        mShownMessages = new JSONArray();
        for (int i = 0; i < length; ++i) {
            String id = prefs.getString(String.format(Locale.US,
                            "%1$s[%2$d].%3$s",
                            SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "id"),
                            EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
            String variantGroupId = prefs.getString(String.format(Locale.US,
                            "%1$s[%2$d].%3$s",
                            SHOWN_NOTIFICATION_KEY_ALL_BASE, i,
                            "variant_group_id"), EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", id);
            map.put("sent", "1");
            map.put("variant_group_id", variantGroupId);
            mShownMessages.put(new JSONObject(map));
        }
    }

    /**
     * The clone is taken under the lock, so it reflects a single consistent state of the array.
     */
    JSONArray getClonedShownMessages() {
        synchronized (mShownMessagesLock) {
            return JSONUtils.cloneDeeply(mShownMessages);
        }
    }

    /**
     * Clears memory only; storage keeps the old entries until the next archiveProperties writes a
     * count of 0, after which unarchive reads none of the old index keys.
     */
    void clear() {
        clearShownMessage();
        clearUnseenMessages();
    }

    private void clearShownMessage() {
        synchronized (mShownMessagesLock) {
            mShownMessages = new JSONArray();
        }
    }

    /**
     * Only the first message with the id is removed; the break right after the removal keeps the
     * for-each iterator from advancing over a changed list.
     */
    void removeUnseenMessageById(String messageId) {
        synchronized (mUnseenMessagesLock) {
            for (InAppMessage message: mUnseenMessages) {
                if (message.getId().equals(messageId)) {
                    mUnseenMessages.remove(message);
                    mUnseenMessageIds.remove(messageId);
                    break;
                }
            }
        }
    }

    private void clearUnseenMessages() {
        synchronized (mUnseenMessagesLock) {
            mUnseenMessages.clear();
            mUnseenMessageIds.clear();
        }
    }

    /**
     * Filters a copy, so shown or blocked messages stay in the unseen list until a later refresh
     * or removeUnseenMessageById removes them.
     */
    List<InAppMessage> getAvailableMessages() {
        List<InAppMessage> messages = getClonedUnseenMessagesInternal();
        Iterator<InAppMessage> iterator = messages.iterator();

        synchronized (mShownMessagesLock) {
            while (iterator.hasNext()) {
                InAppMessage message = iterator.next();

                if (messageHasBeenPresentedPreviously(message)) {
                    // Skip messages marked as shown.
                    iterator.remove();
                    continue;
                }

                // A message with a panel that the integration helper flags is dropped from the
                // copy when the helper reports missing parameters for the current cookie.
                if (message.getPanel() != null
                        && SilverEggIntegration.isSilverEggMessage(message)) {
                    // Skip Silver Egg messages if the required parameters are not present.
                    if (! SilverEggIntegration.hasRequiredParameters(message,
                            SilverEggIntegration.getCookie())) {
                        Log.v("Cannot display a Silver Egg InApp message " +
                                "because the required parameters are missing.");
                        iterator.remove();
                        continue;
                    }
                }
            }
        }
        return messages;
    }

    private List<InAppMessage> getClonedUnseenMessagesInternal() {
        synchronized (mUnseenMessagesLock) {
            List<InAppMessage> clone = new ArrayList<>();
            clone.addAll(mUnseenMessages);
            return clone;
        }
    }

    /**
     * Gives the same shallow copy as getClonedUnseenMessagesInternal: the list is new, but the
     * InAppMessage objects in it are shared with the unseen list.
     */
    List<InAppMessage> getClonedUnseenMessages() {
        synchronized (mUnseenMessagesLock) {
            return new ArrayList(mUnseenMessages);
        }
    }
}
