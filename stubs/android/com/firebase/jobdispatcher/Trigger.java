// Stand-in for firebase-jobdispatcher's Trigger: an execution window in seconds; jobs run at its start.
package com.firebase.jobdispatcher;

public final class Trigger {

    final int mWindowStart;

    private Trigger(int windowStart) {
        mWindowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
