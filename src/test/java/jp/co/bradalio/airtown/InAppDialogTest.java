/*
 * Drives the dialog messages of server-data.json through MainActivity. launchAndCloseWelcome waits
 * for the launch-trigger dialog and closes it, and "open_room" then brings up message 101, whose
 * texts and buttons are checked. shownDialog finds the SDK's DialogFragment by its class-name tag
 * and returns its dialog only while that dialog is showing a message title. Clicking the first
 * button must start an ACTION_VIEW intent for its URL, send a click event with the button's ID and
 * close the dialog. A second "open_room" shows nothing, so only two show events reach the server.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.repro.android.Repro;
import io.repro.android.message.DialogFragment;

public class InAppDialogTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(serverData());
    }

    @Test
    public void aDialogShowsAtTheFirstStartAndOnItsEventAndItsButtonOpensItsUrlOnce() throws Exception {
        MainActivity activity = launchAndCloseWelcome();
        // Together with 101 below, this is one of the only two show events counted at the end.
        assertNotNull(awaitMessageEvent("___repro___show_in_app_message", "100"));

        Repro.track("open_room");
        assertTrue(await(() -> shownDialog(activity) != null));
        Dialog dialog = shownDialog(activity);
        assertEquals("Winter sale", ((TextView) dialog.findViewById(R.id.io_repro_android_message_title)).getText().toString());
        assertEquals("20% off every room", ((TextView) dialog.findViewById(R.id.io_repro_android_message_subtext)).getText().toString());
        View first = dialog.findViewById(R.id.io_repro_android_message_button_1);
        assertEquals("See rooms", ((TextView) first).getText().toString());
        assertEquals("Open in app", ((TextView) dialog.findViewById(R.id.io_repro_android_message_button_2)).getText().toString());
        assertNotNull(awaitMessageEvent("___repro___show_in_app_message", "101"));

        first.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://airtown.example/rooms", opened.getDataString());
        JSONObject click = awaitMessageEvent("___repro___click_in_app_message_button", "101");
        // The click event names the button by its ID from the message data, not by its label "See
        // rooms".
        assertEquals("see", click.getJSONObject("properties").getString("button_id"));
        assertTrue(await(() -> shownDialog(activity) == null));

        Repro.track("open_room");
        Repro.track("last");
        assertNotNull(awaitEvent("last"));
        // await with an always-false condition just runs the looper for one second and returns
        // false, so this holds only if no dialog is showing afterwards.
        assertTrue(await(() -> false, 1000) || shownDialog(activity) == null);
        assertEquals(2, server.events("___repro___show_in_app_message").size());
    }

    /** Launches the app on the tests' data file: its launch-trigger dialog shows at the first start, and is closed. */
    static MainActivity launchAndCloseWelcome() throws Exception {
        MainActivity activity = launch().get();
        assertTrue(await(() -> shownDialog(activity) != null));
        assertEquals("Welcome to AirTown",
                ((TextView) shownDialog(activity).findViewById(R.id.io_repro_android_message_title)).getText().toString());
        shownDialog(activity).findViewById(R.id.io_repro_android_message_close_button).performClick();
        assertTrue(await(() -> shownDialog(activity) == null));
        return activity;
    }

    /**
     * Returns null for a missing, hidden or title-less dialog, so waits on "== null" succeed once
     * the message closes.
     */
    static Dialog shownDialog(MainActivity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(DialogFragment.class.getCanonicalName());
        Dialog dialog = fragment == null ? null : ((android.app.DialogFragment) fragment).getDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.io_repro_android_message_title) != null
                ? dialog : null;
    }
}
