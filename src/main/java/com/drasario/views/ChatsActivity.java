/*
 * Hosts a ChatsFragment in its layout's fragment container and passes it the launching intent so
 * shared images can reach the fragment. Lifecycle callbacks are logged under mLogTag, and resume
 * and pause are reported to WapoApplication. The toolbar home item acts as Back.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class ChatsActivity extends AppCompatActivity {
	public String mLogTag = "WM.ChatsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(this.mLogTag, "ChatsActivity. OnCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        
        // Only on first creation; after a recreation the fragment manager restores the existing
        // fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
        	Fragment newFragment = new ChatsFragment();
        	((ChatsFragment)newFragment).setSharedImagesIntent(getIntent());
        	getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment, newFragment).commit();
        }
    }

    //-----------------------
    // Activity Cycles
    //-----------------------
    @Override
    public void onResume() {
        super.onResume();

        Log.i(this.mLogTag, "ChatsActivity. OnResume");

        WapoApplication.globalOnResume(this, "ChatsActivity");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(this.mLogTag, "ChatsActivity. OnPause");

        WapoApplication.globalOnPause(this, "ChatsActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(this.mLogTag, "ChatsActivity. OnDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Log.i(this.mLogTag, "ChatsActivity. OnSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i(this.mLogTag, "ChatsActivity. OnSaveInstanceState");
    }

    //-----------------------
    // Callbacks
    //-----------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for home, which is handled as Back; other items return false so they
        // can be handled elsewhere.
        boolean returnVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                returnVal = false;
        }

        return returnVal;
    }
}
