/*
 * Runs the background work behind one two-person conversation screen: loading and merging its
 * messages, sending text, photo and video messages, translating, blocking, listing recently sent
 * media and saving received media to the device. Requests arrive through handleMessage as an
 * integer code with a typed payload. Most worker methods post a Runnable to one private
 * HandlerThread, so their setup work runs one task at a time, in posting order, off the caller's
 * thread. Network calls go through a shared Volley queue or through Azure storage queue and blob
 * clients. Each result goes back through notifyOutboxHandlers with a matching progress, DONE or
 * ERROR code. Conversation state is read from the ConversationModel and written through
 * MessagesSingleton's cache, and merges match messages on the server Uid or the client LocalUid.
 */
package com.drasario.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.Spanned;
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
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.drasario.R;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.ConversationModel;
import com.drasario.models.Message;
import com.drasario.models.gson.MarkConversationAsReadGson;
import com.drasario.models.gson.MessageGson;
import com.drasario.models.messages.chats.ObjMessage_NEW_MESSAGES_RECEIVED;
import com.drasario.models.messages.conversation.ObjMessage_LOAD_CONVERSATION;
import com.drasario.models.messages.conversation.ObjMessage_SEND_MESSAGE;
import com.drasario.models.messages.conversation.ObjMessage_SEND_MESSAGE_DONE;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.singletons.WebServiceSingleton;
import com.drasario.utils.Dates;

import id.zelory.compressor.Compressor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Inherits notifyOutboxHandlers and dispose from Controller, and every outcome listed in the
 * constants below is reported through that outbox. Each instance starts its own worker thread in
 * the constructor and stops it only in dispose, so every controller that is created must be
 * disposed.
 */
public class ConversationController extends Controller {

    /**
     * Used as the android.util.Log tag on every log line in this class, including the lines
     * written from Volley callbacks and worker runnables.
     */
    public String mLogTag = "WM." + "ConversatController";
    /**
     * Supplies both participant ids, the other person's language, username and photo filename, and
     * the current conversation list that every merge starts from. It is assigned once in the
     * constructor and never replaced.
     */
    private ConversationModel mModel;
    /**
     * Single background thread shared by all posted work. Because it has one looper, a runnable
     * posted from inside another runnable (as the upload methods do through sendMessage) starts
     * only after the current one returns.
     */
    private HandlerThread mWorkerThread;
    /**
     * Bound to the worker thread's looper. Every post on it queues a Runnable that runs after the
     * ones posted before it.
     */
    private Handler mWorkerHandler;
    /**
     * Used for string resources, system services (notifications, audio), media scanning, image
     * compression and for getting the WebServiceSingleton instance.
     */
    private Context mContext;

    /**
     * The codes handled as requests in handleMessage are 1, 5, 7, 11, 14, 17, 20, 23, 26, 29, 32
     * and 33. Every other code in this list is only emitted as a result through
     * notifyOutboxHandlers.
     */
    public static final int MESSAGE_LOAD_CONVERSATION = 1;
    /**
     * Emitted only on a normal (not load-more) load when the cache holds a conversation. It can be
     * followed by LOAD_CONVERSATION_DONE or ERROR if the server is then queried.
     */
    public static final int MESSAGE_LOAD_CACHED_CONVERSATION_DONE = 2;
    public static final int MESSAGE_LOAD_CONVERSATION_DONE = 3;
    public static final int MESSAGE_LOAD_CONVERSATION_ERROR = 4;
    /**
     * Handled synchronously: newMessagesReceived does not post to the worker thread, so the merge
     * runs on whatever thread calls handleMessage.
     */
    public static final int MESSAGE_NEW_MESSAGES_RECEIVED = 5;
    public static final int MESSAGE_NEW_MESSAGES_RECEIVED_DONE = 6;
    /**
     * A send produces SEND_MESSAGE_IN_PROGRESS first and then exactly one of SEND_MESSAGE_DONE or
     * SEND_MESSAGE_ERROR. All three carry an ObjMessage_SEND_MESSAGE_DONE payload.
     */
    public static final int MESSAGE_SEND_MESSAGE = 7;
    public static final int MESSAGE_SEND_MESSAGE_IN_PROGRESS = 8;
    public static final int MESSAGE_SEND_MESSAGE_DONE = 9;
    public static final int MESSAGE_SEND_MESSAGE_ERROR = 10;
    /**
     * On failure, the recent-photos and recent-videos loads emit DONE with only the two fixed
     * button entries and then ERROR, so a receiver sees DONE in every case.
     */
    public static final int MESSAGE_LOAD_RECENT_PHOTOS = 11;
    public static final int MESSAGE_LOAD_RECENT_PHOTOS_DONE = 12;
    public static final int MESSAGE_LOAD_RECENT_PHOTOS_ERROR = 13;
    public static final int MESSAGE_UPLOAD_PHOTO = 14;
    public static final int MESSAGE_UPLOAD_PHOTO_DONE = 15;
    public static final int MESSAGE_UPLOAD_PHOTO_ERROR = 16;
    public static final int MESSAGE_LOAD_RECENT_VIDEOS = 17;
    public static final int MESSAGE_LOAD_RECENT_VIDEOS_DONE = 18;
    public static final int MESSAGE_LOAD_RECENT_VIDEOS_ERROR = 19;
    public static final int MESSAGE_UPLOAD_VIDEO = 20;
    public static final int MESSAGE_UPLOAD_VIDEO_DONE = 21;
    public static final int MESSAGE_UPLOAD_VIDEO_ERROR = 22;
    public static final int MESSAGE_TRANSLATE_OUTGOING = 23;
    public static final int MESSAGE_TRANSLATE_OUTGOING_DONE = 24;
    public static final int MESSAGE_TRANSLATE_OUTGOING_ERROR = 25;
    public static final int MESSAGE_TRANSLATE_INCOMING = 26;
    public static final int MESSAGE_TRANSLATE_INCOMING_DONE = 27;
    public static final int MESSAGE_TRANSLATE_INCOMING_ERROR = 28;
    public static final int MESSAGE_BLOCK = 29;
    public static final int MESSAGE_BLOCK_DONE = 30;
    public static final int MESSAGE_BLOCK_ERROR = 31;
    /**
     * A save emits SAVE_MEDIA_BEGIN first, then SAVE_MEDIA_DONE or SAVE_MEDIA_ERROR. The three
     * result codes are shared by photo and video saves.
     */
    public static final int MESSAGE_SAVE_PHOTO = 32;
    public static final int MESSAGE_SAVE_VIDEO = 33;
    public static final int MESSAGE_SAVE_MEDIA_ERROR = 34;
    public static final int MESSAGE_SAVE_MEDIA_DONE = 35;
    public static final int MESSAGE_SAVE_MEDIA_BEGIN = 36;

    /**
     * Starts the worker thread before creating the handler. getLooper on a HandlerThread waits
     * until the thread has prepared its looper, so the Handler is bound to a live looper.
     */
    public ConversationController(ConversationModel model, Context context) {
        mContext = context;

        mModel = model;

        // Nothing else names this thread, so each controller instance gets its own separate thread
        // under the same name.
        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();

        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    /**
     * Calls the base dispose first and then quits the worker looper. Looper.quit discards
     * runnables that are still queued and not yet started, and later posts to mWorkerHandler are
     * not run. Work already handed to the Volley queue is not touched here.
     */
    @Override
    public void dispose() {
        super.dispose();
        mWorkerThread.getLooper().quit();
    }

    /**
     * Routes a request code to its worker method and returns true. It returns false for any other
     * code, including all the result codes, so the caller can tell unhandled codes apart. The
     * payload type depends on the code, and a payload of the wrong type throws ClassCastException
     * at the cast.
     */
    @Override
    public boolean handleMessage(int what, Object data) {
        boolean isHandled = true;

        switch (what) {
            case ConversationController.MESSAGE_LOAD_CONVERSATION: {
                // For this code the payload must be a Boolean: true asks for older messages, false
                // is a normal load. A null payload throws NullPointerException on unboxing.
                boolean loadMore = ((Boolean) data).booleanValue();
                loadConversation(loadMore);
            }
            break;
            case ConversationController.MESSAGE_NEW_MESSAGES_RECEIVED: {
                // The payload carries the pushed messages; they are merged immediately on this
                // thread and not through the worker handler.
                ObjMessage_NEW_MESSAGES_RECEIVED objMessageNewMessagesReceived = (ObjMessage_NEW_MESSAGES_RECEIVED) data;
                newMessagesReceived(objMessageNewMessagesReceived.getMessages());
            }
            break;
            case ConversationController.MESSAGE_SEND_MESSAGE: {
                // getValue is the message text or media name, and getType is the type string
                // stored on the message. The upload methods pass "photo" and "video" here
                // themselves.
                ObjMessage_SEND_MESSAGE obj = (ObjMessage_SEND_MESSAGE) data;
                sendMessage(obj.getValue(), obj.getType());
            }
            break;
            case ConversationController.MESSAGE_LOAD_RECENT_PHOTOS: {
                loadRecentlySentPhotos();
            }
            break;
            case ConversationController.MESSAGE_UPLOAD_PHOTO: {
                // For uploads the payload is a local file path. The file at that path is deleted
                // after a successful upload.
                String filename = (String) data;
                uploadPhotoToServer(filename);
            }
            break;
            case ConversationController.MESSAGE_LOAD_RECENT_VIDEOS: {
                loadRecentlySentVideos();
            }
            break;
            case ConversationController.MESSAGE_UPLOAD_VIDEO: {
                String filename = (String) data;
                uploadVideoToServer(filename);
            }
            break;
            case ConversationController.MESSAGE_TRANSLATE_OUTGOING: {
                // The payload is the user's own text, which is translated into the other person's
                // language.
                String messageValue = (String) data;
                translateMessageOutgoing(messageValue);
            }
            break;
            case ConversationController.MESSAGE_TRANSLATE_INCOMING: {
                // The payload must be a Message already in the conversation; its Uid is used to
                // find the entry to rewrite.
                Message messageToTranslate = (Message) data;
                translateMessageIncoming(messageToTranslate);
            }
            break;
            case ConversationController.MESSAGE_BLOCK: {
                blockUser();
            }
            break;
            case ConversationController.MESSAGE_SAVE_PHOTO: {
                // The payload is the bare media name, without an extension; saveMedia adds the
                // extension itself.
                final String photoFilename = (String) data;

                // BEGIN is sent here on the calling thread, before the download is queued, so it
                // always comes before the worker's DONE or ERROR.
                notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_BEGIN, 0, 0, null);

                saveMedia("photo", photoFilename);
            }
            break;
            case ConversationController.MESSAGE_SAVE_VIDEO: {
                final String videoFilename = (String) data;

                notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_BEGIN, 0, 0, null);

                saveMedia("video", videoFilename);
            }
            break;
            // Result codes and unknown codes fall through to false.
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    /**
     * Downloads one photo or video from storage and writes it to a public folder on external
     * storage, then asks the system to index it. It reports only SAVE_MEDIA_DONE or
     * SAVE_MEDIA_ERROR. The type string is compared case-insensitively, so "Photo" and "PHOTO"
     * both take the photo path.
     */
    private void saveMedia(final String mediaType, final String mediaFilename) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stays empty if the type is neither photo nor video; new URL("") later throws
                // MalformedURLException, which the IOException catch turns into SAVE_MEDIA_ERROR.
                String urlMedia = "";

                if (mediaType.equalsIgnoreCase("photo")) {
                    urlMedia = "http://"
                            + MessagesSingleton.getInstance().getStorageUrl()
                            + "/" + MessagesSingleton.getInstance().getProfilePhotoLargePath()
                            + "/" + mediaFilename + ".jpg";
                }

                // Videos are fetched from the videos path with a .mov name. The local copy is
                // named with the extension chosen further down, not this one.
                if (mediaType.equalsIgnoreCase("video")) {
                    urlMedia = "http://"
                            + MessagesSingleton.getInstance().getStorageUrl()
                            + "/" + MessagesSingleton.getInstance().getVideosPath()
                            + "/" + mediaFilename + ".mov";
                }

                // We need external media storage permissions in AndroidManifest

                String state = Environment.getExternalStorageState();
                // Only the MEDIA_MOUNTED state counts as writable. Read-only media and every other
                // state lead to the SAVE_MEDIA_ERROR at the end of the method.
                boolean mExternalStorageWriteable = false;
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // We can read and write the media
                    mExternalStorageWriteable = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // We can only read the media
                    mExternalStorageWriteable = false;
                } else {
                    // Something else is wrong. It may be one of many other states, but all we need
                    // to know is we can neither read nor write
                    mExternalStorageWriteable = false;
                }

                if (mExternalStorageWriteable) {

                    try {
                        // Photos go to <external storage>/Pictures/<app name>. The app name comes
                        // from the string resource, so renaming that resource changes the folder
                        // used.
                        String appStoragePath = (Environment.getExternalStorageDirectory()
                                + "/Pictures/"
                                + mContext.getResources().getString(R.string.app_name));

                        // Videos go to <external storage>/Movies/<app name> instead.
                        if (mediaType.equalsIgnoreCase("video")) {
                            appStoragePath = (Environment.getExternalStorageDirectory()
                                    + "/Movies/"
                                    + mContext.getResources().getString(R.string.app_name));
                        }

                        File downloadDirectory = new File(appStoragePath);

                        // mkdirs returns false both on failure and when the folder already exists,
                        // so its result is ignored and exists() decides whether to continue.
                        downloadDirectory.mkdirs();

                        if (downloadDirectory.exists()) {

                            // The local extension is jpg for photos and mp4 for videos, whatever
                            // the remote name ends with.
                            String fileExtension = "jpg";

                            if (mediaType.equalsIgnoreCase("video")) {
                                fileExtension = "mp4";
                            }

                            // The file name is built from the caller's media name, so it is
                            // checked against the folder before anything is written.
                            File file = new File(appStoragePath + "/" + mediaFilename
                                    + "." + fileExtension);

                            // Rejects a name that resolves outside the target folder. For example,
                            // "../x" becomes .../Pictures/x, which does not start with the folder
                            // path plus separator, so SAVE_MEDIA_ERROR is sent and nothing is
                            // downloaded.
                            if (!isInsideDirectory(downloadDirectory, file)) {
                                notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);
                                return;
                            }

                            // judge if file exist
                            if (file.exists()) {
                                // An older copy with the same name is removed first, so saving the
                                // same media again replaces the file.
                                file.delete();
                            }

                            URL url = new URL(urlMedia);

                            // download the file

                            URLConnection ucon = url.openConnection();
                            // The read timeout is 5 seconds between bytes and the connect timeout
                            // is 30 seconds. A timeout throws an IOException, which becomes
                            // SAVE_MEDIA_ERROR.
                            ucon.setReadTimeout(5000);
                            ucon.setConnectTimeout(30000);

                            InputStream is = ucon.getInputStream();
                            // Both the stream buffer and the copy buffer are 5 * 1024 = 5120
                            // bytes.
                            BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

                            FileOutputStream outStream = new FileOutputStream(file);
                            byte[] buff = new byte[5 * 1024];

                            // Read bytes (and store them) until there is nothing more to read(-1)

                            int len;
                            // read returns -1 only at end of stream, and a chunk may be shorter
                            // than the buffer, so only len bytes are written each time.
                            while ((len = inStream.read(buff)) != -1) {
                                outStream.write(buff, 0, len);
                            }

                            // clean up

                            outStream.flush();
                            // The streams are closed only after the full copy. The media-scan step
                            // that follows sees a complete file.
                            outStream.close();
                            inStream.close();

                            // Before KitKat the whole external storage is announced through an
                            // ACTION_MEDIA_MOUNTED broadcast. From KitKat on, only the single new
                            // file is scanned.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                                //for Android 4.3 and earlier
                                mContext.sendBroadcast(new Intent(Intent
                                        .ACTION_MEDIA_MOUNTED, Uri.parse("file://" +
                                        Environment.getExternalStorageDirectory())));

                            } else {

                                // Rebuilds the same path used for the file and scans it so the
                                // media store can list it. The completion listener does nothing,
                                // and scanFile is asynchronous, so SAVE_MEDIA_DONE can be sent
                                // before the scan finishes.
                                MediaScannerConnection.scanFile(mContext, new String[] {
                                                (appStoragePath + "/" + mediaFilename + "." + fileExtension)
                                        }, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });

                            }

                        } else {
                            // The folder still does not exist after mkdirs, so nothing can be
                            // written.
                            notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);
                            return;
                        }

                        // Reached only after the file is written and the scan or broadcast has
                        // been requested.
                        notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_DONE, 0, 0, null);

                    } catch (IOException e) {
                        // Any failure from the path check, the connection, the copy or the scan
                        // request ends in SAVE_MEDIA_ERROR; a partly written file is left as it
                        // is.
                        e.printStackTrace();
                        notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);
                    }

                } else {
                    // External storage is not writable.
                    notifyOutboxHandlers(ConversationController.MESSAGE_SAVE_MEDIA_ERROR, 0, 0, null);
                }
            }
        });
    }

    /**
     * Compares canonical paths so that "..", "." and symbolic links are resolved before the check.
     * Adding the separator stops a sibling folder from passing: with base /Pictures/App, the path
     * /Pictures/AppX/a.jpg is rejected. getCanonicalPath can throw IOException, which saveMedia's
     * catch reports as SAVE_MEDIA_ERROR.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Sends a GET to the general service asking it to block the other person for this account. It
     * emits BLOCK_DONE only when the JSON reply has Success true. Every other outcome, including
     * an empty body, unparsable JSON or a Volley error, emits BLOCK_ERROR. The model is not
     * changed here.
     */
    private void blockUser() {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                String remoteMethodName = "BlockBoy";

                Map<String, String> params = new HashMap<String, String>();
                // Both ids come from the model, whereas the udid comes from MessagesSingleton's
                // account.
                params.put("thisBoyId", Integer.toString(mModel.getThisBoyId()));
                params.put("thatBoyId", Integer.toString(mModel.getThatBoyId()));
                params.put("udid", MessagesSingleton.getInstance().getAccountUdid());
                // The service receives this fixed literal value for sharedKey, just as the
                // recent-media requests do.
                params.put("sharedKey", "deprecated");

                // The URL is assembled by WebServiceSingleton from the general GET server, its
                // REST path, the remote method name and the parameter map.
                String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                        true,
                        MessagesSingleton.getInstance().getServerGeneralGet(),
                        MessagesSingleton.getInstance().getRestServicePathGeneralGet(),
                        remoteMethodName,
                        params);

                RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Stays false unless the reply parses and its Success field is
                                // true. Jackson's path returns a missing node when the field is
                                // absent, and asBoolean on that gives false.
                                Boolean success = false;

                                if (response != null && !response.equals("")) {
                                    try {
                                        ObjectMapper mapper = new ObjectMapper();
                                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);

                                        success = rootNode.path("Success").asBoolean();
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

                                // Exactly one of DONE or ERROR is sent for each reply.
                                if (success) {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_BLOCK_DONE, 0, 0, null);
                                } else {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_BLOCK_ERROR, 0, 0, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Error handling
                                Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());

                                // Volley calls this for network failures and HTTP error statuses,
                                // and it reports them the same way as a failed reply.
                                notifyOutboxHandlers(ConversationController.MESSAGE_BLOCK_ERROR, 0, 0, null);
                            }
                        }
                );

                // Add the request to the RequestQueue.
                queue.add(stringRequest);

            }
        });

    }

    /**
     * Translates one received message into the device language and rewrites the matching entry in
     * a conversation list to show both texts. On success it sends the whole list with
     * TRANSLATE_INCOMING_DONE. It sends TRANSLATE_INCOMING_ERROR when the reply is empty, has no
     * translations or fails to parse, or when the request fails. The cache is not saved here.
     */
    private void translateMessageIncoming(final Message messageToTranslate) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                String apiKey = MessagesSingleton.getInstance().getGoogleTranslateApiKey();

                Map<String, String> params = new HashMap<String, String>();

                params.put("key", apiKey);
                // The target is the device's language code in lower case, and the source is the
                // other person's stored language. For example, an English device reading a Spanish
                // message asks for es to en.
                params.put("target", Locale.getDefault().getLanguage().toLowerCase());
                params.put("source", mModel.getThatBoyLanguage());
                params.put("q", messageToTranslate.getValue());

                // This request goes to the general server with the fixed translate path and an
                // empty method name, instead of the REST service path used by other calls.
                String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                        true,
                        MessagesSingleton.getInstance().getServerGeneralGet(),
                        "language/translate/v2",
                        "",
                        params);

                RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Becomes true only if the reply has at least one element under
                                // data.translations; a missing node yields no elements.
                                boolean wasSuccessful = false;
                                String translatedText = "";

                                if (response != null && !response.equals("")) {
                                    try {
                                        ObjectMapper mapper = new ObjectMapper();
                                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                        JsonNode translationsNode = rootNode.path("data").path("translations");

                                        // elements() on a missing or non-array node returns an
                                        // empty iterator, so such replies end up as errors instead
                                        // of exceptions.
                                        Iterator<JsonNode> translationsNodes = translationsNode.elements();

                                        while (translationsNodes.hasNext()) {
                                            // The API returns HTML-escaped text such as "&#39;",
                                            // so it is decoded to plain text first.
                                            translatedText = fromHtml(translationsNodes.next().path("translatedText").asText()).toString();
                                            // When several translations are returned, the loop
                                            // keeps overwriting, so the last one is used.
                                            wasSuccessful = true;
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
                                }

                                if (wasSuccessful) {
                                    // Builds both texts in one value. For example, language "es",
                                    // original "Hola", device "en" and translation "Hello" give
                                    // "(es) - Hola", a blank line, then "(en) -  Hello" with two
                                    // spaces after the dash.
                                    String messageValueWithTranslation =
                                            "(" + mModel.getThatBoyLanguage() + ") - "
                                            + messageToTranslate.getValue()
                                            + "\n\n"
                                            + "(" + Locale.getDefault().getLanguage() + ") -  "
                                            + translatedText;

                                    // The list returned by getConversationClone is edited and sent
                                    // out; mModel is not written here.
                                    ArrayList<Message> conversationExisting = mModel.getConversationClone();

                                    for (Message messageExisting : conversationExisting) {
                                        // Matches on the server Uid, so every entry sharing that
                                        // Uid is rewritten and marked translated. No entry matches
                                        // if none carries that Uid, and the list is still sent
                                        // with DONE.
                                        if (messageToTranslate.getUid() == messageExisting.getUid()) {
                                            messageExisting.setValue(messageValueWithTranslation);
                                            messageExisting.setIsTranslated(true);
                                        }
                                    }

                                    // The receiver gets the full conversation, not just the
                                    // changed message.
                                    notifyOutboxHandlers(ConversationController.MESSAGE_TRANSLATE_INCOMING_DONE, 0, 0, conversationExisting);
                                } else {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_TRANSLATE_INCOMING_ERROR, 0, 0, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Error handling
                                Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());

                                notifyOutboxHandlers(ConversationController.MESSAGE_TRANSLATE_INCOMING_ERROR, 0, 0, null);
                            }
                        }
                );

                // Add the request to the RequestQueue.
                queue.add(stringRequest);

            }
        });

    }

    /**
     * Translates the user's own draft text into the other person's language. On success it sends
     * only the translated string with TRANSLATE_OUTGOING_DONE; the model and cache are not
     * touched. Failures send TRANSLATE_OUTGOING_ERROR with a null payload.
     */
    private void translateMessageOutgoing(final String messageValue) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                String apiKey = MessagesSingleton.getInstance().getGoogleTranslateApiKey();

                Map<String, String> params = new HashMap<String, String>();

                params.put("key", apiKey);
                // The languages are the reverse of the incoming case: the source is the device
                // language and the target is the other person's.
                params.put("target", mModel.getThatBoyLanguage());
                params.put("source", Locale.getDefault().getLanguage().toLowerCase());
                params.put("q", messageValue);

                String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                        true,
                        MessagesSingleton.getInstance().getServerGeneralGet(),
                        "language/translate/v2",
                        "",
                        params);

                RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                boolean wasSuccessful = false;
                                String translatedText = "";

                                if (response != null && !response.equals("")) {
                                    try {
                                        ObjectMapper mapper = new ObjectMapper();
                                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                        JsonNode translationsNode = rootNode.path("data").path("translations");

                                        Iterator<JsonNode> translationsNodes = translationsNode.elements();

                                        while (translationsNodes.hasNext()) {
                                            // Decodes HTML entities in the translated text as the
                                            // incoming path does; with several translations the
                                            // last one wins.
                                            translatedText = fromHtml(translationsNodes.next().path("translatedText").asText()).toString();
                                            wasSuccessful = true;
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
                                }

                                // A reply that parses but has no translation elements is reported
                                // as an error.
                                if (wasSuccessful) {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_TRANSLATE_OUTGOING_DONE, 0, 0, translatedText);
                                } else {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_TRANSLATE_OUTGOING_ERROR, 0, 0, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Error handling
                                Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());

                                notifyOutboxHandlers(ConversationController.MESSAGE_TRANSLATE_OUTGOING_ERROR, 0, 0, null);
                            }
                        }
                );

                // Add the request to the RequestQueue.
                queue.add(stringRequest);

            }
        });

    }

    /**
     * Compresses a local photo, uploads it as a block blob under a random UUID name, reports
     * UPLOAD_PHOTO_DONE, queues the photo message send and deletes the original file. Any
     * exception stops the sequence and sends UPLOAD_PHOTO_ERROR, so no message is sent and the
     * original file is kept.
     */
    private void uploadPhotoToServer(final String filePath) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a 36 character string
                    String photoRandomFilename = UUID.randomUUID().toString();

                    // The blob name is the UUID plus .jpg, while the message value sent below is
                    // the bare UUID.
                    String photoDestinationFilename = photoRandomFilename + ".jpg";

                    // The upload path and the file name are joined directly with no separator
                    // added, so the configured path must already end where the name should begin.
                    String photoDestinationUrl =
                            MessagesSingleton.getInstance().getAzureBlobPhotosMessagesUploadedPath()
                                    + photoDestinationFilename;

                    // The photo is compressed with the Compressor library and the compressed file
                    // is what gets uploaded, not the original.
                    File compressedImageFile = Compressor.getDefault(mContext).compressToFile(
                            new File(filePath));

                    String azureBlobPhotosMessagesUploadedWriteConnectionString = MessagesSingleton
                            .getInstance().getAzureBlobPhotosMessagesUploadedWriteConnectionString();

                    // Builds a shared-access-signature credential from the configured write
                    // string; a malformed value throws here and is reported as an upload error.
                    StorageCredentials credentialsBlobPhotosUploaded =
                            new StorageCredentialsSharedAccessSignature(azureBlobPhotosMessagesUploadedWriteConnectionString);

                    URI blobUriPhoto = new URI(photoDestinationUrl);

                    // The blob client is built from the full destination URI plus that credential.
                    // The upload call after it runs synchronously on the worker thread, which
                    // stays busy until it returns.
                    CloudBlockBlob blobFromSASCredential =
                            new CloudBlockBlob(blobUriPhoto, credentialsBlobPhotosUploaded);

                    // Upload photo to Azure server
                    blobFromSASCredential.uploadFromFile(compressedImageFile.getAbsolutePath());

                    // Notify outbox
                    notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_DONE, 0, 0, null);

                    // Send the uploaded photo
                    sendMessage(photoRandomFilename, "photo");

                    // Delete the original photo file
                    File file = new File(filePath);
                    // Deletes the original file from the caller's path. The sendMessage call above
                    // only posts a runnable, so the message send runs after this delete, once the
                    // current runnable returns.
                    file.delete();

                } catch (Exception e) {
                    // Covers compression, credential, URI and upload failures alike.
                    notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_ERROR, 0, 0, null);
                    Log.e(mLogTag, "Errror uploading photo: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Uploads a local video under a random UUID name with the .mp4 extension, without compression,
     * then reports UPLOAD_VIDEO_DONE, queues the video message send and deletes the original file.
     * The error handling matches the photo upload: any exception sends UPLOAD_VIDEO_ERROR and
     * keeps the file.
     */
    private void uploadVideoToServer(final String filePath) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a 36 character string
                    String videoRandomFilename = UUID.randomUUID().toString();

                    // The message value sent later is the bare UUID; only the blob name carries
                    // .mp4.
                    String videoDestinationFilename = videoRandomFilename + ".mp4";

                    String videoDestinationUrl =
                            MessagesSingleton.getInstance().getAzureBlobVideosMessagesUploadedPath()
                                    + videoDestinationFilename;

                    String azureBlobVideosMessagesUploadedWriteConnectionString = MessagesSingleton
                            .getInstance().getAzureBlobVideosMessagesUploadedWriteConnectionString();

                    StorageCredentials credentialsBlobVideosUploaded =
                            new StorageCredentialsSharedAccessSignature(azureBlobVideosMessagesUploadedWriteConnectionString);

                    URI blobUriVideo = new URI(videoDestinationUrl);

                    CloudBlockBlob blobFromSASCredential =
                            new CloudBlockBlob(blobUriVideo, credentialsBlobVideosUploaded);

                    // Upload video to Azure server
                    blobFromSASCredential.uploadFromFile(filePath);

                    // Notify outbox
                    notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_DONE, 0, 0, null);

                    // Send the uploaded video
                    sendMessage(videoRandomFilename, "video");

                    // Delete the original video file
                    File file = new File(filePath);
                    // Runs after the upload succeeded and the send was queued, so a failed upload
                    // never deletes the user's file.
                    file.delete();

                } catch (Exception e) {
                    // No message is created on failure, so the conversation shows nothing for a
                    // failed upload.
                    notifyOutboxHandlers(MESSAGE_UPLOAD_VIDEO_ERROR, 0, 0, null);
                    Log.e(mLogTag, "Errror uploading video: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the general service for this account's recently sent photos and sends a list of names
     * with LOAD_RECENT_PHOTOS_DONE. The list always starts with the two fixed entries
     * "button_camera" and "button_gallery", followed by one Filename per returned item.
     */
    private void loadRecentlySentPhotos() {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The account id from MessagesSingleton is sent, not the model's id, so the list
                // covers everything this account sent and not only this conversation.
                params.put("boyId", Integer.toString(MessagesSingleton.getInstance().getAccountId()));
                params.put("udid", MessagesSingleton.getInstance().getAccountUdid());
                params.put("sharedKey", "deprecated");
                params.put("appName", "deprecated");

                String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                        true,
                        MessagesSingleton.getInstance().getServerGeneralGet(),
                        MessagesSingleton.getInstance().getRestServicePathGeneralGet(),
                        "GetRecentSentPhotos",
                        params);

                RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Boolean didLoadPhotosSuccessfully = false;
                                ArrayList<String> photos = new ArrayList<String>();

                                // These two fixed entries are always the first two items, even
                                // when the request fails.
                                photos.add("button_camera");
                                photos.add("button_gallery");

                                if (response != null && !response.equals("")) {
                                    try {
                                        ObjectMapper mapper = new ObjectMapper();
                                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                        // The reply must have Success true; otherwise the
                                        // filenames are not read and the list stays at the two
                                        // fixed entries.
                                        Boolean success = rootNode.path("Success").asBoolean();

                                        if (success) {
                                            JsonNode valueNode = rootNode.path("Value");
                                            Iterator<JsonNode> photoNodes = valueNode.elements();

                                            while (photoNodes.hasNext()) {
                                                JsonNode photoNode = photoNodes.next();
                                                String filename = photoNode.path("Filename").asText();

                                                photos.add(filename);
                                            }

                                            // Set only after every Value element is read; an
                                            // exception during the loop leaves it false, even if
                                            // some names were already added.
                                            didLoadPhotosSuccessfully = true;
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

                                // Success sends DONE with the full list. On failure DONE is still
                                // sent with the two fixed entries, and ERROR follows it.
                                if (didLoadPhotosSuccessfully) {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_PHOTOS_DONE, 0, 0, photos);
                                } else {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_PHOTOS_DONE, 0, 0, photos);
                                    notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_PHOTOS_ERROR, 0, 0, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A Volley error produces the same two fixed entries, DONE and
                                // then ERROR, as a failed reply.
                                ArrayList<String> photos = new ArrayList<String>();

                                photos.add("button_camera");
                                photos.add("button_gallery");

                                notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_PHOTOS_DONE, 0, 0, photos);

                                // Error handling
                                Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());

                                notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_PHOTOS_ERROR, 0, 0, null);
                            }
                        }
                );

                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            }
        });
    }

    /**
     * Same flow as loadRecentlySentPhotos but calls GetRecentSentVideos and reports the
     * RECENT_VIDEOS codes. The list it sends holds the same two fixed entries followed by video
     * filenames.
     */
    private void loadRecentlySentVideos() {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("boyId", Integer.toString(MessagesSingleton.getInstance().getAccountId()));
                params.put("udid", MessagesSingleton.getInstance().getAccountUdid());
                params.put("sharedKey", "deprecated");
                params.put("appName", "deprecated");

                String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                        true,
                        MessagesSingleton.getInstance().getServerGeneralGet(),
                        MessagesSingleton.getInstance().getRestServicePathGeneralGet(),
                        "GetRecentSentVideos",
                        params);

                RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The variables are named after photos, but here they hold video
                                // filenames from the Value array.
                                Boolean didLoadPhotosSuccessfully = false;
                                ArrayList<String> photos = new ArrayList<String>();

                                photos.add("button_camera");
                                photos.add("button_gallery");

                                if (response != null && !response.equals("")) {
                                    try {
                                        ObjectMapper mapper = new ObjectMapper();
                                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                        Boolean success = rootNode.path("Success").asBoolean();

                                        if (success) {
                                            JsonNode valueNode = rootNode.path("Value");
                                            Iterator<JsonNode> photoNodes = valueNode.elements();

                                            while (photoNodes.hasNext()) {
                                                JsonNode photoNode = photoNodes.next();
                                                String filename = photoNode.path("Filename").asText();

                                                photos.add(filename);
                                            }

                                            didLoadPhotosSuccessfully = true;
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

                                // Failure still sends DONE with the two fixed entries before
                                // ERROR, in the same order as the photo version.
                                if (didLoadPhotosSuccessfully) {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_VIDEOS_DONE, 0, 0, photos);
                                } else {
                                    notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_VIDEOS_DONE, 0, 0, photos);
                                    notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_VIDEOS_ERROR, 0, 0, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Error handling
                                Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());

                                ArrayList<String> photos = new ArrayList<String>();

                                photos.add("button_camera");
                                photos.add("button_gallery");

                                // On a Volley error the log line is written first, then DONE and
                                // ERROR, each with the same payloads as in the photo version.
                                notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_VIDEOS_DONE, 0, 0, photos);
                                notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_RECENT_VIDEOS_ERROR, 0, 0, null);
                            }
                        }
                );

                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            }
        });
    }

    /**
     * Shows a message as sending at once, then adds it as JSON to the Azure messages queue and
     * records the result. The pending entry gets a fresh LocalUid and the temporary Uid -1. When a
     * server copy arrives later, the merges in loadConversation and newMessagesReceived match it
     * by that LocalUid and give the entry its real Uid.
     */
    private void sendMessage(final String messageValue, final String messageType) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Create "about to be sent" status message to optimistically display in the conversation list view
                final int localUid = MessagesSingleton.getInstance().generateLocalUid();

                // The pending entry gets the other person's photo filename and username, matching
                // how this list stores them for each message.
                final Message messageSending = new Message();
                messageSending.setBoyFromId(mModel.getThisBoyId());
                messageSending.setBoyToId(mModel.getThatBoyId());
                // The user's own message counts as read, so it never adds to the unread state.
                messageSending.setIsRead(true);
                messageSending.setPhotoFilename(mModel.getPhotoFilenameThatBoy());
                messageSending.setStatus(Message.STATUS_SENDING);
                messageSending.setType(messageType);
                // -1 marks a message the server has not yet numbered; the merge in
                // loadConversation replaces only entries that still carry -1.
                messageSending.setUid(-1);
                messageSending.setUsername(mModel.getUsernameThatBoy());
                messageSending.setValue(messageValue);
                messageSending.setLanguage(mModel.getThatBoyLanguage());
                messageSending.setIsOnline(false);
                messageSending.setLocalUid(localUid);
                // The send time is the device clock; the server-merge sort uses DtSent, so this
                // decides where the message sits until a server copy replaces its place.
                messageSending.setDtSent(new Date());

                // The pending message goes at the end of the list returned by the model and is not
                // sorted in, so it shows as the newest.
                ArrayList<Message> conversationExisting = mModel.getConversationClone();
                conversationExisting.add(messageSending);

                ObjMessage_SEND_MESSAGE_DONE objMessage_SEND_MESSAGE_DONE = new ObjMessage_SEND_MESSAGE_DONE(
                        conversationExisting,
                        messageSending
                );

                // IN_PROGRESS carries the list with the pending message and the message itself, so
                // the screen can show it before any network work.
                notifyOutboxHandlers(ConversationController.MESSAGE_SEND_MESSAGE_IN_PROGRESS, 0, 0, objMessage_SEND_MESSAGE_DONE);

                // The queue payload carries the LocalUid, so the server copy can be linked back to
                // this pending entry.
                MessageGson messageGson = new MessageGson(
                        localUid,
                        MessagesSingleton.getInstance().getAccountId(),
                        MessagesSingleton.getInstance().getAccountUdid(),
                        mModel.getThatBoyId(),
                        messageType,
                        messageValue);

                try {
                    Gson gson = new Gson();

                    // Build the SAS credentials for the queue.
                    StorageCredentials queueCredentials =
                            new StorageCredentialsSharedAccessSignature(MessagesSingleton.getInstance().getAzureQueueMessagesConnectionString());

                    //Retrieve queue client from the SAS credential.
                    URI queueUri = new URI(MessagesSingleton.getInstance().getAzureQueueMessagesInsertPath());
                    // Both the queue URI and its credential come from MessagesSingleton. A bad URI
                    // or signature throws here, and the catch marks the message as failed.
                    CloudQueue queue = new CloudQueue(queueUri, queueCredentials);

                    //Add message to the queue.
                    CloudQueueMessage queueMessage = new CloudQueueMessage(gson.toJson(messageGson));
                    // Once addMessage returns without throwing, the message counts as sent, even
                    // though the server has not yet given it a Uid.
                    queue.addMessage(queueMessage);

                    // Update message cache so that we keep track of the fact the message was sent to the queue

                    conversationExisting = mModel.getConversationClone();

                    // The conversation is re-read from mModel instead of reusing the list sent
                    // with IN_PROGRESS. If the pending message has not reached the model by now
                    // (the UI thread was busy), it is added here so the screen does not drop it.
                    boolean isInModel = false;
                    // Every entry with this LocalUid is set to SENT. The status objects changed
                    // are the ones in this fresh list from the model.
                    for (Message message : conversationExisting) {
                        if (message.getLocalUId() == localUid) {
                            message.setStatus(Message.STATUS_SENT);
                            isInModel = true;
                        }
                    }
                    // Adding the message here means the cached list still holds it, even if the
                    // model never stored the pending entry.
                    if (!isInModel) {
                        messageSending.setStatus(Message.STATUS_SENT);
                        conversationExisting.add(messageSending);
                    }

                    // The conversation is cached without a server time (null), unlike
                    // loadConversation, which passes the server's DtNow.
                    MessagesSingleton.getInstance().cache_saveConversation(
                            mModel.getThatBoyId(),
                            conversationExisting,
                            null);

                    // Other listeners in MessagesSingleton learn about the send. The
                    // messageSending object passed here is the one created above, and its status
                    // is set only when it was missing from the model.
                    MessagesSingleton.getInstance().notifyListenersMessageSent(messageSending);

                    ObjMessage_SEND_MESSAGE_DONE objMessage_SendMessageDone = new ObjMessage_SEND_MESSAGE_DONE(
                            conversationExisting,
                            messageSending
                    );

                    // DONE carries the list from after the update, not the one sent with
                    // IN_PROGRESS.
                    notifyOutboxHandlers(ConversationController.MESSAGE_SEND_MESSAGE_DONE, 0, 0, objMessage_SendMessageDone);
                } catch (Exception e) {
                    // Any failure while building the credential, the URI or the queue client, or
                    // while adding the message, lands here.
                    Log.e(mLogTag, "Error inserting the 'send message' queue message into the public queue " + e.getMessage());

                    // Update message cache so that the message is marked as failed

                    conversationExisting = mModel.getConversationClone();

                    boolean isInModel = false;
                    // Mirrors the success path, setting FAILED on the entry with this LocalUid, or
                    // adding the pending message as failed when the model lacks it.
                    for (Message message : conversationExisting) {
                        if (message.getLocalUId() == localUid) {
                            message.setStatus(Message.STATUS_FAILED);
                            isInModel = true;
                        }
                    }
                    if (!isInModel) {
                        messageSending.setStatus(Message.STATUS_FAILED);
                        conversationExisting.add(messageSending);
                    }

                    // The failed status is cached too, so the message shows as failed after the
                    // screen reloads from cache.
                    MessagesSingleton.getInstance().cache_saveConversation(
                            mModel.getThatBoyId(),
                            conversationExisting,
                            null);


                    ObjMessage_SEND_MESSAGE_DONE objMessage_SendMessageError = new ObjMessage_SEND_MESSAGE_DONE(
                            conversationExisting,
                            messageSending
                    );

                    // SEND_MESSAGE_ERROR uses the same payload type as DONE, so the receiver can
                    // redraw the list the same way.
                    notifyOutboxHandlers(ConversationController.MESSAGE_SEND_MESSAGE_ERROR, 0, 0, objMessage_SendMessageError);
                }
            }
        });

    }

    /**
     * A normal load first sends any cached conversation, then fetches from the server only when
     * one of the checks below asks for it. A load-more request skips the cache and always fetches
     * older messages. The server result is merged into the model's list, sorted by send time,
     * cached with the server's time, and sent with LOAD_CONVERSATION_DONE; failures send
     * LOAD_CONVERSATION_ERROR. When no check asks for a fetch, nothing further is sent after the
     * cached result.
     */
    private void loadConversation(final boolean loadMore) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {

                // The cache is sent only on a normal load, so the screen can fill in before the
                // network reply.
                if (!loadMore) {

                    // Retrieve the conversation from local cache (when loading more
                    // messages the conversation is always retrieved from the server)
                    ArrayList<Message> cachedConversation =
                            MessagesSingleton.getInstance().cache_getConversation(mModel.getThatBoyId());

                    // A null cache means nothing was stored for this person; the server checks
                    // below then decide alone.
                    if (cachedConversation != null) {
                        Log.i(mLogTag, "CACHE: we just loaded " + cachedConversation.size() + " message in conversation from cache");

                        notifyOutboxHandlers(
                                ConversationController.MESSAGE_LOAD_CACHED_CONVERSATION_DONE,
                                0,
                                0,
                                cachedConversation);
                    } else {
                        Log.i(mLogTag, "CACHE: is NULL");
                    }
                }

                // The same page size is sent for both a normal load and a load-more request.
                int howMany = MessagesSingleton.LOAD_THIS_MANY_CONVERSATION_MESSAGES;

                // Load conversation from server
                long afterTimeMs = 0;   // Default value will be initial load, means to load the most recent messages

                // Load-more uses the oldest local message's send time in milliseconds; a normal
                // load sends 0.
                if (loadMore) {
                    // "Load More" asks the server for messages relative to the oldest message we have

                    if (mModel.getConversation() != null && mModel.getConversation().size() > 0) {
                        // After a server merge the list is sorted oldest first, so index 0 is the
                        // oldest message. If getDtSent were null here, getTime would throw on the
                        // worker thread.
                        Message oldestMessage = mModel.getConversation().get(0);
                        afterTimeMs = oldestMessage.getDtSent().getTime();
                    } else {
                        Log.e(mLogTag, "Couldn't get the afterTimeMs value because the getConversation() is null or empty, fallback to 0ms");
                    }
                }

                // When the server last saw activity in this conversation, as MessagesSingleton
                // reports it; this may be null.
                Date dtConversationLatestActivityOnServer =
                        MessagesSingleton.getInstance().server_getDateConversationLatestActivity(mModel.getThatBoyId());

                // When this device last cached a server load of the conversation; null if no
                // server load has been cached.
                Date dtLastLoadedConversationFromServer =
                        MessagesSingleton.getInstance().cache_getDateLastLoadedConversationFromServer(mModel.getThatBoyId());

                if (dtConversationLatestActivityOnServer != null) {
                    Log.i(mLogTag, "dtConversationLatestActivityOnServer: " + dtConversationLatestActivityOnServer);
                } else {
                    Log.i(mLogTag, "dtConversationLatestActivityOnServer == null");
                }

                if (dtLastLoadedConversationFromServer != null) {
                    Log.i(mLogTag, "dtLastLoadedConversationFromServer: " + dtLastLoadedConversationFromServer);
                } else {
                    Log.i(mLogTag, "dtLastLoadedConversationFromServer == null");
                }

                // Four independent checks can set this; any one of them is enough to go to the
                // server.
                boolean loadFromServer = false;

                // Means we actually will hit the server and check what are the newest messages
                // available in the server conversation that are newer than what we have
                if (loadMore) {
                    // Load-more always needs the server, because the cache holds only what was
                    // already loaded.
                    loadFromServer = true;
                }

                // This should always be true the first time this method is called
                if (mModel.getConversation() == null || mModel.getConversation().size() == 0) {
                    // Reads the model, not the cached list sent above, so an empty or missing
                    // model list forces a fetch even when the cache had messages.
                    loadFromServer = true;
                }

                // This would happen if we don't have this information from the server
                if (dtConversationLatestActivityOnServer == null
                        || dtLastLoadedConversationFromServer == null) {

                    // Without both times the code cannot judge whether the cache is stale, so it
                    // fetches.
                    loadFromServer = true;
                }

                // This would happen if this live conversation has been updated on the server after we
                // loaded it from the server and cached it on the device
                if (dtConversationLatestActivityOnServer != null
                        && dtLastLoadedConversationFromServer != null) {

                    // Refetches when the server activity is later than the last load time minus 10
                    // seconds. For example, with the last load at 100000 ms, the limit is 90000
                    // ms: activity at 95000 ms forces a fetch, while activity at 85000 ms does
                    // not.
                    if (dtConversationLatestActivityOnServer.after(
                            new Date(
                                    dtLastLoadedConversationFromServer.getTime()
                                            - TimeUnit.SECONDS.toMillis(10))))

                        loadFromServer = true;
                }

                // When no check is true, the method ends with only the cached result sent.
                if (loadFromServer) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("thisBoyId", String.valueOf(MessagesSingleton.getInstance().getAccountId()));
                    params.put("thatBoyId", String.valueOf(mModel.getThatBoyId()));
                    params.put("udid", MessagesSingleton.getInstance().getAccountUdid());
                    // The time is in milliseconds since the epoch, taken from Date.getTime, or 0
                    // on a normal load.
                    params.put("afterTime", String.valueOf(afterTimeMs));
                    params.put("howMany", String.valueOf(howMany));

                    // This call uses the messages server and its REST path, not the general server
                    // used by the other requests.
                    String url = WebServiceSingleton.getInstance(mContext).buildUrl(
                            true,
                            MessagesSingleton.getInstance().getServerMessagesGet(),
                            MessagesSingleton.getInstance().getRestServicePathMessagesGet(),
                            "GetConversationElevatedv20161104",
                            params);

                    RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Set when any parsed message has IsRead false; it triggers
                                    // the mark-as-read work below, even on a reply that fails
                                    // later.
                                    boolean areAnyMessageUnread = false;
                                    Boolean didLoadConversationSuccessfully = false;
                                    ArrayList<Message> conversationServer = new ArrayList<Message>();
                                    Date dtNow = null;
                                    // DidReachEnd is read before the Success check, so it keeps
                                    // the reply's value even when Success is false. It is sent
                                    // only inside a DONE payload.
                                    boolean didReachEnd = false;

                                    if (response != null && !response.equals("")) {
                                        ObjectMapper mapper = new ObjectMapper();

                                        try {
                                            JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                            Boolean success = rootNode.path("Success").asBoolean();

                                            // A missing DidReachEnd field reads as false.
                                            didReachEnd = rootNode.path("DidReachEnd").asBoolean();

                                            if (success) {
                                                String sDtNow = rootNode.path("DtNow").asText();
                                                // DtNow is the server's current time from the reply,
                                                // in the ASP.NET JSON date form parsed by Dates. It
                                                // is stored with the cached conversation.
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
                                                    // Everything that comes from the server is marked
                                                    // SENT, whatever its IsRead value.
                                                    message.setStatus(Message.STATUS_SENT);
                                                    message.setType(messageNode.path("Type").asText());
                                                    message.setUid(messageNode.path("Uid").asInt());
                                                    message.setUsername(messageNode.path("Username").asText());
                                                    message.setValue(messageNode.path("Value").asText());
                                                    message.setLanguage(messageNode.path("Language").asText());
                                                    // A missing LocalUid reads as 0. The merge treats 0
                                                    // as no LocalUid and then matches by Uid alone.
                                                    message.setLocalUid(messageNode.path("LocalUid").asInt());

                                                    String sDtSentRaw = messageNode.path("DtSent").asText();
                                                    // Each DtSent is parsed the same way as DtNow; the
                                                    // sort below compares these values.
                                                    Date dtSent = Dates.parseAspNetJsonDateString(sDtSentRaw);
                                                    message.setDtSent(dtSent);

                                                    conversationServer.add(message);

                                                    // One unread message is enough to mark the whole
                                                    // conversation as read.
                                                    if (!message.getIsRead()) {
                                                        areAnyMessageUnread = true;
                                                    }
                                                }

                                                didLoadConversationSuccessfully = true;
                                            } else
                                                Log.e(mLogTag, "Error: Json returned success == false");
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


                                    // Runs before the success check, so it can run even for a
                                    // reply that failed partway through parsing after an unread
                                    // message was read.
                                    if (areAnyMessageUnread) {
                                        ArrayList<Message> conversationHeadersCache =
                                                MessagesSingleton.getInstance().cache_getConversationHeaders();

                                        // When no header cache exists, only the server is told to
                                        // mark the conversation read.
                                        if (conversationHeadersCache != null) {

                                            for (Message conversationHeaderCache : conversationHeadersCache) {
                                                // Finds the header for this person on either side
                                                // and marks it read. The break stops at the first
                                                // match, so only one header is changed.
                                                if (conversationHeaderCache.getBoyFromId() == mModel.getThatBoyId()
                                                        || conversationHeaderCache.getBoyToId() == mModel.getThatBoyId()) {

                                                    conversationHeaderCache.setIsRead(true);

                                                    // The header list is saved back even if no header
                                                    // matched.
                                                    break;
                                                }
                                            }

                                            // Save conversation headers because we marked this conversation's header as read
                                            MessagesSingleton.getInstance().cache_saveConversationHeaders(conversationHeadersCache, null);
                                        }

                                        /*
                                         Mark conversation as read on server
                                         because of the areAnyMessageUnread logic we can safely assume that
                                         any new unread message in this conversation is marked as read locally
                                         */
                                        markConversationAsRead(mModel.getThisBoyId(), mModel.getThatBoyId());


                                    }

                                    // Everything from here on needs a reply that parsed with
                                    // Success true.
                                    if (didLoadConversationSuccessfully) {
                                        Log.i(mLogTag, "LIVE: we just loaded " + conversationServer.size() + " messages in conversation from server");

                                        // The merge starts from the model's current list, so
                                        // pending and failed local messages are kept alongside the
                                        // server ones.
                                        ArrayList<Message> conversationMerged =
                                                mModel.getConversationClone();

                                        // Compare messages that were retrieved from the server with the messages
                                        // we have locally
                                        for (Message messageServer : conversationServer) {
                                            boolean doesExist = false;
                                            for (Message messageExisting : conversationMerged) {
                                                // Matches on the same Uid, or on the same nonzero
                                                // LocalUid. For example, a local entry with Uid -1
                                                // and LocalUid 7 matches a server message with Uid
                                                // 512 and LocalUid 7; the entry takes Uid 512 and
                                                // the server copy is not added.
                                                if (messageServer.getUid() == messageExisting.getUid()
                                                        || (messageServer.getLocalUId() != 0
                                                        && messageServer.getLocalUId() == messageExisting.getLocalUId())) {
                                                    doesExist = true;

                                                    // A newly sent local message still has the temporary Uid -1;
                                                    // replace it with the Uid we receive from the server
                                                    if (messageExisting.getUid() == -1) {
                                                        // Only the Uid is taken from the server copy; the
                                                        // local entry keeps its other fields, such as its
                                                        // status and send time.
                                                        messageExisting.setUid(messageServer.getUid());
                                                    }

                                                    break;
                                                }
                                            }

                                            // Messages with no match are added, and the sort below
                                            // puts them in place.
                                            if (!doesExist) {
                                                conversationMerged.add(messageServer);
                                            }
                                        }

                                        // Sorts oldest first by DtSent. This order is what lets
                                        // load-more take index 0 as the oldest message.
                                        Collections.sort(conversationMerged, new Comparator<Message>() {
                                            @Override
                                            public int compare(Message o1, Message o2) {
                                                return o1.getDtSent().compareTo(o2.getDtSent());
                                            }
                                        });

                                        Log.i(mLogTag, "LIVE: we merged the conversation message from server with local, and now have " + conversationMerged.size() + " messages merged");

                                        // Caching with DtNow updates the last-load time that the
                                        // staleness check compares on the next normal load.
                                        MessagesSingleton.getInstance().cache_saveConversation(mModel.getThatBoyId(), conversationMerged, dtNow);

                                        // The payload holds the merged list, the end flag and the
                                        // number of messages the server returned this time.
                                        ObjMessage_LOAD_CONVERSATION objMessage_LoadConversationDone = new ObjMessage_LOAD_CONVERSATION(
                                                conversationMerged,
                                                didReachEnd,
                                                conversationServer.size());

                                        notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_CONVERSATION_DONE, 0, 0, objMessage_LoadConversationDone);

                                        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Cancels the notification whose id is the other person's
                                        // id, since their messages are now loaded on screen.
                                        notificationManager.cancel(mModel.getThatBoyId());


                                    } else {
                                        // Sent when the reply was empty or unparsable, or when
                                        // Success was false.
                                        notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_CONVERSATION_ERROR, 0, 0, null);
                                    }


                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Error handling
                                    Log.e(mLogTag, "Error: onErrorResponse: " + error.getMessage());

                                    // Network and HTTP failures from Volley end here with the same
                                    // error code.
                                    notifyOutboxHandlers(ConversationController.MESSAGE_LOAD_CONVERSATION_ERROR, 0, 0, null);
                                }
                            }
                    );

                    // Add the request to the RequestQueue.
                    queue.add(stringRequest);
                }
            }
        });
    }

    /**
     * Applies pushed messages to this conversation synchronously on the calling thread, and
     * ignores messages between any other pair. Messages addressed to the account are added if
     * their Uid is new. Anything else in the pair is taken as the server copy of a message this
     * account sent; it only gives its real Uid to the local entry with the same nonzero LocalUid. The
     * merged list is not re-sorted.
     */
    private void newMessagesReceived(ArrayList<Message> messagesReceived) {
        // Starts from the model's list; the merged result goes to the cache and the outbox, and
        // the model itself is not written here.
        ArrayList<Message> conversationMerged =
                mModel.getConversationClone();

        // The two flags track different changes: a new incoming message, or a sent message that
        // got its server Uid.
        boolean didAddMessageToThisConversation = false;
        boolean didUpdateSentMessageOnServer = false;

        // Compare messages that were retrieved from the server with the messages
        // we have locally
        for (Message messageReceived : messagesReceived) {
            // Keeps only messages between this person and the other, in either direction.
            if ((messageReceived.getBoyFromId() == mModel.getThisBoyId() && messageReceived.getBoyToId() == mModel.getThatBoyId())
                    || (messageReceived.getBoyToId() == mModel.getThisBoyId() && messageReceived.getBoyFromId() == mModel.getThatBoyId())) {

                // The account id from MessagesSingleton decides direction, so anything not
                // addressed to the account is treated as the account's own sent message.
                if (messageReceived.getBoyToId() == MessagesSingleton.getInstance().getAccountId()) {
                    boolean doesMessageAlreadyExist = false;

                    for (Message messagesConversationExisting : conversationMerged) {
                        // Incoming messages are compared by Uid only; a push with a Uid already in
                        // the list is skipped.
                        if (messageReceived.getUid() == messagesConversationExisting.getUid()) {
                            doesMessageAlreadyExist = true;
                            break;
                        }
                    }

                    if (!doesMessageAlreadyExist) {
                        conversationMerged.add(messageReceived);
                        didAddMessageToThisConversation = true;
                    }

                } else { // Already sent "out" message that just got a real UID (took away its negative UID value)

                    // This is set even when no local entry matches, so the cache is saved and the
                    // merged list sent anyway.
                    didUpdateSentMessageOnServer = true;

                    for (Message messagesConversationExisting : conversationMerged) {
                        // Copies the real Uid to the first entry with the same nonzero LocalUid; a
                        // push without a LocalUid changes nothing.
                        if (messageReceived.getLocalUId() != 0 && messageReceived.getLocalUId() == messagesConversationExisting.getLocalUId()) {
                            messagesConversationExisting.setUid(messageReceived.getUid());
                            break;
                        }
                    }
                }
            }
        }

        // Plays the sound only for new incoming messages, not for Uid updates to the user's own
        // messages.
        if (didAddMessageToThisConversation) {
            playBeep();
        }

        // Any change saves the cache without a server time, sends the list and tells the server
        // the conversation is read.
        if (didAddMessageToThisConversation || didUpdateSentMessageOnServer) {
            MessagesSingleton.getInstance().cache_saveConversation(mModel.getThatBoyId(), conversationMerged, null);

            // The payload is the merged list in its new order, with new messages at the end.
            notifyOutboxHandlers(MESSAGE_NEW_MESSAGES_RECEIVED_DONE, 0, 0, conversationMerged);

            // Because otherwise the notification still stays in the notification bar because it's actually
            // marked as unread on the server.  However, it would be confusing to the user to not get that as
            // an on-screen notification in the app
            markConversationAsRead(mModel.getThisBoyId(), mModel.getThatBoyId());
        }
    }

    /**
     * Plays a short notification sound on the calling thread, and only when the ringer is in
     * normal mode. Silent and vibrate modes play nothing.
     */
    private void playBeep() {
        Boolean soundsOn = false;
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Any ringer mode other than the three listed leaves the sound off.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                // Mute the ringtone
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                // Mute ringtone and vibrate the phone
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                soundsOn = true;
                break;
        }

        // The sound plays only when soundsOn was set in the normal-mode branch.
        if (soundsOn) {
            // Play beep
            try {
                // MediaPlayer.create returns null when it cannot build a player; the following
                // setVolume then throws the NullPointerException caught below.
                MediaPlayer mp = MediaPlayer.create(mContext, R.raw.blip);

                final int MAX_VOLUME = 100;
                // Computes 1 - ln(75) / ln(100), which is about 1 - 4.317 / 4.605, or roughly
                // 0.0625. The beep therefore plays at about one sixteenth of full stream volume.
                final float volume = (float) (1 - (Math.log(MAX_VOLUME - 25) / Math.log(MAX_VOLUME)));
                mp.setVolume(volume, volume);
                // The player is released once the beep has played.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        // Each beep creates its own player, and the listener frees it once
                        // playback ends.
                        player.release();
                    }
                });

                // start returns at once; playback carries on after this method returns.
                mp.start();
            } catch (NullPointerException e) {
                // Only a missing player is handled; no other exception is caught.
                Log.e(mLogTag, "Error trying to play beep");
            }
        }
    }

    /**
     * Posts a request that adds a JSON mark-as-read message for this pair to the Azure
     * mark-as-read queue. Failures are only logged: no outbox code is sent for either success or
     * failure.
     */
    private void markConversationAsRead(final int thisBoyId, final int thatBoyId) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {

                // The queued message holds both ids and the account's udid from MessagesSingleton.
                MarkConversationAsReadGson markConversationAsReadGson =
                        new MarkConversationAsReadGson(
                                thisBoyId,
                                thatBoyId,
                                MessagesSingleton.getInstance().getAccountUdid());

                // The queue credential and URI come from their own mark-as-read settings, separate
                // from the messages queue.
                try {
                    Gson gson = new Gson();

                    // Build the SAS credentials for the queue.
                    StorageCredentials queueCredentials =
                            new StorageCredentialsSharedAccessSignature(MessagesSingleton.getInstance().getAzureQueueMarkConversationAsReadInsertConnectionString());

                    //Retrieve queue client from the SAS credential.
                    URI queueUri = new URI(MessagesSingleton.getInstance().getAzureQueueMarkConversationAsReadInsertPath());
                    CloudQueue queue = new CloudQueue(queueUri, queueCredentials);

                    //Add message to the queue.
                    CloudQueueMessage queueMessage = new CloudQueueMessage(gson.toJson(markConversationAsReadGson));
                    // The worker thread blocks here until the queue call returns or throws.
                    queue.addMessage(queueMessage);
                } catch (Exception e) {
                    // A failure leaves the server-side read state unchanged, while the local
                    // header cache may already say read.
                    Log.e(mLogTag, "Error inserting the 'mark conversation as read' queue message into the public queue " + e.getMessage());
                }
            }
        });
    }

    /**
     * Converts HTML text to a Spanned. From Android N it uses FROM_HTML_MODE_LEGACY; older
     * versions use the one-argument form. For example, "&amp;" becomes "&".
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        // The version check keeps the two-argument call, which exists only from N, off older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }
}
