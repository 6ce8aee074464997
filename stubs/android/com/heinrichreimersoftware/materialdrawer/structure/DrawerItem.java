// Stand-in for MaterialDrawer's DrawerItem: an icon, a text and a click listener.
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerItem {

    public interface OnItemClickListener {
        void onClick(DrawerItem item, long id, int position);
    }

    private Drawable mImage;
    private String mTextPrimary;
    private OnItemClickListener mOnItemClickListener;

    public DrawerItem setImage(Drawable image) {
        mImage = image;
        return this;
    }

    public Drawable getImage() {
        return mImage;
    }

    public DrawerItem setTextPrimary(String textPrimary) {
        mTextPrimary = textPrimary;
        return this;
    }

    public String getTextPrimary() {
        return mTextPrimary;
    }

    public DrawerItem setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }
}
