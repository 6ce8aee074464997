/*
 * Activity that hosts a TracksFragment in a single-fragment layout, forwards resume and pause to
 * the application-wide hooks under its own name, and treats the action bar home button as back.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class TracksActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_holder);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            // Create the fragment and add it as our *only* content.
            Fragment f = Fragment.instantiate(this, TracksFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.simple_fragment, f).commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        WapoApplication.globalOnResume(getApplicationContext(), "TracksActivity");
    }

    @Override
    public void onPause(){
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "TracksActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Items other than home are reported as not handled.
        return false;
    }

}
