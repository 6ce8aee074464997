/*
 * Runs the app-start account checks against the server on a private worker thread: whether the
 * device is banned, which subscription the account holds, whether its elevated profile still
 * exists, and its public and private photos. handleMessage turns request codes into posted tasks,
 * and updateUsersPublicPhotoFromServerAndIfUserHasPrivatePhotos is called directly. Each task
 * builds a parameter map from WapoApplication account values, does a blocking WebService GET,
 * reads the Success and Value fields of the JSON reply, and writes results to PrimitiveDataStorage
 * or WapoApplication globals. Only the ban and profile checks send replies through
 * notifyOutboxHandlers. Parse or network errors are logged and otherwise ignored.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.MainModel;
import com.drasario.models.Photo;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainController extends Controller {
    /**
     * Codes 0, 2 and 4 are requests; 1 and 5 are replies. Loading subscriptions has no reply code
     * and only updates storage.
     */
    public static final int MESSAGE_CHECK_IS_BANNED = 0;
    public static final int MESSAGE_CHECK_IS_BANNED_DONE = 1;
    public static final int MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS = 2;
    public static final int MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST = 4;
    public static final int MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST_DONE = 5;

    private MainModel mModel;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    Context mContext;

    public MainModel getModel() {
        return mModel;
    }

    public MainController(MainModel model, Context context) {
        mContext = context;
        mModel = model;
        // All tasks from this controller share one HandlerThread, so a slow GET delays the tasks
        // queued behind it.
        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public void dispose() {
        super.dispose();
        // After the looper quits no further posted task runs, so dispose must come last.
        mWorkerThread.getLooper().quit();
    }

    @Override
    public boolean handleMessage(int what, Object data) {
        // Reply codes and unknown codes return false; the photo update is not reachable through
        // messages and has to be called directly.
        boolean handled = true;
        switch(what)
        {
            case MESSAGE_CHECK_IS_BANNED: {
                checkIsBanned();
                break;
            }
            case MESSAGE_LOAD_EXISTING_SUBSCRIPTIONS: {
                loadSubscriptions();
                break;
            }
            case MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST: {
                checkDoesElevatedProfileExist();
                break;
            }
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Asks the general server whether the account's elevated profile exists, deletes the local
     * profile when it does not, and reports the answer as a Boolean.
     */
    private void checkDoesElevatedProfileExist() {
        mWorkerHandler.post(new Runnable() {
            public void run() {
                // prepare
                String remoteMethodName = "DoesElevatedProfileExist";
                Map<String, String> params = new HashMap<String, String>();
                params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
                params.put("udid", WapoApplication.getAccountUdid(mContext));

                // access
                WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
                String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralGetPut, remoteMethodName, params);

                // decode
                if (response != null && !response.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        // an error answer says nothing about the profile, so it counts as existing
                        Boolean doesElevatedProfileExist = !rootNode.path("Success").asBoolean() || rootNode.path("Value").asBoolean();

                        // no such profile on the server, so wipe out the local profile
                        if (!doesElevatedProfileExist) {
                            WapoApplication.deleteProfileLocally(mContext);
                        }

                        // set
                        notifyOutboxHandlers(MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST_DONE, 0, 0, doesElevatedProfileExist);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Queries the server while gShouldCheckIsBanned is set, and otherwise answers from the stored
     * kIsBanned flag without any network call.
     */
    private void checkIsBanned() {
        if (WapoApplication.gShouldCheckIsBanned) {
            mWorkerHandler.post(new Runnable() {
                public void run() {
                    // prepare
                    String remoteMethodName = "IsBanned";
                    Map<String, String> params = new HashMap<String, String>();
                    // The ban check uses the legacy udid, unlike the other calls here, which use
                    // getAccountUdid.
                    params.put("udid", WapoApplication.getAccountUdidLegacy(mContext));
                    params.put("sharedKey", WapoApplication.gSharedKey);
                    params.put("appName", WapoApplication.gAppName);

                    // access
                    WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
                    String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralGetPut, remoteMethodName, params);

                    // decode
                    if (response != null && !response.equals("")) {
                        Log.e(WapoApplication.getTag(), "Response: " + response);
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                            Boolean success = rootNode.path("Success").asBoolean();

                            // validate
                            if (success) {
                                WapoApplication.gIsBanned = rootNode.path("Value").asBoolean();
                                // The result is kept in the global for this process and saved
                                // under kIsBanned for the offline branch below.
                                PrimitiveDataStorage.saveBoolean(mContext, "kIsBanned", WapoApplication.gIsBanned);

                                // set
                                WapoApplication.gShouldCheckIsBanned = false;
                                // The two checks are independent, so one reply can send two DONE
                                // messages, first with the Value text and then with "banned".
                                if (rootNode.path("Value").isTextual()) notifyOutboxHandlers(MESSAGE_CHECK_IS_BANNED_DONE, 0, 0, rootNode.path("Value").asText());
                                if (WapoApplication.gIsBanned) {
                                    notifyOutboxHandlers(MESSAGE_CHECK_IS_BANNED_DONE, 0, 0, "banned");
                                }
                            } else {
                                // A Success false reply clears the in-memory flag but leaves
                                // kIsBanned and gShouldCheckIsBanned unchanged.
                                WapoApplication.gIsBanned = false;
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        }
                    }
                }
            });
        } else {
            // Only a stored true sends a reply; when the stored flag is false nothing is sent.
            if (PrimitiveDataStorage.getBoolean(mContext, "kIsBanned")) {
                notifyOutboxHandlers(MESSAGE_CHECK_IS_BANNED_DONE, 0, 0, "banned");
            }
        }
    }

    private void loadSubscriptions() {
        mWorkerHandler.post(new Runnable() {
            public void run() {
                // didSucceed and premiumTypeFromServer carry the parse result out of the try block
                // to the kIsPremium step below.
                boolean didSucceed = false;
                String premiumTypeFromServer = "";

                // prepare
                String remoteMethodName = "GetSubscriptionStatus";
                Map<String, String> params = new HashMap<String, String>();
                params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
                params.put("udid", WapoApplication.getAccountUdid(mContext));
                params.put("privateKey", WapoApplication.gPrivateKey);
                params.put("appName", WapoApplication.gAppName);

                // access
                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                // The subscription lookup goes to the accounts server, not the general server used
                // by the other checks.
                String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, remoteMethodName, params);

                // decode
                if (response != null && !response.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = rootNode.path("Success").asBoolean();

                        // validate
                        if (success) {
                            didSucceed = true;
                            // asText on a missing Value gives "", which later maps kIsPremium to
                            // false.
                            premiumTypeFromServer = rootNode.path("Value").asText();

                            // save the type and when we last checked it
                            PrimitiveDataStorage.saveString(MainController.this.mContext.getApplicationContext(), "kPremiumType", premiumTypeFromServer);
                            Date now = new Date();
                            // The check time is saved as epoch milliseconds in string form, for
                            // example "1000" for one second after the epoch.
                            PrimitiveDataStorage.saveString(MainController.this.mContext.getApplicationContext(), "kDtCheckedSubscriptionStatus", String.valueOf(now.getTime()));
                        } else {
                            didSucceed = false;
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }
                // set
                if (didSucceed) {
                    // The comparison ignores case, so "Monthly" and "MONTHLY" both count.
                    // "legacy", "monthly", "yearly" and "free" set true, and any other text,
                    // including "", sets false.
                    if (premiumTypeFromServer.equalsIgnoreCase("legacy")) {
                        PrimitiveDataStorage.saveBoolean(MainController.this.mContext.getApplicationContext(), "kIsPremium", true);
                    } else if (premiumTypeFromServer.equalsIgnoreCase("monthly")) {
                        PrimitiveDataStorage.saveBoolean(MainController.this.mContext.getApplicationContext(), "kIsPremium", true);
                    } else if (premiumTypeFromServer.equalsIgnoreCase("yearly")) {
                        PrimitiveDataStorage.saveBoolean(MainController.this.mContext.getApplicationContext(), "kIsPremium", true);
                    } else if (premiumTypeFromServer.equalsIgnoreCase("free")) {
                        PrimitiveDataStorage.saveBoolean(MainController.this.mContext.getApplicationContext(), "kIsPremium", true);
                    } else {
                        PrimitiveDataStorage.saveBoolean(MainController.this.mContext.getApplicationContext(), "kIsPremium", false);
                    }
                }
            }
        });
    }

    /**
     * Reloads the account from GetBoy and saves the username, the main photo names and whether any
     * private photos exist; nothing is sent to listeners.
     */
    public void updateUsersPublicPhotoFromServerAndIfUserHasPrivatePhotos() {
        mWorkerHandler.post(new Runnable() {
            public void run() {
                // prepare
                Boolean hasPrivatePhotos = false;
                Boolean didLoadAccount = false;
                ArrayList<Photo> photoModels = new ArrayList<>();
                Map<String, String> params = new HashMap<String, String>();
                params.put("boyId", Integer.toString(WapoApplication.getAccountId(mContext)));
                params.put("udid", WapoApplication.getAccountUdid(mContext));

                // access
                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "GetBoy", params);

                // decode
                if (response != null && !response.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = rootNode.path("Success").asBoolean();

                        // validate
                        if (success) {
                            JsonNode boyFromServer = rootNode.path("Value");

                            // save the username
                            PrimitiveDataStorage.saveString(MainController.this.mContext, "kAccountUsername", boyFromServer.get("Username").asText());

                            // path gives a missing node when Photos is absent, and iterating it
                            // yields nothing, so the account is treated as having no photos.
                            for (JsonNode photoNode : boyFromServer.path("Photos")) {
                                // The server filename has no extension; ".jpg" is appended here,
                                // for example "abc" becomes "abc.jpg".
                                String filename = photoNode.path("Filename").asText() + ".jpg";
                                Boolean isRemote = true;
                                Boolean isDirty = false;
                                int rating = photoNode.path("Rating").asInt();
                                // Rating 10 means locked and not private, 5 through 9 mean
                                // private, and 4 or lower means neither.
                                Boolean isLocked = rating == 10;
                                Boolean isPrivate = rating > 4 && rating != 10;
                                if (isPrivate) {
                                    hasPrivatePhotos = true;
                                }
                                int photoNumber = 0;
                                // Server numbers start at 1 and local ones at 0, so 3 becomes 2,
                                // while 0 or a missing value stays 0.
                                if (photoNode.path("PhotoNumber").asInt() > 0) {
                                    // photoNumber from the server starts at 1
                                    // but local is starting at 0
                                    photoNumber = photoNode.path("PhotoNumber").asInt() - 1;
                                }
                                Photo photoModelFromServer = new Photo(filename, photoNumber, isRemote, isDirty, isLocked, isPrivate);
                                photoModels.add(photoModelFromServer);
                            }
                            // This is set only after the whole photo loop finishes, so an
                            // exception partway through leaves all stored photo values untouched.
                            didLoadAccount = true;
                        } else {
                            Log.e(WapoApplication.getTag(), "The server returned an error when trying to load this account. This is not a communication issue");
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }

                // the stored photo names and flags stay as they are when the account could not be read
                if (!didLoadAccount) {
                    return;
                }

                // the main photo is the first photo, unless it is locked or private
                if (photoModels != null && photoModels.size() > 0 && photoModels.get(0).getIsLocked() == false && photoModels.get(0).getIsPrivate() == false) {
                    PrimitiveDataStorage.saveString(MainController.this.mContext, "kAccountMainPhotoFilename", photoModels.get(0).getFilename());
                } else {
                    // The placeholder is used when there are no photos or when the first photo has
                    // rating 5 or higher; later public photos are not considered.
                    PrimitiveDataStorage.saveString(MainController.this.mContext, "kAccountMainPhotoFilename", WapoApplication.gNoPhotoFilename);
                }

                // this one is the first photo without the locked / private check
                if (photoModels != null && photoModels.size() > 0) {
                    PrimitiveDataStorage.saveString(MainController.this.mContext, "kAccountMainPhotoFilenameIncludingXXX", photoModels.get(0).getFilename());
                } else {
                    // An empty string here means the account has no photos at all.
                    PrimitiveDataStorage.saveString(MainController.this.mContext, "kAccountMainPhotoFilenameIncludingXXX", "");
                }

                // True when at least one photo has rating 5 through 9; locked photos with rating
                // 10 do not count.
                PrimitiveDataStorage.saveBoolean(MainController.this.mContext, "kAccountHasPrivatePhotos", hasPrivatePhotos);
            }
        });
    }
}
