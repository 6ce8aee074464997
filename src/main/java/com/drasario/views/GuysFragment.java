/*
 * Shows one list of people (nearest, favourites, blocked, global, tracks or travel), picked by the
 * "gridType" argument, as a column grid or, for tracks, a single list. Each load first passes the
 * location permission check, then runs on a fresh worker thread that blocks until a location is
 * found (travel skips this) and sends a LoadGuysOptionsModel to GuysController. The controller
 * reports back through a Handler wired to handleMessage, and every view change is posted to
 * mHandler and skipped once the fragment is detached. GuysModel is shared by the controller and
 * both adapters, and WapoApplication globals carry the last location, the tracks count,
 * preference-change flags and a profile edit between screens. Options-menu badges are rebuilt each
 * time the menu is invalidated, from the message cache and the static tracks count.
 */
package com.drasario.views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.GuysGridAdapter;
import com.drasario.adapters.GuysListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.GuysController;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.LoadGuysOptionsModel;
import com.drasario.models.Message;
import com.drasario.models.OnChangeListener;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.LegacyLocation;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.AppRater;
import com.drasario.widgets.SubscriptionDialogs;
import com.webianks.library.PopupBubble;

import java.util.ArrayList;
import java.util.Date;

import moe.banana.support.ToastCompat;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class GuysFragment extends Fragment implements
        OnChangeListener<GuysModel>,
        Handler.Callback,
        AbsListView.OnScrollListener,

        //location dependencies
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built and connected in onCreateView and disconnected and nulled in onDestroyView;
     * getLocation polls it from worker threads, so it can become null while a poll is running,
     * which surfaces as an exception caught inside getLocation.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * The same instance is handed to the controller and to both adapters, so whatever the
     * controller writes into it is what the adapters draw and what the item click handlers index
     * by position.
     */
    private GuysModel mModel;
    private GuysController mController;
    private GuysGridAdapter mGuysGridAdapter;
    private GuysListAdapter mGuysListAdapter;
    private int mNumberImagesPerRow;
    /**
     * Set true at the start of every load entry point and cleared only by the
     * MESSAGE_LOAD_GUYS_DONE and MESSAGE_LOAD_GUYS_ERROR replies; onScroll reads it so a second
     * load-more is not started while one is still running.
     */
    private Boolean mGuysIsLoading = false;
    private int mGridType = 0; //Nearest = 0, Favourites = 1, Blocked = 2, Global = 3, Tracks = 4, Travel = 5
    private ActionBar mActionBar;

    /**
     * Read from the "isModal" argument; when true the fragment shows its own toolbar as the action
     * bar and onCreateOptionsMenu leaves the menu empty.
     */
    private boolean mIsModal = false;
    /**
     * Created in onCreate, so its runnables run on the thread that created the fragment;
     * controller replies and tracks-count broadcasts are posted through it before any view is
     * touched.
     */
    private Handler mHandler;
    /**
     * Static, so every instance of this fragment shares one tracks badge count;
     * setNotifCountTracks writes it and onCreateOptionsMenu reads it.
     */
    private static int mNotifCountTracks = 0;
    private MenuInflater mMenuInflater = null;

    //UI
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Holds the grid and list; it is shown or hidden opposite the unable-to-load layout by the
     * display...View methods.
     */
    private RelativeLayout mRlGuysGridParent;
    private LinearLayout mLlUnableToLoad, mLlNoResults;
    private ButtonWithImageBoxCustom mBtnUnableToLoad;
    private ButtonWithImageBoxCustom mBtnWapoWeb;
    /**
     * Only the grid has this fragment as scroll listener, so load-more and the load-more bubble
     * are driven from the grid alone.
     */
    private GridView mGridView;
    private ListView mListView;
    private FloatingActionsMenu mFabMain;
    /**
     * Hidden at start and shown by onScroll near the end of the nearest grid for non-subscribers
     * when the remote-config experiment flag is on; tapping it opens the premium-only dialog.
     */
    private PopupBubble mPbLoadMore;

    //Banner
    ViewGroup mVgBannerAdHolder = null;
    /**
     * Paired with the banner holder: onResume sets both heights to 0 for paying users so neither
     * the banner nor the space kept for it takes room.
     */
    ViewGroup mVgFabSpacer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before the guard below so the base Fragment state is restored even when the
        // fragment bails out.
        super.onCreate(savedInstanceState);
        // Without an activity or resources none of the controller, handler or receiver set-up can
        // run, so the fragment stays inert.
        if( getActivity() == null || getResources() == null ) {
            return;
        }
        mHandler = new Handler();
        // Lets onCreateOptionsMenu and onOptionsItemSelected be called for this fragment.
        setHasOptionsMenu(true);
        mModel = new GuysModel();
        // The controller gets the application context, not the activity, so it does not hold on to
        // an activity that may be destroyed.
        mController = new GuysController(mModel, getActivity().getApplicationContext());
        // Handler(this) makes the controller's outbox messages arrive in handleMessage on this
        // thread's looper.
        mController.addOutboxHandler(new Handler(this));

        // Paired with the unregister in onDestroy; the receiver only refreshes the tracks badge
        // from WapoApplication.gTrackCount.
        getActivity().registerReceiver(broadcastReceiverTracksCountReceived, new IntentFilter("com.drasario.trackscountreceived"));
    }

    @Override
    public void onDestroy() {
        // Uses the same guard as onCreate so it only unregisters when the activity is available.
        if( getActivity() != null && getResources() != null ) {
            getActivity().unregisterReceiver(broadcastReceiverTracksCountReceived);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(WapoApplication.getTag(), "ConversationFragment. OnDestroyView");

        // Disconnecting here ties the location connection to the view's lifetime; it is rebuilt
        // and reconnected in the next onCreateView.
        if( mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the guard so a view is still returned when the fragment cannot set
        // itself up.
        View viewer = inflater.inflate(R.layout.fragment_guys, container, false);
        if( getActivity() == null || getResources() == null ) {
            return viewer;
        }

        // Connection runs asynchronously; onConnected primes WapoApplication.gLastLocation and
        // getLocation waits for isConnected on a worker thread.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        Bundle bundle = this.getArguments();
        // Precondition: the fragment must be created with an arguments Bundle, since getInt is
        // called on it directly; "gridType" defaults to 0 (nearest) when absent.
        mGridType = bundle.getInt("gridType");
        mIsModal = bundle.getBoolean("isModal", false);
        // In modal mode the layout's own toolbar becomes the support action bar with an up arrow
        // and a title picked from the grid type.
        if(mIsModal){
            Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            if(toolbar!=null){
                ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
                mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setDisplayUseLogoEnabled(false);

                // Stays empty when the grid type matches none of the known constants.
                String title = "";
                if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
                    title = getActivity().getString(R.string.tracks);
                } else if( mGridType == GuysController.GRID_TYPE_GLOBAL ) {
                    title = getActivity().getString(R.string.global);
                } else if( mGridType == GuysController.GRID_TYPE_FAVOURITES ) {
                    title = getActivity().getString(R.string.favourites);
                } else if( mGridType == GuysController.GRID_TYPE_BLOCKED ) {
                    title = getActivity().getString(R.string.blocked);
                } else if( mGridType == GuysController.GRID_TYPE_NEAREST ) {
                    title = getActivity().getString(R.string.nearest);
                } else if( mGridType == GuysController.GRID_TYPE_TRAVEL ) {
                    title = getActivity().getString(R.string.travel);
                }
                mActionBar.setTitle(title);
            }
        }

        //Pull to refresh
        mPullToRefreshLayout = (SwipeRefreshLayout)viewer.findViewById(R.id.ptr_layout);
        // A pull always starts a fresh first page (loadMore false) for the current grid type
        // through the permission check.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GuysFragmentPermissionsDispatcher.doLoadWithCheck(GuysFragment.this, false, mGridType);
            }
        });

        /** Get the number of images per row to show **/
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics are read from the default display at creation, so rotation only changes the
        // column count when the view is rebuilt.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Boolean isPortrait = true;

        // Code for fixed number of images in row
        mNumberImagesPerRow = getResources().getInteger(R.integer.PROFILES_IN_GRID_ROW);

        // Landscape is judged by comparing the current width to the height, not by the
        // configuration orientation.
        if ((float)dm.widthPixels > dm.heightPixels) {
            isPortrait = false;
        }

        //Landscape gets one extra image per row
        if (!isPortrait) {
            // Example: a resource value of 3 becomes 4 columns in landscape, and on a 1920 px wide
            // screen each cell is then 1920 / 4 = 480 px wide; in portrait at 1080 px with 3
            // columns the cell is 360 px.
            mNumberImagesPerRow = mNumberImagesPerRow + 1;
        }

        //We have to get the dimensions of the individual grid items in pixels.
        //Calculate the actual available width divided by the images per row.
        int widthGridCellPxActual = dm.widthPixels / mNumberImagesPerRow;

        //If this is a Wapa build then alter text
        if(WapoApplication.isWapaBuild(getActivity())) {
            // Wapa builds replace the no-results and cannot-load texts with their own string
            // resources.
            TextView tvNoResults = (TextView) viewer.findViewById(R.id.tv_no_results);
            tvNoResults.setText(getActivity().getResources().getString(R.string.acm_brenda));
            TextBoxCustom tbcCantLoad = (TextBoxCustom) viewer.findViewById(R.id.tbc_cant_load);
            tbcCantLoad.setTextBody(getActivity().getResources().getString(R.string.acj_brenda));
        }

        //Setup UI
        mRlGuysGridParent = (RelativeLayout) viewer.findViewById(R.id.guys_grid_item_parent);
        mLlUnableToLoad = (LinearLayout) viewer.findViewById(R.id.edit_profile_unableToLoad);
        mLlNoResults = (LinearLayout) viewer.findViewById(R.id.edit_profile_noResults);
        mBtnUnableToLoad = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_unableToLoad_button);
        // A button with image wrapper; its clickable part is reached through getButton() below.
        mBtnWapoWeb = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_visitWapoWeb_button);

        //Setup guys grid
        mGuysGridAdapter = new GuysGridAdapter(viewer.getContext(), mModel, mGridType, widthGridCellPxActual);
        mGridView = (GridView) viewer.findViewById(R.id.gridview);
        // Column count and the cell width passed to the adapter are both derived from
        // mNumberImagesPerRow, so they must change together, as onResume does.
        mGridView.setNumColumns(mNumberImagesPerRow);
        mGridView.setOnScrollListener(this);
        mGridView.setAdapter(mGuysGridAdapter);
        // Position is used straight as an index into the shared model's list, so the adapter's
        // item order must match mModel.getGuys().
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Read at click time, so it reflects whatever the latest load or cache update put
                // in the model.
                Guy guy = mModel.getGuys().get(position);

                //Open profile view activity
                Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                //Add flags to consider if activity already exists/intelligence/optimisation when this intent is launched
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // The activity is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK because there is no calling activity task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The model item is passed as a Parcelable extra; Guy must implement Parcelable or
                // this cast throws ClassCastException.
                intent.putExtra("Guy", (Parcelable) guy);

                // Same grid-type to title mapping as the modal toolbar, so the profile screen
                // shows where the user came from.
                String title = "";
                if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
                    title = getActivity().getString(R.string.tracks);
                } else if( mGridType == GuysController.GRID_TYPE_GLOBAL ) {
                    title = getActivity().getString(R.string.global);
                } else if( mGridType == GuysController.GRID_TYPE_FAVOURITES ) {
                    title = getActivity().getString(R.string.favourites);
                } else if( mGridType == GuysController.GRID_TYPE_BLOCKED ) {
                    title = getActivity().getString(R.string.blocked);
                } else if( mGridType == GuysController.GRID_TYPE_NEAREST ) {
                    title = getActivity().getString(R.string.nearest);
                } else if( mGridType == GuysController.GRID_TYPE_TRAVEL ) {
                    title = getActivity().getString(R.string.travel);
                }
                intent.putExtra("Title", title);

                getActivity().getApplicationContext().startActivity(intent);
            }
        });

        //Setup guys list
        mGuysListAdapter = new GuysListAdapter(viewer.getContext(), R.layout.row_item_chats, mModel);
        // The list is made visible only for the tracks grid, by the load methods.
        mListView = (ListView) viewer.findViewById(R.id.listview);
        mListView.setAdapter(mGuysListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Guy guy = mModel.getGuys().get(position);

                //Open profile view activity
                Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                //Add flags to consider if activity already exists/intelligence/optimisation when this intent is launched
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Guy", (Parcelable) guy);

                // The title is fixed to tracks because the list view is shown only for the tracks
                // grid.
                String title = getActivity().getString(R.string.tracks);
                intent.putExtra("Title", title);

                getActivity().getApplicationContext().startActivity(intent);
            }
        });

        //Load more
        mPbLoadMore = (PopupBubble)viewer.findViewById(R.id.popup_bubble);
        // Hidden until onScroll decides the user is near the end of the nearest grid.
        mPbLoadMore.hide();
        mPbLoadMore.setPopupBubbleListener(new PopupBubble.PopupBubbleClickListener() {
            @Override
            public void bubbleClicked(Context context) {
                // The number shown in the dialog and in the bubble text both come from the
                // "load_more_number" remote-config value.
                AlertDialog alert = SubscriptionDialogs.PremiumOnly_LoadMore(getActivity(), WapoApplication.gFirebaseRemoteConfig.getString("load_more_number"));
                alert.show();
            }
        });
        String _loadMoreText = getString(R.string.load_more_people, WapoApplication.gFirebaseRemoteConfig.getString("load_more_number"));
        // Wapa builds use their own format string for the bubble text with the same number filled
        // in.
        if (WapoApplication.isWapaBuild(getActivity().getApplicationContext())) {
            _loadMoreText = getString(R.string.load_more_people_wapa, WapoApplication.gFirebaseRemoteConfig.getString("load_more_number"));
        }
        // Text is set once here, so a change in the remote-config value shows only when the view
        // is rebuilt.
        mPbLoadMore.updateText(_loadMoreText);

        /** Setup buttons instances and clickers **/
        mBtnUnableToLoad.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the unable-to-load screen is a fresh first-page load, the same as
                // pull to refresh.
                GuysFragmentPermissionsDispatcher.doLoadWithCheck(GuysFragment.this, false, mGridType);
            }
        });
        // Opens a fixed web page in whatever app handles ACTION_VIEW.
        mBtnWapoWeb.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/example_account"));
                startActivity(browse);
            }
        });

        //FloatingActionButtons
        viewer.findViewById(R.id.fab_favourites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mFabMain is read when the button is clicked, so it is assigned below by the time
                // any of these listeners run.
                mFabMain.toggle();
                Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
                // Each floating button opens a new GuysActivity for another grid type using the
                // numbers listed beside mGridType: 1 favourites, 2 blocked, 3 global, 5 travel.
                intent.putExtra("gridType", 1);
                getActivity().startActivity(intent);
            }
        });
        viewer.findViewById(R.id.fab_blocked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFabMain.toggle();
                Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
                intent.putExtra("gridType", 2);
                getActivity().startActivity(intent);
            }
        });
        viewer.findViewById(R.id.fab_global).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFabMain.toggle();
                Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
                intent.putExtra("gridType", 3);
                getActivity().startActivity(intent);
            }
        });
        viewer.findViewById(R.id.fab_travel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFabMain.toggle();
                Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
                intent.putExtra("gridType", 5);
                // freeTravelLoad is false here and true when a location lookup fails and the user
                // is sent to travel mode from the dialog.
                intent.putExtra("freeTravelLoad", false);
                getActivity().startActivity(intent);
            }
        });
        mFabMain = (FloatingActionsMenu) viewer.findViewById(R.id.fab_main);

        //If we're not in the nearby mode don't show the main fab
        if(mGridType == GuysController.GRID_TYPE_NEAREST) {
            mFabMain.setVisibility(View.VISIBLE);
        }else {
            mFabMain.setVisibility(View.GONE);
        }

        //Adview
        mVgBannerAdHolder = (ViewGroup) viewer.findViewById(R.id.adviewholder);

        //Fab spacer
        mVgFabSpacer = (ViewGroup) viewer.findViewById(R.id.fab_spacer);

        //Load guys
        if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
            // Tracks skip the cache and load straight from the controller.
            GuysFragmentPermissionsDispatcher.doLoadWithCheck(this, false, mGridType);
        } else if( mGridType == GuysController.GRID_TYPE_GLOBAL ) {
            // Global, favourites and blocked load from cache first and then reload
            // (LOAD_TYPE_CACHE_THEN_LOAD).
            GuysFragmentPermissionsDispatcher.unarchiveModelThenDoLoadWithCheck(this);
        } else if( mGridType == GuysController.GRID_TYPE_FAVOURITES ) {
            //Favourites
            GuysFragmentPermissionsDispatcher.unarchiveModelThenDoLoadWithCheck(this);
        } else if( mGridType == GuysController.GRID_TYPE_BLOCKED ) {
            //Block
            GuysFragmentPermissionsDispatcher.unarchiveModelThenDoLoadWithCheck(this);
        } else if( mGridType == GuysController.GRID_TYPE_NEAREST ) {
            // Nearest uses LOAD_TYPE_CACHE_OR_LOAD through unarchiveModelOrDoLoad.
            GuysFragmentPermissionsDispatcher.unarchiveModelOrDoLoadWithCheck(this);
        } else if( mGridType == GuysController.GRID_TYPE_TRAVEL && getActivity() != null ) {
            // The travel place chosen elsewhere is stored under "kSelectedLocationDescription" and
            // used as the title.
            String locationDescription = PrimitiveDataStorage.getString(getActivity(), "kSelectedLocationDescription");
            // Names longer than 16 characters are cut to 15 and get "..", so a 20-character name
            // shows as 17 characters.
            if(locationDescription.length() > 16) {
                locationDescription = locationDescription.substring(0, 15);
                locationDescription += "..";
            }

            //Update the action bar title
            if( getActivity() != null ) {
                // mActionBar is assigned only in the modal branch above, so this line needs the
                // travel grid to be opened with "isModal" true.
                mActionBar.setTitle(locationDescription);
            }

            // Travel loads need no device location; doLoad sends them with a null location.
            GuysFragmentPermissionsDispatcher.doLoadWithCheck(this, false, mGridType);
        }

        // On each batch of received messages the options menu is invalidated so the
        // unread-conversation badge is recounted.
        MessagesSingleton.getInstance().setListener(new MessagesSingleton.MessagesListener() {
            @Override
            public void onMessagesReceived(ArrayList<Message> messagesReceived, Date dtNow) {
                updateNotifCountMessagesBadgeWithLatestValue();
            }
            @Override
            public void onMessageSent(Message messageSent) {
            }
        });

        return viewer;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the dispatcher call the load method, the denied handler or the never-ask
        // handler for this request.
        GuysFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without an activity none of the banner, preference or badge updates can run.
        if( getActivity() == null || getResources() == null ) {
            return;
        }

        //Check payment status and if free user then display adview
        if( WapoApplication.isUserSubscribed(getActivity()) && !PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free") ) {
            //Adjust layout params to undisplay adview holder
            mVgBannerAdHolder.getLayoutParams().height = 0;
            mVgFabSpacer.getLayoutParams().height = 0;
        } else {
            // The banner view is one shared instance for the app; nothing is added when it has not
            // been created.
            if( WapoApplication.getMoPubViewSingleton() != null ) {
                //Remove from parent and add to our content layout
                WapoApplication.removeMoPubViewSingletonFromParent();
                // It is first detached from its old parent because an Android view can have only
                // one parent and addView throws otherwise.
                mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                mVgBannerAdHolder.setVisibility(View.VISIBLE);
            }
        }

        // The flag is cleared before reloading so returning to this screen again does not reload
        // twice for one preference change.
        if( WapoApplication.gPreferenceChanged == true ) {
            WapoApplication.gPreferenceChanged = false;

            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aes), Toast.LENGTH_LONG);
            toast.show();

            //Do the work
            GuysFragmentPermissionsDispatcher.doLoadWithCheck(this, false, mGridType);
        }

        // Set when the images-per-row preference changes; it is cleared at once so the
        // recalculation happens once per change.
        if( WapoApplication.gPreferenceChangedImageSize == true ) {
            WapoApplication.gPreferenceChangedImageSize = false;

            //Refetch the images per row value
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // An empty default means no stored value, and then the current column count is kept.
            String imagesPerRow = settings.getString("listpreference_images_in_row", "");
            if( imagesPerRow.length() > 0 ) {
                try {
                    // A value that is not a number throws NumberFormatException, which is logged
                    // below and leaves the grid unchanged.
                    mNumberImagesPerRow = Integer.valueOf(imagesPerRow);

                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                    //We have to get the dimensions of the individual grid items in pixels.
                    //Calculate the actual available width divided by the images per row.
                    int widthGridCellPxActual = dm.widthPixels / mNumberImagesPerRow;

                    // The adapter's cell width and the grid's columns are only reset when the
                    // count really changed, avoiding a needless relayout.
                    if( mGridView.getNumColumns() != mNumberImagesPerRow ) {
                        mGuysGridAdapter.setImageWidth(widthGridCellPxActual);
                        mGridView.setNumColumns(mNumberImagesPerRow);
                    }
                } catch(NumberFormatException ex) {
                    Log.e(WapoApplication.getTag(), "Error converting number of images per row setting into a number");
                }
            }
        }

        //Pass the guy changed on the profile screen to the controller
        if( WapoApplication.gDirtyGuyFromProfileFragment != null ) {
            // A copy of the guy edited on the profile screen is handed to the controller; the
            // reply MESSAGE_UPDATE_GUY_IN_MODEL_DONE in handleMessage refreshes the adapters.
            Guy updatedGuy = WapoApplication.gDirtyGuyFromProfileFragment.clone();
            // The global is not cleared here, so the same edit is passed again on each resume
            // while it stays set.
            mController.handleMessage(GuysController.MESSAGE_UPDATE_GUY_IN_MODEL, updatedGuy);
        }

        //Update the tracks count
        setNotifCountTracks(WapoApplication.gTrackCount);

        //Update messages count
        updateNotifCountMessagesBadgeWithLatestValue();
    }

    /**
     * Runs only through GuysFragmentPermissionsDispatcher after location permission is held; it
     * loads cached results and then refreshes (LOAD_TYPE_CACHE_THEN_LOAD).
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    public void unarchiveModelThenDoLoad() {
        // Marks a load as running before any thread starts so onScroll cannot start a load-more in
        // between.
        mGuysIsLoading = true;

        //Depending on the mode decide whether to hide the grid or list view
        if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        //Display grid view?
        displayGridView();

        //On a background thread make sure we are connected to the playservices wrapper for location and once successfully connected try and update location for this fragment.
        HandlerThread workerThread = new HandlerThread("Worker Thread");
        // Each call starts its own worker thread because getLocation blocks it with sleeps for up
        // to tens of seconds.
        workerThread.start();
        Handler workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Blocks until a location is found or every waiting step has run out; the result
                // is left in WapoApplication.gLastLocation.
                getLocation();
                //This loads from persistence and prepares for the next load from the backend
                if( WapoApplication.gLastLocation != null ) {
                    LoadGuysOptionsModel loadingOptions = new LoadGuysOptionsModel();
                    loadingOptions.loadMore = false;
                    loadingOptions.gridType = mGridType;
                    loadingOptions.loadType = GuysController.LOAD_TYPE_CACHE_THEN_LOAD;
                    loadingOptions.location = WapoApplication.gLastLocation;
                    // The controller gets the cache request on this worker thread; its answer
                    // arrives as MESSAGE_LOAD_GUYS_FROM_CACHE_DONE in handleMessage.
                    mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE, loadingOptions);
                    // quitSafely lets this runnable finish and then ends the worker thread's loop.
                    Looper.myLooper().quitSafely(); // this load thread is done
                } else {
                    // The fragment may have been detached during the long location wait, so the
                    // dialog is only built with a live activity.
                    if( getActivity() == null || getResources() == null ) {
                        return;
                    }
                    // With no location at all the user is offered travel mode, opened with
                    // freeTravelLoad true.
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.alert_cantfindlocation_entertravelmode)
                            .positiveText(R.string.ok) //ok
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
                                    intent.putExtra("gridType", 5); //ie. Travel
                                    intent.putExtra("freeTravelLoad", true);
                                    getActivity().startActivity(intent);
                                }
                            }).show();

                }
            }
        });
    }

    /**
     * Same flow as unarchiveModelThenDoLoad but with LOAD_TYPE_CACHE_OR_LOAD; it is the first load
     * of the nearest grid.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    public void unarchiveModelOrDoLoad() {
        mGuysIsLoading = true;

        //Depending on the mode decide whether to hide the grid or list view
        if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        //Display grid view?
        displayGridView();

        //On a background thread make sure we are connected to the playservices wrapper for location and once successfully connected try and update location for this fragment.
        HandlerThread workerThread = new HandlerThread("Worker Thread");
        workerThread.start();
        Handler workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                getLocation();
                if( WapoApplication.gLastLocation != null ) {
                    LoadGuysOptionsModel loadingOptions = new LoadGuysOptionsModel();
                    loadingOptions.loadMore = false;
                    loadingOptions.gridType = mGridType;
                    loadingOptions.loadType = GuysController.LOAD_TYPE_CACHE_OR_LOAD;
                    loadingOptions.location = WapoApplication.gLastLocation;
                    mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE, loadingOptions);
                    Looper.myLooper().quitSafely(); // this load thread is done
                } else {
                    if( getActivity() == null || getResources() == null ) {
                        return;
                    }
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.alert_cantfindlocation_entertravelmode)
                            .positiveText(R.string.ok) //ok
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
                                    intent.putExtra("gridType", 5); //ie. Travel
                                    intent.putExtra("freeTravelLoad", true);
                                    getActivity().startActivity(intent);
                                }
                            }).show();

                }
            }
        });
    }

    /**
     * loadMore true asks for the next page (from onScroll) and false for a fresh first page;
     * visibility below follows the field mGridType while the request carries the gridType
     * argument, and every caller here passes mGridType.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    public void doLoad(final boolean loadMore, final int gridType)
    {
        mGuysIsLoading = true;

        //Depending on the mode decide whether to hide the grid or list view
        if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        //Display grid view?
        displayGridView();

        //On a background thread make sure we are connected to the playservices wrapper for location and once successfully connected try and update location for this fragment.
        HandlerThread workerThread = new HandlerThread("Worker Thread");
        workerThread.start();
        Handler workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                //Travel method
                if( mGridType == GuysController.GRID_TYPE_TRAVEL ) {
                    LoadGuysOptionsModel loadingOptions = new LoadGuysOptionsModel();
                    loadingOptions.loadMore = loadMore;
                    loadingOptions.gridType = gridType;
                    loadingOptions.loadType = GuysController.LOAD_TYPE_NO_CACHE_ONLY_LOAD;
                    loadingOptions.location = null;
                    // MESSAGE_LOAD_GUYS, unlike the cache message, always goes to the backend
                    // (LOAD_TYPE_NO_CACHE_ONLY_LOAD).
                    mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS, loadingOptions);
                    Looper.myLooper().quitSafely(); // this load thread is done
                } else {
                    // Non-travel loads need a device location first; see getLocation for the
                    // waits.
                    getLocation();

                    // gLastLocation is a shared global, so a location from an earlier lookup or
                    // from onConnected also satisfies this check.
                    if( WapoApplication.gLastLocation != null ) {
                        //Tell the controller we have a location now
                        LoadGuysOptionsModel loadingOptions = new LoadGuysOptionsModel();
                        loadingOptions.loadMore = loadMore;
                        loadingOptions.gridType = gridType;
                        loadingOptions.loadType = GuysController.LOAD_TYPE_NO_CACHE_ONLY_LOAD;
                        loadingOptions.location = WapoApplication.gLastLocation;
                        mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS, loadingOptions);
                        Looper.myLooper().quitSafely(); // this load thread is done
                    } else {
                        // Same detached guard and travel-mode offer as the cache loads.
                        if( getActivity() == null || getResources() == null ) {
                            return;
                        }
                        new MaterialDialog.Builder(getActivity())
                                .content(R.string.alert_cantfindlocation_entertravelmode)
                                .positiveText(R.string.ok) //ok
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Intent intent = new Intent(getActivity().getApplicationContext(), GuysActivity.class);
                                        intent.putExtra("gridType", 5); //ie. Travel
                                        intent.putExtra("freeTravelLoad", true);
                                        getActivity().startActivity(intent);
                                    }
                                }).show();

                    }

                }
            }
        });
    }

    /**
     * Blocking, so it must not run on the UI thread; every caller here calls it from a worker
     * runnable. It tries three steps in turn and stops at the first one that yields a location:
     * wait for the connection, poll the fused last location, then the LegacyLocation lookup.
     */
    public void getLocation() {
        int count = 0;
        // Each pass in the first two steps sleeps this long, so both steps wait at most 15 × 1000
        // ms = 15 s, about 30 s together before the legacy step.
        int LOCATION_TIME_INTERVAL = 1000; //1000 ms wait period.
        int LOCATION_TOTAL_WAIT = 15;
        int LOCATION_WAIT_INCREMENT = LOCATION_TOTAL_WAIT;

        //This tries to connect and get location details using google play services and if it fails retrying for the specified times.
        try {
            //Connect with google play services for location
            while( !mGoogleApiClient.isConnected() && count < LOCATION_WAIT_INCREMENT ) {
                // Counts connection waits; after 15 passes it reads the location anyway, and the
                // read may throw if still not connected.
                count++;

                try {
                    Thread.sleep(LOCATION_TIME_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // One read straight after connecting, so a cached fix needs no wait.
            WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            //Get location connected. Is there a valid location yet?
            count = 0;
            // The count is reset so the polling step gets its own 15 passes.
            while( WapoApplication.gLastLocation == null && count < LOCATION_WAIT_INCREMENT ) {
                count++;

                // Reads before sleeping, so a fix that appears is taken without a final one-second
                // wait.
                WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                try {
                    Thread.sleep(LOCATION_TIME_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Catches a null client (after onDestroyView), a missing permission or an unconnected
            // client; execution then falls through to the legacy step.
            Log.e(WapoApplication.getTag(), "Caught the error. mGoogleApiClient == null: " + ex.getMessage());
        }

        //So if gLastLocation is still null try and get their location a legacy way. If this step fails they
        //are prompted to manually set a location.
        if( WapoApplication.gLastLocation == null ) {
            // The callback only writes a non-null location, so the polling loop below ends only
            // when a real fix arrives or the count runs out.
            LegacyLocation.LocationResult locationResult = new LegacyLocation.LocationResult(){
                @Override
                public void gotLocation(Location location){
                    if( location != null ) {
                        WapoApplication.gLastLocation = location;
                        Log.e(WapoApplication.getTag(), "Location was found using legacy method");
                    }
                }
            };
            LegacyLocation myLocation = new LegacyLocation();
            // When no lookup could be started the method returns at once and gLastLocation stays
            // null, which makes the callers show the travel-mode dialog.
            boolean attemptingToGetLocation = myLocation.getLocation(WapoApplication.gApplicationContext, locationResult);
            if( attemptingToGetLocation == true ) {
                //Poll until the legacy lookup delivers a result
                int count1 = 0;
                // Polls every 250 ms; after about 150 passes, roughly 37.5 s as the log message
                // computes, it gives up.
                while( WapoApplication.gLastLocation == null ) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error pausing thread whilst waiting to find location");
                    }

                    //Wait maximum of certain time interval to find location
                    if(++count1 > 150) {
                        // LOCATION_TIME_INTERVAL * 37.5 / 1000 = 1000 * 37.5 / 1000 = 37.5
                        // seconds.
                        Log.e(WapoApplication.getTag(), "Waited for location for more than " + (LOCATION_TIME_INTERVAL*37.5/1000) + " seconds. Give up.");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called by the dispatcher after the user picked "never ask again"; the only way forward is
     * this app's page in the system settings.
     */
    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    void showNeverAskForLocationPermissions() {
        new MaterialDialog.Builder(getActivity())
            .content(R.string.permission_location_neverask)
            .cancelable(true)
            .positiveText(R.string.settings) //Settings
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI with this app's package name makes the settings screen open
                    // on this app.
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            })
            .negativeText(R.string.no) //No
            .show();
    }

    /**
     * Called after a plain denial; choosing OK goes through the permission check again, which asks
     * again.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    void showDeniedForLocation() {
        new MaterialDialog.Builder(getActivity())
            .content(R.string.permission_location_denied)
            .cancelable(true)
            .positiveText(R.string.ok) //Ok
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    GuysFragmentPermissionsDispatcher.doLoadWithCheck(GuysFragment.this, false, mGridType);
                }
            })
            .negativeText(R.string.no) //No
            .show();
    }

    /**
     * Replaces the whole grid area with the unable-to-load layout, whose button retries the load.
     */
    public void displayErrorLoadingView() {
        //Error loading but no results have been displayed
        mRlGuysGridParent.setVisibility(View.GONE);
        mLlUnableToLoad.setVisibility(View.VISIBLE);
        mLlNoResults.setVisibility(View.GONE);
    }

    /**
     * Keeps the grid area visible and hides both message layouts, then tells the user there are no
     * results through a centred long toast chosen by grid type.
     */
    public void displayNoResultsView() {
        mRlGuysGridParent.setVisibility(View.VISIBLE);
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlNoResults.setVisibility(View.GONE);

        //Display a Toast message to the user but where do we show this if we're showing  the load more button?
        if( mGridType == GuysController.GRID_TYPE_BLOCKED ) {
            // Blocked grids have a Wapa-specific text; the other types use one string each for all
            // builds.
            if(WapoApplication.isWapaBuild(getActivity())) {
                ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aet_brenda), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aet), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if( mGridType == GuysController.GRID_TYPE_FAVOURITES ) {
            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aeu), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aev), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // Covers nearest, global, travel and any other grid type.
            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aew), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Shown at the start of every load so a previous error screen is cleared.
     */
    public void displayGridView() {
        mRlGuysGridParent.setVisibility(View.VISIBLE);
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlNoResults.setVisibility(View.GONE);
    }

    //This will be called again whenever the options menu is invalidated
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called again after every invalidateOptionsMenu, which is how the badges get fresh
        // counts.
        if( getActivity() == null || getResources() == null ) {
            return;
        }
        // Cleared first so repeated invalidation does not stack duplicate items.
        menu.clear();

        // Modal screens get no options menu at all.
        if(!mIsModal){
            //Inflate
            mMenuInflater = inflater;
            mMenuInflater.inflate(R.menu.guys_fragment, menu);

            //set the view appropriately
            if(mGridType != GuysController.GRID_TYPE_NEAREST && mGridType != GuysController.GRID_TYPE_TRAVEL) {
                // Filtering only applies to the nearest and travel grids.
                menu.removeItem(menu.findItem(R.id.menu_filter).getItemId()); //remove filter unless 'nearby' or 'travel' is the active tab
            }

            //Setup notifications badges
            RelativeLayout rlMessagesBadge = (RelativeLayout)menu.findItem(R.id.menu_messages_badge).getActionView();
            // Both badges use the same action-view layout, found by the same ids inside each item.
            TextView tvMessagesBadge = (TextView)rlMessagesBadge.findViewById(R.id.actionbar_notifcation_textview);
            Button btnMessagesBadge = (Button)rlMessagesBadge.findViewById(R.id.actionbar_notifcation_button);

            //show or hide the messages count here. Only count conversations not messages. Make sure whatever
            //we're displaying is the same in chats activity.
            int counterUnreadMessages = 0;
            // Counts unread conversation headers, not single messages.
            ArrayList<Message> conversationHeaders = MessagesSingleton.getInstance().cache_getConversationHeaders();
            if( conversationHeaders != null ) {
                // At most 51 headers are read: index reaches 51 at i = 50, that header is counted,
                // then the loop stops.
                int index = 0;
                for(int i=0; i<conversationHeaders.size(); i++) {
                    index++;

                    if( !conversationHeaders.get(i).getIsRead() ) {
                        counterUnreadMessages++;
                    }

                    if( index > 50 ) {
                        break;
                    }
                }
            }
            // Zero hides the badge text instead of showing "0".
            if( counterUnreadMessages > 0 ) {
                tvMessagesBadge.setText(String.valueOf(counterUnreadMessages));
                tvMessagesBadge.setVisibility(View.VISIBLE);
            } else {
                tvMessagesBadge.setText("");
                tvMessagesBadge.setVisibility(View.GONE);
            }

            btnMessagesBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Show messages page here
                    Intent intent = new Intent(getActivity().getApplicationContext(), ChatsActivity.class);
                    getActivity().startActivity(intent);
                }
            });

            //Setup tracks badge
            RelativeLayout mRlTracksBadge = (RelativeLayout)menu.findItem(R.id.menu_tracks_badge).getActionView();
            TextView mTvTracksBadge = (TextView)mRlTracksBadge.findViewById(R.id.actionbar_notifcation_textview);
            Button mBtnTracksBadge = (Button)mRlTracksBadge.findViewById(R.id.actionbar_notifcation_button);
            // The count is the static value last given to setNotifCountTracks.
            if( mNotifCountTracks > 0 ) {
                mTvTracksBadge.setText(String.valueOf(mNotifCountTracks));
                mTvTracksBadge.setVisibility(View.VISIBLE);
            } else {
                mTvTracksBadge.setText("");
                mTvTracksBadge.setVisibility(View.GONE);
            }

            // The subscription is checked at tap time, so a user who subscribes meanwhile gets the
            // tracks page without a menu rebuild.
            mBtnTracksBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Open tracks page here
                    if(!WapoApplication.isUserSubscribed(getActivity()) ) {
                        //Free user so don't show them tracks
                        Intent intent = new Intent(getActivity().getApplicationContext(), RestrictedFeatureActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        //Show tracks page here
                        Intent intent = new Intent(getActivity().getApplicationContext(), TracksActivity.class);
                        getActivity().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Only invalidates; onCreateOptionsMenu does the counting when the menu is rebuilt.
     */
    private void updateNotifCountMessagesBadgeWithLatestValue() {
        if( getActivity() == null ) {
            return;
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The static count is stored even when detached, so the next menu built by any instance shows
     * it.
     */
    private void setNotifCountTracks(int count) {
        GuysFragment.mNotifCountTracks = count;
        //Invalidate options menu
        if( getActivity() == null ) {
            return;
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Each handled item returns true; anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( getActivity() == null || getResources() == null ) {
            return false;
        }

        boolean retVal;

        // Returning true stops further handling here while the up press reaches the activity.
        if (item.getItemId() == android.R.id.home) {
            //Do nothing. This message is sent by home up button to the activity above.
            retVal = true;
        } else if (item.getItemId() == R.id.menu_upgrade) {
            //Switch to the subscriptions screen
            Intent intent = new Intent(getActivity().getApplicationContext(), SubscriptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            getActivity().getApplicationContext().startActivity(intent);

            retVal = true;
        } else if (item.getItemId() == R.id.menu_refresh) {
            // The refresh item does the same full reload as pull to refresh.
            GuysFragmentPermissionsDispatcher.doLoadWithCheck(this, false, mGridType);

            retVal = true;
        } else if (item.getItemId() == R.id.menu_filter) {
            Intent intentFilter = new Intent(getActivity(), FilterActivity.class);
            getActivity().startActivity(intentFilter);

            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Receives the controller's outbox messages; state flags are updated at once and view work is
     * posted to mHandler. Unknown message codes return false.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        boolean retVal = false;

        switch ( msg.what ) {
            case GuysController.MESSAGE_LOAD_GUYS_DONE:
                retVal = true;

                // For load replies the controller sends back the same LoadGuysOptionsModel kind
                // that was sent with the request.
                final LoadGuysOptionsModel loadingOptions = (LoadGuysOptionsModel)msg.obj;

                // Cleared before the posted UI work so onScroll can ask for the next page straight
                // away.
                mGuysIsLoading = false;
                //Load success
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reply can arrive after the fragment has left its activity; then the
                        // views are not touched.
                        if( getActivity() == null || getResources() == null ) {
                            return;
                        }

                        //Stop the refresh indicator
                        if( !loadingOptions.loadMore ) {
                            // Only first-page loads stop the refresh spinner, undim the views and
                            // scroll to the top; a load-more keeps the scroll position.
                            mPullToRefreshLayout.setRefreshing(false);
                            mGridView.setAlpha(1.0f);
                            mListView.setAlpha(1.0f);

                            //Page to the top if this is a fresh load didn't result from a scroll down
                            mGridView.smoothScrollToPosition(0);
                            // Both views are scrolled because only one is visible but the choice
                            // is not checked here.
                            mListView.smoothScrollToPosition(0);
                        }

                        //Update the model
                        if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
                            // The list adapter takes no grid type; the grid adapter is told which
                            // grid type the results belong to.
                            mGuysListAdapter.updateModel();
                        } else {
                            mGuysGridAdapter.updateModel(loadingOptions.gridType);
                        }

                        //Tell the user if there were no results
                        if( mModel.getGuys() == null || mModel.getGuys().size() == 0 ) {
                            // An empty or missing list after a load shows the no-results feedback.
                            displayNoResultsView();
                        }

                        //Log this data to analytics
                        if( !loadingOptions.loadMore ) {
                            // A grid type that matches none of the checks is logged as "Unknown".
                            String gridTypeFriendlyString = "Unknown";
                            if( loadingOptions.gridType == GuysController.GRID_TYPE_NEAREST ) {
                                gridTypeFriendlyString = "Nearest";
                            } else if( loadingOptions.gridType == GuysController.GRID_TYPE_FAVOURITES ) {
                                gridTypeFriendlyString = "Favs";
                            }

                            if( loadingOptions.gridType == GuysController.GRID_TYPE_BLOCKED ) {
                                gridTypeFriendlyString = "Blocks";
                            }

                            if( loadingOptions.gridType == GuysController.GRID_TYPE_GLOBAL ) {
                                gridTypeFriendlyString = "Global";
                            }

                            if( loadingOptions.gridType == GuysController.GRID_TYPE_TRACKS ) {
                                gridTypeFriendlyString = "Tracks";
                            }

                            if( loadingOptions.gridType == GuysController.GRID_TYPE_TRAVEL ) {
                                gridTypeFriendlyString = "Travel";
                            }

                            Bundle bundle = new Bundle();
                            // Example: a first-page global load logs item id "aGuysViewGlobal" and
                            // name "GuysViewGlobal".
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ("aGuysView" + gridTypeFriendlyString));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ("GuysView" + gridTypeFriendlyString));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ("View"));
                            WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                            //Track app launch for the in app review
                            if (getActivity() != null) {
                                AppRater.app_launched(getActivity());
                            }
                        }
                    }
                });
                break;
            // Errors also clear the loading flag, so a load-more can be tried again by scrolling.
            case GuysController.MESSAGE_LOAD_GUYS_ERROR:
                retVal = true;

                final LoadGuysOptionsModel loadingOptionsError = (LoadGuysOptionsModel)msg.obj;

                mGuysIsLoading = false;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( getActivity() == null || getResources() == null ) {
                            return;
                        }

                        //Stop the refresh indicator
                        mPullToRefreshLayout.setRefreshing(false);
                        mGridView.setAlpha(1.0f);
                        mListView.setAlpha(1.0f);

                        //Display an unable to load screen
                        if( !loadingOptionsError.loadMore ) {
                            displayErrorLoadingView();
                        } else {
                            if(WapoApplication.isWapaBuild(getActivity())) {
                                ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aex_brenda), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aex), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                });
                break;
            // Sent after the controller has applied the guy edited on the profile screen; only the
            // adapters are refreshed.
            case GuysController.MESSAGE_UPDATE_GUY_IN_MODEL_DONE:
                retVal = true;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( getActivity() == null || getResources() == null ) {
                            return;
                        }

                        if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
                            mGuysListAdapter.updateModel();
                        } else {
                            mGuysGridAdapter.updateModel(mGridType);
                        }
                    }
                });
                break;
            // The cache reply neither stops the refresh spinner nor clears mGuysIsLoading; the
            // network reply does that.
            case GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE_DONE:
                retVal = true;

                final LoadGuysOptionsModel loadGuysFromCacheDoneLoadingOptions = (LoadGuysOptionsModel)msg.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Update the model
                        if( mGridType == GuysController.GRID_TYPE_TRACKS ) {
                            mGuysListAdapter.updateModel();
                        } else {
                            mGuysGridAdapter.updateModel(loadGuysFromCacheDoneLoadingOptions.gridType);
                        }
                    }
                });
                break;
            // Dims the content to 20% while loading; the done and error replies set it back to
            // full opacity.
            case GuysController.MESSAGE_LOAD_GUYS_STARTED:
                retVal = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( getActivity() == null || getResources() == null ) {
                            return;
                        }

                        //Dim the content and start the refresh indicator
                        mGridView.setAlpha(0.2f);
                        mListView.setAlpha(0.2f);

                        // Keeps the spinner in step with loads started by menu, scroll or resume,
                        // not only by a pull.
                        mPullToRefreshLayout.setRefreshing(true);
                    }
                });
                break;
        }
        return retVal;
    }

    /**
     * Required by OnChangeListener; model changes reach the views through controller messages
     * instead.
     */
    @Override
    public void onChange(GuysModel model) {

    }

    /**
     * Called for the grid only and only acts for grid type 0, nearest.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        //If nearest mode was loaded and there are more guys to load then show load.
        if( mGridType == 0 ) {
            // Scroll events arrive before data too, so empty views and an empty model are ignored.
            if (totalItemCount > 0 && visibleItemCount > 0 && (mModel.getGuys() != null && mModel.getGuys().size() > 0)) {
                //Can we load more
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Near the end means fewer than 10 items left: with firstVisibleItem 40,
                // visibleItemCount 12 and totalItemCount 60, 52 > 50 holds.
                if ( (lastInScreen > totalItemCount - 10 ) ) {

                    //If this is not a premium user show Load More prompt
                    if( !WapoApplication.isUserSubscribed(WapoApplication.gApplicationContext) && WapoApplication.gFirebaseRemoteConfig.getBoolean("experiment_load_more_android_enabled") ) {
                        // Shown only when hidden, so repeated scroll events do not restart its
                        // animation.
                        if( mPbLoadMore.isShown() == false ) {
                            mPbLoadMore.show();
                        }
                    } else {
                        if( mPbLoadMore.isShown() ) {
                            mPbLoadMore.hide();
                        }
                    }

                    //Track experiment
                    if (lastInScreen > totalItemCount-10) {
                        //Track that we hit the end of the load more
                        WapoApplication.gFirebaseAnalytics.setUserProperty("Exp_LoadMoreAndroid", WapoApplication.gFirebaseRemoteConfig.getString("experiment_load_more_android_enabled"));
                    }

                    //Can load more if currently not loading and there are more guys available
                    if( mGuysIsLoading == false && mModel.getAreMoreGuysAvailable() ) {
                        // The next page is asked for only when no load is running and the model
                        // says more are available.
                        GuysFragmentPermissionsDispatcher.doLoadWithCheck(this, true, mGridType);
                    }
                } else {
                    // Scrolling back up away from the end hides the bubble again.
                    if( mPbLoadMore.isShown() == true ) {
                        mPbLoadMore.hide();
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Primes the shared last location as soon as the connection is up, so getLocation may find it
     * without waiting.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(WapoApplication.getTag(), "GuysFragment location onConnected");

        try {
            // Throws SecurityException when location permission has not been granted yet.
            WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {
            // no location permission yet: the load asks for it
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(WapoApplication.getTag(), "GuysFragment location onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(WapoApplication.getTag(), "GuysFragment location onConnectionFailed");

        if( getActivity() == null ) {
            return;
        }

        // Request code passed with the resolution activity so its result can be told apart.
        int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

        // Only failures with a resolution can open a screen to fix them; others are just logged
        // with their code.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);

                /*
                * Thrown if Google Play services canceled the original
                * PendingIntent
                */

            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            // The error code is the ConnectionResult code from Google Play services.
            Log.e(WapoApplication.getTag(), "Location services connection failed with code " + connectionResult.getErrorCode());
        }

    }

    /**
     * Built with the fragment so it exists before onCreate registers it; it is the same object
     * unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiverTracksCountReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The update goes through mHandler so the detached check runs just before the menu is
            // touched.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if( getActivity() == null || getResources() == null ) {
                        return;
                    }
                    // Reads the count from WapoApplication.gTrackCount rather than from the
                    // broadcast intent.
                    GuysFragment.this.setNotifCountTracks(WapoApplication.gTrackCount);
                }
            });
        }
    };

}
