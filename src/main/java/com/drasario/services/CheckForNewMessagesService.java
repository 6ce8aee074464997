/*
 * Runs one new-message check each time the job fires, then retunes the repeat interval from how
 * long the app has been paused. The singleton holds the check, the pause time and the current
 * interval, and this job reschedules only when the interval must change.
 */
package com.drasario.services;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.drasario.singletons.MessagesSingleton;

public class CheckForNewMessagesService extends JobService {

    private static String mLogTag = "WM.CheckForNewM";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(mLogTag, "The message check service called onStartJob");
        MessagesSingleton.getInstance().checkForNewMessages();


        // For example, paused 90 minutes at a 30-second interval reschedules at 3600 seconds, and
        // paused 5 minutes at 3600 seconds reschedules at 30.
        if (MessagesSingleton.getInstance().getHowLongIsAppPausedInMinutes() > 60) { //lower frequency on backgrounded app

            if (MessagesSingleton.getInstance().getCheckNewMessagesEverySeconds() < 3600) {

                MessagesSingleton.getInstance().startCheckForNewMessagesService(this, 3600);
            }
        } else {
            if (MessagesSingleton.getInstance().getCheckNewMessagesEverySeconds() > 30) {

                MessagesSingleton.getInstance().startCheckForNewMessagesService(this, 30);
            }
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(mLogTag, "The message check service called onStopJob");
        return false;
    }
}
