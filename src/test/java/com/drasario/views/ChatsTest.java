/*
 * Robolectric tests drive the chats inbox screen and its controller against a local server made
 * fresh for each test, seeding members and messages through it, then checking rows, clicks,
 * deletion, sharing, reload decisions and paging. Screens are opened through open, which records
 * their controllers so close can tear them down after each test. A listener registered on the
 * shared web request queue in standIns records the inbox's next-page requests into mPages, which
 * the paging checks read. Static helpers sign a member in, wait for a list to reach a row count,
 * and query the server's message methods directly to confirm server-side state.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.RequestQueue;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.controllers.ChatsController;
import com.drasario.models.ChatsModel;
import com.drasario.models.Message;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.singletons.WebServiceSingleton;
import com.drasario.utils.RoundedAvatarDrawable;
import com.drasario.stubs.StandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    private StandInServer mServer;
    private Context mContext;
    /**
     * Every controller started by open, torn down by close in the order the screens were opened.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    /** The inbox's next-page requests (afterTime other than 0), as they finish. */
    private final List<String> mPages = new ArrayList<>();
    /**
     * Counts a URL only if it contains GetChatsElevated and its afterTime parameter is not exactly
     * 0: "?afterTime=0&howMany=50" is skipped, while "&afterTime=10" is counted because the 0 must
     * be followed by & or the end of the URL.
     */
    private final RequestQueue.RequestFinishedListener<Object> mPageCounter = r -> {
        if (r.getUrl().contains("GetChatsElevated") && !r.getUrl().matches(".*[?&]afterTime=0(&.*)?")) {
            mPages.add(r.getUrl());
        }
    };

    @Before
    public void standIns() throws Exception {
        // Each test gets a new server, so members and messages seeded here do not carry over
        // between tests.
        mServer = StandIns.server();
        mContext = RuntimeEnvironment.getApplication();
        // Registered before any screen opens, so the first next-page request cannot finish unseen.
        WebServiceSingleton.getInstance(mContext).getRequestQueue().addRequestFinishedListener(mPageCounter);
    }

    /** Closes the screens, so they stop listening to the shared messages singleton. */
    @After
    public void close() {
        // The request queue outlives this test instance, so without removal each finished test
        // would leave a listener behind that keeps filling its old list.
        WebServiceSingleton.getInstance(mContext).getRequestQueue().removeRequestFinishedListener(mPageCounter);
        for (ActivityController<?> screen : mOpened) {
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through creation to resumed and visible; the intent may be
        // null, as the inbox tests pass.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mOpened.add(controller);
        return controller.get();
    }

    @Test
    public void inboxListsConversationsAndOpensThem() throws Exception {
        // Bob has no colour and Cid has one; Ann writes to Cid before Bob writes to Ann, so Bob's
        // newer conversation is row 0 and Cid's is row 1.
        int ann = signInNewMember("Ann"), bob = mServer.newMember("Bob", null), cid = mServer.newMember("Cid", "#33AA55");
        mServer.message(ann, cid, "photo", "p1");
        mServer.message(bob, ann, "text", "Hi Ann");

        ChatsActivity inbox = open(ChatsActivity.class, null);
        ListView list = waitForRows(inbox, 2);

        // Passing a null convertView makes the adapter inflate a fresh row each call.
        View fromBob = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", text(fromBob, R.id.chats_row_item_username));
        assertEquals("Hi Ann", text(fromBob, R.id.chats_row_item_value));
        assertFalse(text(fromBob, R.id.chats_row_item_datetime).isEmpty());
        // Bob's row, a message Ann received, shows the orb and the primary_dark name colour; Cid's
        // row, one Ann sent, is checked below for the opposite.
        assertEquals(View.VISIBLE, fromBob.findViewById(R.id.guys_list_item_isloggedinorb).getVisibility());
        assertEquals(ContextCompat.getColor(inbox, R.color.primary_dark), textView(fromBob, R.id.chats_row_item_username).getCurrentTextColor());
        // Bob has no photo, so his row shows a letter drawable instead.
        assertTrue(((ImageView) fromBob.findViewById(R.id.chats_row_item_image_left)).getDrawable() instanceof TextDrawable);

        View toCid = list.getAdapter().getView(1, null, list);
        assertEquals("Cid", text(toCid, R.id.chats_row_item_username));
        assertEquals(inbox.getString(R.string.aag), text(toCid, R.id.chats_row_item_value));
        assertEquals(View.INVISIBLE, toCid.findViewById(R.id.guys_list_item_isloggedinorb).getVisibility());
        assertEquals(ContextCompat.getColor(inbox, R.color.list_item_read_text), textView(toCid, R.id.chats_row_item_username).getCurrentTextColor());
        ImageView cidsPhoto = (ImageView) toCid.findViewById(R.id.chats_row_item_image_left);
        // Cid's photo loads asynchronously, so this polls until the rounded avatar replaces the
        // placeholder.
        TestUtil.waitUntil("Cid's photo", () -> cidsPhoto.getDrawable() instanceof RoundedAvatarDrawable);

        // a row taken over by Bob before Cid's photo arrives keeps Bob's letter
        View recycled = list.getAdapter().getView(1, null, list);
        // The Cid row is reused for Bob while Cid's photo may still be loading; a fresh Cid row is
        // then requested so a photo load completes, and the recycled view must still show Bob's
        // letter afterwards.
        list.getAdapter().getView(0, recycled, list);
        ImageView again = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.chats_row_item_image_left);
        TestUtil.waitUntil("Cid's photo again", () -> again.getDrawable() instanceof RoundedAvatarDrawable);
        assertTrue(((ImageView) recycled.findViewById(R.id.chats_row_item_image_left)).getDrawable() instanceof TextDrawable);

        // A row click starts the conversation screen with the signed-in member as thisBoyId and
        // the other member as thatBoyId.
        list.performItemClick(fromBob, 0, 0);
        Intent conversation = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(ann, conversation.getIntExtra("thisBoyId", 0));
        assertEquals(bob, conversation.getIntExtra("thatBoyId", 0));

        // Clicking the avatar rather than the row opens that member's profile.
        toCid.findViewById(R.id.chats_row_item_image_left).performClick();
        Intent profile = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(cid, profile.getIntExtra("ThatBoyId", 0));
    }

    @Test
    public void deletesSelectedConversations() throws Exception {
        // Dan writes last, so the rows run Dan, Cid, Bob, with Bob's conversation at position 2.
        int ann = signInNewMember("Ann"), bob = mServer.newMember("Bob", null), cid = mServer.newMember("Cid", null), dan = mServer.newMember("Dan", null);
        mServer.message(bob, ann, "text", "one");
        mServer.message(ann, cid, "text", "two");
        mServer.message(dan, ann, "text", "three");
        Message opened = new Message();
        opened.setValue("one");
        // Bob's conversation is put in the local cache so the test can check that deleting it also
        // empties the cache.
        MessagesSingleton.getInstance().cache_saveConversation(bob, new ArrayList<>(List.of(opened)), new Date());

        ChatsActivity inbox = open(ChatsActivity.class, null);
        ListView list = waitForRows(inbox, 3);
        waitForTheNextPage(list); // the (empty) next page lands before anything is selected
        // A long click on Bob's row starts selection and a plain click on Cid's row adds to it, so
        // deleting leaves only Dan.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        list.performItemClick(null, 1, 1);
        inbox.findViewById(R.id.menu_delete).performClick();

        // The latest dialog is the deletion progress; its closing marks the local delete as done.
        Dialog deleting = ShadowDialog.getLatestDialog();
        TestUtil.waitUntil("deleted", () -> !deleting.isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(dan, ((Message) list.getAdapter().getItem(0)).getBoyFromId());
        assertTrue(MessagesSingleton.getInstance().cache_getConversation(bob).isEmpty());
        // The server delete finishes separately; Bob still has his single chat afterwards, so
        // deletion only affects Ann's side.
        TestUtil.waitUntil("deleted on the server", () -> chatsOnServer(ann).size() == 1);
        assertEquals(dan, chatsOnServer(ann).get(0).path("BoyFromId").asInt());
        assertEquals(1, chatsOnServer(bob).size());
    }

    @Test
    public void sharedImagesAreSentToThePickedChat() throws Exception {
        int ann = signInNewMember("Ann"), bob = mServer.newMember("Bob", null);
        mServer.message(bob, ann, "text", "Send me the pictures");
        // Two 64 by 48 JPEGs are written into the app's cache directory and shared as file Uris,
        // as another app's send-multiple would.
        ArrayList<Uri> images = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File f = new File(mContext.getCacheDir(), "shared" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            images.add(Uri.fromFile(f));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);

        ChatsActivity inbox = open(ChatsActivity.class, share);
        ListView list = waitForRows(inbox, 1);
        // Picking a chat forwards the shared Uris unchanged under the sharedImages extra.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(images, open.getParcelableArrayListExtra("sharedImages"));

        // Opening the conversation with that intent shows a confirmation; the positive button
        // starts the uploads.
        open(ConversationActivity.class, open);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.are_you_sure_share_photos), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        TestUtil.waitUntil("two photos on the server", () -> photos(ann, bob).size() == 2);
        for (String photo : photos(ann, bob)) {
            // Each photo message's Value names a file in the server's photo storage; a 200
            // response shows that upload was stored.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/storage/photos/" + photo + ".jpg").openConnection();
            assertEquals(200, c.getResponseCode());
        }
    }

    @Test
    public void reloadsLiveOnlyAfterNewActivityAndMarksWhoIsOnline() throws Exception {
        int ann = signInNewMember("Ann"), bob = mServer.newMember("Bob", null), cid = mServer.newMember("Cid", null);
        mServer.message(ann, cid, "text", "Yo");
        mServer.message(bob, ann, "text", "Hi");
        // The controller is tested without a screen; its replies reach a main-looper handler that
        // records each message's what and obj.
        ChatsModel model = new ChatsModel();
        ChatsController controller = new ChatsController(model, mContext);
        List<Object[]> replies = new ArrayList<>();
        controller.addOutboxHandler(new Handler(Looper.getMainLooper(), msg -> replies.add(new Object[]{msg.what, msg.obj})));

        // With an empty model the first load answers with both live conversations.
        ArrayList<Message> live = load(controller, replies, ChatsController.MESSAGE_LOAD_CHATS_DONE);
        assertEquals(2, live.size());
        model.setConversationHeaders(live);

        // activity within 10 s of the last load: live again
        load(controller, replies, ChatsController.MESSAGE_LOAD_CHATS_DONE);

        // loaded well after the latest activity: the cache stands, only who is online is asked
        Date latest = MessagesSingleton.getInstance().server_getDateChatsLatestActivity();
        // Saving the cache 11 s past the server's latest activity puts it outside the 10 s window,
        // so the controller keeps the cache and only asks who is online.
        MessagesSingleton.getInstance().cache_saveConversationHeaders(live, new Date(latest.getTime() + 11000));
        model.setConversationHeaders(MessagesSingleton.getInstance().cache_getConversationHeaders());
        ArrayList<Message> online = load(controller, replies, ChatsController.MESSAGE_GET_IS_ONLINE_BATCH_DONE);
        // replies is cleared by each load, so this checks that only the third load sent no chats
        // reply.
        assertFalse(replies.stream().anyMatch(r -> (int) r[0] == ChatsController.MESSAGE_LOAD_CHATS_DONE));
        // Bob's conversation is the newer one and comes first, marked online; Cid's second header
        // is not.
        assertEquals(bob, online.get(0).getBoyFromId());
        assertTrue(online.get(0).getIsOnline());
        assertFalse(online.get(1).getIsOnline());

        // the same member twice among the first cached headers: live again
        ArrayList<Message> twice = new ArrayList<>(live);
        // Repeating the first header makes a duplicate member, which forces a live load despite
        // the later cache date.
        twice.add(live.get(0));
        MessagesSingleton.getInstance().cache_saveConversationHeaders(twice, new Date(latest.getTime() + 11000));
        load(controller, replies, ChatsController.MESSAGE_LOAD_CHATS_DONE);
        controller.dispose();
    }

    @Test
    public void pagingStopsAtTheEnd() throws Exception {
        int ann = signInNewMember("Ann");
        mServer.message(mServer.newMember("Bob", null), ann, "text", "Hi");
        ChatsActivity inbox = open(ChatsActivity.class, null);
        ListView list = waitForRows(inbox, 1);
        waitForTheNextPage(list);
        Thread.sleep(2100); // the scroll listener asks at most every 2 s
        // After the 2 s pause a relayout could ask for another page; waiting a further second and
        // idling the main looper would deliver any such reply, yet still one page and one row must
        // remain.
        layout(list);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mPages.size());
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Lays the list out until its scroll listener's request for the next page has come back and is shown. */
    private void waitForTheNextPage(ListView list) {
        // Each poll lays the list out again, giving the scroll listener a chance to ask for the
        // next page until one has finished.
        TestUtil.waitUntil("the next page", () -> {
            layout(list);
            return mPages.size() == 1;
        });
        // Runs any posted work so the finished page's rows are shown before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- shared with NotificationsTest

    static int signInNewMember(String name) throws Exception {
        int uid = StandIns.server().newMember(name, null);
        // Signs the app in as the new member, so later screens and requests act as them.
        TestUtil.signIn(RuntimeEnvironment.getApplication(), uid);
        return uid;
    }

    static ListView waitForRows(Activity inbox, int rows) {
        ListView list = inbox.findViewById(R.id.listview);
        // Waits for the exact count, so a list that overshoots never satisfies it.
        TestUtil.waitUntil(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    /** The Value of a messages service call, asked as the given member. */
    static JsonNode server(String method, int uid, String query) {
        try {
            // Asks as the member using the udid the server issued to them, and returns only the
            // Value node; checked failures become RuntimeException so callers inside waitUntil
            // lambdas need no catch.
            return new ObjectMapper().readTree(new URL("http://localhost:8443/x/" + method + "?thisBoyId=" + uid
                    + "&udid=" + StandIns.server().udid(uid) + "&" + query)).path("Value");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JsonNode chatsOnServer(int uid) {
        // The first page from time 0, up to 50 conversation headers.
        return server("GetChatsElevatedv20161104", uid, "afterTime=0&howMany=50");
    }

    private static List<String> photos(int from, int to) {
        List<String> photos = new ArrayList<>();
        for (JsonNode m : server("GetConversationElevatedv20161104", from, "thatBoyId=" + to + "&afterTime=0&howMany=100")) {
            // Keeps only photo messages that from sent; each Value is the stored photo's name.
            if (m.path("BoyFromId").asInt() == from && m.path("Type").asText().equals("photo")) {
                photos.add(m.path("Value").asText());
            }
        }
        return photos;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Message> load(ChatsController controller, List<Object[]> replies, int expected) {
        // Clearing first keeps a reply from an earlier load from satisfying this wait.
        replies.clear();
        controller.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, false);
        TestUtil.waitUntil("reply " + expected, () -> replies.stream().anyMatch(r -> (int) r[0] == expected));
        // Returns the obj of the first reply with the expected what, which the controller sends as
        // the list of headers.
        return (ArrayList<Message>) replies.stream().filter(r -> (int) r[0] == expected).findFirst().get()[1];
    }

    private static void layout(ListView list) {
        list.requestLayout();
        // Measuring with an exact 480 by 800 size gives the list room to lay out rows, which is
        // what drives its scroll listener here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static TextView textView(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * Reads a row's text as a plain String for comparison.
     */
    private static String text(View row, int id) {
        return textView(row, id).getText().toString();
    }
}
