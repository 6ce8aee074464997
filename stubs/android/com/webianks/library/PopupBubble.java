// Stand-in for PopupBubble: a RelativeLayout holding one TextView; a tap calls the bubble listener.
package com.webianks.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Show and hide only toggle visibility, the dark backing is used only when the layout gives no
 * background, and a tap hands the bubble's own context to the listener.
 */
public class PopupBubble extends RelativeLayout {

    public interface PopupBubbleClickListener {
        void bubbleClicked(Context context);
    }

    private final TextView mText;

    public PopupBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        if (getBackground() == null) {
            setBackgroundColor(0xdd000000);
        }
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setPadding(2 * padding, padding, 2 * padding, padding);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mText, params);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void updateText(String text) {
        mText.setText(text);
    }

    public void setPopupBubbleListener(final PopupBubbleClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.bubbleClicked(getContext());
            }
        });
    }
}
