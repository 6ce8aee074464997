/*
 * Hosts a single fragment in the simple_fragment container, chosen from the "gridType" intent
 * extra on first creation only. Types 1 and 2 always get a modal GuysFragment. Type 3 gets that
 * grid only for subscribers and a restricted-feature screen otherwise. Type 5 gets the travel
 * search unless the user fails all three of its checks. Any other type, or no extras, leaves the
 * container empty. Resume and pause are reported to the application under this activity's name,
 * and the toolbar home button acts as back.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class GuysActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment_holder);
        
        // On recreation the fragment manager restores the fragment already added, so adding again
        // here would stack a second copy.
        if (savedInstanceState == null) {
        	Bundle extras = getIntent().getExtras();
        	if (extras != null ) {
        	    // An absent key reads as 0, which matches no branch below.
        	    int gridType = extras.getInt("gridType");
        	    if (gridType == 1 ||
    	        	gridType == 2 ) {
        	    	Fragment guysFragment = 
            			Fragment.instantiate(this, GuysFragment.class.getName());
            		   Bundle args = new Bundle();
         
                       args.putInt("gridType", gridType);
                       args.putBoolean("isModal", true);
                       guysFragment.setArguments(args);
                       FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                       ft.add(R.id.simple_fragment, guysFragment).commit(); 
                }
        	    else if (gridType == 3) {
        	    	Fragment whoLikesMeFragment;
        	    	// subscribers get the grid, everyone else the restricted-feature screen
            		if (WapoApplication.isUserSubscribed(getApplicationContext())) {
            	    	whoLikesMeFragment = 
                			Fragment.instantiate(this, GuysFragment.class.getName());
                		   Bundle args = new Bundle();
                         
                           args.putInt("gridType", gridType);
                           args.putBoolean("isModal", true);
                           whoLikesMeFragment.setArguments(args);
            		}
            		else { // freemium
            			whoLikesMeFragment = 
                    			Fragment.instantiate(this, RestrictedFeatureFragment.class.getName());
                        	Bundle args = new Bundle();
                        	
                        	// Type 1 here, against 0 in the travel branch, is the only difference
                        	// between the two restricted-feature screens this activity opens.
                        	args.putInt("restrictedFeatureType", 1);
            	            whoLikesMeFragment.setArguments(args);
            		}
            		
            		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                	ft.add(R.id.simple_fragment, whoLikesMeFragment).commit();
        	    }
        	    else if (gridType == 5) {
    	        	Fragment travelPlanfragment;
    	        	
    	        	/* If not subscribed & load not free & user not legacy,
    	        	 * display restricted feature,
    	        	 * otherwise just display view to set up travel plan
    	        	 */
    	        	boolean freeTravelLoad = false;
                	freeTravelLoad = extras.getBoolean("freeTravelLoad");
                	boolean userLegacyAndShouldGetFreeTravel = false;
                	// Account ids below 15750000 bypass the gate: for example, id 15749999 sets
                	// the flag and opens the travel search even for an unsubscribed user without a
                	// free load.
                	if (com.drasario.WapoApplication.getAccountId(getApplicationContext()) < 15750000)
                			userLegacyAndShouldGetFreeTravel = true;
                	
                	// The restricted screen needs all three checks to fail. Any one of
                	// subscription, a true "freeTravelLoad" extra or the low account id is enough
                	// to reach the search.
                	if ( !com.drasario.WapoApplication.isUserSubscribed(getApplicationContext()) 
                			&& !freeTravelLoad
                			&& !userLegacyAndShouldGetFreeTravel)
                	{
                    	travelPlanfragment = 
                    			Fragment.instantiate(this, RestrictedFeatureFragment.class.getName());
                        	Bundle args = new Bundle();
                        	
                        	args.putInt("restrictedFeatureType", 0);
                        	travelPlanfragment.setArguments(args);
                	}
                	else {
                		travelPlanfragment = 
                    			Fragment.instantiate(this, TravelSearchFragment.class.getName());
                		Bundle args = new Bundle();
                		// An empty bundle is still set, so the fragment's arguments are non-null.
                		travelPlanfragment.setArguments(args);
                	}
                	
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            		ft.add(R.id.simple_fragment, travelPlanfragment).commit();
        	    }
        	}
        }  
	}
    
	@Override
	public void onResume() {
		super.onResume();
		WapoApplication.globalOnResume(getApplicationContext(), "GuysActivity");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		WapoApplication.globalOnPause(getApplicationContext(), "GuysActivity");
	}
	
	/**
	 * Method is invoked on click of the upper left app icon. Used to navigate
	 * back to parent in navigation hierarchy
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the home item is consumed; returning false for others lets the framework keep
    	// handling them.
    	boolean ret_val = false;
    	
        if (item.getItemId() == android.R.id.home) {
        	onBackPressed();
        	ret_val = true;
        }
        
        return ret_val;
    }
}
