package com.drasario.views;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.GuysController;

/**
 * Hosts a GuysFragment with gridType 5 in modal mode.
 */
public class TravelResultsActivity extends ActionBarActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment_holder);

        // Only while no fragment is there. After a restore the FragmentManager brings back a
        // fragment that was added, and adding it again would create a duplicate.
        if (getSupportFragmentManager().findFragmentById(R.id.simple_fragment) == null) {
            final Fragment fragment = Fragment.instantiate(this, GuysFragment.class.getName());
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putInt("gridType", GuysController.GRID_TYPE_TRAVEL);
            fragmentArgs.putBoolean("isModal", true);
            fragment.setArguments(fragmentArgs);

            Handler handler = new Handler();
            // Runs 1000 ms later. The activity may be finishing or destroyed (recreated) by then,
            // or its state already saved, where a plain commit() would throw.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                if(!isFinishing() && !isDestroyed()){
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.simple_fragment, fragment);
                    ft.commitAllowingStateLoss();
                }
                }
            }, 1000);
        }
    }

    @Override public void onResume() {
        super.onResume();
        WapoApplication.globalOnResume(this.getApplicationContext(), "TravelResultsActivity");
    }

    @Override public void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(this.getApplicationContext(), "TravelResultsActivity");
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return false;
    }
}
