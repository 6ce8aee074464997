package com.drasario.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Shows a panel (photos, videos, location) in a popup of the given height along the bottom of the
 * screen, where the soft keyboard would be. It does not take focus, so typing goes on working.
 */
public class EmojiKeyboard implements PopupWindow.OnDismissListener {

    public interface EmojiKeyboardListener {
        void onDismissedEmojiKeyboard();
    }

    private final Activity mActivity;
    private final View mRootView;
    private final View mPanelView;
    private final PopupWindow mPopup;
    private EmojiKeyboardListener mListener;
    private boolean mDismissed = false;

    public EmojiKeyboard(Activity activity, View rootView, View panelView, int heightPx) {
        mActivity = activity;
        mRootView = rootView;
        mPanelView = panelView;
        detachPanel();
        mPopup = new PopupWindow(panelView, ViewGroup.LayoutParams.MATCH_PARENT, heightPx, false);
        mPopup.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mPopup.setOnDismissListener(this);
    }

    public void setListener(EmojiKeyboardListener listener) {
        mListener = listener;
    }

    public void showEmoji() {
        if (!mActivity.isFinishing() && mRootView.getWindowToken() != null) {
            mDismissed = false;
            mPopup.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
        } else {
            mDismissed = true;
        }
    }

    public void dismissEmojiKeyboard() {
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
        mDismissed = true;
        detachPanel();
    }

    public boolean isDismissed() {
        return mDismissed;
    }

    @Override
    public void onDismiss() {
        mDismissed = true;
        if (mListener != null) {
            mListener.onDismissedEmojiKeyboard();
        }
    }

    // The same panel view is shown again by the next EmojiKeyboard, so it must have no parent.
    private void detachPanel() {
        if (mPanelView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPanelView.getParent()).removeView(mPanelView);
        }
    }
}
