package io.repro.android.message;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.repro.android.Log;
import io.repro.android.Repro;
import io.repro.android.Tracker;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.util.HashMap;
import java.util.Map;

/**
 * What a shown in-app message does when it is tapped or closed: tracks the tap, opens the button's URL (or hands it
 * to the open-URL callback when it matches the app's filter), hides the view and releases the activity for the next
 * message.
 */
class CTAController {

    interface CTAView {
        void hide();
    }

    private final CTAView mView;
    private final InAppMessage mMessage;
    private final Activity mActivity;
    /**
     * Once set, every later tap and close is refused, so a message is tracked and closed at most
     * once.
     */
    private boolean mClosed = false;

    CTAController(CTAView view, InAppMessage message) {
        // Only a Fragment view yields an activity; with any other view it is null, so no URL opens
        // through startActivity and nothing is held or released.
        this(view, message, view instanceof Fragment ? ((Fragment) view).getActivity() : null);
    }

    CTAController(CTAView view, InAppMessage message, Activity activity) {
        mView = view;
        mMessage = message;
        mActivity = activity;
    }

    /** Holds the activity for this message (again, when the view is made anew). */
    void claimThisMessageShouldDisplay() {
        if (mActivity != null && mMessage != null) {
            InAppMessageManager.getInstance().showMessageOnActivity(mActivity, mMessage, true, null);
        }
    }

    /**
     * @param index 0 for the first call to action, 1 for the second
     * @return whether the tap was taken
     */
    synchronized boolean performAction(int index) {
        // After a close every tap returns false; without a message no tap is taken.
        if (mClosed || mMessage == null) {
            return false;
        }
        Panel panel = mMessage.getPanel();
        // A missing panel or an index other than 0 or 1 closes the message without tracking a
        // click, and the result is that of the close.
        if (panel == null || (index != 0 && index != 1)) {
            return closeDialog(false);
        }
        String url = index == 0 ? panel.getCallToAction1Url() : panel.getCallToAction2Url();
        String event = index == 0 ? panel.getCallToAction1Event() : panel.getCallToAction2Event();
        String buttonId = index == 0 ? panel.getCallToAction1ButtonId() : panel.getCallToAction2ButtonId();

        trackClick(buttonId);
        if (event != null && !event.isEmpty()) {
            Repro.track(event);
        }
        // The message is hidden and released before the URL opens, and the tap counts as taken
        // even when the URL is empty or no app opens it.
        close();
        openUrl(url);
        return true;
    }

    /** Shows the panel's only call to action, the first or the second, on the one visible button, and performs it. */
    void bindOnlyCallToAction(RoundCornerButton button, Panel panel) {
        // A null or empty first label means the lone button carries the second call to action, so
        // its tap performs index 1.
        final boolean isSecond = panel.getCallToAction1() == null || panel.getCallToAction1().length() == 0;
        button.setText(isSecond ? panel.getCallToAction2() : panel.getCallToAction1());
        button.setTextColor(isSecond ? panel.getCallToAction2TextColor() : panel.getCallToAction1TextColor());
        button.setBackgroundColor(isSecond
                ? panel.getCallToAction2BackgroundColor() : panel.getCallToAction1BackgroundColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction(isSecond ? 1 : 0);
            }
        });
    }

    /**
     * @param byUser true when the end user tapped the close button: the tap is tracked
     * @return whether the message was closed now
     */
    synchronized boolean closeDialog(boolean byUser) {
        if (mClosed) {
            return false;
        }
        // Only a close by the user tracks the close button; a close from a refused index tracks
        // nothing.
        if (byUser && mMessage != null && mMessage.getPanel() != null) {
            trackClick(mMessage.getPanel().getCloseButtonId());
        }
        close();
        return true;
    }

    /** The message could not be shown: it is hidden and the activity released. */
    synchronized void crashDialog() {
        close();
    }

    /** Releases the activity without hiding the view. */
    void clearDisplayState() {
        if (mActivity != null && mMessage != null) {
            InAppMessageManager.getInstance().dismissMessageOnActivity(mActivity, mMessage);
        }
    }

    private void close() {
        // Set before hide so that a tap arriving during the hide finds the message closed.
        mClosed = true;
        mView.hide();
        clearDisplayState();
    }

    private void trackClick(String buttonId) {
        Map<String, Object> properties = new HashMap<>();
        // With no button id the click is still tracked, with no properties.
        if (buttonId != null && !buttonId.isEmpty()) {
            properties.put("button_id", buttonId);
        }
        Tracker.trackClickInAppMessageButton(properties, mMessage.getMetadata());
    }

    private void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url);
        UniversalLinkVolatileStorage storage = UniversalLinkVolatileStorage.getInstance();
        // A URL that matches the pattern goes only to the callback: no activity starts, even when
        // no callback is set.
        if (storage.isMatchUniversalLinkUrlPattern(url)) {
            Repro.OpenUrlCallback callback = storage.getOpenUrlCallback();
            if (callback != null) {
                callback.onOpened(uri);
            }
            return;
        }
        if (mActivity == null) {
            Log.w("Can't open " + url + ": the message has no activity");
            return;
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.w("No activity opens " + url);
        }
    }
}
