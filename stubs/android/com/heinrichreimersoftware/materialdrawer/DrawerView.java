// Stand-in for MaterialDrawer's DrawerView: a scrolling vertical list of items (icon, text, click) and dividers.
package com.heinrichreimersoftware.materialdrawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;

public class DrawerView extends ScrollView {

    private final LinearLayout mList;
    private final float mDensity;
    private int mItemCount;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        addView(mList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public DrawerView addItem(final DrawerItem item) {
        final int position = mItemCount++;
        int padding = dp(16);

        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(item.getImage());
        TextView text = new TextView(getContext());
        text.setText(item.getTextPrimary());
        text.setTextColor(0xde000000);
        text.setPadding(2 * padding, 0, 0, 0);

        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.addView(icon, dp(24), dp(24));
        row.addView(text);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getOnItemClickListener() != null) {
                    // The position is passed as the id too, where the library passes the item's
                    // own id.
                    item.getOnItemClickListener().onClick(item, position, position);
                }
            }
        });
        mList.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return this;
    }

    public DrawerView addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(0x1f000000);
        mList.addView(divider, LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        return this;
    }

    private int dp(int value) {
        return (int) (value * mDensity);
    }
}
