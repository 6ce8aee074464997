// Stand-in for Twitter Kit's Tweet model, read from JSON with Gson.
package com.twitter.sdk.android.core.models;

public class Tweet {
    public long id;
    public String text;
    public User user;
}
