// Stand-in for firebase-jobdispatcher's GooglePlayDriver: carries the context jobs run with.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {

    final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }
}
