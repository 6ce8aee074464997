/*
 * Hosts a ConversationFragment and decides what the back button does. The fragment is added only
 * on first creation, because after recreation the fragment manager restores it. When the launching
 * intent marks the activity as opened from a notification, back navigates up to the parent
 * activity. Otherwise every attached fragment implementing OnBackPressedListener is asked, and
 * default back runs only if at least one returns true.
 */
package com.drasario.views;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.drasario.R;

import java.util.List;

public class ConversationActivity extends AppCompatActivity {
    
    public String mLogTag = "WM.ConvActivity";
    /**
     * Read once in onCreate from the isFromNotification extra; it stays false when the intent has
     * no extras.
     */
    private boolean mIsFromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        
        if (savedInstanceState == null) {
            Fragment newFragment = new ConversationFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, newFragment).commit();
        }
        
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.mIsFromNotification = extras.getBoolean("isFromNotification");
        }
    }
    
    @Override public void onBackPressed() {

        if(mIsFromNotification) {
            // Navigate up.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // As the task root there is no activity below to return to, so the parent and its own
            // parents are rebuilt as a new back stack.
            if (this.isTaskRoot()) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            
        } else {
            // Let fragments decide whether the default back handling goes on.
            boolean fragmentSaysShouldContinue = false;
        
            // The list may be null when no fragments were ever added, which the check below
            // covers.
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList != null) {
                // The loop does not stop at the first true, so every listener is called even after
                // one has agreed to continue.
                for (Fragment fragment : fragmentList) {
                    if (fragment instanceof OnBackPressedListener) {
                        boolean thisFragmentSaysShouldContinue 
                                = ((OnBackPressedListener)fragment).onBackPressed();
                        if (thisFragmentSaysShouldContinue) {
                            Log.i(mLogTag, "A child fragment of ConversationActivity handled back and said the activity should continue with what it was doing");
                            fragmentSaysShouldContinue = true;
                        }
                    }
                }
            }
            
            // If no fragment returns true, back is consumed here and the activity stays open.
            if (fragmentSaysShouldContinue) {
                Log.i(mLogTag, "Popping back stack on ConversationActivity");
                super.onBackPressed();
            }
            
        }
        
    }
    
    /**
     * Callback interface that fragments can implement to be notified of 
     * the user tapping on the back button.
     *
     */
    public interface OnBackPressedListener {
        /**
         * Custom callback that fragments can implement. If any fragment returns
         * true from this method, the containing activity goes on with its
         * default back handling.
         */
        public boolean onBackPressed();
    }
    
}
