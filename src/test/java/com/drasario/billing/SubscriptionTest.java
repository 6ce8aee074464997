/*
 * Checks SubscriptionsActivity and the premium gates against the StandIns server's subscription
 * for one seeded member, with StandInBillingService bound for the Play billing intent. Each test
 * signs UID in, may bind billing, sets the server status with setSubscription and opens a screen.
 * It then waits through TestUtil.waitUntil for status checks, recognised as ProgressDialogs with
 * the R.string.aan message. The after-step clears the owned purchases and the server status set
 * for UID, so each test starts from the same point.
 */
package com.drasario.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.TestUtil;
import com.drasario.WapoApplication;
import com.drasario.stubs.StandInServer;
import com.drasario.views.ButtonWithImageBoxCustom;
import com.drasario.views.GuysActivity;
import com.drasario.views.GuysFragment;
import com.drasario.views.MainActivity;
import com.drasario.views.RestrictedFeatureFragment;
import com.drasario.widgets.SubscriptionDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The seeded member every test signs in as; StandIns.server().udid supplies its udid.
     */
    private static final int UID = 15800003;

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void signIn() throws Exception {
        mServer = StandIns.server();
        mApp = RuntimeEnvironment.getApplication();
        StandInBillingService.OWNED_PURCHASES.clear();
        TestUtil.signIn(mApp, UID);
    }

    @After
    public void unsubscribe() {
        StandInBillingService.OWNED_PURCHASES.clear();
        mServer.setSubscription(UID, "");
    }

    /**
     * Without this registration, binding the billing intent finds no service;
     * withoutBillingSubscriptionsAreNotAvailable relies on that.
     */
    private void bindBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                new StandInBillingService().onBind(bind));
    }

    /** Opens the upgrade screen and waits until the given number of status checks ended since the test began. */
    private SubscriptionsActivity open(Intent intent, int checks) {
        // setup runs create, start and resume, which start the first status check.
        SubscriptionsActivity a = Robolectric.buildActivity(SubscriptionsActivity.class, intent).setup().get();
        waitForStatusChecks(checks);
        return a;
    }

    /**
     * The shown-dialogs list keeps every dialog of the test, so the count is cumulative: a second
     * screen opened after one check waits for 2. While any matching dialog still shows, the wait
     * goes on, so a running check is never counted as done.
     */
    private void waitForStatusChecks(int checks) {
        String checking = mApp.getString(R.string.aan);
        TestUtil.waitUntil(checks + " status checks", () -> {
            int done = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && checking.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))) {
                    if (d.isShowing()) {
                        return false;
                    }
                    done++;
                }
            }
            return done >= checks;
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidMemberSeesOffersAndStaysUnpaidAfterPurchase() {
        bindBilling();
        SubscriptionsActivity a = open(new Intent(mApp, SubscriptionsActivity.class), 1);

        assertTrue(shown(a, R.id.subscriptions_holder));
        // Both prices come from the product details of the bound StandInBillingService.
        assertEquals("$0.99", text(a, R.id.btn_subscribe_monthly));
        assertEquals("$6.99", text(a, R.id.btn_subscribe_yearly));
        assertEquals(a.getString(R.string.aaz), text(a, R.id.tv_existing_subscription));

        // the store ends the purchase unpaid: the screen says so and checks the status again
        a.findViewById(R.id.btn_subscribe_monthly).performClick();
        assertEquals(a.getString(R.string.aap), ShadowToast.getTextOfLatestToast());
        waitForStatusChecks(2);
        assertTrue(shown(a, R.id.subscriptions_holder));
        assertFalse(WapoApplication.isUserSubscribed(a));
    }

    @Test
    public void drawerUpgradeShowsTheStatusTheAppFetched() {
        bindBilling();
        // App-wide flags that MainActivity reads are fixed here before it is built.
        WapoApplication.gShouldPossiblyShowLockedScreen = false;
        WapoApplication.gShouldCheckIsBanned = false;
        WapoApplication.gDtLastGlobalOnPause = null;
        mServer.setSubscription(UID, "monthly");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the app asks the server for the status when it opens
        TestUtil.waitUntil("status refresh", () -> WapoApplication.isUserSubscribed(main));

        // The Upgrade drawer item shows the subscription views inside MainActivity, so the asserts
        // read them from main.
        TestUtil.openDrawerItem(main, R.string.upgrade);
        waitForStatusChecks(1);
        assertEquals(main.getString(R.string.aax), text(main, R.id.tv_existing_subscription));
        assertFalse(shown(main, R.id.subscriptions_holder));
    }

    @Test
    public void withoutBillingSubscriptionsAreNotAvailable() {
        SubscriptionsActivity a = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        TestUtil.waitUntil("billing setup", () -> shown(a, R.id.subs_not_avail));
        assertFalse(shown(a, R.id.subs_avail_holder));
    }

    @Test
    public void serverStatusDecidesOffersAndPremium() {
        bindBilling();
        // The three arrays run in parallel: types[i] expects texts[i], and the manage button only
        // for monthly and yearly.
        String[] types = {"legacy", "monthly", "yearly", "free", "lapsed"};
        int[] texts = {R.string.aaw, R.string.aax, R.string.aay, R.string.free_subscription_explanation, R.string.aaz};
        boolean[] manage = {false, true, true, false, false};
        for (int i = 0; i < types.length; i++) {
            mServer.setSubscription(UID, types[i]);
            SubscriptionsActivity a = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
            String expected = a.getString(texts[i]);
            // Only "lapsed", the last entry, counts as unpaid.
            boolean paid = i < 4;
            TestUtil.waitUntil(types[i], () -> expected.equals(text(a, R.id.tv_existing_subscription))
                    && WapoApplication.isUserSubscribed(a) == paid);
            // Each loop builds a new screen and the dialog count carries over, so loop i waits for
            // i + 1 checks.
            waitForStatusChecks(i + 1);
            assertEquals(types[i], a.getString(texts[i]), text(a, R.id.tv_existing_subscription));
            assertEquals(types[i], !paid, shown(a, R.id.subscriptions_holder));
            assertEquals(types[i], manage[i], shown(a, R.id.btn_manage_subscriptions));
            assertEquals(types[i], paid, WapoApplication.isUserSubscribed(a));
            if (manage[i]) {
                a.findViewById(R.id.btn_manage_subscriptions).performClick();
                // The manage button opens the app's own store page.
                Intent store = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
            }
        }
    }

    @Test
    public void everyUpgradeCodeIsRefusedWithItsMessage() {
        bindBilling();
        // Both opens pass the same code. The first sees the unpaid member, the second the monthly
        // one.
        Intent withCode = new Intent(mApp, SubscriptionsActivity.class).putExtra("UpgradeCode", "SPRING");

        open(withCode, 1);
        assertEquals(mApp.getString(R.string.aeb), lastAlert(1));
        assertFalse(WapoApplication.isUserSubscribed(mApp));

        mServer.setSubscription(UID, "monthly");
        // The count of 2 includes the first open's check.
        open(withCode, 2);
        assertEquals(mApp.getString(R.string.free_subscription_error_already_subscribed), lastAlert(1));
    }

    /** The message of the n-th latest alert (progress dialogs aside). */
    private static String lastAlert(int n) {
        // Walks from the newest dialog back, skipping ProgressDialog (an AlertDialog subclass) and
        // counting n down on each other AlertDialog. n = 1 gives the newest, n = 2 the one before,
        // and null comes back when fewer than n were shown.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!(d instanceof ProgressDialog) && d instanceof AlertDialog && --n == 0) {
                return String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        return null;
    }

    @Test
    public void gatesOpenOnlyForTheServersPaidStatus() {
        bindBilling();
        // a purchase the store reports is sent to the server, which does not accept it
        StandInBillingService.OWNED_PURCHASES.add("{\"productId\":\"wapasa_monthly\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t1\"}");
        // The owned purchase makes this open wait for 2 checks; the server still reports the
        // member unpaid.
        SubscriptionsActivity a = open(new Intent(mApp, SubscriptionsActivity.class), 2);
        assertTrue(shown(a, R.id.subscriptions_holder));
        assertFalse(WapoApplication.isUserSubscribed(a));

        // With gridType 3, an unpaid member gets RestrictedFeatureFragment in place of the grid.
        GuysActivity global = Robolectric.buildActivity(GuysActivity.class,
                new Intent(mApp, GuysActivity.class).putExtra("gridType", 3)).setup().get();
        Fragment gate = global.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        assertTrue(gate instanceof RestrictedFeatureFragment);
        ((ButtonWithImageBoxCustom) gate.getView().findViewById(R.id.bwibc_upgrade_now)).getButton().performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        AlertDialog upsell = SubscriptionDialogs.PremiumOnly_General(global);
        upsell.show();
        // The upsell text carries the monthly price from billing.
        assertTrue(String.valueOf(shadowOf(upsell).getMessage()).contains("$0.99"));
        upsell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started Activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // once the server says the member pays, the screen shows it and the gate opens
        mServer.setSubscription(UID, "yearly");
        // The third check counts the two from the first open.
        open(new Intent(mApp, SubscriptionsActivity.class), 3);
        assertTrue(WapoApplication.isUserSubscribed(mApp));
        global = Robolectric.buildActivity(GuysActivity.class,
                new Intent(mApp, GuysActivity.class).putExtra("gridType", 3)).setup().get();
        // The gate follows the paid status stored by that check, so the same grid type now shows
        // GuysFragment.
        assertTrue(global.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof GuysFragment);
    }
}
