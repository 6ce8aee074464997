// Stand-in for FinestWebView: show(url) opens the page with an ACTION_VIEW intent; the look options do not apply.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class FinestWebView {

    public static class Builder {
        private final Activity mActivity;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder swipeRefreshColorRes(int colorRes) {
            return this;
        }

        public Builder titleDefault(String title) {
            return this;
        }

        public Builder progressBarColor(int color) {
            return this;
        }

        public void show(String url) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
