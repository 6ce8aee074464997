/*
 * Robolectric tests of the travel feature, which lets a member search a place and browse the
 * members there. A subscriber goes from MainActivity's floating button through GuysActivity's
 * TravelSearchFragment to TravelResultsActivity. Others get an upgrade message unless they come in
 * through the free load for devices without a location or are treated as legacy accounts. Screens
 * are built from the intents the shadow application records; search types a place and waits for
 * the results, rows reads them, and waitFor is shared with TracksTest.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.models.GuysModel;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.PrimitiveDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TravelTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new GuysModel().cache_saveObject(0);
        WapoApplication.gDtLastLoadedGuysNearest = null;
    }

    @Test
    public void aSubscriberSearchesAPlaceAndSeesTheMembersThere() throws Exception {
        int me = server.addMember("Traveller", 30, "Versatile", -52.0, -150.0, true);
        signInAt(me, -52.0, -150.0);
        server.setSubscription(me, "monthly");
        PrimitiveDataStorage.saveBoolean(app, PrimitiveDataStorage.KEY_IS_PREMIUM, true);
        // A member 0.01 degree of latitude from the Heathrow result; at about 111 km per degree
        // that is the 1.1 km the grid shows.
        int local = server.addMember("Jetlag", 28, "Active", 51.48, -0.4543, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuysTest.waitForLoad(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // The floating travel button opens GuysActivity holding the search fragment.
        main.findViewById(R.id.fab_travel).performClick();
        GuysActivity search = Robolectric.buildActivity(GuysActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof TravelSearchFragment);

        ListView results = search(search, "london");
        assertEquals(List.of("London, UK|51.5074, -0.1278", "London Heathrow Airport, Hounslow, UK|51.47, -0.4543"), rows(results));
        // Child 0 of the list is a header, so position 2 is the second result, Heathrow.
        results.performItemClick(results.getChildAt(2), 2, 2);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(TravelResultsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<TravelResultsActivity> opened = Robolectric.buildActivity(TravelResultsActivity.class, next).setup();
        // Recreating before the grid is attached checks that the results screen still ends up with
        // its grid; the new instance is taken from the controller.
        opened.recreate(); // the screen turns before its grid is in
        TravelResultsActivity there = opened.get();
        TracksTest.waitFor("the travel grid", () -> there.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) != null);
        Fragment grid = there.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        GuysTest.waitForLoad(grid);
        // The chosen place's first 15 characters, "London Heathrow", followed by two dots.
        assertEquals("London Heathrow..", there.getSupportActionBar().getTitle());
        assertTrue(GuysTest.cells(grid).toString(), GuysTest.cells(grid).contains("Jetlag 1.1km online"));

        // to others the member now shows as travelling
        signInAt(local, 51.48, -0.4543);
        PrimitiveDataStorage.saveBoolean(app, PrimitiveDataStorage.KEY_IS_PREMIUM, true);
        server.setSubscription(local, "monthly");
        // Signed in as the local member, also a subscriber, this grid type lists the Traveller
        // first, marked as travelling.
        Intent global = new Intent(app, GuysActivity.class).putExtra("gridType", 3);
        Fragment seen = Robolectric.buildActivity(GuysActivity.class, global).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        GuysTest.waitForLoad(seen);
        String traveller = GuysTest.cells(seen).get(0);
        assertTrue(traveller, traveller.startsWith("Traveller ") && traveller.endsWith(" travelling"));
    }

    @Test
    public void subscribersLegacyAccountsAndDevicesWithoutALocationMayTravelOthersGetTheUpgrade() throws Exception {
        signInAt(server.addMember("Homebody", 30, "Versatile", -53.0, -150.0, true), -53.0, -150.0);
        // Without a subscription, the floating-menu route shows the upgrade message.
        TextBoxCustom message = (TextBoxCustom) travel(false).findViewById(R.id.tbc_upgrade_message);
        assertTrue(message.mTvBody.getText().toString().startsWith(app.getString(R.string.travel_is_a_premium_feature_that_lets_you_check_ou)));

        // The no-location route opens the search but first shows a notice dialog.
        GuysActivity lost = travel(true);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.dismiss();
        ListView results = search(lost, "rome");
        // Child 1 is the first result; choosing it stores its latitude as a string.
        results.performItemClick(results.getChildAt(1), 1, 1);
        assertEquals("41.9028", PrimitiveDataStorage.getString(app, "kSelectedLocationLat"));
        // A second free load shows no new dialog, so the latest one is still the dismissed notice.
        travel(true);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With kHasUsedTravel cleared and this account id set, the floating-menu route opens the
        // search instead of the upgrade, the legacy-account case in the test's name.
        PrimitiveDataStorage.saveBoolean(app, "kHasUsedTravel", false);
        WapoApplication.setAccountId(app, 15749999);
        assertTrue(travel(false).getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof TravelSearchFragment);
    }

    @Test
    public void aSearchWithoutResultsSaysSo() throws Exception {
        int me = server.addMember("Dreamer", 30, "Versatile", -54.0, -150.0, true);
        signInAt(me, -54.0, -150.0);
        ListView results = search(travel(true), "atlantis");
        // The only row is the no-results text with an empty subline.
        assertEquals(List.of("No results|"), rows(results));
    }

    /** Opens travel as the floating menu (false) or the no-location offer (true) does. */
    private GuysActivity travel(boolean free) {
        Intent intent = new Intent(app, GuysActivity.class).putExtra("gridType", 5).putExtra("freeTravelLoad", free);
        return Robolectric.buildActivity(GuysActivity.class, intent).setup().get();
    }

    private static ListView search(GuysActivity screen, String place) {
        ((EditText) screen.findViewById(R.id.edit_search)).setText(place);
        ((ButtonWithImageBoxCustom) screen.findViewById(R.id.bwibc_search)).getButton().performClick();
        ListView results = (ListView) screen.findViewById(R.id.lv_results);
        // Both counts must exceed 1: the adapter count includes the header, and rows reads
        // laid-out children, so they must exist too.
        TracksTest.waitFor("the places", () -> results.getAdapter().getCount() > 1 && results.getChildCount() > 1);
        return results;
    }

    /** The result rows as shown under the header: place and coordinates. */
    private static List<String> rows(ListView results) {
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header; only children laid out in the list are read.
        for (int i = 1; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.travel_row_item_description)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.travel_row_item_subline)).getText());
        }
        assertNotEquals(0, rows.size());
        return rows;
    }

    private void signInAt(int uid, double lat, double lon) throws Exception {
        TestUtil.signIn(app, uid);
        GuysTest.placeDevice(app, lat, lon);
    }
}
