/*
 * Hosts a RestrictedFeatureFragment set to the tracks feature type, reports resume and pause to
 * the application's global hooks, and treats the home (up) button as back.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class RestrictedFeatureActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_holder);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, so adding again would give a duplicate.
        if(savedInstanceState == null){
            Bundle args = new Bundle();
            args.putInt("restrictedFeatureType", RestrictedFeatureFragment.RESTRICTED_FEATURE_TYPE_TRACKS);
            Fragment newFragment = new RestrictedFeatureFragment();
            newFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.simple_fragment, newFragment)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported under the tag "TracksActivity", which onPause uses too.
        WapoApplication.globalOnResume(getApplicationContext(), "TracksActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "TracksActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        int id = item.getItemId();

        // Any other menu item returns false, so it falls through to default handling.
        if (id == android.R.id.home) {
            onBackPressed();
            retVal = true;
        }

        return retVal;
    }
}
