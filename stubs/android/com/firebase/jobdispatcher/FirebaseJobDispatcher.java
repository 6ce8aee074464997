// Stand-in for firebase-jobdispatcher: runs each job's JobService on the main thread at the start of its window.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseJobDispatcher {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> mScheduled = new HashMap<>();

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mContext = driver.mContext;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public synchronized void mustSchedule(final Job job) {
        Runnable previous = mScheduled.get(job.mTag);
        if (previous != null) {
            if (!job.mReplaceCurrent) {
                return;
            }
            mHandler.removeCallbacks(previous);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseJobDispatcher.this) {
                    if (mScheduled.get(job.mTag) != this) {
                        return;
                    }
                    if (!job.mRecurring) {
                        mScheduled.remove(job.mTag);
                    }
                }
                runJob(job);
                synchronized (FirebaseJobDispatcher.this) {
                    // The job may have been replaced while it ran.
                    if (job.mRecurring && mScheduled.get(job.mTag) == this) {
                        mHandler.postDelayed(this, job.mTrigger.mWindowStart * 1000L);
                    }
                }
            }
        };
        mScheduled.put(job.mTag, run);
        // Only the window start counts, unlike the library, which may run anywhere in the window
        // once constraints hold.
        mHandler.postDelayed(run, job.mTrigger.mWindowStart * 1000L);
    }

    private void runJob(Job job) {
        JobService service;
        try {
            // The system never creates this service, so onCreate and onDestroy are not called.
            service = job.mService.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create " + job.mService, e);
        }
        service.start(mContext, job);
    }
}
