/*
 * Shows an in-app message as a full-window dialog that holds one panel image and a close button.
 * onCreateDialog claims the message through a CTAController. While mOnProgress is true, it fetches
 * the panel image on a background executor. On success the flag is cleared and the UI thread fills
 * the layout and marks the message shown; on failure it goes to crashDialog. onCreateInAppMessage
 * inflates the layout once but fills the views only after loading and while resumed, so onResume,
 * the fetch callback and orientation changes each call it again.
 */
package io.repro.android.message;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.util.concurrent.ExecutorService;

/**
 * Serves as the CTAView of its CTAController; image taps, the close button, the back key and load
 * failures all reach the controller through it.
 */
public class DialogImageOnlyFragment extends DialogFragment implements CTAController.CTAView {

    private static final String IN_APP_MESSAGE_KEY = "io.repro.android.message.DialogImageOnlyFragment.IN_APP_MESSAGE_KEY";
    private static final String ON_PROGRESS_STATE_KEY = "io.repro.android.message.DialogImageOnlyFragment.ON_PROGRESS_STATE_KEY";
    private static final String IS_LAYOUT_COMPLETE_STATE_KEY = "io.repro.android.message.DialogImageOnlyFragment.IS_LAYOUT_COMPLETE_STATE_KEY";

    /**
     * Static, so one worker thread serves every instance and image fetches from several dialogs
     * run one after another.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor("io.repro.android.message.DialogImageOnlyFragment");

    private InAppMessage mInAppMessage = null;
    private CTAController mCTAController = null;

    private boolean mErrorOnCreate = false;
    /**
     * Starts true so a new dialog fetches its image; a restored false keeps a recreated dialog
     * from fetching again and lets the back key act.
     */
    private boolean mOnProgress = true;
    /**
     * A restored true skips the fade-in, so recreating the dialog after it was shown does not
     * replay the animation.
     */
    private boolean mIsLayoutCompleted = false;

    /**
     * Baseline for onConfigurationChanged; it is overwritten with the real orientation in
     * onCreateDialog and showContent.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * The message goes in the arguments Bundle so it is still there when the framework recreates
     * the fragment.
     */
    static DialogImageOnlyFragment newInstance(InAppMessage message) {
        DialogImageOnlyFragment fragment = new DialogImageOnlyFragment();

        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass dialog is discarded; a Dialog with the library style is built below
        // instead.
        super.onCreateDialog(savedInstanceState);

        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return null;
        }
        final Context context = activity.getApplicationContext();

        // Setup
        int style = Utils.RID(activity, "io_repro_android_InAppDialog", "style");
        final Dialog dialog = new Dialog(activity, style);
        Window window = dialog.getWindow();
        // Masks the host window's flags so the dialog goes full-screen only when the activity is
        // full-screen; a non-full-screen activity yields 0 and nothing is added.
        int fullscreenFlag = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (fullscreenFlag == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            window.addFlags(fullscreenFlag);
        }
        // Not cancelable, so back does not dismiss the dialog directly; the key listener below
        // routes it through the controller instead.
        setCancelable(false);

        Bundle bundle = getArguments();
        if (savedInstanceState != null) {
            // The defaults match the field initial values, so a Bundle without these keys behaves
            // like a fresh dialog.
            mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
            mIsLayoutCompleted = savedInstanceState.getBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, false);
        }

        // Get an object and claim message should display
        mInAppMessage = (InAppMessage)bundle.getSerializable(IN_APP_MESSAGE_KEY);
        // The controller is built even when the Bundle held no message, because the key listener
        // and the crash path both use it.
        mCTAController = new CTAController(this, mInAppMessage);
        mCTAController.claimThisMessageShouldDisplay();

        // Fetching panel image asynchronously
        if (hasMessageObject() && mOnProgress) {
            // Runs on the worker so the image fetch stays off the UI thread; it is skipped when a
            // restored state says loading already finished.
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Panel panel = mInAppMessage.getPanel();
                    if (panel == null) {
                        crashDialogOnUiThread(activity);
                        return;
                    }
                    // The status check right after this call relies on the fetch having finished
                    // before the call returns.
                    ImageStore.getInstance(context).fetchPanelImageUrgent(panel);
                    if (!mInAppMessage.hasAnyPanelWithImageStatusOK()) {
                        crashDialogOnUiThread(activity);
                        return;
                    }

                    // Call showContent()
                    mOnProgress = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Does nothing if the dialog or activity has gone away since the fetch
                            // started.
                            showContent();

                            // Treat as shown
                            InAppMessageManager manager = InAppMessageManager.getInstance();
                            if (manager != null) {
                                manager.treatMessageAsShown(mInAppMessage, activity, null);
                            }
                        }
                    });
                }
            });
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setDimAmount(0.0F);  // Disables dimming
        // Disable key operation while downloading images
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on key-up of back once loading is done; returning false leaves every
                // event unconsumed.
                if (!mOnProgress && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    mCTAController.closeDialog(false);
                }

                return false;
            }
        });
        // Set transparent background
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Records the starting orientation so the first rotation can be detected.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        // A missing message sets mErrorOnCreate, and onActivityCreated then dismisses the dialog.
        if (hasMessageObject()) {
            onCreateInAppMessage(dialog, activity);
        } else {
            mErrorOnCreate = true;
        }

        return dialog;
    }

    /**
     * Both failure points run on the worker thread, so the log and crashDialog are posted to the
     * UI thread.
     */
    private void crashDialogOnUiThread(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("Failed to load image for InApp message: " + mInAppMessage.getId());
                mCTAController.crashDialog();
            }
        });
    }

    /**
     * Refreshes the orientation baseline before rebuilding, so a later onConfigurationChanged
     * compares against the layout actually shown.
     */
    private void showContent() {
        Dialog dialog = getDialog();
        Activity activity = getActivity();

        if (dialog != null && activity != null) {
            mCurrentOrientation = activity.getResources().getConfiguration().orientation;
            onCreateInAppMessage(dialog, activity);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog == null) return;

        // Dismisses the dialog when onCreateDialog found no message.
        if (mErrorOnCreate) {
            dialog.dismiss();
            return;
        }

        doLayoutOnActivityCreated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(ON_PROGRESS_STATE_KEY, this.mOnProgress);
        outState.putBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, this.mIsLayoutCompleted);
    }

    /**
     * Makes the dialog window fill the screen; it is called again after a rotation rebuild.
     */
    private void doLayoutOnActivityCreated() {
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        if (dialog == null) return;
        Activity activity = getActivity();
        if (activity == null) return;

        // Rebuilds only when the orientation really differs, for example portrait to landscape;
        // other configuration changes leave the layout alone.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;

            if (hasMessageObject()) {
                onCreateInAppMessage(dialog, activity);
                doLayoutOnActivityCreated();
            }
        }
    }

    /**
     * Checks whether mInAppMessage is set.
     *
     * @return true if mInAppMessage is not null
     */
    private boolean hasMessageObject() {
        return (mInAppMessage != null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needed because onCreateInAppMessage skips filling views while the fragment is not
        // resumed.
        showContent();
    }

    private void onCreateInAppMessage(Dialog dialog, Activity activity) {
        Context context = activity.getApplicationContext();
        final Resources res = context.getResources();
        // The progress wrapper view is used as a marker that the layout was already inflated, so
        // repeated calls do not replace the views.
        if (!isContentViewSet(dialog, context)) {
            dialog.setContentView(Utils.RID(context, "io_repro_android_fragment_message_only_image", "layout"));
        }

        final Panel panel = mInAppMessage.getPanel();
        if (panel == null) {
            return;
        }
        // Replaces the transparent window background with the panel's color, even while the image
        // is still loading.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(panel.getWindowBackgroundColor()));

        if (!mOnProgress) {
            // The views are filled later by onResume, which calls this again through showContent.
            if (!isResumed()) {
                return;
            }

            Log.d("DialogImageOnly - onCreateInAppMessage");

            LinearLayout progressBarWrapper = (LinearLayout)dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id"));
            progressBarWrapper.setVisibility(View.GONE);

            RelativeLayout rootLayout = (RelativeLayout)dialog.findViewById(Utils.RID(context, "io_repro_android_message_root", "id"));
            rootLayout.setVisibility(View.VISIBLE);

            if (!mIsLayoutCompleted) {
                AlphaAnimation introAnim = new AlphaAnimation(0.0F, 1.0F);
                introAnim.setFillAfter(true);
                introAnim.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));

                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(introAnim);
                animSet.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));
                rootLayout.startAnimation(animSet);
            }

            // Set after the first fill, so later rebuilds such as rotations skip the fade-in.
            mIsLayoutCompleted = true;

            final AdjustScaledImageView imageView = (AdjustScaledImageView) dialog.findViewById(Utils.RID(context, "io_repro_android_message_image", "id"));
            ImageView closeButton = (ImageView) dialog.findViewById(Utils.RID(context, "io_repro_android_message_close_button", "id"));

            Bitmap bitmap = null;
            Pair<String, Bitmap> imagePair = ImageStore.getInstance(context).getPanelImage(panel);
            if (imagePair != null) {
                bitmap = imagePair.second;
            }
            // With no stored bitmap the image view keeps its current content, but both click
            // listeners are still attached.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the image always triggers action index 0.
                    mCTAController.performAction(0);
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes true here, while the back key path passes false.
                    mCTAController.closeDialog(true);
                }
            });
        }
    }

    private boolean isContentViewSet(Dialog dialog, Context context) {
        return dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id")) != null;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag is already in the manager, so the same tag
        // never gets two dialogs.
        Fragment tagFragment =  manager.findFragmentByTag(tag);
        if (tagFragment != null) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
            return;
        }

        super.show(manager, tag);
    }

    @Override
    public void hide() {
        // Dismisses rather than hides the dialog, and does nothing when no dialog exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
