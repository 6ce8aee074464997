/*
 * Builds the support screen: a contact text with the account id, buttons that open an FAQ web
 * page, an email draft and a live-chat link, a tweet picked by locale, and either a shared banner
 * ad or nothing for paying subscribers. onCreateView creates a SupportModel and SupportController,
 * registers a Handler on this fragment as the controller's outbox, then asks the controller for
 * the chat URL. The reply arrives in handleMessage, which posts to mHandler to show or hide the
 * chat button. mHandler is created in onCreateView, so both the tweet loading and the chat-button
 * update run through that same handler.
 */
package com.drasario.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.thefinestartist.finestwebview.FinestWebView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;
import com.twitter.sdk.android.tweetui.TweetView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.SupportController;
import com.drasario.models.OnChangeListener;
import com.drasario.models.SupportModel;
import com.drasario.utils.PrimitiveDataStorage;

import de.cketti.mailto.EmailIntentBuilder;

import java.util.Locale;

public class SupportFragment extends Fragment implements OnChangeListener<SupportModel>, Handler.Callback {

    /**
     * Holder for the banner ad; it either takes the shared ad view or is hidden for paying
     * subscribers.
     */
    ViewGroup mVgBannerAdHolder = null;

    CardView mCvSystemHealthTweetHolder;

    private SupportController mController;
    private SupportModel mModel;
    ButtonWithImageBoxCustom mBwibcFacebookLiveChat;

    /**
     * Created in onCreateView and used only to post work back through the thread that created the
     * view.
     */
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View viewer = inflater.inflate(R.layout.fragment_support, container, false);

        // Firebase analytics
        Bundle bundle = new Bundle();
        // Logs one view-item analytics event each time the view is inflated, including when the
        // fragment is recreated.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aSupportView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SupportView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Without an activity nothing below runs, so the inflated layout is returned with no
        // listeners, model or controller, and mHandler stays null.
        if (getActivity() != null && getResources() != null) {
            // create the new model and controller
            mHandler = new Handler();
            mModel = new SupportModel();
            mModel.addListener(this);
            mController = new SupportController(mModel, getActivity().getApplicationContext());
            // The outbox must be registered before the request made at the end of this block, or
            // the controller's DONE reply has no receiver.
            mController.addOutboxHandler(new Handler(this));

            // Fill in the contact us text box
            TextBoxCustom tbcHavingTrouble = (TextBoxCustom) viewer.findViewById(R.id.tbc_having_trouble);
            // The account id is formatted into the string resource, and the result is parsed as
            // HTML before it reaches the text box.
            String textHavingTrouble = getString(R.string.contact_us_for_support, WapoApplication.getAccountId(getActivity()));
            Spanned htmlTextHavingTrouble = Html.fromHtml(textHavingTrouble);
            tbcHavingTrouble.setTextBody(htmlTextHavingTrouble);

            // Fill in system health
            ButtonWithImageBoxCustom bwibcSystemHealth = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_system_health);
            mCvSystemHealthTweetHolder = (CardView) viewer.findViewById(R.id.holder_system_health_tweet);
            // The system health button is always hidden; the tweet card below takes its place once
            // a tweet loads.
            bwibcSystemHealth.setVisibility(View.GONE);

            // Fill in help
            ButtonWithImageBoxCustom bwibcFaq = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_faq);
            bwibcFaq.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built at click time, so the URL carries the current account udid and id as
                    // query parameters.
                    final String faqUrl = "https://" + WapoApplication.gServerGeneralGetPut + "/faq/wapo_faq.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(getActivity()) + "&boyId=" + WapoApplication.getAccountId(getActivity());
                    FinestWebView.Builder finestWebViewBuilder = new FinestWebView.Builder(getActivity());
                    finestWebViewBuilder.swipeRefreshColorRes(R.color.primary_dark);
                    finestWebViewBuilder.show(faqUrl);
                }
            });

            // Fill in send email
            ButtonWithImageBoxCustom bwibcEmailUs = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_send_email);
            bwibcEmailUs.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The body starts with the account id, then the prompt string, each followed
                    // by blank lines for the user to type into.
                    String text = "ID: " + String.valueOf(WapoApplication.getAccountId(v.getContext()) + "\n\n\n" + getResources().getString(R.string.please_describe_problem) + "\n\n\n");

                    EmailIntentBuilder
                            .from(getActivity())
                            .to(WapoApplication.appify(v.getContext(), WapoApplication.appify(v.getContext(), getString(R.string.help) + "@mail.example")))
                            .subject("#" + getString(R.string.help) + " #android #id:" + String.valueOf(WapoApplication.getAccountId(v.getContext())))
                            .body(text)
                            .start();
                }
            });

            // Fill in facebook chat
            mBwibcFacebookLiveChat = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_facebook_chat);

            // Fill in system health info
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // English is the fallback key; only the default locale's language codes "es"
                    // and "it" switch it, so a device set to "it" reads "support_tweet_id_it" from
                    // remote config.
                    String rcTweetIdName = "support_tweet_id_en";

                    if (Locale.getDefault().getLanguage().equals("es"))
                        rcTweetIdName = "support_tweet_id_es";
                    if (Locale.getDefault().getLanguage().equals("it"))
                        rcTweetIdName = "support_tweet_id_it";

                    long supportTweetId = WapoApplication.gFirebaseRemoteConfig.getLong(rcTweetIdName);

                    // The tweet loads asynchronously, so the callback can run after the fragment
                    // has lost its activity.
                    TweetUtils.loadTweet(supportTweetId, new Callback<Tweet>() {
                        @Override
                        public void success(Result<Tweet> result) {
                            try {
                                // Skips adding the view once the fragment is detached; any
                                // exception while building or adding the TweetView is only logged.
                                if (getActivity() != null) {
                                    mCvSystemHealthTweetHolder.addView(new TweetView(getActivity(), result.data, R.style.tw__TweetLightStyle));
                                    mCvSystemHealthTweetHolder.setVisibility(View.VISIBLE);
                                }
                            }
                            catch (Exception e) {
                                Log.e(WapoApplication.getTag(), "Error adding tweet to view");
                            }
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            // On failure the tweet holder is left unchanged.
                            Log.e(WapoApplication.getTag(), "Error getting tweet");
                        }
                    });
                }
            });

            // Fill in the support features
            if (WapoApplication.isUserSubscribed(getActivity()) &&
                    !PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free") ) {

                // Paying subscribers don't get the banner ad
                mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);
                mVgBannerAdHolder.setVisibility(View.GONE);
            }
            else {
                // Move the shared banner ad view into this holder
                mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);
                // The ad view is shared, so it is removed from its previous parent before being
                // added here; Android throws IllegalStateException when a view that already has a
                // parent is added. If there is no shared view, the holder keeps its layout
                // visibility.
                if (WapoApplication.getMoPubViewSingleton() != null) {
                    WapoApplication.removeMoPubViewSingletonFromParent();
                    mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                    mVgBannerAdHolder.setVisibility(View.VISIBLE);
                }
            }

            // Request the Facebook chat URL
            mController.handleMessage(SupportController.MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE, null);
        }

        return viewer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // OnChangeListener

    @Override
    public void onChange(SupportModel model) {
        // Not used
    }

    // Handler.Callback

    @Override
    public boolean handleMessage(Message msg) {
        // Only the DONE message for the chat feature is handled and returns true; every other code
        // returns false.
        boolean retValue = false;

        switch (msg.what) {
            case SupportController.MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_DONE:
                // The controller sends the chat URL as a String in msg.obj.
                final String supportUrl = (String) msg.obj;

                // On the UI thread, set up the Facebook chat button
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This check runs on the posted task, because the fragment may have been
                        // detached between the reply and this run.
                        if (getActivity() != null && getResources() != null) {
                            // A null or empty URL hides the chat button; any other value becomes
                            // the target of an ACTION_VIEW intent, e.g. a web link opens in the
                            // browser or a matching app.
                            if (supportUrl != null && supportUrl.length() > 0) {
                                mBwibcFacebookLiveChat.getButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl));
                                        startActivity(i);
                                    }
                                });
                                mBwibcFacebookLiveChat.setVisibility(View.VISIBLE);
                            } else {
                                mBwibcFacebookLiveChat.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                retValue = true;
                break;
            default:
        }

        return retValue;
    }
}
