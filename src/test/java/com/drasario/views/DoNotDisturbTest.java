/*
 * Checks the do-not-disturb switch against the server. Turning it on takes the member offline,
 * locks the drawer closed and stores a logged-out flag, and all of that survives rebuilding
 * MainActivity. Turning it off brings the member back online, and the drawer slides open unlocked.
 * signIn signs in one fixed member and switches off the lock-screen and ban checks, so only the
 * switch changes the screen.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Switch;

import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.PrimitiveDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {

    private static final int MEMBER = 15800004;
    private Context mContext;
    private StandInServer mServer;

    @Before
    public void signIn() throws Exception {
        mServer = StandIns.server();
        mContext = RuntimeEnvironment.getApplication();
        TestUtil.signIn(mContext, MEMBER);
        // Clearing these static flags stops the locked screen and the ban check from taking over
        // MainActivity during the test.
        WapoApplication.gShouldPossiblyShowLockedScreen = false;
        WapoApplication.gShouldCheckIsBanned = false;
        // A just-now timestamp for the subscription check keeps resume from asking the server for
        // the member's status.
        PrimitiveDataStorage.saveString(mContext, "kDtCheckedSubscriptionStatus", String.valueOf(new Date().getTime()));
    }

    @Test
    public void goingOfflineLocksTheMenuUntilBackOnlineAcrossARestart() {
        MainActivity main = LockTest.start(mContext, MainActivity.MENU_ITEM_INDEX_LOCK_THE_APP).get();
        TestUtil.openDrawerItem(main, R.string.do_not_disturb);
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // A final copy is needed for the lambda below, because main is reassigned when the app is
        // rebuilt.
        final MainActivity first = main;

        ((Switch) main.findViewById(R.id.switch_do_not_disturb)).performClick();
        // The server change and the title change both arrive asynchronously, so both are awaited
        // before the drawer lock and the stored flag are checked.
        TestUtil.waitUntil("offline on the server", () -> mServer.loggedOut(MEMBER)
                && first.getString(R.string.logged_out).equals(String.valueOf(first.getSupportActionBar().getTitle())));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        assertTrue(PrimitiveDataStorage.getBoolean(mContext, "kIsLoggedOut"));
        // Pressing home while offline raises a dialog that asks the member to turn do-not-disturb
        // off first.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(main.getString(R.string.must_turn_off_do_not_disturb),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // after a restart the switch is still on and the menu still locked
        main = LockTest.start(mContext, PrimitiveDataStorage.getInt(mContext, "kStateLastSelectedDrawerPosition20170119")).get();
        final DrawerLayout drawer2 = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The rebuilt activity reopens on whichever drawer position was stored last, as a relaunch
        // would.
        Switch dnd = (Switch) main.findViewById(R.id.switch_do_not_disturb);
        assertTrue(dnd.isChecked());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer2.getDrawerLockMode(Gravity.LEFT));

        dnd.performClick();
        TestUtil.waitUntil("back online", () -> !mServer.loggedOut(MEMBER));
        // the menu slides open: frames of 16 ms
        TestUtil.waitUntil("menu open", () -> {
            // The drawer's slide only runs on frames, so each poll advances the main looper by one
            // 16 ms frame. It then calls computeScroll, which moves the drawer one step, until it
            // is fully open.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer2.computeScroll();
            return drawer2.isDrawerOpen(Gravity.LEFT);
        });
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer2.getDrawerLockMode(Gravity.LEFT));
        assertFalse(PrimitiveDataStorage.getBoolean(mContext, "kIsLoggedOut"));
    }
}
