// Stand-in for Fabric Crashlytics' CrashlyticsCore: user id and messages go to the log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }
}
