/*
 * Static helpers that change a View's size, margins or background, or find an Activity's root
 * view. Each layout setter checks for a null view, mutates the view's existing LayoutParams in
 * place, then passes the same object back through setLayoutParams so the change is applied. The
 * margin setters also require the params to be ViewGroup.MarginLayoutParams. On a failed check the
 * setters report through Assert.assertFailed and return without changing anything. getRootView
 * walks Activity, then Window, then decor view, and returns null as soon as any step is missing.
 */
package io.repro.android.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import io.repro.android.Assert;

/**
 * The util class to change layout and cosmetics of View
 */
public class ViewUtils {

    /**
     * A null view is skipped silently, unlike the layout setters, which report it; a null
     * background is passed through to the view unchanged.
     */
    public static void setBackground(View v, Drawable background) {
        if (v == null) {
            return;
        }

        v.setBackground(background);
    }

    /**
     * Width comes from size.x and height from size.y. size is dereferenced unchecked, so it must
     * not be null.
     */
    public static void setLayoutParamsSize(View v, Point size) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        // The params are used without a null check, so the view must already have LayoutParams,
        // for example from being added to a parent.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = size.x;
        lp.height = size.y;
        // Handing the mutated object back through setLayoutParams makes the view request a new
        // layout; changing the fields alone would not.
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsSize(View v, int width, int height) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = width;
        lp.height = height;
        v.setLayoutParams(lp);
    }

    /**
     * Only the width is written; the height already in the params is kept.
     */
    public static void setLayoutParamsWidth(View v, int width) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = width;
        v.setLayoutParams(lp);
    }

    /**
     * Only the height is written; the width already in the params is kept.
     */
    public static void setLayoutParamsHeight(View v, int height) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = height;
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsMargin(View v, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        // A parent's plain LayoutParams has no margin fields, and the cast below would throw
        // ClassCastException without this check.
        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        lp.rightMargin = rightMargin;
        lp.bottomMargin = bottomMargin;
        v.setLayoutParams(lp);
    }

    /**
     * The single-side margin setters below change one field and leave the other three margins as
     * they were.
     */
    public static void setLayoutParamsMarginLeft(View v, int leftMargin) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.leftMargin = leftMargin;
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsMarginTop(View v, int topMargin) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = topMargin;
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsMarginRight(View v, int rightMargin) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.rightMargin = rightMargin;
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsMarginBottom(View v, int bottomMargin) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        v.setLayoutParams(lp);
    }

    /**
     * Returns null for a null activity, a missing window, or a window whose decor view has not
     * been created yet.
     */
    public static View getRootView(Activity activity) {
        if (activity == null) {
            return null;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return null;
        }

        // peekDecorView does not create the decor view if it is not there yet
        View decorView = window.peekDecorView();
        if (decorView == null) {
            return null;
        }

        // Returns the topmost view of the hierarchy that holds the decor view.
        return decorView.getRootView();
    }

}
