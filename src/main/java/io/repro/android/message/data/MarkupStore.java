package io.repro.android.message.data;

import android.util.LruCache;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.model.InAppMessage;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MarkupStore {

    public static class HtmlMessage {
        private final String mMessageId;
        private final String mUpdatedAt;
        private final String mMarkupString;
        private final MessageApiResponse mMessageApiResponse;
        private SilverEggMessage mSilverEggMessage;

        public HtmlMessage(String messageId, String updatedAt, MessageApiResponse messageApiResponse, String markupString) {
            mMessageId = messageId;
            mUpdatedAt = updatedAt;
            mMarkupString = markupString;
            mMessageApiResponse = messageApiResponse;
        }

        public MessageApiResponse getMessageApiResponse() {
            return mMessageApiResponse;
        }

        public Date getUpdatedAtAsDate() {
            return Utils.parseStringAsISO8601FormatDate(mUpdatedAt);
        }

        public boolean isNewerOrEqualDateTo(InAppMessage inAppMessage) {
            boolean isNewerOrEqualDateTo;
            try {
                // A null from either side (unparseable or missing updated_at) throws here and
                // counts as not newer, which forces a download.
                isNewerOrEqualDateTo = !getUpdatedAtAsDate().before(inAppMessage.getUpdatedAtAsDate());
            } catch (NullPointerException e) {
                isNewerOrEqualDateTo = false;
            }
            return isNewerOrEqualDateTo;
        }

        public boolean hasValidData() {
            // updated_at may be empty but not null, while the ID and markup must be non-empty. The
            // API response is not checked.
            return !(mMessageId == null || mMessageId.isEmpty() || mUpdatedAt == null || mMarkupString == null || mMarkupString.isEmpty());
        }

        /**
         * Post-processes markup replacing "null" place holder with the received Silver Egg recommendation info.
         *
         * @return            processed markup
         */
        public String getReplacedMarkupForSilverEgg() {
            if (mSilverEggMessage == null || mSilverEggMessage.getJsonString() == null) {
                return mMarkupString;
            }
            // The JSON string is inserted verbatim as the JavaScript return expression.
            String jsFuncSilverEggRecommendInfo = String.format(Locale.US, "function getSilverEggRecommendations() { return %s; };", mSilverEggMessage.getJsonString());
            // Only an exact literal match is substituted, and every occurrence is replaced. Markup
            // whose placeholder differs in any character is returned unchanged.
            return mMarkupString.replace("function getSilverEggRecommendations() { return null; };", jsFuncSilverEggRecommendInfo);
        }

        public String getSilverEggMessage() {
            if (mSilverEggMessage == null) {
                return null;
            }
            return mSilverEggMessage.getJsonString();
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Message ID: %s, updated_at: %s", mMessageId, mUpdatedAt);
        }
    }

    public static class SilverEggMessage {
        private final String mJsonString;

        public SilverEggMessage(String jsonString) {
            mJsonString = jsonString;
        }

        public String getJsonString() {
            return mJsonString;
        }
    }

    /**
     * LruCache counts each entry as size 1 by default, so this holds at most 10 messages.
     */
    private static final int MEMORY_CACHE_MAX_NUM = 10;

    private static MarkupStore sInstance;

    private final MarkupFetchTaskExecutor<HtmlMessage> mMarkupExecutor = new MarkupFetchTaskExecutor<>();
    private final MarkupFetchTaskExecutor<SilverEggMessage> mSilverEggExecutor = new MarkupFetchTaskExecutor<>();
    private MarkupMemoryCache mMarkupMemoryCache;

    private boolean mIsInAppMessageRefetchable;

    private MarkupStore() {
        mMarkupMemoryCache = new MarkupMemoryCache(MEMORY_CACHE_MAX_NUM);
    }

    /**
     * Lazy creation is synchronized so concurrent first callers share one instance.
     */
    public static synchronized MarkupStore getInstance() {
        if (sInstance == null) {
            sInstance = new MarkupStore();
        }
        return sInstance;
    }

    public void removeMarkupFetchTasks(InAppMessage inAppMessage, MarkupFetchTask newTask) {
        mMarkupExecutor.removeTasks(inAppMessage, newTask);
    }

    public HtmlMessage putCacheData(String messageId, HtmlMessage messageData) {
        // Returns the entry previously stored under this ID, or null if there was none.
        return mMarkupMemoryCache.put(messageId, messageData);
    }

    public void clearAllTasks() {
        mMarkupExecutor.removeAllTasks();
        mSilverEggExecutor.removeAllTasks();
    }

    public void cancelPrecachingTasks() {
        mMarkupExecutor.cancelPrecachingTasks();
    }

    public void fetchMarkupDelayed(InAppMessage message) {
        if (!message.isHtmlMessage()) {
            // Do nothing
            return;
        }
        // Silver Egg messages are never prefetched here. They are loaded only through
        // fetchMarkupUrgent, which pairs the markup with a recommendation request.
        if (SilverEggIntegration.isSilverEggMessage(message)) {
            return;
        }

        // A cached entry at least as new as the message makes prefetching unnecessary.
        HtmlMessage cachedMessage = getLatestCachedMessageIfExists(message);
        if (cachedMessage != null) {
            return;
        }

        // One task is queued per trial number, starting at 1. If MAX_DOWNLOAD_TRIAL_NUM were 3,
        // three LOWEST-priority tasks would be queued; when refetchable, only one is queued.
        for (int trialNum = 1; trialNum <= getMaxTrialNum(); trialNum++) {
            MarkupFetchTask task = new MarkupFetchTask(message, TaskExecutor.Priority.LOWEST, trialNum);
            mMarkupExecutor.enqueueTask(task, TaskExecutor.Priority.LOWEST);
        }
    }

    private int getMaxTrialNum() {
        // A refetchable store makes a single delayed attempt; otherwise it makes
        // MAX_DOWNLOAD_TRIAL_NUM attempts.
        return mIsInAppMessageRefetchable ? 1 : MarkupFetchTask.MAX_DOWNLOAD_TRIAL_NUM;
    }

    /**
     * Gets messages that already exist in the cache in preference to messages on the server.
     *
     * If there is no matching message in the cache or the cached message is not the latest one,
     * fetches HTML string from the server and get it.
     *
     * @param message  message to be shown
     * @return         the message containing the HTML string, or {@code null}
     */
    public HtmlMessage fetchMarkupUrgent(InAppMessage message) {
        return fetchMarkupUrgent(message, null, null, true);
    }

    /**
     * Gets messages that already exist in the cache in preference to messages on the server.
     *
     * If there is no matching message in the cache or the cached message is not the latest one,
     * fetches HTML string from the server and get it.
     *
     * @param message  message to be shown
     * @param cookie            Silver Egg cookie string.
     * @param productKey        Silver Egg product key.
     * @param shouldUseCache    Should retrieve from and save to the memory cache
     * @return         the message containing the HTML string, or {@code null}
     */
    public HtmlMessage fetchMarkupUrgent(InAppMessage message, String cookie, String productKey, boolean shouldUseCache) {
        // With shouldUseCache false, the cache is neither read here nor written by the fetch.
        if (shouldUseCache) {
            HtmlMessage cachedMessage = getLatestCachedMessageIfExists(message);
            if (cachedMessage != null) {
                return cachedMessage;
            }
        }

        // Single-element arrays let the anonymous Runnables write their result back, since
        // captured locals must be effectively final.
        final HtmlMessage[] receivedMessage = new HtmlMessage[1];
        final SilverEggMessage[] receivedSilverEggMessage = new SilverEggMessage[1];

        CountDownLatch latch;

        if (SilverEggIntegration.isSilverEggMessage(message)) {
            // Build the recommendation request options
            final SilverEggIntegration.SilverEggApiOptions options =
                    SilverEggIntegration.SilverEggApiOptions.create()
                            .setSilverEggCookie(cookie)
                            .setSilverEggProdKey(productKey);
            // Each worker thread calls countDown exactly once, on success or failure, so a count
            // of 2 means both the markup and the recommendation requests have finished. The await
            // below also returns after 2100 ms without checking the count, and whatever has
            // arrived by then is used.
            latch = new CountDownLatch(2);
            Thread httpFetchMarkupThread = new Thread(getMarkupFetchingProcess(message, shouldUseCache, latch, receivedMessage), "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");
            Thread httpRecommendThread = new Thread(getSilverEggFetchingProcess(message, options, latch, receivedSilverEggMessage), "io.repro.android.message.data.fetchMarkupUrgent.call-silver-egg-api");
            httpFetchMarkupThread.start();
            httpRecommendThread.start();
        } else {
            latch = new CountDownLatch(1);
            Thread httpFetchMarkupThread = new Thread(getMarkupFetchingProcess(message, shouldUseCache, latch, receivedMessage), "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");
            httpFetchMarkupThread.start();
        }

        try {
            // Waits for multiple parallel calls to complete
            // If all requests are succeeded, the latch is decremented immediately.
            // This timeout is only to guarantee it won't wait forever in such a case where at least one has crashed.
            latch.await(2100L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }

        if (receivedMessage[0] == null) {
            return null;
        }

        // Handle if Silver Egg recommendation failed or empty
        if (SilverEggIntegration.isSilverEggMessage(message) && receivedSilverEggMessage[0] == null) {
            return null;
        }

        // Set received SilverEggMessage
        // It can be Nullable because there is a case it's not Silver Egg message
        receivedMessage[0].mSilverEggMessage = receivedSilverEggMessage[0];

        return receivedMessage[0];
    }

    /**
     * Process Silver Egg message fetching in the parallel.
     *
     * @param inAppMessage Message with Silver Egg option to fetch recommendation to append
     * @param options options to customize request
     * @param countDownLatch latch to await multiple parallel calling end
     * @param receivedSilverEggMessage received Silver Egg GET recommendation response
     * @return process to fetch Silver Egg recommendation
     */
    private Runnable getSilverEggFetchingProcess(final InAppMessage inAppMessage, final SilverEggIntegration.SilverEggApiOptions options, final CountDownLatch countDownLatch, final SilverEggMessage[] receivedSilverEggMessage) {
        return new Runnable() {
            @Override
            public void run() {
                // Call Silver Egg API if applicable
                if (SilverEggIntegration.isSilverEggMessage(inAppMessage)) {
                    String url = SilverEggIntegration.buildRecommendRequestUrl(inAppMessage, options);
                    SilverEggFetchTask task = new SilverEggFetchTask(inAppMessage, url);
                    Future<SilverEggMessage> future = mSilverEggExecutor.enqueueTask(task, TaskExecutor.Priority.HIGHEST);
                    try {
                        // Waits on the top priority thread until the fetching is complete.
                        receivedSilverEggMessage[0] = future.get(SilverEggFetchTask.FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        Log.v("MarkupStore: Fetching Silver Egg recommendation info timeout: (ID: "
                                + inAppMessage.getId()
                                + ")", e);
                    } catch (Exception e) {
                        Log.v("MarkupStore: An error occurred while fetching Silver Egg recommendation info: (ID: "
                                + inAppMessage.getId()
                                + ")", e);
                    }
                }

                countDownLatch.countDown();
            }
        };
    }

    /**
     * Process Markup message fetching in the parallel.
     *
     * @param inAppMessage Message to fetch Markup or recommended Markup
     * @param shouldUseCache should save cache the data
     * @param countDownLatch latch to await multiple parallel calling end
     * @param receivedMessage received Markup message
     * @return process to fetch the markup
     */
    private Runnable getMarkupFetchingProcess(final InAppMessage inAppMessage, final boolean shouldUseCache, final CountDownLatch countDownLatch, final HtmlMessage[] receivedMessage) {
        return new Runnable() {
            @Override
            public void run() {
                // Call markup API
                MarkupFetchTask urgentTask = new MarkupFetchTask(inAppMessage, TaskExecutor.Priority.HIGHEST, 0);
                Future<HtmlMessage> future = mMarkupExecutor.enqueueTask(urgentTask, TaskExecutor.Priority.HIGHEST);
                try {
                    // Waits on the top priority thread until the fetching is complete.
                    receivedMessage[0] = future.get(MarkupFetchTask.FETCH_TIMEOUT_MILLIS_URGENT, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    Log.v("MarkupStore: Fetching markup string timed out: (ID: "
                            + inAppMessage.getId()
                            + ")", e);
                } catch (Exception e) {
                    Log.v("MarkupStore: An error occurred while fetching markup string: (ID: "
                            + inAppMessage.getId()
                            + ")", e);
                }

                // Only entries that pass hasValidData are cached, keyed by the message ID. Nothing
                // is cached when shouldUseCache is false.
                if (receivedMessage[0] != null && receivedMessage[0].hasValidData() && shouldUseCache) {
                    mMarkupMemoryCache.put(inAppMessage.getId(), receivedMessage[0]);
                    Log.v("MarkupStore: Succeeded to do caching (ID: "
                            + inAppMessage.getId()
                            + ")");
                } else if (shouldUseCache) {
                    Log.v("MarkupStore: Failed to do caching (ID: "
                            + inAppMessage.getId()
                            + ")");

                }

                // This is reached whether the fetch succeeded, timed out or threw, because all
                // exceptions are caught above.
                countDownLatch.countDown();
            }
        };
    }

    /**
     * Gets the cached message if it exists and is up to date.
     *
     * @param inAppMessage  message to be shown
     * @return the cached message, or {@code null}
     */
    private HtmlMessage getLatestCachedMessageIfExists(InAppMessage inAppMessage) {
        // Lookup and date comparison run under the store lock as one step.
        synchronized (this) {
            HtmlMessage cachedOrCreatedMessage = getCachedMarkup(inAppMessage);
            if (cachedOrCreatedMessage == null) {
                Log.v("MarkupStore: The message cache data could not be found. Try to download the message. "
                        + "(ID: "
                        + inAppMessage.getId()
                        + ")");
                return null;
            } else if (cachedOrCreatedMessage.isNewerOrEqualDateTo(inAppMessage)) {
                return cachedOrCreatedMessage;
            } else {
                Log.v("MarkupStore: A cached message was found, but it was not up to date. Try to download the message. "
                        + "(ID: "
                        + inAppMessage.getId()
                        + ")");
                return null;
            }
        }
    }

    /**
     * Get a cached message from the memory cache.
     *
     * @param inAppMessage      message data
     * @return a cached message or {@code null} if no message is found
     */
    public HtmlMessage getCachedMarkup(InAppMessage inAppMessage) {
        // Only HTML messages are ever looked up in the cache.
        if (inAppMessage.getKind() != InAppMessage.Kind.HTML) {
            return null;
        }

        Log.v("MarkupStore: Try to find cached message from the memory cache. "
                + "(ID: "
                + inAppMessage.getId()
                + ")");
        HtmlMessage message = mMarkupMemoryCache.get(inAppMessage.getId());
        if (message == null) {
            Log.v("MarkupStore: Cached data does not exist in the memory cache. "
                    + "(ID: "
                    + inAppMessage.getId()
                    + ")");
        } else {
            Log.v("MarkupStore: Cached data finding was successful. "
                    + "(ID: "
                    + inAppMessage.getId()
                    + ")");
        }
        return message;
    }

    public void shrinkCache(List<InAppMessage> inAppMessageList) {
        // The snapshot is a copy of the cache, so removing keys from it leaves the cache
        // untouched. Kept entries are struck from the map, and every key still left is evicted
        // afterwards. That covers entries with no matching message in the list, entries older than
        // the message, and entries whose dates could not be compared.
        Map<String, HtmlMessage> memoryCacheMap = mMarkupMemoryCache.snapshot();

        for (InAppMessage inAppMessage : inAppMessageList) {
            if (memoryCacheMap.containsKey(inAppMessage.getId())) {
                HtmlMessage htmlMessage = memoryCacheMap.get(inAppMessage.getId());

                try {
                    // Dates equal to or newer than the message's keep the cached entry.
                    if (!htmlMessage.getUpdatedAtAsDate().before(inAppMessage.getUpdatedAtAsDate())) {
                        // keep message
                        memoryCacheMap.remove(inAppMessage.getId());
                    }
                } catch (NullPointerException e) {
                    // On failure the entry stays in the map and is evicted below.
                    Assert.assertFailed("MarkupStore: Failed to compare dates. "
                            + "(ID: "
                            + inAppMessage.getId()
                            + ")");
                }
            }
        }

        for (String messageId : memoryCacheMap.keySet()) {
            mMarkupMemoryCache.removeCachedMessage(messageId);
        }
    }

    public void setInAppMessageRefetchable(boolean refetchable) {
        mIsInAppMessageRefetchable = refetchable;
    }

    static class MarkupMemoryCache extends LruCache<String, HtmlMessage> {

        MarkupMemoryCache(int maxSize) {
            super(maxSize);
        }

        HtmlMessage removeCachedMessage(String messageId) {
            HtmlMessage removedMessage = remove(messageId);
            // Logs only when an entry was actually removed.
            if (removedMessage != null) {
                Log.v("MarkupStore: Removed cached message from memory cache. "
                        + "(ID: " + messageId + ")");
            }
            return removedMessage;
        }
    }
}
