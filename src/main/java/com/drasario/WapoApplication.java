/*
 * Holds process-wide static state. onCreate copies hosts, service paths, storage folders, keys and
 * ad unit ids from string resources into public static fields, which have no initializer until
 * then. It sets Firebase Remote Config defaults and builds MessagesSingleton from those values
 * plus the stored account id and udid, so any screen can read them without a Context. Account data
 * lives in PrimitiveDataStorage behind static getters, some of which derive or create a value on
 * first read. Screens report their lifecycle through globalOnResume and globalOnPause, and the gap
 * between a pause and the next resume decides when the lock screen, splash and tracks count poll
 * are armed again.
 */
package com.drasario;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.drasario.models.Guy;
import com.drasario.models.Message;
import com.drasario.services.GetTracksCountService;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.views.FullScreenViewActivity;
import com.drasario.views.ProfileActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide state: hosts and paths read once from the settings resource, the account stored in
 * PrimitiveDataStorage, and the flags and dates the screens share. onCreate also sets up messaging
 * and starts the tracks count poll.
 */
public class WapoApplication extends Application {

    /**
     * Filled with the build flavour in onCreate and sent as appName on service calls.
     */
    public static String gAppName;
    /**
     * Sent as sharedKey on calls that need no account, such as GetClosedView; account calls like
     * GoOffline send gPrivateKey instead.
     */
    public static String gSharedKey;
    public static String gPrivateKey;
    /**
     * Taken from BuildConfig when the class loads, so unlike the resource-backed fields it is set
     * before onCreate.
     */
    public static String gClientVersion = BuildConfig.VERSION_NAME;
    public static String gDeviceType = "android";

    // Hosts have no scheme; callers prefix it.
    public static String gServerGeneralGetPut;
    public static String gServerAccountsGetPut;
    public static String gServerBoysNearestGet;
    public static String gServerTracksPollGet;
    public static String gRestServicePathGeneralGetPut;
    public static String gRestServicePathAccountsGetPut;
    public static String gRestServicePathUsersNearestGet;
    public static String gRestServicePathTracksGet;
    public static String gUploadProfilePhotoPath;
    /**
     * Set in onCreate from the same values that build the queue URLs and SAS handed to
     * MessagesSingleton.
     */
    public static String gAzureQueueUrl;
    public static String gAzureSas;

    public static String gStorageUrl;
    /**
     * Set equal to gStorageUrl in onCreate.
     */
    public static String gStorageNoCacheUrl;
    public static String gGridThumbPath;
    public static String gGridThumbPath300;
    public static String gProfilePhotoLargePath;
    /**
     * FullScreenImageAdapter tries this folder first and falls back to gProfilePhotoLargePath.
     */
    public static String gProfilePhotoLargePath720;
    public static String gNoPhotoFilename;
    public static String gNoPhotoPlusFilename;

    public static String bsixtyfourfin;
    public static String gMoPubAdUnitIdentifier_FullScreen;
    public static String gMopPubAdUnitId_Medium;

    /**
     * Set as the first step of onCreate.
     */
    public static Context gApplicationContext;
    public static FirebaseAnalytics gFirebaseAnalytics;
    public static FirebaseRemoteConfig gFirebaseRemoteConfig;
    public static MoPubInterstitial gInterstitial;
    public static Location gLastLocation;
    public static Guy gDirtyGuyFromProfileFragment;

    public static Date gDtLastGlobalOnResume;
    /**
     * Null until the first pause, so globalOnResume never re-arms anything on the very first
     * resume.
     */
    public static Date gDtLastGlobalOnPause;
    public static Date gDtLastUnlocked;
    public static Date gDtLastShowedFFA;
    public static Date gDtLastLoadedGuysNearest;

    public static int gTrackCount = 0;

    public static boolean gIsBanned = false;
    public static boolean gShouldCheckIsBanned = true;
    /**
     * globalOnResume sets these back to true after an absence of at least AWAY_MS.
     */
    public static boolean gShouldPossiblyShowLockedScreen = true;
    public static boolean gShouldShowProfileRegistrationOptions = true;
    public static boolean gShouldShowSplashScreen = true;
    public static boolean gHasShownLoginCreateView = false;
    public static boolean gIsSplashScreenShowing = false;
    public static boolean gDidInterstitialFail = false;
    public static boolean gPreferenceChanged = false;
    public static boolean gPreferenceChangedImageSize = false;

    /**
     * A return to the app after at least this long away arms the lock screen and splash again;
     * moving between the app's own screens takes far less.
     */
    private static final long AWAY_MS = 10000;

    /**
     * Null until initMoPubViewSingleton runs. One banner view is shared and moved between screens.
     */
    private static MoPubView mMoPubViewSingleton;

    @Override
    public void onCreate() {
        // gApplicationContext is set before anything else so that code run later in onCreate can
        // already use it.
        super.onCreate();
        gApplicationContext = getApplicationContext();

        // All four hosts get the same services host. Callers pick the field for their service; for
        // example, GoOfflineController uses gServerAccountsGetPut and ClosedController uses
        // gServerGeneralGetPut.
        String servicesHost = getString(R.string.settings_services_host);
        gServerGeneralGetPut = servicesHost;
        gServerAccountsGetPut = servicesHost;
        gServerBoysNearestGet = servicesHost;
        gServerTracksPollGet = servicesHost;
        gRestServicePathGeneralGetPut = getString(R.string.settings_rest_path_general_get_put);
        gRestServicePathAccountsGetPut = getString(R.string.settings_rest_path_accounts_get_put);
        gRestServicePathUsersNearestGet = getString(R.string.settings_rest_path_users_nearest_get);
        gRestServicePathTracksGet = getString(R.string.settings_rest_path_tracks_get);
        gUploadProfilePhotoPath = getString(R.string.settings_upload_profile_photo_path);
        gStorageUrl = getString(R.string.settings_storage_host);
        gStorageNoCacheUrl = gStorageUrl;
        gGridThumbPath = getString(R.string.settings_grid_thumb_path);
        gGridThumbPath300 = getString(R.string.settings_grid_thumb_path_300);
        gProfilePhotoLargePath = getString(R.string.settings_profile_photo_large_path);
        gProfilePhotoLargePath720 = getString(R.string.settings_profile_photo_large_path_720);
        gNoPhotoFilename = getString(R.string.settings_no_photo_filename);
        gNoPhotoPlusFilename = getString(R.string.settings_no_photo_plus_filename);
        // The flavour is one of the names listed above isWapoOriginalBuild, e.g. "wapa" or
        // "wapasa".
        gAppName = BuildConfig.FLAVOR;
        gSharedKey = getString(R.string.settings_shared_key);
        gPrivateKey = getString(R.string.settings_private_key);
        bsixtyfourfin = getString(R.string.settings_billing_public_key);
        gMoPubAdUnitIdentifier_FullScreen = getString(R.string.settings_mopub_full_screen);
        gMopPubAdUnitId_Medium = getString(R.string.settings_mopub_medium);

        // Realm must be initialised before any Realm instance is opened, and Iconify needs its
        // font module registered before icon text is drawn, so both happen at process start.
        io.realm.Realm.init(this);
        Iconify.with(new FontAwesomeModule());

        gFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        gFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // These values apply until fetchRemoteConfigSettings activates a fetch. Types differ by
        // key: load_more_number is a String, the flags are Booleans and the tweet ids are Longs,
        // so readers must use the matching getter.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("load_more_number", "50");
        defaults.put("experiment_load_more_android_enabled", true);
        defaults.put("medium_ads_enabled", true);
        defaults.put("support_tweet_id_en", 100000000000000001L);
        defaults.put("support_tweet_id_es", 100000000000000002L);
        defaults.put("support_tweet_id_it", 100000000000000003L);
        defaults.put("experiment_upgradeview_year_is_cheaper_variation", "variantWith");
        gFirebaseRemoteConfig.setDefaults(defaults);

        String blobUrl = getString(R.string.settings_azure_blob_url);
        // Each chained assignment fills a local and a static field with the same value.
        String queueUrl = gAzureQueueUrl = getString(R.string.settings_azure_queue_url);
        String tableUrl = getString(R.string.settings_azure_table_url);
        String sas = gAzureSas = getString(R.string.settings_azure_sas);
        // Arguments come mostly in pairs of SAS token and URL for tables, queues and blob
        // containers. Queue and container URLs are built as base + "/" + name, and container URLs
        // end in "/" so that a blob name can be appended. The account id and udid are the ones
        // stored at launch; deleteProfileLocally pushes new values into the singleton later.
        MessagesSingleton.init(this,
                servicesHost, getString(R.string.settings_rest_path_messages_get),
                servicesHost, getString(R.string.settings_rest_path_general_get),
                getAccountId(this), getAccountUdid(this),
                sas, tableUrl,
                sas, tableUrl,
                sas, queueUrl + "/" + getString(R.string.settings_queue_delete_conversation),
                sas, queueUrl + "/" + getString(R.string.settings_queue_mark_conversation_as_read),
                sas, queueUrl + "/" + getString(R.string.settings_queue_messages),
                sas, blobUrl + "/" + getString(R.string.settings_container_photos_messages) + "/",
                sas, blobUrl + "/" + getString(R.string.settings_container_videos_messages) + "/",
                gStorageUrl, gStorageNoCacheUrl,
                getString(R.string.settings_profile_photo_message_uploaded_path),
                gProfilePhotoLargePath, gGridThumbPath300,
                getString(R.string.settings_videos_path),
                getString(R.string.settings_video_thumb_path_300),
                getString(R.string.settings_translate_key),
                getAccountUdidLegacy(this),
                gMopPubAdUnitId_Medium, getMoPubKeywords(this));

        // Every handler launches its intent through open(), which adds the new-task flag when
        // needed and logs the error when no app can handle the intent.
        MessagesSingleton.getInstance().setClickListener(new MessagesSingleton.MessagesClickListener() {
            @Override
            public void onUrlClicked(String matchedString, AutoLinkMode matchedTextType, Context activityContext) {
                String uri = matchedString;
                if (matchedTextType == AutoLinkMode.MODE_PHONE) {
                    uri = "tel:" + matchedString;
                } else if (matchedTextType == AutoLinkMode.MODE_EMAIL) {
                    uri = "mailto:" + matchedString;
                } else if (!matchedString.contains("://")) {
                    uri = "http://" + matchedString;
                }
                open(activityContext, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }

            @Override
            public void onLoadProfileClicked(int thisBoyId, int thatBoyId, Context activityContext) {
                // Chat rows pass the ids in message order; the profile shown is the other user's.
                int accountId = getAccountId(activityContext);
                Intent i = new Intent(activityContext, ProfileActivity.class);
                i.putExtra("ThisBoyId", accountId);
                // Example: with stored account 7, ids (7, 12) and (12, 7) both open profile 12.
                i.putExtra("ThatBoyId", thisBoyId == accountId ? thatBoyId : thisBoyId);
                open(activityContext, i);
            }

            @Override
            public void onVideoClicked(Message message, Context activityContext) {
                MessagesSingleton m = MessagesSingleton.getInstance();
                Uri video = Uri.parse("http://" + m.getStorageUrl() + "/" + m.getVideosPath() + "/" + message.getValue() + ".mov");
                open(activityContext, new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/*"));
            }

            @Override
            public void onPhotoClicked(Message message, ArrayList<String> photos, int startAtPosition, Context activityContext) {
                Intent i = new Intent(activityContext, FullScreenViewActivity.class);
                i.putStringArrayListExtra("photoFilenames", photos);
                i.putExtra("position", startAtPosition);
                open(activityContext, i);
            }

            @Override
            public void onMapClicked(Message message, Context activityContext) {
                // The value is "lat|lon".
                String latLon = message.getValue().replace("|", ",");
                open(activityContext, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLon + "?q=" + latLon)));
            }
        });

        // Polls the tracks count at launch; globalOnResume starts it again after a long absence.
        startService(new Intent(this, GetTracksCountService.class));
    }

    /**
     * Starting an activity from a non-Activity context, such as the application context, needs
     * FLAG_ACTIVITY_NEW_TASK or Android throws. When no app can handle the intent, the error is
     * logged instead of crashing.
     */
    private static void open(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(getTag(), "Nothing can open " + intent.getData());
        }
    }

    public static String getTag() {
        return "Wapo";
    }

    /**
     * 0 while no account is stored.
     */
    public static int getAccountId(Context context) {
        // Math.max turns a negative stored value into 0.
        return Math.max(0, PrimitiveDataStorage.getInt(context, PrimitiveDataStorage.KEY_ACCOUNT_ID));
    }

    public static void setAccountId(Context context, int accountId) {
        PrimitiveDataStorage.saveInt(context, PrimitiveDataStorage.KEY_ACCOUNT_ID, accountId);
    }

    /**
     * The account's secure udid from login or create, or this install's udid before that.
     */
    public static String getAccountUdid(Context context) {
        String udidSecure = getAccountUdidSecure(context);
        // An empty secure udid falls back to the install udid, which getAccountUdidLegacy creates
        // on first read, so the result is never empty.
        return udidSecure.length() > 0 ? udidSecure : getAccountUdidLegacy(context);
    }

    /**
     * This install's own udid, made once and kept until the app's data is cleared.
     */
    public static String getAccountUdidLegacy(Context context) {
        String udid = PrimitiveDataStorage.getString(context, PrimitiveDataStorage.KEY_ACCOUNT_UDID);
        // On the first call the udid is empty, so a random UUID is generated and saved. Every
        // later call returns the saved value.
        if (udid.length() == 0) {
            udid = UUID.randomUUID().toString();
            PrimitiveDataStorage.saveString(context, PrimitiveDataStorage.KEY_ACCOUNT_UDID, udid);
        }
        return udid;
    }

    public static String getAccountUdidSecure(Context context) {
        return PrimitiveDataStorage.getString(context, PrimitiveDataStorage.KEY_ACCOUNT_UDID_SECURE);
    }

    /**
     * Only the premium flag the subscription checks store makes a user paid.
     */
    public static boolean isUserSubscribed(Context context) {
        return PrimitiveDataStorage.getBoolean(context, PrimitiveDataStorage.KEY_IS_PREMIUM);
    }

    /**
     * True once a phone number is linked to the account.
     */
    public static boolean isAccountSecureWithDigits(Context context) {
        return PrimitiveDataStorage.getString(context, PrimitiveDataStorage.KEY_DIGITS_USER_ID).length() > 0;
    }

    public static boolean isWapaBuild(Context context) {
        // The prefix test matches both the plain and the SA flavour, e.g. "wapa" and "wapasa".
        return BuildConfig.FLAVOR.startsWith("wapa");
    }

    public static boolean isWapoBuild(Context context) {
        return BuildConfig.FLAVOR.startsWith("wapo");
    }

    // Flavours: wapo and wapa (original), waposa and wapasa (SA).
    public static boolean isWapoOriginalBuild(Context context) {
        return BuildConfig.FLAVOR.equals("wapo");
    }

    public static boolean isWapaOriginalBuild(Context context) {
        return BuildConfig.FLAVOR.equals("wapa");
    }

    public static boolean isWapoSABuild(Context context) {
        return BuildConfig.FLAVOR.equals("waposa");
    }

    public static boolean isWapaSABuild(Context context) {
        return BuildConfig.FLAVOR.equals("wapasa");
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 0 metric, 1 ft/in and st/lb, 2 ft/in and lb.
     */
    public static int getMeasurementSystem(Context context) {
        // A negative stored value reads as 0, which is metric.
        return Math.max(0, PrimitiveDataStorage.getInt(context, PrimitiveDataStorage.KEY_MEASUREMENT_SYSTEM));
    }

    public static void setMeasurementSystem(Context context, int measurementSystem) {
        PrimitiveDataStorage.saveInt(context, PrimitiveDataStorage.KEY_MEASUREMENT_SYSTEM, measurementSystem);
    }

    /**
     * Texts name the Wapo app; a Wapa build shows its own name instead.
     */
    public static String appify(Context context, String text) {
        // Null passes through unchanged. Only the three casings shown are rewritten: "Welcome to
        // Wapo" becomes "Welcome to Wapa", while "WaPo" stays as it is.
        if (text == null || !isWapaBuild(context)) {
            return text;
        }
        return text.replace("Wapo", "Wapa").replace("wapo", "wapa").replace("WAPO", "WAPA");
    }

    public static void globalOnResume(Context context, String screenName) {
        Date now = new Date();
        // Example: a pause followed by a resume 12 s later re-arms the lock screen and splash and
        // restarts the poll, while switching between the app's own screens resumes within
        // milliseconds and does not.
        if (gDtLastGlobalOnPause != null && now.getTime() - gDtLastGlobalOnPause.getTime() >= AWAY_MS) {
            gShouldPossiblyShowLockedScreen = true;
            gShouldShowSplashScreen = true;
            context.startService(new Intent(context, GetTracksCountService.class));
        }
        // The resume time is updated in every case, whether or not the re-arm above ran.
        gDtLastGlobalOnResume = now;
        MessagesSingleton.getInstance().setAppHasResumed();
    }

    public static void globalOnPause(Context context, String screenName) {
        // Recorded on every pause; the next globalOnResume measures the absence from this time.
        gDtLastGlobalOnPause = new Date();
        MessagesSingleton.getInstance().setAppHasPaused();
    }

    /**
     * Forgets the account on this device: its id, udid, linked number, subscription and cached
     * profile. The install's own udid and the ban flag stay.
     */
    public static void deleteProfileLocally(Context context) {
        // KEY_ACCOUNT_UDID is not in this list, so after deletion getAccountUdid falls back to the
        // install udid.
        String[] keys = {PrimitiveDataStorage.KEY_ACCOUNT_ID, PrimitiveDataStorage.KEY_ACCOUNT_UDID_SECURE,
                PrimitiveDataStorage.KEY_DIGITS_USER_ID, PrimitiveDataStorage.KEY_REGISTERED_DIGITS_PHONE_NUMBER,
                PrimitiveDataStorage.KEY_ACCOUNT_USERNAME, PrimitiveDataStorage.KEY_ACCOUNT_MAIN_PHOTO_FILENAME,
                PrimitiveDataStorage.KEY_ACCOUNT_MAIN_PHOTO_FILENAME_INCLUDING_XXX, PrimitiveDataStorage.KEY_ACCOUNT_HAS_PRIVATE_PHOTOS,
                PrimitiveDataStorage.KEY_AGE, PrimitiveDataStorage.KEY_IS_PREMIUM, PrimitiveDataStorage.KEY_PREMIUM_TYPE,
                PrimitiveDataStorage.KEY_DATE_CHECKED_SUBSCRIPTION_STATUS, PrimitiveDataStorage.KEY_FCM_DEVICE_TOKEN,
                PrimitiveDataStorage.KEY_DIRTY_PHOTOS, PrimitiveDataStorage.KEY_IS_LOGGED_OUT,
                PrimitiveDataStorage.KEY_MESSAGES_LATEST_ACTIVITY, PrimitiveDataStorage.KEY_DATE_LAST_RECEIVED_NEW_MESSAGES_FROM_SERVER,
                PrimitiveDataStorage.STATE_LAST_SELECTED_DRAWER_POSITION};
        for (String key : keys) {
            PrimitiveDataStorage.delete(context, key);
        }
        // The singleton keeps the values it got at launch, so it is told about the new state here.
        // Because the secure udid was just deleted, setAccountUdid receives the install udid.
        MessagesSingleton.getInstance().setAccountId(0);
        MessagesSingleton.getInstance().setAccountUdid(getAccountUdid(context));
    }

    public static MoPubView getMoPubViewSingleton() {
        return mMoPubViewSingleton;
    }

    /**
     * Keeps the banner of the newest MainActivity; screens move it into their own holder.
     */
    public static void initMoPubViewSingleton(MoPubView moPubView, Context context) {
        mMoPubViewSingleton = moPubView;
        // Keywords are set before loadAd so that the request carries the age. Subscribers get the
        // view but no ad request.
        mMoPubViewSingleton.setKeywords(getMoPubKeywords(context));
        if (!isUserSubscribed(context)) {
            mMoPubViewSingleton.loadAd();
        }
    }

    public static void removeMoPubViewSingletonFromParent() {
        // A view can have only one parent, and Android throws if it is added to a second one, so
        // callers detach the banner here before placing it in another holder.
        if (mMoPubViewSingleton != null && mMoPubViewSingleton.getParent() != null) {
            ((ViewGroup) mMoPubViewSingleton.getParent()).removeView(mMoPubViewSingleton);
        }
    }

    /**
     * MoPub targeting keywords, e.g. "m_age:30"; empty until the profile has an age.
     */
    public static String getMoPubKeywords(Context context) {
        int age = PrimitiveDataStorage.getInt(context, PrimitiveDataStorage.KEY_AGE);
        // An age of 0 or less gives no keywords; for example, age 30 gives "m_age:30".
        return age > 0 ? "m_age:" + age : "";
    }

    /**
     * Fetched values become active only when the fetch succeeds; until then the defaults apply.
     */
    public static void fetchRemoteConfigSettings(Context context) {
        // The argument is the cache expiry in seconds: within an hour of the last successful
        // fetch, the cached values are returned instead of new ones.
        gFirebaseRemoteConfig.fetch(3600).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    gFirebaseRemoteConfig.activateFetched();
                }
            }
        });
    }
}
