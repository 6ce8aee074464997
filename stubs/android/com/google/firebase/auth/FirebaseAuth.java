// Stand-in for Firebase Auth: holds the user the stand-in sign-in screen signed in, for this process.
package com.google.firebase.auth;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Called by the stand-in sign-in screen (com.firebase.ui.auth.KickoffActivity). */
    public void signIn(String uid, String phoneNumber) {
        mCurrentUser = new FirebaseUser(uid, phoneNumber);
    }

    public void signOut() {
        mCurrentUser = null;
    }
}
