/*
 * Shows in-app messages on activities and prefetches their content in the background. A show
 * request first checks the activity's fragment manager on the UI thread. It then moves to a single
 * worker thread that takes a one-permit semaphore, picks the first triggered message and hands it
 * to showMessageAndUnlock, which builds the fragment or view on the UI thread and releases the
 * permit on every exit path. A weak map from activity to message allows at most one message per
 * activity and keeps one message from showing on two activities at once. Messages shown are marked
 * seen, archived and tracked, and a BackgroundDownloader prefetches images and markup for unseen
 * messages.
 */
package io.repro.android.message;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Tracker;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.data.MessageApiResponse;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

public class InAppMessageManager {

    private static InAppMessageManager sInstance = null;
    /**
     * Single worker thread shared by the show pipeline and the HTML markup fetch, so both run in
     * submission order.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor("io.repro.android.message.InAppMessageManager");
    /**
     * Holds the message currently shown on each activity. Weak keys let a destroyed activity drop
     * out without an explicit dismiss. Every access goes through synchronized methods.
     */
    private WeakHashMap<Activity, InAppMessage> mMessagePerActivity = new WeakHashMap<>();

    /**
     * Fair one-permit semaphore that lets only one show attempt run at a time. It is acquired on
     * the worker thread and released either there or inside the UI runnable posted by
     * showMessageAndUnlock. Any new early return must release it, or every later show request
     * blocks forever.
     */
    private final Semaphore mSemaphore = new Semaphore(1, true);
    private final InAppMessageList mInAppMessageList = new InAppMessageList();
    private BackgroundDownloader mBackgroundDownloader;
    /**
     * Static lock guarding mBackgroundDownloader, so start, stop and restart never interleave.
     */
    private static final Object resetDownloaderLock = new Object();

    InAppMessageManager() {}

    /**
     * Lazily creates the shared instance. The method is synchronized so concurrent first calls
     * still get one object.
     */
    synchronized public static InAppMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new InAppMessageManager();
        }
        return sInstance;
    }

    /**
     * Matches by message id, not object identity, so a different copy of the same message on
     * another activity still counts as present.
     */
    synchronized boolean isMessagePresentOnOtherActivities(Activity activity, InAppMessage targetMessage) {
        for (Activity a : mMessagePerActivity.keySet()) {
            if (a.equals(activity)) {
                continue;
            }
            InAppMessage message = mMessagePerActivity.get(a);
            if (message != null && message.getId().equals(targetMessage.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claims the slot for targetMessage on this activity. It returns false if the same id is shown
     * elsewhere, or if another message already holds this activity's slot. With the same id
     * already shown here, it returns treatSameMessageAllowed without touching the map. Only a true
     * result from an empty slot records the message, and the caller must later free it with
     * dismissMessageOnActivity.
     */
    synchronized boolean showMessageOnActivity(Activity activity, InAppMessage targetMessage, boolean treatSameMessageAllowed, EventProtocol event) {
        if (isMessagePresentOnOtherActivities(activity, targetMessage)) {
            Log.v("Didn't show message because the same in-app message is displaying on another activity");
            return false;
        }

        final InAppMessage message = mMessagePerActivity.get(activity);
        if (message != null) {
            if (message.getId().equals(targetMessage.getId())) {
                if (!treatSameMessageAllowed) {
                    Log.v("Didn't show message because the same in-app message is displaying on this activity ");
                    return false;
                } else {
                    return true;
                }
            }
            Log.v("Didn't show message because other in-app message is displaying on this activity, existing in-app id: " + message.getId());
            return false;
        }

        mMessagePerActivity.put(activity, targetMessage);
        return true;
    }

    /**
     * Frees the activity's slot even when it holds a different message; the mismatch is only
     * logged.
     */
    synchronized void dismissMessageOnActivity(Activity activity, InAppMessage targetMessage) {
        InAppMessage message = mMessagePerActivity.get(activity);
        if (message != null && !message.getId().equals(targetMessage.getId())) {
            Log.v("Something went wrong: the existing message on this activity is different");
        }

        mMessagePerActivity.remove(activity);
    }

    /**
     * Shows an in-app message if available on the given activity.
     *
     * @param activity Activity to show the message on.
     * @param eventThatTriggeredThisMessage EventProtocol used to find a triggered message.
     */
    public void showMessageIfAvailable(Activity activity, EventProtocol eventThatTriggeredThisMessage) {
        // Every call goes through the full trigger lookup.
        showGivenOrAvailableMessage(activity, eventThatTriggeredThisMessage);
    }

    private void showGivenOrAvailableMessage(final Activity parent, final EventProtocol eventThatTriggeredThisMessage) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the UI thread before any work is queued, so activities
                // without a fragment manager never take the semaphore.
                if (parent.getFragmentManager() == null) {
                    return;
                }

                sExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocks the worker thread until the previous show attempt has
                            // released its permit. An interrupt abandons the request without
                            // having acquired it, so nothing is released.
                            mSemaphore.acquire();
                        } catch (InterruptedException e) {
                            Log.v("showGivenOrAvailableMessage: semaphore interrupted");
                            return;
                        }

                        List<InAppMessage> messages = mInAppMessageList.getAvailableMessages();
                        if (messages == null || messages.size() == 0) {
                            Log.v("No messages to show.");
                            mSemaphore.release();
                            return;
                        }

                        List<InAppMessage> triggeredList = new ArrayList<>();
                        for (InAppMessage message : messages) {
                            // Keeps messages whose trigger matches this event, dropping those
                            // whose panel images have all failed to load. The first match in list
                            // order wins. For example, with matches [A, B], only A is tried and B
                            // waits for a later event.
                            if (message.getTrigger().getsTriggeredBy(eventThatTriggeredThisMessage) && !message.hasAllPanelsWithImageStatusFailed()) {
                                triggeredList.add(message);
                            }
                        }

                        if (triggeredList.size() == 0) {
                            Log.v("No message got triggered.");
                            mSemaphore.release();
                            return;
                        }

                        final InAppMessage toShow = triggeredList.get(0);
                        // Stores the event on the message so later stages can read what triggered
                        // it.
                        toShow.setEventThatTriggeredThisMessage(eventThatTriggeredThisMessage);
                        Log.v("Will present IAM which trigger: " + toShow.getTrigger() + "\n"
                                + " got triggered by event: " + eventThatTriggeredThisMessage);
                        // From here the permit belongs to showMessageAndUnlock, which releases it
                        // on each path.
                        if (!showMessageAndUnlock(toShow, parent, eventThatTriggeredThisMessage)) {
                            Log.v("Message not available, will not show.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads what the message needs on the worker thread, then shows it on the UI thread. A false
     * result means the permit was already released here. A true result means the UI runnable was
     * posted and will release it. True does not mean the message became visible, since the UI step
     * can still refuse it.
     */
    private boolean showMessageAndUnlock(final InAppMessage toShow, final Activity parent, final EventProtocol event) {
        final ImageStore imageStore = ImageStore.getInstance(parent);

        if (toShow.getKind() == InAppMessage.Kind.BANNER) {
            Panel panel = toShow.getPanel();
            if (panel == null) {
                mSemaphore.release();
                return false;
            }
            // Banners need their panel image before display, so it is fetched here on the worker
            // thread before checking the image status.
            imageStore.fetchPanelImageUrgent(panel);

            if (!toShow.hasAnyPanelWithImageStatusOK()) {
                Log.v("Failed to load image for InApp message: " + toShow.getId());
                // A banner with no usable image is dropped from the unseen list, so the next
                // trigger does not retry it.
                mInAppMessageList.removeUnseenMessageById(toShow.getId());
                mSemaphore.release();
                return false;
            }
        }

        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may have changed between posting and running
                // this runnable.
                final FragmentManager fragmentManager = parent.getFragmentManager();
                if (fragmentManager == null) {
                    mSemaphore.release();
                    return;
                }

                final InAppMessage.Kind messageKind = toShow.getKind();
                // Passing false rejects a second copy of a message already on this activity; the
                // slot is claimed here, before any fragment is created.
                if (!showMessageOnActivity(parent, toShow, false, event)) {
                    mSemaphore.release();
                    return;
                }

                switch (messageKind) {
                    case HTML:
                    {
                        Log.v("Sending intent for HTML InApp message.");

                        // The fragment tag is the class's canonical name. An existing fragment
                        // with that tag means an HTML message is already attached, so this one is
                        // skipped.
                        String fragmentName = HtmlMessageFragment.class.getCanonicalName();
                        Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
                        if (fragment != null) {
                            Log.v("Fragment for " + fragmentName + " has been already instantiated.");
                            mSemaphore.release();
                            return;
                        }

                        // Event properties are handed on so the HTML fragment can receive them.
                        Map<String, Object> eventProperties = event.getProperties();
                        // Returns after queuing the markup fetch, so the permit is released below
                        // before the HTML message appears; failures there free the activity slot
                        // themselves.
                        showHtmlInAppAction(toShow, fragmentManager, parent, eventProperties);

                        break;
                    }

                    case DIALOG_IMAGE_ONLY:
                    {

                        Log.v("Sending intent for image dialog message.");
                        DialogImageOnlyFragment dialogFragment = DialogImageOnlyFragment.newInstance(toShow);

                        // If show throws IllegalStateException, the slot is freed so the activity
                        // is not blocked from later messages.
                        try {
                            dialogFragment.show(fragmentManager, DialogImageOnlyFragment.class.getCanonicalName());
                        } catch (IllegalStateException e) {
                            dismissMessageOnActivity(parent, toShow);
                        }

                        break;
                    }
                    case DIALOG:
                    {
                        Log.v("Sending intent for dialog message.");
                        DialogFragment dialogFragment = DialogFragment.newInstance(toShow);
                        try {
                            dialogFragment.show(fragmentManager, DialogFragment.class.getCanonicalName());
                        } catch (IllegalStateException e) {
                            dismissMessageOnActivity(parent, toShow);
                        }

                        break;
                    }
                    case OVERLAY:
                    {
                        Log.v("Sending intent for overlay message.");
                        OverlayFragment overlayFragment = OverlayFragment.newInstance(toShow);
                        try {
                            overlayFragment.show(fragmentManager, OverlayFragment.class.getCanonicalName());
                        } catch (IllegalStateException e) {
                            dismissMessageOnActivity(parent, toShow);
                        }

                        break;
                    }
                    case BANNER:
                    {
                        Log.v("Attempting to show banner message.");
                        BannerFragment bannerFragment = BannerFragment.newInstance(toShow);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Enter animation 0 means none; the exit animation resource is looked up
                        // by name at runtime.
                        fragmentTransaction.setCustomAnimations(0, Utils.RID(parent, "io_repro_android_slide_down", "anim"));
                        // The banner is added over the activity's root content view rather than
                        // shown as a dialog.
                        fragmentTransaction.add(android.R.id.content, bannerFragment);
                        try {
                            fragmentTransaction.commit();
                            // Unlike the dialog kinds, a banner is marked shown and tracked as
                            // soon as its transaction commits.
                            treatMessageAsShown(toShow, parent, null);
                        } catch (IllegalStateException e) {
                            // A failed commit frees the slot. The message is not marked shown,
                            // because treatMessageAsShown sits after the commit.
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    }
                    case CONTROL_GROUP:
                    {
                        Log.v("Create dummy view for Control Group InApp.");
                        // Control-group messages show nothing: the dummy view is created, counted
                        // as shown and closed at once. The slot claimed above is left for the
                        // dummy view to handle.
                        ControlGroupDummyView controlGroupDummyView = new ControlGroupDummyView(toShow, parent);
                        treatMessageAsShown(toShow, parent, null);
                        controlGroupDummyView.close();
                        break;
                    }
                    default:
                    {
                        // Unknown kinds free the slot before the assertion so the activity stays
                        // usable.
                        dismissMessageOnActivity(parent, toShow);
                        Assert.assertFailed("Unrecognized message type " + messageKind + " can't be shown");
                        break;
                    }
                }

                // Reached after every case above, including HTML, whose actual display happens
                // later on the worker thread.
                mSemaphore.release();
            }
        });

        return true;
    }

    /**
     * Validates Silver Egg parameters on the UI thread, fetches the markup on the worker thread,
     * then shows the fragment back on the UI thread. Each failure frees the activity slot claimed
     * by showMessageOnActivity, so a rejected message does not block later ones.
     */
    private void showHtmlInAppAction(final InAppMessage toShow, final FragmentManager fragmentManager, final Activity activity, final Map<String, Object> eventProperties) {
        // The cookie and product key are read once here and reused for the fetch and the fragment.
        final String silverEggCookie = SilverEggIntegration.getCookie();
        final String silverEggProdKey = SilverEggIntegration.getProdKey();

        if (SilverEggIntegration.isSilverEggMessage(toShow) && !SilverEggIntegration.hasRequiredParameters(toShow, silverEggCookie)) {
            Log.w("InAppMessageManager#showHtmlInAppAction: The required parameters for Silver Egg have not been set.");
            dismissMessageOnActivity(activity, toShow);
            return;
        }

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MarkupStore.HtmlMessage htmlMessage;

                if (SilverEggIntegration.isSilverEggMessage(toShow)) {
                    // Silver Egg messages fetch with the cookie and product key; others need only
                    // the message.
                    htmlMessage = MarkupStore.getInstance().fetchMarkupUrgent(toShow, silverEggCookie, silverEggProdKey, false);
                } else {
                    htmlMessage = MarkupStore.getInstance().fetchMarkupUrgent(toShow);
                }

                if (htmlMessage == null) {
                    Log.e("InAppMessageManager#showHtmlInAppAction: An error occurred.");
                    dismissMessageOnActivity(activity, toShow);
                    return;
                }

                MessageApiResponse messageApiResponse = htmlMessage.getMessageApiResponse();
                final String utf8EncodedHtml = messageApiResponse.results.message.renderedHtml;
                final String metadata = messageApiResponse.results.message.metadata;

                // An empty rendered HTML string frees the slot without showing anything.
                if (utf8EncodedHtml.isEmpty()) {
                    dismissMessageOnActivity(activity, toShow);
                    return;
                }

                final String html;
                if (SilverEggIntegration.isSilverEggMessage(toShow)) {
                    // Silver Egg messages use the store's replaced markup in place of the raw
                    // rendered HTML.
                    html = htmlMessage.getReplacedMarkupForSilverEgg();
                } else {
                    html = utf8EncodedHtml;
                }



                // The API result is rejected when success is false or the message is blank, even
                // if HTML text was present.
                if (!messageApiResponse.success) {
                    Log.e("Message API: Response parameter 'success'=false");
                    dismissMessageOnActivity(activity, toShow);
                    return;
                }

                if (messageApiResponse.results.message.isBlank()) {
                    Log.e("Message API: Received HTML is blank.");
                    dismissMessageOnActivity(activity, toShow);
                    return;
                }

                // The fragment is built on the worker thread; only show runs on the UI thread.
                final HtmlMessageFragment htmlMessageFragment = HtmlMessageFragment.newInstance(toShow, html, metadata, silverEggCookie, htmlMessage.getSilverEggMessage(), eventProperties);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            htmlMessageFragment.show(fragmentManager, HtmlMessageFragment.class.getCanonicalName());
                        } catch (IllegalStateException e) {
                            // A show refused with IllegalStateException frees the slot, as in the
                            // other kinds.
                            dismissMessageOnActivity(activity, toShow);
                        }
                    }
                });
            }
        });
    }

    public void setArchivePropertiesEnabled(boolean archiveEnabled) {
        mInAppMessageList.setArchivePropertiesEnabled(archiveEnabled);
    }

    /**
     * Archives the InAppMessageList properties.
     */
    public void archiveProperties(boolean async) {
        // The application context is used, so archiving does not depend on an activity.
        mInAppMessageList.archiveProperties(async, Utils.getApplication());
    }

    public void unarchiveProperties() {
        mInAppMessageList.unarchiveProperties(Utils.getApplication());
    }

    public void refreshUnseenMessages(JSONArray envelopePayload) {
        mInAppMessageList.refreshUnseenMessages(envelopePayload, Utils.getApplication());
    }

    /**
     * Replaces the unseen list and then restarts prefetching, so the downloader works from a
     * snapshot of the new list.
     */
    public void resetupMessageList(JSONArray payload) {
        mInAppMessageList.refreshUnseenMessages(payload, Utils.getApplication());
        restartBackgroundDownload();
    }

    /**
     * Records a message as displayed: marks it shown, removes it from the unseen list, archives
     * the state asynchronously and sends the tracking event. It falls back to the application
     * context when no activity is given. A null or empty properties string is tracked with an
     * empty map.
     */
    public void treatMessageAsShown(final InAppMessage message, Activity activity, String eventPropertiesAsJSONString) {
        if (message == null) {
            Assert.assertFailed("Failed to save In-App message status: something goes wrong while tracking shown message");
            return;
        }

        Context context = activity == null ? Utils.getApplication() : activity.getApplicationContext();
        if (context == null) {
            Assert.assertFailed("Failed to save In-App message status: something goes wrong while tracking shown message");
            return;
        }

        InAppMessageManager messageManager = InAppMessageManager.getInstance();
        if (messageManager == null) {
            Assert.assertFailed("Failed to save In-App message status: something goes wrong while tracking shown message");
            return;
        }

        mInAppMessageList.markMessageShown(message);
        // Removal by id keeps a shown message from being picked again by a later trigger.
        messageManager.removeUnseenMessageById(message.getId());
        messageManager.archiveProperties(true);

        Map<String, Object> properties = Collections.emptyMap();
        if (eventPropertiesAsJSONString != null && !eventPropertiesAsJSONString.isEmpty()) {
            properties = JSONUtils.toMap(eventPropertiesAsJSONString);
        }

        Tracker.trackShowInAppMessage(message.getMetadata(), properties);
    }

    void removeUnseenMessageById(String id) {
        mInAppMessageList.removeUnseenMessageById(id);
    }

    public void clear() {
        mInAppMessageList.clear();
    }

    /**
     * Any running downloader is stopped first, so at most one instance is active at a time.
     */
    public void startBackgroundDownload() {
        synchronized (resetDownloaderLock) {
            if (mBackgroundDownloader != null) {
                mBackgroundDownloader.stop();
            }
            mBackgroundDownloader = new BackgroundDownloader();
            mBackgroundDownloader.start(this);
        }
    }

    public void stopBackgroundDownload() {
        synchronized (resetDownloaderLock) {
            if (mBackgroundDownloader != null) {
                // Pending precache work in both stores is cancelled before the downloader is
                // dropped.
                ImageStore.getInstance(Utils.getApplication()).cancelPrecachingTasks();
                MarkupStore.getInstance().cancelPrecachingTasks();
                mBackgroundDownloader.stop();
                mBackgroundDownloader = null;
            }
        }
    }

    public void restartBackgroundDownload() {
        // Holding the lock across both calls keeps another thread from starting a downloader in
        // between. Java monitors are reentrant, so the nested synchronized blocks do not deadlock.
        synchronized (resetDownloaderLock) {
            stopBackgroundDownload();
            startBackgroundDownload();
        }
    }

    /**
     * Prefetches images and markup for a snapshot of unseen messages on its own static single
     * thread. That thread is shared by every instance, so a new downloader's task queues behind
     * the previous one.
     */
    private static class BackgroundDownloader {

        /**
         * Caps how many messages with a panel get prefetched in one run.
         */
        private static final int BACKGROUND_DOWNLOAD_LIMIT = 10;
        /**
         * Set by stop from any thread and read by the download loop, so both accessors are
         * synchronized.
         */
        private boolean mIsStopped = false;

        private static ExecutorService sExecutorService = Utils.newSingleThreadExecutor("io.repro.android.message.InAppMessageManager.BackgroundDownloader");

        private synchronized void start(InAppMessageManager inAppMessageManager) {
            if (inAppMessageManager == null) {
                Assert.assertFailed("inAppMessageManager is null");
                return;
            }

            Log.v("BackgroundDownloader started");

            // Works on a cloned list, so later changes to the unseen list do not affect the
            // running loop.
            final List<InAppMessage> inAppMessageList = inAppMessageManager.mInAppMessageList.getClonedUnseenMessages();
            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    ImageStore imageStore = ImageStore.getInstance(Utils.getApplication());
                    MarkupStore markupStore = MarkupStore.getInstance();
                    // Both caches are shrunk to the snapshot before fetching.
                    imageStore.shrinkFileCache(inAppMessageList);
                    markupStore.shrinkCache(inAppMessageList);

                    int count = 0;
                    for (InAppMessage message : inAppMessageList) {
                        if (isStopped()) {
                            break;
                        }

                        Panel panel = message.getPanel();
                        // Messages without a panel get neither an image nor a markup prefetch and
                        // do not count toward the limit.
                        if (panel == null) {
                            continue;
                        }

                        imageStore.fetchPanelImageDelayed(panel);
                        count++;
                        // The check runs after the image fetch, and the markup fetch below still
                        // runs. With ten panel messages, the tenth fetches both, and the loop
                        // breaks at the top of the next iteration.
                        if (count >= BACKGROUND_DOWNLOAD_LIMIT) {
                            Log.v("BackgroundDownloader reached the limit");
                            stop();
                        }

                        markupStore.fetchMarkupDelayed(message);
                    }
                }
            });
        }

        private synchronized boolean isStopped() {
            return mIsStopped;
        }

        private synchronized void stop() {
            Log.v("BackgroundDownloader stopped");
            mIsStopped = true;
        }
    }
}
