package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.repro.android.Repro;
import io.repro.android.message.HtmlMessageFragment;
import io.repro.android.reactbridge.ReproEventEmitterOpenUrl;

public class InAppLinksTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(serverData());
    }

    @Test
    public void appUrlsReachJavaScriptAndHtmlLinksDriveTheSdk() throws Exception {
        MainActivity activity = InAppDialogTest.launchAndCloseWelcome();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        ReproEventEmitterOpenUrl emitter = (ReproEventEmitterOpenUrl) ((MainApplication) RuntimeEnvironment
                .getApplication()).getReactNativeHost().createNativeModules(reactContext).get("RPREventEmitterOpenUrl");
        // With a listener registered, the SDK hands app URLs to JavaScript; each emit is counted
        // through reactContext.emittedEvents.
        emitter.addListener("__RPR__openUrlCallback");

        Repro.track("open_room");
        assertTrue(await(() -> InAppDialogTest.shownDialog(activity) != null));
        InAppDialogTest.shownDialog(activity).findViewById(R.id.io_repro_android_message_button_2).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, reactContext.emittedEvents.size());
        assertEquals("__RPR__openUrlCallback", reactContext.emittedEvents.get(0)[0]);
        assertEquals("airtown://rooms/12", reactContext.emittedEvents.get(0)[1]);

        emitter.removeListeners(1);
        assertTrue(await(() -> InAppDialogTest.shownDialog(activity) == null));
        Repro.track("open_html");
        assertTrue(await(() -> htmlClient(activity) != null));
        WebView webView = htmlWebView(activity);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The page is read from the last loadDataWithBaseURL call, and passing it as the assertion
        // message prints it if the check fails.
        assertTrue(page, page.contains("Repro.triggeredEventProperties = null;") && page.contains("var page = 1;"));
        // true means the client handled the URL itself, so the WebView does not load it.
        assertTrue(htmlClient(activity).shouldOverrideUrlLoading(webView, "airtown://later"));
        assertEquals(1, reactContext.emittedEvents.size());

        htmlClient(activity).shouldOverrideUrlLoading(webView,
                "repro://track/custom?data=" + android.net.Uri.encode("{\"name\": \"html_link\", \"properties\": {\"spot\": 1}}"));
        JSONObject tracked = awaitEvent("html_link");
        assertNotNull(tracked);
        assertEquals(1, tracked.getJSONObject("properties").getInt("spot"));
    }

    static WebView htmlWebView(MainActivity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(HtmlMessageFragment.class.getCanonicalName());
        Dialog dialog = fragment == null ? null : ((android.app.DialogFragment) fragment).getDialog();
        return dialog == null ? null : (WebView) dialog.findViewById(R.id.io_repro_android_message_html_webview);
    }

    static WebViewClient htmlClient(MainActivity activity) {
        WebView webView = htmlWebView(activity);
        return webView == null ? null : shadowOf(webView).getWebViewClient();
    }
}
