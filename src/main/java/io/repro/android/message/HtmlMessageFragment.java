/*
 * Shows an in-app message as a full-screen, transparent dialog whose body is a WebView loading
 * HTML passed in through newInstance's arguments, with a bundled script spliced into it.
 * onCreateDialog reads the arguments and builds the tracker, which serves as the WebView client,
 * plus a CTAController. On the first creation only, it posts showContent and reports the message
 * as shown; onResume calls showContent again, so the page is loaded once the fragment is resumed.
 * onCreateInAppMessage swaps the progress layout for the message view and loads the HTML only if
 * the WebView has no URL yet. Closing goes through the CTAController from the back key, from two
 * double taps close together or from closeDialog. hide, the CTAView callback, fades the WebView
 * out and then dismisses the dialog.
 */
package io.repro.android.message;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.repro.android.Assert;
import io.repro.android.InAppWebTracker;
import io.repro.android.JavaScriptIntegrator;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.model.InAppMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HtmlMessageFragment extends android.app.DialogFragment implements CTAController.CTAView {

    /**
     * Argument and saved-state keys, prefixed with the full class name so they cannot clash with
     * other entries in the same Bundle.
     */
    private static final String IN_APP_MESSAGE_KEY    = "io.repro.android.message.HtmlMessageFragment.IN_APP_MESSAGE_KEY";
    private static final String SILVER_EGG_COOKIE_KEY = "io.repro.android.message.HtmlMessageFragment.SILVER_EGG_COOKIE_KEY";
    private static final String SILVER_EGG_JSON_KEY   = "io.repro.android.message.HtmlMessageFragment.SILVER_EGG_JSON_KEY";
    private static final String ON_PROGRESS_STATE_KEY = "io.repro.android.message.HtmlMessageFragment.ON_PROGRESS_STATE_KEY";
    private static final String RENDERED_HTML_KEY     = "io.repro.android.message.HtmlMessageFragment.RENDERED_HTML_KEY";
    private static final String METADATA              = "io.repro.android.message.HtmlMessageFragment.METADATA";
    private static final String EVENT_PROPERTIES_KEY  = "io.repro.android.message.HtmlMessageFragment.EVENT_PROPERTIES";

    private InAppMessage mInAppMessage        = null;
    private CTAController mCTAController      = null;
    /**
     * Rendered HTML, metadata and silver-egg JSON are filled from the arguments only while still
     * null, so a second onCreateDialog on the same instance keeps the values it already built.
     */
    private String mRenderedHtml              = null;
    private String metadata              = null;
    private String mSilverEggJson             = null;

    // UI related.
    private WebView mWebView               = null;
    /**
     * Detects double taps on the WebView; doubleTapCount and doubleTapHandler together turn two
     * double taps into a close.
     */
    private GestureDetector mGestureDetector;
    private int doubleTapCount = 0;
    private Handler doubleTapHandler = null;

    private InAppWebTracker mTracker = null;
    /**
     * Set once a close has started, so later taps, back presses and closeDialog calls do not start
     * a second close.
     */
    private boolean mIsCloseExecuted      = false;
    private boolean mIsAnimating          = false;
    private int mCurrentOrientation       = Configuration.ORIENTATION_PORTRAIT;
    /**
     * True until onCreateDialog has scheduled the first display, then false. It is saved in
     * onSaveInstanceState, so a recreated fragment does not report the message as shown twice.
     * While it is true, onCreateInAppMessage only sets the layout and the back key is ignored.
     */
    private boolean mOnProgress           = true;
    /**
     * Set when the arguments held no InAppMessage; onActivityCreated then dismisses the dialog at
     * once.
     */
    private boolean mErrorOnCreate        = false;

    /**
     * Packs all inputs into the fragment arguments so they survive recreation by the framework.
     * Properties are copied into a HashMap because the Bundle needs a Serializable. They are left
     * out when null or empty, which leaves the script's triggeredEventProperties placeholder
     * untouched.
     */
    public static HtmlMessageFragment newInstance(InAppMessage message, String renderedHtml, String metadata, String silverEggCookie, String silverEggJson, Map<String, Object> properties) {
        HtmlMessageFragment fragment = new HtmlMessageFragment();
        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, message);
        args.putString(SILVER_EGG_COOKIE_KEY, silverEggCookie);
        args.putString(RENDERED_HTML_KEY, renderedHtml);
        args.putString(METADATA, metadata);
        args.putString(SILVER_EGG_JSON_KEY, silverEggJson);

        if (properties != null && !properties.isEmpty()) {
            args.putSerializable(EVENT_PROPERTIES_KEY, new HashMap<>(properties));
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads a raw resource, looked up by name, as text, appending "\n" after every line; a
     * two-line file "a", "b" yields "a\nb\n". Any failure, including a missing resource, is logged
     * and yields null.
     */
    private String readRawResource(String name) {
        try (InputStream in = getResources().openRawResource(Utils.RID(getActivity().getApplicationContext(), name, "raw"));
             BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            Log.d("Failed to load the raw resource: " + name);
            return null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The super result is discarded; the dialog is built here with the library's own style
        // instead.
        super.onCreateDialog(savedInstanceState);

        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return null;
        }
        Context applicationContext = activity.getApplicationContext();

        Dialog dialog = new Dialog(activity, Utils.RID(activity, "io_repro_android_InAppDialog", "style"));
        Window dialogWindow = dialog.getWindow();

        if (dialogWindow == null) {
            Log.e("Failed to show In-App message: dialogWindow is null");
            return null;
        }

        // Copies the host activity's fullscreen flag to the dialog window so the status bar does
        // not reappear while the message is up.
        int windowFlags = activity.getWindow().getAttributes().flags;
        if ((windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The dialog cannot be cancelled by the system; closing is handled only through the
        // CTAController.
        setCancelable(false);

        Bundle args = getArguments();

        if (savedInstanceState != null) {
            // Restores mOnProgress after recreation; with no saved value it stays true, as on a
            // first creation.
            this.mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
        }
        mInAppMessage = (InAppMessage)args.getSerializable(IN_APP_MESSAGE_KEY);

        if (mTracker == null) {
            String silverEggCookie = args.getString(SILVER_EGG_COOKIE_KEY);
            mTracker = new InAppWebTracker(this, mInAppMessage, silverEggCookie);
        }

        String eventPropertiesJson = null;
        // Event properties are turned into a JSON string to be injected into the script. A map
        // that JSONObject cannot convert is logged and skipped, leaving the placeholder as null.
        if(args.getSerializable(EVENT_PROPERTIES_KEY)!=null) {
            try {
                Map<String, Object> eventProperties = (Map<String, Object>) args.getSerializable(EVENT_PROPERTIES_KEY);
                JSONObject eventPropertiesJsonNode = new JSONObject(eventProperties);
                eventPropertiesJson = eventPropertiesJsonNode.toString();
            } catch (Exception e) {
                Log.d("HtmlMessageFragment: Failed to parse event properties");
            }
        }

        if (mRenderedHtml == null) {
            String renderedHtml = args.getString(RENDERED_HTML_KEY);

            // Add raw resource of JavaScript into the rendered html.
            String script = readRawResource("in_app_message_script");
            if(eventPropertiesJson!=null){
                // Swaps the script's literal null placeholder for the JSON, e.g. {"price":100}
                // gives "Repro.triggeredEventProperties = {"price":100};". The match is exact, so
                // the script text must contain that statement verbatim.
                script = script.replace("Repro.triggeredEventProperties = null;", "Repro.triggeredEventProperties = " + eventPropertiesJson + ";\n");
            }
            // String.replace inserts the script before every "</script>" in the page, not just the
            // first one, so it ends up inside each existing script block.
            mRenderedHtml = renderedHtml.replace("</script>", "\n" + script + "</script>");
        }

        if (metadata == null) {
            metadata = args.getString(METADATA);
        }

        if (mSilverEggJson == null) {
            mSilverEggJson = args.getString(SILVER_EGG_JSON_KEY);
        }

        mCTAController = new CTAController(this, mInAppMessage);
        mCTAController.claimThisMessageShouldDisplay();

        // Runs only on the first creation with a message; clearing mOnProgress first keeps a
        // restored fragment from reporting the message as shown again. If the posted runnable
        // finds no dialog or the fragment is not resumed yet, the showContent call in onResume
        // finishes the display.
        if (hasMessageObject() && mOnProgress) {
            this.mOnProgress = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HtmlMessageFragment.this.showContent();

                    InAppMessageManager manager = InAppMessageManager.getInstance();
                    if (manager != null) {
                        manager.treatMessageAsShown(mInAppMessage, activity, metadata);
                    }
                }
            });
        }

        mGestureDetector = new GestureDetector(getActivity(), createQuadrupleTapGesture());

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setDimAmount(0.0f);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is acted on only after the first display was scheduled and before any close
                // has started. Returning false lets the event continue, but setCancelable(false)
                // keeps it from dismissing the dialog itself.
                if (!mOnProgress && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && !mIsCloseExecuted) {
                    mCTAController.closeDialog(false);
                }

                return false;
            }
        });

        dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Records the starting orientation so onConfigurationChanged can tell a real rotation from
        // other configuration changes.
        mCurrentOrientation = applicationContext.getResources().getConfiguration().orientation;

        if (!hasMessageObject()) {
            mErrorOnCreate = true;
        }

        return dialog;
    }

    private boolean hasMessageObject() {
        return mInAppMessage != null;
    }

    private GestureDetector.SimpleOnGestureListener createQuadrupleTapGesture() {
        // Each double tap bumps the counter and schedules a reset 700 ms later. For example, a
        // double tap at 0 ms makes the count 1 and a second at 400 ms makes it 2 and closes. If
        // the second comes at 800 ms, the reset at 700 ms has already cleared the count, so it
        // only reaches 1.
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(mIsCloseExecuted){
                    return super.onDoubleTap(e);
                }

                doubleTapCount++;

                if(doubleTapHandler==null){ doubleTapHandler = new Handler(Looper.getMainLooper()); }
                doubleTapHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HtmlMessageFragment.this.doubleTapCount = 0;
                    }
                }, 700);

                if(doubleTapCount >= 2 && mTracker !=null) {
                    // The flag is set before calling the controller directly, because going
                    // through closeDialog would return early once the flag is set.
                    mIsCloseExecuted = true;
                    mCTAController.closeDialog(false);
                }

                return super.onDoubleTap(e);
            }
        };

        return listener;
    }

    /**
     * Entry point from both the posted first-display runnable and onResume. It refreshes the
     * orientation from the activity and does nothing until both the dialog and the activity exist.
     */
    private void showContent() {
        Dialog dialog = getDialog();
        Activity activity = getActivity();
        if (dialog == null || activity == null) {
            return;
        }
        this.mCurrentOrientation = activity.getResources().getConfiguration().orientation;
        onCreateInAppMessage(dialog, activity);
    }

    private void onCreateInAppMessage(Dialog dialog, Activity activity) {
        Context applicationContext = activity.getApplicationContext();

        // The progress wrapper's presence marks the layout as already set, so repeated calls do
        // not inflate it again.
        if (!isContentViewSet(dialog, applicationContext)) {
            dialog.setContentView(Utils.RID(applicationContext, "io_repro_android_fragment_message_html", "layout"));
        }

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            Log.e("Failed to show In-App message: dialogWindow is null");
            return;
        }

        dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // With mOnProgress still true, only the progress layout is shown and the WebView is left
        // alone.
        if (mOnProgress) {
            return;
        }

        // Loading waits until the fragment is resumed; onResume calls showContent again, so this
        // early return is not final.
        if (!isResumed()) {
            return;
        }
        Log.d("HtmlMessage - onCreateInAppMessage");
        // Initialize WebView.
        if (mWebView == null) {
            initializeWebView(applicationContext, dialog);
        }

        // Hide progress dialog.
        LinearLayout progressDialogWrapper = (LinearLayout) dialog.findViewById(Utils.RID(applicationContext, "io_repro_android_progress_progress_dialog_wrapper", "id"));
        progressDialogWrapper.setVisibility(View.GONE);

        RelativeLayout backgroundView = (RelativeLayout) dialog.findViewById(Utils.RID(applicationContext, "io_repro_android_message_root", "id"));
        backgroundView.setVisibility(View.VISIBLE);

        // A WebView with a URL has already loaded the page, so rotation or resume does not reload
        // it and reset its state.
        if (mWebView.getUrl() == null) {
            mWebView.loadDataWithBaseURL(null, mRenderedHtml, "text/html", "UTF8", null);
        }
    }

    /**
     * Configures the WebView from the layout and wires it to the tracker, the gesture detector and
     * the JavaScript bridge. It is called once, while mWebView is still null.
     */
    private void initializeWebView(Context context, Dialog dialog) {
        if(mTracker == null){
            Assert.assertFailed("HtmlMessageFragment: Before fragment creation, you have to set a WebViewClient instance.");
        }

        mWebView = (WebView) dialog.findViewById(Utils.RID(context, "io_repro_android_message_html_webview", "id"));

        if (mWebView == null) {
            return;
        }

        mWebView.setBackgroundColor(0x00000000);

        // Consumes long presses so the WebView shows no long-press handling of its own.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.setLongClickable(false);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The tracker, built in onCreateDialog, receives the WebView's navigation callbacks.
        mWebView.setWebViewClient(mTracker);
        // Feeds every touch to the gesture detector so double taps are counted. The detector's
        // return value decides whether the WebView also handles the event.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return mGestureDetector.onTouchEvent(motionEvent);
            }
        });

        // Exposes a JavaScript interface built from the silver-egg JSON to page scripts under the
        // integration variable name.
        mWebView.addJavascriptInterface(new JavaScriptIntegrator.InAppJavaScriptInterface(mSilverEggJson), JavaScriptIntegrator.JAVASCRIPT_INTEGRATION_VARIABLE_NAME);
    }

    private boolean isContentViewSet(Dialog dialog, Context context) {
        return dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id")) != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        // A dialog created without a message is closed here, once the activity exists.
        if (mErrorOnCreate) {
            dialog.dismiss();
            return;
        }

        doLayoutOnActivityCreated();
    }

    /**
     * Stretches the dialog window to fill the screen. It runs after creation and again after each
     * rotation, since the window size changes then.
     */
    private void doLayoutOnActivityCreated() {
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow == null) {
            Log.e("Failed to show In-App message: dialogWindow is null");
            return;
        }
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Acts only on an actual orientation change. It rebuilds the content and layout for the
        // new orientation; the WebView keeps its loaded page.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            if (hasMessageObject()) {
                onCreateInAppMessage(dialog, activity);
                doLayoutOnActivityCreated();
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with the same tag is already in the manager, so the same
        // message is not stacked twice.
        Object f = manager.findFragmentByTag(tag);

        if(f != null) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
        } else {
            super.show(manager, tag);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(ON_PROGRESS_STATE_KEY, this.mOnProgress);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards lifecycle to the WebView so its timers and media pause and resume with the
        // fragment.
        if (mWebView != null) {
            mWebView.onResume();
        }

        showContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the WebView before super and clears the reference so later lifecycle calls skip
        // it.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }


    @Override
    public void hide() {
        // Dismisses only after the fade-out ends, and only if the dialog still exists by then.
        execFadeOutAnimation(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = getDialog();

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void execFadeOutAnimation(final Runnable onAnimationEndFunction) {
        // Stops a second hide from restarting the fade; the flag is never cleared, so the fade
        // runs at most once per instance.
        if (this.mIsAnimating) {
            return;
        } else {
            this.mIsAnimating = true;
        }
        Resources resource = getActivity().getApplicationContext().getResources();

        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        // Fill-after keeps the view transparent between the end of the animation and the
        // dismissal.
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(resource.getInteger(android.R.integer.config_shortAnimTime));
        final Handler handler = new Handler();

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Posts the end callback through a Handler on the calling thread instead of
                // running it inside the animation callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAnimationEndFunction.run();
                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(fadeOutAnimation);
        set.setDuration(resource.getInteger(android.R.integer.config_shortAnimTime));

        // The fade applies to the WebView only; the dialog window background is already
        // transparent.
        mWebView.startAnimation(set);
    }

    /**
     * Delegates to the controller, passing the index through unchanged.
     */
    public boolean performAction(int index){
        return mCTAController.performAction(index);
    }

    /**
     * Returns true without acting once a close has started, so repeated calls do not trigger a
     * second close; otherwise it marks the close and returns the controller's result.
     */
    public boolean closeDialog(boolean byUser){
        if(mIsCloseExecuted){
            return true;
        }

        mIsCloseExecuted = true;
        return mCTAController.closeDialog(byUser);
    }
}
