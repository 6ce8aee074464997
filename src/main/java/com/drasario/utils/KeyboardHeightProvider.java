/*
 * Shows a zero-width, full-height, transparent popup that is resized with the keyboard; each
 * global layout of its view compares the screen height with the bottom of the visible frame and
 * reports the difference. The observer must be set, and start called once the activity's window
 * exists, before anything is reported; close drops the observer and dismisses the popup.
 */
package com.drasario.utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard's height with an invisible, full-height popup that resizes when the
 * keyboard shows, and reports each change to the KeyboardHeightObserver (0 when it is hidden).
 */
public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity mActivity;
    private final View mPopupView;
    private final View mParentView;
    private KeyboardHeightObserver mObserver;
    /**
     * -1 so the first layout with an observer always reports, even a height of 0.
     */
    private int mLastHeight = -1;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        mPopupView = new View(activity);
        setContentView(mPopupView);
        // ADJUST_RESIZE makes the popup's window shrink when the keyboard shows, which is what the
        // layout listener measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Zero width keeps the popup from covering or taking touches from the activity.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        mParentView = activity.findViewById(android.R.id.content);
        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /** Shows the measuring popup; call once the activity's window is attached. */
    public void start() {
        // A popup cannot be shown before the parent view has a window token, so an early call does
        // nothing and start must be called again.
        if (!isShowing() && mParentView != null && mParentView.getWindowToken() != null) {
            showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        // Cleared before dismissing, so layouts during teardown report nothing.
        mObserver = null;
        dismiss();
    }

    /** Null stops the reports. */
    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onGlobalLayout() {
        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect visible = new Rect();
        mPopupView.getWindowVisibleDisplayFrame(visible);
        // Example: screen height 1920 and visible bottom 1200 give 720; a negative difference
        // reports 0.
        int height = Math.max(0, screenSize.y - visible.bottom);
        // mLastHeight only moves when a report is sent, so a change made while no observer is set
        // is still reported once one is.
        if (height != mLastHeight && mObserver != null) {
            mLastHeight = height;
            mObserver.onKeyboardHeightChanged(height, mActivity.getResources().getConfiguration().orientation);
        }
    }
}
