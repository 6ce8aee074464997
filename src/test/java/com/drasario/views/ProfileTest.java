/*
 * Drives ProfileActivity and FullScreenViewActivity under Robolectric against the test server,
 * checking profile texts, outbound links, photos, the favourite and block badges, tracks,
 * private-photo requests and reports. Each test adds two members with addMemberLike, signs in as
 * mMe and opens mThem's profile through open(), which waits until the name is drawn. Actions go
 * through tap() or pickTrack(). Results are read from the relation string returned by
 * mServer.between, from view visibility, from texts located by the recursive find(), and from
 * snackbar texts recorded by snackbars(). A static on WapoApplication and the design library's
 * snackbar queue are reset before each test.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 15-21: a member's profile, their photos, favourite, block, tracks, private photos, report. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private StandInServer mServer;
    private Context mContext;
    /**
     * mMe is the signed-in viewer and mThem the profile opened; most server-side checks read
     * mServer.between(mMe, mThem).
     */
    private int mMe, mThem;

    @Before
    public void freshMembers() throws Exception {
        mServer = StandIns.server();
        mContext = RuntimeEnvironment.getApplication();
        mMe = mServer.addMemberLike(15800003);   // at Heathrow
        mThem = mServer.addMemberLike(15800001); // in London: Instagram, Twitter, 2 public photos and 1 private
        TestUtil.signIn(mContext, mMe);
        // A static that the favourite and block actions set, cleared so the assertions on it see
        // only this test's action.
        WapoApplication.gDirtyGuyFromProfileFragment = null;
        // The design library keeps one snackbar queue for the whole process. A snackbar that an
        // earlier test left in it would hold back this test's snackbars, so each test gets a new one.
        Field queue = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    @Test
    public void viewMemberShowsTheProfileAndLeavesAViewTrack() {
        ProfileActivity a = open(mThem);
        assertEquals("Online now", text(a, R.id.onlinetext));
        assertEquals("29.  Versatile.  180cm.  75kg", text(a, R.id.profile_item_stats_value));
        assertEquals("23 km away", text(a, R.id.profile_item_distance_value));
        assertEquals("1 private photo", text(a, R.id.profile_item_photos_value));
        assertEquals("Coffee first", text(a, R.id.profile_item_tagline_value));
        assertEquals("alex.ig", text(a, R.id.profile_item_instagram_value));
        assertEquals("@alex", text(a, R.id.profile_item_twitter_value));
        // Opening the profile by itself records a view track, so between() reads "track:view"
        // without any tap.
        TestUtil.waitUntil("the view track", () -> mServer.between(mMe, mThem).equals("track:view"));
        TestUtil.waitUntil("the photo", () -> ((ImageView) a.findViewById(R.id.profile_photos_button)).getDrawable() instanceof BitmapDrawable);
        // The photo must also be in AQuery's file cache under the 720 px URL built by photoUrl.
        assertTrue(new AQuery(a).getCachedFile(photoUrl("seed15800001p1.jpg")) != null);

        // The Instagram row is clicked directly, while the Twitter badge goes through tap() so its
        // animation ends before the started intent is read.
        a.findViewById(R.id.profile_item_instagram).performClick();
        assertEquals(Uri.parse("http://instagram.com/alex.ig"), shadowOf(a).getNextStartedActivity().getData());
        tap(a.findViewById(R.id.profile_view_twitter));
        assertEquals(Uri.parse("http://m.twitter.com/alex"), shadowOf(a).getNextStartedActivity().getData());

        // the other units: feet and inches with stones or pounds, and miles
        WapoApplication.setMeasurementSystem(a, 1);
        assertEquals("5' 11\" 11st 11lbs 14.3 miles away", a.heightFormatted(180) + " " + a.weightFormatted(75) + " " + a.distanceFormatted(14.2826));
        WapoApplication.setMeasurementSystem(a, 2);
        assertEquals("5' 11\" 165lbs", a.heightFormatted(180) + " " + a.weightFormatted(75));
    }

    @Test
    public void deletedMemberShowsTheNoticeAndCloses() {
        // Uses 15899999 as ThatBoyId instead of a member added in this test; the activity must
        // finish itself after a toast with the deleted-profile notice.
        Intent i = new Intent(mContext, ProfileActivity.class).putExtra("ThisBoyId", mMe).putExtra("ThatBoyId", 15899999);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        TestUtil.waitUntil("the notice", a::isFinishing);
        assertEquals(a.getString(R.string.alert_deletedhisprofile_brenda), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileNotLoadedHasNobodyToReport() {
        // The host is a static field, so it is saved and restored in finally; otherwise later
        // tests would keep using the changed path.
        String host = WapoApplication.gServerGeneralGetPut;
        WapoApplication.gServerGeneralGetPut = "localhost:8080/storage"; // answers the profile request with nothing
        try {
            ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class,
                    new Intent(mContext, ProfileActivity.class).putExtra("ThisBoyId", mMe).putExtra("ThatBoyId", mThem)).setup().get();
            // With no profile loaded, the report item must not be handled and must start no
            // activity.
            assertFalse(shadowOf(a).clickMenuItem(R.id.menu_report_abusive));
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            WapoApplication.gServerGeneralGetPut = host;
        }
    }

    @Test
    public void publicPhotosOpenFullScreenAndPageThrough() {
        ProfileActivity a = open(mThem);
        tap(a.findViewById(R.id.profile_photos_button));
        // The full-screen intent lists only the public photo file names, in order, so the private
        // photo is not among them.
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        String seed = "seed15800001p";
        assertEquals(Arrays.asList(seed + "1.jpg", seed + "2.jpg"), full.getStringArrayListExtra("photoFilenames"));

        FullScreenViewActivity f = Robolectric.buildActivity(FullScreenViewActivity.class, full).setup().get();
        ViewPager pager = f.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // shows() idles the looper on each poll, which lets the image loads finish while waiting.
        TestUtil.waitUntil("the first photo", () -> shows(pager, seed + "1.jpg"));
        // Moves the pager to its second page; shows() then picks the child whose left edge matches
        // the new scroll position.
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        TestUtil.waitUntil("the second photo", () -> shows(pager, seed + "2.jpg"));
    }

    @Test
    public void favouriteThenUnfavourite() {
        ProfileActivity a = open(mThem);
        // The two badges form a pair: the _no badge is tapped to add and the filled badge to
        // remove, and only one of them is visible at a time.
        tap(a.findViewById(R.id.profile_isfavourite_no));
        TestUtil.waitUntil("favourited", () -> a.findViewById(R.id.profile_isfavourite).getVisibility() == View.VISIBLE);
        assertTrue(shown(a, "Added to favourites."));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.profile_isfavourite_no).getVisibility());
        assertTrue(mServer.between(mMe, mThem).startsWith("favourite"));
        // The action records the changed member in the static cleared in freshMembers.
        assertEquals(mThem, WapoApplication.gDirtyGuyFromProfileFragment.getUid());

        tap(a.findViewById(R.id.profile_isfavourite));
        TestUtil.waitUntil("unfavourited", () -> a.findViewById(R.id.profile_isfavourite_no).getVisibility() == View.VISIBLE);
        assertTrue(shown(a, "Removed from favourites."));
        assertFalse(mServer.between(mMe, mThem).contains("favourite"));
    }

    @Test
    public void blockThenUnblock() {
        ProfileActivity a = open(mThem);
        tap(a.findViewById(R.id.profile_isblocked_no));
        TestUtil.waitUntil("blocked", () -> a.findViewById(R.id.profile_isblocked).getVisibility() == View.VISIBLE);
        assertTrue(shown(a, "Blocked."));
        assertTrue(mServer.between(mMe, mThem).startsWith("blocked"));
        assertEquals(mThem, WapoApplication.gDirtyGuyFromProfileFragment.getUid());

        tap(a.findViewById(R.id.profile_isblocked));
        TestUtil.waitUntil("unblocked", () -> a.findViewById(R.id.profile_isblocked_no).getVisibility() == View.VISIBLE);
        assertTrue(shown(a, "Unblocked."));
        assertFalse(mServer.between(mMe, mThem).contains("blocked"));
    }

    @Test
    public void favouritingAMemberWhoLeftShowsTheErrorAndKeepsTheBadge() {
        ProfileActivity a = open(mThem);
        // Deletes mThem on the server through the accounts service after the profile is shown, so
        // the screen still holds the member when the favourite request goes out.
        Map<String, String> deleteThem = new HashMap<>();
        deleteThem.put("thisBoyId", String.valueOf(mThem));
        new WebService(WapoApplication.gServerAccountsGetPut).webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "DeleteBoy", deleteThem);

        tap(a.findViewById(R.id.profile_isfavourite_no));
        // The request fails, the R.string.afi error is toasted, and the empty badge stays visible
        // instead of switching.
        TestUtil.waitUntil("the error", () -> a.getString(R.string.afi).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_isfavourite_no).getVisibility());
    }

    @Test
    public void leaveATrackThenClearIt() {
        ProfileActivity a = open(mThem);
        // The recorder is attached before any action, so no snackbar is missed, even one that has
        // hidden before the check.
        List<String> snackbars = snackbars(a);
        TestUtil.waitUntil("the view track", () -> mServer.between(mMe, mThem).equals("track:view"));
        pickTrack(a, 0); // hot
        TestUtil.waitUntil("Track sent.", () -> snackbars.contains("Track sent."));
        // Each pick replaces the earlier track: view becomes hot, and the clear item leaves no
        // relation at all.
        TestUtil.waitUntil("the hot track", () -> mServer.between(mMe, mThem).equals("track:hot"));
        pickTrack(a, 4); // clear
        TestUtil.waitUntil("Track cleared.", () -> snackbars.contains("Track cleared."));
        TestUtil.waitUntil("no track", () -> mServer.between(mMe, mThem).isEmpty());
    }

    @Test
    public void requestPrivatePhotos() {
        ProfileActivity a = open(mThem);
        List<String> snackbars = snackbars(a);
        tap(a.findViewById(R.id.profile_request_privates));
        TestUtil.waitUntil("the request", () -> snackbars.contains("Request sent."));
        // The request is stored alongside the view track, giving the combined string "track:view
        // priva".
        TestUtil.waitUntil("the request on the server", () -> mServer.between(mMe, mThem).equals("track:view priva"));
    }

    @Test
    public void reportOpensTheReportPageWithItsType() throws Exception {
        ProfileActivity a = open(mThem);
        shadowOf(a).clickMenuItem(R.id.menu_report_underage);
        Uri page = shadowOf(a).getNextStartedActivity().getData();
        assertEquals("localhost:8080", page.getEncodedAuthority());
        assertEquals("/report.aspx", page.getPath());
        // The query must carry REPORT_TYPE_UNDERAGE's value and both member ids; the page is then
        // fetched over HTTP and must name the reported member.
        assertEquals(String.valueOf(ProfileActivity.REPORT_TYPE_UNDERAGE), page.getQueryParameter("reportType"));
        assertEquals(String.valueOf(mThem), page.getQueryParameter("otherBoyId"));
        assertEquals(String.valueOf(mMe), page.getQueryParameter("thisBoyId"));
        try (InputStream in = new URL(page.toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("review profile " + mThem));
        }
    }

    /** Opens the profile as a chat row does (by ids) and waits until it is drawn. */
    private ProfileActivity open(int thatBoyId) {
        // Passes both ids as extras; the expected username in the wait comes from the record that
        // mThem was added from.
        Intent i = new Intent(mContext, ProfileActivity.class).putExtra("ThisBoyId", mMe).putExtra("ThatBoyId", thatBoyId);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        TestUtil.waitUntil("the profile", () -> text(a, R.id.username).equals("Alex"));
        return a;
    }

    /** Clicks a badge and lets its flash animation end. */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void pickTrack(ProfileActivity a, int position) {
        // Opens the tracks popup, finds the list inside the popup's content view, and clicks a row
        // using the position as both position and id; idling then runs the work that the click
        // posts.
        tap(a.findViewById(R.id.profile_tracks));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) find(popup.getContentView(), ListView.class);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** True when a view on screen (e.g. a snackbar) shows the text. */
    private static boolean shown(ProfileActivity a, String text) {
        // Searches from the window's decor view, so views above the content frame count as well as
        // the layout itself.
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** The texts of the snackbars that the screen shows from now on, kept after each one leaves on its own. */
    private static List<String> snackbars(ProfileActivity a) {
        List<String> texts = new ArrayList<>();
        ((ViewGroup) a.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                View text = find(child, TextView.class);
                if (text != null) {
                    texts.add(((TextView) text).getText().toString());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return texts;
    }

    private static View find(View v, Object what) {
        // what is either a Class, matched with isInstance, or a String, matched against a
        // TextView's exact text; the search is depth-first in child order, starts with v itself
        // and returns the first match.
        if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TextView && what.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String photoUrl(String filename) {
        // Builds the large-photo URL from the storage host and the 720 folder path, the form the
        // tests look up in AQuery's cache.
        return "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath720 + "/" + filename;
    }

    /** True when the pager's current page shows a photo and the photo came from the stand-in's 720 px folder. */
    private static boolean shows(ViewPager pager, String filename) {
        // Each call first idles 100 ms of looper time, so repeated polling lets the pager and the
        // image loads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            // Only the child whose left edge equals the scroll offset is on screen; a bitmap drawn
            // there counts as loaded, and the cache lookup then only confirms that the named file
            // was fetched.
            if (page.getLeft() == pager.getScrollX() && page.getDrawable() instanceof BitmapDrawable) {
                return new AQuery(pager.getContext()).getCachedFile(photoUrl(filename)) != null;
            }
        }
        // False when no on-screen page has a bitmap yet.
        return false;
    }
}
