/*
 * Checks the support screen's links, the banner shown to a member without premium, the banned and
 * closed notices, and deep links into HandleURLActivity. setUp turns off the lock screen and the
 * banned check and stores the current time as the last subscription check. loggedInOnThisDevice
 * turns the banned check back on once a device token is stored, so the check runs when the next
 * MainActivity starts. Started intents are read with started(), which idles the main looper first,
 * or with waitForStart, which polls until an intent for a given screen appears. LockTest.start
 * opens MainActivity and LockTest.clickBox presses the custom button boxes.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.PrimitiveDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private Context mContext;

    @Before
    public void standIns() throws Exception {
        StandIns.server();
        mContext = RuntimeEnvironment.getApplication();
        // Both flags are static; clearing them keeps the lock screen and the banned check out of
        // tests that do not set them up.
        WapoApplication.gShouldPossiblyShowLockedScreen = false;
        WapoApplication.gShouldCheckIsBanned = false;
        // Stores now, in milliseconds as a string, as the time the subscription status was last
        // checked.
        PrimitiveDataStorage.saveString(mContext, "kDtCheckedSubscriptionStatus", String.valueOf(new Date().getTime()));
    }

    private static String body(View box) {
        // The custom text box keeps its body TextView in mTvBody; the cast fails for any other
        // view type.
        return ((TextBoxCustom) box).mTvBody.getText().toString();
    }

    private static Intent started(Activity activity) {
        // Idles first, so an activity start posted by a click has run before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A device the member logged in on: its token (with the install's own id) is registered. */
    private void loggedInOnThisDevice(int uid) throws Exception {
        TestUtil.signIn(mContext, uid);
        MessagesSingleton.getInstance().updateDeviceToken();
        // The banned check is enabled only after the token is stored, so the check runs with a
        // registered device.
        TestUtil.waitUntil("device token registered", () -> PrimitiveDataStorage.getString(mContext, "kFcmDeviceToken").length() > 0);
        WapoApplication.gShouldCheckIsBanned = true;
    }

    private Intent waitForStart(final Activity activity, final Class<?> screen) {
        // A one-element array because the lambda cannot assign a local. Each poll takes the next
        // started intent, so intents for other screens are consumed and dropped while waiting.
        final Intent[] found = new Intent[1];
        TestUtil.waitUntil(screen.getSimpleName(), () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void supportOffersFaqEmailLiveChatAndTheStatusTweet() throws Exception {
        TestUtil.signIn(mContext, 15800001);
        PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);
        MainActivity main = LockTest.start(mContext, MainActivity.MENU_ITEM_INDEX_LOCK_THE_APP).get();
        TestUtil.openDrawerItem(main, R.string.support);
        final View screen = main.findViewById(R.id.content_frame);
        // The support text must include the member id through the contact_us_for_support format
        // string.
        assertEquals(main.getString(R.string.contact_us_for_support, 15800001), body(screen.findViewById(R.id.tbc_having_trouble)));

        final ViewGroup tweet = (ViewGroup) screen.findViewById(R.id.holder_system_health_tweet);
        // Both boxes become visible after the screen is shown, so they are polled.
        TestUtil.waitUntil("tweet and live chat", () -> tweet.getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.bwibc_facebook_chat).getVisibility() == View.VISIBLE);
        // The tweet text is the second child of the holder's first child.
        TextView tweetText = (TextView) ((ViewGroup) tweet.getChildAt(0)).getChildAt(1);
        assertEquals("All systems are running normally.", tweetText.getText().toString());

        // Clears the starts made while opening the screen, so started() returns the FAQ link's
        // intent.
        shadowOf(main).clearNextStartedActivities();
        LockTest.clickBox(screen, R.id.bwibc_faq);
        String faq = started(main).getDataString();
        assertTrue(faq, faq.startsWith("https://"));
        // The FAQ link carries the install's UDID and the member id as query parameters, and the
        // page fetched from it must hold FAQ text.
        assertTrue(faq, faq.endsWith("/faq/wapo_faq.aspx?iPhoneIdentifier=" + WapoApplication.getAccountUdid(mContext) + "&boyId=15800001"));
        try (InputStream in = new URL(faq).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("How do I make a photo private?"));
        }

        LockTest.clickBox(screen, R.id.bwibc_send_email);
        Intent mail = started(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:help@mail.example"));

        LockTest.clickBox(screen, R.id.bwibc_facebook_chat);
        try (InputStream in = new URL(started(main).getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Live chat"));
        }
    }

    @Test
    public void anUnpaidMemberSeesTheBannerThere() throws Exception {
        TestUtil.signIn(mContext, 15800001);
        MainActivity main = LockTest.start(mContext, MainActivity.MENU_ITEM_INDEX_LOCK_THE_APP).get();
        TestUtil.openDrawerItem(main, R.string.support);
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.content_frame).findViewById(R.id.adviewholder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner holder must contain the very view returned by getMoPubViewSingleton, compared
        // by identity.
        assertSame(WapoApplication.getMoPubViewSingleton(), banner.getChildAt(0));
    }

    @Test
    public void bannedAccountIsSentToTheBannedNotice() throws Exception {
        loggedInOnThisDevice(15800006);
        MainActivity main = LockTest.start(mContext, MainActivity.MENU_ITEM_INDEX_LOCK_THE_APP).get();
        Intent banned = waitForStart(main, BannedActivity.class);
        // MainActivity finishes itself when it sends the member to the banned notice.
        assertTrue(main.isFinishing());

        BannedActivity notice = Robolectric.buildActivity(BannedActivity.class, banned).setup().get();
        assertEquals("15800006", body(notice.findViewById(R.id.tbcBannedAccountId)));
        // The notice shows the legacy UDID; the email it starts must carry the hashtags and the id
        // once the URI is decoded.
        assertEquals(WapoApplication.getAccountUdidLegacy(mContext), body(notice.findViewById(R.id.tbcBannedUdid)));
        ((ButtonWithImageBoxCustom) notice.findViewById(R.id.bwibc_send_email)).getButton().performClick();
        Intent mail = started(notice);
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:banned@support.example"));
        assertTrue(mail.getDataString(), Uri.decode(mail.getDataString()).contains("#banned #android #id:15800006"));
    }

    @Test
    public void closedNoticeOffersItsButtonsAndWaitsAfterBack() throws Exception {
        loggedInOnThisDevice(15800007);
        MainActivity main = LockTest.start(mContext, MainActivity.MENU_ITEM_INDEX_LOCK_THE_APP).get();
        Intent closed = waitForStart(main, ClosedActivity.class);

        final ClosedActivity notice = Robolectric.buildActivity(ClosedActivity.class, closed).setup().get();
        final LinearLayout content = (LinearLayout) notice.findViewById(R.id.ll_content_holder);
        // The four children appear after the notice loads, hence the wait on the count: body text,
        // then the download, transfer and uninstall buttons, in that order.
        TestUtil.waitUntil("closed notice", () -> content.getChildCount() == 4);
        assertEquals("We have moved", ((Toolbar) notice.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("This app is being replaced by a new version. Download it to keep your profile and chats.", body(content.getChildAt(0)));
        assertEquals("Download the new app", ((ButtonWithImageBoxCustom) content.getChildAt(1)).getTitle().getText().toString());

        ((ButtonWithImageBoxCustom) content.getChildAt(1)).getButton().performClick();
        assertEquals("http://localhost:8080/apps/download.aspx", started(notice).getDataString());

        // transfer: the new app is not installed, so the fallback is offered
        ((ButtonWithImageBoxCustom) content.getChildAt(2)).getButton().performClick();
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install the new app first.", shadowOf(fallback).getMessage().toString());
        // The fallback dialog's positive button leads to the same download page as the first
        // button.
        fallback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://localhost:8080/apps/download.aspx", started(notice).getDataString());

        ((ButtonWithImageBoxCustom) content.getChildAt(3)).getButton().performClick();
        Intent uninstall = started(notice);
        // The uninstall button asks to delete this app's own package.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + mContext.getPackageName(), uninstall.getDataString());

        // back: main again, and the notice waits its 24 hours
        notice.onBackPressed();
        assertEquals(MainActivity.class.getName(), started(notice).getComponent().getClassName());
        // kDateUntilNextShowClosedView holds a time in milliseconds; the gap to now must be over
        // 23 h (82,800,000 ms) and at most 24 h (86,400,000 ms), which allows for the time the
        // test itself took.
        long waitMs = PrimitiveDataStorage.getLong(mContext, "kDateUntilNextShowClosedView") - new Date().getTime();
        assertTrue(waitMs > 23 * 3600000L && waitMs <= 24 * 3600000L);

        WapoApplication.gShouldCheckIsBanned = true;
        MainActivity again = LockTest.start(mContext, MainActivity.MENU_ITEM_INDEX_LOCK_THE_APP).get();
        // The flag clears once the check has run; five short rounds of sleeping and idling then
        // let any start it posts happen, and MainActivity must still be open because the waiting
        // time has not passed.
        TestUtil.waitUntil("closed checked again", () -> !WapoApplication.gShouldCheckIsBanned);
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(again.isFinishing());
    }

    @Test
    public void deepLinksOpenTheLinkScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wapasa://?v=15800001|42"));
        // Resolving through the package manager checks that the manifest routes the wapasa scheme
        // to HandleURLActivity.
        assertEquals(HandleURLActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        HandleURLActivity opened = Robolectric.buildActivity(HandleURLActivity.class, link).setup().get();
        assertFalse(opened.isFinishing());
        // A link whose v value has two parts separated by a bar is recognised, so nothing is
        // logged.
        assertNull(find(ShadowLog.getLogs(), "Url not recognised"));

        // a link without the conversation part is not one it knows, and the screen stays open
        HandleURLActivity odd = Robolectric.buildActivity(HandleURLActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("wapasa://?v=15800001"))).setup().get();
        assertFalse(odd.isFinishing());
        assertTrue(find(ShadowLog.getLogs(), "Url not recognised") != null);
        // Cleared so the next assertion sees only the third link's log entry.
        ShadowLog.clear();

        // the screen compares the action with ==: a link's action string made afresh still gets through
        String view = new String(Intent.ACTION_VIEW.toCharArray());
        Robolectric.buildActivity(HandleURLActivity.class, new Intent(view, Uri.parse("wapasa://open"))).setup();
        assertTrue(find(ShadowLog.getLogs(), "Url not recognised") != null);
    }

    private static ShadowLog.LogItem find(java.util.List<ShadowLog.LogItem> logs, String msg) {
        // Returns the first log item whose message equals msg exactly, or null when none does.
        for (ShadowLog.LogItem item : logs) {
            if (msg.equals(item.msg)) {
                return item;
            }
        }
        return null;
    }
}
