// Stand-in for the MoPub banner view: an empty FrameLayout; no ad is ever loaded.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
