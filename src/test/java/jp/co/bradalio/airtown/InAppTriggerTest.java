/*
 * Checks an occurrence trigger and a control group from server-data.json. Two "tap_room" events
 * show no dialog, and the third shows the "Third time" dialog. "control" sends a show event for
 * message 107 while no message dialog is showing.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;

import io.repro.android.Repro;

public class InAppTriggerTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(serverData());
    }

    @Test
    public void anOccurrenceTriggerFiresOnItsNthEventAndAControlGroupShowsNothing() throws Exception {
        MainActivity activity = InAppDialogTest.launchAndCloseWelcome();

        Repro.track("tap_room");
        Repro.track("tap_room");
        Repro.track("second_done");
        assertNotNull(awaitEvent("second_done"));
        // The event's arrival proves both taps were sent; one more second of looper time gives a
        // dialog the chance to appear before the check that none did.
        await(() -> false, 1000);
        assertNull(InAppDialogTest.shownDialog(activity));

        Repro.track("tap_room");
        assertTrue(await(() -> InAppDialogTest.shownDialog(activity) != null));
        assertEquals("Third time", ((TextView) InAppDialogTest.shownDialog(activity)
                .findViewById(R.id.io_repro_android_message_title)).getText().toString());
        InAppDialogTest.shownDialog(activity).findViewById(R.id.io_repro_android_message_close_button).performClick();
        assertTrue(await(() -> InAppDialogTest.shownDialog(activity) == null));

        Repro.track("control");
        assertNotNull(awaitMessageEvent("___repro___show_in_app_message", "107"));
        // Each fragment is cast to DialogFragment, so the check assumes the SDK's message
        // fragments are the activity's only ones.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            android.app.Dialog dialog = ((android.app.DialogFragment) fragment).getDialog();
            assertTrue(dialog == null || !dialog.isShowing());
        }
    }
}
