// Stand-in for Twitter Kit's TweetUtils: loads a tweet by id as JSON from http://<host>/tweets/<id> (the backend stand-in),
// whose host is the app's settings_web_host string.
package com.twitter.sdk.android.tweetui;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class TweetUtils {

    private TweetUtils() {
    }

    /** The host (and port) of the backend stand-in, from the current application's settings resource. */
    private static String host() throws ReflectiveOperationException {
        // Twitter Kit reads no app resources. Because loadTweet gets no Context, the stub finds
        // the running Application through the hidden ActivityThread.currentApplication, and a
        // failed reflective lookup goes to callback.failure.
        Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        return app.getString(app.getResources().getIdentifier("settings_web_host", "string", app.getPackageName()));
    }

    public static void loadTweet(long tweetId, final Callback<Tweet> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        String host;
        try {
            host = host();
        } catch (ReflectiveOperationException e) {
            fail(main, callback, new TwitterException("no host for tweets", e));
            return;
        }
        Request request = new Request.Builder().url("http://" + host + "/tweets/" + tweetId).build();
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                fail(main, callback, new TwitterException("cannot load tweet", e));
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        fail(main, callback, new TwitterException("tweet request answered " + response.code(), null));
                        return;
                    }
                    final Tweet tweet = new Gson().fromJson(response.body().string(), Tweet.class);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(new Result<>(tweet));
                        }
                    });
                } catch (IOException | JsonParseException e) {
                    fail(main, callback, new TwitterException("cannot read tweet", e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void fail(Handler main, final Callback<Tweet> callback, final TwitterException exception) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.failure(exception);
            }
        });
    }
}
