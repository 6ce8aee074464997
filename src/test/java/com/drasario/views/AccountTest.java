/*
 * Drives MainActivity's profile screens under Robolectric and checks each job both on screen and
 * on the StandIns server. The server side is read through the GetBoy and DoesElevatedProfileExist
 * calls, which call makes with the app's own WebService. Most tests create a member with
 * newMember, which leaves its account id stored; openProfile then builds MainActivity on a saved
 * drawer position and waits for the loaded username. Pickers and the phone sign-in are answered by
 * hand: the started Intent is read from the shadow, a result is built, and returnWith or
 * receiveResult hands it back. Background work is awaited with waitUntil on alerts, toasts, slot
 * contents or server state.
 */
package com.drasario.views;

import static com.drasario.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.drasario.R;
import com.drasario.StandIns;
import com.drasario.WapoApplication;
import com.drasario.controllers.AccountController;
import com.drasario.models.AccountModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;
import com.drasario.widgets.CoverFlow;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.ui.auth.KickoffActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 3-9: create, edit, photos, photo slots, phone registration, delete and log out of the own profile. */
@RunWith(RobolectricTestRunner.class)
// the photo upload's Apache HttpClient makes its own TLS context: the JDK's trusts the stand-in, Conscrypt's does not
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    /**
     * Filled by open and cleared in setUp. returnWith looks the controller up here, so only
     * Activities built by open can take a picker answer.
     */
    private static final Map<Activity, ActivityController<MainActivity>> OPEN = new HashMap<>();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        StandIns.server();
        OPEN.clear();
        mApp = RuntimeEnvironment.getApplication();
        // Granted up front so picking and saving photos never stops at a permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots it found under an earlier test's data directory; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // App-wide flags fixed before open builds MainActivity in each test.
        WapoApplication.gHasShownLoginCreateView = true;
        WapoApplication.gShouldShowSplashScreen = false;
        WapoApplication.gShouldShowProfileRegistrationOptions = true;
    }

    @Test
    public void createProfileLandsOnThePeopleGrid() throws Exception {
        MainActivity main = open();
        // System 1 shows the feet-and-inches and stones-and-pounds fields that the next lines
        // fill.
        setSystem(main, 1);
        type(main, R.id.edit_profile_username, "Newcomer");
        type(main, R.id.edit_profile_age, "31");
        ((Spinner) main.findViewById(R.id.edit_profile_role)).setSelection(3);
        type(main, R.id.height_row_feet_edittext, "5");
        type(main, R.id.height_row_inches_edittext, "10");
        type(main, R.id.weight_row_stones_edittext, "12");
        type(main, R.id.weight_row_pounds_edittext, "8");
        type(main, R.id.edit_profile_tagline, "Just arrived");
        type(main, R.id.edit_profile_instagram, "@new.gram");
        type(main, R.id.edit_profile_twitter, "@newtweet");
        // One gallery photo in slot 0, later saved on the server as photo number 1.
        pickFromGallery(main, 0, 0xff2060a0);
        main.findViewById(R.id.bwibc_edit_profile_create).performClick();

        // The negative button closes the "created" alert; the account id it leaves is then used to
        // read the server.
        alert(main.getString(R.string.your_profile_has_been_created_check_out_whos_onlin))
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        int uid = WapoApplication.getAccountId(main);
        JsonNode boy = boy(uid);
        assertEquals("Newcomer", boy.path("Username").asText());
        assertEquals(31, boy.path("Age").asInt());
        // Spinner position 3 was saved as Versatile.
        assertEquals("Versatile", boy.path("Role").asText());
        // 5 ft 10 in = 70 in × 2.54 = 177.8 cm; 12 st 8 lb = 176 lb × 0.45359237 ≈ 79.83 kg.
        assertEquals(177.8, boy.path("Height").asDouble(), 0.01);
        assertEquals(79.83, boy.path("Weight").asDouble(), 0.01);
        assertEquals("Just arrived", boy.path("TagLine").asText());
        assertEquals("@new.gram", boy.path("Instagram").asText());
        assertEquals("@newtweet", boy.path("Twitter").asText());
        assertEquals(1, boy.path("Photos").get(0).path("PhotoNumber").asInt());
        // 400 ms of virtual time lets the delayed switch to the people grid run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GuysFragment);
    }

    @Test
    public void missingUsernameIsRefused() throws Exception {
        // Create mode with no username: the alert shows and no account id is stored.
        MainActivity create = open();
        type(create, R.id.edit_profile_age, "30");
        create.findViewById(R.id.bwibc_edit_profile_create).performClick();
        alert(create.getString(R.string.alert_youmustchooseausername));
        // 500 ms of virtual time lets any delayed creation run, so an id of 0 means none was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, WapoApplication.getAccountId(create));

        // Edit mode with the username emptied: the alert shows and the server keeps the old name.
        int uid = newMember("Named");
        MainActivity edit = openProfile();
        type(edit, R.id.edit_profile_username, "");
        edit.findViewById(R.id.cv_bwibc_edit_profile_save).performClick();
        alert(edit.getString(R.string.alert_youmustchooseausername));
        assertEquals("Named", boy(uid).path("Username").asText());
    }

    @Test
    public void editedProfileIsSavedAndShownOnReload() throws Exception {
        int uid = newMember("Before");
        MainActivity main = openProfile();
        type(main, R.id.edit_profile_username, "After");
        type(main, R.id.edit_profile_age, "44");
        ((Spinner) main.findViewById(R.id.edit_profile_role)).setSelection(5);
        type(main, R.id.edit_profile_tagline, "Edited");
        type(main, R.id.edit_profile_instagram, "@gram2");
        type(main, R.id.edit_profile_twitter, "@tweet2");
        save(main);
        JsonNode boy = boy(uid);
        assertEquals("After", boy.path("Username").asText());
        assertEquals(44, boy.path("Age").asInt());
        // Spinner position 5 was saved as Passive.
        assertEquals("Passive", boy.path("Role").asText());
        assertEquals("Edited", boy.path("TagLine").asText());
        assertEquals("@gram2", boy.path("Instagram").asText());
        assertEquals("@tweet2", boy.path("Twitter").asText());

        // A fresh MainActivity reloads the profile from the server, so its fields show what was
        // stored.
        MainActivity again = openProfile();
        assertEquals("After", text(again, R.id.edit_profile_username));
        assertEquals("44", text(again, R.id.edit_profile_age));
        assertEquals(5, ((Spinner) again.findViewById(R.id.edit_profile_role)).getSelectedItemPosition());
        assertEquals("Edited", text(again, R.id.edit_profile_tagline));
        assertEquals("@gram2", text(again, R.id.edit_profile_instagram));
        assertEquals("@tweet2", text(again, R.id.edit_profile_twitter));
    }

    @Test
    public void heightAndWeightInEachSystemAreSavedAndShownConverted() throws Exception {
        // Height is stored in centimetres and weight in kilograms whatever the system; each
        // system's other fields are refilled from the stored values.
        int uid = newMember("Measured");
        MainActivity main = openProfile();
        setSystem(main, 0);
        type(main, R.id.height_row_centimetres_edittext, "180");
        type(main, R.id.weight_row_kilograms_edittext, "75");
        save(main);
        assertEquals(180, boy(uid).path("Height").asDouble(), 0.001);
        assertEquals(75, boy(uid).path("Weight").asDouble(), 0.001);
        // 180 cm / 2.54 = 70.87 in, shown as 5 ft 10 with the fraction dropped; 75 kg / 0.45359237
        // = 165.35 lb, shown as 165.
        assertEquals("5", text(main, R.id.height_row_feet_edittext));
        assertEquals("10", text(main, R.id.height_row_inches_edittext));
        assertEquals("165", text(main, R.id.weight_row_allpounds_edittext));

        setSystem(main, 1);
        type(main, R.id.height_row_feet_edittext, "6");
        type(main, R.id.height_row_inches_edittext, "1");
        type(main, R.id.weight_row_stones_edittext, "13");
        type(main, R.id.weight_row_pounds_edittext, "2");
        save(main);
        // 6 ft 1 in = 73 in × 2.54 = 185.42 cm; 13 st 2 lb = 184 lb × 0.45359237 ≈ 83.461 kg.
        assertEquals(185.42, boy(uid).path("Height").asDouble(), 0.001);
        assertEquals(83.461, boy(uid).path("Weight").asDouble(), 0.001);
        assertEquals("185", text(main, R.id.height_row_centimetres_edittext));

        setSystem(main, 2);
        type(main, R.id.height_row_feet_edittext, "5");
        type(main, R.id.height_row_inches_edittext, "6");
        type(main, R.id.weight_row_allpounds_edittext, "150");
        save(main);
        // 5 ft 6 in = 66 in × 2.54 = 167.64 cm; 150 lb × 0.45359237 ≈ 68.039 kg, and 150 lb is 10
        // st 10 lb.
        assertEquals(167.64, boy(uid).path("Height").asDouble(), 0.001);
        assertEquals(68.039, boy(uid).path("Weight").asDouble(), 0.001);
        // 5' 6" stored as 167.64 cm comes back as 5' 6", not 5' 5.99"
        assertEquals("5", text(main, R.id.height_row_feet_edittext));
        assertEquals("6", text(main, R.id.height_row_inches_edittext));
        assertEquals("10", text(main, R.id.weight_row_stones_edittext));
        assertEquals("10", text(main, R.id.weight_row_pounds_edittext));
    }

    @Test
    public void photosFromGalleryAndCameraAreUploadedWithProgress() throws Exception {
        // Slot 0 is filled from the gallery and slot 1 from the camera. Slot 0 is then replaced,
        // and slot 2 is offered a non-image file, before the save and the server checks.
        int uid = newMember("Photogenic");
        MainActivity main = openProfile();
        pickFromGallery(main, 0, 0xffa02020);
        tapSlot(main, 1, "Camera");
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes to the EXTRA_OUTPUT Uri, whose last segment names a file under
        // filesDir/pictures, so the picture is written there before the result comes back.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(main.getFilesDir(), "pictures/" + output.getLastPathSegment()), 0xff20a020);
        returnWith(main, capture.intent, new Intent());
        // A slot holds a URL with "http" until a picture picked on the device replaces it.
        waitUntil("camera photo in slot 1", () -> !slot(main, 1).contains("http"));
        // replace the gallery photo in slot 0
        tapSlot(main, 0, "Gallery");
        receivePicture(main, 0xff2020a0);
        waitUntil("new photo in slot 0", () -> !slot(main, 0).contains("http"));
        // a file that is no picture is not taken into the profile (nothing is left to upload)
        tapSlot(main, 2, "Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File notAPicture = new File(main.getCacheDir(), "notapicture.jpg");
        Files.write(notAPicture.toPath(), "no picture here".getBytes(StandardCharsets.UTF_8));
        ShadowToast.reset();
        returnWith(main, pick.intent, new Intent().setData(Uri.fromFile(notAPicture)));
        waitUntil("the refusal", () -> ShadowToast.shownToastCount() > 0);
        save(main);
        // kDirtyPhotos is null only when no upload is left pending, so the refused file added
        // nothing.
        assertNull(PrimitiveDataStorage.getSerializable(mApp, "kDirtyPhotos"));

        JsonNode photos = boy(uid).path("Photos");
        assertEquals(2, photos.size());
        // The second stored photo is number 2, because slot 2 received nothing.
        assertEquals(2, photos.get(1).path("PhotoNumber").asInt());
        assertTrue(slot(main, 0).contains(photos.get(0).path("Filename").asText()));
        // Keeps the last determinate ProgressDialog shown, skipping indeterminate ones, and checks
        // that it reported progress.
        ProgressDialog upload = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            upload = d instanceof ProgressDialog && !((ProgressDialog) d).isIndeterminate() ? (ProgressDialog) d : upload;
        }
        assertTrue(upload.getProgress() > 0);
    }

    @Test
    public void slotsPastTheFirstFiveArePremium() throws Exception {
        // Slots count from 0, so slot 5 is the sixth. A free member gets the upgrade alert and no
        // picker there, while slot 4 opens one.
        int uid = newMember("Free");
        MainActivity free = openProfile();
        tapSlot(free, 5, "Gallery");
        // No activity started for a result means the picker never opened.
        assertNull(shadowOf(free).getNextStartedActivityForResult());
        assertEquals(free.getString(R.string.upgrade_exclamation),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        tapSlot(free, 4, "Gallery");
        assertNotNull(shadowOf(free).getNextStartedActivityForResult());

        // subscribe reopens the profile once the server marks the member monthly.
        MainActivity paid = subscribe(uid, "monthly");
        tapSlot(paid, 5, "Camera");
        assertNotNull(shadowOf(paid).getNextStartedActivityForResult());
    }

    @Test
    public void photoIsMadePrivateMadePublicAndDeleted() throws Exception {
        // On the server, a photo's Rating is 0 after Make public and 10 after Make private.
        int uid = newMember("Private");
        MainActivity main = openProfile();
        pickFromGallery(main, 0, 0xff808020);
        pickFromGallery(main, 1, 0xff208080);
        save(main);
        // A free member gets the upgrade alert, and the rating stays 0.
        tapSlot(main, 0, "Make private");
        assertEquals(main.getString(R.string.upgrade_exclamation),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, boy(uid).path("Photos").get(0).path("Rating").asInt());

        MainActivity paid = subscribe(uid, "yearly");
        tapSlot(paid, 0, "Make private");
        // The R.string.aea toast marks the end of the request, so the server rating is read after
        // it.
        waitUntil("made private", () -> paid.getString(R.string.aea).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, boy(uid).path("Photos").get(0).path("Rating").asInt());

        MainActivity again = openProfile();
        tapSlot(again, 0, "Make public");
        waitUntil("made public", () -> again.getString(R.string.aeab).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, boy(uid).path("Photos").get(0).path("Rating").asInt());

        tapSlot(again, 1, "Delete");
        // A deleted slot shows gNoPhotoPlusFilename; after the save only photo number 1 remains.
        waitUntil("slot 1 blank", () -> slot(again, 1).endsWith(WapoApplication.gNoPhotoPlusFilename));
        save(again);
        assertEquals(1, boy(uid).path("Photos").size());
        assertEquals(1, boy(uid).path("Photos").get(0).path("PhotoNumber").asInt());
    }

    @Test
    public void failedPhotoUploadIsRetriedAfterTheNextLoad() throws Exception {
        int uid = newMember("Retry");
        MainActivity main = openProfile();
        pickFromGallery(main, 0, 0xff406080);
        String uploadPath = WapoApplication.gUploadProfilePhotoPath;
        // The upload path is changed for this one save so the photo upload fails, and restored in
        // finally so later tests keep the real one.
        WapoApplication.gUploadProfilePhotoPath = "/storage/none";
        try {
            save(main);
        } finally {
            WapoApplication.gUploadProfilePhotoPath = uploadPath;
        }
        // The profile was saved without the photo, and kDirtyPhotos keeps it pending.
        assertEquals(0, boy(uid).path("Photos").size());
        assertNotNull(PrimitiveDataStorage.getSerializable(mApp, "kDirtyPhotos"));

        // Loading the profile again sends the pending photo. The lambda rethrows unchecked because
        // BooleanSupplier cannot throw checked exceptions.
        openProfile();
        waitUntil("retried upload", () -> {
            try {
                return boy(uid).path("Photos").size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNull(PrimitiveDataStorage.getSerializable(mApp, "kDirtyPhotos"));
    }

    @Test
    public void phoneRegistrationSecuresTheProfile() throws Exception {
        int uid = newMember("Secure");
        MainActivity main = openProfile();
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_sharing_holder).getVisibility());
        // The number ends in the member's uid, so each test registers a number of its own.
        registerPhone(main, "+44 7700 " + uid);
        alert(main.getString(R.string.alert_addingloginprofilesuccess));
        // The server now reports an elevated profile for this uid.
        assertTrue(elevated(uid));
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_sharing_registered_holder).getVisibility());
        assertTrue(((TextBoxCustom) main.findViewById(R.id.profile_sharing_registered_holderValue)).mTvBody.getText()
                .toString().endsWith("+44 7700 " + uid));
    }

    @Test
    public void failedPhoneRegistrationShowsTheError() throws Exception {
        int uid = newMember("Unlucky");
        MainActivity main = openProfile();
        // Both failures show an alert that starts with the R.string.aeb message followed by " : ".
        String error = main.getString(R.string.aeb) + " : ";
        String host = WapoApplication.gServerAccountsGetPut;
        try {
            // the service answers with an HTTP error, then cannot be reached at all
            for (String failing : new String[]{host + "/storage", "localhost:1"}) {
                // The host field is changed for one registration each and restored in finally.
                WapoApplication.gServerAccountsGetPut = failing;
                registerPhone(main, "+44 7700 " + uid);
                waitUntil("error shown", () -> message().startsWith(error));
                // Dismissal matters: message() returns text only for a showing alert, so the
                // second round cannot match the first alert.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        } finally {
            WapoApplication.gServerAccountsGetPut = host;
        }
        assertFalse(WapoApplication.isAccountSecureWithDigits(main));
        assertFalse(elevated(uid));
        // a number that already secures another profile
        registerPhone(main, "+44 7700 900001");
        alert(WapoApplication.appify(main, main.getString(R.string.alert_addingloginprofilealreadyexists)));
        assertFalse(elevated(uid));
    }

    @Test
    public void deletedAccountReturnsToCreateMode() throws Exception {
        int uid = newMember("Leaving");
        MainActivity main = openProfile();
        main.findViewById(R.id.cv_bwibc_edit_profile_delete).performClick();
        // The confirm alert's positive button starts the deletion; the next alert reports it done.
        alert(main.getString(R.string.alert_confirmdeleteprofile)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(main.getString(R.string.your_profile_has_been_deleted_from_our_systems_fee));
        // call is used directly here, because boy would fail the test on an unsuccessful reply.
        assertFalse(call("GetBoy", uid).path("Success").asBoolean());
        assertEquals(0, WapoApplication.getAccountId(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bwibc_edit_profile_create).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cv_bwibc_edit_profile_save).getVisibility());
    }

    @Test
    public void logOutLeavesTheProfileOnTheServer() throws Exception {
        // Logging out clears the device's account and phone flag, but leaves the server profile
        // and its elevated status.
        int uid = newMember("Goodbye");
        MainActivity main = openProfile();
        registerPhone(main, "+44 7711 " + uid);
        alert(main.getString(R.string.alert_addingloginprofilesuccess));
        main.findViewById(R.id.cv_bwibc_log_out_from_device).performClick();
        alert(main.getString(R.string.alert_areyousure_log_out)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Started intents with no component are skipped until an explicit start appears.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started.getComponent() == null);
        assertEquals(LoginCreateActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(0, WapoApplication.getAccountId(main));
        assertFalse(WapoApplication.isAccountSecureWithDigits(main));
        assertEquals("Goodbye", boy(uid).path("Username").asText());
        assertTrue(elevated(uid));
    }

    // ---- steps

    /** Creates a member through the app's own controller and keeps it signed in on this device. */
    private int newMember(String name) {
        // Creates the member with only a username set. The wait ends once the controller's work
        // stores an account id above 0, and only then is the controller disposed.
        AccountModel model = new AccountModel();
        model.setUsername(name);
        AccountController controller = new AccountController(model, mApp);
        controller.handleMessage(AccountController.MESSAGE_CREATE_ACCOUNT);
        waitUntil("new member", () -> WapoApplication.getAccountId(mApp) > 0);
        controller.dispose();
        return WapoApplication.getAccountId(mApp);
    }

    private static MainActivity open() {
        // setup runs create, start and resume. The controller is kept so returnWith can move the
        // Activity through its life cycle later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        OPEN.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens the app on the Edit Profile screen (drawer item 2) and waits for the profile to load. */
    private static MainActivity openProfile() {
        // Saved before open so the new MainActivity starts on that drawer item; the wait ends once
        // the username field is filled.
        PrimitiveDataStorage.saveInt(RuntimeEnvironment.getApplication(), "kStateLastSelectedDrawerPosition20170119", 2);
        MainActivity main = open();
        waitUntil("profile loaded", () -> text(main, R.id.edit_profile_username).length() > 0);
        return main;
    }

    /** The member subscribes; the app learns it on its next daily status check. */
    private MainActivity subscribe(int uid, String type) throws Exception {
        StandIns.server().setSubscription(uid, type);
        PrimitiveDataStorage.saveString(mApp, "kDtCheckedSubscriptionStatus", "");
        MainActivity main = openProfile();
        // The wait ends when the reopened screen has stored the paid status.
        waitUntil("premium status", () -> WapoApplication.isUserSubscribed(main));
        return main;
    }

    private static void save(MainActivity main) {
        // The save waits for the saved alert and closes it with its negative button; by then the
        // server holds the changes.
        main.findViewById(R.id.cv_bwibc_edit_profile_save).performClick();
        alert(main.getString(R.string.your_changes_have_been_saved)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private static void setSystem(MainActivity main, int system) {
        ((Spinner) main.findViewById(R.id.height_measurement_system_spinner)).setSelection(system);
        // 100 ms of virtual time lets the spinner's listener store the system, which the assert
        // reads back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(system, WapoApplication.getMeasurementSystem(main));
    }

    /** Taps a cover flow slot and chooses an item of the menu that pops up. */
    private static void tapSlot(MainActivity main, int slot, String item) {
        // Selecting the slot and idling 100 ms lays it out. Gallery children cover only visible
        // positions, so the child index is the slot minus the first visible position. The popup
        // menu is the last window added, and its ListView is found by walking that window; a
        // missing title throws an AssertionError.
        CoverFlow flow = (CoverFlow) main.findViewById(R.id.coverflow);
        flow.setSelection(slot);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        flow.performItemClick(flow.getChildAt(slot - flow.getFirstVisiblePosition()), slot, slot);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(item)) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Depth-first; the first ListView found wins, and null comes back when the tree has none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void pickFromGallery(MainActivity main, int slot, int colour) throws Exception {
        tapSlot(main, slot, "Gallery");
        receivePicture(main, colour);
        // The slot drops its "http" URL once the picked picture is in.
        waitUntil("photo in slot " + slot, () -> !slot(main, slot).contains("http"));
    }

    /** Answers the open picker with a picture of one colour, made here. */
    private static void receivePicture(MainActivity main, int colour) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The file name carries the colour in hex, so pictures of different colours never share a
        // file.
        File file = picture(new File(main.getCacheDir(), "picked" + Integer.toHexString(colour) + ".jpg"), colour);
        returnWith(main, pick.intent, new Intent().setData(Uri.fromFile(file)));
    }

    /** The screen goes to the background while the picker is open, and gets its answer on the way back. */
    private static void returnWith(MainActivity main, Intent request, Intent answer) {
        // Mirrors the platform: the screen pauses, saves state and stops while the picker runs,
        // then restarts, gets the result and only then resumes. It needs the controller stored by
        // open.
        OPEN.get(main).pause().saveInstanceState(new Bundle()).stop().restart().start();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, answer);
        OPEN.get(main).resume();
    }

    private static File picture(File file, int colour) throws Exception {
        file.getParentFile().mkdirs();
        // A 400 × 300 picture in one colour, written as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String slot(MainActivity main, int slot) {
        // Each adapter item is a String, which the tests match against "http" and
        // gNoPhotoPlusFilename.
        return (String) ((CoverFlow) main.findViewById(R.id.coverflow)).getAdapter().getItem(slot);
    }

    /** Register phone number: the sign-in screen takes the number and hands its user back. */
    private static void registerPhone(MainActivity main, String number) {
        main.findViewById(R.id.cv_bwibc_register_phone_number).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // The sign-in Activity is built from a copy of the started Intent. Its content's first
        // child is a layout with the number field at index 0 and the button at index 1.
        KickoffActivity kickoff = Robolectric.buildActivity(KickoffActivity.class, new Intent(signIn.intent)).setup().get();
        LinearLayout layout = (LinearLayout) ((ViewGroup) kickoff.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(number);
        ((Button) layout.getChildAt(1)).performClick();
        // Whatever result code and Intent the sign-in Activity set are handed back to main,
        // success or not.
        shadowOf(main).receiveResult(signIn.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing alert counts, so a dismissed one cannot satisfy a later wait; with no
        // alert the result is "".
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
    }

    private static AlertDialog alert(String message) {
        // Waits for an exact match and returns the alert so the caller can press its buttons.
        waitUntil("alert " + message, () -> message.equals(message()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- the server stand-in's view

    private static JsonNode boy(int uid) throws Exception {
        JsonNode reply = call("GetBoy", uid);
        // Fails the test when the server does not find the member.
        assertTrue(reply.path("Success").asBoolean());
        return reply.path("Value");
    }

    private static boolean elevated(int uid) throws Exception {
        return call("DoesElevatedProfileExist", uid).path("Value").asBoolean();
    }

    private static JsonNode call(String method, int uid) throws Exception {
        // Reads the server through the app's WebService and the same host field, so a changed
        // gServerAccountsGetPut also changes where these reads go; Jackson parses the reply.
        Map<String, String> params = new HashMap<>();
        params.put("boyId", String.valueOf(uid));
        return new ObjectMapper().readTree(new WebService(WapoApplication.gServerAccountsGetPut)
                .webGet(true, WapoApplication.gRestServicePathAccountsGetPut, method, params));
    }
}
