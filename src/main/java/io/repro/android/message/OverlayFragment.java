/*
 * Shows an in-app message as a full-window overlay dialog and binds it to the controller that
 * handles its buttons, close action and back key. `newInstance` puts the message into the fragment
 * arguments, and `onCreateDialog` reads it back and builds a dialog with no title, no dimming and
 * no cancel. While `mOnProgress` is true the dialog shows only its progress layout, and a shared
 * worker thread fetches the panel image. On success the worker clears the flag, and the UI thread
 * fills in the views through `showContent` and `onCreateInAppMessage`; on failure the controller's
 * crash path runs. `mOnProgress` and `mIsLayoutCompleted` are saved with the instance state, so a
 * recreated fragment neither fetches again nor replays the fade-in.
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
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.util.concurrent.ExecutorService;

import static io.repro.android.Utils.RID;
import static io.repro.android.util.ViewUtils.setLayoutParamsSize;
import static io.repro.android.util.ViewUtils.setLayoutParamsWidth;

public class OverlayFragment extends DialogFragment implements CTAController.CTAView {

    private static final String IN_APP_MESSAGE_KEY
            = "io.repro.android.message.OverlayFragment.IN_APP_MESSAGE_KEY";
    private static final String ON_PROGRESS_STATE_KEY
            = "io.repro.android.message.OverlayFragment.ON_PROGRESS_STATE_KEY";
    private static final String IS_LAYOUT_COMPLETE_STATE_KEY
            = "io.repro.android.message.OverlayFragment.IS_LAYOUT_COMPLETE_STATE_KEY";

    /**
     * A single worker thread shared by every instance, so image fetches for several overlays run
     * one after another in submission order.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor(OverlayFragment.class.getName());

    private InAppMessage mInAppMessage = null;

    private CTAController mCTAController = null;

    /**
     * Set when the arguments hold no message; `onActivityCreated` then dismisses the dialog.
     */
    private boolean mErrorOnCreate = false;

    /**
     * True until the panel image has loaded. It is written on the worker thread and read on the UI
     * thread. While it is true, back presses are ignored and `onCreateInAppMessage` binds no
     * content.
     */
    private boolean mOnProgress = true;

    /**
     * Marks that the content has been shown once, so the fade-in plays only on first display and
     * not after a rebuild.
     */
    private boolean mIsLayoutCompleted = false;
    /**
     * Last known orientation. It is compared in `onConfigurationChanged` and picks the portrait or
     * landscape width percentage.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * The message travels in the arguments bundle rather than a field, so it is still available
     * when the framework recreates the fragment through its no-argument constructor.
     */
    static OverlayFragment newInstance(InAppMessage message) {
        OverlayFragment fragment = new OverlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(IN_APP_MESSAGE_KEY, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by super is discarded; a new one with the overlay style is built
        // below.
        super.onCreateDialog(savedInstanceState);
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return null;
        }
        final Context context = activity.getApplicationContext();

        // The style resource is looked up by name at runtime through `RID`.
        Dialog dialog = new Dialog(activity,
                RID(activity, "io_repro_android_InAppDialog", "style"));

        final Window dialogWindow = dialog.getWindow();

        final Window activityWindow = activity.getWindow();
        WindowManager.LayoutParams attributes = activityWindow.getAttributes();
        // Copies the host window's fullscreen flag so the dialog window matches the activity's
        // fullscreen state.
        if ((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The back key is handled by the key listener below instead of the dialog's default
        // cancel.
        setCancelable(false);

        final Bundle arguments = getArguments();
        // After recreation the saved flags win; the defaults (loading, not laid out) describe a
        // fresh start.
        if (savedInstanceState != null) {
            mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
            mIsLayoutCompleted = savedInstanceState.getBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, false);
        }
        mInAppMessage = (InAppMessage)arguments.getSerializable(IN_APP_MESSAGE_KEY);
        mCTAController = new CTAController(this, mInAppMessage);
        mCTAController.claimThisMessageShouldDisplay();

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setDimAmount(0);
        // Returning false in every branch lets the key event go on to normal handling. Closing
        // happens only through `closeDialog(false)`, as distinct from the close button's
        // `closeDialog(true)`.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (mOnProgress) {
                    return false;
                }
                // Only the key release acts, so one back press closes once even though it delivers
                // both a down and an up event.
                if (event.getAction() != KeyEvent.ACTION_UP)
                    return false;
                if (keyCode != KeyEvent.KEYCODE_BACK)
                    return false;

                mCTAController.closeDialog(false);
                return false;
            }
        });

        // Skipped when the saved state says loading already finished, so a recreated fragment does
        // not fetch the image again.
        if (hasMessageObject() && mOnProgress) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // This runs on the worker thread; every outcome is posted back to the UI
                    // thread.
                    Panel panel = mInAppMessage.getPanel();
                    if (panel == null) {
                        crashDialogOnUiThread(activity);
                        return;
                    }

                    // The fetch runs here on the worker thread, off the UI thread, before the
                    // image status is checked.
                    ImageStore.getInstance(context).fetchPanelImageUrgent(panel);

                    // If no panel image has an OK status, the overlay is abandoned instead of
                    // being shown without its image.
                    if (!mInAppMessage.hasAnyPanelWithImageStatusOK()) {
                        crashDialogOnUiThread(activity);
                        return;
                    }

                    // proceed to Main thread
                    mOnProgress = false;
                    // The flag is cleared before posting, so the `onCreateInAppMessage` reached
                    // through `showContent` takes the content branch.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showContent();

                            // The manager may be absent; the message is then shown without being
                            // reported as shown.
                            InAppMessageManager instance = InAppMessageManager.getInstance();
                            if (instance != null) {
                                instance.treatMessageAsShown(mInAppMessage, activity, null);
                            }
                        }
                    });
                }
            });
        }

        // Records the orientation at creation so that a later configuration change can be compared
        // against it.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;
        if (hasMessageObject()) {
            // During loading this only sets the window background and the progress layout; content
            // is bound later by `showContent`.
            onCreateInAppMessage(dialog, activity);
        } else {
            mErrorOnCreate = true;
        }
        return dialog;
    }

    /**
     * Failures found on the worker thread are sent to the UI thread, because `crashDialog` acts on
     * the dialog from there.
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
     * Called from `onResume` and after loading. It does nothing once the dialog or activity is
     * gone, and it refreshes the orientation before binding.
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
        if (dialog == null) {
            return;
        }

        // A dialog must still be returned from `onCreateDialog` when the message is missing, so it
        // is dismissed here once the activity exists.
        if (mErrorOnCreate) {
            dialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps both flags across recreation; see the reads in `onCreateDialog`.
        outState.putBoolean(ON_PROGRESS_STATE_KEY, mOnProgress);
        outState.putBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, mIsLayoutCompleted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Check if onCreateDialog() has been called
        final Dialog dialog = getDialog();
        // No dialog means `onCreateDialog` has not run yet, so there is nothing to rebuild.
        if (dialog == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only a real orientation change rebuilds the layout; other configuration changes leave
        // the views as they are.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;

            if (hasMessageObject()) {
                // Setting the content view again throws away the old views, so
                // `onCreateInAppMessage` must rebind sizes, texts and listeners for the new
                // orientation.
                dialog.setContentView(RID(activity.getApplicationContext(), "io_repro_android_fragment_message_overlay", "layout"));
                onCreateInAppMessage(dialog, activity);
            }
        }
    }

    private boolean hasMessageObject() {
        return mInAppMessage != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        showContent();
    }

    /**
     * Skips showing when a fragment with the same tag already exists.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // Looks up the given tag in the manager; any existing fragment under it blocks a second
        // overlay.
        final Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
            return;
        }
        super.show(manager, tag);
    }

    @Override
    public void hide() {
        // Used by the controller to take the overlay down; it does nothing if no dialog was
        // created.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Works in two phases: it always sets the background and ensures the layout, and it binds the
     * panel into the views only once loading is done.
     */
    private void onCreateInAppMessage(Dialog dialog, Activity activity) {
        final Context context = activity.getApplicationContext();
        final Resources resources = context.getResources();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point windowSize = new Point();
        display.getSize(windowSize);

        final Panel panel = mInAppMessage.getPanel();
        if (panel == null) {
            return;
        }

        // The window background color comes from the panel, so it fills the area behind the
        // message.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(panel.getWindowBackgroundColor()));

        // The layout is inflated only once per dialog, which keeps views set earlier from being
        // replaced.
        if (!isContentViewSet(dialog, context)) {
            dialog.setContentView(RID(context, "io_repro_android_fragment_message_overlay", "layout"));
        }

        RelativeLayout root = (RelativeLayout)dialog.findViewById(RID(context, "io_repro_android_message_root", "id"));
        FrameLayout imageWrapper = (FrameLayout)dialog.findViewById(RID(context, "io_repro_android_message_image_wrapper", "id"));
        ImageView imageView = (ImageView)dialog.findViewById(RID(context, "io_repro_android_message_image", "id"));
        LinearLayout textWrapper = (LinearLayout)dialog.findViewById(RID(context, "io_repro_android_message_text_wrapper", "id"));
        View title = dialog.findViewById(RID(context, "io_repro_android_message_title", "id"));
        View subtext = dialog.findViewById(RID(context, "io_repro_android_message_subtext", "id"));
        LinearLayout button2Wrapper
                = (LinearLayout)dialog.findViewById(RID(context, "io_repro_android_message_button2_wrapper", "id"));
        RoundCornerButton button
                = (RoundCornerButton)dialog.findViewById(RID(context, "io_repro_android_message_button", "id"));
        RoundCornerButton button1
                = (RoundCornerButton)dialog.findViewById(RID(context, "io_repro_android_message_button_1", "id"));
        RoundCornerButton button2
                = (RoundCornerButton)dialog.findViewById(RID(context, "io_repro_android_message_button_2", "id"));
        LinearLayout close
                = (LinearLayout)dialog.findViewById(RID(context, "io_repro_android_button_exit_wrapper", "id"));

        if (!mOnProgress) {
            // When not resumed, binding is left for later; `onResume` calls `showContent` again
            // and lands back here.
            if (!isResumed()) {
                return;
            }

            LinearLayout progressWrapper
                    = (LinearLayout)dialog.findViewById(RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id"));
            // Switches from the progress layout to the message layout.
            progressWrapper.setVisibility(View.GONE);

            final RelativeLayout messageRoot = (RelativeLayout) dialog.findViewById(RID(context, "io_repro_android_message_root", "id"));
            messageRoot.setVisibility(View.VISIBLE);

            // Fades the message in over the platform's short animation time, only on the first
            // display.
            if (!mIsLayoutCompleted) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
                messageRoot.startAnimation(animationSet);
            }
            mIsLayoutCompleted = true;

            // Text and buttons take a percentage of the window width from a resource. For example,
            // a width of 1080 and a percentage of 80 give 1080 * 80 / 100 = 864 pixels.
            if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                int percentW
                        = resources.getInteger(RID(context,
                            "io_repro_android_base_view_content_width_percent_w_overlay_portrait", "integer"));
                int textWidth = windowSize.x * percentW / 100;
                setLayoutParamsWidth(title, textWidth);
                setLayoutParamsWidth(subtext, textWidth);
                setLayoutParamsWidth(button, textWidth);
                setLayoutParamsWidth(button2Wrapper, textWidth);
            } else {
                int percentW =
                        resources.getInteger(RID(
                                context,
                                "io_repro_android_base_view_content_width_percent_w_overlay_landscape",
                                "integer"));
                int textWidth = windowSize.x * percentW / 100;
                setLayoutParamsWidth(title, textWidth);
                setLayoutParamsWidth(subtext, textWidth);
                setLayoutParamsWidth(button, textWidth);
                setLayoutParamsWidth(button2Wrapper, textWidth);
            }

            // A null or empty title hides the view. Otherwise the text and color are applied
            // according to the view type; `MultiLineTextView` also gets a text size.
            if (title != null) {
                boolean hasTitle = panel.getTitle() != null && panel.getTitle().length() > 0;
                if (hasTitle) {
                    if (title instanceof TextView) {
                        TextView titleTextView = (TextView) title;
                        titleTextView.setText(panel.getTitle());
                        titleTextView.setTextColor(panel.getTitleTextColor());
                    } else if (title instanceof MultiLineTextView) {
                        int textSize = resources.getDimensionPixelSize(RID(context, "io_repro_android_text_size_title", "dimen"));
                        MultiLineTextView titleTextView = (MultiLineTextView) title;
                        titleTextView.setText(panel.getTitle());
                        titleTextView.setTextSize(textSize);
                        titleTextView.setTextColor(panel.getTitleTextColor());
                    }
                } else {
                    title.setVisibility(View.GONE);
                }
            }
            // The body follows the same rule as the title, with its own size resource and color.
            if (subtext != null) {
                boolean hasBody = panel.getBody() != null && panel.getBody().length() > 0;
                if (hasBody) {
                    if (subtext instanceof TextView) {
                        TextView subtextTextView = (TextView) subtext;
                        subtextTextView.setText(panel.getBody());
                        subtextTextView.setTextColor(panel.getBodyTextColor());
                    } else if (subtext instanceof MultiLineTextView) {
                        int textSize = resources.getDimensionPixelSize(RID(context, "io_repro_android_text_size_body", "dimen"));
                        MultiLineTextView subtextTextView = (MultiLineTextView) subtext;
                        subtextTextView.setText(panel.getBody());
                        subtextTextView.setTextSize(textSize);
                        subtextTextView.setTextColor(panel.getBodyTextColor());
                    }
                } else {
                    subtext.setVisibility(View.GONE);
                }
            }

            // Counts call-to-action labels that are non-null and non-empty, giving 0, 1 or 2.
            int numberOfButtons = 0;

            if (panel.getCallToAction1() != null && panel.getCallToAction1().length() > 0) {
                numberOfButtons++;
            }

            if (panel.getCallToAction2() != null && panel.getCallToAction2().length() > 0) {
                numberOfButtons++;
            }

            // Display images
            Pair<String, Bitmap> imagePair = ImageStore.getInstance(context).getPanelImage(panel);
            // The bitmap is the second element of the pair; a missing pair counts as no bitmap.
            Bitmap imageBitmap = imagePair != null ? imagePair.second : null;

            // Without a bitmap the image view keeps the size and content its layout gives it.
            if (imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);

                // The returned size keeps the image's aspect ratio inside the window-based limit.
                Point imageSize = calcImageViewSize(mInAppMessage, activity);
                if (imageSize != null) {
                    setLayoutParamsSize(imageView, imageSize);
                } else {
                    Log.e("Calculated size of ImageView is null");
                }
            }

            // Two labels show the two-button row, one shows the single button, and none hides
            // both.
            if (numberOfButtons > 1) {
                button.setVisibility(View.GONE);
                button2Wrapper.setVisibility(View.VISIBLE);
            } else if (numberOfButtons == 1) {
                button.setVisibility(View.VISIBLE);
                button2Wrapper.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.GONE);
                button2Wrapper.setVisibility(View.GONE);
            }

            // Adjust buttons
            if (numberOfButtons > 1) {
                button1.setText(panel.getCallToAction1());
                button1.setTextColor(panel.getCallToAction1TextColor());
                button1.setBackgroundColor(panel.getCallToAction1BackgroundColor());
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Button indices 0 and 1 match the first and second call to action.
                        mCTAController.performAction(0);
                    }
                });

                button2.setText(panel.getCallToAction2());
                button2.setTextColor(panel.getCallToAction2TextColor());
                button2.setBackgroundColor(panel.getCallToAction2BackgroundColor());
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCTAController.performAction(1);
                    }
                });
            } else {
                mCTAController.bindOnlyCallToAction(button, panel);
            }

            // Setup close action
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button passes true; the back key passes false.
                    mCTAController.closeDialog(true);
                }
            });

            // Adjust width of root message container
            setLayoutParamsWidth(root, windowSize.x);
        }
    }

    /**
     * @param activity Activity to get Window.
     * @return Size of ImageView calculated with message format. Cannot exceed
     *  size of the window. Filled with zeroes when the activity to get window is null.
     */
    private Point calcImageViewSize(InAppMessage message, Activity activity) {
        // Every failure path returns (0, 0) instead of null, so the caller's null check does not
        // catch these cases.
        if (activity == null) {
            return new Point(0, 0);
        }

        final Context context = activity.getApplicationContext();
        final Panel panel = message.getPanel();
        if (panel == null) {
            return new Point(0, 0);
        }

        Pair<String, Point> panelImageSize = ImageStore.getInstance(context).getPanelImageSize(panel);
        Point image = panelImageSize != null ? panelImageSize.second : null;
        // Rejects a missing or zero-sized image before the ratio is computed, which also avoids
        // dividing by a zero height.
        if (image == null || image.x == 0 || image.y == 0) {
            Log.v("image failed to load from data (size is zero): [0]");
            return new Point(0, 0);
        }

        Point maxSize = getImageViewSizeLimitOnLayout(activity);
        float maxSizeRatio = (float)maxSize.x / maxSize.y;
        float ratio = (float)image.x / image.y;
        int finalWidth, finalHeight;

        // Fits the image inside the limit while keeping its aspect ratio. For example, with a
        // limit of 864x1536 (ratio 0.5625) and an image of 1000x500 (ratio 2), the image is wider,
        // so the width becomes 864 and the height becomes round(864 / 2) = 432.
        if (ratio > maxSizeRatio) {
            finalWidth = maxSize.x;
            finalHeight = Math.round(finalWidth / ratio);
        } else {
            // An image that is taller than the limit's shape is fixed by height instead. For
            // example, a 500x1000 image (ratio 0.5) in 864x1536 gives height 1536 and width 768.
            finalHeight = maxSize.y;
            finalWidth = Math.round(finalHeight * ratio);
        }

        return new Point(finalWidth, finalHeight);
    }

    /**
     * @return Max size of ImageView that appears onscreen (not onscreen means there is a
     *      padding at the edge of the window).
     *      If activity is null, it returns new Point().
     */
    private Point getImageViewSizeLimitOnLayout(Activity activity) {
        // Returns (0, 0) when there is no activity.
        if (activity == null) {
            return new Point();
        }

        Point windowSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(windowSize);
        final Resources resources = activity.getResources();

        int w, h;
        // Both axes scale by the same width-percentage resource for the current orientation. For
        // example, a 1080x1920 window at 80 gives 864x1536. Any orientation other than landscape
        // uses the portrait value.
        if (mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            w = windowSize.x *
                    resources.getInteger(RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_portrait", "integer"))
                / 100;
            h = windowSize.y *
                    resources.getInteger(RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_portrait", "integer"))
                / 100;
        } else {
            w = windowSize.x *
                    resources.getInteger(RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_landscape", "integer"))
                / 100;
            h = windowSize.y *
                    resources.getInteger(RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_landscape", "integer"))
                / 100;
        }

        return new Point(w, h);
    }

    /**
     * Provide Dialog instance and you can know if setContentView has been called for this Dialog.
     * Context is Activity/Application used for resource resolution, etc.
     */
    private boolean isContentViewSet(Dialog dialog, Context context) {
        // The progress wrapper exists only after the overlay layout has been set, so finding it
        // marks that `setContentView` has already run.
        final View findViewResult
                = dialog.findViewById(RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id"));
        return findViewResult != null;
    }
}
