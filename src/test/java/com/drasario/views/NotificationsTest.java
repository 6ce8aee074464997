/*
 * Exercises message notifications, the new-message check, device-token registration and the check
 * interval, using Robolectric and the server returned by StandIns.server(). Each test signs in a
 * member through ChatsTest and has mServer post messages. It then drives a check through the FCM
 * listener service, MessagesSingleton.checkForNewMessages or the scheduled service, and reads the
 * posted Notification back from the shadow NotificationManager. The class registers itself as the
 * MessagesSingleton listener before each test and removes it after, so mReceived holds only what
 * this test's checks delivered. Static timestamps on WapoApplication are cleared first because
 * they outlive a single test.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.models.Message;
import com.drasario.services.WapoFcmListenerService;
import com.drasario.services.WapoInstanceIDListenerService;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.singletons.WebServiceSingleton;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest implements MessagesSingleton.MessagesListener {
    private StandInServer mServer;
    private Context mContext;
    /**
     * Filled only by onMessagesReceived; JUnit makes a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<Message> mReceived = new ArrayList<>();

    @Before
    public void standIns() throws Exception {
        mServer = StandIns.server();
        mContext = RuntimeEnvironment.getApplication();
        // These are static fields, so they keep whatever an earlier test set unless they are
        // cleared here.
        WapoApplication.gDtLastGlobalOnResume = null;
        WapoApplication.gDtLastGlobalOnPause = null;
        WapoApplication.gDtLastUnlocked = null;
        MessagesSingleton.getInstance().setAppHasResumed();
        MessagesSingleton.getInstance().setThatBoyIdActiveConversation(-1);
        // The singleton outlives this test instance, so stopListening must remove this listener or
        // later tests would still feed this instance's mReceived.
        MessagesSingleton.getInstance().setListener(this);
    }

    @After
    public void stopListening() {
        MessagesSingleton.getInstance().removeListener(this);
    }

    @Test
    public void newMessageIsNotifiedAndOpensTheConversation() throws Exception {
        int ann = ChatsTest.signInNewMember("Ann"), bob = mServer.newMember("Bob", "#CC3333");
        mServer.message(bob, ann, "text", "Earlier");
        ActivityController<ChatsActivity> screen = Robolectric.buildActivity(ChatsActivity.class).setup();
        ListView inbox = ChatsTest.waitForRows(screen.get(), 1);
        checked(); // the check at app start

        // Posted after the time that checked() stored, so it is the only message the next check
        // should return, while "Earlier" is already in the inbox row.
        mServer.message(bob, ann, "text", "Are you around?");
        // Calls the FCM callback directly with a payload holding only type "new message"; the text
        // asserted below must therefore come from the server fetch this triggers.
        Robolectric.buildService(WapoFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("type", "new message")));
        // The notification is posted under the sender's member id, which is why the lookup uses
        // bob.
        Notification n = waitForNotification(bob);

        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you around?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound must be the app's raw blip resource, addressed as an android.resource URI
        // built from the package name and the resource id.
        assertEquals("android.resource://" + mContext.getPackageName() + "/" + R.raw.blip, n.sound.toString());
        // getSavedIntent unwraps the PendingIntent, so the test can check which screen a tap opens
        // and which two member ids it carries.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(bob, opens.getIntExtra("thatBoyId", 0));
        assertEquals(ann, opens.getIntExtra("thisBoyId", 0));

        // only what came after the last check (the .NET ticks sent) is fetched
        assertEquals(1, mReceived.size());
        assertEquals("Are you around?", mReceived.get(0).getValue());
        // Polled because the adapter updates after the listener callback; the first row must show
        // the new text while the count stays 1, so the existing conversation row is updated and no
        // second row is added.
        TestUtil.waitUntil("the inbox row", () -> "Are you around?".equals(((TextView) inbox.getAdapter()
                .getView(0, null, inbox).findViewById(R.id.chats_row_item_value)).getText().toString()));
        assertEquals(1, inbox.getAdapter().getCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void nothingIsFetchedWithoutNewActivity() throws Exception {
        int ann = ChatsTest.signInNewMember("Ann");
        mServer.message(mServer.newMember("Bob", null), ann, "text", "Hi");
        checked();
        List<String> fetches = new ArrayList<>();
        // Records each finished request whose URL contains GetNewMessages; any other request the
        // check makes is ignored.
        RequestQueue.RequestFinishedListener<Object> counter = r -> {
            if (r.getUrl().contains("GetNewMessages")) {
                fetches.add(r.getUrl());
            }
        };
        RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
        queue.addRequestFinishedListener(counter);
        try {
            MessagesSingleton.getInstance().checkForNewMessages();
            // The real one-second sleep gives the request thread time to finish a request, and
            // idling the main looper then runs the finished-request callbacks, so a fetch would be
            // counted before the assertion.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, fetches.size());
        } finally {
            // Removed in finally because the queue is shared through WebServiceSingleton;
            // otherwise the listener would keep counting during later tests.
            queue.removeRequestFinishedListener(counter);
        }
    }

    @Test
    public void lockedAppHidesTheTextAndOpensTheLauncher() throws Exception {
        int ann = ChatsTest.signInNewMember("Ann"), bob = mServer.newMember("Bob", null);
        // Turns on the app password and premium status; with both set, the notification shows a
        // fixed text in place of the message and opens MainActivity, as the assertions below
        // check.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("checkbox_use_password", true)
                .putString("edittext_password", "1234").putString("edittext_password_confirm", "1234").apply();
        PrimitiveDataStorage.saveBoolean(mContext, PrimitiveDataStorage.KEY_IS_PREMIUM, true);
        checked();
        mServer.message(bob, ann, "text", "Secret");

        // the scheduled check (job dispatcher stand-in) finds it
        WapoApplication.gDtLastGlobalOnResume = new Date();
        MessagesSingleton.getInstance().startCheckForNewMessagesService(mContext, 30);
        // Advances the main looper's clock by the 30-second interval passed just above, so the
        // scheduled check fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Notification n = waitForNotification(bob);

        assertEquals(mContext.getString(R.string.aba), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void changedDeviceTokenIsRegistered() throws Exception {
        int ann = ChatsTest.signInNewMember("Ann");
        // onTokenRefresh must store the current FirebaseInstanceId token under kFcmDeviceToken and
        // register it for the signed-in member, whom the server records with an "FCM|" prefix.
        Robolectric.buildService(WapoInstanceIDListenerService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        TestUtil.waitUntil("the token stored", () -> token.equals(PrimitiveDataStorage.getString(mContext, "kFcmDeviceToken")));
        assertEquals("FCM|" + token, mServer.deviceToken(ann));
    }

    @Test
    public void checkIntervalFollowsPauseAndResume() throws Exception {
        MessagesSingleton messages = MessagesSingleton.getInstance();
        messages.startCheckForNewMessagesService(mContext, 30);
        WapoApplication.globalOnPause(mContext, "test");
        // paused for over an hour
        Field paused = MessagesSingleton.class.getDeclaredField("mDtAppPaused");
        paused.setAccessible(true);
        paused.set(null, new Date(System.currentTimeMillis() - 61 * 60000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After one 30-second tick with the pause older than an hour, the interval must read 3600
        // seconds.
        assertEquals(3600, messages.getCheckNewMessagesEverySeconds());

        WapoApplication.globalOnResume(mContext, "test");
        // Idling a full 3600 seconds covers the pending hourly tick, after which the interval must
        // be back at 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        assertEquals(30, messages.getCheckNewMessagesEverySeconds());
    }

    /** Runs a check, as at app start, and waits until it has stored the time checked. */
    private void checked() {
        // Compares against the value read before the call, so this returns only once the check has
        // written a different time; a check that writes the same value keeps it waiting.
        long before = PrimitiveDataStorage.getLong(mContext, "kDateLastReceivedNewMessagesFromServer");
        MessagesSingleton.getInstance().checkForNewMessages();
        TestUtil.waitUntil("a check", () -> PrimitiveDataStorage.getLong(mContext, "kDateLastReceivedNewMessagesFromServer") != before);
    }

    private Notification waitForNotification(int id) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the shadow manager until a notification exists under that id, then reads it again
        // to return it.
        TestUtil.waitUntil("a notification", () -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    @Override
    public void onMessagesReceived(ArrayList<Message> messagesNew, Date dtNow) {
        // Appends every batch, so a test sees all messages delivered since its setUp, in order of
        // delivery.
        mReceived.addAll(messagesNew);
    }

    @Override
    public void onMessageSent(Message messageSent) {
    }
}
