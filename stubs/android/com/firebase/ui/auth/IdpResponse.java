// Stand-in for FirebaseUI Auth's IdpResponse: the phone number the stand-in sign-in screen returns.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.PHONE_NUMBER";

    private final String mPhoneNumber;

    IdpResponse(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /** Null when the screen was left without signing in (no result data). */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PHONE_NUMBER)) {
            return null;
        }
        return new IdpResponse(data.getStringExtra(EXTRA_PHONE_NUMBER));
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_PHONE_NUMBER, mPhoneNumber);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /** The stand-in screen has no network step, so it never fails with a code. */
    public int getErrorCode() {
        return 0;
    }
}
