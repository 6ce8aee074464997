// Stand-in for Twitter Kit's TweetView: a LinearLayout showing the tweet's user and text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends LinearLayout {

    public TweetView(Context context, Tweet tweet, int styleResId) {
        super(new ContextThemeWrapper(context, styleResId));
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        TextView user = new TextView(getContext());
        user.setTypeface(null, Typeface.BOLD);
        if (tweet.user != null) {
            user.setText(tweet.user.name + " @" + tweet.user.screenName);
        }
        TextView text = new TextView(getContext());
        text.setText(tweet.text);
        addView(user);
        addView(text);
    }
}
