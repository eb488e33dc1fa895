/*
 * Shows an in-app message as a banner popup at the top of the host activity, driven by a retained
 * Fragment with no visible layout of its own. onCreate reads the serialized message and hands it
 * to a CTAController. onResume calls show(), which inflates the banner, fills it from the
 * message's Panel and posts work that places a PopupWindow and schedules DisplayMini to animate
 * the banner in. Once the image animation ends, a Remover closes the banner through the controller
 * at a fixed time after creation. Taps and upward flings are routed to the controller as well.
 * Rotation hides and re-shows the banner without removing the fragment.
 */
package io.repro.android.message;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.util.ViewUtils;

import java.lang.ref.WeakReference;

public class BannerFragment extends Fragment implements CTAController.CTAView {

    /**
     * Counted in milliseconds from mCreateTime, not from when the banner appears; if that moment
     * has already passed, postAtTime runs the Remover as soon as possible.
     */
    private static final int BANNER_REMOVE_TIME = (10 * 1000);

    private static final String IN_APP_MESSAGE_KEY = "io.repro.android.message.BannerFragment.IN_APP_MESSAGE_KEY";
    /**
     * Pending auto-close task, kept so removeWindowAndCallbacks() can cancel it.
     */
    private BannerFragment.Remover mRemover;
    private Handler mHandler;
    private long mCreateTime;

    /**
     * Weak so the fragment does not keep the inflated banner alive; every reader checks it for
     * null.
     */
    private WeakReference<LinearLayout> mInAppViewRef;

    private PopupWindow mPopupWindow;

    /**
     * Pending entry-animation task, cancelled in removeWindowAndCallbacks().
     */
    private BannerFragment.DisplayMini mDisplayMini;

    /**
     * Set once the entry animation has run; later shows after a resume or rotation skip the delay
     * and use zero-length animations.
     */
    private boolean mOnceShowAnimationStarted;
    /**
     * Once the exit animation has started, rotation no longer rebuilds the banner.
     */
    private boolean mOnceHideAnimationStarted;
    /**
     * Set once the fragment has asked to remove itself; onResume then retries the removal instead
     * of showing anything.
     */
    private boolean mCleanedUp;
    /**
     * Whether show() has already run during the current resumed period; onPause resets it.
     */
    private boolean mShown;

    private InAppMessage mInAppMessage = null;
    private CTAController mCTAController = null;

    /**
     * Orientation at the last layout, compared in reLayoutOnOrientationChanges().
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    static BannerFragment newInstance(InAppMessage inAppMessage) {
        BannerFragment fragment = new BannerFragment();
        // Retained so this instance and its flags survive activity recreation; the message travels
        // in the arguments as a Serializable.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, inAppMessage);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShown = false;
        mCleanedUp = false;
        mOnceShowAnimationStarted = false;
        mOnceHideAnimationStarted = false;

        // Bound to the thread running onCreate, which is the main thread for fragments;
        // DisplayMini and Remover are posted to it.
        mHandler = new Handler();
        // Uptime is the clock Handler.postAtTime uses, so this works as the base for the
        // auto-close deadline.
        mCreateTime = SystemClock.uptimeMillis();

        Bundle args = getArguments();
        // On either early return, mInAppMessage stays null and show() returns false at its first
        // check.
        if (args == null) {
            Log.e("arguments of BannerFragment is null.");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return;
        }

        mInAppMessage = (InAppMessage)args.getSerializable(IN_APP_MESSAGE_KEY);
        mCTAController = new CTAController(this, mInAppMessage);
        mCTAController.claimThisMessageShouldDisplay();

        Context context = activity.getApplicationContext();
        // Serves as the baseline against which later orientation checks detect a rotation.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // An empty placeholder; the banner lives in a separate PopupWindow, not in the
            // fragment's view hierarchy.
            return new View(activity.getApplicationContext());
        } else {
            return new View(container.getContext());
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The earlier removal in cleanUpView() may have thrown IllegalStateException (for example
        // after state was saved), so it is retried here and nothing is shown.
        if (mCleanedUp) {
            Activity activity = getActivity();
            if (activity == null) return;
            FragmentManager manager = activity.getFragmentManager();
            if (manager == null) return;

            FragmentTransaction transaction = manager.beginTransaction();
            try {
                transaction.remove(this).commit();
            } catch (IllegalStateException e) {
                // Ignore Failure
                Log.v("Fragment transaction failed.", e);
            }
            return;
        }

        // The first resume after creation or after a pause shows the banner; other resumes only
        // check for a rotation.
        if (!mShown) {
            boolean result = this.show();
            mShown = true;

            // On failure on creating Mini Popup View, clean up Views that hold unneeded resources
            //
            // NOTE: once displayed, these Views should be released by hide() after animation
            // of image display has done.
            if (!result) {
                // The window and pending handler tasks are cleared before the fragment removes
                // itself.
                this.removeWindowAndCallbacks();
                this.cleanUpView();
                mCTAController.clearDisplayState();
            }

        } else {
            this.reLayoutOnOrientationChanges();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The framework calls this only when the activity handles the configuration change itself;
        // otherwise the retained fragment catches the rotation in onResume after the activity is
        // recreated.
        this.reLayoutOnOrientationChanges();
    }


    private void reLayoutOnOrientationChanges() {
        int orientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation != orientation) {
            mCurrentOrientation = orientation;

            // Once the exit animation has started, the banner is on its way out and is not
            // rebuilt.
            if (mOnceHideAnimationStarted) {
                return;
            }

            // Re-layouting window so do not clean up view but can use
            // it in show(), so careful what to do in hide() and show().
            hide(false, false);
            show();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Reset so the next onResume rebuilds the banner, which is dismissed now together with its
        // pending tasks.
        mShown = false;
        hide(false, false);
    }


    /**
     * Returns false when there is no message, activity, decor view or panel; true only means the
     * placement task was posted, because showAtLocation can still fail inside it.
     */
    private boolean show() {

        if (mInAppMessage == null) {
            return false;
        }

        Activity activity = getActivity();
        if (activity == null) return false;

        View parent = activity.getWindow().getDecorView();
        if (parent == null) return false;

        Context applicationContext = activity.getApplicationContext();
        Resources res = applicationContext.getResources();
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        //
        // mini popup
        //

        LayoutInflater inflater = activity.getLayoutInflater();
        int popupLayout = Utils.RID(applicationContext, "io_repro_android_activity_message_mini_popup_root", "layout");
        RelativeLayout popupView = (RelativeLayout) inflater.inflate(popupLayout, null, false);

        final LinearLayout inAppView =
                (LinearLayout) popupView.findViewById(Utils.RID(applicationContext, "io_repro_android_activity_message_mini_wrapper", "id"));
        TextView inAppText =
                (TextView) inAppView.findViewById(Utils.RID(applicationContext, "io_repro_android_message_title", "id"));
        ImageView inAppImage =
                (ImageView) inAppView.findViewById(Utils.RID(applicationContext, "io_repro_android_message_image", "id"));
        mInAppViewRef = new WeakReference<>(inAppView);

        Panel panel = mInAppMessage.getPanel();
        if (panel == null) {
            return false;
        }

        int minImageSize = res.getDimensionPixelSize(Utils.RID(applicationContext, "io_repro_android_banner_image_view_side_size", "dimen"));
        int bannerHeight = res.getDimensionPixelSize(Utils.RID(applicationContext, "io_repro_android_banner_height", "dimen"));
        // Centers the image vertically in the banner and rounds an odd difference up; for example,
        // a 57 px banner with a 40 px image gives (57 - 40 + 1) / 2 = 9.
        int imageMargin = (bannerHeight - minImageSize + 1) / 2;

        ViewUtils.setLayoutParamsMargin(inAppImage, imageMargin, imageMargin, 0, imageMargin);

        inAppText.setText(panel.getBody());
        inAppText.setTextColor(panel.getBodyTextColor());

        Bitmap panelImage = null;
        Pair<String, Bitmap> image = ImageStore.getInstance(applicationContext).getPanelImage(panel);
        if (image != null)
            panelImage = image.second;
        if (panelImage != null) inAppImage.setImageBitmap(panelImage);

        mPopupWindow = new PopupWindow(activity);
        mPopupWindow.setContentView(popupView);
        mPopupWindow.setHeight(bannerHeight);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mPopupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        //noinspection Convert2Lambda
        parent.post(new Runnable() {
            @Override
            public void run() {

                if (mPopupWindow == null) return;

                //
                // calculate popup display position:
                // the status bar height when the window has no layout limits,
                // otherwise the top of the visible display frame
                //
                int voffset;
                int flag = activity.getWindow().getAttributes().flags;
                // When the window has no layout limits it extends under the status bar, so the
                // status bar height is used; if the platform resource is missing, the offset is 0.
                if ((flag & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) {
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    voffset = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
                } else {
                    Rect visibleFrame = new Rect();
                    parent.getWindowVisibleDisplayFrame(visibleFrame);
                    voffset = visibleFrame.top;
                }

                //
                // add padding for expanding the view by scale animation
                //
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // The popup is one fifth wider than the display, and that extra width becomes
                // right padding inside the banner; on a 1080 px wide display, the padding is 216
                // and the popup 1296 px.
                int padding = size.x / 5;
                mPopupWindow.setWidth(size.x + padding);
                inAppView.setPadding(0, 0, padding, 0);

                //
                // show popup
                //

                try {
                    // BadTokenException means the activity window can no longer host the popup; in
                    // that case no entry animation is scheduled.
                    mPopupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0, voffset);
                }
                catch (WindowManager.BadTokenException e) {
                    Log.v(e.toString());
                    return;
                }

                // The first display waits 500 ms and animates; a re-show after a rotation or
                // resume runs at once with zero-length animations.
                mDisplayMini = new DisplayMini(BannerFragment.this, !mOnceShowAnimationStarted);
                if (mOnceShowAnimationStarted) {
                    mHandler.post(mDisplayMini);
                } else {
                    mHandler.postDelayed(mDisplayMini, 500);
                }
            }
        });

        return true;
    }


    /**
     * withAnimation slides the banner out before dismissing it; needToCleanUpView also removes the
     * fragment afterwards. Pause and rotation pass false for both, so the fragment stays.
     */
    private void hide(boolean withAnimation, boolean needToCleanUpView) {

        Activity activity = getActivity();
        if (activity == null) return;
        if (mInAppViewRef == null) return;
        LinearLayout inAppView = mInAppViewRef.get();
        if (inAppView == null) return;

        final boolean doCleanUp = needToCleanUpView;

        if (withAnimation) {
            Context applicationContext = activity.getApplicationContext();
            Animator anim = AnimatorInflater.loadAnimator(applicationContext, Utils.RID(applicationContext, "io_repro_android_slide_down", "anim"));
            anim.setTarget(inAppView);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Dismissal and cleanup run whether the slide animation ends normally or is
                    // cancelled.
                    removeWindowAndCallbacks();
                    if (doCleanUp) cleanUpView();
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    removeWindowAndCallbacks();
                    if (doCleanUp) cleanUpView();
                }
            });
            anim.start();
            mOnceHideAnimationStarted = true;

        } else {
            // immediately remove window
            removeWindowAndCallbacks();
            if (doCleanUp) cleanUpView();
        }
    }


    /**
     * Each field is nulled after use, so repeated calls do nothing further.
     */
    private void removeWindowAndCallbacks() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        if (mRemover != null) {
            mHandler.removeCallbacks(mRemover);
            mRemover = null;
        }

        if (mDisplayMini != null) {
            mHandler.removeCallbacks(mDisplayMini);
            mDisplayMini = null;
        }
    }


    private void cleanUpView() {

        // Prevents a second removal; mCleanedUp is set even when the commit throws, and onResume
        // then retries the removal.
        if (!mCleanedUp) {
            Activity activity = getActivity();
            if (activity == null) return;

            FragmentManager manager = activity.getFragmentManager();
            if (manager != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                try {
                    transaction.remove(BannerFragment.this).commit();
                } catch (IllegalStateException e) {
                    // Ignore Failure
                    Log.v("Fragment transaction failed.", e);
                }
            }

            mCleanedUp = true;
        }
    }

    //
    // for CTAController.CTAView
    //
    @Override
    public void hide() {
        // Entry point for CTAController.CTAView; it always animates out and removes the fragment.
        hide(true, true);
    }


    /**
     * Auto-close task that holds the fragment weakly so a pending post does not keep it alive, and
     * does nothing once the activity or banner view is gone.
     */
    private static class Remover implements Runnable {
        private final WeakReference<BannerFragment> mManagerRef;
        Remover(BannerFragment manager) {
            mManagerRef = new WeakReference<>(manager);
        }
        @Override
        public void run() {

            BannerFragment manager = mManagerRef.get();
            if (manager == null) return;

            if (manager.mInAppViewRef == null) return;
            Activity activity = manager.getActivity();
            if (activity == null) return;
            LinearLayout inAppView = manager.mInAppViewRef.get();
            if (inAppView == null) return;

            manager.mCTAController.closeDialog(false);
        }
    }

    /**
     * Entry-animation task posted from show(): it slides the whole banner down from above by its
     * height, then scales the image up from nothing, and when the image animation ends it
     * schedules the Remover.
     */
    private static class DisplayMini implements Runnable {
        private final WeakReference<BannerFragment> mFragmentRef;
        private final boolean mWithAnimation;

        DisplayMini(BannerFragment fragment, boolean withAnimation) {
            mFragmentRef = new WeakReference<>(fragment);
            mWithAnimation = withAnimation;
        }

        @Override
        public void run() {
            final BannerFragment fragment = mFragmentRef.get();
            if (fragment == null) return;

            Activity activity = fragment.getActivity();
            if (activity == null) return;

            if (fragment.mInAppViewRef == null) {
                Assert.assertFailed("fragment.mInAppViewRef should not be null.");
                return;
            }
            LinearLayout inAppView = fragment.mInAppViewRef.get();
            if (inAppView == null) return;

            Context applicationContext = activity.getApplicationContext();
            Resources res = applicationContext.getResources();
            GestureListener listener = new GestureListener(fragment);
            final GestureDetector gestureDetector = new GestureDetector(activity, listener);

            // show() has already checked mInAppMessage before posting this task.
            Panel panel = fragment.mInAppMessage.getPanel();
            if (panel == null) return;

            inAppView.setVisibility(View.VISIBLE);
            inAppView.setBackgroundColor(panel.getWindowBackgroundColor());
            //noinspection Convert2Lambda
            inAppView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            final ImageView inAppImage =
                    (ImageView) inAppView.findViewById(Utils.RID(applicationContext, "io_repro_android_message_image", "id"));

            // translation animation

            final int dy = res.getDimensionPixelSize(Utils.RID(applicationContext, "io_repro_android_banner_height", "dimen"));
            // Starts one banner height above its resting place; a 56 px banner moves from -56 to
            // 0.
            final float fromYDelta = -dy;
            float toYDelta = 0;

            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
            translateAnimation.setInterpolator(new DecelerateInterpolator());

            if (mWithAnimation) {
                translateAnimation.setDuration(200);
            } else {
                translateAnimation.setDuration(0);
            }

            inAppView.startAnimation(translateAnimation);

            // scale animation for images

            float pivotX = dy / 2.0f;
            // The pivot is given in the image's own pixels, at half the banner height on both
            // axes.
            float pivotY = pivotX;

            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, pivotX, pivotY);
            scaleAnimation.setInterpolator(new SineBounceInterpolator());

            if (mWithAnimation) {
                scaleAnimation.setDuration(400);
                // Image scaling starts when the 200 ms slide finishes and lasts 400 ms.
                scaleAnimation.setStartOffset(200);
            } else {
                scaleAnimation.setDuration(0);
                scaleAnimation.setStartOffset(0);
            }

            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // close dialog a bit later
                    fragment.mRemover = new Remover(fragment);
                    // The deadline counts from fragment creation, so on a first display the 500 ms
                    // delay and 600 ms of animation leave at most about 8.9 s of fully shown
                    // banner.
                    fragment.mHandler.postAtTime(fragment.mRemover, fragment.mCreateTime + BANNER_REMOVE_TIME);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });

            inAppImage.startAnimation(scaleAnimation);

            // Set only after all animations have started, so later shows skip the delay and the
            // animation.
            fragment.mOnceShowAnimationStarted = true;
        }
    }


    private static class SineBounceInterpolator implements Interpolator {
        public SineBounceInterpolator() {
        }

        @Override
        public float getInterpolation(float input) {
            // Damped cosine 1 - e^(-8t)·cos(12t): it is 0 at t = 0, overshoots past 1 (at t = 0.3,
            // e^-2.4 ≈ 0.091 and cos 3.6 ≈ -0.897 give about 1.081), and is within about 0.0003 of
            // 1 at t = 1.
            return (float) (-(Math.pow(Math.E, -8 * input) * Math.cos(12 * input)) + 1);
        }
    }


    // gesture listener

    private static class GestureListener implements GestureDetector.OnGestureListener {
        /**
         * Weak, so a detector held by the banner view does not keep the fragment alive.
         */
        private final WeakReference<BannerFragment> mManagerRef;

        GestureListener(BannerFragment manager) {
            mManagerRef = new WeakReference<>(manager);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here is needed for GestureDetector to report the tap or fling that
            // follows in the same gesture.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            BannerFragment manager = mManagerRef.get();
            if (manager == null) return false;
            // A tap runs the controller's action at index 0; its return value tells the detector
            // whether the tap was consumed.
            return manager.mCTAController.performAction(0);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A negative Y velocity is an upward fling, which closes the banner through the
            // controller; other flings are consumed with no effect.
            if (velocityY < 0) {
                BannerFragment manager = mManagerRef.get();
                if (manager != null) {
                    manager.mCTAController.closeDialog(true);
                }
            }
            return true;
        }
    }
}
