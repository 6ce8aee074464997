/*
 * Shows one member's profile screen. The member arrives either as a parcelled Guy or as two
 * account ids, and in the second case ProfileController loads him; UpdateUI then fills the layout
 * from the model. The activity and the controller share one ProfileModel. User actions such as
 * favouriting, blocking, tracking and requesting private photos go to the controller through its
 * handleMessage, and the controller's replies come back as Message objects to this activity's
 * Handler.Callback, which posts every UI-touching reply to the main-thread handler. Helper methods
 * turn stats, distance, height and weight into text for the chosen measurement system, and the
 * options menu opens report pages in the browser.
 */
package com.drasario.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.thedazzler.droidicon.badges.DroidiconBadge;
import com.thefinestartist.finestwebview.FinestWebView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.ProfileController;
import com.drasario.models.Guy;
import com.drasario.models.ProfileModel;
import com.drasario.utils.IconizedMenu;
import com.drasario.utils.Measurements;
import com.drasario.utils.PrimitiveDataStorage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import moe.banana.support.ToastCompat;

/**
 * Activity and Handler.Callback in one. A Handler built around this object is registered with the
 * controller in onCreate, so the handleMessage override below receives the controller's results on
 * the main thread.
 */
public class ProfileActivity extends ActionBarActivity implements Handler.Callback {

    private ActionBar mActionBar;

    /**
     * Report category codes, sent as the reportType query parameter of the report URL built in
     * onOptionsItemSelected. Each of the seven report menu items maps to exactly one of these
     * codes.
     */
    public static final int REPORT_TYPE_ABUSIVE         = 0;
    public static final int REPORT_TYPE_PHOTO           = 1;
    public static final int REPORT_TYPE_MYPHOTOS        = 2;
    public static final int REPORT_TYPE_OLDPROFILE      = 3;
    public static final int REPORT_TYPE_ESCORT          = 4;
    public static final int REPORT_TYPE_UNDERAGE        = 5;
    public static final int REPORT_TYPE_OTHER           = 6;

    private RelativeLayout mProfileParent;
    /**
     * Value and subtitle pairs. When a value has nothing to show, UpdateUI sets both the value and
     * its subtitle to GONE, so the row takes no space.
     */
    private TextView mTvUsername, mTvOnlineText, mTvPhotos, mTvStats, mTvStatsSubtitle, mTvDistance, mTvDistanceSubtitle, mTvTagLine, mTvTagLineSubtitle, mTvInstagram, mTvInstagramSubtitle, mTvTwitter, mTvTwitterSubtitle;
    private LinearLayout mLlTwitterHolder, mLlInstagramHolder, mLlPhotosHolder;
    /**
     * Paired badges, IsFavourite/IsFavouriteNo and IsBlocked/IsBlockedNo, each show one state. For
     * a normal loaded profile, UpdateUI and the *Done methods keep one badge of each pair VISIBLE
     * and the other INVISIBLE. For special accounts both badges are INVISIBLE, and without a
     * profile both are GONE.
     */
    private DroidiconBadge mBtnIsTravelling, mBtnIsFavourite, mBtnIsFavouriteNo, mBtnIsBlocked, mBtnIsBlockedNo, mBtnTracks, mBtnRequestPrivates;
    private DroidiconBadge mBtnInstagram, mBtnTwitter;
    private FloatingActionButton mBtnSendMessage;
    private ImageButton mBtnProfilePhoto;

    /**
     * Passed to the controller's constructor, so both work on one model. A null Guy in it makes
     * UpdateUI render the error layout, and the report menu items refuse to act.
     */
    private ProfileModel mModel;
    private ProfileController mController;
    /**
     * Created in onCreate on the main thread, so it posts to the main looper. It carries the UI
     * work of controller replies and the badge pass at the end of UpdateUI.
     */
    private Handler mHandler;
    /**
     * Options menu captured in onCreateOptionsMenu. It is null until the system has built the
     * menu, so every use below checks for null first.
     */
    private Menu mMenu;

    /**
     * -1 means no id was given. These are set only when the intent carries ThisBoyId instead of a
     * Guy, and they then form the int[] payload of the load request.
     */
    private int mThisBoyId = -1;
    private int mThatBoyId = -1;

    /* INITIALIZE */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the model and controller pair before reading the intent, so both input paths
        // below can use them. The controller's replies are delivered through a Handler whose
        // callback is this activity; because that Handler is created here on the main thread,
        // handleMessage also runs on the main thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mHandler = new Handler();
        mModel = new ProfileModel();
        mController = new ProfileController(mModel, getApplicationContext());
        // The reply handler is registered before the load request further down is sent, so a
        // MESSAGE_LOAD_PROFILE_* reply has somewhere to go.
        mController.addOutboxHandler(new Handler(this));

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, the action bar setup is skipped and mActionBar stays null.
        if (toolbar != null) {
            // Set a Toolbar to replace the ActionBar.
            setSupportActionBar(toolbar);

            // Once setSupportActionBar has installed the toolbar, getSupportActionBar returns it,
            // so the Up-button calls below run on the toolbar.
            mActionBar = getSupportActionBar();
            // Enable the Up button
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // The title is left empty, and the username appears in mTvUsername in the profile body
            // instead.
            mActionBar.setTitle("");
        }

        // If we have a Guy object, then set it. If instead we have two intigers, then call service to grab that Guy object
        Bundle extras = getIntent().getExtras();
        // A parcelled Guy takes precedence over ids. With a Guy, both ids stay -1 and no network
        // load is made below.
        if (extras.getParcelable("Guy") != null) {
            Guy guy = extras.getParcelable("Guy");
            // The Guy goes straight into the shared model, where the controller can read it as
            // well.
            mModel.setGuy(guy);

        } else if (extras.getInt("ThisBoyId", -1) != -1) {
            mThisBoyId = extras.getInt("ThisBoyId");
            mThatBoyId = extras.getInt("ThatBoyId");

        } else {
            // Neither form of input was supplied, so a long centred toast is shown. The model
            // keeps a null Guy, the ids stay -1, and UpdateUI below renders the error layout.
            ToastCompat toast = ToastCompat.makeText(getApplicationContext(), "ERROR 465. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // A view_item analytics event is logged on every creation of the activity, including
        // recreation after a configuration change.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aProfileView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ProfileView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        /* FIND VIEWS */

        mProfileParent = (RelativeLayout)findViewById(R.id.profile_parent);

        // All views are looked up before UpdateUI can run, because UpdateUI is called either just
        // below or later from handleMessage.
        mTvUsername = (TextView)findViewById(R.id.username);
        mTvOnlineText = (TextView)findViewById(R.id.onlinetext);
        mTvStats = (TextView)findViewById(R.id.profile_item_stats_value);
        mTvStatsSubtitle = (TextView)findViewById(R.id.profile_item_stats_subtitle);
        mBtnProfilePhoto = (ImageButton)findViewById(R.id.profile_photos_button);
        mTvDistance = (TextView)findViewById(R.id.profile_item_distance_value);
        mTvDistanceSubtitle = (TextView)findViewById(R.id.profile_item_distance_subtitle);
        mLlPhotosHolder = (LinearLayout)findViewById(R.id.profile_item_photos);
        mTvPhotos = (TextView)findViewById(R.id.profile_item_photos_value);
        mTvTagLine = (TextView)findViewById(R.id.profile_item_tagline_value);
        mTvTagLineSubtitle = (TextView)findViewById(R.id.profile_item_tagline_subtitle);
        mLlInstagramHolder = (LinearLayout)findViewById(R.id.profile_item_instagram);
        mTvInstagram = (TextView) findViewById(R.id.profile_item_instagram_value);
        mTvInstagramSubtitle = (TextView) findViewById(R.id.profile_item_instagram_subtitle);
        mLlTwitterHolder = (LinearLayout)findViewById(R.id.profile_item_twitter);
        mTvTwitter = (TextView) findViewById(R.id.profile_item_twitter_value);
        mTvTwitterSubtitle = (TextView) findViewById(R.id.profile_item_twitter_subtitle);
        mBtnIsTravelling = (DroidiconBadge)findViewById(R.id.profile_istravelling);
        mBtnIsFavourite = (DroidiconBadge)findViewById(R.id.profile_isfavourite);
        mBtnIsFavouriteNo = (DroidiconBadge)findViewById(R.id.profile_isfavourite_no);
        mBtnIsBlocked = (DroidiconBadge)findViewById(R.id.profile_isblocked);
        mBtnIsBlockedNo = (DroidiconBadge)findViewById(R.id.profile_isblocked_no);
        mBtnTracks = (DroidiconBadge)findViewById(R.id.profile_tracks);
        mBtnInstagram = (DroidiconBadge)findViewById(R.id.profile_view_instagram);
        mBtnTwitter = (DroidiconBadge)findViewById(R.id.profile_view_twitter);
        mBtnRequestPrivates = (DroidiconBadge)findViewById(R.id.profile_request_privates);
        mBtnSendMessage = (FloatingActionButton)findViewById(R.id.fab);

        /* START THE MAGIC */

        if (mThisBoyId != -1 || mThatBoyId != -1) {
            // Fetch the guy from the cloud
            mController.handleMessage(ProfileController.MESSAGE_LOAD_PROFILE, new int[]{mThisBoyId, mThatBoyId});

        } else {
            // With a Guy from the intent, the UI is filled at once. The id path instead waits for
            // MESSAGE_LOAD_PROFILE_DONE or _ERROR, and both of those call UpdateUI.
            UpdateUI();
        }

        // The interstitial is shown only when one exists, is ready, and no earlier failure was
        // flagged. The time of showing is saved first, as epoch milliseconds in string form, under
        // kDtLastShowedFullScreenAdFromProfileView.
        if (WapoApplication.gInterstitial != null && WapoApplication.gInterstitial.isReady() && !WapoApplication.gDidInterstitialFail) {
            PrimitiveDataStorage.saveString(ProfileActivity.this, "kDtLastShowedFullScreenAdFromProfileView", String.valueOf(new Date().getTime()));
            WapoApplication.gInterstitial.show();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /* UPDATE UI */

    private void UpdateUI() {
        // Renders the screen from mModel. A non-null Guy fills every row and attaches all
        // listeners; a null Guy shows the error layout and clears the menu. Each call attaches the
        // listeners again and builds a new tracks popup, so calling it twice is harmless for the
        // listeners. Every call ends with a posted pass over the badges.
        if (mModel.getGuy() != null) {

            mProfileParent.setVisibility(View.VISIBLE);

            // If this is our own account, show a toast
            if (mModel.getGuy().getUid() == WapoApplication.getAccountId(getApplicationContext())) {
                // isWapaBuild selects the _brenda variant of each string resource, and the same
                // pairing recurs in every two-way toast below.
                if (WapoApplication.isWapaBuild(getApplicationContext())) {
                    ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afl_brenda), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afl), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            // A TRACK_VIEW is sent every time UpdateUI runs with a Guy. Its reply only reaches the
            // MESSAGE_TRACK_DONE or _ERROR cases, which change nothing on screen.
            mController.handleMessage(ProfileController.MESSAGE_TRACK, new Integer(ProfileController.TRACK_VIEW));

            // Set the profile picture, falling back to the legacy path if the large one fails
            final String photoUrlLargeLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/" + mModel.getGuy().getBestMainPhotoFilename();
            final String photoUrlLarge = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath720 + "/" + mModel.getGuy().getBestMainPhotoFilename();
            final AQuery aq = new AQuery(getApplicationContext());
            // The arguments turn on memory and file caching, request no downsampling width (0) and
            // set no fallback image (0). Because this callback overrides the default one, it has
            // to put the bitmap on the view itself.
            aq.id(mBtnProfilePhoto).image(photoUrlLarge, true, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
                    // Any status other than 200 starts one retry on the legacy URL. That retry has
                    // no callback, so it gets no further fallback.
                    if (status.getCode() == 200) {
                        iv.setImageBitmap(bm);
                    } else {
                        // The second load targets the same button, and AQuery's default behaviour
                        // sets whatever bitmap it receives.
                        aq.id(mBtnProfilePhoto).image(photoUrlLargeLegacy, true, true, 0, 0);
                    }
                }
            });

            // Set the send message fab listener
            mBtnSendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentConversation = new Intent(getApplicationContext(), ConversationActivity.class);
                    intentConversation.putExtra("thisBoyId", WapoApplication.getAccountId(getApplicationContext()));
                    intentConversation.putExtra("thatBoyId", mModel.getGuy().getUid());
                    intentConversation.putExtra("isFromProfile", true);
                    intentConversation.putExtra("usernameThatBoy", mModel.getGuy().getUsername());
                    startActivity(intentConversation);
                }
            });

            // Set the profile picture listener
            mBtnProfilePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A 25 ms fade to 0.95 alpha, played once and then reversed, gives a brief
                    // flicker of about 50 ms. The actual action waits for onAnimationEnd, so every
                    // tap shows the flicker before anything opens.
                    Animation animation1 = new AlphaAnimation(1.0f, 0.95f);
                    animation1.setDuration(25);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);

                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // With no public photos, a toast explains why instead of opening the
                            // viewer, and the private plus unrated count picks the message: 0
                            // shows afm as a short toast, 1 shows afn, and any higher count such
                            // as 3 shows afo.
                            if (mModel.getGuy().getPublicPhotosCount() == 0) {
                                int privatePhotoCount = mModel.getGuy().getPrivatePhotosCount() + mModel.getGuy().getUnratedPhotosCount();

                                if (privatePhotoCount == 0) {
                                    if (WapoApplication.isWapaBuild(getApplicationContext())) {
                                        ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afm_brenda), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afm), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                } else if (privatePhotoCount == 1) {
                                    if (WapoApplication.isWapaBuild(getApplicationContext())) {
                                        ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afn_brenda), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afn), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                } else {
                                    if (WapoApplication.isWapaBuild(getApplicationContext())) {
                                        ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afo_brenda), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        ToastCompat toast = ToastCompat.makeText(getApplicationContext(), getResources().getString(R.string.afo), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            } else {
                                // Opens the full-screen viewer at index 0 of the public photo
                                // filenames.
                                ArrayList<String> photoFilenames = mModel.getGuy().getPublicPhotoFilenames();
                                Intent intent = new Intent(getApplicationContext(), FullScreenViewActivity.class);
                                intent.putStringArrayListExtra("photoFilenames", photoFilenames);
                                intent.putExtra("position", 0);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });

            // Set the traveling listener
            mBtnIsTravelling.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Uses the same blink pattern as the other badges: 75 ms to half opacity and
                    // 75 ms back, 150 ms in total, before the action runs.
                    Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                    animation1.setDuration(75);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The toast uses the badge's own context. It only explains the
                            // travelling state and sends nothing to the controller.
                            if (WapoApplication.isWapaBuild(v.getContext())) {
                                ToastCompat toast = ToastCompat.makeText(v.getContext(), getResources().getString(R.string.afp_brenda), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                ToastCompat toast = ToastCompat.makeText(v.getContext(), getResources().getString(R.string.afp), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });

            // Set the favourite listeners
            mBtnIsFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                    animation1.setDuration(25);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The request asks for the opposite of the model's current flag, so a
                            // Guy who is a favourite (true) sends false to remove him. The badges
                            // change only in addFavouriteDone, after the controller replies.
                            Boolean isAddingFavourite = !mModel.getGuy().getIsFavourite();
                            mController.handleMessage(ProfileController.MESSAGE_FAVOURITE, isAddingFavourite);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });
            // Same listener as mBtnIsFavourite. Whichever badge of the pair is visible, a tap
            // toggles from the model's flag, not from which badge was hit.
            mBtnIsFavouriteNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                    animation1.setDuration(25);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Boolean isAddingFavourite = !mModel.getGuy().getIsFavourite();
                            mController.handleMessage(ProfileController.MESSAGE_FAVOURITE, isAddingFavourite);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });

            // Set the blocking listeners
            mBtnIsBlocked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                    animation1.setDuration(25);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Same toggle rule as for favourites: the payload is the negation of
                            // getIsBlocked(), and the badges change in addBlockingDone.
                            Boolean isAddingBlocking = !mModel.getGuy().getIsBlocked();
                            mController.handleMessage(ProfileController.MESSAGE_BLOCK, isAddingBlocking);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });
            // Mirror of the blocked badge's listener, covering the not-blocked state.
            mBtnIsBlockedNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                    animation1.setDuration(25);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Boolean isAddingBlocking = !mModel.getGuy().getIsBlocked();
                            mController.handleMessage(ProfileController.MESSAGE_BLOCK, isAddingBlocking);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });

            // The travelling badge becomes GONE when off, which frees its space. The favourite and
            // block pairs use INVISIBLE instead, so their slots keep their place in the layout.
            if (mModel.getGuy().getIsTravelling()) {
                mBtnIsTravelling.setVisibility(View.VISIBLE);
            } else {
                mBtnIsTravelling.setVisibility(View.GONE);
            }

            if (mModel.getGuy().getIsFavourite()) {
                mBtnIsFavourite.setVisibility(View.VISIBLE);
                mBtnIsFavouriteNo.setVisibility(View.INVISIBLE);
            } else {
                mBtnIsFavourite.setVisibility(View.INVISIBLE);
                mBtnIsFavouriteNo.setVisibility(View.VISIBLE);
            }

            if (mModel.getGuy().getIsBlocked()) {
                mBtnIsBlocked.setVisibility(View.VISIBLE);
                mBtnIsBlockedNo.setVisibility(View.INVISIBLE);
            } else {
                mBtnIsBlocked.setVisibility(View.INVISIBLE);
                mBtnIsBlockedNo.setVisibility(View.VISIBLE);
            }

            // The system accounts and your own account are special:
            // Don't allow favouritign/blocking/tracking of our system accounts
            // Don't allow requests to see private photos
            // Don't allow messaging
            // Disable the menu
            if (mModel.getGuy().getUid() == 1 || mModel.getGuy().getUid() == 2 || mModel.getGuy().getUid() == 3 || mModel.getGuy().getUid() == 4 || mModel.getGuy().getUid() == WapoApplication.getAccountId(getApplicationContext())) {
                // Accounts 1 to 4 and the user's own account lose the favourite, block, track,
                // private-request and message controls, and the menu is cleared. The clear only
                // works if the menu already exists; onPrepareOptionsMenu repeats the same test for
                // a menu built later.
                mBtnIsFavourite.setVisibility(View.INVISIBLE);
                mBtnIsFavouriteNo.setVisibility(View.INVISIBLE);
                mBtnIsBlocked.setVisibility(View.INVISIBLE);
                mBtnIsBlockedNo.setVisibility(View.INVISIBLE);
                mBtnTracks.setVisibility(View.INVISIBLE);
                mBtnRequestPrivates.setVisibility(View.INVISIBLE);
                mLlPhotosHolder.setClickable(false);
                mBtnSendMessage.setVisibility(View.INVISIBLE);
                if (mMenu != null)
                    mMenu.clear();
            }

            // The username is trimmed before display. The last-seen text is shown exactly as the
            // Guy provides it.
            mTvUsername.setText(mModel.getGuy().getUsername().trim());
            mTvOnlineText.setText(mModel.getGuy().getLastSeenOnline());

            int privatePhotosCount = mModel.getGuy().getPrivatePhotosCount();
             int unratedPhotosCount = mModel.getGuy().getUnratedPhotosCount();

            // The int addition happens before the string concatenation, so counts of 2 and 3 give
            // "5 " followed by the afs string. A total of exactly 1 switches to the singular
            // resource instead.
            String privatePhotosLine = privatePhotosCount + unratedPhotosCount + " " + getResources().getString(R.string.afs);
            if (privatePhotosCount + unratedPhotosCount == 1) {
                privatePhotosLine =  getResources().getString(R.string.ios_private_photo_singular);
            }

            mTvPhotos.setText(privatePhotosLine);

            // Stats
            String statsFormatted = statsFormatted(mModel.getGuy());
            // statsFormatted returns "" for accounts 1 to 4, and the length test hides the row in
            // that case. A Guy with only an age shows something like "30.  ", separator included.
            if (statsFormatted != null && statsFormatted(mModel.getGuy()).length() > 1) {
                mTvStats.setText(statsFormatted);
            } else {
                mTvStats.setVisibility(View.GONE);
                mTvStatsSubtitle.setVisibility(View.GONE);
            }

            // Distance
            // :( Don't allow viewing distances for our special accounts
            if (mModel.getGuy().getDistance() > 0.0 && mModel.getGuy().getUid() != 1 && mModel.getGuy().getUid() != 2 && mModel.getGuy().getUid() != 3 && mModel.getGuy().getUid() != 4 ) {
                // A distance of zero or below counts as unknown and hides the row, and so does any
                // of accounts 1 to 4.
                String distanceLine = distanceFormatted(mModel.getGuy().getDistance());
                mTvDistance.setText(distanceLine);
            } else {
                mTvDistance.setVisibility(View.GONE);
                mTvDistanceSubtitle.setVisibility(View.GONE);
            }

            // Tag Line
            String tagLine = mModel.getGuy().getTagLine();
            // Text shorter than two characters after trimming counts as empty, so a one-letter tag
            // line is hidden.
            if (tagLine != null && tagLine.trim().length() > 1) {
                mTvTagLine.setText(tagLine.trim());
            } else {
                mTvTagLine.setVisibility(View.GONE);
                mTvTagLineSubtitle.setVisibility(View.GONE);
            }

            // Instagram
            final String instagram = mModel.getGuy().getInstagram();
            // Same two-character rule. When the handle is shown, both the badge and the whole row
            // open the profile page: the badge after its blink and with a swipe-refresh colour,
            // the row immediately with a title and a progress colour.
            if (instagram != null && instagram.trim().length() > 1) {
                mTvInstagram.setText(instagram.trim());

                mBtnInstagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                        animation1.setDuration(75);
                        animation1.setInterpolator(new LinearInterpolator());
                        animation1.setRepeatCount(1);
                        animation1.setRepeatMode(Animation.REVERSE);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                String url = "http://instagram.com/" + instagram.trim().replace("@", "");
                                FinestWebView.Builder finestWebViewBuilder = new FinestWebView.Builder(ProfileActivity.this);
                                finestWebViewBuilder.swipeRefreshColorRes(R.color.primary_dark);
                                finestWebViewBuilder.show(url);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        v.startAnimation(animation1);
                    }
                });

                mLlInstagramHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row builds the same URL as the badge does, but opens it
                        // without the blink.
                        String url = "http://instagram.com/" + instagram.trim().replace("@", "");
                        new FinestWebView.Builder(ProfileActivity.this).titleDefault(getResources().getString(R.string.textview_title_instagram)).progressBarColor(getResources().getColor(R.color.primary_dark)).show(url);
                    }
                });

            } else {
                // With no usable handle, the value, the subtitle and the badge all become GONE.
                mTvInstagram.setVisibility(View.GONE);
                mTvInstagramSubtitle.setVisibility(View.GONE);
                mBtnInstagram.setVisibility(View.GONE);
            }

            // Twitter
            final String twitter = mModel.getGuy().getTwitter();
            // Twitter follows the same rules as Instagram, using the mobile twitter.com host.
            if (twitter != null && twitter.trim().length() > 1) {
                mTvTwitter.setText(twitter.trim());

                mBtnTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                        animation1.setDuration(75);
                        animation1.setInterpolator(new LinearInterpolator());
                        animation1.setRepeatCount(1);
                        animation1.setRepeatMode(Animation.REVERSE);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                String url = "http://m.twitter.com/" + twitter.trim().replace("@", "");
                                FinestWebView.Builder finestWebViewBuilder = new FinestWebView.Builder(ProfileActivity.this);
                                finestWebViewBuilder.swipeRefreshColorRes(R.color.primary_dark);
                                finestWebViewBuilder.show(url);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        v.startAnimation(animation1);
                    }
                });

                mLlTwitterHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "http://m.twitter.com/" + twitter.trim().replace("@", "");
                        new FinestWebView.Builder(ProfileActivity.this).titleDefault(getResources().getString(R.string.textview_title_twitter)).progressBarColor(getResources().getColor(R.color.primary_dark)).show(url);
                    }
                });

            } else {
                mTvTwitter.setVisibility(View.GONE);
                mTvTwitterSubtitle.setVisibility(View.GONE);
                mBtnTwitter.setVisibility(View.GONE);
            }

            // Show a popup menu when you hit the tracks button
            final IconizedMenu popupTracksMenu = new IconizedMenu(this, findViewById(R.id.profile_tracks));
            popupTracksMenu.getMenuInflater().inflate(R.menu.tracks, popupTracksMenu.getMenu());
            popupTracksMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // The four track kinds share the aff snackbar, and only clear uses afg. The
                    // snackbar appears immediately, before the controller replies, and a
                    // TRACK_ERROR reply is only logged.
                    if (item.getItemId() == R.id.menu_tracks_hot) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.aff), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, new Integer(ProfileController.TRACK_HOT));

                    } else if (item.getItemId() == R.id.menu_tracks_wink) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.aff), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, new Integer(ProfileController.TRACK_WINK));

                    } else if (item.getItemId() == R.id.menu_tracks_meet) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.aff), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, new Integer(ProfileController.TRACK_MEETLATER));

                    } else if (item.getItemId() == R.id.menu_tracks_drink) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.aff), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, new Integer(ProfileController.TRACK_DRINK));

                    } else if (item.getItemId() == R.id.menu_tracks_clear) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.afg), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, new Integer(ProfileController.TRACK_CLEAR));

                    } else {
                        // Unknown item ids are logged but still reported as handled, because the
                        // method returns true.
                        Log.e(WapoApplication.getTag(), "Error, this item in the popup menu doesn't exist");
                    }
                    return true;
                }
            });
            mBtnTracks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                    animation1.setDuration(75);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The popup opens only after the 150 ms blink has finished.
                            popupTracksMenu.show();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });

            // Request private photos
            // Don't show button to request private photos if there are none
            if (privatePhotosCount + unratedPhotosCount == 0) {
                // With zero private plus unrated photos, the request badge is removed and the
                // photos row is made unclickable.
                mBtnRequestPrivates.setVisibility(View.GONE);
                mLlPhotosHolder.setClickable(false);
            }

            mBtnRequestPrivates.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation1 = new AlphaAnimation(1.0f, 0.5f);
                    animation1.setDuration(75);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setRepeatCount(1);
                    animation1.setRepeatMode(Animation.REVERSE);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Sent with a null payload. The confirmation comes back as
                            // MESSAGE_REQUESTPRVIATES_DONE and shows a snackbar.
                            mController.handleMessage(ProfileController.MESSAGE_REQUESTPRVIATES, null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(animation1);
                }
            });

            mLlPhotosHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callOnClick runs the badge's listener directly, so a tap on the row gets the
                    // same blink and request as a tap on the badge.
                    mBtnRequestPrivates.callOnClick();
                }
            });

        } else {

            // Clear the options menu
            if (mMenu != null)
                mMenu.clear();

            // If we have no profile, then hide the buttons at the top of the profile
            mBtnIsTravelling.setVisibility(View.GONE);
            // Without a profile, the travelling, favourite and block badges all become GONE.
            mBtnIsFavourite.setVisibility(View.GONE);
            mBtnIsFavouriteNo.setVisibility(View.GONE);
            mBtnIsBlocked.setVisibility(View.GONE);
            mBtnIsBlockedNo.setVisibility(View.GONE);

            // Set username and online text
            mTvUsername.setText("Uh-oh :-(");
            // The error text is fixed English, not taken from string resources.
            mTvOnlineText.setText("Something's gone wrong");

            // Set the profile pic
            final String photoUrl = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/d7206f7a-dbd2-485d-8477-68cb2d5d302d.jpg";
            // A fixed placeholder file on the large photo path is loaded with AQuery's fade-in and
            // no callback.
            AQuery aq = new AQuery(getApplicationContext());
            aq.id(mBtnProfilePhoto).image(photoUrl, true, true, 0, 0, null, AQuery.FADE_IN);
        }

        // Runs after the current message finishes. Each badge that ended up VISIBLE is hidden and
        // shown again in one step, which requests a fresh layout and redraw without changing its
        // final visibility; badges that are not visible are left alone.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mBtnIsTravelling.getVisibility() == View.VISIBLE) {
                    mBtnIsTravelling.setVisibility(View.GONE);
                    mBtnIsTravelling.setVisibility(View.VISIBLE);
                }

                if (mBtnIsFavourite.getVisibility() == View.VISIBLE) {
                    mBtnIsFavourite.setVisibility(View.INVISIBLE);
                    mBtnIsFavourite.setVisibility(View.VISIBLE);
                }

                if (mBtnIsFavouriteNo.getVisibility() == View.VISIBLE) {
                    mBtnIsFavouriteNo.setVisibility(View.GONE);
                    mBtnIsFavouriteNo.setVisibility(View.VISIBLE);
                }

                if (mBtnIsBlocked.getVisibility() == View.VISIBLE) {
                    mBtnIsBlocked.setVisibility(View.GONE);
                    mBtnIsBlocked.setVisibility(View.VISIBLE);
                }

                if (mBtnIsBlockedNo.getVisibility() == View.VISIBLE) {
                    mBtnIsBlockedNo.setVisibility(View.GONE);
                    mBtnIsBlockedNo.setVisibility(View.VISIBLE);
                }

                if (mBtnTracks.getVisibility() == View.VISIBLE) {
                    mBtnTracks.setVisibility(View.GONE);
                    mBtnTracks.setVisibility(View.VISIBLE);
                }

                if (mBtnInstagram.getVisibility() == View.VISIBLE) {
                    mBtnInstagram.setVisibility(View.GONE);
                    mBtnInstagram.setVisibility(View.VISIBLE);
                }


                if (mBtnTwitter.getVisibility() == View.VISIBLE) {
                    mBtnTwitter.setVisibility(View.GONE);
                    mBtnTwitter.setVisibility(View.VISIBLE);
                }

                if (mBtnRequestPrivates.getVisibility() == View.VISIBLE) {
                    mBtnRequestPrivates.setVisibility(View.GONE);
                    mBtnRequestPrivates.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /* HELPER FUNCTIONS FOR UI */

    public String statsFormatted(Guy guy) {
        // Builds a line of up to four parts: age, role, then height and weight. Age and role each
        // carry their own trailing ".  ". For example, age 30, role 3, 180 cm and 75 kg in metric
        // give "30.  " + the versatile string + ".  180cm.  75kg". Accounts 1 to 4 always give "".
        String shortenedRole = "";
        String age = "";
        String statsLine = "";
        String height = "";
        String weight = "";
        String heightWeight = "";

        // We don't need stats on our dodgy system accounts
        if (guy.getUid() == 1 || guy.getUid() == 2 || guy.getUid() == 3 || guy.getUid() == 4) {
            statsLine = "";
        } else {
            // An age of zero or below is treated as unknown and left out.
            if (guy.getAge() > 0) {
                age = guy.getAge() + ".  ";
            }

            if (guy.getHeight() > 0.0) {
                height = heightFormatted(guy.getHeight());
            }

            if (guy.getWeight() > 0.0) {
                weight = weightFormatted(guy.getWeight());
            }

            // If only one of height and weight is present, it is used alone with no separator;
            // when both are present they are joined by ".  ".
            if (height.length() + weight.length() > 0) {
                heightWeight = height.length() > 0 && weight.length() > 0 ? height + ".  " + weight : height + weight;
            }

            shortenedRole = shortenRole(guy.getRole());

            statsLine = age + shortenedRole + heightWeight;

        }

        return statsLine;
    }

    /**
     * Roles 1 to 5 map to the spinner strings, each followed by ".  ". Any other value, including
     * 0 or a negative number, counts as undisclosed and yields "".
     */
    public String shortenRole(int role) {
        String roleShortened = "";

        if (role == 1) {
            // Active
            roleShortened = getResources().getString(R.string.spinner_role_active) + ".  ";

        } else if (role == 2) {
            // Active Versatile
            roleShortened = getResources().getString(R.string.spinner_role_activeversatile) + ".  ";

        } else if (role == 3) {
            // Versatile
            roleShortened = getResources().getString(R.string.spinner_role_versatile) + ".  ";

        } else if (role == 4) {
            // Passive-Versatile
            roleShortened = getResources().getString(R.string.spinner_role_passiveversatile) + ".  ";

        } else if (role == 5) {
            // Passive
            roleShortened = getResources().getString(R.string.spinner_role_passive) + ".  ";

        } else {
            // Undisclosed
            roleShortened = "";
        }

        return roleShortened;
    }

    /**
     * The incoming distance is treated as miles, and kilometres are derived with the factor
     * 1.609344. Systems 1 and 2 show miles and any other value shows kilometres, both with at most
     * one decimal: 2.0 gives "2 miles away" or "3.2 km away" (3.218688 rounded).
     */
    public String distanceFormatted(double distance) {
        double distanceRealMiles = distance;
        double distanceRealKm = distanceRealMiles * 1.609344;

        String distanceFormatted = "";

        if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 1 || WapoApplication.getMeasurementSystem(getApplicationContext()) == 2) {
            // miles
            DecimalFormat df = new DecimalFormat("#.#");
            distanceFormatted = df.format(distanceRealMiles) + " miles away";

        } else {
            // kilometres
            DecimalFormat df = new DecimalFormat("#.#");
            distanceFormatted = df.format(distanceRealKm) + " km away";
        }

        return distanceFormatted;
    }

    /**
     * Height arrives in centimetres; the metric branch prints it with "cm". Systems 1 and 2 print
     * the feet truncated to an int and the remaining inches rounded, in the form 5' 11"; other
     * systems print rounded centimetres, so 179.6 becomes "180cm". Input of zero or below gives
     * "".
     */
    public String heightFormatted(double heightMetric) {
        String heightFormatted = "";

        if (heightMetric > 0.0) {

            if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 1 || WapoApplication.getMeasurementSystem(getApplicationContext()) == 2) {
                // Imperial - feet
                double heightFeet = Measurements.MetricHeightToFeet(heightMetric);
                double heightInches = Measurements.MetricHeightToInchesRemaining(heightMetric);
                // The cast truncates the feet, while the inches go through Math.round first.
                heightFormatted = (int) heightFeet + "' " + (int) Math.round(heightInches) + "\"";

            } else {
                // Metric - cm
                heightFormatted = (int) Math.round(heightMetric) + "cm";
            }
        } else {
            heightFormatted = "";
        }

        return heightFormatted;
    }

    /**
     * Picks one of three formats. System 1 prints stones and the leftover pounds, both rounded;
     * system 2 prints total pounds; anything else prints kilograms, so 75.4 gives "75kg". The
     * conversions come from Measurements, and input of zero or below gives "".
     */
    public String weightFormatted(double weightMetric) {
        String weightFormatted = "";

        if (weightMetric > 0.0) {
            if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 1) {
                // Imperial (UK) - stones
                double weightStones = Measurements.MetricWeightToStones(weightMetric);
                double weightPounds = Measurements.MetricWeightToPoundsRemaining(weightMetric);
                weightFormatted = (int) Math.round(weightStones) + "st " + (int) Math.round(weightPounds) + "lbs";

            } else if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 2) {
                // Imperial - pounds
                double weightPounds = Measurements.MetricWeightToPounds(weightMetric);
                weightFormatted = (int) Math.round(weightPounds) + "lbs";

            } else {
                // Metric - kg
                weightFormatted = (int) Math.round(weightMetric) + "kg";
            }
        } else {
            weightFormatted = "";
        }

        return weightFormatted;
    }

    /* MENU */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate appends items, so the menu is cleared first to avoid a second copy when it is
        // rebuilt. The menu is stored so that UpdateUI can clear it for special accounts once the
        // profile is known.
        menu.clear();
        getMenuInflater().inflate(R.menu.profile_fragment, menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home and upgrade work without a profile. Every report item needs the Guy and is rejected
     * with false while the Guy is null, and unknown items also return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean didItemClickWork = true;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        } else if (item.getItemId() == R.id.menu_upgrade) {
            Intent intent = new Intent(this, SubscriptionsActivity.class);
            // MULTIPLE_TASK together with NEW_TASK starts the subscription screen in a new task,
            // even if one already exists.
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (mModel.getGuy() == null) {
            // The report items need the guy, who is not loaded (yet).
            didItemClickWork = false;

        } else if (item.getItemId() == R.id.menu_report_abusive) {
            // Opens the report page in an external browser. The query parameters are the device
            // identifier, the reported user's id, the REPORT_TYPE_* code (0 here), the user's own
            // id and the app name.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_web_host) + "/report.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(this) + "&otherBoyId=" + mModel.getGuy().getUid()  + "&reportType=" + REPORT_TYPE_ABUSIVE  + "&thisBoyId=" + WapoApplication.getAccountId(this)  + "&appName=" + WapoApplication.gAppName));
            startActivity(browse);

        } else if (item.getItemId() == R.id.menu_report_other) {
            // Same URL with REPORT_TYPE_OTHER, which is 6.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_web_host) + "/report.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(this) + "&otherBoyId=" + mModel.getGuy().getUid()  + "&reportType=" + REPORT_TYPE_OTHER  + "&thisBoyId=" + WapoApplication.getAccountId(this)  + "&appName=" + WapoApplication.gAppName));
            startActivity(browse);

        } else if (item.getItemId() == R.id.menu_report_underage) {
            // Same URL with REPORT_TYPE_UNDERAGE, which is 5.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_web_host) + "/report.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(this) + "&otherBoyId=" + mModel.getGuy().getUid()  + "&reportType=" + REPORT_TYPE_UNDERAGE  + "&thisBoyId=" + WapoApplication.getAccountId(this)  + "&appName=" + WapoApplication.gAppName));
            startActivity(browse);

        } else if (item.getItemId() == R.id.menu_report_escort) {
            // Same URL with REPORT_TYPE_ESCORT, which is 4.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_web_host) + "/report.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(this) + "&otherBoyId=" + mModel.getGuy().getUid()  + "&reportType=" + REPORT_TYPE_ESCORT  + "&thisBoyId=" + WapoApplication.getAccountId(this)  + "&appName=" + WapoApplication.gAppName));
            startActivity(browse);

        } else if (item.getItemId() == R.id.menu_report_oldprofile) {
            // Same URL with REPORT_TYPE_OLDPROFILE, which is 3.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_web_host) + "/report.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(this) + "&otherBoyId=" + mModel.getGuy().getUid()  + "&reportType=" + REPORT_TYPE_OLDPROFILE  + "&thisBoyId=" + WapoApplication.getAccountId(this)  + "&appName=" + WapoApplication.gAppName));
            startActivity(browse);

        } else if (item.getItemId() == R.id.menu_report_myphotos) {
            // Same URL with REPORT_TYPE_MYPHOTOS, which is 2.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_web_host) + "/report.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(this) + "&otherBoyId=" + mModel.getGuy().getUid()  + "&reportType=" + REPORT_TYPE_MYPHOTOS  + "&thisBoyId=" + WapoApplication.getAccountId(this)  + "&appName=" + WapoApplication.gAppName));
            startActivity(browse);

        } else if (item.getItemId() == R.id.menu_report_photo) {
            // Same URL with REPORT_TYPE_PHOTO, which is 1.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_web_host) + "/report.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(this) + "&otherBoyId=" + mModel.getGuy().getUid()  + "&reportType=" + REPORT_TYPE_PHOTO  + "&thisBoyId=" + WapoApplication.getAccountId(this)  + "&appName=" + WapoApplication.gAppName));
            startActivity(browse);

        } else {
            didItemClickWork = false;
            Log.e(WapoApplication.getTag(), "Error. Should not be able to choose this item from options menu");
        }

        return didItemClickWork;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown, so it covers a profile that loaded before the menu
        // existed. It clears the stored mMenu only when the passed menu has items and the Guy is
        // accounts 1 to 4 or the user's own account.
        if (mModel != null && mModel.getGuy() != null && menu.size() > 0) {
            // The special accounts don't have a menu
            if ((mModel.getGuy().getUid() == 1 || mModel.getGuy().getUid() == 2 || mModel.getGuy().getUid() == 3 || mModel.getGuy().getUid() == 4 || mModel.getGuy().getUid() == WapoApplication.getAccountId(this) ) && mMenu != null) {
                mMenu.clear();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* HANDLE MESSAGE */

    @Override
    public boolean handleMessage(Message msg) {
        // Entry point for the controller's replies, as registered in onCreate. Every case that
        // touches the UI posts its work to mHandler rather than acting inline. The method returns
        // false only for unknown message codes.
        boolean didHandle = true;

        switch (msg.what) {
            case ProfileController.MESSAGE_FAVOURITE_DONE:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Add/remove this person from the list of our favourites
                        WapoApplication.gDirtyGuyFromProfileFragment = mModel.getGuy();

                        // The current Guy is first stored in
                        // WapoApplication.gDirtyGuyFromProfileFragment. Both branches of the
                        // subscription test then call addFavouriteDone, so what is shown does not
                        // depend on the premium state.
                        if (WapoApplication.isUserSubscribed(ProfileActivity.this) && !PrimitiveDataStorage.getString(ProfileActivity.this, "kPremiumType").equalsIgnoreCase("free")) {
                            addFavouriteDone();

                        } else {
                            addFavouriteDone();
                        }
                    }
                });
                break;
            }
            case ProfileController.MESSAGE_FAVOURITE_ERROR:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error toast is chosen from the model's current flag: afh when it
                        // reads as favourite, afi otherwise.
                        if (mModel.getGuy().getIsFavourite()) {
                            ToastCompat toast = ToastCompat.makeText(ProfileActivity.this, getResources().getString(R.string.afh), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else {
                            ToastCompat toast = ToastCompat.makeText(ProfileActivity.this, getResources().getString(R.string.afi), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                break;
            }
            case ProfileController.MESSAGE_BLOCK_DONE:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Add/remove this person from the list of our blocking
                        WapoApplication.gDirtyGuyFromProfileFragment = mModel.getGuy();

                        // Same pattern as the favourite reply: the Guy is stored in the shared
                        // field, and both branches call addBlockingDone.
                        if (WapoApplication.isUserSubscribed(ProfileActivity.this) && !PrimitiveDataStorage.getString(ProfileActivity.this, "kPremiumType").equalsIgnoreCase("free")) {
                            addBlockingDone();

                        } else {
                            addBlockingDone();
                        }
                    }
                });
                break;
            }
            case ProfileController.MESSAGE_BLOCK_ERROR:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // afj or afk is shown, chosen by the model's current blocked flag.
                        if (mModel.getGuy().getIsBlocked()) {
                            ToastCompat toast = ToastCompat.makeText(ProfileActivity.this, getResources().getString(R.string.afj), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else {
                            ToastCompat toast = ToastCompat.makeText(ProfileActivity.this, getResources().getString(R.string.afk), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                break;
            }
            // Track results need no UI change, and errors are only logged.
            case ProfileController.MESSAGE_TRACK_DONE:{

                break;
            }
            case ProfileController.MESSAGE_TRACK_ERROR:{
                Log.e(WapoApplication.getTag(), "Error sending track");
                break;
            }
            // Success and failure both re-render. If the model still has no Guy after a failed
            // load, UpdateUI shows the error layout.
            case ProfileController.MESSAGE_LOAD_PROFILE_DONE:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateUI();
                    }
                });
                break;
            }
            case ProfileController.MESSAGE_LOAD_PROFILE_ERROR:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateUI();
                    }
                });
                break;
            }
            // For a deleted profile, a long toast is shown and finish() then closes the screen.
            case ProfileController.MESSAGE_LOAD_PROFILE_DELETED:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (WapoApplication.isWapaBuild(ProfileActivity.this)) {
                            ToastCompat toast = ToastCompat.makeText(ProfileActivity.this, getResources().getString(R.string.alert_deletedhisprofile_brenda), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else {
                            ToastCompat toast = ToastCompat.makeText(ProfileActivity.this, getResources().getString(R.string.alert_deletedhisprofile), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        finish();
                    }
                });
                break;
            }
            case ProfileController.MESSAGE_REQUESTPRVIATES_DONE:{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches confirm the same way, through sendPrivateRequestDone.
                        if (WapoApplication.isUserSubscribed(ProfileActivity.this) && !PrimitiveDataStorage.getString(ProfileActivity.this, "kPremiumType").equalsIgnoreCase("free")) {
                            sendPrivateRequestDone();

                        } else {
                            sendPrivateRequestDone();
                        }
                    }
                });


                break;
            }
            default:{
                // Returning false lets the Handler fall back to its own handleMessage for codes
                // this screen does not know.
                didHandle = false;
                break;
            }
        }

        return  didHandle;
    }

    /**
     * Reads the model's favourite flag once the controller has replied, then announces it and sets
     * the badge pair to match: true shows toast_favourited and makes mBtnIsFavourite visible,
     * false shows toast_unfavourited and makes mBtnIsFavouriteNo visible.
     */
    public void addFavouriteDone() {
        if (mModel.getGuy().getIsFavourite()) {
            Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_favourited), Snackbar.LENGTH_SHORT).show();
            mBtnIsFavourite.setVisibility(View.VISIBLE);
            mBtnIsFavouriteNo.setVisibility(View.INVISIBLE);
        } else {
            Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_unfavourited), Snackbar.LENGTH_SHORT).show();
            mBtnIsFavourite.setVisibility(View.INVISIBLE);
            mBtnIsFavouriteNo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as addFavouriteDone but for the blocked flag, using toast_blocked or toast_unblocked
     * and the mBtnIsBlocked pair.
     */
    public void addBlockingDone() {
        if (mModel.getGuy().getIsBlocked()) {
            Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_blocked), Snackbar.LENGTH_SHORT).show();
            mBtnIsBlocked.setVisibility(View.VISIBLE);
            mBtnIsBlockedNo.setVisibility(View.INVISIBLE);
        } else {
            Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_unblocked), Snackbar.LENGTH_SHORT).show();
            mBtnIsBlocked.setVisibility(View.INVISIBLE);
            mBtnIsBlockedNo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a confirmation snackbar; no badge changes after a private-photo request.
     */
    public void sendPrivateRequestDone() {
        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_requestsent), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tagged with this screen's name, and globalOnPause below receives the same tag.
        WapoApplication.globalOnResume(getApplicationContext(), "ProfileActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "ProfileActivity");
    }

}
