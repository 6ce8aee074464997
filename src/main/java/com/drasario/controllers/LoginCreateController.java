/*
 * Logs a Firebase phone user in to the accounts server and stores the account that comes back. A
 * request arrives through handleMessage with a FirebaseUser, and the work is then passed through
 * three asynchronous steps: the worker thread asks Firebase for an ID token, the token listener
 * sends an OkHttp GET, and the OkHttp callback parses the JSON reply. A good reply saves the
 * account id, secure udid, Firebase uid and a latest-activity timestamp to local storage and
 * MessagesSingleton, then sends MESSAGE_LOGIN_DIGITS_DONE. Failures at any step send
 * MESSAGE_LOGIN_DIGITS_ERROR with the error text.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.PrimitiveDataStorage;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginCreateController extends Controller {

    /**
     * MESSAGE_LOGIN_DIGITS is the incoming request and must carry a FirebaseUser as data; the
     * other two codes are only sent out, DONE with a null payload and ERROR with a message or
     * response body.
     */
    public static final int MESSAGE_LOGIN_DIGITS = 1;
    public static final int MESSAGE_LOGIN_DIGITS_DONE = 2;
    public static final int MESSAGE_LOGIN_DIGITS_ERROR = 3;

    /**
     * Each controller instance owns its own worker thread, and work posted through mWorkerHandler
     * runs there in posting order.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    Context mContext;

    public LoginCreateController(Context context) {
        mContext = context;
        // The thread must be started before getLooper is called, or the Handler could not be
        // created on it.
        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public void dispose() {
        super.dispose();
        // Quitting the looper lets the worker thread end, so dispose should be the last call on
        // this controller.
        mWorkerThread.getLooper().quit();
    }

    @Override
    public boolean handleMessage(int what, Object data) {
        // Codes other than MESSAGE_LOGIN_DIGITS, including this class's own DONE and ERROR codes,
        // return false so the caller knows they were not consumed here.
        boolean handled = true;
        switch(what)
        {
            case MESSAGE_LOGIN_DIGITS: {
                // The cast throws ClassCastException if data is anything other than a
                // FirebaseUser.
                FirebaseUser fbUser = (FirebaseUser) data;
                loginFirebase(fbUser);
                break;
            }
            default:
                handled = false;
        }
        return handled;
    }

    private void loginFirebase(final FirebaseUser firebaseUser) {
        mWorkerHandler.post(new Runnable() {
            public void run() {
                // getToken(true) asks Firebase for a refreshed token and returns at once, so the
                // worker thread only starts the request and the rest runs in the listener.
                firebaseUser.getToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            // A failed token task skips the server call entirely and reports the
                            // task's exception in the else branch below.
                            if (task.isSuccessful()) {
                                OkHttpClient client = new OkHttpClient();
                                HttpUrl.Builder urlBuilder = HttpUrl.parse("https://" + WapoApplication.gServerAccountsGetPut + "/20120508/Services/AccountsGetPutService.svc/LoginWithDigitsId").newBuilder();
                                // HttpUrl.Builder percent-encodes query values, so a token with
                                // reserved characters still reaches the server intact.
                                urlBuilder.addQueryParameter("oauthEchoTokenAndSecret", task.getResult().getToken());
                                urlBuilder.addQueryParameter("appName", WapoApplication.gAppName);
                                String url = urlBuilder.build().toString();
                                Request request = new Request.Builder().url(url).build();
                                // enqueue returns immediately and OkHttp calls onFailure or
                                // onResponse on its own background thread, not on the worker
                                // thread.
                                client.newCall(request).enqueue(new Callback() {
                                    // onFailure covers transport problems such as no connection or
                                    // a timeout, where no HTTP response exists.
                                    public void onFailure(Call call, IOException e) {
                                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                        notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0,e.getMessage());
                                    }
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (!response.isSuccessful()) {
                                            Log.e(WapoApplication.getTag(), "Error: " + response);
                                            // For a non-2xx status the raw response body becomes
                                            // the error payload instead of a parsed message.
                                            notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, response.body().string());
                                        } else {
                                            ObjectMapper mapper = new ObjectMapper();
                                            try {
                                                // path returns a missing node rather than null for
                                                // absent fields, so a reply without Success reads as
                                                // false and goes to the error branch.
                                                JsonNode rootNode = mapper.readValue(response.body().string(), JsonNode.class);
                                                Boolean success = rootNode.path("Success").asBoolean();
                                                if (success) {
                                                    String loginDigitsResponse = rootNode.path("Value").asText(); // this is actually {boyId}|{udid}
                                                    // The pipe is escaped because split takes a regex;
                                                    // for example "42|abc" gives ["42", "abc"], while
                                                    // "42|" gives just ["42"] because trailing empty
                                                    // strings are dropped.
                                                    String[] loginDigitsResponseParts = loginDigitsResponse.split("\\|");
                                                    // Anything other than exactly two parts, such as
                                                    // "42" or "42|a|b", is treated as a failed login.
                                                    if (loginDigitsResponseParts.length == 2) {
                                                        // A non-numeric id makes Integer.valueOf throw
                                                        // NumberFormatException, which the final catch turns
                                                        // into an ERROR message.
                                                        Integer boyId = Integer.valueOf(loginDigitsResponseParts[0]);
                                                        String udidSecure = loginDigitsResponseParts[1];

                                                        // successful login / sign up!
                                                        WapoApplication.setAccountId(mContext, boyId);
                                                        PrimitiveDataStorage.saveString(mContext, "kUdidSecure", udidSecure);
                                                        MessagesSingleton.getInstance().setAccountId(boyId);
                                                        MessagesSingleton.getInstance().setAccountUdid(udidSecure);
                                                        // updateDeviceToken is called only after the
                                                        // singleton has been given the new account id and
                                                        // udid.
                                                        MessagesSingleton.getInstance().updateDeviceToken();
                                                        // The Firebase uid is stored under the digits key so
                                                        // later code can tell which Firebase user this
                                                        // account belongs to.
                                                        PrimitiveDataStorage.saveString(mContext, "kDigitsUserId", String.valueOf(firebaseUser.getUid()));
                                                        // current time as .NET ticks
                                                        long ticksNow = 621355968000000000L + (System.currentTimeMillis() * 10000);
                                                        PrimitiveDataStorage.saveLong(mContext, "kMessagesLatestActivity", ticksNow);
                                                        // DONE is sent only after every value above is
                                                        // stored, so listeners can read them right away.
                                                        notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_DONE, 0, 0, null);
                                                    } else {
                                                        PrimitiveDataStorage.saveString(mContext, "kRegisteredDigitsPhoneNumber", ""); // empty out the number, because we did NOT get a correct response
                                                        notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, loginDigitsResponse);
                                                    }
                                                } else {
                                                    PrimitiveDataStorage.saveString(mContext, "kRegisteredDigitsPhoneNumber", ""); // empty out the number, because we did NOT get a correct response
                                                    String loginDigitsResponse = rootNode.path("Value").asText();
                                                    // The server's Value text, usually an error
                                                    // description, is passed on as the payload.
                                                    notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, loginDigitsResponse);
                                                }
                                            } catch (JsonParseException e) {
                                                e.printStackTrace();
                                                Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                                notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0,e.getMessage());
                                            } catch (JsonMappingException e) {
                                                e.printStackTrace();
                                                Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                                notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0,e.getMessage());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                                notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0,e.getMessage());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                                notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, e.getMessage());
                                            }
                                        }
                                    }
                                });
                            } else {
                                // getException is non-null for a task that finished without
                                // success, which is the only case that reaches this branch.
                                task.getException().printStackTrace();
                                Log.e(WapoApplication.getTag(), "Error: " + task.getException().getMessage());
                                notifyOutboxHandlers(MESSAGE_LOGIN_DIGITS_ERROR, 0, 0, task.getException().getMessage());
                            }
                        }
                    });
            }
        });
    }

}
