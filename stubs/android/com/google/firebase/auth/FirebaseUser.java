// Stand-in for Firebase Auth's FirebaseUser: a uid and phone number; token requests complete at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String mUid;
    private final String mPhoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        mUid = uid;
        mPhoneNumber = phoneNumber;
    }

    public String getUid() {
        return mUid;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        // forceRefresh is ignored; the task has already succeeded, so nothing is fetched.
        return new Task<GetTokenResult>(new GetTokenResult(mUid));
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return new Task<GetTokenResult>(new GetTokenResult(mUid));
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + mUid + ", phone=" + mPhoneNumber + "}";
    }
}
