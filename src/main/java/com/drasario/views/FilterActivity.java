package com.drasario.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.drasario.R;
import com.drasario.WapoApplication;

/**
 * The grid's filter settings, stored in the default preferences GuysController reads. A change
 * flags GuysFragment to reload (or, for photos per row, to redraw the grid) when it resumes.
 */
public class FilterActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_filter_title);

        // Offline people are hidden by default, except in the Wapa builds (as GuysController).
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("checkbox_offline")) {
            prefs.edit().putBoolean("checkbox_offline", !WapoApplication.isWapaBuild(this)).commit();
        }
        addPreferencesFromResource(R.xml.filter_preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        WapoApplication.globalOnResume(getApplicationContext(), "FilterActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        WapoApplication.globalOnPause(getApplicationContext(), "FilterActivity");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("listpreference_images_in_row".equals(key)) {
            WapoApplication.gPreferenceChangedImageSize = true;
        } else {
            WapoApplication.gPreferenceChanged = true;
        }
    }
}
