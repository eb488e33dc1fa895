/*
 * Checks image messages from server-data.json once the welcome dialog is closed. "show_broken" and
 * "show_banner" are tracked together, and the banner (message 102) appears in a PopupWindow with
 * its 8 by 4 image and title. Tapping the banner sends a click event. "show_overlay" then opens
 * the OverlayFragment's dialog with its image and title. Exactly three show events must arrive,
 * and none may be for message 104.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.repro.android.Repro;
import io.repro.android.message.OverlayFragment;

public class InAppImagesTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(serverData());
    }

    @Test
    public void aBannerAndAnOverlayShowWithTheirImageAndAMessageWithoutItsImageDoesNot() throws Exception {
        MainActivity activity = InAppDialogTest.launchAndCloseWelcome();

        Repro.track("show_broken");
        Repro.track("show_banner");
        // popup() reads the most recent PopupWindow the application has seen, so the banner must
        // be the latest popup opened.
        assertTrue(await(() -> popup() != null && popup().isShowing()));
        ImageView bannerImage = popup().getContentView().findViewById(R.id.io_repro_android_message_image);
        assertImage(bannerImage);
        assertEquals("Check in from 15:00",
                ((TextView) popup().getContentView().findViewById(R.id.io_repro_android_message_title)).getText().toString());
        assertNotNull(awaitMessageEvent("___repro___show_in_app_message", "102"));

        View banner = popup().getContentView().findViewById(R.id.io_repro_android_activity_message_mini_wrapper);
        assertTrue(await(() -> banner.getVisibility() == View.VISIBLE));
        // The banner is tapped with raw touch events rather than performClick, so the view's own
        // touch handling runs.
        tap(banner);
        assertNotNull(awaitMessageEvent("___repro___click_in_app_message_button", "102"));

        Repro.track("show_overlay");
        assertTrue(await(() -> overlay(activity) != null
                && overlay(activity).findViewById(R.id.io_repro_android_message_title) != null));
        assertImage(overlay(activity).findViewById(R.id.io_repro_android_message_image));
        assertEquals("New lounge",
                ((TextView) overlay(activity).findViewById(R.id.io_repro_android_message_title)).getText().toString());
        // The welcome, the banner and the overlay each send one show event; waiting for exactly
        // three gives any further show event time to be counted.
        assertTrue(await(() -> server.events("___repro___show_in_app_message").size() == 3));
        for (JSONObject event : server.events("___repro___show_in_app_message")) {
            assertNotEquals("104", event.getJSONObject("metadata").getString("message_id"));
        }
    }

    /**
     * Sends a DOWN and then, 50 ms later, an UP at (5, 5) in the view's own coordinates, a pair
     * that a view's touch handling treats as a tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static PopupWindow popup() {
        // Robolectric's shadow of the application tracks the popups shown by any activity; this
        // returns the last one, or null if none was shown.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The same tag lookup as InAppDialogTest.shownDialog, but for the OverlayFragment and without
     * requiring a title view, which the caller checks itself.
     */
    private static Dialog overlay(MainActivity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(OverlayFragment.class.getCanonicalName());
        Dialog dialog = fragment == null ? null : ((android.app.DialogFragment) fragment).getDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Both images are expected to decode to 8 by 4 pixels; a drawable of another type fails the
     * cast and the test.
     */
    private static void assertImage(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(8, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
    }
}
