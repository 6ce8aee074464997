/*
 * Any incoming push, whatever its payload, starts a check for new messages on the server. The
 * payload is then inspected only to choose what to log.
 */
package com.drasario.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drasario.singletons.MessagesSingleton;

import java.util.Map;

public class WapoFcmListenerService extends FirebaseMessagingService  {

    private static String mLogTag = "WM.FcmListener";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();

        MessagesSingleton.getInstance().checkForNewMessages();

        // The map's string form lists entries as key=value, so these checks match text anywhere in
        // keys or values; payloads carrying the notification flag are skipped without logging.
        if (data.toString().contains("new message")){
            Log.i(mLogTag, "User message received. Checking for new messages on server");
        }
        else if (data.toString().contains("smoochNotification=true")){
            //message from smooch, nothing to log
        }
        else{
            Log.e(mLogTag, "Firebase or Smooch message received. Access keys and perform appropriate action: " + data.toString());
            //message from firebase
        }

    }

}
