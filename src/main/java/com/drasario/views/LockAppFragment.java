/*
 * Shows the screen for turning an app passcode on, changing it or turning it off, and picks which
 * of two layout holders to show from the passcode state in default shared preferences.
 * onCreateView logs a view event, wires three buttons and sets up the ad views.
 * showAppropriateView runs there and again on each onResume, so coming back from
 * PasswordSettingsActivity refreshes which holder is visible. The disable button clears the same
 * preference keys that showAppropriateView reads. onDestroy calls destroy on the medium ad view
 * that onCreateView found.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.SubscriptionDialogs;

public class LockAppFragment extends Fragment {

    /**
     * Holder shown when no usable passcode is stored; its visibility is always set opposite to
     * mLlHolderPasswordSet.
     */
    private LinearLayout mLlHolderNoPasswordSet;
    private LinearLayout mLlHolderPasswordSet;

    /**
     * Container that receives the shared application banner view; it is hidden in every branch of
     * onCreateView that sets it.
     */
    ViewGroup mVgBannerAdHolder = null;
    /**
     * onDestroy calls destroy on this without a null check, so it relies on onCreateView having
     * assigned it.
     */
    MoPubView mMoPubMediumView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View viewer = inflater.inflate(R.layout.fragment_lock_app, container, false);

        // Log
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "aLockTheAppView");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "LockTheAppView");
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

        // Views are looked up and wired only while attached to an activity; otherwise the inflated
        // layout is returned unwired and the holders stay null, which showAppropriateView checks
        // for.
        if(getActivity() != null && getResources() != null) {
            mLlHolderNoPasswordSet = viewer.findViewById(R.id.holder_no_password_set);
            mLlHolderPasswordSet = viewer.findViewById(R.id.holder_password_set);

            // Sets the first holder visibility before any button can be tapped.
            showAppropriateView();

            ButtonWithImageBoxCustom bwibcSetPasscode = viewer.findViewById(R.id.bwibc_set_passcode);
            bwibcSetPasscode.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting a passcode needs a subscription, and non-subscribers get the
                    // premium-only dialog instead; the change-passcode button below opens the same
                    // activity with no such check.
                    if(WapoApplication.isUserSubscribed(getActivity())){
                        Intent intentLock = new Intent (LockAppFragment.this.getActivity(), PasswordSettingsActivity.class);
                        LockAppFragment.this.getActivity().startActivity(intentLock);
                    } else {
                        AlertDialog alert = SubscriptionDialogs.PremiumOnly_General(LockAppFragment.this.getActivity());
                        alert.show();
                    }
                }
            });

            ButtonWithImageBoxCustom bwibcChangePasscode = viewer.findViewById(R.id.bwibc_change_passcode);
            bwibcChangePasscode.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentLock = new Intent (LockAppFragment.this.getActivity(), PasswordSettingsActivity.class);
                    LockAppFragment.this.getActivity().startActivity(intentLock);
                }
            });

            ButtonWithImageBoxCustom bwibcDisablePasscode = viewer.findViewById(R.id.bwibc_disable_passcode);
            bwibcDisablePasscode.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the flag off and empties both password entries, which are the keys
                    // showAppropriateView reads, so the next check finds no passcode; commit
                    // writes synchronously before the dialog appears.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LockAppFragment.this.getActivity().getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("checkbox_use_password", false);
                    editor.putString("edittext_password", "");
                    editor.putString("edittext_password_confirm", "");
                    editor.commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(LockAppFragment.this.getActivity());
                    String msg = LockAppFragment.this.getString(R.string.we_have_turned_off_your_passcode);
                    builder.setMessage(msg).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // Swaps the holders directly instead of calling showAppropriateView; the
                    // result is the same, because the flag was just cleared.
                    mLlHolderNoPasswordSet.setVisibility(View.VISIBLE);
                    mLlHolderPasswordSet.setVisibility(View.GONE);
                }
            });

            mMoPubMediumView = viewer.findViewById(R.id.adview);
            // Ads are hidden only for subscribers whose stored premium type is not "free",
            // ignoring case; a subscriber whose type is "FREE" takes the else branch and still
            // gets ads.
            if(WapoApplication.isUserSubscribed(getActivity()) && !PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")){
                mVgBannerAdHolder = viewer.findViewById(R.id.adviewholder);
                mVgBannerAdHolder.setVisibility(View.GONE);

                mMoPubMediumView.setVisibility(View.GONE);
            } else {
                mVgBannerAdHolder = viewer.findViewById(R.id.adviewholder);
                // The shared banner is detached from any earlier parent first, because a view can
                // have only one parent and addView throws if it already has one; the holder is
                // then hidden, so the banner is attached but not shown.
                if(WapoApplication.getMoPubViewSingleton() != null) {
                    WapoApplication.removeMoPubViewSingletonFromParent();
                    mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                    mVgBannerAdHolder.setVisibility(View.GONE);
                }

                // The medium ad gets its unit id and loads only when the remote config flag
                // medium_ads_enabled is true; otherwise the view is hidden.
                if(WapoApplication.gFirebaseRemoteConfig.getBoolean("medium_ads_enabled")) {
                    mMoPubMediumView.setAdUnitId(WapoApplication.gMopPubAdUnitId_Medium);
                    mMoPubMediumView.loadAd();
                } else {
                    mMoPubMediumView.setVisibility(View.GONE);
                }
            }
        }

        return viewer;
    }

    @Override
    public void onResume() {
        super.onResume();

        showAppropriateView();
    }

    @Override
    public void onDestroy() {
        mMoPubMediumView.destroy();

        super.onDestroy();
    }

    /**
     * Shows the password-set holder only when the use-password flag is on, the password is not
     * empty and it equals its confirmation ignoring case; for example flag on, password "Abc",
     * confirm "abc" counts as protected, but an empty password with the flag on does not. Does
     * nothing when the holders were never found.
     */
    private void showAppropriateView(){
        if(mLlHolderNoPasswordSet != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean isUsePasswordChecked = prefs.getBoolean("checkbox_use_password", false);
            boolean passwordProtected = false;

            if (isUsePasswordChecked) {
                String password = prefs.getString("edittext_password", "");
                String passwordConfirm = prefs.getString("edittext_password_confirm", "");
                if (password.length() > 0 && password.equalsIgnoreCase(passwordConfirm)) {
                    passwordProtected = true;
                }
            }

            if (passwordProtected) {
                mLlHolderNoPasswordSet.setVisibility(View.GONE);
                mLlHolderPasswordSet.setVisibility(View.VISIBLE);
            } else {
                mLlHolderNoPasswordSet.setVisibility(View.VISIBLE);
                mLlHolderPasswordSet.setVisibility(View.GONE);
            }
        }
    }
}
