// Stand-in for FirebaseUI Auth's AuthUI: the sign-in intent opens the stand-in phone screen KickoffActivity.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {

    public static final String PHONE_VERIFICATION_PROVIDER = "phone";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        public static final class Builder {
            public Builder(String providerId) {
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    /** The stand-in screen only knows phone sign-in, so the provider list is not consulted. */
    public final class SignInIntentBuilder {
        public SignInIntentBuilder setProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(KickoffActivity.ACTION_SIGN_IN);
        }
    }
}
