/*
 * Shows a list of profiles under the tracks title, loaded through a controller once a device
 * location is known. doLoad shows the grid, starts a new HandlerThread, and on it getLocation
 * blocks while it waits first for the Google API client and the fused last location, then for a
 * legacy provider; with a location in hand it sends MESSAGE_LOAD_GUYS to the controller. The
 * controller reports progress through the Handler built on this fragment in onCreate, and
 * handleMessage re-posts each view change to mHandler. The location is shared through
 * WapoApplication.gLastLocation, which onConnected, getLocation and the load runnable all read or
 * write. onCreate must run before onCreateView, because the adapter and the listeners use mModel
 * and mController.
 */
package com.drasario.views;

import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.GuysListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.GuysController;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.LoadGuysOptionsModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.LegacyLocation;
import com.drasario.widgets.AppRater;

/**
 * Acts as the controller's message callback (Handler.Callback) and as the Google API client's
 * connection and failure listener; the OnChangeListener hook is left empty.
 */
public class TracksFragment extends Fragment implements OnChangeListener<GuysModel>, Handler.Callback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Shared with the controller, which fills it, and with the list adapter, which reads from it
     * when updateModel is called.
     */
    private GuysModel mModel;
    private GuysController mController;
    /**
     * Created in onCreate with no looper argument, so it is bound to the main thread's looper;
     * handleMessage posts all view work through it.
     */
    private Handler mHandler;

    /**
     * Built and connected in onCreateView, then disconnected and set to null in onDestroyView;
     * getLocation polls it from the worker thread.
     */
    private GoogleApiClient mGoogleApiClient;

    private SwipeRefreshLayout mPullToRefreshLayout;

    private GuysListAdapter mGuysListAdapter;
    private ListView mListView;

    /**
     * The grid parent and the two panels below are switched by the display methods so that the
     * grid and the error panel are not shown together.
     */
    private RelativeLayout mRlGuysGridParent;
    private LinearLayout mLlUnableToLoad;
    private LinearLayout mLlNoResults;
    private ButtonWithImageBoxCustom mBtnUnableToLoad;
    private ButtonWithImageBoxCustom mBtnWapoWeb;

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same attached-and-has-resources check guards most callbacks here, so nothing touches
        // the activity while the fragment is detached.
        if((getActivity() != null) && (getResources() != null)) {

            mHandler = new Handler();

            setHasOptionsMenu(true);

            mModel = new GuysModel();
            // The controller gets the application context, not the activity.
            mController = new GuysController(mModel, getActivity().getApplicationContext());
            // Handler(this) makes handleMessage receive the controller's
            // MESSAGE_LOAD_GUYS_STARTED, DONE, ERROR and update results.
            mController.addOutboxHandler(new Handler(this));
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewer = inflater.inflate(R.layout.fragment_tracks, container, false);

        if((getActivity() != null) && (getResources() != null)) {
            // This fragment serves as both connection callback and failure listener; onConnected
            // stores the first fused location into the shared global.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            // connect() returns at once; getLocation later polls isConnected for up to 15 seconds
            // before it reads a location.
            mGoogleApiClient.connect();

            Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
            toolbar.setVisibility(Toolbar.VISIBLE);
            if (toolbar != null) {
                ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
                // Reads back the action bar that setSupportActionBar just installed from this
                // layout's toolbar.
                mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setDisplayUseLogoEnabled(false);
                String title = getActivity().getString(R.string.tracks);
                mActionBar.setTitle(title);
            }

            // When isWapaBuild reports true, the no-results text and the can't-load body are
            // replaced with their _brenda string variants.
            if(WapoApplication.isWapaBuild(getActivity()))
            {
                TextView tvNoResults = (TextView)viewer.findViewById(R.id.tv_no_results);
                tvNoResults.setText(getActivity().getResources().getString(R.string.acm_brenda));

                TextBoxCustom tbcCantLoad = (TextBoxCustom)viewer.findViewById(R.id.tbc_cant_load);
                tbcCantLoad.setTextBody(getActivity().getResources().getString(R.string.acj_brenda));
            }

            mRlGuysGridParent = (RelativeLayout) viewer.findViewById(R.id.guys_grid_item_parent);
            mLlUnableToLoad = (LinearLayout) viewer.findViewById(R.id.edit_profile_unableToLoad);
            mLlNoResults = (LinearLayout) viewer.findViewById(R.id.edit_profile_noResults);
            mBtnUnableToLoad = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_unableToLoad_button);
            mBtnWapoWeb = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_visitWapoWeb_button);
            mPullToRefreshLayout = (SwipeRefreshLayout) viewer.findViewById(R.id.ptr_layout);

            // Here we setup the pull to refresh.
            mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    doLoad(false, GuysController.GRID_TYPE_TRACKS);
                }
            });

            // The adapter reads from mModel, so it reflects controller changes only after
            // updateModel is called in handleMessage.
            mGuysListAdapter = new GuysListAdapter(viewer.getContext(), R.layout.row_item_chats, mModel);
            mListView = (ListView) viewer.findViewById(R.id.listview);
            mListView.setAdapter(mGuysListAdapter);

            mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position is used directly as an index into mModel.getGuys(), the
                    // same list the adapter shows.
                    Guy guy = mModel.getGuys().get(position);

                    Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The profile screen receives the clicked guy as a Parcelable under "Guy" and
                    // the tracks title under "Title".
                    intent.putExtra("Guy", (Parcelable)guy);
                    String title = getActivity().getString(R.string.tracks);
                    intent.putExtra("Title", title);
                    // Starting an activity from the application context requires
                    // FLAG_ACTIVITY_NEW_TASK, which the last setFlags call leaves set.
                    getActivity().getApplicationContext().startActivity(intent);
                }
            });

            mBtnUnableToLoad.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doLoad(false, GuysController.GRID_TYPE_TRACKS);
                }
            });

            mBtnWapoWeb.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("http://www.social.example/app_account") );
                    startActivity(browse);
                }
            });

            // The first load runs 1000 ms after the view is built, on the main looper; getLocation
            // still does its own waiting for the connection.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                doLoad(false, GuysController.GRID_TYPE_TRACKS);
                }
            }, 1000);
        }

        return viewer;
    }

    @Override
    public void onResume() {
        super.onResume();

        if((getActivity() != null) && (getResources() != null)) {
            // Here we check to see if the profile page made any changes to any guys.  If so, it leaves a dirty copy of
            // the guy that we use to update our model with rather than having to go to the server and load the guys again.
            if (WapoApplication.gDirtyGuyFromProfileFragment != null) {
                // When the profile screen left a changed guy in the global, a clone goes to the
                // controller in place of a server reload; the reply
                // MESSAGE_UPDATE_GUY_IN_MODEL_DONE refreshes the adapter.
                final Guy updatedGuy = WapoApplication.gDirtyGuyFromProfileFragment.clone();
                mController.handleMessage(GuysController.MESSAGE_UPDATE_GUY_IN_MODEL, updatedGuy);
            }
        }
    }

    @Override public void onDestroyView() {
        Log.i(WapoApplication.getTag(), "TracksFragment. OnDestroyView");
        if(mGoogleApiClient != null)
        {
            // After this, a getLocation still running on a worker thread meets a null client; the
            // resulting exception lands in its catch block and is logged.
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        super.onDestroyView();
    }

    /**
     * Blocks the calling thread and returns nothing; the result, if any, is left in
     * WapoApplication.gLastLocation. It must run off the main thread because it sleeps. Worst case
     * is about 15 s for the connection, 15 s for fused fixes and about 37.75 s for the legacy
     * provider, roughly 68 seconds in all.
     */
    public void getLocation()
    {
        int locationAttempts = 0;
        int locationConnectionAttempts = 0;

        try
        {
            // Sleep our thread for up to 15 seconds while we wait for the mGoogleApiClient to connect before moving on.
            while((mGoogleApiClient.isConnected() == false) && (locationConnectionAttempts < 15))
            {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                locationConnectionAttempts += 1;
            }

            // The catch below covers a SecurityException from missing location permission as well
            // as a null client.
            WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Sleep our thread for up to 15 seconds while we wait for a location to be discovered.
            while ((WapoApplication.gLastLocation == null) && (locationAttempts < 15)) {
                WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                locationAttempts += 1;
            }

        }
        catch (Exception ex)
        {
            Log.e(WapoApplication.getTag(), "Caught the error. mGoogleApiClient == null: " + ex.getMessage());
        }


        // If we couldn't find a location with the new location services, this wasn't probably on the device or enabled.  Try with the older Android technologies.
        if (WapoApplication.gLastLocation == null) {
            // The callback only writes the global; the loop below learns of the result by polling
            // that global.
            LegacyLocation.LocationResult locationResult = new LegacyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location != null) {
                        WapoApplication.gLastLocation = location;
                        Log.e(WapoApplication.getTag(), "Location was found using legacy method");
                    }
                }
            };


            LegacyLocation myLocation = new LegacyLocation();
            // A false return means the legacy lookup did not start, so the wait below is skipped.
            boolean attemptingToGetLocation = myLocation.getLocation(WapoApplication.gApplicationContext, locationResult);

            // Here we'll wait for up to 37.5 seconds (at most) for the location result.
            int attemptCounter = 0;
            if (attemptingToGetLocation) {
                while (WapoApplication.gLastLocation == null) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error pausing thread whilst waiting to find location");
                    }
                    attemptCounter += 1;

                    if (attemptCounter > 150) {
                        Log.e(WapoApplication.getTag(), "Waited for location for more than 37.5 seconds. Give up.");
                        break;
                    }
                }
            }

        }
    }

    /**
     * Starts a load of the given grid type; loadMore false asks for the first page, true for more.
     * It must be called on the main thread because it sets view visibility first. Each call starts
     * a fresh HandlerThread whose runnable finds a location and then hands the request to the
     * controller.
     */
    public void doLoad(boolean loadMore, int gridType)
    {
        // Resets to the grid so an error panel left by an earlier failure is hidden before the new
        // load.
        displayGridView();

        // getLocation sleeps for many seconds, so it runs on this new worker looper instead of the
        // main thread.
        HandlerThread workerThread = new HandlerThread("Worker Thread");
        workerThread.start();
        final Handler workerHandler = new Handler(workerThread.getLooper());

        // Copied into final locals so the anonymous Runnable can capture them.
        final boolean loadMoreArg = loadMore;
        final int gridTypeArg = gridType;

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // getLocation already includes a legacy fallback; the block below runs the legacy
                // lookup a second time only if the location is still null.
                getLocation();

                // Here, if the device wasn' able to find a location from the above, lets try using the legacy anrdoid location services and see if it can assist us.
                if (WapoApplication.gLastLocation == null) {
                    LegacyLocation.LocationResult locationResult = new LegacyLocation.LocationResult() {
                        @Override
                        public void gotLocation(Location location) {
                            if (location != null) {
                                WapoApplication.gLastLocation = location;
                                Log.e(WapoApplication.getTag(), "LOCATION WAS FOUND USING LEGACY METHOD");
                            }
                        }
                    };


                    LegacyLocation myLocation = new LegacyLocation();
                    boolean attemptingToGetLocation = myLocation.getLocation(WapoApplication.gApplicationContext, locationResult);

                    // Here we'll wait for up to 37.5 seconds (at most) for the location result.
                    int attemptCounter = 0;
                    if (attemptingToGetLocation) {
                        while (WapoApplication.gLastLocation == null) {
                            Log.e(WapoApplication.getTag(), "NOT LOCATION YET FOUND FOUND USING LEGACY METHOD");
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.e(WapoApplication.getTag(), "Error pausing thread whilst waiting to find location");
                            }
                            attemptCounter += 1;

                            if (attemptCounter > 150) {
                                Log.e(WapoApplication.getTag(), "Waited for location for more than 37.5 seconds. Give up.");
                                break;
                            }
                        }
                    }

                }

                // Without a location, no load request is sent and a dialog with R.string.aeb is
                // shown instead.
                if (WapoApplication.gLastLocation != null) {
                    LoadGuysOptionsModel loadingOptions = new LoadGuysOptionsModel();
                    loadingOptions.loadMore = loadMoreArg;
                    loadingOptions.gridType = gridTypeArg;
                    // LOAD_TYPE_NO_CACHE_ONLY_LOAD is passed with the location found above.
                    loadingOptions.loadType = GuysController.LOAD_TYPE_NO_CACHE_ONLY_LOAD;
                    loadingOptions.location = WapoApplication.gLastLocation;
                    // Called directly on the worker thread; progress and results come back as
                    // messages to handleMessage.
                    mController.handleMessage(GuysController.MESSAGE_LOAD_GUYS, loadingOptions);
                    // myLooper() here is the worker thread's looper; quitSafely lets messages
                    // already due run, then ends the thread.
                    Looper.myLooper().quitSafely(); // this load thread is done
                } else {
                    if((getActivity() != null) && (getResources() != null)) {
                        new MaterialDialog.Builder(getActivity())
                                .content(R.string.aeb)
                                .positiveText(R.string.ok)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Used when a first-page load fails: hides the grid and shows the panel with the retry button.
     */
    public void displayErrorLoadingView()
    {
        mRlGuysGridParent.setVisibility(View.GONE);
        mLlUnableToLoad.setVisibility(View.VISIBLE);
        mLlNoResults.setVisibility(View.GONE);
    }


    /**
     * Keeps the grid visible and both panels hidden, and reports the empty result with a centered
     * long toast.
     */
    public void displayNoResultsView()
    {
        mRlGuysGridParent.setVisibility(View.VISIBLE);
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlNoResults.setVisibility(View.GONE);

        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aev), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Called at the start of every doLoad.
     */
    public void displayGridView()
    {
        mRlGuysGridParent.setVisibility(View.VISIBLE);
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlNoResults.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if((getActivity() != null) && (getResources() != null)) {
            // Removes every item already in the menu; nothing is inflated here.
            menu.clear();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, upgrade and refresh count as handled; when detached the method returns false.
        boolean handled = true;

        if((getActivity() != null) && (getResources() != null)) {
            switch (item.getItemId()) {
                // Home is consumed here with no action.
                case android.R.id.home:
                    break;

                case R.id.menu_upgrade: {
                    Intent intent = new Intent(getActivity().getApplicationContext(), SubscriptionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getApplicationContext().startActivity(intent);
                    break;
                }

                case R.id.menu_refresh:
                    doLoad(false, GuysController.GRID_TYPE_TRACKS);
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
            }
        }

        else
            handled = false;

        return handled;
    }

    /**
     * Each case posts its view work to mHandler and rechecks attachment inside the runnable, since
     * the fragment may detach before it runs. Unknown codes return false.
     */
    @Override public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {

            // Loading guys completed
            case GuysController.MESSAGE_LOAD_GUYS_DONE:
            {
                // msg.obj carries the LoadGuysOptionsModel sent with the load, so loadMore tells a
                // first page from a further page.
                final LoadGuysOptionsModel loadingOptions = (LoadGuysOptionsModel) msg.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if((getActivity() != null) && (getResources() != null)) {
                            // For a first page the spinner stops, the list returns to full opacity
                            // from the 0.2 set on start, and it scrolls to the top; a further page
                            // keeps the scroll position.
                            if(loadingOptions.loadMore == false) {
                                mPullToRefreshLayout.setRefreshing(false);
                                mListView.setAlpha(1.0f);
                                mListView.smoothScrollToPosition(0);
                            }

                            mGuysListAdapter.updateModel();

                            // A null or empty list after loading shows the no-results toast.
                            if((mModel.getGuys() == null) || (mModel.getGuys().size() == 0))
                                displayNoResultsView();

                            // Analytics and the rating prompt fire only on first-page loads; the
                            // item id logged is "aGuysViewTracks" and the name "GuysViewTracks".
                            if (loadingOptions.loadMore == false) {
                                String gridTypeFriendlyString = "Tracks";
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aGuysView" + gridTypeFriendlyString);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GuysView" + gridTypeFriendlyString);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
                                WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                                // Let the rating class decide whether to prompt the user to rate the app.
                                if(getActivity() != null)
                                    AppRater.app_launched(getActivity());
                            }
                        }
                    }
                });

                break;
            }

            // Loading guys failed
            case GuysController.MESSAGE_LOAD_GUYS_ERROR:
            {
                final LoadGuysOptionsModel loadingOptionsError = (LoadGuysOptionsModel) msg.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if((getActivity() != null) && (getResources() != null)) {
                            mPullToRefreshLayout.setRefreshing(false);
                            mListView.setAlpha(1.0f);

                            // A failed first page swaps in the error panel with its retry button;
                            // a failed further page keeps the list and shows a toast, using the
                            // _brenda string when isWapaBuild reports true.
                            if(loadingOptionsError.loadMore == false)
                                displayErrorLoadingView();
                            else if(WapoApplication.isWapaBuild(getActivity()))
                            {
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aex_brenda), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            else
                            {
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.aex), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                });

                break;
            }

            // Loading guys started
            case GuysController.MESSAGE_LOAD_GUYS_STARTED: {
                // Dims the list to 0.2 alpha and shows the spinner; the DONE and ERROR cases
                // restore alpha 1.0.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if((getActivity() != null) && (getResources() != null)) {
                            mListView.setAlpha(0.2f);
                            mPullToRefreshLayout.setRefreshing(true);
                        }
                    }
                });
                break;
            }

            // A cache result only refreshes the adapter from the model.
            case GuysController.MESSAGE_LOAD_GUYS_FROM_CACHE_DONE:
            {
                final LoadGuysOptionsModel loadGuysFromCacheDoneLoadingOptions = (LoadGuysOptionsModel) msg.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGuysListAdapter.updateModel();
                    }
                });


                break;
            }

            // The reply to the MESSAGE_UPDATE_GUY_IN_MODEL sent from onResume.
            case GuysController.MESSAGE_UPDATE_GUY_IN_MODEL_DONE:
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if((getActivity() != null) && (getResources() != null)) {
                            mGuysListAdapter.updateModel();
                        }
                    }
                });

                break;
            }

        default:
            handled = false;
        break;
        }
        return handled;
    }


    /**
     * Left empty; model changes reach the list through handleMessage.
     */
    @Override
    public void onChange(GuysModel model) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(WapoApplication.getTag(), "GuysFragment location onConnected");
        try {
            // Stores the first fused fix for getLocation and later loads; with no permission the
            // SecurityException is ignored and the global keeps its previous value.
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

        int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
        if(getActivity() != null) {
            // When Play services offers a resolution, it is launched from the activity with
            // request code 9000; otherwise only the error code is logged.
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
                Log.e(WapoApplication.getTag(), "Location services connection failed with code " + connectionResult.getErrorCode());
            }
        }
    }
}
