/*
 * Builds an upgrade prompt for a premium feature chosen by the integer argument
 * restrictedFeatureType. It pairs a heading and text for that feature with a styled "from as
 * little as" line that includes the stored monthly price. When hosted by RestrictedFeatureActivity
 * or GuysActivity, it makes its own toolbar the support action bar, with an up button and an
 * upgrade title. The upgrade button opens SubscriptionsActivity from the application context.
 */
package com.drasario.views;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasario.R;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.utils.PrimitiveDataStorage;

public class RestrictedFeatureFragment extends Fragment {
    /**
     * Values of the restrictedFeatureType argument; each one selects a heading and message below.
     */
    public static final int RESTRICTED_FEATURE_TYPE_TRAVEL = 0;
    public static final int RESTRICTED_FEATURE_TYPE_GLOBAL = 1;
    public static final int RESTRICTED_FEATURE_TYPE_TRACKS = 2;

    private ActionBar mActionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View viewer = inflater.inflate(R.layout.fragment_restricted_feature, container, false);

        if(getActivity() != null && getResources() != null) {

            // Arguments must have been set; if the key is missing it reads as 0, which is
            // RESTRICTED_FEATURE_TYPE_TRAVEL.
            int restrictedFeatureType = getArguments().getInt("restrictedFeatureType");

            // Exact class comparison, so subclasses of these two activities do not get the
            // toolbar.
            if(getActivity().getClass() == RestrictedFeatureActivity.class || getActivity().getClass() == GuysActivity.class){
                final Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
                toolbar.setVisibility(View.VISIBLE);
                if (toolbar != null) {
                    ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);

                    mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

                    mActionBar.setHomeButtonEnabled(true);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setTitle(getActivity().getResources().getString(R.string.upgrade));
                    mActionBar.setDisplayUseLogoEnabled(false);
                }
            }

            TextBoxCustom tbcUpgradeMessage = viewer.findViewById(R.id.tbc_upgrade_message);
            // The stored price string is put into the format resource and the result is parsed as
            // HTML, so markup in the resource becomes styled spans.
            String fromAsLittleAsString = getString(R.string.upgrade_from_as_little_as, PrimitiveDataStorage.getString(getActivity(), "kMonthlyIabPrice"));
            Spanned fromAsLittleAsStringStyled = Html.fromHtml(fromAsLittleAsString);

            // A type outside 0 to 2 matches no branch and leaves the message box as the layout
            // defines it.
            if(restrictedFeatureType == RESTRICTED_FEATURE_TYPE_GLOBAL) {
                CharSequence messagePart1 = getString(R.string.global_is_a_premium_feature_that_lets_you_see_user);
                // TextUtils.concat keeps the spans of the styled part, giving the plain message, a
                // space, then the styled price line.
                CharSequence fullMessage = TextUtils.concat(messagePart1, " ", fromAsLittleAsStringStyled);

                tbcUpgradeMessage.setTextHeading(getString(R.string.global));
                tbcUpgradeMessage.setTextBody(fullMessage);
            } else if(restrictedFeatureType == RESTRICTED_FEATURE_TYPE_TRAVEL) {
                CharSequence messagePart1 = getString(R.string.travel_is_a_premium_feature_that_lets_you_check_ou);
                CharSequence fullMessage = TextUtils.concat(messagePart1, " ", fromAsLittleAsStringStyled);

                tbcUpgradeMessage.setTextHeading(getString(R.string.travel));
                tbcUpgradeMessage.setTextBody(fullMessage);
            } else if(restrictedFeatureType == RESTRICTED_FEATURE_TYPE_TRACKS) {
                CharSequence messagePart1 = getString(R.string.tracks_is_a_premium_feature_that_lets_you_see_who_);
                CharSequence fullMessage = TextUtils.concat(messagePart1, " ", fromAsLittleAsStringStyled);

                tbcUpgradeMessage.setTextHeading(getString(R.string.tracks));
                tbcUpgradeMessage.setTextBody(fullMessage);
            }

            ButtonWithImageBoxCustom btnUpgradeNow = viewer.findViewById(R.id.bwibc_upgrade_now);
            btnUpgradeNow.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(getActivity().getApplicationContext(), SubscriptionsActivity.class);
                    intent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
                    // Starting an activity from the application context, which is not an activity,
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getApplicationContext().startActivity(intent);
                }
            });
        }

        return viewer;
    }
}
