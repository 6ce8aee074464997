/*
 * Tests the member grid shown in MainActivity and GuysActivity against the server's members and
 * the device's location. It covers nearest ordering and badges, filter preferences, paging and the
 * upgrade bubble, the cache fallback and retry screen, travel mode, the favourites and blocked
 * lists, the global grid and the messages badge. Each test places a signed-in member with
 * memberAt, adds members around that point and opens a screen. It then waits with waitForLoad and
 * reads the grid back as text through cells and names. setUp resets the cached grids and static
 * flags, which otherwise outlive one test.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.Message;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.PrimitiveDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuysTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so the app may read the last known location that
        // placeDevice sets.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A new GuysModel is written into the cache for each grid type from 0 to 5, so no grid
        // starts from members an earlier test loaded.
        for (int type = 0; type <= 5; type++) {
            new GuysModel().cache_saveObject(type);
        }
        // These are static fields on the application class, so they keep their values between
        // tests unless reset here.
        WapoApplication.gDtLastLoadedGuysNearest = null;
        WapoApplication.gPreferenceChanged = false;
    }

    @Test
    public void nearestGridShowsMembersAroundTheDeviceWithBadgesAndOpensAProfile() throws Exception {
        int me = memberAt(-44.0, -150.0);
        int fav = server.addMember("Fav", 30, "Active", -44.0, -150.01, true);
        int blocked = server.addMember("Blocked", 31, "Passive", -44.0, -150.02, true);
        server.addMember("Asleep", 32, "Versatile", -44.0, -150.015, false);
        // The boolean picks the relation: false makes a favourite and true makes a block, as the
        // expected badges show.
        server.relate(me, fav, false);
        server.relate(me, blocked, true);

        GuysFragment grid = nearest();

        List<String> cells = cells(grid);
        // At latitude 44 a longitude gap of 0.01 degrees is about 111.32 km × cos 44° × 0.01, or
        // 0.8 km, so 0.015 gives 1.2 km and 0.02 gives 1.6 km. Asleep was added with false as its
        // last argument and carries no online badge.
        assertEquals("Fav 0.8km online favourite", cells.get(0));
        assertEquals("Asleep 1.2km", cells.get(1));
        assertEquals("Blocked 1.6km online blocked", cells.get(2));

        server.addMember("Newcomer", 33, "Active", -44.0, -150.005, true);
        // The worker threads are counted before the pull, so the last wait can confirm that the
        // refresh's own thread has ended.
        long workers = workerThreads();
        pull(grid.getView().findViewById(R.id.ptr_layout));
        TestUtil.waitUntil("the refreshed grid", () -> names(grid).contains("Newcomer"));
        // Newcomer, 0.005 degrees or about 0.4 km away, is expected second: after the favourite
        // Fav and ahead of Asleep.
        assertEquals(List.of("Fav", "Newcomer", "Asleep"), names(grid).subList(0, 3));
        TestUtil.waitUntil("the refresh's thread ended", () -> workerThreads() <= workers);

        GridView view = grid.getView().findViewById(R.id.gridview);
        // performItemClick needs a real cell view, so one is built from the adapter for position
        // 0. That cell is Fav.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(fav, ((Guy) profile.getParcelableExtra("Guy")).getUid());
    }

    @Test
    public void filterScreenChangesWhatTheGridShows() throws Exception {
        memberAt(-44.5, -150.0);
        server.addMember("Young", 25, "Active", -44.5, -150.01, true);
        server.addMember("Older", 50, "Active", -44.5, -150.02, true);
        server.addMember("Offline", 26, "Passive", -44.5, -150.03, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GuysFragment grid = (GuysFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitForLoad(grid);
        assertEquals(List.of("Young", "Older", "Offline"), names(grid).subList(0, 3));

        shadowOf(main.get()).clickMenuItem(R.id.menu_filter);
        // main is paused before the filter screen starts and resumed after the filter screen
        // pauses, as leaving and coming back would do. The grid sees the changed preferences on
        // that resume.
        main.pause();
        ActivityController<FilterActivity> filter =
                Robolectric.buildActivity(FilterActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ((CheckBoxPreference) filter.get().findPreference("checkbox_offline")).setChecked(true);
        ((EditTextPreference) filter.get().findPreference("edittext_upperage")).setText("40");
        filter.pause();
        main.resume();
        // Older, aged 50, must drop out under the new upper age of 40 before the reload is
        // awaited. With the offline box checked, Offline is expected to be gone as well.
        TestUtil.waitUntil("the filtered grid", () -> !names(grid).contains("Older"));
        waitForLoad(grid);

        assertEquals("Young", names(grid).get(0));
        assertFalse(names(grid).contains("Offline"));
    }

    @Test
    public void scrollingToTheEndPagesOnForASubscriberAndShowsAnUnpaidMemberTheLoadMoreBubble() throws Exception {
        int me = memberAt(-45.0, -150.0);
        for (int i = 1; i <= 55; i++) {
            // Each member is 0.001 degrees further west than the one before, so P1 is nearest and
            // P55 farthest. All of them are aged 77.
            server.addMember("P" + i, 77, "Versatile", -45.0, -150.0 - i * 0.001, true);
        }
        // An age range of 77 to 77 keeps only the P members in the grid.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("edittext_lowerage", "77").putString("edittext_upperage", "77").commit();
        GuysFragment grid = nearest();
        List<String> page = names(grid);
        // The first page holds 50 members plus one loading cell, which cells renders as more, for
        // 51 in all.
        assertEquals(51, page.size());
        assertEquals("more", page.get(50));

        GridView view = grid.getView().findViewById(R.id.gridview);
        View bubble = grid.getView().findViewById(R.id.popup_bubble);
        // The first visible position 45 plus 6 visible cells equals the total of 51, so the scroll
        // reports that the end of the grid was reached.
        shadowOf(view).getOnScrollListener().onScroll(view, 45, 6, 51);
        TestUtil.waitUntil("the unpaid load-more", () -> names(grid).size() != 51);
        // An unpaid member gets no second page. The loading cell goes, leaving 50, and the upgrade
        // bubble shows.
        assertEquals(50, names(grid).size());
        assertEquals(View.VISIBLE, bubble.getVisibility());

        server.setSubscription(me, "monthly");
        // Both the server's subscription and the local premium flag are set, and a pull reloads
        // the first page under the new status.
        PrimitiveDataStorage.saveBoolean(app, PrimitiveDataStorage.KEY_IS_PREMIUM, true);
        pull(grid.getView().findViewById(R.id.ptr_layout));
        TestUtil.waitUntil("the first page again", () -> names(grid).size() == 51);
        shadowOf(view).getOnScrollListener().onScroll(view, 45, 6, 51);
        TestUtil.waitUntil("the second page", () -> names(grid).size() != 51);

        List<String> all = names(grid);
        // After the second page, all 55 members are listed in distance order with no loading cell,
        // and the bubble is hidden.
        assertEquals(55, all.size());
        assertEquals("P1", all.get(0));
        assertEquals("P55", all.get(54));
        assertEquals(View.GONE, bubble.getVisibility());
    }

    @Test
    public void aRecentGridIsShownFromTheCacheWhenTheServerCannotBeReachedAndAnOldOneOffersARetry() throws Exception {
        memberAt(-46.0, -150.0);
        server.addMember("Cached", 30, "Active", -46.0, -150.01, true);
        // This load is expected to cache Cached together with a fresh last-load time.
        nearest();
        String host = WapoApplication.gServerBoysNearestGet;
        try {
            // Nothing listens on port 1 of localhost, so the nearest request fails. The host is a
            // static field, and the finally block restores it for later tests even if an assertion
            // fails.
            WapoApplication.gServerBoysNearestGet = "localhost:1";
            GuysFragment again = nearest();
            // There is no condition to wait on here, so a fixed pause gives the failing request
            // time before the main looper runs its callbacks.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Cached", names(again).get(0));
            assertFalse(((SwipeRefreshLayout) again.getView().findViewById(R.id.ptr_layout)).isRefreshing());

            // Moving the last load 6 minutes into the past makes the cache old, so a new
            // MainActivity is expected to show the retry screen and not the grid.
            WapoApplication.gDtLastLoadedGuysNearest = new Date(System.currentTimeMillis() - 6 * 60000L);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View failed = main.findViewById(R.id.edit_profile_unableToLoad);
            TestUtil.waitUntil("the retry screen", () -> failed.getVisibility() == View.VISIBLE);

            // The host is restored before the retry is pressed, so the reload reaches the server.
            WapoApplication.gServerBoysNearestGet = host;
            ((ButtonWithImageBoxCustom) main.findViewById(R.id.edit_profile_unableToLoad_button)).getButton().performClick();
            GuysFragment retried = (GuysFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            TestUtil.waitUntil("the reloaded grid", () -> failed.getVisibility() == View.GONE);
            waitForLoad(retried);
            assertEquals("Cached", names(retried).get(0));
        } finally {
            WapoApplication.gServerBoysNearestGet = host;
        }
    }

    @Test
    public void withoutAnyLocationTheGridOffersTravelMode() throws Exception {
        // This member is signed in without placeDevice, and the GPS and network providers are then
        // turned off, so the app has no location to use.
        TestUtil.signIn(app, server.addMember("Lost", 30, "Versatile", -49.0, -150.0, true));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(MainActivity.class).setup();

        MaterialDialog offer = null;
        // Polls up to 250 times, 100 ms apart, for a MaterialDialog that is showing. The main
        // looper runs on each pass so the app's callbacks can post the dialog. If none appears,
        // offer stays null.
        for (int i = 0; i < 250 && offer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) {
                offer = (MaterialDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(100);
        }
        assertEquals(app.getString(R.string.alert_cantfindlocation_entertravelmode), offer.getContentView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        Intent travel = shadowOf(app).getNextStartedActivity();
        // The intent the offer starts carries gridType 5, and a GuysActivity built from it is
        // expected to host a TravelSearchFragment.
        assertEquals(5, travel.getIntExtra("gridType", 0));
        GuysActivity screen = Robolectric.buildActivity(GuysActivity.class, travel).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof TravelSearchFragment);
    }

    @Test
    public void theFloatingMenuOpensTheFavouritesAndBlockedLists() throws Exception {
        int me = memberAt(-47.0, -150.0);
        int fav = server.addMember("Liked", 30, "Active", -47.0, -150.05, true);
        int blocked = server.addMember("Pest", 30, "Active", -47.0, -150.01, true);
        server.addMember("Stranger", 30, "Active", -47.0, -150.02, true);
        server.relate(me, fav, false);
        server.relate(me, blocked, true);
        GuysFragment grid = nearest();

        // At latitude 47 a gap of 0.05 degrees is about 111.32 km × cos 47° × 0.05, or 3.8 km, and
        // 0.01 degrees is about 0.8 km. Each list holds only its one member, and Stranger appears
        // in neither.
        assertEquals(List.of("Liked 3.8km online favourite"), cells(openFromFab(grid, R.id.fab_favourites, R.string.favourites)));
        assertEquals(List.of("Pest 0.8km online blocked"), cells(openFromFab(grid, R.id.fab_blocked, R.string.blocked)));
    }

    @Test
    public void theGlobalGridIsForSubscribersAndOthersAreOfferedTheUpgrade() throws Exception {
        int me = memberAt(-48.0, -150.0);
        GuysFragment grid = nearest();
        // Without a subscription, the global button's intent opens an upsell in GuysActivity whose
        // upgrade button starts SubscriptionsActivity.
        grid.getView().findViewById(R.id.fab_global).performClick();
        Intent global = shadowOf(app).getNextStartedActivity();
        GuysActivity upsell = Robolectric.buildActivity(GuysActivity.class, global).setup().get();
        TextBoxCustom message = (TextBoxCustom) upsell.findViewById(R.id.tbc_upgrade_message);
        assertTrue(message.mTvBody.getText().toString().startsWith(app.getString(R.string.global_is_a_premium_feature_that_lets_you_see_user)));
        ((ButtonWithImageBoxCustom) upsell.findViewById(R.id.bwibc_upgrade_now)).getButton().performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.setSubscription(me, "monthly");
        PrimitiveDataStorage.saveBoolean(app, PrimitiveDataStorage.KEY_IS_PREMIUM, true);
        server.addMember("Faraway", 30, "Active", 60.0, 25.0, true);
        // The same intent is reused after subscribing. Faraway, at 60, 25, is far from the device,
        // so finding it shows the list is not limited to nearby members.
        GuysActivity subscriber = Robolectric.buildActivity(GuysActivity.class, global).setup().get();
        Fragment list = subscriber.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        waitForLoad(list);
        assertTrue(names(list).contains("Faraway"));
    }

    @Test
    public void theMessagesBadgeCountsUnreadConversationsAndOpensTheInbox() throws Exception {
        memberAt(-49.5, -150.0);
        ArrayList<Message> headers = new ArrayList<>();
        // Two of the three headers are unread, so the toolbar badge should read 2.
        for (boolean read : new boolean[]{false, true, false}) {
            Message header = new Message();
            header.setIsRead(read);
            headers.add(header);
        }
        MessagesSingleton.getInstance().cache_saveConversationHeaders(headers, new Date());
        MainActivity main = (MainActivity) nearest().getActivity();

        View badge = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_messages_badge).getActionView();
        assertEquals("2", ((TextView) badge.findViewById(R.id.actionbar_notifcation_textview)).getText().toString());
        badge.findViewById(R.id.actionbar_notifcation_button).performClick();
        assertEquals(ChatsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private Fragment openFromFab(GuysFragment grid, int fab, int title) {
        // Clicks a floating button, builds the GuysActivity it started, checks that screen's title
        // and hands back its loaded list fragment.
        grid.getView().findViewById(fab).performClick();
        GuysActivity list = Robolectric.buildActivity(GuysActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(title), list.getSupportActionBar().getTitle());
        Fragment fragment = list.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        waitForLoad(fragment);
        return fragment;
    }

    /** A pull on the list ends with the layout calling its refresh listener (its animation needs real frames). */
    static void pull(View layout) throws Exception {
        // Reflection reaches the private mListener field of the support library's
        // SwipeRefreshLayout. If that field were renamed, getDeclaredField would throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Live worker threads: each controller's own, and each load's while it runs. */
    private static long workerThreads() {
        // Threads are matched by the exact name Worker Thread, so any thread with that name
        // counts, whatever started it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Worker Thread")).count();
    }

    static List<String> names(Fragment fragment) {
        List<String> names = new ArrayList<>();
        for (String cell : cells(fragment)) {
            // Takes each cell's text up to its first space, which is the username, or more for the
            // loading cell.
            names.add(cell.split(" ")[0]);
        }
        return names;
    }

    /** A fresh member signed in on this device, whose location the device reports. */
    private int memberAt(double lat, double lon) throws Exception {
        int me = server.addMember("Me", 30, "Versatile", lat, lon, true);
        TestUtil.signIn(app, me);
        // The device is placed at the member's own coordinates, so the grid measures distances
        // from there.
        placeDevice(app, lat, lon);
        return me;
    }

    /** The device's last known location, which the app's location stand-in reads. */
    static void placeDevice(Context app, double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The location is stamped with the current time, so it is a recent fix.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Opens the app on its nearest grid (the drawer's default for a signed-in member) and waits for the load. */
    private GuysFragment nearest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuysFragment grid = (GuysFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitForLoad(grid);
        return grid;
    }

    static void waitForLoad(Fragment fragment) {
        GridView grid = fragment.getView().findViewById(R.id.gridview);
        SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.ptr_layout);
        // Ready means at least one item and no refresh spinner, so a grid that stays empty never
        // satisfies this wait.
        TestUtil.waitUntil("the grid", () -> grid.getAdapter().getCount() > 0 && !refresh.isRefreshing());
    }

    /** Each cell as shown: name, distance and the badges that are visible. */
    static List<String> cells(Fragment fragment) {
        GridView grid = fragment.getView().findViewById(R.id.gridview);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            StringBuilder s = new StringBuilder(((TextView) cell.findViewById(R.id.guys_grid_item_username)).getText());
            s.append(' ').append(((TextView) cell.findViewById(R.id.guys_grid_item_stats)).getText());
            // Badge labels are added in the order of ids, so a cell with several badges lists them
            // as online, travelling, favourite, blocked.
            String[] names = {"online", "travelling", "favourite", "blocked"};
            int[] ids = {R.id.guys_grid_item_isloggedinorb, R.id.guys_grid_item_istravelling, R.id.guys_grid_item_isfavourite,
                    R.id.guys_grid_item_isblocked};
            for (int b = 0; b < ids.length; b++) {
                if (cell.findViewById(ids[b]).getVisibility() == View.VISIBLE) {
                    s.append(' ').append(names[b]);
                }
            }
            // more is appended without a space. On the loading cell, whose expected text is just
            // more, trim removes the leading separator.
            if (cell.findViewById(R.id.loading).getVisibility() == View.VISIBLE) {
                s.append("more");
            }
            cells.add(s.toString().trim());
        }
        return cells;
    }
}
