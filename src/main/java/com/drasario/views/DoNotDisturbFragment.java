package com.drasario.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.GoOfflineController;
import com.drasario.models.GoOfflineModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.PrimitiveDataStorage;

/**
 * Displays a view with a large "Do Not Disturb" switch on it. Checking the
 * switch takes the user offline, unchecking it brings the user back in. The
 * switch starts checked when the user is stored as logged out.
 */
public class DoNotDisturbFragment extends Fragment implements
		OnChangeListener<GoOfflineModel>, Handler.Callback {
	@SuppressWarnings("deprecation")
	ViewGroup mVgBannerAdHolder = null;
	MoPubView 	mMoPubMediumView = null;
	
	private Handler mHandler;
	private GoOfflineModel mModel;
	private GoOfflineController mController;
	private Switch mSwitchDoNotDisturb;

	/**
	 * Creates a handler for all future outbound messages and registers a
	 * listener on the incoming data.
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Handler, model and controller are created only when attached to an activity with
    	// resources; the switch listener and handleMessage below rely on them being set.
    	if (getActivity() != null && getResources() != null) {
    		// This Handler binds to the thread running onCreate, so runnables posted from
    		// handleMessage run on that thread.
    		this.mHandler = new Handler();
    		this.mModel   = new GoOfflineModel();
    		mModel.addListener(this);
    		this.mController = new GoOfflineController(mModel, getActivity().getApplicationContext());
    		// The controller replies through a second Handler that calls back into handleMessage
    		// below, with this fragment as its callback.
    		mController.addOutboxHandler(new Handler(this));
    	}
	}

	/**
	 * Creates a view with the switch and the ad holders on it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
	    ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.do_not_disturb));

	    // Logs a view-item analytics event every time the view is created, not once per fragment.
	    final Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aDoNotDisturbView");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "DoNotDisturbView");
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
		WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        
		View viewer = inflater.inflate(R.layout.fragment_do_not_disturb,
				container, false);
		mSwitchDoNotDisturb = (Switch) viewer
				.findViewById(R.id.switch_do_not_disturb);

		if (getActivity() != null && getResources() != null) {
			/* Switch starts checked when the user is stored as logged out */
			if (PrimitiveDataStorage.getBoolean(getActivity().getApplicationContext(), "kIsLoggedOut")) {
				mSwitchDoNotDisturb.setChecked(true);
				((MainActivity) getActivity()).setDrawerDisabled(true);
			} else {
				mSwitchDoNotDisturb.setChecked(false);
				((MainActivity) getActivity()).setDrawerDisabled(false);
			}

			// The listener is attached only after the stored state is applied, so restoring the
			// initial state sends no message to the controller.
			mSwitchDoNotDisturb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// state going 'offline'
							if (isChecked) {
								mController
										.handleMessage(
												GoOfflineController.MESSAGE_GO_OFFLINE,
												null);
							}
							// the user switch states, we need to log back in
							else {
								mController
										.handleMessage(
												GoOfflineController.MESSAGE_GO_ONLINE,
												null);
							}
						}
					});
			
			mMoPubMediumView = (MoPubView)viewer.findViewById(R.id.adview);
			// Ads are hidden only when the user is subscribed and the stored premium type is not
			// "free" (case ignored); a subscriber whose type is "free" still gets ads.
			if (com.drasario.WapoApplication.isUserSubscribed(getActivity())
				&& ! PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")) {
					// this is premium/superpremium, no ads
					mVgBannerAdHolder = (ViewGroup) viewer
							.findViewById(R.id.adviewholder);
					
					mVgBannerAdHolder.setVisibility(View.GONE);
					mMoPubMediumView.setVisibility(View.GONE);
			}
			else {
				
				mVgBannerAdHolder = (ViewGroup) viewer
						.findViewById(R.id.adviewholder);
	
				if (com.drasario.WapoApplication.getMoPubViewSingleton() != null) {
					// The shared banner view is detached from its previous parent first, because a
					// View can have only one parent and addView would throw otherwise.
					com.drasario.WapoApplication.removeMoPubViewSingletonFromParent();
					mVgBannerAdHolder.addView(com.drasario.WapoApplication.getMoPubViewSingleton());
					mVgBannerAdHolder.setVisibility(View.GONE); // init to gone
				}
				
				// The medium ad loads only while the remote config flag is on; otherwise its view
				// is hidden and no ad unit is set.
				if (WapoApplication.gFirebaseRemoteConfig.getBoolean("medium_ads_enabled")) {
					mMoPubMediumView.setAdUnitId(WapoApplication.gMopPubAdUnitId_Medium);
					
			        mMoPubMediumView.loadAd();
				}
				else {
					mMoPubMediumView.setVisibility(View.GONE);
				}


			}
		}
		return viewer;
	}

	@Override
	public void onDestroy() {
        mMoPubMediumView.destroy();
        
		super.onDestroy();
	}

	/**
	 * Callback when the model changes due to an incoming message.
	 */
	public void onChange(GoOfflineModel model) {
	}

	/**
	 * Handles messages from the controller and updates the Activity on the
	 * UI thread.
	 * 
	 */
	public boolean handleMessage(Message message) {
		// true when the message was handled here
		boolean ret_val = true;

		// Every case posts its UI work to mHandler, and each runnable checks getActivity again,
		// because the fragment may be detached by the time it runs.
		switch (message.what) {
		case GoOfflineController.MESSAGE_GO_OFFLINE_STARTED:
			mHandler.post(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						((MainActivity) getActivity()).setDrawerDisabled(true);
						((ActionBarActivity) getActivity()).getSupportActionBar()
								.setDisplayShowTitleEnabled(false);
						((ActionBarActivity) getActivity()).getSupportActionBar()
								.setDisplayShowTitleEnabled(true); // toggled to refresh the title
					}
				}
			});
			break;
		case GoOfflineController.MESSAGE_GO_ONLINE_STARTED:
			mHandler.post(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						((MainActivity) getActivity()).setDrawerDisabled(false);
					}
				}
			});
			break;
		case GoOfflineController.MESSAGE_GO_OFFLINE_DONE:
			mHandler.post(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						((ActionBarActivity) getActivity()).getSupportActionBar()
								.setTitle(
										getResources().getString(
												R.string.logged_out));
						((MainActivity) getActivity()).setDrawerDisabled(true);
					}
				}
			});
			break;
		case GoOfflineController.MESSAGE_GO_ONLINE_DONE:
			mHandler.post(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						((MainActivity) getActivity()).setDrawerDisabled(false);
						((MainActivity) getActivity()).openDrawerAnimated();
					}
				}
			});
			break;
		default:
			// Unknown codes return false, reporting the message as not handled here.
			ret_val = false;
			break;
		}
		return ret_val;
	}
}
