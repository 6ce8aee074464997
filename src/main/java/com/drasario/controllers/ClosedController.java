/*
 * Fetches the closed-screen content on a private HandlerThread. handleMessage accepts
 * MESSAGE_LOAD_CLOSED_VIEW and posts the job. The worker calls GetClosedView on the general
 * service, fills ClosedModel and then reports DONE or ERROR through notifyOutboxHandlers, which is
 * called on the worker thread. dispose quits that thread's looper.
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
import com.drasario.models.ClosedButtonModel;
import com.drasario.models.ClosedModel;
import com.drasario.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the closed screen's content (title, message, buttons) from the general service into
 * ClosedModel.
 */
public class ClosedController extends Controller {
    /**
     * Code 1 is the request taken by handleMessage; codes 2 and 3 are the results sent to outbox
     * handlers.
     */
    public static final int MESSAGE_LOAD_CLOSED_VIEW = 1;
    public static final int MESSAGE_LOAD_CLOSED_VIEW_DONE = 2;
    public static final int MESSAGE_LOAD_CLOSED_VIEW_ERROR = 3;

    private ClosedModel mModel;
    private Context mContext;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    public ClosedController(ClosedModel model, Context context) {
        mContext = context;
        mModel = model;
        // Each controller starts its own worker thread here, and only dispose stops it.
        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public void dispose() {
        super.dispose();
        // Quitting the looper drops any load still queued, and posts made after this point are not
        // run.
        mWorkerThread.getLooper().quit();
    }

    @Override
    public boolean handleMessage(int what, Object data) {
        switch (what) {
            case MESSAGE_LOAD_CLOSED_VIEW:
                loadClosedView();
                return true;
            default:
                return false;
        }
    }

    private void loadClosedView() {
        mWorkerHandler.post(new Runnable() {
            public void run() {
                // prepare
                String remoteMethodName = "GetClosedView";
                Map<String, String> params = new HashMap<String, String>();
                // The install udid and shared key identify the device without an account, so this
                // call does not depend on login state.
                params.put("udid", WapoApplication.getAccountUdidLegacy(mContext));
                params.put("sharedKey", WapoApplication.gSharedKey);
                params.put("appName", WapoApplication.gAppName);
                // A two-letter language code such as "es", so the server can localise the text.
                params.put("language", Locale.getDefault().getLanguage());

                // access
                WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
                String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralGetPut, remoteMethodName, params);

                // decode
                if (response != null && !response.equals("")) {
                    try {
                        JsonNode rootNode = new ObjectMapper().readValue(response, JsonNode.class);
                        // path() never throws on a missing field: absent text fields read as ""
                        // and the delay hours as 0. A false or missing Success falls through to
                        // ERROR.
                        if (rootNode.path("Success").asBoolean()) {
                            JsonNode value = rootNode.path("Value");
                            ArrayList<ClosedButtonModel> buttons = new ArrayList<>();
                            // A missing Buttons node iterates as empty, giving an empty button
                            // list.
                            for (JsonNode b : value.path("Buttons")) {
                                buttons.add(new ClosedButtonModel(
                                        b.path("ButtonText").asText(),
                                        b.path("Type").asText(),
                                        b.path("Url").asText(),
                                        b.path("AppId").asText(),
                                        b.path("FallbackUrl").asText(),
                                        b.path("FallbackUrlWarningMessage").asText(),
                                        b.path("FallbackUrlWarningButtonText").asText()));
                            }

                            // set
                            mModel.setContent(
                                    value.path("TitleText").asText(),
                                    value.path("CancelButtonTitle").asText(),
                                    value.path("Message").asText(),
                                    value.path("CancelButtonDelayBeforeRepeatHours").asInt(),
                                    buttons);
                            notifyOutboxHandlers(MESSAGE_LOAD_CLOSED_VIEW_DONE, 0, 0, null);
                            // Returning here keeps the ERROR message below from also being sent.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }
                // Reached on an empty response, a false Success, or any exception during parsing
                // or while filling the model.
                notifyOutboxHandlers(MESSAGE_LOAD_CLOSED_VIEW_ERROR, 0, 0, null);
            }
        });
    }
}
