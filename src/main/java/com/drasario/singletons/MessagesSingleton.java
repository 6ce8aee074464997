/*
 * Keeps the app's messaging state in one lazily created instance. Configuration is stored in
 * static fields by init: server endpoints, storage paths, table and queue credentials, and the
 * account id and udid. init must run before the first getInstance, because the constructor at once
 * uses the stored context to schedule a recurring background job, post a new-message check to its
 * own worker thread and re-register the push token. A check compares a latest-activity time read
 * from an Azure table with the locally saved time of the last download, and calls the messages web
 * service only when the server is newer. Downloaded messages are merged into Realm-cached
 * conversation headers and per-partner conversations (both kept as Gson JSON), may raise a local
 * notification, and are then handed to registered listeners, while UI clicks are fanned out to a
 * separate set of click listeners.
 */
package com.drasario.singletons;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.microsoft.azure.storage.StorageCredentials;
import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.TableOperation;
import com.microsoft.azure.storage.table.TableResult;
import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Message;
import com.drasario.models.azure.MessagesConversationLatestActivityEntity;
import com.drasario.models.realm.Conversation;
import com.drasario.models.realm.ConversationHeaders;
import com.drasario.services.CheckForNewMessagesService;
import com.drasario.utils.Bitmaps;
import com.drasario.utils.Dates;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.ConversationActivity;
import com.drasario.views.MainActivity;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Instance state (listeners, the active conversation id, the worker thread, the job dispatcher)
 * belongs to the one object returned by getInstance. Configuration and the pause time are static,
 * so init can set them before that object exists.
 */
public class MessagesSingleton {

    /**
     * Static and non-final, so any caller can change its default of 100 at run time.
     */
    public static int LOAD_THIS_MANY_CONVERSATION_MESSAGES = 100;

    private final String mLogTag = "WM.MessagesSingleton";
    /**
     * Created on the first getInstance call and never reset here, so the worker thread and job
     * schedule it starts stay alive for the process.
     */
    private static MessagesSingleton mInstance = null;

    /**
     * Set only by init and used by the constructor, the Realm caches, the notification builder and
     * the ad view, so init has to run before getInstance is first called.
     */
    private static Context mContext;
    private static String mAccountUdid;
    /**
     * Account id that checks, cache rows and token updates are keyed on; checkForNewMessages and
     * updateDeviceToken do nothing while it is zero or below.
     */
    private static int mAccountId;
    private static String mServerMessagesGet;
    private static String mRestServicePathMessagesGet;
    private static String mServerGeneralGet;
    private static String mRestServicePathGeneralGet;
    private static String mGoogleTranslateApiKey;
    /**
     * This value is handed to StorageCredentialsSharedAccessSignature as the signature token, and
     * the matching Path field is parsed as the table endpoint URI.
     */
    private static String mAzureTableMessagesChatsLatestActivityReadConnectionString;
    private static String mAzureTableMessagesChatsLatestActivityReadPath;
    /**
     * Used the same way as the chats pair above, but for the per-conversation activity table read
     * by server_getDateConversationLatestActivity.
     */
    private static String mAzureTableMessagesConversationLatestActivityReadConnectionString;
    private static String mAzureTableMessagesConversationLatestActivityReadPath;
    private static String mAzureQueueDeleteConversationInsertConnectionString;
    private static String mAzureQueueDeleteConversationInsertPath;
    private static String mAzureQueueMarkConversationAsReadInsertConnectionString;
    private static String mAzureQueueMarkConversationAsReadInsertPath;
    private static String mAzureQueueMessagesInsertConnectionString;
    private static String mAzureQueueMessagesInsertPath;
    private static String mAzureBlobPhotosMessagesUploadedWriteConnectionString;
    private static String mAzureBlobPhotosMessagesUploadedPath;
    private static String mAzureBlobVideosMessagesUploadedWriteConnectionString;
    private static String mAzureBlobVideosMessagesUploadedPath;
    private static String mStorageUrl;
    private static String mStorageNoCacheUrl;
    private static String mProfilePhotoMessageUploadedPath;
    private static String mProfilePhotoLargePath;

    private static String mGridThumbPath300;
    private static String mVideosPath;
    private static String mVideoThumbPath300;
    /**
     * Null while the app is in the foreground; setAppHasPaused stamps it and setAppHasResumed
     * clears it.
     */
    private static Date mDtAppPaused;
    /**
     * Data listeners. setListener keeps at most one per class name. They are called in list order
     * when a download brings new messages and when notifyListenersMessageSent runs.
     */
    private ArrayList<MessagesListener> listeners = new ArrayList<MessagesListener>();
    /**
     * Click listeners, kept one per class name by setClickListener and called in list order by the
     * on...Clicked dispatch methods.
     */
    private ArrayList<MessagesClickListener> clickListeners = new ArrayList<MessagesClickListener>();
    /**
     * Id of the partner whose conversation is on screen, or -1 for none. Downloaded messages from
     * this partner are marked read, and messages in this conversation raise no notification.
     */
    private int mThatBoyIdActiveConversation = -1;
    private static String mDeviceId;
    private static String mMoPubAdUnitId_Medium;
    private static String mMoPubKeywords;
    /**
     * Built on first demand and then shared by every caller of getMoPubMediumAdViewSingleton.
     */
    private static MoPubView mMoPubMediumAdView;
    /**
     * Defaults to 30 seconds; every startCheckForNewMessagesService call overwrites it.
     */
    private static int mCheckNewMessagesEverySeconds = 30;
    /**
     * Background thread with its own looper. New-message checks, token updates and notification
     * building all post to it, so they run one at a time in posting order.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Created lazily by startCheckForNewMessagesService and reused for later reschedules.
     */
    FirebaseJobDispatcher mDispatcher;

    /**
     * Order matters here: the handler must exist before checkForNewMessages posts to it, and
     * mContext must already be set by init for the dispatcher and the token code. The job is
     * always scheduled here with a 30-second window, whatever value was used before.
     */
    private MessagesSingleton() {
        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        checkForNewMessages();
        startCheckForNewMessagesService(mContext, 30);
        updateDeviceToken();
    }

    /**
     * Callers set this while a conversation is shown. The download path compares against it to
     * suppress notifications and to mark incoming messages read.
     */
    public void setThatBoyIdActiveConversation(int thatBoyId) {
        mThatBoyIdActiveConversation = thatBoyId;
    }

    public int getThatBoyIdActiveConversation() { return mThatBoyIdActiveConversation; }

    public String getServerMessagesGet() {
        return mServerMessagesGet;
    }

    public String getRestServicePathMessagesGet() {
        return mRestServicePathMessagesGet;
    }

    public String getServerGeneralGet() {
        return mServerGeneralGet;
    }

    public String getRestServicePathGeneralGet() {
        return mRestServicePathGeneralGet;
    }

    public int getAccountId() {
        return mAccountId;
    }
    /**
     * Changing the id reschedules nothing; the next check, cache read and token update simply use
     * the new value.
     */
    public void setAccountId(int accountId) { mAccountId = accountId; }

    public String getAccountUdid() {
        return mAccountUdid;
    }
    public void setAccountUdid(String udid) { mAccountUdid = udid; }

    public String getGoogleTranslateApiKey() {
        return mGoogleTranslateApiKey;
    }

    public String getAzureTableMessagesChatsLatestActivityReadConnectionString() {
        return mAzureTableMessagesChatsLatestActivityReadConnectionString;
    }
    public String getAzureTableMessagesChatsLatestActivityReadPath() {
        return mAzureTableMessagesChatsLatestActivityReadPath;
    }
    public String getAzureTableMessagesConversationLatestActivityReadConnectionString() {
        return mAzureTableMessagesConversationLatestActivityReadConnectionString;
    }
    public String getAzureTableMessagesConversationLatestActivityReadPath() {
        return mAzureTableMessagesConversationLatestActivityReadPath;
    }

    public String getAzureQueueDeleteConversationInsertConnectionString() {
        return mAzureQueueDeleteConversationInsertConnectionString;
    }
    public String getAzureQueueDeleteConversationInsertPath() {
        return mAzureQueueDeleteConversationInsertPath;
    }
    public String getAzureQueueMarkConversationAsReadInsertPath() {
        return mAzureQueueMarkConversationAsReadInsertPath;
    }
    public String getAzureQueueMarkConversationAsReadInsertConnectionString() {
        return mAzureQueueMarkConversationAsReadInsertConnectionString;
    }

    public String getAzureQueueMessagesInsertPath() {
        return mAzureQueueMessagesInsertPath;
    }
    public String getAzureQueueMessagesConnectionString() {
        return mAzureQueueMessagesInsertConnectionString;
    }

    /**
     * These blob getters and getProfilePhotoMessageUploadedPath are static, unlike the other
     * getters. They can be read without calling getInstance, and so without starting the worker
     * thread and job.
     */
    public static String getAzureBlobPhotosMessagesUploadedWriteConnectionString() {
        return mAzureBlobPhotosMessagesUploadedWriteConnectionString;
    }
    public static String getAzureBlobPhotosMessagesUploadedPath() {
        return mAzureBlobPhotosMessagesUploadedPath;
    }
    public static String getAzureBlobVideosMessagesUploadedWriteConnectionString() {
        return mAzureBlobVideosMessagesUploadedWriteConnectionString;
    }
    public static String getAzureBlobVideosMessagesUploadedPath() {
        return mAzureBlobVideosMessagesUploadedPath;
    }

    public String getStorageUrl() {
        return mStorageUrl;
    }
    public String getStorageNoCacheUrl() { return mStorageNoCacheUrl; }
    public static String getProfilePhotoMessageUploadedPath() {
        return mProfilePhotoMessageUploadedPath;
    }
    public String getProfilePhotoLargePath() {
        return mProfilePhotoLargePath;
    }

    public String getGridThumbPath300() {
        return mGridThumbPath300;
    }
    public String getVideosPath() {
        return mVideosPath;
    }
    public String getVideoThumbPath() {
        return mVideoThumbPath300;
    }

    /**
     * Builds the view from the stored context on the first call, sets the ad unit and keywords,
     * enables auto-refresh and starts loading. Later calls return that same view. An Android view
     * can have only one parent, so a caller must detach it before adding it to another layout.
     */
    public MoPubView getMoPubMediumAdViewSingleton() {
        if (mMoPubMediumAdView == null) {
            mMoPubMediumAdView = new MoPubView(mContext);
            mMoPubMediumAdView.setVisibility(View.VISIBLE);
            mMoPubMediumAdView.setAdUnitId(mMoPubAdUnitId_Medium);
            mMoPubMediumAdView.setKeywords(mMoPubKeywords);
            mMoPubMediumAdView.setAutorefreshEnabled(true);
            mMoPubMediumAdView.loadAd();
        }
        return mMoPubMediumAdView;
    }

    /**
     * Only copies its arguments into static fields. It does no I/O and does not create the
     * instance, so calling it again replaces the configuration for every later read.
     */
    public static void init(Context context,
                            String serverMessagesGet,
                            String restServicePathMessagesGet,
                            String serverGeneralGet,
                            String restServicePathGeneralGet,
                            int accountId,
                            String accountUdid,
                            String azureTableMessagesChatsLatestActivityReadConnectionString,
                            String azureTableMessagesChatsLatestActivityReadPath,
                            String azureTableMessagesConversationLatestActivityReadConnectionString,
                            String azureTableMessagesConversationLatestActivityReadPath,
                            String azureQueueDeleteConversationInsertConnectionString,
                            String azureQueueDeleteConversationInsertPath,
                            String azureQueueMarkConversatonAsReadInsertConnectionString,
                            String azureQueueMarkConversatonAsReadInsertPath,
                            String azureQueueMessagesInsertConnectionString,
                            String azureQueueMessagesInsertPath,
                            String azureBlobPhotosMessagesUploadedWriteConnectionString,
                            String azureBlobPhotosMessagesUploadedPath,
                            String azureBlobVideosMessagesUploadedWriteConnectionString,
                            String azureBlobVideosMessagesUploadedPath,
                            String storageUrl,
                            String storageNoCacheUrl,
                            String profilePhotoMessageUploadedPath,
                            String profilePhotoLargePath,
                            String gridThumbPath300,
                            String videosPath,
                            String videoThumbPath300,
                            String googleTranslateApiKey,
                            String deviceId,
                            String mopPubAdUnitId_Medium,
                            String moPubKeywords) {
        mContext = context;
        mServerMessagesGet = serverMessagesGet;
        mRestServicePathMessagesGet = restServicePathMessagesGet;
        mServerGeneralGet = serverGeneralGet;
        mRestServicePathGeneralGet = restServicePathGeneralGet;
        // Account id and udid can also be changed later through setAccountId and setAccountUdid
        // without calling init again.
        mAccountId = accountId;
        mAccountUdid = accountUdid;
        mAzureTableMessagesChatsLatestActivityReadConnectionString = azureTableMessagesChatsLatestActivityReadConnectionString;
        mAzureTableMessagesChatsLatestActivityReadPath = azureTableMessagesChatsLatestActivityReadPath;
        mAzureTableMessagesConversationLatestActivityReadConnectionString = azureTableMessagesConversationLatestActivityReadConnectionString;
        mAzureTableMessagesConversationLatestActivityReadPath = azureTableMessagesConversationLatestActivityReadPath;
        mAzureQueueDeleteConversationInsertConnectionString = azureQueueDeleteConversationInsertConnectionString;
        mAzureQueueDeleteConversationInsertPath = azureQueueDeleteConversationInsertPath;
        mAzureQueueMarkConversationAsReadInsertConnectionString = azureQueueMarkConversatonAsReadInsertConnectionString;
        mAzureQueueMarkConversationAsReadInsertPath = azureQueueMarkConversatonAsReadInsertPath;
        mAzureQueueMessagesInsertConnectionString = azureQueueMessagesInsertConnectionString;
        mAzureQueueMessagesInsertPath = azureQueueMessagesInsertPath;
        mAzureBlobPhotosMessagesUploadedWriteConnectionString = azureBlobPhotosMessagesUploadedWriteConnectionString;
        mAzureBlobPhotosMessagesUploadedPath = azureBlobPhotosMessagesUploadedPath;
        mAzureBlobVideosMessagesUploadedWriteConnectionString = azureBlobVideosMessagesUploadedWriteConnectionString;
        mAzureBlobVideosMessagesUploadedPath = azureBlobVideosMessagesUploadedPath;
        mStorageUrl = storageUrl;
        mStorageNoCacheUrl = storageNoCacheUrl;
        mProfilePhotoMessageUploadedPath = profilePhotoMessageUploadedPath;
        mProfilePhotoLargePath = profilePhotoLargePath;
        mGridThumbPath300 = gridThumbPath300;
        mVideosPath = videosPath;
        mVideoThumbPath300 = videoThumbPath300;
        mGoogleTranslateApiKey = googleTranslateApiKey;
        mDeviceId = deviceId;
        mMoPubAdUnitId_Medium = mopPubAdUnitId_Medium;
        mMoPubKeywords = moPubKeywords;
    }

    /**
     * Constructs the instance on first use, which also starts the worker thread, schedules the
     * periodic job and posts the first check. A null udid is only logged; the instance is still
     * returned, so a non-null result does not prove init ran.
     */
    public static MessagesSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new MessagesSingleton();
            if (mAccountUdid == null) {
                Log.e(mInstance.mLogTag, "Fatal error. Messages singleton has not been initialised");
            }
        }
        return mInstance;
    }

    /**
     * Runs only for an account id above zero. It compares the current push token with the copy
     * saved after the last successful registration, and when they differ it queues a registration
     * request from the worker thread. The new token is saved only when the server answers Success
     * true, so any failure keeps the old copy and the next call tries again.
     */
    public void updateDeviceToken() {
        if (getAccountId() > 0) {
            final String newFcmDeviceToken = FirebaseInstanceId.getInstance().getToken();

            Log.i(mLogTag, "Token obtained for device: " + mDeviceId);

            final String existingFcmDeviceToken = PrimitiveDataStorage.getString(mContext, "kFcmDeviceToken");

            if (!existingFcmDeviceToken.equals(newFcmDeviceToken)) {
                // The request is built on the worker thread; Volley then sends it on its own
                // threads.
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<>();
                        params.put("udid", mAccountUdid);
                        params.put("thisBoyId", String.valueOf(mAccountId));
                        // The token is sent with an FCM| prefix, so a token abc goes out as
                        // FCM|abc. The saved copy keeps the bare token, so the comparison above
                        // matches next time.
                        params.put("deviceToken", "FCM|" + newFcmDeviceToken);
                        params.put("deviceId", mDeviceId);
                        // WebServiceSingleton composes the URL from the general host, its REST
                        // path, the operation name and this parameter map.
                        String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                                true,
                                getServerGeneralGet(),
                                getRestServicePathGeneralGet(), "ReRegisterDeviceTokenElevated", params);
                        RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // A null or empty body is logged as a failure and the
                                        // saved token is left unchanged.
                                        if (response != null && !response.equals("")) {
                                            ObjectMapper mapper = new ObjectMapper();
                                            try {
                                                JsonNode root = mapper.readValue(response, JsonNode.class);
                                                // path() returns a missing node rather than null, so
                                                // an absent Success field reads as false and counts
                                                // as failure.
                                                Boolean success = root.path("Success").asBoolean();
                                                if (success) {
                                                    PrimitiveDataStorage.saveString(mContext, "kFcmDeviceToken", newFcmDeviceToken);
                                                } else {
                                                    Log.e(mLogTag, "Error: Json returned success == false");
                                                }
                                            } catch (JsonParseException e) {
                                                e.printStackTrace();
                                                Log.e(mLogTag, "Error: " + e.getMessage());
                                            } catch (JsonMappingException e) {
                                                e.printStackTrace();
                                                Log.e(mLogTag, "Error: " + e.getMessage());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Log.e(mLogTag, "Error: " + e.getMessage());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.e(mLogTag, "Error: " + e.getMessage());
                                            }
                                        } else {
                                            Log.e(mLogTag, "Error: Json returned success == false");
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP errors are only logged; with the saved token
                                // unchanged, the next call retries.
                                Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());
                            }
                        });
                        queue.add(stringRequest);
                    }
                });
            } else {
                Log.i(mLogTag, "The newFcmDeviceToken matches the old one, do nothing");
            }
        }
    }

    /**
     * Registration is keyed by class name. A stored listener of the same class is removed before
     * the new one is appended, so registering a fresh instance replaces the older one rather than
     * doubling callbacks. New listeners go to the end, which is the order in which they are
     * called.
     */
    public void setListener(MessagesSingleton.MessagesListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).getClass().getName() == listener.getClass().getName()) {
                Log("Listener removed class name: " + listener.getClass().getName());
                listeners.remove(i);
                break;
            }
        }
        Log("Listener added class name: " + listener.getClass().getName());
        listeners.add(listener);
    }

    /**
     * Same replace-by-class-name rule as setListener, applied to the click listener list.
     */
    public void setClickListener(MessagesSingleton.MessagesClickListener listener) {
        for (int i = 0; i < clickListeners.size(); i++) {
            if (clickListeners.get(i).getClass().getName() == listener.getClass().getName()) {
                Log("Click listener removed class name: " + listener.getClass().getName());
                clickListeners.remove(i);
                break;
            }
        }
        Log("Click listener added class name: " + listener.getClass().getName());
        clickListeners.add(listener);
    }

    /**
     * Records the current time; getHowLongIsAppPausedInMinutes measures from it until
     * setAppHasResumed clears it.
     */
    public void setAppHasPaused() {
        mDtAppPaused = new Date();
    }

    public void setAppHasResumed() {
        mDtAppPaused = null;
    }

    /**
     * Returns -1 when no pause is recorded. Otherwise it returns the elapsed time truncated to
     * whole minutes, so 150000 ms after the pause gives 2.
     */
    public long getHowLongIsAppPausedInMinutes() {
        long differenceInMinutes = -1;

        if (mDtAppPaused != null) {
            long differenceInMillis = new Date().getTime() - mDtAppPaused.getTime();
            differenceInMinutes = TimeUnit.MILLISECONDS.toMinutes( differenceInMillis );
        }

        return differenceInMinutes;
    }

    public int getCheckNewMessagesEverySeconds() { return mCheckNewMessagesEverySeconds; }

    /**
     * Matches by class name, not identity, so any instance of the registered class removes the
     * stored one. Nothing happens when no listener matches.
     */
    public void removeListener(MessagesSingleton.MessagesListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).getClass().getName() == listener.getClass().getName()) {
                Log("Listener removed class name: " + listener.getClass().getName());
                listeners.remove(i);
                break;
            }
        }
    }

    /**
     * Same class-name match as removeListener, for click listeners.
     */
    public void removeClickListener(MessagesSingleton.MessagesClickListener listener) {
        for (int i = 0; i < clickListeners.size(); i++) {
            if (clickListeners.get(i).getClass().getName() == listener.getClass().getName()) {
                Log("Click listener removed class name: " + listener.getClass().getName());
                clickListeners.remove(i);
                break;
            }
        }
    }

    /**
     * Schedules a recurring job for CheckForNewMessagesService under a fixed tag with
     * replace-current set, so each call replaces the earlier schedule instead of adding another.
     * The job is kept across reboots (Lifetime.FOREVER), and its trigger window runs from one
     * period to two periods.
     */
    public void startCheckForNewMessagesService(Context context, int windowOfTimeSeconds) {
        Log.i(mLogTag, "Scheduling startCheckForNewMessagesService every " + windowOfTimeSeconds + " seconds");
        mCheckNewMessagesEverySeconds = windowOfTimeSeconds;

        // Only the first call creates the dispatcher; the context passed to later calls is not
        // used for it.
        if (mDispatcher == null) {
            mDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        }

        // TimeUnit.SECONDS.toSeconds returns its input unchanged, so both values equal
        // windowOfTimeSeconds. With 30, the execution window below is 30 to 60 seconds.
        int periodicity = (int) TimeUnit.SECONDS.toSeconds(windowOfTimeSeconds);
        int toleranceInterval = (int) TimeUnit.SECONDS.toSeconds(windowOfTimeSeconds);

        Job myJob = mDispatcher.newJobBuilder()
                .setService(CheckForNewMessagesService.class)
                .setTag("CheckForNewMessagesService")
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(periodicity, periodicity + toleranceInterval))
                .setReplaceCurrent(true)
                .build();

        // mustSchedule throws when the driver cannot schedule the job. Nothing here catches that,
        // so it reaches the caller, including the constructor.
        mDispatcher.mustSchedule(myJob);
    }

    /**
     * Returns at once. The check runs on the worker thread, where the blocking table read in
     * checkForNewMessagesSync can run. The account id is read when the task runs, not when it is
     * posted.
     */
    public void checkForNewMessages() {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getAccountId() > 0) {
                    checkForNewMessagesSync();
                }
            }
        });
    }

    // Reads from Azure synchronously, do not call from main thread
    public void checkForNewMessagesSync() {
        // The decision to download rests on two times: the server's latest-activity time for this
        // account and the locally saved time of the last successful download. The web request is
        // queued only when both exist and the server time is strictly later. A failed table read
        // returns null and so skips this round.
        Log.i(mLogTag, "checkForNewMessagesSync called");
        // Blocking Azure table read on the current thread.
        Date dtChatsLatestActivityOnServer = server_getDateChatsLatestActivity();
        // On first use this getter saves and returns the current time, so a fresh install only
        // downloads once server activity is later than that moment.
        Date dtLastReceivedNewMessages = cache_getDateLastReceivedNewMessagesFromServer();

        if (dtChatsLatestActivityOnServer != null) {
            Log.i(mLogTag, "dtChatsLatestActivityOnServer: " + dtChatsLatestActivityOnServer);
        } else {
            Log.i(mLogTag, "dtChatsLatestActivityOnServer == null");
        }
        if (dtLastReceivedNewMessages != null) {
            Log.i(mLogTag, "dtLastReceivedNewMessages: " + dtLastReceivedNewMessages);
        } else {
            Log.i(mLogTag, "dtLastReceivedNewMessages == null");
        }

        // Example: a server time of 1,005,000 ms against a saved 1,000,000 ms queues a download,
        // while equal values, or a server time of 999,000 ms, do not.
        if (dtChatsLatestActivityOnServer != null && dtLastReceivedNewMessages != null
                && dtChatsLatestActivityOnServer.after(dtLastReceivedNewMessages)) {
            // There must have been remote changes to this account's messages that must be downloaded
            Log.i(mLogTag, "Checking server for new messages because it appears changes have occured remotely");

            // .NET ticks (100 ns since 0001-01-01) of the last received date
            long dtLastCheckedForNewMessagesTicks = 621355968000000000L + (dtLastReceivedNewMessages.getTime() * 10000);

            // Load new messages from server
            Map<String, String> params = new HashMap<>();
            params.put("thisBoyId", String.valueOf(getAccountId()));
            params.put("udid", getAccountUdid());
            // The value sent under this key is the tick count computed above. A saved getTime() of
            // 1000 ms becomes 621355968000000000 + 10000000 = 621355968010000000.
            params.put("dtLastCheckedForNewMessagesMs", String.valueOf(dtLastCheckedForNewMessagesTicks));
            String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                    true,
                    getServerMessagesGet(),
                    getRestServicePathMessagesGet(),
                    "GetNewMessagesElevatedv20161104",
                    params);
            RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Collects every message parsed before any exception. If the parse
                            // fails part-way through the array, the earlier messages are still
                            // cached and passed to listeners below.
                            ArrayList<Message> messagesNew = new ArrayList<Message>();
                            // Stays null unless Success is true, and is also passed to listeners.
                            Date localDtNow = null;
                            if (response != null && !response.equals("")) {
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                    Boolean success = rootNode.path("Success").asBoolean();
                                    if (success){
                                        // The server's DtNow, not the device clock, becomes the
                                        // next saved download time. The comparison above therefore
                                        // sets two server times against each other.
                                        String sDtNow = rootNode.path("DtNow").asText();
                                        Date dtNow = Dates.parseAspNetJsonDateString(sDtNow);
                                        localDtNow = dtNow;
                                        JsonNode valueNode = rootNode.path("Value");
                                        // Each element of Value becomes one Message. Missing
                                        // fields fall back to Jackson defaults (0, false or empty
                                        // text) rather than throwing.
                                        Iterator<JsonNode> messagesNode = valueNode.elements();
                                        while (messagesNode.hasNext()) {
                                            JsonNode m = messagesNode.next();
                                            Message message = new Message();
                                            message.setBoyFromId(m.path("BoyFromId").asInt());
                                            message.setBoyToId(m.path("BoyToId").asInt());
                                            message.setIsRead(m.path("IsRead").asBoolean());
                                            message.setPhotoFilename(m.path("Filename").asText());
                                            // Downloaded messages are always stored with
                                            // STATUS_SENT, whatever their direction.
                                            message.setStatus(Message.STATUS_SENT);
                                            message.setType(m.path("Type").asText());
                                            message.setUid(m.path("Uid").asInt());
                                            message.setUsername(m.path("Username").asText());
                                            message.setValue(m.path("Value").asText());
                                            message.setLanguage(m.path("Language").asText());
                                            message.setIsOnline(m.path("IsOnline").asBoolean());
                                            message.setLocalUid(m.path("LocalUid").asInt());
                                            String sDtSentRaw = m.path("DtSent").asText();
                                            Date dtSent = Dates.parseAspNetJsonDateString(sDtSentRaw);
                                            message.setDtSent(dtSent);

                                            // The partner is the recipient for messages this
                                            // account sent and the sender for all others.
                                            int otherBoyId;
                                            if (message.getBoyFromId() == mAccountId) {
                                                otherBoyId = message.getBoyToId();
                                            } else {
                                                otherBoyId = message.getBoyFromId();
                                            }

                                            // send local notification
                                            if (mAccountId != message.getBoyFromId() && // this message is not sent by me
                                                    otherBoyId != getThatBoyIdActiveConversation() && // don't send this notification if this conversation is active
                                                    !PrimitiveDataStorage.getBoolean(mContext, "kIsLoggedOut")) {

                                                // A notification is skipped when a cached
                                                // conversation header already has this uid. Headers
                                                // keep one message per conversation, so this catches
                                                // a repeat of the latest message in a conversation.
                                                boolean didNotifyAboutThisMessageBefore = false;
                                                // Read before the header update further down, so
                                                // each message is compared with the headers saved by
                                                // earlier rounds.
                                                ArrayList<Message> messagesExisting = cache_getConversationHeaders();
                                                if (messagesExisting != null) {
                                                    for (Message messageExisting : messagesExisting) {
                                                        if (messageExisting.getUid() == message.getUid()) {
                                                            didNotifyAboutThisMessageBefore = true;
                                                            Log.i(mLogTag, "We have already notified about this message, do not notify again");
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (!didNotifyAboutThisMessageBefore) {
                                                    sendBigTextStyleNotification(message);
                                                }
                                            }

                                            // Every parsed message is kept, whether or not it
                                            // raised a notification.
                                            messagesNew.add(message);
                                        }
                                        // Reached only when the whole array parsed without
                                        // throwing. Any exception leaves the saved time unchanged,
                                        // and the next round asks for the same range again.
                                        MessagesSingleton.getInstance().cache_saveDateLastReceivedNewMessagesFromServer(localDtNow);
                                    } else {
                                        Log.e(mLogTag, "Error: Json returned success == false");
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                    Log.e(mLogTag, "Error: " + e.getMessage());
                                } catch (JsonMappingException e) {
                                    e.printStackTrace();
                                    Log.e(mLogTag, "Error: " + e.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e(mLogTag, "Error: " + e.getMessage());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(mLogTag, "Error: " + e.getMessage());
                                }

                                // An empty Value array leaves both caches untouched, and listeners
                                // are not called.
                                if (messagesNew.size() > 0) {
                                    // Update cache with this new message headers
                                    ArrayList<Message> messagesExisting = cache_getConversationHeaders();
                                    for (Message messageNew : messagesNew) {
                                        // Messages sent by the partner whose conversation is open
                                        // are stored as already read.
                                        if (messageNew.getBoyFromId() == MessagesSingleton.getInstance().getThatBoyIdActiveConversation()) {
                                            messageNew.setIsRead(true);
                                        }
                                        // Headers are one per pair of accounts, matched in either
                                        // direction. A new 7-to-9 message replaces a cached 7-to-9
                                        // or 9-to-7 header and is moved to the front of the list.
                                        boolean didReplaceExistingMessage = false;

                                        if (messagesExisting != null) {
                                            for (int i = 0; i < messagesExisting.size(); i++) {
                                                Message messageExisting = messagesExisting.get(i);
                                                if ((messageNew.getBoyFromId() == messageExisting.getBoyFromId() &&
                                                        messageNew.getBoyToId() == messageExisting.getBoyToId()) ||
                                                        (messageNew.getBoyFromId() == messageExisting.getBoyToId() &&
                                                                messageNew.getBoyToId() == messageExisting.getBoyFromId())) {
                                                    // replace because same chat
                                                    messagesExisting.remove(i);
                                                    messagesExisting.add(0, messageNew);
                                                    didReplaceExistingMessage = true;
                                                }
                                            }
                                        }

                                        // When no header list was cached, messagesExisting is null
                                        // and nothing is added. The save below then stores that
                                        // null list as it is.
                                        if (!didReplaceExistingMessage) {
                                            if (messagesExisting != null) {
                                                // add
                                                messagesExisting.add(0, messageNew);
                                            }
                                        }
                                    }
                                    // A null date keeps the header row's stored timestamp instead
                                    // of stamping it with this download.
                                    MessagesSingleton.getInstance().cache_saveConversationHeaders(messagesExisting, null);

                                    // Update cached conversations with the new messages
                                    for (Message messageNew : messagesNew){

                                        int otherBoyId;
                                        if (MessagesSingleton.getInstance().getAccountId() != messageNew.getBoyFromId()) {
                                            // received message
                                            otherBoyId = messageNew.getBoyFromId();
                                        } else {
                                            // sent message
                                            otherBoyId = messageNew.getBoyToId();
                                        }

                                        // Conversations are cached under the partner id alone, so
                                        // the lookup and the save below both use otherBoyId.
                                        ArrayList<Message> conversation = MessagesSingleton.getInstance().cache_getConversation(otherBoyId);
                                        if (conversation != null) {
                                            boolean doesMessageExistAlreadyInConversation = false;
                                            for (Message messageInConversation : conversation){
                                                // Duplicates match by server uid or by a non-zero
                                                // LocalUid. generateLocalUid never returns 0, so a
                                                // locally created message that comes back from the
                                                // server with the same LocalUid is not added twice.
                                                if (messageNew.getUid() == messageInConversation.getUid() ||
                                                        messageNew.getLocalUId() != 0 && messageNew.getLocalUId() == messageInConversation.getLocalUId()){
                                                    doesMessageExistAlreadyInConversation = true;
                                                    break;
                                                }
                                            }
                                            if (!doesMessageExistAlreadyInConversation) {
                                                // add
                                                conversation.add(messageNew);
                                            }
                                        } else {
                                            // add
                                            conversation = new ArrayList<Message>();
                                            conversation.add(messageNew);
                                        }
                                        // Saved even when nothing was added, with a null date so
                                        // the conversation's stored timestamp is kept.
                                        MessagesSingleton.getInstance().cache_saveConversation(otherBoyId, conversation, null);
                                    }

                                    // Notify listeners
                                    for (MessagesListener listener : listeners) {
                                        listener.onMessagesReceived(messagesNew, localDtNow);
                                    }
                                }
                            } else {
                                // A null or empty body counts as a failed call: nothing is cached,
                                // saved or announced.
                                Log.e(mLogTag, "Error: Json returned success == false");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The saved download time is not touched, so the next check asks for the same
                    // range again.
                    Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());
                }
            });
            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        } else {
            // No remote changes detected, don't check server
            Log.i(mLogTag, "Not checking server for new messages as no remote changes have occured");
        }
    }

    /**
     * The stored value is milliseconds since the epoch. Zero or a negative value counts as unset,
     * and then the current time is saved and returned so later checks compare against it.
     */
    private Date cache_getDateLastReceivedNewMessagesFromServer() {
        Date dtLastReceivedNewMessagesFromServer;
        long dtLastReceivedNewMessagesFromServerMs = PrimitiveDataStorage.getLong(mContext, "kDateLastReceivedNewMessagesFromServer");
        if (dtLastReceivedNewMessagesFromServerMs > 0){
            dtLastReceivedNewMessagesFromServer = new Date(dtLastReceivedNewMessagesFromServerMs);
        } else {
            Date dtNow = new Date();
            cache_saveDateLastReceivedNewMessagesFromServer(dtNow);
            dtLastReceivedNewMessagesFromServer = dtNow;
        }
        return dtLastReceivedNewMessagesFromServer;
    }

    /**
     * A null date is ignored and the previous value stays in place.
     */
    private void cache_saveDateLastReceivedNewMessagesFromServer(Date date) {
        if (date != null) {
            PrimitiveDataStorage.saveLong(mContext, "kDateLastReceivedNewMessagesFromServer", date.getTime());
        }
    }

    /**
     * Loads the account's header row and decodes its JSON into plain Message objects that are not
     * Realm-managed, so they stay usable after realm.close(). Returns null when there is no row or
     * no JSON, or when decoding fails; a failure is reported to Crashlytics along with the stored
     * JSON.
     */
    public ArrayList<Message> cache_getConversationHeaders() {
        ConversationHeaders conversationHeadersObj;
        ArrayList<Message> conversationHeaders = null;

        Realm realm = Realm.getDefaultInstance();
        conversationHeadersObj = realm.where(ConversationHeaders.class).equalTo("mUid", getAccountId()).findFirst();

        if (conversationHeadersObj != null){
            if (conversationHeadersObj.getJson() != null) {
                Type listType = new TypeToken<ArrayList<Message>>(){}.getType();
                try {
                    conversationHeaders = new Gson().fromJson(conversationHeadersObj.getJson(), listType);
                } catch (JsonSyntaxException e) {
                    Crashlytics.logException(e);
                    Crashlytics.log(Log.ERROR, mLogTag, "com.google.gson.JsonSyntaxException. Crash in cache_getConversationHeaders with json from realm: " + conversationHeadersObj.getJson());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Crashlytics.log(Log.ERROR, mLogTag, "Exception. Crash in cache_getConversationHeaders with json from realm: " + conversationHeadersObj.getJson());
                }
            }
        }

        // Online flags are never taken from cache; every returned header starts offline.
        if (conversationHeaders != null) {
            for (Message m : conversationHeaders) {
                m.setIsOnline(false);
            }
        }

        // The Realm instance is opened and closed within the call, on whichever thread calls it.
        realm.close();
        return conversationHeaders;
    }

    /**
     * Serialises the list to JSON and upserts it as the account's header row. A null dtNow keeps
     * the timestamp already stored for the account, or null when there is none. Any failure,
     * including a Realm error, is logged and swallowed, so callers get no signal that the save did
     * not happen.
     */
    public void cache_saveConversationHeaders(ArrayList<Message> conversationHeaders, Date dtNow) {
        try {
            Gson gson = new Gson();
            final String jsonValue = gson.toJson(conversationHeaders);
            Realm realm = Realm.getDefaultInstance();
            final ConversationHeaders conversationHeadersRealm = new ConversationHeaders();
            conversationHeadersRealm.setUid(getAccountId());
            conversationHeadersRealm.setJson(jsonValue);
            if (dtNow != null) {
                conversationHeadersRealm.setTimestamp(dtNow);
            } else {
                // Opens a second short-lived Realm instance to read the old timestamp before the
                // write.
                conversationHeadersRealm.setTimestamp(cache_getDateLastLoadedConversationHeadersFromServer());
            }

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // copyToRealmOrUpdate replaces the stored object with the same primary key, or
                    // inserts a new one when none exists.
                    realm.copyToRealmOrUpdate(conversationHeadersRealm);
                }
            });
            realm.close();
        } catch (Exception ex) {
            Log.e(mLogTag, "Error saving conversation headers (chats) to cache: " + ex.getMessage());
        }
    }

    /**
     * Returns the timestamp stored with the account's header row, or null when no row exists.
     */
    public Date cache_getDateLastLoadedConversationHeadersFromServer() {
        Realm realm = Realm.getDefaultInstance();
        ConversationHeaders cachedChats= realm.where(ConversationHeaders.class).equalTo("mUid", getAccountId()).findFirst();
        Date timestamp = cachedChats != null ? cachedChats.getTimestamp() : null;
        realm.close();
        return timestamp;
    }

    /**
     * Same pattern as cache_saveConversationHeaders, but the row is keyed by the partner id
     * instead of the account id. A null dtNow keeps that partner's stored timestamp, and every
     * failure is logged and swallowed.
     */
    public void cache_saveConversation(int otherBoyId, ArrayList<Message> conversation, Date dtNow) {
        try {
            Gson gson = new Gson();
            final String jsonValue = gson.toJson(conversation);
            Realm realm = Realm.getDefaultInstance();
            final Conversation conversationRealm = new Conversation();
            conversationRealm.setUid(otherBoyId);
            conversationRealm.setJson(jsonValue);
            if (dtNow != null) {
                conversationRealm.setTimestamp(dtNow);
            } else {
                conversationRealm.setTimestamp(cache_getDateLastLoadedConversationFromServer(otherBoyId));
            }

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(conversationRealm);
                }
            });
            realm.close();
        } catch (Exception ex) {
            Log.e(mLogTag, "Error saving conversation to cache: " + ex.getMessage());
        }
    }

    /**
     * Returns the decoded message list for one partner, or null when nothing is cached or the JSON
     * fails to decode. The download path treats null as an empty conversation and starts a new
     * list.
     */
    public ArrayList<Message> cache_getConversation(int otherBoyId) {
        ArrayList<Message> messages = null;

        Realm realm = Realm.getDefaultInstance();
        Conversation conversation = realm.where(Conversation.class).equalTo("mUid", otherBoyId).findFirst();

        if (conversation != null){
            if (conversation.getJson() != null) {
                Type listType = new TypeToken<ArrayList<Message>>(){}.getType();
                try {
                    messages = new Gson().fromJson(conversation.getJson(), listType);
                } catch (JsonSyntaxException e) {
                    Crashlytics.logException(e);
                    Crashlytics.log(Log.ERROR, mLogTag, "com.google.gson.JsonSyntaxException. Crash in cache_getConversation with json from realm: " + conversation.getJson());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Crashlytics.log(Log.ERROR, mLogTag, "Exception. Crash in cache_getConversation with json from realm: " + conversation.getJson());
                }
            }
        }

        realm.close();
        return messages;
    }

    /**
     * Returns the timestamp stored with this partner's conversation row, or null when no row
     * exists.
     */
    public Date cache_getDateLastLoadedConversationFromServer(int otherBoyId) {
        Realm realm = Realm.getDefaultInstance();
        Conversation cachedConversation = realm.where(Conversation.class).equalTo("mUid", otherBoyId).findFirst();
        Date timestamp = cachedConversation != null ? cachedConversation.getTimestamp() : null;
        realm.close();
        return timestamp;
    }

    /**
     * Performs a blocking network read; checkForNewMessagesSync calls it on the worker thread. The
     * entity is looked up with the account id as both partition key and row key, and its Timestamp
     * is returned. Every failure, including a bad URI or bad credentials, is logged and turned
     * into null.
     */
    public Date server_getDateChatsLatestActivity() {
        // Read time of latest messages activity from Azure Table MessagesChatsLatestActivity
        Date dtChatsLatestActivity = null;
        try {
            StorageCredentials cred = new StorageCredentialsSharedAccessSignature(getAzureTableMessagesChatsLatestActivityReadConnectionString());
            URI uri = new URI(getAzureTableMessagesChatsLatestActivityReadPath());
            CloudTableClient client = new CloudTableClient(uri, cred);
            CloudTable table = client.getTableReference("MessagesChatsLatestActivity");
            TableOperation retrieveMessagesChatsLatestActivity = TableOperation.retrieve(String.valueOf(getAccountId()), String.valueOf(getAccountId()), MessagesConversationLatestActivityEntity.class);
            TableResult result = table.execute(retrieveMessagesChatsLatestActivity);
            MessagesConversationLatestActivityEntity specificEntity = result.getResultAsType();
            if (specificEntity != null) {
                dtChatsLatestActivity = specificEntity.getTimestamp();
            }
        } catch (Exception ex) {
            Log.e(mLogTag, "Error reading from cloud table (MessagesChatsLatestActivity): " + ex.getMessage());
        }
        return dtChatsLatestActivity;
    }

    /**
     * Same read as server_getDateChatsLatestActivity, but against the per-conversation table, with
     * the account id as partition key and the partner id as row key. It also returns null on any
     * failure.
     */
    public Date server_getDateConversationLatestActivity(int otherBoyId) {
        // Read time of latest messages activity from Azure Table MessagesConversationsLatestActivity
        Date dtConversationLatestActivity = null;
        try {
            StorageCredentials cred = new StorageCredentialsSharedAccessSignature(getAzureTableMessagesConversationLatestActivityReadConnectionString());
            URI uri = new URI(getAzureTableMessagesConversationLatestActivityReadPath());
            CloudTableClient client = new CloudTableClient(uri, cred);
            CloudTable table = client.getTableReference("MessagesConversationsLatestActivity");
            TableOperation retrieveMessagesConversationLatestActivity = TableOperation.retrieve(String.valueOf(getAccountId()), String.valueOf(otherBoyId), MessagesConversationLatestActivityEntity.class);
            TableResult result = table.execute(retrieveMessagesConversationLatestActivity);
            MessagesConversationLatestActivityEntity specificEntity = result.getResultAsType();
            if (specificEntity != null) {
                dtConversationLatestActivity = specificEntity.getTimestamp();
            }
        } catch (Exception ex) {
            Log.e(mLogTag, "Error reading from cloud table (MessagesConversationLatestActivity): " + ex.getMessage());
        }
        return dtConversationLatestActivity;
    }

    /**
     * Builds and posts the notification on the worker thread, because it downloads the sender's
     * photo over the network. First it decides whether the content must be hidden behind the app
     * password. Then it fetches and circle-crops the large icon (or a placeholder), picks the text
     * by message type, and posts under the sender's id.
     */
    public void sendBigTextStyleNotification(final Message message) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                PendingIntent mainPendingIntent;

                boolean passwordProtected = false;

                Date now = new Date();
                // All three timing tests must pass, and a null time passes its test. Example: a
                // resume 3 s ago, an unlock 20 s ago and a pause 90 s ago pass, while a resume 15
                // s ago fails the first test.
                if ((WapoApplication.gDtLastGlobalOnResume == null || now.getTime() - WapoApplication.gDtLastGlobalOnResume.getTime() <= 10000)
                        && (WapoApplication.gDtLastUnlocked == null || now.getTime() - WapoApplication.gDtLastUnlocked.getTime() >= 10000)
                        && (WapoApplication.gDtLastGlobalOnPause == null || now.getTime() - WapoApplication.gDtLastGlobalOnPause.getTime() >= 60000)) {

                    // good to protect conversation (passed time to unlock criteria)

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // With the password option unchecked, or the timing tests failed, the
                    // notification shows the full message.
                    boolean isUsePasswordChecked = prefs.getBoolean("checkbox_use_password", false);
                    if (isUsePasswordChecked) {
                        String password = prefs.getString("edittext_password", "");
                        String passwordConfirm = prefs.getString("edittext_password_confirm", "");
                        // The password counts only when it is non-empty and matches its
                        // confirmation ignoring case.
                        if (password.length() > 0 && password.equalsIgnoreCase(passwordConfirm)) {
                            // Protection also needs an active subscription; without one the full
                            // message is shown.
                            if (WapoApplication.isUserSubscribed(mContext)) {
                                passwordProtected = true;
                            }
                        }
                    }
                }

                // Download photo for the notification
                String photoFilename = message.getPhotoFilename() + ".jpg";
                String photoUrlThumbLegacy = "http://" + getStorageUrl() + "/" + getGridThumbPath300() + "/" + photoFilename;

                Bitmap bitmap = null;
                try {
                    URL url = new URL(photoUrlThumbLegacy);
                    // url.getContent() opens a blocking connection. decodeStream returns null for
                    // data it cannot decode, which falls through to the placeholder below.
                    bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // Running out of memory while decoding is handled like an I/O error: bitmap
                    // stays null and the placeholder is used.
                    e.printStackTrace();
                    System.gc();
                }
                // Both branches scale to the platform's large-icon size and then circle-crop, so
                // the icon has the same size and shape whether or not the photo loaded.
                if (bitmap == null) {
                    // fall back to the placeholder image
                    bitmap = Bitmap.createScaledBitmap(
                            Bitmaps.loadBitmapSafety(R.drawable.nophoto, mContext),
                            mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                            mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                            true);
                    // getCircleBitmap recycles its input, so only the returned bitmap may be used
                    // afterwards.
                    bitmap = getCircleBitmap(bitmap);
                } else {
                    bitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                            mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                            true);
                    bitmap = getCircleBitmap(bitmap);
                }

                String textMessagesStyle;
                if (passwordProtected) {
                    // A protected notification opens the launcher (MainActivity) and shows a fixed
                    // string, so the message text and conversation extras are not put in it.
                    Intent mainIntent = new Intent(mContext, MainActivity.class);
                    // The request code is the message uid, so pending intents for different
                    // messages are kept apart. Flags 0 return any existing matching PendingIntent
                    // unchanged.
                    mainPendingIntent = PendingIntent.getActivity(mContext, message.getUid(), mainIntent, 0);
                    textMessagesStyle = mContext.getResources().getString(R.string.aba);
                } else {
                    // The message's recipient becomes thisBoyId and its sender thatBoyId. The
                    // download path sends here only messages not sent by this account, so
                    // thisBoyId is the account being notified.
                    Intent mainIntent = new Intent(mContext, ConversationActivity.class);
                    mainIntent.putExtra("thisBoyId", message.getBoyToId());
                    mainIntent.putExtra("thatBoyId", message.getBoyFromId());
                    mainIntent.putExtra("languageThatBoy", message.getLanguage());
                    mainIntent.putExtra("usernameThatBoy", message.getUsername());
                    mainIntent.putExtra("isFromNotification", true);
                    mainIntent.putExtra("isFromProfile", false);
                    mainIntent.putExtra("photoFilenameThatBoy", message.getPhotoFilename());
                    // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with
                    // the same request code, so tapping opens with the latest values.
                    mainPendingIntent = PendingIntent.getActivity(mContext, message.getUid(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    String messageType = message.getType();
                    // Photo, video, priva and locat types show a fixed localised string, and url
                    // messages show a title taken from the value. Any other type shows the raw
                    // value.
                    if (messageType.equals("photo")) {
                        textMessagesStyle = mContext.getResources().getString(R.string.aag);
                    } else if (messageType.equals("video")) {
                        textMessagesStyle = mContext.getResources().getString(R.string.aaj);
                    } else if (messageType.equals("priva")) {
                        textMessagesStyle = mContext.getResources().getString(R.string.aai);
                    } else if (messageType.equals("locat")) {
                        textMessagesStyle = mContext.getResources().getString(R.string.aah);
                    } else if (messageType.equals("url")) {
                        String text = "url";
                        try {
                            // The value is split on the pipe character. With two or more parts the
                            // second is used, otherwise the first: a|b gives b, and a gives a. A
                            // null value throws, is caught, and leaves the text as url.
                            String[] parts = message.getValue().split("\\|"); // escape | with [] or \\
                            String urlTitle = parts[0];
                            if (parts.length > 1) {
                                urlTitle = parts[1];
                            }
                            text = urlTitle;
                        } catch (Exception ex) {

                        }
                        textMessagesStyle = text;
                    } else {
                        textMessagesStyle = message.getValue();
                    }
                }

                // The big text style shows the full text when the notification is expanded;
                // setContentText below supplies the collapsed one-line version.
                NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(message.getUsername());
                bigTextStyle.bigText(textMessagesStyle);
                Notification noti;
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_notificationicon);
                notificationBuilder.setContentTitle(message.getUsername());
                notificationBuilder.setContentText(textMessagesStyle);
                notificationBuilder.setContentIntent(mainPendingIntent);
                notificationBuilder.setTicker(mContext.getResources().getString(R.string.abb) + " " + message.getUsername());
                notificationBuilder.setLargeIcon(bitmap);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setStyle(bigTextStyle);
                // Custom sound from res/raw, addressed through an android.resource URI built from
                // the package name and the resource id.
                notificationBuilder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.blip));
                // While a notification with this id is still showing, only the first post alerts;
                // later messages from the same sender update it silently.
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                // Pattern: no initial delay, vibrate 250 ms, pause 100 ms, vibrate 250 ms, then a
                // trailing 0 ms pause.
                notificationBuilder.setVibrate(new long[] { 0, 250, 100, 250, 0 });
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                noti = notificationBuilder.build();

                NotificationManagerCompat notificationManger = NotificationManagerCompat.from(mContext);
                // The sender's id is the notification id, so each sender has at most one
                // notification on screen, and a newer message replaces the older one.
                notificationManger.notify(message.getBoyFromId(), noti);
            }
        });
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which only the pixels inside the
     * inscribed oval keep their colour and the rest are transparent; a non-square input gives an
     * ellipse. The input bitmap is recycled and must not be used after this call.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so everything outside the oval stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        // SRC_IN draws the source only where the oval already covers the canvas. The red fill only
        // acts as a mask and does not show in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // Frees the input's pixel memory at once, since only the new output bitmap is returned.
        bitmap.recycle();

        return output;
    }

    /**
     * Returns a random value from 1,000,000 to 1,000,000,000 inclusive: nextInt(999,000,001)
     * yields 0 to 999,000,000, and min is added. It is never 0, which the conversation merge
     * treats as having no local uid.
     */
    public int generateLocalUid() {
        int min = 1000000;
        int max = min + 999000000;
        // A new Random is created on each call.
        int randomNum = new Random().nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Forwards the click to every registered click listener in registration order; with none
     * registered the click is dropped.
     */
    public void onUrlClicked(String matchedString, AutoLinkMode matchedTextType, Context activityContext){
        for (MessagesClickListener listener : clickListeners) {
            listener.onUrlClicked(matchedString, matchedTextType, activityContext);
        }
    }

    /**
     * Forwards both account ids and the context to every click listener in registration order.
     */
    public void onLoadProfileClicked(int thisBoyId, int thatBoyId, Context activityContext){
        for (MessagesClickListener listener : clickListeners) {
            listener.onLoadProfileClicked(thisBoyId, thatBoyId, activityContext);
        }
    }

    /**
     * Forwards the video message to every click listener in registration order.
     */
    public void onVideoClicked(Message message, Context activityContext) {
        for (MessagesClickListener listener : clickListeners) {
            listener.onVideoClicked(message, activityContext);
        }
    }

    /**
     * Forwards the message, the photo list and the start index unchanged to every click listener.
     */
    public void onPhotoClicked(Message message, ArrayList<String> photos, int startAtPosition, Context activityContext){
        for (MessagesClickListener listener : clickListeners) {
            listener.onPhotoClicked(message, photos, startAtPosition, activityContext);
        }
    }

    /**
     * Forwards the location message to every click listener in registration order.
     */
    public void onMapClicked(Message message, Context activityContext){
        for (MessagesClickListener listener : clickListeners) {
            listener.onMapClicked(message, activityContext);
        }
    }

    /**
     * Shorthand used by the registration code to log at info level under this class's tag.
     */
    private void Log(String logline) {
        Log.i(mLogTag, logline);
    }

    /**
     * Tells every data listener, in registration order and on the caller's thread, that a message
     * was sent.
     */
    public void notifyListenersMessageSent(Message message) {
        for (MessagesListener listener : listeners) {
            listener.onMessageSent(message);
        }
    }

    // Define the listener interface
    public interface MessagesListener {
        /**
         * Called after both caches are updated, with the newly downloaded messages and the server
         * time of that download. That time can be null when parsing failed part-way.
         */
        void onMessagesReceived(ArrayList<Message> messagesNew, Date dtNow);
        void onMessageSent(Message messageSent);
    }

    /**
     * Receives taps forwarded by the on...Clicked methods above, each together with the context
     * passed in by the view that was clicked.
     */
    public interface MessagesClickListener {
        void onUrlClicked(String matchedString, AutoLinkMode matchedTextType, Context activityContext);
        void onLoadProfileClicked(int thisBoyId, int thatBoyId, Context activityContext);
        void onVideoClicked(Message message, Context activityContext);
        void onPhotoClicked(Message message, ArrayList<String> photos, int startAtPosition, Context activityContext);
        void onMapClicked(Message message, Context activityContext);
    }
}
