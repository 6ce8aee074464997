/*
 * When the push registration token is refreshed, hands off to the messages singleton so it can
 * update the device token.
 */
package com.drasario.services;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.drasario.singletons.MessagesSingleton;

public class WapoInstanceIDListenerService extends FirebaseInstanceIdService {

    private static String mLogTag = "WM.FirebaseIDLstServ";

    @Override
    public void onTokenRefresh() {
        MessagesSingleton.getInstance().updateDeviceToken();
    }

}
