/*
 * Supplies the pages of a ViewPager, one ImageView per filename in the given list. instantiateItem
 * builds a page and adds it to the container, destroyItem removes it, and the view itself serves
 * as the page key.
 */
package com.drasario.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.drasario.WapoApplication;

import java.util.ArrayList;

/**
 * One full-screen page per profile photo. A photo is loaded from the 720 px folder, falling back
 * to the legacy large folder as ProfileActivity does. A name that is already a URL is loaded as is.
 */
public class FullScreenImageAdapter extends PagerAdapter {
    private final Activity mActivity;
    private final ArrayList<String> mPhotoFilenames;

    public FullScreenImageAdapter(Activity activity, ArrayList<String> photoFilenames) {
        mActivity = activity;
        mPhotoFilenames = photoFilenames;
    }

    @Override
    public int getCount() {
        return mPhotoFilenames.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the ImageView itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mActivity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String filename = mPhotoFilenames.get(position);
        // The prefix test matches both http and https URLs, which are loaded without the fallback.
        if (filename.startsWith("http")) {
            new AQuery(mActivity).id(imageView).image(filename, true, true, 0, 0);
        } else {
            final String photoUrlLarge = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath720 + "/" + filename;
            final String photoUrlLargeLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/" + filename;
            final AQuery aq = new AQuery(mActivity);
            aq.id(imageView).image(photoUrlLarge, true, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // Any status other than 200, including a network failure, retries once from
                    // the legacy folder. That retry has no callback, so if it also fails, the page
                    // stays on its black background.
                    if (status.getCode() == 200) {
                        iv.setImageBitmap(bm);
                    } else {
                        aq.id(iv).image(photoUrlLargeLegacy, true, true, 0, 0);
                    }
                }
            });
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView returned by instantiateItem.
        container.removeView((View) object);
    }
}
