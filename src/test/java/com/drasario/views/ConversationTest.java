/*
 * Drives ConversationActivity under Robolectric against a local server, while the other member's
 * side is played through HTTP services and Azure storage queues. Each test creates two accounts
 * with member(), signs in the first and calls open() to start the screen. It then acts on views
 * and waits for the result both in the list and on the server. The view helpers read rows, the
 * composer's popup panels and grid tiles. The server helpers create accounts, queue messages and
 * read back what each member would fetch. The static page size and the app's last location are
 * shared process state, so setUp and tearDown put them back for every test.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Jobs 25-32: a conversation between two fresh members, the other one answering through the server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Base of the accounts service that member() posts to; it is plain http on port 8443 of this
     * machine.
     */
    private static final String SERVICES = "http://localhost:8443/20120508/Services/";
    /**
     * One mapper serves every test: it parses the account reply in member() and builds the JSON
     * payloads that are put on the queues.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A static counter, so it keeps rising across tests in the same run. message() and picture()
     * each take the next value, so LocalUid values and cached picture file names never repeat
     * within a run.
     */
    private static int sLocalUid = 1;
    private Context mContext;

    /**
     * MessagesSingleton.LOAD_THIS_MANY_CONVERSATION_MESSAGES and WapoApplication.gLastLocation are
     * static. They are reset here so a page size or location fix from one test does not carry into
     * the next.
     */
    @Before
    public void setUp() throws Exception {
        StandIns.server();
        mContext = RuntimeEnvironment.getApplication();
        MessagesSingleton.LOAD_THIS_MANY_CONVERSATION_MESSAGES = 100;
        WapoApplication.gLastLocation = null;
    }

    /**
     * Restores the page size after tests that lower it; the first test drops it to 3.
     */
    @After
    public void tearDown() {
        MessagesSingleton.LOAD_THIS_MANY_CONVERSATION_MESSAGES = 100;
    }

    /**
     * Five messages from the other member are loaded with a page size of 3, so a second load is
     * needed to reach five rows. The test then checks their order, the cancelled notification, the
     * read flags on the server, and that the draft is restored and kept up to date.
     */
    @Test
    public void openConversationPagesHistoryMarksReadClearsNotificationAndKeepsDraft() throws Exception {
        int me = member("Ann", "en"), other = member("Bea", "en");
        // The test waits for count n before queueing the next message, which ties message i to
        // position i; the row check below depends on that order.
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            queue("qomessagesinsert", message(other, me, "text", "m" + i));
            TestUtil.waitUntil("message " + i + " on the server", () -> conversation(me, other).size() == n);
        }
        TestUtil.signIn(mContext, me);
        PrimitiveDataStorage.saveBoolean(mContext, PrimitiveDataStorage.KEY_IS_PREMIUM, true); // no ad header
        // The draft key is the prefix plus the other member's id, for example
        // kConversationEditTextSaved_42 for member 42.
        PrimitiveDataStorage.saveString(mContext, "kConversationEditTextSaved_" + other, "half typed");
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the other member's uid; the assertNull below requires opening the
        // conversation to cancel that id.
        notifications.notify(other, new Notification());
        // Five messages do not fit in one page of 3, so the count of 5 awaited below can only come
        // from a second load.
        MessagesSingleton.LOAD_THIS_MANY_CONVERSATION_MESSAGES = 3;

        ConversationActivity activity = open(me, other, "Bea", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // getCount includes header views and is compared straight to 5; this works only because
        // the premium flag above leaves no header.
        TestUtil.waitUntil("both pages", () -> list.getCount() == 5);

        // getView with a null convertView builds a fresh row for every position, so rows that are
        // not laid out on screen are checked too. Positions 0 to 4 hold m1 to m5.
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("m" + (i + 1), ((TextView) row.findViewById(R.id.conversation_row_item_content)).getText().toString());
        }
        assertEquals("m5", lastText(list));
        assertNull(shadowOf(notifications).getNotification(other));
        // The loop returns false on the first unread message. path() on a missing IsRead field
        // gives false, so a message without the flag also keeps the wait going.
        TestUtil.waitUntil("marked read on the server", () -> {
            for (JsonNode m : conversation(me, other)) {
                if (!m.path("IsRead").asBoolean()) {
                    return false;
                }
            }
            return true;
        });
        EditText box = (EditText) activity.findViewById(R.id.composerTextBox);
        assertEquals("half typed", box.getText().toString());
        // No wait follows, so the activity must store the draft while setText runs.
        box.setText("still typing");
        assertEquals("still typing", PrimitiveDataStorage.getString(mContext, "kConversationEditTextSaved_" + other));
    }

    /**
     * Tapping send with an empty box must add no row. A later text must show the check mark and
     * reach the other member as their only new message.
     */
    @Test
    public void sendTextReachesTheOtherMemberButAnEmptyTextIsNotSent() throws Exception {
        int me = member("Cal", "en"), other = member("Dee", "en");
        TestUtil.signIn(mContext, me);
        ConversationActivity activity = open(me, other, "Dee", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);

        activity.findViewById(R.id.composerSendButton).performClick();
        // The empty view is visible only while the list has no rows, which confirms the empty tap
        // added none.
        TestUtil.waitUntil("the empty list shown", () -> list.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals(0, rows(list));

        // the first and only message the other member gets is the text, so the empty one was not sent
        send(activity, "hello there");
        // A sent row's date text ends with the check mark U+2713. lastDate returns "" until a row
        // exists, so endsWith never sees null.
        TestUtil.waitUntil("sent mark", () -> lastDate(list).endsWith("\u2713"));
        assertEquals("hello there", lastText(list));

        // the other member fetches it as the app does when new messages are signalled
        TestUtil.waitUntil("delivery", () -> newMessages(other).size() == 1);
        JsonNode received = newMessages(other).get(0);
        // BoyFromId must be the sender's uid, even though newMessages picks the message by its
        // BoyToId.
        assertEquals(me, received.path("BoyFromId").asInt());
        assertEquals("text", received.path("Type").asText());
        assertEquals("hello there", received.path("Value").asText());
    }

    /**
     * A send is made to fail by pointing the queue path at a queue that does not exist. The test
     * then checks the failed mark, a retry by tap and that a reused row cannot send a second time.
     */
    @Test
    public void aFailedSendIsShownAndTappingItSendsItAgain() throws Exception {
        int me = member("Eve", "en"), other = member("Fay", "en");
        TestUtil.signIn(mContext, me);
        ConversationActivity activity = open(me, other, "Fay", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // get and set are called with a null receiver, so the field is static. Its value is saved
        // in good so it can be put back.
        Field path = MessagesSingleton.class.getDeclaredField("mAzureQueueMessagesInsertPath");
        path.setAccessible(true);
        Object good = path.get(null);
        // The same queue URL as the real path, with the queue name qonosuchqueue.
        path.set(null, mContext.getString(R.string.settings_azure_queue_url) + "/qonosuchqueue");

        send(activity, "try again");
        // A failed row's date reads the aak string resource, a space and the × sign U+00D7.
        TestUtil.waitUntil("failed mark", () -> lastDate(list).equals(mContext.getString(R.string.aak) + " \u00D7"));
        // The good path is restored before the tap, so the retry goes to the real insert queue.
        path.set(null, good);
        // The row view is kept so it can be rebound to the sent message further down.
        View failedRow = lastRow(list);
        failedRow.findViewById(R.id.conversation_row_item_content).performClick();

        TestUtil.waitUntil("sent mark", () -> lastDate(list).endsWith("\u2713"));
        // One row after the retry means the resent message replaced the failed one instead of
        // adding a row.
        assertEquals(1, rows(list));
        TestUtil.waitUntil("delivery", () -> newMessages(other).size() == 1);
        assertEquals("try again", newMessages(other).get(0).path("Value").asText());

        // the failed message's row, reused for the sent one (as scrolling does), sends nothing when tapped
        list.getAdapter().getView(list.getHeaderViewsCount(), failedRow, list);
        failedRow.findViewById(R.id.conversation_row_item_content).performClick();
        // There is no condition to wait for when nothing should happen. The sleep and looper idle
        // instead give any background send and its main-thread callbacks time to run before the
        // rows are counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(list));
    }

    /**
     * Uses the StandInServer object directly to add messages, then calls checkForNewMessages
     * twice. The message already shown must stay first in the cache with its server Uid.
     */
    @Test
    public void myMessageSentFromElsewhereLeavesTheShownOnesAlone() throws Exception {
        StandInServer server = StandIns.server();
        int me = member("Kit", "en"), other = member("Lou", "en");
        server.message(other, me, "text", "hi");
        TestUtil.signIn(mContext, me);
        ConversationActivity activity = open(me, other, "Lou", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        TestUtil.waitUntil("the first message", () -> rows(list) == 1);
        // The server Uid of "hi", compared at the end with the first cached entry.
        int hi = conversation(me, other).get(0).path("Uid").asInt();
        MessagesSingleton.getInstance().checkForNewMessages(); // the check at app start
        // The stored time of the last check is above 0 only once the first check has finished. The
        // second check is therefore made after this point.
        TestUtil.waitUntil("the first check", () -> PrimitiveDataStorage.getLong(mContext, "kDateLastReceivedNewMessagesFromServer") > 0);

        // a message of mine from another device (it has no local id here), then an answer
        server.message(me, other, "text", "from my other phone");
        server.message(other, me, "text", "got it");
        MessagesSingleton.getInstance().checkForNewMessages();
        // Two rows are awaited, then the first cached entry must still carry the Uid of "hi". The
        // new messages must not replace or reorder the one already shown.
        TestUtil.waitUntil("the answer", () -> rows(list) == 2);
        assertEquals(hi, MessagesSingleton.getInstance().cache_getConversation(other).get(0).getUid());
    }

    /**
     * The intent carries no ids at all. The activity is taken through its whole lifecycle, and the
     * test passes if no step throws.
     */
    @Test
    public void withoutAConversationTheScreenStillPauses() {
        Robolectric.buildActivity(ConversationActivity.class).setup().pause().stop().destroy();
    }

    /**
     * Sends a camera photo and a gallery photo, then resends from the recent-photos tiles. The
     * tile count grows by one for each photo sent: 2 at first, 3 after the camera photo and 4
     * after the gallery photo.
     */
    @Test
    public void sendPhotoFromTheCameraAndTheGalleryThenAgainFromRecentPhotos() throws Exception {
        int me = member("Gus", "en"), other = member("Hal", "en");
        TestUtil.signIn(mContext, me);
        // Storage read permission is granted before the screen opens, for the gallery and
        // recent-photo tiles.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConversationActivity activity = open(me, other, "Hal", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);

        activity.findViewById(R.id.composerActionBarPhotos).performClick();
        // With two tiles, index 0 is the camera; the intent it started is checked next.
        tapCell(panelGrid(2), 0); // camera
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes through the app's file provider: "photos/" there is files/pictures/
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The target name is the last segment of EXTRA_OUTPUT, so the JPEG lands where the
        // activity asked the camera to write.
        Files.copy(picture().toPath(), new File(mContext.getFilesDir(), "pictures/" + output.getLastPathSegment()).toPath());
        // The result intent is empty, so the activity has to read the photo from the output
        // location it chose itself.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        StartTest.waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestUtil.waitUntil("camera photo delivered", () -> newMessages(other).size() == 1);
        assertEquals("photo", newMessages(other).get(0).path("Type").asText());

        activity.findViewById(R.id.composerActionBarPhotos).performClick();
        tapCell(panelGrid(3), 1); // gallery
        pick(activity, Intent.ACTION_GET_CONTENT, picture());
        TestUtil.waitUntil("gallery photo delivered", () -> newMessages(other).size() == 2);
        JsonNode sent = newMessages(other).get(1);
        assertEquals("photo", sent.path("Type").asText());
        // The blob is read back from the local storage endpoint under photos/<Value>.jpg. More
        // than 100 bytes shows that actual image data was uploaded.
        assertTrue("uploaded blob is served", storage("photos/" + sent.path("Value").asText() + ".jpg").length > 100);
        activity.findViewById(R.id.composerActionBarText).performClick(); // the panel closes
        // Two rows are expected here: the camera photo and the gallery photo.
        TestUtil.waitUntil("photo bubble", () -> rows(list) == 2 && lastDate(list).endsWith("\u2713"));
        assertTrue("photo row", lastRow(list).findViewById(R.id.conversation_row_item_content) instanceof ImageView);

        activity.findViewById(R.id.composerActionBarPhotos).performClick();
        // With four tiles, index 2 is the most recent photo, after the camera and gallery tiles.
        tapCell(panelGrid(4), 2); // the most recent one
        TestUtil.waitUntil("resent", () -> newMessages(other).size() == 3);
        // The resent message carries the same Value as the gallery photo, so it points at the blob
        // already uploaded.
        assertEquals(sent.path("Value").asText(), newMessages(other).get(2).path("Value").asText());
        assertEquals("photo", newMessages(other).get(2).path("Type").asText());
    }

    /**
     * Random with seed 7 gives the same 4096 bytes on every run. They are compared byte for byte
     * with the uploaded blob, which is served as .mov even though the source is a .mp4 file.
     */
    @Test
    public void sendVideoFromTheGalleryThenAgainFromRecentVideos() throws Exception {
        int me = member("Ida", "en"), other = member("Jon", "en");
        TestUtil.signIn(mContext, me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConversationActivity activity = open(me, other, "Jon", "en");
        File video = new File(mContext.getCacheDir(), "clip.mp4");
        byte[] bytes = new byte[4096];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(video.toPath(), bytes);

        activity.findViewById(R.id.composerActionBarVideos).performClick();
        // Two tiles before any video is sent; index 1 is the gallery.
        tapCell(panelGrid(2), 1); // gallery
        pick(activity, Intent.ACTION_GET_CONTENT, video);
        TestUtil.waitUntil("delivery", () -> newMessages(other).size() == 1);
        JsonNode sent = newMessages(other).get(0);
        assertEquals("video", sent.path("Type").asText());
        assertTrue(Arrays.equals(bytes, storage("videos/" + sent.path("Value").asText() + ".mov")));

        activity.findViewById(R.id.composerActionBarVideos).performClick();
        // Three tiles after one video; index 2 is the recent video.
        tapCell(panelGrid(3), 2); // the recent one
        TestUtil.waitUntil("resent", () -> newMessages(other).size() == 2);
        // A resend from the recent tiles uses type videop, while the first send used video.
        assertEquals("videop", newMessages(other).get(1).path("Type").asText());
        assertEquals(sent.path("Value").asText(), newMessages(other).get(1).path("Value").asText());
    }

    /**
     * The location tap must return within 2000 ms although no fix exists yet. The fix is set
     * afterwards, and the panel's send button only gets a click listener once the activity has it.
     */
    @Test
    public void sendMyLocationWithoutHoldingUpTheScreenAndShowItAsAMap() throws Exception {
        int me = member("Kit", "en"), other = member("Lou", "en");
        TestUtil.signIn(mContext, me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ConversationActivity activity = open(me, other, "Lou", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);

        long start = System.currentTimeMillis();
        activity.findViewById(R.id.composerActionBarLocation).performClick();
        // Elapsed wall time around the click is compared with 2000 ms, so a click that blocked
        // while waiting for a fix would fail here.
        assertTrue("the screen waits for no fix", System.currentTimeMillis() - start < 2000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        // The fix is set after the click, so the activity has to pick it up later.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        View send = panel().findViewById(R.id.btnSendLocation);
        // The wait is for the send button to gain a click listener, which happens only after the
        // fix is seen.
        TestUtil.waitUntil("the fix", send::hasOnClickListeners);
        send.performClick();

        TestUtil.waitUntil("delivery", () -> newMessages(other).size() == 1);
        assertEquals("locat", newMessages(other).get(0).path("Type").asText());
        // The value is latitude and longitude joined by a bar: 51.5 and -0.12 give 51.5|-0.12.
        assertEquals("51.5|-0.12", newMessages(other).get(0).path("Value").asText());
        activity.findViewById(R.id.composerActionBarText).performClick();
        // lastRow is checked for null before the cast because the list may not have laid out a row
        // yet. A non-null drawable means the map image has loaded.
        TestUtil.waitUntil("map bubble", () -> rows(list) == 1 && lastRow(list) != null
                && ((ImageView) lastRow(list).findViewById(R.id.conversation_row_item_content)).getDrawable() != null);
    }

    /**
     * A private-photos request from the other member is put on its own queue, carrying that
     * member's Udid. Tapping the request row must show the confirmation text and deliver a
     * sendprivates message from me.
     */
    @Test
    public void answerAPrivatePhotosRequestWithMyPrivatePhotos() throws Exception {
        int me = member("Max", "en"), other = member("Ned", "en");
        queue("qomessagesrequestprivates", JSON.createObjectNode().put("BoyFromId", other).put("BoyToId", me)
                .put("Udid", udid(other)).toString());
        TestUtil.waitUntil("request on the server", () -> conversation(me, other).size() == 1);
        TestUtil.signIn(mContext, me);
        ConversationActivity activity = open(me, other, "Ned", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The content view is checked as well as the row count, so the click below has a view to
        // act on.
        TestUtil.waitUntil("request row", () -> rows(list) == 1 && lastRow(list).findViewById(R.id.conversation_row_item_content) != null);

        lastRow(list).findViewById(R.id.conversation_row_item_content).performClick();
        TestUtil.waitUntil("confirmation", () -> shown(activity, mContext.getString(R.string.message_privatessent)));
        TestUtil.waitUntil("delivery", () -> newMessages(other).size() == 1);
        assertEquals("sendprivates", newMessages(other).get(0).path("Type").asText());
        assertEquals(me, newMessages(other).get(0).path("BoyFromId").asInt());
    }

    /**
     * The free counter starts at 7, and each translation adds one: the received message makes 8,
     * the first draft 9 and the next draft 10. The tap that switches back to my own words leaves
     * it at 10. The next tap then shows the dialog, keeps the draft and leaves the count at 10.
     */
    @Test
    public void translateAReceivedMessageAndMyDraftTenTimesFreeThenOnlyForSubscribers() throws Exception {
        int me = member("Oli", "en"), other = member("Pia", "es");
        queue("qomessagesinsert", message(other, me, "text", "hola"));
        TestUtil.waitUntil("message on the server", () -> conversation(me, other).size() == 1);
        TestUtil.signIn(mContext, me);
        PrimitiveDataStorage.saveInt(mContext, "kTranslateFreeCount", 7);
        ConversationActivity activity = open(me, other, "Pia", "es");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        TestUtil.waitUntil("received row", () -> rows(list) == 1 && lastRow(list).findViewById(R.id.conversation_row_item_translate_button) != null);

        lastRow(list).findViewById(R.id.conversation_row_item_translate_button).performClick();
        // The expected text is exact: the source line, a blank line, then the translation with two
        // spaces after its dash.
        TestUtil.waitUntil("received translated", () -> lastText(list).equals("(es) - hola\n\n(en) -  hello"));

        EditText box = (EditText) activity.findViewById(R.id.composerTextBox);
        View translate = activity.findViewById(R.id.composerTranslateButton);
        // The translate button is checked as visible before any draft is typed.
        assertEquals(View.VISIBLE, translate.getVisibility());
        box.setText("good");
        translate.performClick();
        TestUtil.waitUntil("draft translated", () -> box.getText().toString().equals("bueno"));
        // The send in between means the second translation is of a new draft, not a switch back of
        // the first one.
        activity.findViewById(R.id.composerSendButton).performClick();
        box.setText("good");
        translate.performClick();
        TestUtil.waitUntil("the next draft translated", () -> box.getText().toString().equals("bueno"));
        translate.performClick(); // back to my own words
        assertEquals("good", box.getText().toString());

        translate.performClick(); // the eleventh
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("good", box.getText().toString());
        assertEquals(10, PrimitiveDataStorage.getInt(mContext, "kTranslateFreeCount"));
    }

    /**
     * The photo blob is uploaded under photosmessagesuploaded/<uuid>.jpg, and the message carries
     * that uuid. There are three save taps: without a subscription a dialog shows; with one but a
     * plain file named Pictures, the aeb toast shows; once that file is removed, the saved bytes
     * match.
     */
    @Test
    public void saveAReceivedPhotoIsForSubscribers() throws Exception {
        int me = member("Quin", "en"), other = member("Rae", "en");
        String name = UUID.randomUUID().toString();
        byte[] jpeg = Files.readAllBytes(picture().toPath());
        new CloudBlockBlob(new URI(mContext.getString(R.string.settings_azure_blob_url) + "/photosmessagesuploaded/" + name + ".jpg"),
                new StorageCredentialsSharedAccessSignature(mContext.getString(R.string.settings_azure_sas)))
                .uploadFromByteArray(jpeg, 0, jpeg.length);
        queue("qomessagesinsert", message(other, me, "photo", name));
        TestUtil.waitUntil("message on the server", () -> conversation(me, other).size() == 1);
        TestUtil.signIn(mContext, me);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConversationActivity activity = open(me, other, "Rae", "en");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        TestUtil.waitUntil("photo row", () -> rows(list) == 1 && lastRow(list).findViewById(R.id.conversation_row_item_save_button) != null);
        // The expected path is Pictures/<app name>/<uuid>.jpg on external storage, the folder the
        // save must create.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + mContext.getString(R.string.app_name) + "/" + name + ".jpg");

        lastRow(list).findViewById(R.id.conversation_row_item_save_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(!saved.exists());

        PrimitiveDataStorage.saveBoolean(mContext, PrimitiveDataStorage.KEY_IS_PREMIUM, true);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.delete();
        // A one-byte file takes the place of the Pictures folder, so a folder cannot be created
        // there.
        Files.write(pictures.toPath(), new byte[1]); // no folder can be made there
        lastRow(list).findViewById(R.id.conversation_row_item_save_button).performClick();
        TestUtil.waitUntil("error shown", () -> mContext.getString(R.string.aeb).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!saved.exists());

        // Removing the file lets the third tap create the folder and write the photo.
        pictures.delete();
        lastRow(list).findViewById(R.id.conversation_row_item_save_button).performClick();
        // The wait ends only when the file length matches, so the byte comparison below reads a
        // fully written file.
        TestUtil.waitUntil("saved", () -> saved.exists() && saved.length() == jpeg.length);
        assertTrue(Arrays.equals(jpeg, Files.readAllBytes(saved.toPath())));
    }

    /**
     * The profile menu item must start ProfileActivity for the other member. The block item must
     * show the blocked text and set IsBlocked on the server.
     */
    @Test
    public void blockTheMemberAndViewTheirProfileFromTheMenu() throws Exception {
        int me = member("Sam", "en"), other = member("Tia", "en");
        TestUtil.signIn(mContext, me);
        ConversationActivity activity = open(me, other, "Tia", "en");

        shadowOf(activity).clickMenuItem(R.id.menu_viewprofile);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent uses the key ThatBoyId with a capital T, unlike the thatBoyId extra
        // that open() passes in.
        assertEquals(other, profile.getIntExtra("ThatBoyId", 0));

        shadowOf(activity).clickMenuItem(R.id.menu_block);
        TestUtil.waitUntil("blocked shown", () -> shown(activity, mContext.getString(R.string.toast_blocked)));
        // Reads the server's relation between the two members to confirm the block was stored, not
        // only shown.
        assertTrue(ChatsTest.server("GetBoyInRelationToOtherBoy", me, "thatBoyId=" + other).path("IsBlocked").asBoolean());
    }

    // ---------------------------------------------------------------- steps

    private ConversationActivity open(int me, int other, String username, String language) {
        // The keys match what the tests read back; the photo filename is passed as an empty
        // string.
        Intent intent = new Intent(mContext, ConversationActivity.class)
                .putExtra("thisBoyId", me).putExtra("thatBoyId", other).putExtra("usernameThatBoy", username)
                .putExtra("photoFilenameThatBoy", "").putExtra("languageThatBoy", language);
        // setup() takes the activity through create, start and resume before the tests touch its
        // views.
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private static void send(ConversationActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.composerTextBox)).setText(text);
        activity.findViewById(R.id.composerSendButton).performClick();
    }

    private static int rows(ListView list) {
        // getCount includes header views, such as an ad header when not premium, so they are
        // subtracted to count message rows only.
        return list.getCount() - list.getHeaderViewsCount();
    }

    private static View lastRow(ListView list) {
        // This is the last child currently laid out, not the last adapter item, and it is null
        // when nothing is laid out yet.
        return list.getChildAt(list.getChildCount() - 1);
    }

    private static String lastText(ListView list) {
        // The cast holds only for text rows; photo and map rows use an ImageView here.
        return ((TextView) lastRow(list).findViewById(R.id.conversation_row_item_content)).getText().toString();
    }

    private static String lastDate(ListView list) {
        // Returns "" when there is no row or no date view, so wait conditions can call endsWith or
        // equals before the list has drawn anything.
        View date = lastRow(list) == null ? null : lastRow(list).findViewById(R.id.conversation_row_item_date_sent);
        return date == null ? "" : ((TextView) date).getText().toString();
    }

    /** The composer panel shown last (photos, videos or location). */
    private static View panel() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Waits until the grid reports the expected number of tiles, because the tiles appear after
     * the panel opens.
     */
    private static GridView panelGrid(int tiles) {
        GridView grid = (GridView) panel().findViewById(R.id.gridview);
        TestUtil.waitUntil(tiles + " tiles", () -> grid.getCount() == tiles);
        return grid;
    }

    private static void tapCell(GridView grid, int i) {
        // Idling the main looper first lets the grid lay out its children. A cell that is still
        // not laid out is built from the adapter instead.
        shadowOf(Looper.getMainLooper()).idle();
        View cell = grid.getChildAt(i) != null ? grid.getChildAt(i) : grid.getAdapter().getView(i, null, grid);
        cell.findViewById(R.id.recently_sent_photos_item_image).performClick();
    }

    /** Answers the picker the app opened with a file, then confirms the send. */
    private static void pick(ConversationActivity activity, String action, File file) throws Exception {
        // Takes the activity's started-for-result intent and checks its action before sending back
        // the file's URI as the result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        StartTest.waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private File picture() throws Exception {
        // A 320 by 240 blue bitmap is saved as a JPEG at quality 90. The name takes the next
        // sLocalUid value, so each call makes a new cache file.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(mContext.getCacheDir(), "picked" + sLocalUid++ + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Searches the activity's view tree breadth first for a visible TextView with exactly this
     * text. It only looks in this activity's window, so the text has to be shown there.
     */
    private static boolean shown(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
                return true;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return false;
    }

    /**
     * Reads a blob from the local storage endpoint on port 8080. Checked exceptions are wrapped so
     * the call can sit inside assertions and lambdas.
     */
    private static byte[] storage(String path) {
        try {
            return new URL("http://localhost:8080/storage/" + path).openStream().readAllBytes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- the other side, through the server

    /** A new member made through the accounts service, as the app's create does. */
    private static int member(String username, String language) throws Exception {
        // Posts a JSON body to CreateBoySecure with the udid test-<username> and returns the new
        // uid from Value.Uid in the reply.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVICES + "AccountsGetPutService.svc/CreateBoySecure?udid=test-"
                + username).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"Username\":\"" + username + "\",\"Language\":\"" + language + "\",\"Uid\":-1}").getBytes(StandardCharsets.UTF_8));
        }
        return JSON.readTree(c.getInputStream()).path("Value").path("Uid").asInt();
    }

    /**
     * Builds an insert payload for the queue. LocalUid takes the next counter value, and Udid is
     * the sender's as the server reports it.
     */
    private static String message(int from, int to, String type, String value) throws Exception {
        return JSON.createObjectNode().put("LocalUid", sLocalUid++).put("BoyFromId", from).put("BoyToId", to).put("Type", type)
                .put("Value", value).put("Udid", StandIns.server().udid(from)).toString();
    }

    /**
     * Adds the JSON as one message to the named queue under the app's queue URL, authorised with
     * the app's shared access signature.
     */
    private void queue(String name, String json) throws Exception {
        new CloudQueue(new URI(mContext.getString(R.string.settings_azure_queue_url) + "/" + name),
                new StorageCredentialsSharedAccessSignature(mContext.getString(R.string.settings_azure_sas)))
                .addMessage(new CloudQueueMessage(json));
    }

    /** Everything sent to a member since the epoch, as GetNewMessages gives it to that member's app. */
    private static List<JsonNode> newMessages(int uid) {
        List<JsonNode> list = new ArrayList<>();
        // Only messages addressed to this member are kept, so the counts in the tests grow by one
        // per delivered message.
        ChatsTest.server("GetNewMessagesElevatedv20161104", uid, "dtLastCheckedForNewMessagesMs=621355968000000000").forEach(m -> {
                    if (m.path("BoyToId").asInt() == uid) {
                        list.add(m);
                    }
                });
        return list;
    }

    private static List<JsonNode> conversation(int me, int other) {
        List<JsonNode> list = new ArrayList<>();
        // Returns the server's conversation between the two members as a list; the tests use it
        // for counts, Uids and read flags.
        ChatsTest.server("GetConversationElevatedv20161104", me, "thatBoyId=" + other + "&afterTime=0&howMany=0").forEach(list::add);
        return list;
    }

    /**
     * Wraps checked exceptions so the call can be used inside a chained builder expression.
     */
    private static String udid(int uid) {
        try {
            return StandIns.server().udid(uid);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
