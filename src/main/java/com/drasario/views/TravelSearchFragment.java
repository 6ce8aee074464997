/*
 * Builds the travel search screen, where the user types a place, taps search, and picks one of the
 * matching locations to open TravelResultsActivity. A TravelModel holds the results. A
 * TravelController fills it when given MESSAGE_SEARCH and reports MESSAGE_SEARCH_DONE back through
 * a Handler that wraps this fragment; handleMessage then closes the progress dialog and refreshes
 * the TravelListAdapter built on the same model. The chosen location reaches the next screen only
 * through PrimitiveDataStorage keys, not intent extras. Non-subscribers who have never picked a
 * location see a premium notice each time the view is created.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.TravelListAdapter;
import com.drasario.controllers.TravelController;
import com.drasario.models.OnChangeListener;
import com.drasario.models.TravelModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.SubscriptionDialogs;

public class TravelSearchFragment extends Fragment implements OnChangeListener<TravelModel>, Handler.Callback {

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Bound to the thread that runs onCreateView and used to post the dialog dismissal onto that
	 * thread.
	 */
	private Handler mHandler;
	private TravelModel mModel;
	private TravelController mController;
	private ActionBar mActionBar;
	
	private EditText mEtSearchField;
	private ButtonWithImageBoxCustom mBtnSearch;
	private TravelListAdapter mAdapter;
	/**
	 * Open while a search runs and null when none is open; handleMessage relies on that null
	 * check.
	 */
	private ProgressDialog pdSearching;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View viewer = inflater.inflate(R.layout.fragment_travel_search, container, false);
		
		// Without an attached activity the bare layout is returned and none of the fields below
		// are set, so no listeners or controller are wired for this view.
		if (getActivity() == null || getResources() == null){
			return viewer;
		}
		
		mHandler = new Handler();
		mModel = new TravelModel();
		mModel.addListener(this);
		
		mController = new TravelController(mModel, getActivity().getApplicationContext());
		// The controller posts its results to this Handler, which calls back into handleMessage
		// below.
		mController.addOutboxHandler(new Handler(this));
		
		mAdapter = new TravelListAdapter(getActivity().getApplicationContext(), 
											R.layout.row_item_travel_search, 
											mModel,
											"");
		
		// This compares the exact class, so a subclass of GuysActivity does not get the toolbar
		// set up as its action bar.
		if (getActivity().getClass() == GuysActivity.class){
			Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
			toolbar.setVisibility(View.VISIBLE);
	
			if (toolbar != null) {
			    ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
	
			    mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			    mActionBar.setHomeButtonEnabled(true);
			    mActionBar.setDisplayHomeAsUpEnabled(true);
			    mActionBar.setTitle(getActivity().getResources().getString(R.string.travel));
			    mActionBar.setDisplayUseLogoEnabled(false);
			}
		}

		View mListViewHeader = View.inflate(getActivity().getApplicationContext(), R.layout.header_travel_search, null);
		// Wapa builds replace the header's description body with a different string.
		if (WapoApplication.isWapaBuild(getActivity())){
			TextBoxCustom tvDescription = (TextBoxCustom) mListViewHeader.findViewById(R.id.tv_description);
			tvDescription.mTvBody.setText(getActivity().getResources().getString(R.string.ads_brenda));
		}
		
		ListView lvResults = (ListView) viewer.findViewById(R.id.lv_results);
		// The header is added as not selectable, so tapping it does not reach the item click
		// listener.
		lvResults.addHeaderView(mListViewHeader, null, false);
		lvResults.setAdapter(mAdapter);
		lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marking travel as used stops the first-time premium dialog further down from
				// appearing on later visits.
				PrimitiveDataStorage.saveBoolean(getActivity().getApplicationContext(), "kHasUsedTravel", true);
				
				// The list's position counts the header row; the list maps it to the adapter's item.
				Location locationSelected = (Location) parent.getItemAtPosition(position);
				String locationDescription = locationSelected.getExtras().getString("description");
				
				// The selection reaches TravelResultsActivity through stored strings; latitude and
				// longitude are saved as decimal text via String.valueOf.
				PrimitiveDataStorage.saveString(getActivity().getApplicationContext(), 
												"kSelectedLocationDescription", 
												locationDescription);
				PrimitiveDataStorage.saveString(getActivity().getApplicationContext(), 
												"kSelectedLocationLat", 
												String.valueOf(locationSelected.getLatitude()));
				PrimitiveDataStorage.saveString(getActivity().getApplicationContext(), 
												"kSelectedLocationLon", 
												String.valueOf(locationSelected.getLongitude()));

				Intent intent = new Intent(getActivity().getApplicationContext(), TravelResultsActivity.class);
				getActivity().startActivity(intent);
			}
		});

		mEtSearchField = (EditText) viewer.findViewById(R.id.edit_search);
		mBtnSearch = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_search);
		mBtnSearch.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());
	    		// A search runs only for a positive account id; otherwise the tap does nothing.
	    		if (accountId > 0){
	        	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        	    imm.hideSoftInputFromWindow(mEtSearchField.getWindowToken(), 0);
	        	    	
        			// The dialog is indeterminate and cancelable, so the user can close it with
        			// back before results arrive; the isShowing check in handleMessage covers a
        			// dialog already closed that way.
        			pdSearching= ProgressDialog.show(getActivity(),  "", getResources().getString(R.string.afx), true, true);
        			
        			mController.handleMessage(TravelController.MESSAGE_SEARCH, mEtSearchField.getText().toString());
	    		}
			}
		});
		
		// Only non-subscribers who have not yet picked a location get the travel notice, and the
		// search stays usable behind it.
		if (!WapoApplication.isUserSubscribed(getActivity())){
			if (!PrimitiveDataStorage.getBoolean(getActivity(), "kHasUsedTravel")){
				
				AlertDialog alert = SubscriptionDialogs.PremiumOnly_TravelFirstTime(getActivity());
				alert.show();
			}
		}
		
		return viewer;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with globalOnPause below under the same screen name.
		WapoApplication.globalOnResume(getActivity().getApplicationContext(), "TravelSearchFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		WapoApplication.globalOnPause(getActivity().getApplicationContext(), "TravelSearchFragment");
	}

	@Override
	public void onChange(TravelModel model) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		switch (msg.what){
			case TravelController.MESSAGE_SEARCH_DONE:
			{
				// Dismiss the progress dialog on the UI thread, then reload the results
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (pdSearching != null){
							if (pdSearching.isShowing()){
								pdSearching.dismiss();
							}
							// Clearing the field means a second done message finds nothing to
							// dismiss.
							pdSearching = null;
						}
					}
				});
				
				// Reloads the list from the model the controller just filled.
				mAdapter.updateModel();
				result = true;
			}
			break;
		}
		return result;
	}
}
