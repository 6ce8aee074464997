// Stand-in for firebase-jobdispatcher's Job: what to run, under which tag, how often.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {

    final Class<? extends JobService> mService;
    final String mTag;
    final boolean mRecurring;
    final Trigger mTrigger;
    final boolean mReplaceCurrent;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mRecurring = builder.mRecurring;
        mTrigger = builder.mTrigger;
        mReplaceCurrent = builder.mReplaceCurrent;
    }

    /** Jobs live as long as the process here, so the lifetime is not kept. */
    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;
        private boolean mRecurring;
        /**
         * Defaults to running at once, as the library's Trigger.NOW does.
         */
        private Trigger mTrigger = Trigger.executionWindow(0, 0);
        private boolean mReplaceCurrent;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        /**
         * No check here; the library's build throws when the service or tag is missing.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
