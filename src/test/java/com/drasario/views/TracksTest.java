/*
 * Robolectric tests of the tracks feature. Members leave hot, wink or drink tracks on another
 * member; a subscriber sees them counted on a toolbar badge and listed newest first, and anyone
 * else is sent to an upgrade screen. Each test seeds the StandInServer, posts tracks as the leaver
 * with leaveTrack, then signs in as the tracked member before building MainActivity. Robolectric
 * only records started services and activities, so the tests take each captured Intent and build
 * the target by hand, while waitFor advances the main looper until asynchronous lists, badges and
 * photos appear.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.adapters.GuysListAdapter;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.ProfileController;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.ProfileModel;
import com.drasario.services.GetTracksCountService;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.RoundedAvatarDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    private StandInServer server;
    private Application app;

    /**
     * Runs before each test: grants location permissions, saves a GuysModel through
     * cache_saveObject and clears the static last-load time and track count, since statics on
     * WapoApplication outlive a single test in the same process.
     */
    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new GuysModel().cache_saveObject(0);
        WapoApplication.gDtLastLoadedGuysNearest = null;
        WapoApplication.gTrackCount = 0;
    }

    @Test
    public void aSubscriberSeesWhoLeftTracksAndTheBadgeCountsThem() throws Exception {
        // Three members a hundredth of a degree of longitude apart; me is the one the tracks are
        // left on.
        int me = server.addMember("Tracked", 30, "Versatile", -50.0, -150.0, true);
        int hot = server.addMember("Hotter", 30, "Active", -50.0, -150.01, true);
        int wink = server.addMember("Winker", 30, "Active", -50.0, -150.02, true);
        // Order matters: the wink is left after the hot track, so it is the newer one and is
        // expected first in the list.
        leaveTrack(hot, me, ProfileController.TRACK_HOT);
        leaveTrack(wink, me, ProfileController.TRACK_WINK);
        // leaveTrack leaves the session signed in as the leaver, so the tracked member signs in
        // again before any screen is built.
        signInAt(me, -50.0, -150.0);
        // Both the server subscription and the local premium flag are set, so the badge opens the
        // tracks list rather than the upgrade screen.
        server.setSubscription(me, "monthly");
        PrimitiveDataStorage.saveBoolean(app, PrimitiveDataStorage.KEY_IS_PREMIUM, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuysTest.waitForLoad(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // The service MainActivity starts for the tracks count is only recorded, so its intent is
        // taken here and run by hand.
        Intent poll = shadowOf(app).getNextStartedService();
        assertEquals(GetTracksCountService.class.getName(), poll.getComponent().getClassName());
        Robolectric.buildIntentService(GetTracksCountService.class, poll).create().startCommand(0, 1);
        waitFor("the tracks badge", () -> "2".equals(tracksCount(main)));

        tracksBadge(main).findViewById(R.id.actionbar_notifcation_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TracksActivity.class.getName(), open.getComponent().getClassName());
        TracksActivity tracks = Robolectric.buildActivity(TracksActivity.class, open).setup().get();
        assertEquals("Tracks", tracks.getSupportActionBar().getTitle());
        ListView list = (ListView) tracks.findViewById(R.id.listview);
        waitFor("the tracks", () -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Winker " + app.getString(R.string.tracks_wink), "Hotter " + app.getString(R.string.tracks_hot)), rows(list));
        waitFor("the badge reset", () -> tracksCount(main) == null);
        assertEquals(0, WapoApplication.gTrackCount);

        // Row 0 is the wink, the newest; tapping it starts the profile with the Guy as a
        // parcelable extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Guy winker = shadowOf(app).getNextStartedActivity().getParcelableExtra("Guy");
        assertEquals(wink, winker.getUid());
        // parcelled on its way to the profile screen, the member keeps the track left
        Parcel parcel = Parcel.obtain();
        winker.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Guy parcelled = Guy.CREATOR.createFromParcel(parcel);
        assertEquals("wink", parcelled.getTrack());
        assertEquals(winker.getDtTrackLeft(), parcelled.getDtTrackLeft());
        // Tapping the avatar of row 1, the hot track, starts an activity that carries the member's
        // id as ThatBoyId.
        list.getAdapter().getView(1, null, list).findViewById(R.id.guys_list_item_image_left).performClick();
        assertEquals(hot, shadowOf(app).getNextStartedActivity().getIntExtra("ThatBoyId", 0));

        int drink = server.addMember("Drinker", 30, "Active", -50.0, -150.03, true);
        leaveTrack(drink, me, ProfileController.TRACK_DRINK);
        // leaveTrack signed in as the drinker, so the tracked member signs back in before the
        // pull-to-refresh reloads the list.
        TestUtil.signIn(app, me);
        GuysTest.pull(tracks.findViewById(R.id.ptr_layout));
        waitFor("the refreshed tracks", () -> list.getAdapter().getCount() == 3);
        assertEquals("Drinker " + app.getString(R.string.tracks_drink), rows(list).get(0));
    }

    @Test
    public void othersAreOfferedTheUpgradeInsteadOfTheirTracks() throws Exception {
        signInAt(server.addMember("Curious", 30, "Versatile", -51.0, -150.0, true), -51.0, -150.0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuysTest.waitForLoad(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        tracksBadge(main).findViewById(R.id.actionbar_notifcation_button).performClick();

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RestrictedFeatureActivity.class.getName(), open.getComponent().getClassName());
        RestrictedFeatureActivity upsell = Robolectric.buildActivity(RestrictedFeatureActivity.class, open).setup().get();
        TextBoxCustom message = (TextBoxCustom) upsell.findViewById(R.id.tbc_upgrade_message);
        // An indexOf of -1 would mean the premium-feature text is not part of the message body.
        assertNotEquals(-1, message.mTvBody.getText().toString().indexOf(app.getString(R.string.tracks_is_a_premium_feature_that_lets_you_see_who_)));
        ((ButtonWithImageBoxCustom) upsell.findViewById(R.id.bwibc_upgrade_now)).getButton().performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnMember() throws Exception {
        int pictured = server.newMember("Pictured", "#3366CC");
        GuysModel model = new GuysModel();
        model.setGuys(new ArrayList<>(List.of(guy(pictured, "Pictured", "test" + pictured + "p1.jpg"), guy(pictured + 1, "Plain", "nophoto.jpg"))));
        GuysListAdapter adapter = new GuysListAdapter(app, R.layout.row_item_chats, model);
        ListView parent = new ListView(app);
        // Row 0's view starts its photo load, then the same view is passed back as convertView for
        // row 1, so a late photo for row 0 must not land in it.
        View recycled = adapter.getView(0, null, parent);
        adapter.getView(1, recycled, parent); // taken over before the photo arrives
        // A fresh row 0 view proves the photo does arrive, so the final check cannot pass merely
        // because nothing loaded.
        ImageView again = adapter.getView(0, null, parent).findViewById(R.id.guys_list_item_image_left);
        waitFor("the photo", () -> again.getDrawable() instanceof RoundedAvatarDrawable);
        assertTrue(((ImageView) recycled.findViewById(R.id.guys_list_item_image_left)).getDrawable() instanceof TextDrawable);
    }

    /**
     * Builds a member where only id, name and photo filename vary; age is 30 and the other fields
     * are zero, false, empty or null.
     */
    private static Guy guy(int uid, String username, String photoFilename) {
        return new Guy(uid, username, "", 30, 0, 0, 0, 0, photoFilename, true, false, false, false, "", new ArrayList<>(), null, null);
    }

    /** The leaver taps a track on the other's profile: ProfileController puts it on the track queue. */
    private void leaveTrack(int from, int to, int track) throws Exception {
        TestUtil.signIn(app, from);
        ProfileModel profile = new ProfileModel();
        profile.setGuy(new Guy(to, "", "", 0, 0, 0, 0, 0, "", true, false, false, false, "", new ArrayList<>(), null, null));
        new ProfileController(profile, app).handleMessage(ProfileController.MESSAGE_TRACK, track);
        // the server drains the queue on its own time
        TestUtil.waitUntil("the track on the server", () -> server.between(from, to).startsWith("track:"));
    }

    private void signInAt(int uid, double lat, double lon) throws Exception {
        TestUtil.signIn(app, uid);
        GuysTest.placeDevice(app, lat, lon);
    }

    private static View tracksBadge(MainActivity main) {
        // findItem gives null until the toolbar menu has been inflated, and the badge is that
        // item's action view.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_tracks_badge).getActionView();
    }

    /** The count the toolbar's tracks badge shows, or null when it is hidden. */
    private static String tracksCount(MainActivity main) {
        TextView count = (TextView) tracksBadge(main).findViewById(R.id.actionbar_notifcation_textview);
        // Visibility decides the result, so text left in a hidden badge reads as null.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /**
     * Reads each row as "username value" from a fresh view (null convertView), so recycling cannot
     * mix rows; a row whose time text is still "date" fails the test.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotEquals("date", ((TextView) row.findViewById(R.id.guys_list_item_datetime)).getText().toString());
            rows.add(((TextView) row.findViewById(R.id.guys_list_item_username)).getText() + " "
                    + ((TextView) row.findViewById(R.id.guys_list_item_value)).getText());
        }
        return rows;
    }

    /** As TestUtil.waitUntil, letting the main looper's clock run too (delayed loads, menu redraws, animations). */
    static void waitFor(String what, BooleanSupplier condition) {
        TestUtil.waitUntil(what, () -> {
            // Each poll first lets 200 ms of the main looper's fake clock pass, so messages posted
            // with a delay run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }
}
