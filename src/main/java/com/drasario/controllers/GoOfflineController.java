/*
 * Switches "do not disturb" in two stages. On the calling thread, setLoggedOut stores the flag,
 * updates GoOfflineModel and sends the STARTED message. A private HandlerThread then calls
 * GoOffline or GoOnline on the accounts service and sends the matching DONE message in every case.
 * dispose quits the worker's looper.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.GoOfflineModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.util.HashMap;
import java.util.Map;

/**
 * "Do not disturb": takes the user offline or back online. The local flag kIsLoggedOut is stored
 * first (it silences notifications and locks the drawer), then the server is told.
 */
public class GoOfflineController extends Controller {
    /**
     * Codes 0 and 3 are requests taken by handleMessage; the STARTED and DONE codes are sent to
     * outbox handlers.
     */
    public static final int MESSAGE_GO_OFFLINE = 0;
    public static final int MESSAGE_GO_OFFLINE_STARTED = 1;
    public static final int MESSAGE_GO_OFFLINE_DONE = 2;
    public static final int MESSAGE_GO_ONLINE = 3;
    public static final int MESSAGE_GO_ONLINE_STARTED = 4;
    public static final int MESSAGE_GO_ONLINE_DONE = 5;

    private GoOfflineModel mModel;
    private Context mContext;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    public GoOfflineController(GoOfflineModel model, Context context) {
        mContext = context;
        mModel = model;
        // One worker thread per controller, started here and stopped only by dispose.
        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public void dispose() {
        super.dispose();
        // Quitting drops any request still queued, so the matching DONE would never be sent.
        mWorkerThread.getLooper().quit();
    }

    @Override
    public boolean handleMessage(int what, Object data) {
        switch (what) {
            case MESSAGE_GO_OFFLINE:
                setLoggedOut(true);
                return true;
            case MESSAGE_GO_ONLINE:
                setLoggedOut(false);
                return true;
            default:
                return false;
        }
    }

    private void setLoggedOut(final boolean isLoggedOut) {
        // The key is written as a literal here, so any reader must use the same string.
        PrimitiveDataStorage.saveBoolean(mContext, "kIsLoggedOut", isLoggedOut);
        mModel.setIsLoggedOut(isLoggedOut);
        // STARTED is sent on the caller's thread before any network work, so the screen can update
        // at once.
        notifyOutboxHandlers(isLoggedOut ? MESSAGE_GO_OFFLINE_STARTED : MESSAGE_GO_ONLINE_STARTED, 0, 0, null);

        mWorkerHandler.post(new Runnable() {
            public void run() {
                // prepare
                String remoteMethodName = isLoggedOut ? "GoOffline" : "GoOnline";
                Map<String, String> params = new HashMap<String, String>();
                // Sends id 0 when no account is stored. The udid is the secure one when present,
                // otherwise the install udid.
                params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
                params.put("udid", WapoApplication.getAccountUdid(mContext));
                params.put("privateKey", WapoApplication.gPrivateKey);
                params.put("appName", WapoApplication.gAppName);

                // access
                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, remoteMethodName, params);

                // decode: the local state stands either way, a failure is only logged
                boolean success = false;
                if (response != null && !response.equals("")) {
                    try {
                        JsonNode rootNode = new ObjectMapper().readValue(response, JsonNode.class);
                        // A missing Success field reads as false.
                        success = rootNode.path("Success").asBoolean();
                    } catch (Exception e) {
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }
                if (!success) {
                    Log.e(WapoApplication.getTag(), "Method: " + remoteMethodName + " failed. Response: " + response);
                }

                // set
                notifyOutboxHandlers(isLoggedOut ? MESSAGE_GO_OFFLINE_DONE : MESSAGE_GO_ONLINE_DONE, 0, 0, null);
            }
        });
    }
}
