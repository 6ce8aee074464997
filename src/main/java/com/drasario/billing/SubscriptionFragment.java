/*
 * Runs the subscription upgrade screen: it sets up Google Play in-app billing, gets the
 * subscription SKUs from SubscriptionsController, asks Play for their prices and any purchases
 * already owned, and lets the user buy a week-trial, monthly or yearly plan. Control passes
 * through a chain of callbacks. Billing setup finishes and sends the controller request 7. The
 * controller's reply, 8 or 9, carries the SKU list, and the inventory query it triggers fills in
 * the prices and calls setupWidgets. setupWidgets sends request 0 or 10, and reply 1 picks the
 * panel to show and stores kIsPremium. mPdLoading, mSkusServer and the cached prices are shared by
 * these callbacks, so each step relies on the earlier ones having run.
 */
package com.drasario.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.SubscriptionsController;
import com.drasario.models.OnChangeListener;
import com.drasario.models.SubscriptionSKUModel;
import com.drasario.models.SubscriptionSKUsModel;
import com.drasario.models.SubscriptionsModel;
import com.drasario.utils.IabHelper;
import com.drasario.utils.IabResult;
import com.drasario.utils.Inventory;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.Purchase;
import com.drasario.utils.SkuDetails;
import com.drasario.views.MainActivity;
import com.drasario.views.TextBoxCustom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import moe.banana.support.ToastCompat;

/**
 * Acts as the button listener, as the model listener and as the callback of the controller's
 * outbox Handler, so replies from SubscriptionsController arrive in handleMessage below.
 */
public class SubscriptionFragment extends Fragment implements View.OnClickListener, OnChangeListener<SubscriptionsModel>,Handler.Callback {
	static final String TAG = "SubscriptionsFragment";
	/**
	 * Created in onCreateView on the thread that builds the view; every outbox reply does its work
	 * through a Runnable posted here, so views are touched on that thread's looper.
	 */
	private Handler mHandler;
	/**
	 * Each title button and its matching price button go through the same branch in onClick, so
	 * tapping either starts the same purchase.
	 */
	private Button mBtnSubscribeMonthlyTitle;
	private Button mBtnSubscribeYearlyTitle;
	private Button mBtnSubscribeWeekTrialTitle;

	private Button mBtnSubscribeYearly;
	private Button mBtnSubscribeWeekTrial;
	private Button mBtnSubscribeMonthly;
	private Button mBtnEditSubscriptions;
	
	private TextView mTvExistingSubscription;
	private TextView mTvDisclaimer;
	private TextBoxCustom mTbcWhatDoYouGet;
	private TextBoxCustom mTbcExtraFeatures;
	private TextView mTvSubsNotAvail;
	private ScrollView mLlSubsAvailHolder;
	private LinearLayout mLlSubscriptionsHolder;
	private SubscriptionsModel mModel;
	/**
	 * Takes numbered requests through handleMessage(int[, String]) and answers through the outbox
	 * Handler registered in onCreateView.
	 */
	private SubscriptionsController mController;
	/**
	 * Holds at most one loading dialog; each new show overwrites the reference, and every dismiss
	 * path also sets it to null so a later check does not dismiss a dialog twice.
	 */
	private ProgressDialog mPdLoading;
	private ActionBar mActionBar;
	/**
	 * Stays null until outbox message 8 or 9 arrives; onClick, setupWidgets and the inventory
	 * listener all iterate it, so they assume one of those messages came first.
	 */
	private SubscriptionSKUsModel mSkusServer;

	// Google Play related
	public IabHelper mIabHelper;
	/**
	 * ISO currency code reported by Play for the last SKU whose details were found; the yearly
	 * lookup runs after the monthly one, so it wins when both exist.
	 */
	private String mCurrency = "";
	/**
	 * -1 marks a price not yet read from Play; analytics that need a price are skipped while
	 * either field is still -1.
	 */
	private double mMonthlyPrice = -1;
	private double mYearlyPrice = -1;

	/**
	 * Read from the launching Intent's "UpgradeCode" extra; when non-empty, setupWidgets sends
	 * request 10 with it in place of the plain status request 0.
	 */
	private String mUpgradeCode = "";

	/**
	 * Root view returned by onCreateView and handed to setupWidgets once the inventory query
	 * completes.
	 */
	private View mViewer;
	
	/**
	 * Inflates either the full upgrade layout or a not-available layout, and logs a Firebase
	 * VIEW_ITEM event that says which one. In the full case it also wires the model and controller
	 * and starts billing setup. Nothing is loaded here beyond that: prices and widgets are filled
	 * in later by callbacks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Without an activity or resources, only the not-available layout is inflated, and none of
		// the fields used by the callbacks are set.
		if (getActivity() == null || getResources() == null) {
			mViewer = inflater.inflate(R.layout.fragment_subscriptionsnotavail, container,
					false);
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aSubscriptionsNotAvailView");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SubscriptionsNotAvailView");
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
			WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		}else{
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aSubscriptionsView");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SubscriptionsView");
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
			WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

			mViewer = inflater.inflate(R.layout.fragment_subscription, container,
					false);

			mTvSubsNotAvail = (TextView) mViewer
					.findViewById(R.id.subs_not_avail);
			mLlSubsAvailHolder = (ScrollView) mViewer
					.findViewById(R.id.subs_avail_holder);

			// The fragment listens to the model, and the controller gets an outbox Handler
			// wrapping this fragment, so its replies reach handleMessage(Message).
			mModel = new SubscriptionsModel();
			mModel.addListener(this);

			mController = new SubscriptionsController(mModel, getActivity().getApplicationContext());
			mController.addOutboxHandler(new Handler(this));

			mHandler = new Handler();

			// Both codes default to "" when the extra is missing, so the later length checks treat
			// "absent" and "empty" the same way.
			Bundle extras = getActivity().getIntent().getExtras();
			String offerCode = "";
			if (extras != null) {
				offerCode = extras.getString("OfferCode", "");
				mUpgradeCode = extras.getString("UpgradeCode", "");

				if (offerCode.length() > 0) {
					Log.i(WapoApplication.getTag(),
							"Offer code was passed in: " + offerCode);
				}

				if (mUpgradeCode.length() > 0) {
					Log.i(WapoApplication.getTag(),
							"Upgrade code was passed in:  " + offerCode);
				}

			}

			// The helper is built with the application context and the key string held by
			// WapoApplication; setup starts a few lines below.
			mIabHelper = new IabHelper(getActivity().getApplicationContext(),
					WapoApplication.bsixtyfourfin);
			
			// An exact class comparison: only MainActivity itself takes the first branch, and any
			// other host is cast to SubscriptionsActivity. Either way the host stores the same
			// helper instance in mParentIabHelper.
			if (getActivity().getClass() == MainActivity.class) {
				MainActivity activity = (MainActivity) getActivity();
				activity.mParentIabHelper = mIabHelper;
			} else {
				SubscriptionsActivity activity = (SubscriptionsActivity) getActivity();
				activity.mParentIabHelper = mIabHelper;
				
				// Only the SubscriptionsActivity host shows the layout's toolbar and installs it
				// as the support action bar, titled with the upgrade string and showing an up
				// arrow.
				Toolbar toolbar1 = (Toolbar) mViewer
						.findViewById(R.id.toolbar);
				toolbar1.setVisibility(View.VISIBLE);
				if (toolbar1 != null) {
					((ActionBarActivity) getActivity())
							.setSupportActionBar(toolbar1);
					mActionBar = ((ActionBarActivity) getActivity())
							.getSupportActionBar();

					mActionBar.setHomeButtonEnabled(true);
					mActionBar.setDisplayHomeAsUpEnabled(true);

					mActionBar.setTitle(getActivity().getResources().getString(R.string.upgrade));
					mActionBar.setDisplayUseLogoEnabled(false);

				}
			}
			

			// Keeps the billing helper's own debug output switched off.
			mIabHelper.enableDebugLogging(false);

			// Copied into a final local so the anonymous setup listener below can read it.
			final String offerCodeFinal = offerCode;

			// Setup finishes asynchronously. Loading starts only inside this callback, so no SKU
			// request is sent to the controller until billing is ready.
			mIabHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							// Setup may finish after the fragment has detached; with no activity
							// the result is ignored.
							if (getActivity() != null) {

								// On failure the subscription panel is swapped for the
								// not-available text and loading stops here.
								if (!result.isSuccess()) {
									// Oh noes, there was a problem.

									Log.e(WapoApplication.getTag(),
											"Problem setting up in-app billing: "
													+ result);

									mLlSubsAvailHolder.setVisibility(View.GONE);
									mTvSubsNotAvail.setVisibility(View.VISIBLE);

									return;
								} else {
									mLlSubsAvailHolder
											.setVisibility(View.VISIBLE);
									mTvSubsNotAvail.setVisibility(View.GONE);

								}

								// Have we been disposed of in the meantime? If
								// so, quit.
								if (mIabHelper == null)
									return;

								// Falls back to an empty package name if the lookup throws, so
								// request 7 is still sent.
								String packageName = "";

								try {
									packageName = getActivity()
											.getPackageName();
								} catch (Exception e) {
									Log.e(WapoApplication.getTag(),
											"Couldn't get package name in SubscriptionFragment");
								}

								// This dialog stays up until the inventory listener dismisses it.
								mPdLoading = ProgressDialog.show(
										getActivity(),
										"",
										getActivity()
												.getApplicationContext()
												.getResources()
												.getString(
														R.string.loading),
										true, true);

								// Request 7 carries "offerCode|packageName"; with no offer code
								// the string starts with "|" followed by the package name.
								mController
										.handleMessage(
												7,
												offerCodeFinal + "|" + packageName);

							}
						}
					});

		}

		return mViewer;
	}


	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Reports this screen to the shared application hooks under the label "SubscriptionsActivity",
	 * paired with onPause below.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		WapoApplication.globalOnResume(getActivity().getApplicationContext(), "SubscriptionsActivity");
	}
	
	@Override
	public void onPause() {
		super.onPause();

		WapoApplication.globalOnPause(getActivity().getApplicationContext(), "SubscriptionsActivity");

	}

	/**
	 * Binds every widget, fills the price texts from stored strings, then starts the status
	 * request (0) or the free-upgrade request (10). Called from the inventory listener only after
	 * mSkusServer is set and the prices have been saved, and it reads mSkusServer for the promo
	 * text. The experiment code in that listener writes to mBtnSubscribeYearlyTitle and
	 * mTvDisclaimer, so it has to run after this method.
	 */
	private void setupWidgets(View viewer) {
		
		
		mTbcWhatDoYouGet = (TextBoxCustom) viewer
				.findViewById(R.id.tbc_what_do_you_get);
		
		mTbcExtraFeatures = (TextBoxCustom) viewer
				.findViewById(R.id.tbc_extra_features);
		
		// The Remote Config value is inserted into the extra-features text; which string template
		// is used depends on whether this is a Wapo build.
		String loadMoreNumber = WapoApplication.gFirebaseRemoteConfig.getString("load_more_number");
		
		if (WapoApplication.isWapoBuild(WapoApplication.gApplicationContext)){
			mTbcExtraFeatures.setTextBody(
					getActivity().getString(R.string.save_photos_and_videos_10_profile_photos_lock_face, loadMoreNumber));

		}else{
			mTbcExtraFeatures.setTextBody(getActivity().getString(R.string.save_photos_and_videos_10_profile_photos_lock_face_wapa, loadMoreNumber));

		}
		
		mBtnSubscribeWeekTrialTitle = (Button) viewer
				.findViewById(R.id.btn_subscribe_one_week_trial_title);
		mBtnSubscribeWeekTrialTitle.setOnClickListener(this);
		
		mBtnSubscribeMonthlyTitle = (Button) viewer
				.findViewById(R.id.btn_subscribe_monthly_title);
		mBtnSubscribeMonthlyTitle.setOnClickListener(this);
		
		mBtnSubscribeYearlyTitle = (Button) viewer
				.findViewById(R.id.btn_subscribe_yearly_title);
		mBtnSubscribeYearlyTitle.setOnClickListener(this);

		mBtnSubscribeWeekTrial = (Button) viewer
				.findViewById(R.id.btn_subscribe_one_week_trial);
		mBtnSubscribeWeekTrial.setOnClickListener(this);
		
		mBtnSubscribeMonthly = (Button) viewer
				.findViewById(R.id.btn_subscribe_monthly);
		mBtnSubscribeMonthly.setOnClickListener(this);

		mBtnSubscribeYearly = (Button) viewer
				.findViewById(R.id.btn_subscribe_yearly);
		mBtnSubscribeYearly.setOnClickListener(this);

		mBtnEditSubscriptions = (Button) viewer
				.findViewById(R.id.btn_manage_subscriptions);
		
		mBtnEditSubscriptions.setOnClickListener(this);

		mTvExistingSubscription = (TextView) viewer
				.findViewById(R.id.tv_existing_subscription);
		
		mLlSubscriptionsHolder = (LinearLayout) viewer
				.findViewById(R.id.subscriptions_holder);

		// The monthly price saved by the inventory listener is formatted into the HTML body, then
		// passed through appify and Html.fromHtml.
		CharSequence whatDoYouGetBodyStyled = Html
				.fromHtml(WapoApplication
						.appify(getActivity(),
								getString(
										R.string.upgrade_to_wapo_x_from_only_and_get_loads_of_ext,
										PrimitiveDataStorage
												.getString(
														getActivity(),
														"kMonthlyIabPrice"))));

		// Fill in values
		mBtnSubscribeMonthly
				.setText(PrimitiveDataStorage
						.getString(getActivity(),
								"kMonthlyIabPrice")
						.length() == 0 ? "ERROR"
						: PrimitiveDataStorage
								.getString(
										getActivity(),
										"kMonthlyIabPrice"));

		// Both price buttons show the stored Play price string; if nothing was ever stored for a
		// plan its button reads "ERROR".
		mBtnSubscribeYearly
				.setText(PrimitiveDataStorage
						.getString(getActivity(),
								"kYearlyIabPrice")
						.length() == 0 ? "ERROR"
						: PrimitiveDataStorage
								.getString(
										getActivity(),
										"kYearlyIabPrice"));

		mTbcWhatDoYouGet.setTextBody(whatDoYouGetBodyStyled);

		// With no upgrade code, request 0 asks for the current subscription state. Otherwise
		// request 10 submits the code. Either way the dialog shown here stays up until reply 1, 2,
		// 11 or 12 arrives.
		if (mUpgradeCode.length() == 0) {
			mPdLoading = ProgressDialog.show(
					getActivity(),
					"",
					getActivity()
							.getApplicationContext()
							.getResources()
							.getString(R.string.aan),
					true, true);

			mController
					.handleMessage(0);
		} else {
			mPdLoading = ProgressDialog.show(
					getActivity(),
					"",
					getActivity()
							.getApplicationContext()
							.getResources()
							.getString(
									R.string.applying_free_upgrade),
					true, true);

			mController
					.handleMessage(
							10,
							mUpgradeCode);
		}

		// The light typeface is loaded from the app's assets and applied to the
		// existing-subscription text and the disclaimer.
		String font_type = "Roboto-Light.ttf";
		Typeface tfThin = Typeface.createFromAsset(getActivity().getAssets(),
				font_type);

		TextView mTvExistingSubscriptionsText = (TextView) viewer
				.findViewById(R.id.tv_existing_subscription);
		
		mTvDisclaimer = (TextView) viewer
				.findViewById(R.id.tb_disclaimer);
		
		mTvExistingSubscriptionsText.setTypeface(tfThin);


		mTvDisclaimer.setTypeface(tfThin);



		// A non-empty promo text from the SKU model is shown once, in a dismissable alert, each
		// time widgets are set up.
		if (mSkusServer.getPromoText() != null
				&& mSkusServer.getPromoText().length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(mSkusServer.getPromoText())
					.setNegativeButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}



	/**
	 * Starts the Play purchase flow for the tapped plan, or opens the store page for the manage
	 * button. The monthly and yearly SKUs come from mSkusServer; the week-trial SKU is a
	 * controller constant that depends on the build.
	 */
	@Override
	public void onClick(View v) {

		SubscriptionSKUModel skuWapxMonthlyServer = null;
		SubscriptionSKUModel skuWapxYearlyServer = null;

		// Picks the live SKU for each duration; if several live entries share a duration, the last
		// one in the list wins.
		for (SubscriptionSKUModel skuServer : mSkusServer
				.getSubscriptionSKUs()) {
			if (skuServer.getDurationType().equalsIgnoreCase(
					"monthly")
					&& skuServer.getIsLive() == true) {
				skuWapxMonthlyServer = skuServer;
			}

			if (skuServer.getDurationType().equalsIgnoreCase(
					"yearly")
					&& skuServer.getIsLive() == true) {
				skuWapxYearlyServer = skuServer;
			}
		}

		String itemName = "";
		String sku = "";
		// Every purchase flow from this screen uses request code 10002 and an empty developer
		// payload.
		int arbitraryRequestCode = 10002;
		String payLoad = "";

		if (v == mBtnSubscribeYearly || v == mBtnSubscribeYearlyTitle) {

			// When subscriptions are not supported, a Crashlytics log line is written and the
			// host's dialog 3 is shown in place of the purchase flow.
			if (mIabHelper.subscriptionsSupported()) {

				itemName = WapoApplication.appify(getActivity(),
						getActivity()
								.getApplicationContext()
								.getResources()
								.getString(R.string.aat));

				sku = skuWapxYearlyServer.getSku();

				Log.i(TAG, "buying: " + itemName + " sku: " + sku);

				// BEGIN_CHECKOUT and the Answers checkout event are sent only once the yearly
				// price is known, using the currency last read from Play.
				if (mYearlyPrice != -1) {
					Bundle bundle = new Bundle();
					bundle.putDouble(
							FirebaseAnalytics.Param.VALUE,
							mYearlyPrice);
					bundle.putString(
							FirebaseAnalytics.Param.CURRENCY,
							mCurrency);
					WapoApplication.gFirebaseAnalytics
							.logEvent(
									FirebaseAnalytics.Event.BEGIN_CHECKOUT,
									bundle);

					Answers.getInstance()
							.logStartCheckout(
									new StartCheckoutEvent()
											.putTotalPrice(BigDecimal
													.valueOf(mYearlyPrice))
											.putCurrency(Currency
													.getInstance(mCurrency)));
				}

				// The result comes back through mPurchaseFinishedListener.
				mIabHelper
						.launchPurchaseFlow(getActivity(),
								sku,
								"subs",
								arbitraryRequestCode,
								mPurchaseFinishedListener, payLoad);

			} else {
				String exceptionString = new String(
						"Subscriptions not supported: 2");
				Crashlytics.getInstance().core.log(exceptionString);
				getActivity().showDialog(3);
			}

		} else if (v == mBtnSubscribeMonthly
				|| v == mBtnSubscribeMonthlyTitle) {

			if (mIabHelper.subscriptionsSupported()) {

				itemName = WapoApplication.appify(getActivity(),
						getActivity()
								.getApplicationContext()
								.getResources()
								.getString(R.string.aau));

				sku = skuWapxMonthlyServer.getSku();

				Log.i(TAG, "buying: " + itemName + " sku: " + sku);

				if (mMonthlyPrice != -1) {
					Bundle bundle = new Bundle();
					bundle.putDouble(
							FirebaseAnalytics.Param.VALUE,
							mMonthlyPrice);
					bundle.putString(
							FirebaseAnalytics.Param.CURRENCY,
							mCurrency);
					WapoApplication.gFirebaseAnalytics
							.logEvent(
									FirebaseAnalytics.Event.BEGIN_CHECKOUT,
									bundle);

					Answers.getInstance()
							.logStartCheckout(
									new StartCheckoutEvent()
											.putTotalPrice(BigDecimal
													.valueOf(mMonthlyPrice))
											.putCurrency(Currency
													.getInstance(mCurrency)));
				}

				mIabHelper
						.launchPurchaseFlow(getActivity(),
								sku,
								"subs",
								arbitraryRequestCode,
								mPurchaseFinishedListener, payLoad);

			} else {
				String exceptionString = new String(
						"Subscriptions not supported: 2");
				Crashlytics.getInstance().core.log(exceptionString);
				getActivity().showDialog(3);
			}

		} else if (v == mBtnSubscribeWeekTrial
				|| v == mBtnSubscribeWeekTrialTitle) {
			// Week trial offer; the SKU depends on the build.

			if (mIabHelper.subscriptionsSupported()) {

				// This item name is used only in the log line for the trial purchase.
				itemName = WapoApplication.appify(getActivity(),
						getActivity()
								.getApplicationContext()
								.getResources()
								.getString(R.string.aau));

				// The build checks run in order and the first match picks the trial SKU. A build
				// that matches none of the four gets the "3" log line and dialog 3, and no
				// purchase starts.
				if (WapoApplication
						.isWapoOriginalBuild(getActivity())) {

					sku = SubscriptionsController.PRODUCT_WAPO_WEEK_TRIAL_THEN_MONTHLY_299;

					Log.i(TAG, "buying: " + itemName + " sku: " + sku);

					mIabHelper
							.launchPurchaseFlow(getActivity(),
									sku,
									"subs",
									arbitraryRequestCode,
									mPurchaseFinishedListener,
									payLoad);

				} else if (WapoApplication
						.isWapaOriginalBuild(getActivity())) {

					sku = SubscriptionsController.PRODUCT_WAPA_WEEK_TRIAL_THEN_MONTHLY_299;

					Log.i(TAG, "buying: " + itemName + " sku: " + sku);

					mIabHelper
							.launchPurchaseFlow(getActivity(),
									sku,
									"subs",
									arbitraryRequestCode,
									mPurchaseFinishedListener,
									payLoad);

				} else if (WapoApplication
						.isWapoSABuild(getActivity())) {

					sku = SubscriptionsController.PRODUCT_WAPOSA_WEEK_TRIAL_THEN_MONTHLY_99;

					Log.i(TAG, "buying: " + itemName + " sku: " + sku);

					mIabHelper
							.launchPurchaseFlow(getActivity(),
									sku,
									"subs",
									arbitraryRequestCode,
									mPurchaseFinishedListener,
									payLoad);

				} else if (WapoApplication
						.isWapaSABuild(getActivity())) {

					sku = SubscriptionsController.PRODUCT_WAPASA_WEEK_TRIAL_THEN_MONTHLY_99;

					Log.i(TAG, "buying: " + itemName + " sku: " + sku);

					mIabHelper
							.launchPurchaseFlow(getActivity(),
									sku,
									"subs",
									arbitraryRequestCode,
									mPurchaseFinishedListener,
									payLoad);

				} else {
					String exceptionString = new String(
							"Subscriptions not supported: 3");
					Crashlytics.getInstance().core.log(exceptionString);
					getActivity().showDialog(3);
				}

			} else {
				String exceptionString = new String(
						"Subscriptions not supported: 4");
				Crashlytics.getInstance().core.log(exceptionString);
				getActivity().showDialog(3);
			}

		} else if (v == mBtnEditSubscriptions) {
			editSubscriptions();
		}
	}

	private void editSubscriptions() {

		String packageName = getActivity().getPackageName();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=" + packageName));
		startActivity(i);

	}


	// Listener that's called when we finish querying the items and
	// subscriptions we own
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		// Runs when the inventory query started by outbox message 8 or 9 completes. It first
		// dismisses the loading dialog, then caches the Play price strings and amounts, builds the
		// widgets, applies the pricing experiment, and sends each owned subscription to the
		// controller for validation. If the query fails, only the error is logged, so the widgets
		// are never set up.
		public void onQueryInventoryFinished(IabResult result,
		Inventory inventory) {
			if (mPdLoading != null) {
				if (mPdLoading.isShowing()) {
					mPdLoading.dismiss();
				}

				mPdLoading = null;
			}


			// A null helper means billing was torn down while the query ran, so the result is
			// dropped.
			if (mIabHelper != null) {
				if (result.isFailure()) {
					Log.e(WapoApplication.getTag(),
							"Failed to query inventory: " + result);
				} else {

					// Find the live monthly and yearly SKUs
					SubscriptionSKUModel skuWapxMonthlyServer = null;
					SubscriptionSKUModel skuWapxYearlyServer = null;

					for (SubscriptionSKUModel skuServer : mSkusServer
							.getSubscriptionSKUs()) {
						if (skuServer.getDurationType()
								.equalsIgnoreCase(
										"monthly")
								&& skuServer.getIsLive() == true) {
							skuWapxMonthlyServer = skuServer;
						}

						if (skuServer.getDurationType()
								.equalsIgnoreCase(
										"yearly")
								&& skuServer.getIsLive() == true) {
							skuWapxYearlyServer = skuServer;
						}
					}

					// Play details are looked up by the server's live SKU ids; a SKU Play does not
					// know returns null and leaves that plan's cached price unchanged.
					SkuDetails skuDetailsWapxMonthlyGooglePlay = inventory
							.getSkuDetails(skuWapxMonthlyServer.getSku());
					SkuDetails skuDetailsWapxYearlyGooglePlay = inventory
							.getSkuDetails(skuWapxYearlyServer.getSku());

					if (skuDetailsWapxMonthlyGooglePlay != null) {
						PrimitiveDataStorage
								.saveString(
										WapoApplication.gApplicationContext,
										"kMonthlyIabPrice",
										skuDetailsWapxMonthlyGooglePlay
												.getPrice());

						// Both the display string, saved for setupWidgets, and the numeric amount
						// plus currency, used for analytics, come from the same SkuDetails.
						mCurrency = skuDetailsWapxMonthlyGooglePlay
								.getCurrencyCode();

						mMonthlyPrice = skuDetailsWapxMonthlyGooglePlay
								.getPriceAmount();
					}
					if (skuDetailsWapxYearlyGooglePlay != null) {

						PrimitiveDataStorage
								.saveString(
										WapoApplication.gApplicationContext,
										"kYearlyIabPrice",
										skuDetailsWapxYearlyGooglePlay
												.getPrice());

						mCurrency = skuDetailsWapxYearlyGooglePlay
								.getCurrencyCode();

						mYearlyPrice = skuDetailsWapxYearlyGooglePlay
								.getPriceAmount();
					}

					// Must come after the prices are saved above, because setupWidgets reads them
					// from PrimitiveDataStorage.
					setupWidgets(mViewer);

					// The experiment text is applied only when both prices are known. Only the two
					// recognised variants set the Firebase user property; any other value falls
					// back to the plain title and disclaimer and logs an error.
					if (mMonthlyPrice != -1 && mYearlyPrice != -1) {
						String variation = FirebaseRemoteConfig.getInstance()
								.getString("experiment_upgradeview_year_is_cheaper_variation");

						if (variation
								.equalsIgnoreCase("variantWith")) {

							// Show how much cheaper the yearly subscription is
							double percentageCheaperValue = (100 - ((mYearlyPrice / ((mMonthlyPrice*12)))*100));
							// The yearly price is compared with twelve monthly payments. For
							// example, monthly 2.99 and yearly 19.99 give 100 - (19.99 / 35.88 *
							// 100) ≈ 44.29, and the int cast truncates that to 44.
							String percentageCheaper = getString(R.string.percentage_cheaper, Integer.toString((int) percentageCheaperValue));
							String oneYearPercentageCheaper = getString(R.string.one_year) + " - " + percentageCheaper;
							
							mBtnSubscribeYearlyTitle.setText(oneYearPercentageCheaper);
							
							mTvDisclaimer.setText(getString(R.string.percentage_cheaper_terms, Integer.toString((int)percentageCheaperValue)) + "\n\n" + getString(R.string.adp));

							WapoApplication.gFirebaseAnalytics
									.setUserProperty(
											"Exp_UpgradeView_ChprMsg",
											variation);

						} else if (variation
								.equalsIgnoreCase("variantWithout")) {
							// Without the cheaper message, the yearly title and disclaimer get the
							// same texts as the fallback branch below.
							mBtnSubscribeYearlyTitle.setText(getString(R.string.one_month));
							
							mTvDisclaimer.setText(getString(R.string.adp));
							
							WapoApplication.gFirebaseAnalytics
									.setUserProperty(
											"Exp_UpgradeView_ChprMsg",
											variation);

						} else {
							mBtnSubscribeYearlyTitle.setText(getString(R.string.one_month));
							mTvDisclaimer.setText(getString(R.string.adp));
							
							Log.e(WapoApplication.getTag(),"Something wrong with experiment setup. Experiment not recognised: "+ variation);

						}

					}

					// Validate every subscription we already own
					for (SubscriptionSKUModel skuServer : mSkusServer
							.getSubscriptionSKUs()) {

						// Every SKU in the server list that Play reports as owned is sent for
						// validation, not only the live monthly and yearly ones.
						Purchase purchaseWapx = inventory
								.getPurchase(skuServer.getSku());

						if (purchaseWapx != null) {

							// Request 4 carries "sku|orderId|token"; the success path of
							// mPurchaseFinishedListener builds the same string for a new purchase.
							mController
									.handleMessage(
											4,
											purchaseWapx.getSku()
													+ "|"
													+ purchaseWapx
															.getOrderId()
													+ "|"
													+ purchaseWapx
															.getToken());

						}

					}

				}

				return;

			}
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Handles the end of a purchase flow started in onClick. A failure shows a toast and
		// reloads the state with request 0. A success logs analytics, shows a toast and sends
		// request 4 to validate the purchase.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mIabHelper != null) {
				if (result.isFailure()) {
					Log.i(TAG, "Error purchasing subscription");

					// Failure
					ToastCompat
							.makeText(
									getActivity(),
									getActivity().getApplicationContext()
											.getResources()
											.getString(R.string.aap),
									Toast.LENGTH_LONG).show();

					// After a failed or cancelled purchase the status is requested again, so the
					// panel reflects whatever the controller reports.
					mPdLoading = ProgressDialog.show(
							getActivity(),
							"",
							getActivity()
									.getApplicationContext()
									.getResources()
									.getString(R.string.aan),
							true, true);

					mController
							.handleMessage(0);

				} else {

					// The pipe-separated values logged here are the same ones passed to the
					// controller in request 4 at the end of this branch.
					Log.i(TAG, "Purchase successful: "
							+ purchase.getSku() + "|"
							+ purchase.getOrderId() + "|"
							+ purchase.getToken());

					// Send Analytics
					if (purchase.getSku().contains("month")
							&& mMonthlyPrice != -1) {
						// The plan is inferred from the SKU text: one that contains "month" is
						// logged with the monthly price, one that contains "year" with the yearly
						// price, and one containing both is logged twice. Nothing is logged while
						// the matching price is still -1.
						Answers.getInstance().logPurchase(
								new PurchaseEvent()
										.putItemPrice(
												BigDecimal
														.valueOf(mMonthlyPrice))
										.putCurrency(
												Currency.getInstance(mCurrency))
										.putItemId(purchase.getSku())
										.putSuccess(true));

						Bundle bundle = new Bundle();
						bundle.putDouble(
								FirebaseAnalytics.Param.VALUE,
								mMonthlyPrice);
						bundle.putString(
								FirebaseAnalytics.Param.CURRENCY,
								mCurrency);
						WapoApplication.gFirebaseAnalytics
								.logEvent(
										"ecommerce_purchase",
										bundle);
					}

					if (purchase.getSku().contains("year")
							&& mYearlyPrice != -1) {
						Answers.getInstance().logPurchase(
								new PurchaseEvent()
										.putItemPrice(
												BigDecimal
														.valueOf(mYearlyPrice))
										.putCurrency(
												Currency.getInstance(mCurrency))
										.putItemId(purchase.getSku())
										.putSuccess(true));

						Bundle bundle = new Bundle();
						bundle.putDouble(
								FirebaseAnalytics.Param.VALUE,
								mYearlyPrice);
						bundle.putString(
								FirebaseAnalytics.Param.CURRENCY,
								mCurrency);
						WapoApplication.gFirebaseAnalytics
								.logEvent(
										"ecommerce_purchase",
										bundle);
					}
					// Notify user of success so will know what it's for.
					ToastCompat
							.makeText(
									getActivity(),
									getActivity().getApplicationContext()
											.getResources()
											.getString(R.string.aao),
									Toast.LENGTH_LONG).show();

					// Validate
					mController
							.handleMessage(4,
									purchase.getSku() + "|"
											+ purchase.getOrderId() + "|"
											+ purchase.getToken());

				}
			}
		}
	};

	/**
	 * Receives the controller's outbox messages and returns true for the codes it knows (1, 2, 5,
	 * 6, 8, 9, 11, 12). Each handled code posts its UI work to mHandler, and each Runnable first
	 * checks that the fragment still has an activity. Unknown codes return false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;

		switch (msg.what) {

		// msg.obj is the subscription type string decided by the controller.
		case 1: {

			final String type = (String)msg.obj;

			// The string is captured in a final local before posting, so the Runnable does not
			// depend on msg after this method returns.
			mHandler.post(new Runnable() {
				@Override
				public void run() {


					if (mPdLoading != null) {
						if (mPdLoading.isShowing()) {
							mPdLoading.dismiss();
						}

						mPdLoading = null;
					}

					if (getActivity() == null
							|| getActivity().getResources() == null) {

						return;
					}

					// Types "legacy", "monthly", "yearly" and "free" hide the offer and mark the
					// user premium. Any other value, compared ignoring case, shows the offers
					// again and clears the flag.
					if (type.equalsIgnoreCase("legacy")) {

						mTbcWhatDoYouGet.setVisibility(View.GONE);
						mTbcExtraFeatures.setVisibility(View.GONE);
						mBtnEditSubscriptions.setVisibility(View.GONE);

						mTvExistingSubscription
								.setText(getActivity()
										.getApplicationContext()
										.getResources()
										.getString(
												R.string.aaw));
						mLlSubscriptionsHolder.setVisibility(View.GONE);

						// kIsPremium is written on every reply 1, so the stored flag follows the
						// latest state the controller reports.
						PrimitiveDataStorage
								.saveBoolean(getActivity()
										.getApplicationContext(),
										"kIsPremium", true);

					} else if (type.equalsIgnoreCase("monthly")) {

						mTbcWhatDoYouGet.setVisibility(View.GONE);
						mTbcExtraFeatures.setVisibility(View.GONE);

						mBtnEditSubscriptions.setVisibility(View.VISIBLE);
						mTvExistingSubscription
								.setText(getActivity()
										.getApplicationContext()
										.getResources()
										.getString(
												R.string.aax));
						mLlSubscriptionsHolder.setVisibility(View.GONE);

						PrimitiveDataStorage
								.saveBoolean(getActivity()
										.getApplicationContext(),
										"kIsPremium", true);

					} else if (type.equalsIgnoreCase("yearly")) {

						mTbcWhatDoYouGet.setVisibility(View.GONE);
						mTbcExtraFeatures.setVisibility(View.GONE);

						mBtnEditSubscriptions.setVisibility(View.VISIBLE);
						mTvExistingSubscription
								.setText(getActivity()
										.getApplicationContext()
										.getResources()
										.getString(
												R.string.aay));
						mLlSubscriptionsHolder.setVisibility(View.GONE);

						PrimitiveDataStorage
								.saveBoolean(getActivity()
										.getApplicationContext(),
										"kIsPremium", true);

					} else if (type.equalsIgnoreCase("free")) {

						mTbcWhatDoYouGet.setVisibility(View.GONE);
						mTbcExtraFeatures.setVisibility(View.GONE);

						mBtnEditSubscriptions.setVisibility(View.GONE);
						mTvExistingSubscription
								.setText(Html
										.fromHtml(getActivity()
												.getApplicationContext()
												.getResources()
												.getString(
														R.string.free_subscription_explanation)));
						mLlSubscriptionsHolder.setVisibility(View.GONE);

						PrimitiveDataStorage
								.saveBoolean(getActivity()
										.getApplicationContext(),
										"kIsPremium", true);

					} else {

						// A non-subscriber sees the benefit boxes and the purchase buttons again,
						// and the manage button is hidden.
						mTbcWhatDoYouGet.setVisibility(View.VISIBLE);
						mTbcExtraFeatures.setVisibility(View.VISIBLE);
						mBtnEditSubscriptions.setVisibility(View.GONE);

						mTvExistingSubscription
								.setText(getActivity()
										.getApplicationContext()
										.getResources()
										.getString(
												R.string.aaz));
						mLlSubscriptionsHolder
								.setVisibility(View.VISIBLE);

						PrimitiveDataStorage
								.saveBoolean(getActivity()
										.getApplicationContext(),
										"kIsPremium", false);

					}
				}

			});

			handled = true;
			break;

		}

		// Shows a centred long toast, then dismisses any loading dialog; the panel is left as it
		// was.
		case 2: {

			mHandler.post(new Runnable() {
				@Override
				public void run() {


					if (getActivity() == null
							|| getResources() == null) {

						return;
					}

					ToastCompat toast = ToastCompat
							.makeText(
									getActivity(),
									getActivity().getApplicationContext()
											.getResources()
											.getString(
													R.string.aav),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					if (mPdLoading != null) {
						if (mPdLoading.isShowing()) {
							mPdLoading.dismiss();
						}

						mPdLoading = null;
					}

				}

			});

			handled = true;
			break;

		}

		// Shows the loading dialog and asks for the subscription state again with request 0.
		case 5: {

			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (getActivity() == null
							|| getActivity().getResources() == null) {
						return;
					}

					mPdLoading = ProgressDialog
							.show(getActivity(),
									"",
									getActivity()
											.getApplicationContext()
											.getResources()
											.getString(
													R.string.aan),
									true, true);

					mController
							.handleMessage(0);

				}

			});

			handled = true;
			break;

		}

		// Same as case 5
		case 6: {

			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (getActivity() == null
							|| getActivity().getResources() == null) {
						return;
					}

					mPdLoading = ProgressDialog
							.show(getActivity(),
									"",
									getActivity()
											.getApplicationContext()
											.getResources()
											.getString(
													R.string.aan),
									true, true);

					mController
							.handleMessage(0);

				}

			});

			handled = true;
			break;

		}

		// msg.obj is the SKU model; it is stored before the post so the Runnable and later
		// callbacks read the same list.
		case 8: {

			mSkusServer = (SubscriptionSKUsModel) msg.obj;

			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (getActivity() == null
							|| getResources() == null) {

						return;
					}

					// Every SKU in the model, live or not, goes into the inventory query so owned
					// purchases of any of them can be found.
					ArrayList<String> skus = new ArrayList<String>();

					for (SubscriptionSKUModel skuServer : mSkusServer
							.getSubscriptionSKUs()) {

						skus.add(skuServer.getSku());

					}

					// Skip if another async billing operation is running.
					if (mIabHelper.mAsyncInProgress) {
						return;
					}
					// true asks the helper to fetch SKU details as well, which the inventory
					// listener needs for prices.
					mIabHelper.queryInventoryAsync(true, skus,
							mGotInventoryListener);

				}

			});

			handled = true;
			break;

		}

		// Handled exactly like 8 apart from the error log; msg.obj is still the SKU model to
		// query.
		case 9: {

			Log.e(WapoApplication.getTag(),
					"Error loading subscription SKUs from the server. Defaulting to hardcoded subscription SKUs");

			mSkusServer = (SubscriptionSKUsModel) msg.obj;

			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (getActivity() == null
							|| getResources() == null) {

						return;
					}

					ArrayList<String> skus = new ArrayList<String>();

					for (SubscriptionSKUModel skuServer : mSkusServer
							.getSubscriptionSKUs()) {

						skus.add(skuServer.getSku());

					}

					// Skip if another async billing operation is running.
					if (mIabHelper.mAsyncInProgress) {
						return;
					}
					mIabHelper.queryInventoryAsync(true, skus,
							mGotInventoryListener);

				}

			});

			handled = true;
			break;

		}
		
		// Closes the loading dialog, shows a fixed alert, then starts a fresh status request with
		// request 0.
		case 11: {

			// Hide previous message
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null
							|| getResources() == null) {
						return;
					}

					if (mPdLoading != null) {
						if (mPdLoading.isShowing()) {
							mPdLoading.dismiss();
						}

						mPdLoading = null;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage(
							getString(R.string.free_subscription_applied_error_code_used))
							.setNegativeButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

					// Show retry message
					mPdLoading = ProgressDialog
							.show(getActivity(),
									"",
									getActivity()
											.getApplicationContext()
											.getResources()
											.getString(
													R.string.aan),
									true, true);

					// The new loading dialog opens on top of the alert and is closed by the
					// controller's next reply.
					mController
							.handleMessage(0);

				}

			});

			handled = true;
			break;

		}

		// msg.obj is the error keyword returned for an upgrade code; "used" and
		// "alreadySubscribed", compared ignoring case, get their own messages passed through
		// appify, and any other value gets a general one.
		case 12: {

			final String upgradeCodeErrorResponse = (String)msg.obj;

			// Hide previous message
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null
							|| getResources() == null) {
						return;
					}

					if (mPdLoading != null) {
						if (mPdLoading.isShowing()) {
							mPdLoading.dismiss();
						}

						mPdLoading = null;
					}

					if(upgradeCodeErrorResponse.equalsIgnoreCase("used")){
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(
								WapoApplication.appify(getActivity(), getString(R.string.free_subscription_applied_error_code_used)))
								.setNegativeButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
						AlertDialog alert = builder.create();
						alert.show();
					}else if(upgradeCodeErrorResponse.equalsIgnoreCase("alreadySubscribed")){

						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(
								WapoApplication.appify(getActivity(), getString(R.string.free_subscription_error_already_subscribed)))
								.setNegativeButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
						AlertDialog alert = builder.create();
						alert.show();


					}else{

						// Covers any keyword other than the two above, including an empty string.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(
								getString(R.string.aeb))
								.setNegativeButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
						AlertDialog alert = builder.create();
						alert.show();
					}


					// Show retry message
					mPdLoading = ProgressDialog
							.show(getActivity(),
									"",
									getActivity()
											.getApplicationContext()
											.getResources()
											.getString(
													R.string.aan),
									true, true);

					// Whatever the error, the status is requested again so the panel shows the
					// current subscription.
					mController
							.handleMessage(0);

				}

			});

			handled = true;
			break;

		}
		
		}

		// False only for codes with no case here, so other outbox messages are left unhandled.
		return handled;
	}

	/**
	 * Registered on mModel in onCreateView, but the screen is driven by the controller's outbox
	 * messages, so a model change updates nothing here.
	 */
	@Override
	public void onChange(SubscriptionsModel model) {
		
	}
}
