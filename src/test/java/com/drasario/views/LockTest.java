/*
 * Tests the app's passcode lock through the lock-the-app drawer screen, PasswordSettingsActivity
 * and LockedController.shouldLockApp. signIn signs in member 15800002 with the lock-screen and ban
 * checks off, no recorded pause and a fresh subscription check. After each test, that member's
 * subscription on the server is cleared. The start helper, which DoNotDisturbTest also uses,
 * stores the last drawer position before it builds MainActivity. clickBox presses a custom button
 * and then runs the main looper so that posted work completes.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.controllers.LockedController;
import com.drasario.stubs.StandInServer;
import com.drasario.utils.PrimitiveDataStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private Context mContext;
    private StandInServer mServer;

    @Before
    public void signIn() throws Exception {
        mServer = StandIns.server();
        mContext = RuntimeEnvironment.getApplication();
        TestUtil.signIn(mContext, 15800002);
        WapoApplication.gShouldPossiblyShowLockedScreen = false;
        WapoApplication.gShouldCheckIsBanned = false;
        // Clearing the static pause time keeps a pause from an earlier test from counting as time
        // away.
        WapoApplication.gDtLastGlobalOnPause = null;
        // the subscription was checked just now: no status call on resume
        PrimitiveDataStorage.saveString(mContext, "kDtCheckedSubscriptionStatus", String.valueOf(new Date().getTime()));
    }

    /** Starts the app as a returning member whose last screen was the given drawer item. */
    static ActivityController<MainActivity> start(Context context, int lastDrawerItem) {
        // The position is saved before the activity is built, so the activity finds it when it is
        // created.
        PrimitiveDataStorage.saveInt(context, "kStateLastSelectedDrawerPosition20170119", lastDrawerItem);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void clickBox(View screen, int id) {
        ((ButtonWithImageBoxCustom) screen.findViewById(id)).getButton().performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @After
    public void unsubscribe() {
        // An empty plan string clears the subscription the first test sets.
        mServer.setSubscription(15800002, "");
    }

    @Test
    public void subscriberSetsPasscodeAndUnlocksAfterTheLockTime() {
        // Both the server's plan and the local premium flag are set. shouldLockApp follows the
        // local flag, as the last test shows by toggling it.
        mServer.setSubscription(15800002, "monthly");
        PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);
        ActivityController<MainActivity> controller = start(mContext, MainActivity.MENU_ITEM_INDEX_DO_NOT_DISTURB);
        MainActivity main = controller.get();
        TestUtil.openDrawerItem(main, R.string.lock_the_app);
        clickBox(main.findViewById(R.id.content_frame), R.id.bwibc_set_passcode);

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordSettingsActivity.class.getName(), settings.getComponent().getClassName());
        PasswordSettingsActivity prefs = Robolectric.buildActivity(PasswordSettingsActivity.class, settings).setup().get();
        ((CheckBoxPreference) prefs.findPreference("checkbox_use_password")).setChecked(true);
        ((EditTextPreference) prefs.findPreference("edittext_password")).setText("Secret");
        ((EditTextPreference) prefs.findPreference("edittext_password_confirm")).setText("secret");
        ((EditTextPreference) prefs.findPreference("edittext_password_hint")).setText("a word");
        // The passcode Secret and its confirmation secret differ only in case. The later unlock
        // with SECRET shows that matching ignores case.
        prefs.finish();

        // back from the settings: the screen shows the passcode as set; within the lock time no lock
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.holder_password_set).getVisibility());
        assertEquals(main.getString(R.string.lock_the_app), main.getSupportActionBar().getTitle().toString());

        // away longer than the lock time: the next resume shows the locked screen
        controller.pause();
        // Setting the pause time 60 seconds back, between pause and resume, gives a minute away
        // without waiting. It comes after pause so the pause cannot overwrite it.
        WapoApplication.gDtLastGlobalOnPause = new Date(new Date().getTime() - 60000);
        controller.resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.agj), main.getSupportActionBar().getTitle().toString());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        EditText password = (EditText) main.findViewById(R.id.edit_password);
        // A wrong entry keeps the app locked, shows a toast and reveals the problem text.
        password.setText("wrong");
        main.findViewById(R.id.btn_go).performClick();
        assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_problem).getVisibility());

        // SECRET is accepted against the stored Secret. Success restores the lock-the-app title,
        // unlocks the drawer and shows the passcode as set.
        password.setText("SECRET");
        main.findViewById(R.id.btn_go).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.lock_the_app), main.getSupportActionBar().getTitle().toString());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        assertEquals(View.VISIBLE, main.findViewById(R.id.holder_password_set).getVisibility());

        clickBox(main.findViewById(R.id.content_frame), R.id.bwibc_change_passcode);
        assertEquals(PasswordSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // turning it off: the screen says so and the app no longer locks
        clickBox(main.findViewById(R.id.content_frame), R.id.bwibc_disable_passcode);
        assertEquals(main.getString(R.string.we_have_turned_off_your_passcode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.holder_no_password_set).getVisibility());
        // Turning the show flag back on proves that shouldLockApp stays false because the passcode
        // is off, not because the flag was cleared.
        WapoApplication.gShouldPossiblyShowLockedScreen = true;
        assertFalse(LockedController.shouldLockApp(mContext));
    }

    @Test
    public void nonSubscriberSeesThePremiumNotice() {
        MainActivity main = start(mContext, MainActivity.MENU_ITEM_INDEX_DO_NOT_DISTURB).get();
        TestUtil.openDrawerItem(main, R.string.lock_the_app);
        // Clearing earlier starts makes the null check at the end prove that the click started
        // nothing.
        shadowOf(main).clearNextStartedActivities();
        clickBox(main.findViewById(R.id.content_frame), R.id.bwibc_set_passcode);

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(main.getString(R.string.upgrade_exclamation), notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void locksOnlyWithAMatchingPasscodeForASubscriberAfterTheLockTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Abc and aBC differ only in case and still count as a match.
        prefs.edit().putBoolean("checkbox_use_password", true).putString("edittext_password", "Abc")
                .putString("edittext_password_confirm", "aBC").commit();
        PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);
        // With every condition met the app locks. Each check below breaks one condition, asserts
        // that the app does not lock, then restores that condition.
        WapoApplication.gShouldPossiblyShowLockedScreen = true;
        assertTrue(LockedController.shouldLockApp(mContext));

        WapoApplication.gShouldPossiblyShowLockedScreen = false;
        assertFalse("unlocked within the lock time", LockedController.shouldLockApp(mContext));
        WapoApplication.gShouldPossiblyShowLockedScreen = true;

        PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", false);
        assertFalse("not subscribed", LockedController.shouldLockApp(mContext));
        PrimitiveDataStorage.saveBoolean(mContext, "kIsPremium", true);

        // abd differs from Abc by a letter, not only by case.
        prefs.edit().putString("edittext_password_confirm", "abd").commit();
        assertFalse("confirmation differs", LockedController.shouldLockApp(mContext));

        // An empty passcode and an empty confirmation are equal, yet they do not lock the app.
        prefs.edit().putString("edittext_password", "").putString("edittext_password_confirm", "").commit();
        assertFalse("empty passcode", LockedController.shouldLockApp(mContext));

        prefs.edit().putString("edittext_password", "Abc").putString("edittext_password_confirm", "Abc")
                .putBoolean("checkbox_use_password", false).commit();
        assertFalse("box unchecked", LockedController.shouldLockApp(mContext));
    }
}
