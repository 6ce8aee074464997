// Stand-in for firebase-jobdispatcher's JobService: a Service the dispatcher creates and starts for each run.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    final boolean start(Context base, JobParameters job) {
        attachBaseContext(base);
        return onStartJob(job);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
