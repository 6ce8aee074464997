/*
 * Covers how the app starts: where MainActivity sends a new or signed-in user, the navigation
 * drawer, an account whose profile check fails, and phone-number login through the FirebaseUI
 * KickoffActivity. Activities are built with Robolectric. The intent each one starts is read from
 * its shadow and used to build the next, so the screens are chained by hand. waitForDialog polls
 * the main looper for a newly shown MaterialDialog.
 */
package com.drasario.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.WapoApplication;
import com.firebase.ui.auth.KickoffActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void standIns() throws Exception {
        StandIns.server();
        // Static flag reset so each test starts as if the login screen had never been shown; the
        // first test relies on MainActivity then starting LoginCreateActivity.
        WapoApplication.gHasShownLoginCreateView = false;
    }

    @Test
    public void newUserCreatingAProfileGetsTheProfileForm() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginCreateActivity.class.getName(), next.getComponent().getClassName());

        LoginCreateActivity login = Robolectric.buildActivity(LoginCreateActivity.class, next).setup().get();
        login.findViewById(R.id.btn_create).performClick();
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // Built from the intent that the create button started; after idling, the content frame
        // must hold AccountFragment with the profile-create box visible.
        MainActivity form = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AccountFragment);
        assertEquals(View.VISIBLE, form.findViewById(R.id.bwibc_edit_profile_create).getVisibility());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // The plain activity only supplies a Context for signing in before MainActivity is built.
        TestUtil.signIn(app, 15800002);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pairs of drawer label and fragment class; opening each in turn must leave that fragment
        // in the content frame.
        Object[][] items = {{R.string.inbox, ChatsFragment.class}, {R.string.support, SupportFragment.class},
                {R.string.lock_the_app, LockAppFragment.class}, {R.string.edit_profile, AccountFragment.class}};
        for (Object[] item : items) {
            TestUtil.openDrawerItem(main, (Integer) item[0]);
            assertEquals(item[1], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }

    @Test
    public void securedAccountWhoseProfileIsGoneIsSentToLogin() {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // Sets an account id and a stored phone login id; after the profile check, MainActivity
        // must finish, start LoginCreateActivity and reset the account id to 0.
        WapoApplication.setAccountId(app, 15899999);
        PrimitiveDataStorage.saveString(app, "kDigitsUserId", "phone-447700900999");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.waitUntil("profile check", main::isFinishing);
        assertEquals(LoginCreateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, WapoApplication.getAccountId(app));
    }

    @Test
    public void loginWithPhoneNumberRestoresTheAccount() throws Exception {
        LoginCreateActivity login = Robolectric.buildActivity(LoginCreateActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;

        KickoffActivity kickoff = Robolectric.buildActivity(KickoffActivity.class, new Intent(signIn)).setup().get();
        // The sign-in screen's first content child is a LinearLayout whose child 0 is the number
        // field and child 1 the submit button.
        LinearLayout layout = (LinearLayout) ((ViewGroup) kickoff.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("+44 7700 900001");
        ((Button) layout.getChildAt(1)).performClick();
        // Hands the kickoff's result code and intent back to the login activity as its activity
        // result, completing the round trip by hand.
        shadowOf(login).receiveResult(signIn, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());

        MaterialDialog restored = waitForDialog();
        assertEquals(login.getString(R.string.alert_loginrestoredprofilesuccess), restored.getContentView().getText().toString());
        assertEquals(15800001, WapoApplication.getAccountId(login));
        // The phone login id is stored as "phone-" followed by the number's digits without spaces.
        assertEquals("phone-447700900001", PrimitiveDataStorage.getString(login, "kDigitsUserId"));
    }

    static MaterialDialog waitForDialog() throws InterruptedException {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Up to 200 rounds of idling plus a 50 ms sleep, about ten seconds, looking for a showing
        // dialog that differs from the one seen before the wait.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != before && d.isShowing()) {
                return (MaterialDialog) d;
            }
            Thread.sleep(50);
        }
        // Always fails with "no dialog" once the rounds run out; the return after it only
        // satisfies the compiler.
        assertNotNull("no dialog", null);
        return null;
    }
}
