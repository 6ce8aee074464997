// Stand-in for Firebase Auth's GetTokenResult: only the type is used (the server receives the uid).
package com.google.firebase.auth;

public class GetTokenResult {
}
