// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: developer mode is off.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    FirebaseRemoteConfigSettings() {
    }

    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
