package com.drasario.views;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.drasario.R;
import com.drasario.WapoApplication;

/**
 * The passcode settings: the on/off box, the passcode, its confirmation and a hint, stored in the
 * default preferences that LockedController, LockedFragment, LockAppFragment and
 * MessagesSingleton read.
 */
public class PasswordSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_password_title);
        addPreferencesFromResource(R.xml.password_preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WapoApplication.globalOnResume(getApplicationContext(), "PasswordSettingsActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "PasswordSettingsActivity");
    }
}
