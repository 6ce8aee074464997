// Stand-in for the MoPub interstitial: every load reports no fill to the listener, so nothing is shown.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * Requests no ad, unlike MoPub. The listener always gets onInterstitialFailed with NO_FILL,
     * posted to the main thread, and isReady and show keep returning false.
     */
    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
