package com.drasario.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.utils.IabHelper;

/**
 * Hosts SubscriptionFragment on its own (the extras "OfferCode" and "UpgradeCode" are read by the
 * fragment). The fragment hands its billing helper over in mParentIabHelper, so purchase results
 * reach it here and it is released with the activity.
 */
public class SubscriptionsActivity extends ActionBarActivity {

    public IabHelper mParentIabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_holder);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment f = Fragment.instantiate(this, SubscriptionFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.simple_fragment, f).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at each result, as in MainActivity.
        if (mParentIabHelper == null || !mParentIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mParentIabHelper != null) {
            mParentIabHelper.dispose();
            mParentIabHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
