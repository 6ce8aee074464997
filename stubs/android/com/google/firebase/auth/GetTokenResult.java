// Stand-in for Firebase Auth's GetTokenResult: an unsigned ID token naming the signed-in uid
// ("idtoken." + the uid in base64url), which the backend stand-in reads back.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String uid) {
        mToken = "idtoken." + Base64.getUrlEncoder().withoutPadding().encodeToString(uid.getBytes(StandardCharsets.UTF_8));
    }

    public String getToken() {
        return mToken;
    }
}
