/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments into one content
 * frame, a toolbar title, a full-screen splash advert, and MoPub banner and interstitial ads.
 * onCreate builds the drawer and sends the user to a starting screen or to account creation.
 * onResume asks MainController for ban, profile and subscription checks, then decides whether to
 * show the splash advert, lock the app or load an interstitial. The controller answers through
 * handleMessage, which may replace this activity with a banned, closed or account-creation
 * activity. selectItem switches between the drawer screens and stores the chosen code, so later
 * starts and unlocks can restore it.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.heinrichreimersoftware.materialdrawer.DrawerView;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionFragment;
import com.drasario.controllers.GuysController;
import com.drasario.controllers.LockedController;
import com.drasario.controllers.MainController;
import com.drasario.models.MainModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.IabHelper;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.Date;

/**
 * Acts as the model's listener, as the Handler.Callback for the controller's replies, and as the
 * listener of the shared MoPub interstitial.
 */
public class MainActivity extends ActionBarActivity implements OnChangeListener<MainModel>, Handler.Callback, MoPubInterstitial.InterstitialAdListener {

    /**
     * These are fixed codes passed to selectItem and stored as the last screen, not positions in
     * the drawer list, which also holds dividers. None of them is zero or below, so the checks for
     * a stored value above zero treat anything else as nothing stored.
     */
    public static final int MENU_ITEM_INDEX_UPGRADE = 1;
    public static final int MENU_ITEM_INDEX_EDIT_PROFILE = 2;
    public static final int MENU_ITEM_INDEX_LOCK_THE_APP = 3;
    public static final int MENU_ITEM_INDEX_DO_NOT_DISTURB = 4;
    public static final int MENU_ITEM_INDEX_GUYS = 5;
    public static final int MENU_ITEM_INDEX_INBOX = 6;
    public static final int MENU_ITEM_INDEX_SUPPORT = 7;
    /**
     * Action of the broadcast that removeSplashScreen sends each time it runs, whether or not a
     * splash dialog was showing.
     */
    public static final String BROADCAST_SPLASH_SCREEN_GONE = "com.drasario.splashscreengone";

    private MainController mController;
    private Handler mHandler;

    /**
     * Billing helper that is set from outside this class. onActivityResult offers results to it
     * first, and onDestroy disposes of it.
     */
    public IabHelper mParentIabHelper;

    private MainModel mModel;

    private CharSequence mTitle;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private DrawerView mDrawerView;
    private ActionBar mActionBar;

    private Dialog mSplashDialog;

    /**
     * Code of the screen now in the content frame, or -1 when none. selectItem uses it to skip
     * rebuilding when the same item is tapped again.
     */
    private int mDrawerListLastSelectedPosition = -1;
    /**
     * True while the drawer is locked closed. It also keeps the toolbar toggle from opening the
     * drawer.
     */
    private Boolean mDrawerIsDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup MoPub full-screen interstitial.
        if (WapoApplication.gInterstitial == null) {
            // The interstitial is application-wide and created only once. Each later instance
            // registers itself, so its callbacks go to the instance that loads it.
            WapoApplication.gInterstitial = new MoPubInterstitial(this, WapoApplication.gMoPubAdUnitIdentifier_FullScreen);
            WapoApplication.gInterstitial.setKeywords(WapoApplication.getMoPubKeywords(this));
        }
        WapoApplication.gInterstitial.setInterstitialAdListener(this);

        // Main-thread handler, created here on the UI thread. It defers work such as the remote
        // config fetch and the reactions to controller replies to a later pass of the message
        // loop.
        mHandler = new Handler();

        mModel = new MainModel();
        // The model reports changes through onChange, which takes no action.
        mModel.addListener(this);

        mController = new MainController(mModel, getApplicationContext());
        // Controller replies arrive on a Handler created on the main thread with this activity as
        // its callback, so handleMessage runs on the main looper.
        mController.addOutboxHandler(new Handler(this));

        setContentView(R.layout.activity_main);

        // Setup MoPub banner.
        MoPubView moPubViewSingleton = (MoPubView)findViewById(R.id.adview);
        ((LinearLayout) moPubViewSingleton.getParent()).removeView(moPubViewSingleton);
        // The banner view is first detached from its LinearLayout parent, because a view can have
        // only one parent. It is then handed to the application-wide banner setup.
        WapoApplication.initMoPubViewSingleton(moPubViewSingleton, getApplicationContext());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerView = (DrawerView) findViewById(R.id.left_drawer);

        // Fallback tint for devices below API 21, where Drawable.setTint is unavailable. MULTIPLY
        // applied to a white icon gives exactly the primary dark color, matching what setTint
        // gives on newer devices.
        PorterDuffColorFilter iconColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.primary_dark), PorterDuff.Mode.MULTIPLY);

        // Every drawer icon below is tinted the same way: setTint from API 21 on, and the shared
        // color filter before that.
        final Drawable mEditProfileIcon = getResources().getDrawable(R.drawable.ic_account_box_white_24dp);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mEditProfileIcon.setTint(getResources().getColor(R.color.primary_dark));
        }
        else {
            mEditProfileIcon.setColorFilter(iconColorFilter);
        }

        final Drawable mUpgradeIcon = getResources().getDrawable(R.drawable.ic_redeem_white_24dp);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mUpgradeIcon.setTint(getResources().getColor(R.color.primary_dark));
        }
        else {
            mUpgradeIcon.setColorFilter(iconColorFilter);
        }

        final Drawable mLockTheAppIcon = getResources().getDrawable(R.drawable.ic_screen_lock_portrait_white_24dp);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mLockTheAppIcon.setTint(getResources().getColor(R.color.primary_dark));
        }
        else {
            mLockTheAppIcon.setColorFilter(iconColorFilter);
        }

        final Drawable mLogOutIcon = getResources().getDrawable(R.drawable.ic_wapo_exit_to_app_w_24dp);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mLogOutIcon.setTint(getResources().getColor(R.color.primary_dark));
        }
        else {
            mLogOutIcon.setColorFilter(iconColorFilter);
        }

        final Drawable mGuysIcon = getResources().getDrawable(R.drawable.ic_group_white_24dp);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mGuysIcon.setTint(getResources().getColor(R.color.primary_dark));
        }
        else {
            mGuysIcon.setColorFilter(iconColorFilter);
        }

        final Drawable mInboxIcon = getResources().getDrawable(R.drawable.ic_wapo_chat_w_24dp);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mInboxIcon.setTint(getResources().getColor(R.color.primary_dark));
        }
        else {
            mInboxIcon.setColorFilter(iconColorFilter);
        }

        final Drawable mSupportIcon = getResources().getDrawable(R.drawable.ic_help_white_24dp);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mSupportIcon.setTint(getResources().getColor(R.color.primary_dark));
        }
        else {
            mSupportIcon.setColorFilter(iconColorFilter);
        }

        // Each click handler passes a fixed MENU_ITEM_INDEX code instead of the library's position
        // argument. This way the dividers added between items never shift which screen opens.
        mDrawerView
                .addItem(new DrawerItem()
                        .setImage(mUpgradeIcon)
                        .setTextPrimary(getString(R.string.upgrade))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem item, long id, int position) {
                                selectItem(MENU_ITEM_INDEX_UPGRADE);
                            }
                        }));
        mDrawerView.addDivider();

        mDrawerView
                .addItem(new DrawerItem()
                        .setImage(mEditProfileIcon)
                        .setTextPrimary(getString(R.string.edit_profile))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem item, long id, int position) {
                                selectItem(MENU_ITEM_INDEX_EDIT_PROFILE);
                            }
                        }));
        mDrawerView.addDivider();

        mDrawerView
                .addItem(new DrawerItem()
                        .setImage(mLockTheAppIcon)
                        .setTextPrimary(getString(R.string.lock_the_app))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem item, long id, int position) {
                                selectItem(MENU_ITEM_INDEX_LOCK_THE_APP);
                            }
                        }));

        mDrawerView
                .addItem(new DrawerItem()
                        .setImage(mLogOutIcon)
                        .setTextPrimary(getString(R.string.do_not_disturb))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem item, long id, int position) {
                                selectItem(MENU_ITEM_INDEX_DO_NOT_DISTURB);
                            }
                        }));
        mDrawerView.addDivider();

        // The label of the nearest-users item depends on the build variant. Its toolbar title,
        // once selected, comes from R.string.nearest in selectItem.
        String nearestText = getString(R.string.guys);
        if (WapoApplication.isWapaBuild(getApplicationContext())) {
            nearestText = getString(R.string.girls);
        }

        mDrawerView
                .addItem(new DrawerItem()
                        .setImage(mGuysIcon)
                        .setTextPrimary(nearestText)
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem item, long id, int position) {
                                selectItem(MENU_ITEM_INDEX_GUYS);
                            }
                        }));
        mDrawerView.addDivider();

        mDrawerView
                .addItem(new DrawerItem()
                        .setImage(mInboxIcon)
                        .setTextPrimary(getString(R.string.inbox))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem item, long id, int position) {
                                selectItem(MENU_ITEM_INDEX_INBOX);
                            }
                        }));
        mDrawerView.addDivider();

        mDrawerView
                .addItem(new DrawerItem()
                .setImage(mSupportIcon)
                .setTextPrimary(getString(R.string.support))
                        .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                            @Override
                            public void onClick(DrawerItem item, long id, int position) {
                                selectItem(MENU_ITEM_INDEX_SUPPORT);
                            }
                        }));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            mActionBar =  getSupportActionBar();
            // Home and up are enabled so that a tap on the toolbar's home button reaches
            // onOptionsItemSelected, where the drawer toggle handles it.
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);

            mActionBar.setTitle("");

            mActionBar.setDisplayUseLogoEnabled(false);
        }

        // The toggle ties the home button to the drawer state. On open or close it invalidates the
        // options menu, so onPrepareOptionsMenu runs again and clears or restores the action
        // items.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.no_accessibility) {

            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Picks the first screen. A signed-in account restores the stored drawer code, or Guys if
        // no code above zero is stored. Without an account, the user goes to LoginCreateActivity
        // when registration options are on and it has not been shown yet; otherwise the user lands
        // on Edit Profile.
        if(WapoApplication.getAccountId(getApplicationContext()) > 0) {
            if (PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition20170119") > 0) {
                selectItem(PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition20170119"));
            } else {
                selectItem(MENU_ITEM_INDEX_GUYS);
            }
        }
        else {
            if (WapoApplication.gShouldShowProfileRegistrationOptions == true) {
                if (WapoApplication.gHasShownLoginCreateView == false) {
                    Intent i = new Intent(getApplicationContext(), LoginCreateActivity.class);
                    startActivity(i);

                    // finish() removes this activity, so going back from account creation does not
                    // return here. onCreate still runs to its end after this call.
                    finish();
                }
                else {
                    selectItem(MENU_ITEM_INDEX_EDIT_PROFILE);
                }
            }
            else {
                selectItem(MENU_ITEM_INDEX_EDIT_PROFILE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WapoApplication.globalOnResume(getApplicationContext(), "MainActivity");

        final Context finalApplicationContext = getApplicationContext();
        // Posting the fetch delays it until onResume has returned, to a later pass of the main
        // message loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WapoApplication.fetchRemoteConfigSettings(finalApplicationContext);
            }
        });

        // The reply to this check is handled in handleMessage under MESSAGE_CHECK_IS_BANNED_DONE.
        mController.handleMessage(MainController.MESSAGE_CHECK_IS_BANNED);

        if (WapoApplication.getAccountId(getApplicationContext()) > 0 && WapoApplication.isAccountSecureWithDigits(getApplicationContext())) {
            mController.handleMessage(MainController.MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST);
        }

        Date now = new Date();
        Date dtLastCheckedSubscriptions = null;
        // The time of the last check is stored as a string of milliseconds. An empty string means
        // no check yet, which leaves the date null so the check below runs.
        String strDtLastCheckedSubscriptions = PrimitiveDataStorage.getString(getApplicationContext(), "kDtCheckedSubscriptionStatus");
        if (strDtLastCheckedSubscriptions.length() > 0) {
            long lngDtLastCheckedSubscriptions = Long.valueOf(strDtLastCheckedSubscriptions);
            dtLastCheckedSubscriptions = new Date(lngDtLastCheckedSubscriptions);
        }
        // Check every 24 hours whether subscriptions has expired and update subscriptions;
        if(WapoApplication.getAccountId(getApplicationContext()) > 0 && (dtLastCheckedSubscriptions == null || now.getTime() - dtLastCheckedSubscriptions.getTime() >= 1000 * 60 * 60 * 24)) {
            // 1000 * 60 * 60 * 24 is 86,400,000 ms. Example: a last check at 09:00 yesterday and a
            // resume at 09:30 today differ by 88,200,000 ms, so message code 2 goes to the
            // controller. A resume at 08:30 today would not send it.
            mController.handleMessage(2);
        }

        // The splash flag is cleared before the time test, so it fires at most once until
        // something sets it again. Subscribers and signed-out users never enter this branch.
        if(WapoApplication.gShouldShowSplashScreen == true && WapoApplication.getAccountId(getApplicationContext()) > 0 && WapoApplication.isUserSubscribed(getApplicationContext()) == false) {
            WapoApplication.gShouldShowSplashScreen = false;

            // Only show the splash screen if the app has been paused for at least 5 minutes. Else don't show.
            if (WapoApplication.gDtLastGlobalOnPause == null || now.getTime() - WapoApplication.gDtLastGlobalOnPause.getTime() >= 1000 * 60 * 5) {
                // 1000 * 60 * 5 is 300,000 ms. Example: a pause 4 minutes ago (240,000 ms) skips
                // the splash, but the flag above has still been used up.
                showSplashScreen();
            }
        }
        else {
            // Show the splash screen again if the FFA was displayed within the last 7 seconds.
            if (WapoApplication.gDtLastShowedFFA != null && now.getTime() - WapoApplication.gDtLastShowedFFA.getTime() <= 1000 * 7) {
                // showSplashScreen stamps gDtLastShowedFFA. So any resume within 7,000 ms of the
                // last showing brings the splash back, even when the once-only flag is already
                // spent.
                showSplashScreen();
            }
        }

        if (LockedController.shouldLockApp(getApplicationContext())) {
            // Locking puts LockedFragment into the content frame and locks the drawer.
            // enterUnlockedMode reverses this.
            enterLockedMode();
        }

        if (WapoApplication.getAccountId(getApplicationContext()) > 0) {
            // Tags crash reports with the account id once the user is signed in.
            Crashlytics.getInstance().core.setUserIdentifier(String.valueOf(WapoApplication.getAccountId(getApplicationContext())));
        }

        // Check whether we should load a full-screen interstitial but only if the user is not subscribed.
        Date dateNow = new Date();
        Date dtLastShowedFullScreenAd = null;
        String strDtLastShowedFullScreenAd= PrimitiveDataStorage.getString(this, "kDtLastShowedFullScreenAdFromProfileView");
        // The stored value is a timestamp in milliseconds. An empty string means no showing has
        // been recorded, which counts as enough time having passed.
        if (strDtLastShowedFullScreenAd.length() > 0) {
            long lngDtLastShowedFullScreenAd = Long.valueOf(strDtLastShowedFullScreenAd);
            dtLastShowedFullScreenAd = new Date(lngDtLastShowedFullScreenAd);
        }

        // Attempt to load a new interstitial if the previous one failed to load, or if more than an hour has elapsed since the last one was shown.
        boolean enoughTimeHasElapsedForInterstitial = false;
        // 3,600,000 ms is one hour. The comparison is strict, so exactly one hour after the last
        // showing is not yet enough.
        if (dtLastShowedFullScreenAd == null || dateNow.getTime() - dtLastShowedFullScreenAd.getTime() > 3600000L) {
            enoughTimeHasElapsedForInterstitial = true;
        }

        // The loading flag is cleared in onInterstitialLoaded and onInterstitialFailed. It stops
        // this instance from starting a second load while one is still in progress.
        if (mIsInterstitialLoading == false) {
            if (WapoApplication.gInterstitial == null || enoughTimeHasElapsedForInterstitial || WapoApplication.gDidInterstitialFail == true) {
                if (WapoApplication.isUserSubscribed(getApplicationContext()) == false) {
                    mIsInterstitialLoading = true;

                    // The failure flag is reset before loading, so only a new failure reported in
                    // onInterstitialFailed allows the next immediate retry.
                    WapoApplication.gDidInterstitialFail = false;

                    WapoApplication.gInterstitial.load();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "MainActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // In case the activity gets destroyed before the splash screen can be dismissed.
        if (mSplashDialog != null) {
            // Dismissing here keeps the dialog's window from outliving the activity. Clearing the
            // field means a pending removeSplashScreen then finds no dialog to dismiss.
            mSplashDialog.dismiss();
        }
        mSplashDialog = null;

        // Only delete the cache when the app is done and not for every change to this activity.
        if (this.isTaskRoot() == true) {
            long triggerSize = 12000000L; // 12MB.
            long targetSize = 10000000L; // 10MB.

            // AQuery clears its file cache in the background once it grows past the trigger size,
            // trimming it down to the target size.
            AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
        }

        if (mParentIabHelper != null) {
            mParentIabHelper.dispose(); // and release reference, so that GC can free
            mParentIabHelper = null;
        }

        // Cleared so that a later onCreate without an account can send the user to
        // LoginCreateActivity again.
        WapoApplication.gHasShownLoginCreateView = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerView);
        // Clearing hides every action item while the drawer covers the content. The toggle's open
        // and close callbacks invalidate the menu, so this method runs again when the drawer
        // moves.
        if (drawerOpen) {
            menu.clear();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerIsDisabled == false) {
            // A true result means the toggle used up the home-button tap by opening or closing the
            // drawer.
            if(mDrawerToggle.onOptionsItemSelected(item)){
                return true;
            }
        }
        // If the user is logged out and tries to click on the drawer toggle open menu then give him a message to let him know he has to log in again.
        else {
            // While the drawer is disabled, a home-button tap shows a notice only if the
            // logged-out flag is set. Otherwise the tap falls through to the default handling.
            if (PrimitiveDataStorage.getBoolean(getApplicationContext(), "kIsLoggedOut")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.must_turn_off_do_not_disturb))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            // The empty handler still closes the dialog, because AlertDialog
                            // buttons dismiss it by default.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Activate the menu buttons.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Locked-closed mode stops the drawer from being swiped open. The flag stops the toolbar
     * toggle from opening it in onOptionsItemSelected.
     */
    public void setDrawerDisabled(Boolean disabled) {
        mDrawerIsDisabled = disabled;
        if (mDrawerIsDisabled == true) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void openDrawerAnimated() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Returns the open action as a Runnable so callers can post it or delay it.
     */
    public Runnable openDrawerAnimatedRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        };
    }

    /**
     * Re-enables the drawer, opens it, then switches to the given screen. selectItem ends by
     * closing the drawer, so in one run the drawer is asked to open and then to close while the
     * screen changes.
     */
    public Runnable openDrawerAnimatedSelectItemRunnable(final int position) {
        return new Runnable() {
            @Override
            public void run() {
                setDrawerDisabled(false);

                openDrawerAnimated();

                selectItem(position);
            }
        };
    }

    /**
     * Set in onResume just before a load and cleared by the load callbacks. It belongs to this
     * instance, not to the shared interstitial.
     */
    boolean mIsInterstitialLoading = false;

    private void enterLockedMode() {
        // Be explicit about enabling/disabling the drawer.
        setDrawerDisabled(true);

        // Resetting to -1 makes the next selectItem rebuild its fragment, including the one in
        // enterUnlockedMode, even when it matches the screen shown before locking.
        mDrawerListLastSelectedPosition = -1;

        Fragment fragment = Fragment.instantiate(this, LockedFragment.class.getName());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        // commitAllowingStateLoss lets the replacement go through even after the activity's state
        // has been saved. If that saved state is later restored, this change can be lost.
        ft.commitAllowingStateLoss();

        // Set the activity title.
        setTitle(getApplicationContext().getResources().getString(R.string.agj));
    }

    /**
     * Restores the stored drawer code, or Guys when no code above zero is stored, just as onCreate
     * does for signed-in users.
     */
    public void enterUnlockedMode() {
        // Be explicit about enabling/disabling the drawer.
        setDrawerDisabled(false);

        if (PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition20170119") > 0) {
            selectItem(PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition20170119"));
        }
        else {
            selectItem(MENU_ITEM_INDEX_GUYS);
        }
    }

    private void selectItem(int position) {
        // The code is stored before the comparison, so a repeated tap is stored as well. The
        // stored code is what onCreate and enterUnlockedMode restore next time.
        PrimitiveDataStorage.saveInt(this, "kStateLastSelectedDrawerPosition20170119", position);

        // Only change the view if we are selecting a new drawer menu item.
        if (mDrawerListLastSelectedPosition != position) {
            // Each branch replaces whatever fragment is in content_frame with a new instance and
            // sets the matching title. None of them adds to the back stack, so Back does not step
            // between drawer screens.
            if (position == MENU_ITEM_INDEX_UPGRADE) {
                Fragment fragment = Fragment.instantiate(this, SubscriptionFragment.class.getName());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                // Set the activity title.
                setTitle(getApplicationContext().getResources().getString(R.string.upgrade));
            }
            else if (position == MENU_ITEM_INDEX_EDIT_PROFILE) {
                Fragment fragment = Fragment.instantiate(this, AccountFragment.class.getName());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                // Set the activity title.
                setTitle(getApplicationContext().getResources().getString(R.string.edit_profile));
            }
            else if (position == MENU_ITEM_INDEX_LOCK_THE_APP) {
                Fragment fragment = Fragment.instantiate(this, LockAppFragment.class.getName());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                // Set the activity title.
                setTitle(getApplicationContext().getResources().getString(R.string.lock_the_app));
            }
            else if (position == MENU_ITEM_INDEX_DO_NOT_DISTURB) {
                Fragment fragment = Fragment.instantiate(this, DoNotDisturbFragment.class.getName());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                // Set the activity title.
                setTitle(getApplicationContext().getResources().getString(R.string.do_not_disturb));
            }
            else if (position == MENU_ITEM_INDEX_INBOX) {
                Fragment fragment = Fragment.instantiate(this, ChatsFragment.class.getName());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                // Set the activity title.
                setTitle(getApplicationContext().getResources().getString(R.string.inbox));
            }
            else if (position == MENU_ITEM_INDEX_GUYS) {
                Fragment fragment = Fragment.instantiate(this, GuysFragment.class.getName());

                Bundle args = new Bundle();
                // GuysFragment takes its grid type from these arguments, and this entry always
                // asks for the nearest grid.
                args.putInt("gridType", GuysController.GRID_TYPE_NEAREST);
                fragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                // Set the activity title.
                setTitle(getApplicationContext().getResources().getString(R.string.nearest));
            }
            else if (position == MENU_ITEM_INDEX_SUPPORT) {
                Fragment fragment = Fragment.instantiate(this, SupportFragment.class.getName());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                // Set the activity title.
                setTitle(getApplicationContext().getResources().getString(R.string.support));
            }
            else {
                // A code outside the seven constants is only logged and leaves the content frame
                // as it was. The drawer still closes, and the code is still recorded as the last
                // selection.
                Log.e(WapoApplication.getTag(), "Big error. Should never get here from the menu. Index: " + position);
            }

            // Close the nav drawer.
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        // If the user taps the actual same menu item that is currently selected then just immediately close the menu.
        else {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }

        // Update the last selected position. This way if we re-tap the same menu position again we won't have to reload the view.
        mDrawerListLastSelectedPosition = position;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Activity.setTitle without calling super, so the title shown is the toolbar's.
        // mTitle keeps a copy of it.
        mTitle = title;
        mActionBar.setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    protected void showSplashScreen() {
        // Delay before removeSplashScreen runs. It is 3,700 ms unless an advert is shown, in which
        // case the stored duration replaces it.
        int advertDuration = 3700;

        int advertUid = PrimitiveDataStorage.getInt(getApplicationContext(), "kFrontalAdUid");

        // Only show the advert if there is one and the user is logged in.
        if (advertUid > 0 && WapoApplication.getAccountId(getApplicationContext()) > 0) {
            try {
                // The dialog is created once and reused until removeSplashScreen or onDestroy
                // clears it. It cannot be cancelled, so the scheduled removal is what closes it.
                if (mSplashDialog == null) {
                    mSplashDialog = new Dialog(this, R.style.SplashScreen);
                    mSplashDialog.setCancelable(false);
                    mSplashDialog.setContentView(R.layout.splash_screen_ffa);
                }

                // Remember when the splash advert was last shown.
                WapoApplication.gDtLastShowedFFA = new Date();

                String advertImageUrl = PrimitiveDataStorage.getString(getApplicationContext(), "kFrontalAdImageUrl");
                String advertBackgroundColorHex = PrimitiveDataStorage.getString(getApplicationContext(), "kBackgroundColor");
                final String advertDestinationUrl = PrimitiveDataStorage.getString(getApplicationContext(), "kFrontalAdDestinationUrl");
                // If the stored duration is 0, the removal below runs on the next pass of the
                // message loop, right after the dialog appears.
                advertDuration = PrimitiveDataStorage.getInt(getApplicationContext(), "kFrontalAdDuration");

                // Get the layout and change the background to the correct color.
                final LinearLayout splashScreenParentLayout = (LinearLayout)mSplashDialog.findViewById(R.id.splash_screen_layout);
                if (advertBackgroundColorHex.length() > 0) {
                    // Color.parseColor throws IllegalArgumentException for a color string it does
                    // not recognise. The catch below handles that before the dialog is shown, so
                    // the splash is skipped, though the show time above is already stamped.
                    splashScreenParentLayout.setBackgroundColor(Color.parseColor(advertBackgroundColorHex));
                }

                final ImageButton splashScreenImageButton = (ImageButton)mSplashDialog.findViewById(R.id.splash_screen_image);

                splashScreenImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final int finalAdvertUid = advertUid;
                // Without a destination URL, no click handler is set on the image here.
                if (advertDestinationUrl.length() > 0) {
                    // Make the image clickable and attach the destination url to go to if the image is clicked.
                    splashScreenImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap logs the click to Firebase Analytics and Answers under the
                            // advert id, then opens the URL in whatever app handles ACTION_VIEW.
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(finalAdvertUid));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FFAId" + String.valueOf(finalAdvertUid));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "FFAClick");
                            WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                            Answers.getInstance().logContentView(new ContentViewEvent()
                                    .putContentName("FFAClick")
                                    .putContentType("FFAClick")
                                    .putContentId("FFA_Click_ID_" + String.valueOf(finalAdvertUid)));

                            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(advertDestinationUrl));

                            startActivity( browse );
                        }
                    });
                }

                // Load the advert image.
                AQuery aq = new AQuery(mSplashDialog.findViewById(R.id.splash_screen_layout));
                // AQuery loads the image with memory and file caching and no target width. If
                // loading fails it shows R.drawable.splash_screen.
                aq.id(R.id.splash_screen_image).image(advertImageUrl, true, true, 0, R.drawable.splash_screen);

                if (mSplashDialog != null) {
                    // View events are logged only when the dialog actually becomes visible, so a
                    // dialog that is already showing is not counted as a second view.
                    if (!mSplashDialog.isShowing()) {
                        mSplashDialog.show();

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(advertUid));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FFA_ID_" + String.valueOf(advertUid));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "FFAView");
                        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                        Answers.getInstance().logContentView(new ContentViewEvent()
                                .putContentName("FFAView")
                                .putContentType("FFAView")
                                .putContentId("FFA_ID_" + String.valueOf(advertUid)));
                    }

                    WapoApplication.gIsSplashScreenShowing = true;
                }
            } catch (Exception e) {
                Log.e(WapoApplication.getTag(), "There was an error inflating the splash screen. Just skip it.");
            }
        }

        // Hide the splash screen when it has finished displaying the advert.
        final Handler handler = new Handler();
        // Removal is scheduled even when no advert was shown, so the broadcast still goes out. For
        // example, with kFrontalAdUid at 0 nothing appears, and removeSplashScreen runs 3,700 ms
        // later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, advertDuration);
    }

    protected void removeSplashScreen() {

        // Errors from dismissing are swallowed. The showing flag is cleared only when a dialog
        // existed.
        if (mSplashDialog != null) {
            try {
                if (mSplashDialog != null) {
                    mSplashDialog.dismiss();
                    mSplashDialog = null;
                }
            } catch(Exception e){

            }

            WapoApplication.gIsSplashScreenShowing = false;
        }

        Intent intent = new Intent(BROADCAST_SPLASH_SCREEN_GONE);
        // Sent on every call, including calls where no dialog existed.
        sendBroadcast(intent);
    }

    /**
     * Returns true for the two reply codes handled below and false for any other code, leaving
     * that message to other handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case MainController.MESSAGE_CHECK_IS_BANNED_DONE: {
                handled = true;

                // The reply carries a status string. Only "banned" and "closed_textual_2" lead to
                // another screen; any other value leaves this activity as it is.
                final String isBannedText = (String) msg.obj;

                // The reaction is posted again to mHandler, so starting another activity and
                // finishing this one happen after the current message has been dispatched.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBannedText.equals("banned")) {
                            Intent i = new Intent(getApplicationContext(), BannedActivity.class);
                            startActivity(i);

                            finish();
                        }
                        // Only show the closed view once the stored date until the next showing has passed.
                        else if (isBannedText.equals("closed_textual_2")) {
                            Date dateNow = new Date();
                            long dateNowMs = dateNow.getTime();

                            long dateBeforeShowingAgainMs = PrimitiveDataStorage.getLong(getApplicationContext(), "kDateUntilNextShowClosedView");
                            // The closed screen opens only once the current time passes the stored
                            // millisecond limit. While that limit is still in the future, the
                            // reply is ignored.
                            if (dateNowMs > dateBeforeShowingAgainMs) {
                                Intent i = new Intent(getApplicationContext(), ClosedActivity.class);
                                startActivity(i);

                                finish();
                            }
                        }

                    }
                });
            }
            break;
            case MainController.MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST_DONE:
            {
                handled = true;

                // The reply's object is read as a Boolean. False means no elevated profile exists,
                // so the user goes to account creation and this activity finishes.
                final boolean doesExist = (Boolean) msg.obj;

                // If the user doesn't exist then show them the create screen.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!doesExist) {
                            Intent i = new Intent(getApplicationContext(), LoginCreateActivity.class);
                            startActivity(i);

                            finish();
                        }
                    }
                });
            }
            break;
        }

        return handled;
    }

    @Override
    public void onChange(MainModel model)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at each result. super runs only when there is
        // no helper or the helper reports that the request is not its own.
        if (mParentIabHelper == null || !mParentIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.i("MoPub", "Interstitial loaded");

        // Clearing the flag lets a later onResume start another load when the time or failure
        // rules allow it.
        mIsInterstitialLoading = false;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.i("MoPub", "Interstitial load failed: " + errorCode);

        // Clearing the loading guard is what lets the next resume actually call load again.
        mIsInterstitialLoading = false;

        // If the interstitial failed to load, then allow it to reload immediately upon the next app resume.
        WapoApplication.gDidInterstitialFail = true;
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // Shown, clicked and dismissed events are only logged and change no state.
        Log.i("MoPub", "Interstitial: onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Log.i("MoPub", "Interstitial: onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.i("MoPub", "Interstitial: onInterstitialDismissed");
    }

}
