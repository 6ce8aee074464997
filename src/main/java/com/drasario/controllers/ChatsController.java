package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.microsoft.azure.storage.StorageCredentials;
import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.ChatsModel;
import com.drasario.models.Message;
import com.drasario.models.gson.DeleteConversationGson;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.singletons.WebServiceSingleton;
import com.drasario.utils.Dates;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Controller of the Chats
 */
public class ChatsController extends Controller {

    // log tag
    public String mLogTag = "WM.ChatsController";
    // available messages
    public static final int MESSAGE_LOAD_CHATS = 1;
    /**
     * These values are the "what" codes for handleMessage and for outbox notifications, so each
     * must stay distinct.
     */
    public static final int MESSAGE_LOAD_CHATS_DONE = 2;
    public static final int MESSAGE_LOAD_CACHED_CHATS_DONE = 3;
    public static final int MESSAGE_LOAD_CHATS_ERROR = 4;
    public static final int MESSAGE_DELETE_CONVERSATIONS = 5;
    public static final int MESSAGE_DELETE_CONVERSATIONS_DONE = 6;
    public static final int MESSAGE_DELETE_CONVERSATIONS_ERROR = 7;
    public static final int MESSAGE_GET_IS_ONLINE_BATCH_DONE = 10;
    public static final int MESSAGE_SENT = 11;
    public static final int MESSAGE_SENT_DONE = 12;

    // reference to the application context
    private Context mContext;

    // reference to the model
    private ChatsModel mModel;

    //  worker thread
    private HandlerThread mWorkerThread;
    //  worker handler
    private Handler mWorkerHandler;

    /**
     * The worker thread starts in the constructor and runs until dispose() is called.
     */
    public ChatsController(ChatsModel model, Context context) {
        // set the application context
        mContext = context;
        // set the model
        mModel = model;
        // init the worker thread
        mWorkerThread = new HandlerThread("Worker Thread");
        // start the worker thread
        mWorkerThread.start();
        // get a handler for the worker thread
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public void dispose() {
        // Quitting the looper ends the worker thread and drops any tasks still queued on it.
        super.dispose();
        // actually get rid of the thread we created
        mWorkerThread.getLooper().quit();
    }

    // message handler
    @Override
    public boolean handleMessage(int what, Object data) {
        boolean handled = true;
        switch (what) {
            case MESSAGE_LOAD_CHATS:
                // The payload must match each message type. MESSAGE_LOAD_CHATS needs a Boolean,
                // MESSAGE_DELETE_CONVERSATIONS needs an ArrayList of Message, and MESSAGE_SENT
                // needs a Message. Anything else throws ClassCastException.
                boolean loadMore = (boolean) data;
                loadChats(loadMore);
                break;
            case MESSAGE_DELETE_CONVERSATIONS:
                ArrayList<Message> messagesSelected = (ArrayList<Message>)data;
                deleteConversations(messagesSelected);
                break;
            case MESSAGE_SENT:
                Message messageSent = (Message)data;
                messageSent(messageSent);
                break;
            // Returning false tells the caller this controller did not handle the message.
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Runs on the caller's thread, not the worker thread. It works on a clone, caches it and
     * broadcasts it, but does not update the model itself.
     */
    private void messageSent(Message messageSent){
        // get the existing conversations as clones so we dont mess with them prior to overwriting them later
        ArrayList<Message> messagesExisting = mModel.getConversationHeadersClone();
        // add the new item to the cloned array list
        boolean didReplaceExistingMessage = false;

        for (int i = 0; i < messagesExisting.size(); i++) {
            Message messageExisting = messagesExisting.get(i);
            // A header matches in either direction, so a sent message replaces the header of the
            // same two users whoever sent the earlier one.
            if (
                // messages match (messageSent.FromId == messageInList.FromId && messageSent.ToId == messageInList.ToId)
                messageSent.getBoyFromId() == messageExisting.getBoyFromId() && messageSent.getBoyToId() == messageExisting.getBoyToId()
                ||
                // or (messageSent.FromId == messageInList.ToId && messageSent.ToId == messageInList.FromId)
                messageSent.getBoyFromId() == messageExisting.getBoyToId() && messageSent.getBoyToId() == messageExisting.getBoyFromId()
               ){
                messagesExisting.remove(i);
                messagesExisting.add(0, messageSent);
                didReplaceExistingMessage = true;
            }
        }

        // With no existing header for this pair, the message becomes a new header at the top.
        if (!didReplaceExistingMessage) {
            messagesExisting.add(0, messageSent);
        }

        // cache the cloned message headers
        MessagesSingleton.getInstance().cache_saveConversationHeaders(messagesExisting, null);

        // broadcast to outbox handlers that we just saved a cached set of conversationHeaders
        notifyOutboxHandlers(MESSAGE_SENT_DONE, 0, 0, messagesExisting);
    }

    /**
     * All loading work, including building the request, is posted to the worker thread, so the
     * caller returns at once.
     */
    private void loadChats(final boolean loadMore){
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // load cached chats first
                ArrayList<Message> cachedConversationHeaders = null;
                // Cached headers are only broadcast for a fresh load. A "load more" keeps
                // cachedConversationHeaders null, so the online-status lookup below never runs for
                // it.
                if (!loadMore) {
                    cachedConversationHeaders = MessagesSingleton.getInstance().cache_getConversationHeaders();
                    if (cachedConversationHeaders != null) {
                        Log.i(mLogTag, "CACHE: we just loaded " + cachedConversationHeaders.size() + " chats from cache");
                    } else {
                        Log.i(mLogTag, "CACHE: is NULL");
                    }

                    // The cached set is broadcast before any live request, so a listener may
                    // receive MESSAGE_LOAD_CACHED_CHATS_DONE and later MESSAGE_LOAD_CHATS_DONE or
                    // MESSAGE_LOAD_CHATS_ERROR for the same call.
                    if (cachedConversationHeaders != null) {
                        // broadcast to outbox handlers that we just loaded a cached set of conversationHeaders
                        notifyOutboxHandlers(MESSAGE_LOAD_CACHED_CHATS_DONE, 0, 0, cachedConversationHeaders);
                    }
                }
                // chats are loaded in batches of 50 (first page, then further batches as the user scrolls)

                int howMany = 50;
                // when loading more, pass the last message in the current list - which is [size - 1]
                long afterTimeMs = 0;
                int afterUserId = -1;

                if (loadMore){
                    // With no headers in the model, afterTime stays 0 and afterUserId stays -1, so
                    // a "load more" asks for the same first page as a fresh load.
                    if (mModel.getConversationHeaders() != null && mModel.getConversationHeaders().size() > 0) {
                        // The paging cursor is the last (oldest) header in the list. It passes
                        // that header's send time and its recipient id, not the other user's id.
                        Message lastMessage = mModel.getConversationHeaders().get(mModel.getConversationHeaders().size() - 1);
                        afterTimeMs = lastMessage.getDtSent().getTime();
                        afterUserId = lastMessage.getBoyToId();
                    }else{
                        Log.e(mLogTag, "Couldn't get the afterTimeMs value because the getConversationHeaders() is null or empty, fallback to 0ms");
                    }
                }

                // get the date of the latest chat activity on the server
                Date dtChatsLatestActivityOnServer = MessagesSingleton.getInstance().server_getDateChatsLatestActivity();
                // get the last date at which we loaded (so we can compare this time to the above)
                Date dtLastLoadedConversationHeadersFromServer = MessagesSingleton.getInstance().cache_getDateLastLoadedConversationHeadersFromServer();

                if (dtChatsLatestActivityOnServer != null){
                    Log.i(mLogTag, "dtChatsLatestActivityOnServer: " + dtChatsLatestActivityOnServer);
                }else{
                    Log.i(mLogTag, "dtChatsLatestActivityOnServer == null");
                }

                if (dtLastLoadedConversationHeadersFromServer != null){
                    Log.i(mLogTag, "dtLastLoadedConversationHeadersFromServer: " + dtLastLoadedConversationHeadersFromServer);
                }else{
                    Log.i(mLogTag, "dtLastLoadedConversationHeadersFromServer == null");
                }

                // identify if we need to reload the headers from the server
                boolean needToReloadLive = false;

                // Paging always goes to the server because the cache holds only what was already
                // loaded.
                if (loadMore){
                    needToReloadLive = true;
                }

                // if there is no headers in items loaded currently in the model
                if (mModel.getConversationHeaders() == null ||
                    mModel.getConversationHeaders().size() == 0){
                    needToReloadLive = true;
                }

                // or if either of the dates is unknown
                if (dtChatsLatestActivityOnServer == null ||
                    dtLastLoadedConversationHeadersFromServer == null){
                    needToReloadLive = true;
                }

                // or if there was activity on the server after the last load (minus a 10 second margin)
                if (dtChatsLatestActivityOnServer != null &&
                    dtLastLoadedConversationHeadersFromServer != null) {
                    // Reload when server activity is later than the last load minus 10 seconds, so
                    // activity slightly before the load still counts. Example: last load at 100000
                    // ms gives a cutoff of 90000 ms, and activity at 95000 ms triggers a reload.
                    if (dtChatsLatestActivityOnServer.after(new Date(dtLastLoadedConversationHeadersFromServer.getTime() - TimeUnit.SECONDS.toMillis(10)))) {
                        needToReloadLive = true;
                    }
                }


                // look at the latest cached headers (new messages are floated to the top of the list)
                // and reload live if the same user appears more than once among them
                if (needToReloadLive == false){
                    // Reached only when the model has headers and both dates are known. The check
                    // compares pairs within the first 12 cached headers (indices 0 to 11), since
                    // both loops stop once their counter passes 10.
                    ArrayList<Message> messagesCached = MessagesSingleton.getInstance().cache_getConversationHeaders();
                    int counterOutside = 0;
                    // outer loop
                    out:
                    for (Message messageCachedOuter : messagesCached){
                        // dont include yourself in the main loop
                        int otherBoyId_messageCachedOuter = 0;
                        // The "other" user is the sender unless the sender is this account, in
                        // which case it is the recipient. A message to oneself therefore resolves
                        // to this account's id.
                        if (messageCachedOuter.getBoyFromId() != MessagesSingleton.getInstance().getAccountId()){
                            otherBoyId_messageCachedOuter = messageCachedOuter.getBoyFromId();
                        }else{
                            otherBoyId_messageCachedOuter = messageCachedOuter.getBoyToId();
                        }

                        int counterInside = 0;
                        for (Message messageCachedInner : messagesCached){

                            // compare only items after the current outer loop count
                            if (counterInside > counterOutside){

                                int otherBoyId_messageCachedInner = 0;
                                if (messageCachedInner.getBoyFromId() != MessagesSingleton.getInstance().getAccountId()){
                                    otherBoyId_messageCachedInner = messageCachedInner.getBoyFromId();
                                }else{
                                    otherBoyId_messageCachedInner = messageCachedInner.getBoyToId();
                                }

                                // if we match our outer guy then the cache is stale and we reload from live
                                if (otherBoyId_messageCachedOuter == otherBoyId_messageCachedInner){
                                    needToReloadLive = true;
                                    // One repeated user is enough to force a live reload, so the
                                    // rest of the scan is skipped.
                                    break out;
                                }
                            }

                            // Limits the inner scan to indices 0 to 11, the same window as the
                            // outer loop.
                            if (counterInside > 10){ break; }
                            counterInside++;
                        }

                        if (counterOutside > 10){ break; }
                        counterOutside++;
                    }
                }

                if (needToReloadLive == true) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("thisBoyId", String.valueOf(MessagesSingleton.getInstance().getAccountId()));
                    params.put("udid", MessagesSingleton.getInstance().getAccountUdid());

                    params.put("afterTime", String.valueOf(afterTimeMs));
                    params.put("afterUserId", String.valueOf(afterUserId));
                    params.put("howMany", String.valueOf(howMany));

                    String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                            true,
                            MessagesSingleton.getInstance().getServerMessagesGet(),
                            MessagesSingleton.getInstance().getRestServicePathMessagesGet(),
                            "GetChatsElevatedv20161104", params);

                    RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();

                    // Request a string response from the provided URL.
                    StringRequest stringRequest = new StringRequest(
                            Request.Method.GET,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    ArrayList<Message> conversationHeaders = new ArrayList<Message>();
                                    Boolean didLoadMessagesSuccessfully = false;
                                    Date dtNow = null;

                                    if (response != null && !response.equals("")) {

                                        Log.i(mLogTag, "Method: " + "GetChatsElevatedv20161104" + ". Response: " + response);
                                        ObjectMapper mapper = new ObjectMapper();
                                        try {
                                            JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                            // path() returns a missing node instead of null, so an
                                            // absent "Success" reads as false and absent fields
                                            // read as 0, false or "" below.
                                            Boolean success = rootNode.path("Success").asBoolean();
                                            if (success) {

                                                String sDtNow = rootNode.path("DtNow").asText();
                                                dtNow = Dates.parseAspNetJsonDateString(sDtNow);

                                                JsonNode valueNode = rootNode.path("Value");
                                                Iterator<JsonNode> messagesNode = valueNode.elements();
                                                while (messagesNode.hasNext()) {
                                                    JsonNode messageNode = messagesNode.next();
                                                    Message message = new Message();
                                                    message.setBoyFromId(messageNode.path("BoyFromId").asInt());
                                                    message.setBoyToId(messageNode.path("BoyToId").asInt());
                                                    message.setIsRead(messageNode.path("IsRead").asBoolean());
                                                    message.setPhotoFilename(messageNode.path("Filename").asText());
                                                    // Every header from the server gets status 2,
                                                    // whatever the message's own state.
                                                    message.setStatus(Message.STATUS_SENT);
                                                    message.setType(messageNode.path("Type").asText());
                                                    message.setUid(messageNode.path("Uid").asInt());
                                                    message.setUsername(messageNode.path("Username").asText());
                                                    message.setValue(messageNode.path("Value").asText());
                                                    message.setLanguage(messageNode.path("Language").asText());
                                                    message.setIsOnline(messageNode.path("IsOnline").asBoolean());
                                                    // used to track successful match against local uid
                                                    message.setLocalUid(messageNode.path("LocalUid").asInt());
                                                    String sDtSentRaw = messageNode.path("DtSent").asText();
                                                    Date dtSent = Dates.parseAspNetJsonDateString(sDtSentRaw);
                                                    message.setDtSent(dtSent);

                                                    conversationHeaders.add(message);
                                                }
                                                // An empty or missing "Value" still counts as
                                                // success, with zero headers. On a fresh load this
                                                // caches and broadcasts an empty list.
                                                didLoadMessagesSuccessfully = true;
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
                                        Log.e(mLogTag, "Error: response is null or empty");
                                    }

                                    if (didLoadMessagesSuccessfully) {

                                        Log.i(mLogTag, "LIVE: we just loaded " + conversationHeaders.size() + " chats from server");

                                        ArrayList<Message> conversationHeadersMerged;

                                        // A fresh load replaces the list outright. A "load more"
                                        // appends the new page to a clone of the model's list
                                        // without removing duplicates.
                                        if (loadMore == false){
                                            conversationHeadersMerged = conversationHeaders;
                                        }else{
                                            // merge with existing
                                            // get the existing conversations as clones so we dont mess with them prior to overwriting them later
                                            conversationHeadersMerged = mModel.getConversationHeadersClone();
                                            // add the new items to the cloned array list
                                            conversationHeadersMerged.addAll(conversationHeaders);
                                        }

                                        Log.i(mLogTag, "LIVE: we merged the conversation headers from server with local, and now have " + conversationHeadersMerged.size() + " chats merged");

                                        // cache the merged message headers as the latest overview of chats (this is the local cache, used for fast / offline access)
                                        MessagesSingleton.getInstance().cache_saveConversationHeaders(conversationHeadersMerged, dtNow);
                                        // broadcast to outbox handlers that we just loaded a conversationHeaders list (straight from webservice)
                                        notifyOutboxHandlers(MESSAGE_LOAD_CHATS_DONE, conversationHeaders.size(), 0, conversationHeadersMerged);
                                    } else {
                                        // we were going to load from live... but it went wrong
                                        notifyOutboxHandlers(MESSAGE_LOAD_CHATS_ERROR, 0, 0, null);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e(mLogTag, "Error: " + "onErrorResponse" + ": " + error.getMessage());
                            // we were going to load from live... but it went wrong
                            notifyOutboxHandlers(MESSAGE_LOAD_CHATS_ERROR, 0, 0, null);
                        }
                    });
                    // Add the request to the RequestQueue.
                    queue.add(stringRequest);
                }else {
                    // no need to load from live... just cached
                    Log.i(mLogTag, "No need to load anything from live server");

                    // instead lets loop through the items and identify if they're online
                    if (cachedConversationHeaders != null) {
                        // The lookup covers at most the first 100 cached headers and runs as a
                        // separate task on the worker thread.
                        getIsOnlineBatch(cachedConversationHeaders, 100);
                    }
                }

            }
        });
    }

    // looks up the online status of the other users in the given conversation headers (at most howMany of them)
    private void getIsOnlineBatch(final ArrayList<Message> conversationHeaders, int howMany){

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Step one: build '!' separated string of boys that we want to lookup isOnline for
                String boyIds = "";
                int count = 0;
                for (Message messageInList : conversationHeaders) {
                    // Builds a '!'-separated id list of the other user in each header. Example:
                    // three headers give "12!34!56". An empty list sends "".
                    boyIds = boyIds + ((boyIds.length() == 0) ? "" : "!") + ((MessagesSingleton.getInstance().getAccountId() == messageInList.getBoyFromId()) ? messageInList.getBoyToId() : messageInList.getBoyFromId());
                    count++;
                    // The cap is checked after incrementing, so it includes exactly howMany ids. A
                    // howMany of 0 never matches, so every header is included.
                    if (count == howMany) break;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("boyIds", boyIds);
                params.put("boyId", String.valueOf(MessagesSingleton.getInstance().getAccountId()));
                params.put("udid", MessagesSingleton.getInstance().getAccountUdid());

                // These two parameters are always sent with the fixed text "deprecated".
                params.put("sharedKey", "deprecated");
                params.put("appName", "deprecated");

                String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                        true,
                        MessagesSingleton.getInstance().getServerGeneralGet(),
                        MessagesSingleton.getInstance().getRestServicePathGeneralGet(),
                        "GetIsOnlineBatch", params);

                // Grab the application queue for web service calls
                RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();

                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(
                        Request.Method.GET,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (response != null && !response.equals("")) {

                                    Log.i(mLogTag, "Method: " + "GetIsOnlineBatch" + ". Response: " + response);
                                    ArrayList<Integer> boyIdsOnline = new ArrayList<Integer>();
                                    ObjectMapper mapper = new ObjectMapper();
                                    try {
                                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                        Boolean success = rootNode.path("Success").asBoolean();
                                        if (success) {

                                            JsonNode valueNode = rootNode.path("Value");
                                            Iterator<JsonNode> boyIdsNode = valueNode.elements();
                                            while (boyIdsNode.hasNext()) {
                                                JsonNode boyNumberOnline = boyIdsNode.next();
                                                boyIdsOnline.add(boyNumberOnline.asInt());
                                            }

                                            // ensure we have items in the array
                                            if (boyIdsOnline.size() > 0) {
                                                // now lets loop through all chats and identify the ones that need updated
                                                // get the existing conversations as clones so we dont mess with them prior to overwriting them later
                                                ArrayList<Message> conversationHeadersExisting = mModel.getConversationHeadersClone();

                                                // get the associated messages for these boys
                                                int boyIdOnline;
                                                for (Iterator<Integer> iterator = boyIdsOnline.iterator(); iterator.hasNext();) {
                                                    boyIdOnline = iterator.next();

                                                    // find in the list and update their isOnline status
                                                    for (Message conversationHeaderExisting : conversationHeadersExisting) {
                                                        // Either side of the header may be the other user, and
                                                        // only the first matching header is flagged. The lookup
                                                        // only sets headers online and never sets them offline.
                                                        if (conversationHeaderExisting.getBoyToId() == boyIdOnline || conversationHeaderExisting.getBoyFromId() == boyIdOnline) {
                                                            conversationHeaderExisting.setIsOnline(true);
                                                            break;
                                                        }
                                                    }

                                                    // broadcast the updated online statuses to the outbox handlers
                                                    notifyOutboxHandlers(MESSAGE_GET_IS_ONLINE_BATCH_DONE, 0, 0, conversationHeadersExisting);
                                                }
                                            }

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
                                    Log.e(mLogTag, "Error: response is null or empty");
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e(mLogTag, "Error: " + "onErrorResponse" + ": " + error.getMessage());

                    }
                });
                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            }
        });
    }

    /**
     * Local removal happens before any queue write. The deleted headers are gone from the model
     * and cache even if the server request fails later.
     */
    private void deleteConversations(final ArrayList<Message> messagesSelected){
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {

                // set a simple success flag that all messages were deleted successfully
                Boolean successful = true;
                // get the messages object we're already working with
                ArrayList<Message> messagesExistingLocal = mModel.getConversationHeaders();
                // loop through the selected messages and remove them from the local cache object
                for (Message messageSelected : messagesSelected) {
                    // loop through the existing list and remove them if they match up
                    for (int i = 0; i < messagesExistingLocal.size(); i++) {
                        // Each selected header removes at most one entry, the first with the same
                        // uid.
                        if (messageSelected.getUid() == messagesExistingLocal.get(i).getUid()) {
                            messagesExistingLocal.remove(i);
                            break;
                        }
                    }
                }
                // save the list as it now stands to our ChatModel class instance
                mModel.setConversationHeaders(messagesExistingLocal);
                // save the messages in the cache storage after deleting them
                MessagesSingleton.getInstance().cache_saveConversationHeaders(messagesExistingLocal, null);

                // Each conversation gets its own queue message. A failure for one sets the error
                // flag but does not stop the others.
                for (Message messageSelected : messagesSelected) {
                    // now write out these messages to the queue
                    DeleteConversationGson deleteConversationGson = new DeleteConversationGson(
                            messageSelected.getBoyFromId(),
                            messageSelected.getBoyToId(),
                            MessagesSingleton.getInstance().getAccountUdid()
                    );

                    try {
                        // Storage Queue

                        Gson gson = new Gson();

                        // Create storage credentials from the shared access signature
                        StorageCredentials storageCredentials =
                                new StorageCredentialsSharedAccessSignature(MessagesSingleton.getInstance().getAzureQueueDeleteConversationInsertConnectionString());

                        // create the storage queue uri
                        URI queueUri = new URI(MessagesSingleton.getInstance().getAzureQueueDeleteConversationInsertPath());

                        // create the storage queue instance
                        CloudQueue queue = new CloudQueue(queueUri, storageCredentials);

                        // Create a message and add it to the queue.
                        CloudQueueMessage message = new CloudQueueMessage(gson.toJson(deleteConversationGson));

                        // add the method message to the queue
                        queue.addMessage(message);

                        // clear the cached conversation with this user
                        ArrayList<Message> messages = new ArrayList<Message>();
                        // The cached conversation is cleared only after its delete request was
                        // queued. It is keyed by the other user's id.
                        MessagesSingleton.getInstance().cache_saveConversation(messageSelected.getBoyFromId() == MessagesSingleton.getInstance().getAccountId() ? messageSelected.getBoyToId() : messageSelected.getBoyFromId(), messages, new Date());

                    } catch (Exception e) {

                        successful = false;
                        Log.e(mLogTag, "Error inserting delete request into open queue: " + e.getMessage());
                    }
                }
                // if all messages were deleted successfully then notify the UI layer, if not, we want to know why
                if (successful == true) {
                    // wait two seconds before notifying
                    try { Thread.sleep(2000); } catch (InterruptedException e) {e.printStackTrace();}
                    notifyOutboxHandlers(MESSAGE_DELETE_CONVERSATIONS_DONE, 0, 0, messagesSelected);
                }else{
                    // The error broadcast carries the full selection, including conversations
                    // whose requests did queue.
                    notifyOutboxHandlers(MESSAGE_DELETE_CONVERSATIONS_ERROR, 0, 0, messagesSelected);
                }
            }
        });
    }
}
