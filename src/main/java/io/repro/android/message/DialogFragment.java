/*
 * Shows one in-app message panel as a full-screen dialog over the host activity. onCreateDialog
 * rebuilds its state and creates the Dialog. While mOnProgress is true it also hands a job to a
 * static executor. That job asks the image store for the panel image, then either aborts through
 * the CTA controller or clears mOnProgress and posts showContent to the UI thread.
 * onCreateInAppMessage only sets the layout until mOnProgress is false and the fragment is
 * resumed; after that it fills the views from the panel. Both flags are saved across recreation,
 * and taps, the back key and the close icon go to CTAController.
 */
package io.repro.android.message;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.util.ImageUtils;
import io.repro.android.util.ViewUtils;

import java.util.concurrent.ExecutorService;

/**
 * Acts as the CTAView for its CTAController, which receives every button, back-key and close
 * action from the dialog.
 */
@SuppressWarnings("ConstantConditions")
public class DialogFragment extends android.app.DialogFragment implements CTAController.CTAView {
    /**
     * Arguments key under which newInstance stores the serialized message; onCreateDialog reads it
     * back on every creation.
     */
    public static final String IN_APP_MESSAGE_KEY = "io.repro.android.message.DialogFragment.IN_APP_MESSAGE_KEY";
    /**
     * Saved-state key for mOnProgress, so a recreated fragment does not rerun the image job once
     * it has finished.
     */
    private static final String ON_PROGRESS_STATE_KEY = "io.repro.android.message.DialogFragment.ON_PROGRESS_STATE_KEY";
    /**
     * Saved-state key for mIsLayoutCompleted, so the fade-in is not replayed after recreation.
     */
    private static final String IS_LAYOUT_COMPLETE_STATE_KEY = "io.repro.android.message.DialogFragment.IS_LAYOUT_COMPLETE_STATE_KEY";
    /**
     * Static, so it is shared by every instance of this fragment; image jobs from different
     * dialogs all go through this one executor.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor("io.repro.android.message.DialogFragment");

    private InAppMessage mInAppMessage = null;

    /**
     * Rebuilt in each onCreateDialog from the message read out of the arguments.
     */
    private CTAController mCTAController = null;
    /**
     * Set when the arguments hold no message; onActivityCreated then dismisses the dialog instead
     * of sizing it.
     */
    private boolean mErrorOnCreate = false;
    /**
     * Starts true so a fresh fragment always runs the image job. While true, the back key is
     * ignored and onCreateInAppMessage only sets the content view. The background job writes it,
     * and it is read on the UI thread.
     */
    private boolean mOnProgress = true;
    /**
     * Becomes true the first time content is filled, whether or not the fade-in ran.
     */
    private boolean mIsLayoutCompleted = false;
    /**
     * Last known orientation. onConfigurationChanged uses it to detect rotation, and
     * getImageViewSizeLimitOnLayout uses it to pick which percentage resources apply.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * The message travels in the arguments Bundle, which the framework restores when it recreates
     * the fragment; a constructor field would be lost.
     */
    static DialogFragment newInstance(InAppMessage message) {
        DialogFragment f = new DialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, message);
        f.setArguments(args);

        return f;
    }

    // static

    private static boolean canDisplayImage(Context context, Panel panel) {
        // Only checks that the store returns a pair for the panel; the bitmap inside is not looked
        // at.
        Pair<String, Bitmap> pair = ImageStore.getInstance(context).getPanelImage(panel);
        return pair != null;
    }

    /**
     * Returns null when there is no activity. Otherwise it returns a dialog holding only the
     * layout, whose progress part stays until the image job or onResume fills it in.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return null;
        }
        final Context context = activity.getApplicationContext();

        // The dialog style is looked up by resource name at runtime through Utils.RID.
        final Dialog dialog = new Dialog(activity, Utils.RID(activity, "io_repro_android_InAppDialog", "style"));
        final Window window = dialog.getWindow();

        // Activityと同じTheme
        int activityFlags = activity.getWindow().getAttributes().flags;
        // Copies only the activity's fullscreen flag, so the dialog hides the status bar exactly
        // when the activity does; the flag is added but never cleared.
        int statusBarFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if ((activityFlags & statusBarFlag) == statusBarFlag) {
            window.addFlags(statusBarFlag);
        }

        // The back key is handled by the key listener below, and touches outside are disabled
        // further down.
        setCancelable(false);

        // restore a member variables and arguments
        Bundle arg = getArguments();
        // Only the two flags come from saved state; the message itself is always re-read from the
        // arguments.
        if (savedInstanceState != null) {
            mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
            mIsLayoutCompleted = savedInstanceState.getBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, false);
        }
        mInAppMessage = (InAppMessage)arg.getSerializable(IN_APP_MESSAGE_KEY);

        mCTAController = new CTAController(this, mInAppMessage);
        // Called before the job starts, so the controller learns about the display attempt even if
        // it is later aborted.
        mCTAController.claimThisMessageShouldDisplay();

        // 画像DLが必要な場合はDLが終わったあとにレイアウト
        if (hasMessageObject() && mOnProgress) {
            // Skipped when the restored mOnProgress is false; rendering then happens through
            // onResume calling showContent.
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A message without a panel cannot be shown, so the dialog is torn down on the
                    // UI thread.
                    Panel panel = mInAppMessage.getPanel(); // fixed panel
                    if (panel == null) {
                        crashDialogOnUiThread(activity);
                        return;
                    }

                    // Dialogのレイアウト前なので、urgentな取得でimageStoreから同期的に取得し、その結果を用いて表示するか決定する
                    ImageStore imageStore = ImageStore.getInstance(context);
                    // The fetch runs first so that the image status checked on the next lines
                    // reflects this attempt.
                    imageStore.fetchPanelImageUrgent(panel);
                    boolean shouldDisplayDialog = false;
                    // Display goes ahead if any panel's image loaded, or if this panel has no
                    // image URL at all. A text-only panel with an empty URL is shown even though
                    // nothing was fetched.
                    if (mInAppMessage.hasAnyPanelWithImageStatusOK() || panel.getImageUrl().isEmpty()) { // hasMessegeObjectがtrueなら必ずnon-null
                        shouldDisplayDialog = true;
                    }

                    // Do I need to show Dialog?
                    if (!shouldDisplayDialog) {
                        crashDialogOnUiThread(activity);
                        return;
                    }

                    // Cleared on the executor thread before posting, so the posted showContent
                    // sees false and fills the views instead of returning after the layout step.
                    mOnProgress = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showContent();

                            InAppMessageManager manager = InAppMessageManager.getInstance();
                            if (manager != null) {
                                // The message is marked as shown only after its content was laid
                                // out; if no manager instance exists, nothing is recorded.
                                manager.treatMessageAsShown(mInAppMessage, activity, null);
                            }
                        }
                    });
                }
            });
        }

        // Setting up alert dialog property
        dialog.setCanceledOnTouchOutside(false);
        // Android requires window features to be requested before any content is added; the
        // content view is only set later, in onCreateInAppMessage.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // No dim behind the dialog; the panel's window background color, set in
        // onCreateInAppMessage, covers the screen instead.
        window.setDimAmount(0);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is ignored until content is shown. It always returns false, so the
                // event is never consumed here. The close icon calls closeDialog(true), while back
                // calls closeDialog(false).
                if (!mOnProgress) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mCTAController.closeDialog(false);
                        }
                    }
                }

                return false;
            }
        });

        // Recorded before the first layout so later rotation checks have a baseline.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        // メッセージ表示準備
        if (hasMessageObject()) {
            // mOnProgress is normally still true at this point, so this only installs the layout
            // with its progress indicator.
            onCreateInAppMessage(dialog, activity, mCurrentOrientation);
        } else {
            mErrorOnCreate = true;
        }

        return dialog;
    }

    /**
     * Used both when the panel is missing and when the image check fails. The log and crashDialog
     * must run on the UI thread because the caller is the executor thread.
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
     * Reached from the image job and from onResume; whichever call comes when mOnProgress is false
     * and the fragment is resumed does the rendering. Does nothing once the dialog or activity is
     * gone.
     */
    private void showContent() {
        Dialog dialog = getDialog();
        Activity activity = getActivity();
        if (dialog != null && activity != null) {
            mCurrentOrientation = activity.getResources().getConfiguration().orientation;
            onCreateInAppMessage(dialog, activity, mCurrentOrientation);
        }
    }

    /**
     * On error the dialog is dismissed; otherwise the window is stretched to fill the screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        if (mErrorOnCreate) {
            dialog.dismiss();
            return;
        }

        doLayoutOnActivityCreated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(ON_PROGRESS_STATE_KEY, mOnProgress);
        outState.putBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, mIsLayoutCompleted);
    }

    /**
     * Reapplied after rotation because setContentView there replaces the views.
     */
    private void doLayoutOnActivityCreated() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Acts only when the orientation actually changed. It installs a fresh copy of the layout
     * chosen by hasImage, then fills it again. mIsLayoutCompleted keeps the fade-in from replaying
     * on the new views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            if (hasMessageObject()) {
                final Context context = activity.getApplicationContext();
                if (mInAppMessage != null && mInAppMessage.hasImage()) {
                    dialog.setContentView(Utils.RID(context, "io_repro_android_fragment_message_full_image", "layout"));
                } else {
                    dialog.setContentView(Utils.RID(context, "io_repro_android_fragment_message_full", "layout"));
                }
                onCreateInAppMessage(dialog, activity, mCurrentOrientation);

                doLayoutOnActivityCreated();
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
     * Runs in two phases. The first call sets the window background and the layout. Once
     * mOnProgress is false and the fragment is resumed, it binds panel text, colors, buttons and
     * image, and sizes the main wrapper.
     */
    private void onCreateInAppMessage(final Dialog dialog, Activity activity, int orientation) {
        final Context context = activity.getApplicationContext();
        final Resources resources = context.getResources();
        final Point screenSize = new Point();
        // Screen size is needed below for the wrapper width when there is no image.
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        final Panel panel = mInAppMessage.getPanel(); // fixed panel
        if (panel == null) {
            return;
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(panel.getWindowBackgroundColor()));

        // Content view
        if (!isContentViewSet(dialog, context)) {
            if (panel != null && mInAppMessage.hasImage()) {
                dialog.setContentView(Utils.RID(context, "io_repro_android_fragment_message_full_image", "layout"));
            } else {
                dialog.setContentView(Utils.RID(context, "io_repro_android_fragment_message_full", "layout"));
            }
        }

        if (!mOnProgress) {
            // If the job finishes while the fragment is paused, this returns early, and the later
            // onResume call does the rendering.
            if (!isResumed()) {
                return;
            }

            // Crush indicator
            final LinearLayout progressWrapper = (LinearLayout)dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id"));
            progressWrapper.setVisibility(View.GONE);

            // Show InAppMessage view with fade in animation
            final RelativeLayout messageRoot = (RelativeLayout)dialog.findViewById(Utils.RID(context, "io_repro_android_message_root", "id"));
            messageRoot.setVisibility(View.VISIBLE);

            // 画面回転時に同じAnimationの呼び出しを避ける
            if (!mIsLayoutCompleted) {
                // Fades the message root from transparent to opaque over the platform's short
                // animation time; fillAfter keeps it fully opaque afterwards.
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setFillAfter(true);
                fadeInAnimation.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
                AnimationSet animSetFadeIn = new AnimationSet(true);
                animSetFadeIn.addAnimation(fadeInAnimation);
                animSetFadeIn.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
                messageRoot.startAnimation(animSetFadeIn);
            }
            mIsLayoutCompleted = true;

            final LinearLayout messageMainWrapper = (LinearLayout)dialog.findViewById(Utils.RID(context, "io_repro_android_message_main_wrapper", "id"));


            final ImageView messageImage = (ImageView)dialog.findViewById(Utils.RID(context, "io_repro_android_message_image", "id"));
            View messageTitle = dialog.findViewById(Utils.RID(context, "io_repro_android_message_title", "id"));
            View messageBody = dialog.findViewById(Utils.RID(context, "io_repro_android_message_subtext", "id"));
            final LinearLayout button2Wrapper = (LinearLayout)dialog.findViewById(Utils.RID(context, "io_repro_android_message_button2_wrapper", "id"));
            RoundCornerButton button = (RoundCornerButton)dialog.findViewById(Utils.RID(context, "io_repro_android_message_button", "id"));
            RoundCornerButton button1 = (RoundCornerButton)dialog.findViewById(Utils.RID(context, "io_repro_android_message_button_1", "id"));
            RoundCornerButton button2 = (RoundCornerButton)dialog.findViewById(Utils.RID(context, "io_repro_android_message_button_2", "id"));
            ImageView closeButton  = (ImageView)dialog.findViewById(Utils.RID(context, "io_repro_android_message_close_button", "id"));

            // Color setup
            messageMainWrapper.setBackgroundColor(panel.getDialogBackgroundColor());

            // Title
            if (messageTitle != null) {
                // An empty or null title hides the view instead of leaving a blank gap; the body
                // is handled the same way below.
                if (panel.getTitle() != null && panel.getTitle().length() > 0) {
                    if (messageTitle instanceof TextView) {
                        TextView textView = (TextView)messageTitle;
                        textView.setText(panel.getTitle());
                        textView.setTextColor(panel.getTitleTextColor());
                    } else if (messageTitle instanceof MultiLineTextView) {
                        // The MultiLineTextView branch sets an explicit size from a dimen
                        // resource; the TextView branch keeps its layout size.
                        int titleTextPixelSize = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_text_size_title", "dimen"));

                        MultiLineTextView textView = (MultiLineTextView)messageTitle;
                        textView.setText(panel.getTitle());
                        textView.setTextSize(titleTextPixelSize);
                        textView.setTextColor(panel.getTitleTextColor());
                    }
                } else {
                    messageTitle.setVisibility(View.GONE);
                }
            }

            // Body
            if (messageBody != null) {
                if (panel.getBody() != null && panel.getBody().length() > 0) {
                    if (messageBody instanceof TextView) {
                        TextView textView = (TextView) messageBody;
                        textView.setText(panel.getBody());
                        textView.setTextColor(panel.getBodyTextColor());
                    } else if (messageBody instanceof MultiLineTextView) {
                        int bodyTextPixelSize = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_text_size_body", "dimen"));

                        MultiLineTextView textView = (MultiLineTextView) messageBody;
                        textView.setText(panel.getBody());
                        textView.setTextSize(bodyTextPixelSize);
                        textView.setTextColor(panel.getBodyTextColor());
                    }
                } else {
                    messageBody.setVisibility(View.GONE);
                }



            }

            // Counts non-empty actions. For example, CTA1 "OK" and CTA2 "" give 1, so the single
            // button shows and the two-button row is hidden.
            int numberOfButtons = 0;
            if (panel.getCallToAction1() != null && panel.getCallToAction1().length() > 0) {
                numberOfButtons++;
            }
            if (panel.getCallToAction2() != null && panel.getCallToAction2().length() > 0) {
                numberOfButtons++;
            }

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

            // Image
            if (messageImage != null) {
                // The bitmap is set only if the store has one, but the view is sized from the
                // stored image dimensions either way.
                Pair<String, Bitmap> pair = ImageStore.getInstance(context).getPanelImage(panel);
                Bitmap bitmap = pair != null ? pair.second : null;
                if (bitmap != null) {
                    messageImage.setImageBitmap(bitmap);
                }

                Point calculatedSize = calcImageViewSize(mInAppMessage, activity);
                if (calculatedSize != null) {
                    // The wrapper is made at least as wide as the layout limit, so a narrow image
                    // still gets a dialog of the limit width.
                    ViewUtils.setLayoutParamsWidth(messageMainWrapper, Math.max(calculatedSize.x, getImageViewSizeLimitOnLayout(activity).x));
                    ViewUtils.setLayoutParamsSize(messageImage, calculatedSize);
                } else {
                    Log.e("Calculated size of ImageView is null");
                }
            }

            // Buttons
            if (numberOfButtons > 1) {
                // Each button passes a fixed index, 0 or 1, through getClickedViewIndex to the
                // controller.
                button1.setText(panel.getCallToAction1());
                button1.setTextColor(panel.getCallToAction1TextColor());
                button1.setBackgroundColor(panel.getCallToAction1BackgroundColor());
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCTAController.performAction(getClickedViewIndex(0));
                    }
                });

                button2.setText(panel.getCallToAction2());
                button2.setTextColor(panel.getCallToAction2TextColor());
                button2.setBackgroundColor(panel.getCallToAction2BackgroundColor());
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCTAController.performAction(getClickedViewIndex(1));
                    }
                });
            } else {
                // Covers one button and zero buttons alike; with zero, the button was hidden
                // above, but binding still runs.
                mCTAController.bindOnlyCallToAction(button, panel);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCTAController.closeDialog(true);
                }
            });

            // Image not exist，Specify width
            if (!canDisplayImage(context, panel)) {
                // Without an image, the width is a percentage of the screen width, chosen by
                // orientation. For example, 1080 px at a resource value of 80 gives 1080*80/100 =
                // 864. The multiplication comes before the integer division, so precision is kept.
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    ViewUtils.setLayoutParamsWidth(messageMainWrapper,
                            screenSize.x * resources.getInteger(
                                    Utils.RID(activity, "io_repro_android_max_image_view_width_percent_w_dialog_portrait", "integer"))
                                    /100);
                } else {
                    ViewUtils.setLayoutParamsWidth(messageMainWrapper,
                            screenSize.x * resources.getInteger(
                                    Utils.RID(activity, "io_repro_android_max_image_view_width_percent_w_dialog_landscape", "integer"))
                                    /100);
                }
            }
        }
    }

    /**
     * The progress wrapper's id is used to tell whether a layout has already been installed.
     */
    private boolean isContentViewSet(Dialog dialog, Context context) {
        return dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id")) != null;
    }

    /**
     * Fits the stored image size inside the layout limit while keeping its aspect ratio. With a
     * limit of 800x600 (ratio 1.33) and an image of 1000x500 (ratio 2), the width decides: 800 by
     * round(800/2) = 400. With an image of 300x600 (ratio 0.5), the height decides: round(600*0.5)
     * = 300 by 600.
     */
    private Point calcImageViewSize(InAppMessage message, Activity activity) {
        if (activity == null) {
            return new Point(0, 0);
        }
        Context context = activity.getApplicationContext();
        Panel panel = message.getPanel();
        if (panel == null) {
            return new Point(0, 0);
        }

        Pair<String, Point> pair = ImageStore.getInstance(context).getPanelImageSize(panel);
        Point imageSize = pair != null ? pair.second : null;
        // Zero or missing dimensions give 0x0; this also keeps the ratio calculation from dividing
        // by zero.
        if (imageSize != null && imageSize.x != 0 && imageSize.y != 0) {
            Point imageViewSizeLimit = getImageViewSizeLimitOnLayout(activity);
            float limitAspectRatio = (float)imageViewSizeLimit.x / imageViewSizeLimit.y;
            float imageAspectRatio = (float)imageSize.x / imageSize.y;

            int finalWidth;
            int finalHeight;

            if (imageAspectRatio > limitAspectRatio) {
                // 上限の幅に伴い画像の拡大率が決定される場合
                finalWidth = imageViewSizeLimit.x;
                finalHeight = Math.round(finalWidth / imageAspectRatio);
            } else {
                // 上限の高さに伴い画像の拡大率が決定される場合
                finalHeight = imageViewSizeLimit.y;
                finalWidth = Math.round(finalHeight * imageAspectRatio);
            }

            return new Point(finalWidth, finalHeight);
        } else {
            Log.v("image failed to load from data (size is zero): [0]");
            return new Point(0, 0);
        }
    }

    /**
     * In portrait, both limits are percentages of the screen width. In landscape, the width uses
     * screen width and the height uses screen height. It goes by mCurrentOrientation, not by a
     * fresh configuration read.
     */
    private Point getImageViewSizeLimitOnLayout(Activity activity) {
        if (activity == null) {
            return new Point();
        }

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Resources r = activity.getResources();
        int resolutionDependentMaxWidthLimitOnLayout;
        int resolutionDependentMaxHeightLimitOnLayout;
        if (mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {

            // 横方向については画面パーセンテージで指定
            resolutionDependentMaxWidthLimitOnLayout = screenSize.x *
                    r.getInteger(Utils.RID(activity, "io_repro_android_max_image_view_width_percent_w_dialog_portrait", "integer")) / 100;

            // 縦方向については幅に対するパーセンテージで指定
            resolutionDependentMaxHeightLimitOnLayout = screenSize.x *
                    r.getInteger(Utils.RID(activity, "io_repro_android_max_image_view_height_percent_w_dialog_portrait", "integer")) / 100;
        } else {

            // 横方向については画面パーセンテージで指定
            resolutionDependentMaxWidthLimitOnLayout = screenSize.x *
                    r.getInteger(Utils.RID(activity, "io_repro_android_max_image_view_width_percent_w_dialog_landscape", "integer")) / 100;

            // 縦方向についても画面パーセンテージで指定
            resolutionDependentMaxHeightLimitOnLayout = screenSize.y *
                    r.getInteger(Utils.RID(activity, "io_repro_android_max_image_view_height_percent_h_dialog_landscape", "integer")) / 100;
        }

        // A hard cap applies on top of the percentages. For example, a 1080 px wide portrait
        // screen at 90 percent gives 972, which drops to 800 unless isLargeDisplay allows 1600.
        final int hardMaxLimit = ImageUtils.isLargeDisplay(activity.getApplicationContext()) ? 1600 : 800;

        resolutionDependentMaxWidthLimitOnLayout = Math.min(resolutionDependentMaxWidthLimitOnLayout, hardMaxLimit);
        resolutionDependentMaxHeightLimitOnLayout = Math.min(resolutionDependentMaxHeightLimitOnLayout, hardMaxLimit);

        return new Point(resolutionDependentMaxWidthLimitOnLayout, resolutionDependentMaxHeightLimitOnLayout);
    }

    // presentation methods

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skip when a fragment with the same tag already exists
        Fragment prevFragment = manager.findFragmentByTag(tag);
        // Any fragment already registered under the same tag blocks a second show, so the same
        // message tag cannot stack two dialogs.
        if (prevFragment != null) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
            return;
        }
        super.show(manager, tag);
    }

    @Override
    public void hide() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // utils

    private int getClickedViewIndex(int viewTag) {
        // A tag of -1 becomes index 0; every other value, including 1, passes through unchanged.
        return viewTag == -1 ? 0 : viewTag;
    }
}
