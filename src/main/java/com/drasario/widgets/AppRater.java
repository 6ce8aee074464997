/*
 * Keeps its counters in the private "apprater" preferences. app_launched raises launch_count and
 * stamps date_firstlaunch on its first call, then calls showRateDialog once both limits are met
 * and the given Context is a live Activity. The dialog's buttons only write back to the same
 * preferences. They either set dontshowagain, which makes every later app_launched return at once,
 * or reset both counters. Any other Context is counted on each launch but never prompted.
 */
package com.drasario.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.drasario.R;
import com.drasario.WapoApplication;

/**
 * Counts the app's launches and, once it has been used on enough launches and days, asks the user
 * once to rate it in the store. "Not now" starts the count again; "No" and rating stop the asking.
 */
public class AppRater {
    /**
     * Both limits must hold: a seventh launch on the second day waits for the next launch after
     * the three-day mark.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final String PREFS = "apprater";

    public static void app_launched(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        // The count is raised before the check, so calls 1 to 6 never prompt and the seventh call
        // itself can.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no launch was stored yet, so the first call stamps the current time.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong("launch_count", launchCount).putLong("date_firstlaunch", firstLaunch).apply();

        // Three days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms after the first launch. A
        // finishing Activity or a non-Activity Context cannot host the dialog, so the prompt is
        // skipped but the launch stays counted.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000
                && context instanceof Activity && !((Activity) context).isFinishing()) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.pref_rate_title, appName))
                .setMessage(context.getString(R.string.pref_rate_message, appName))
                .setPositiveButton(R.string.pref_rate_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the store is opened, so a missing store app still ends the
                        // asking.
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(WapoApplication.getTag(), "No store app to rate in");
                        }
                    }
                })
                .setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "Not now" starts both limits over: seven more launches and three more
                        // days from now.
                        prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
