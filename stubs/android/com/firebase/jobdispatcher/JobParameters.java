// Stand-in for firebase-jobdispatcher's JobParameters: the job handed to onStartJob.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
