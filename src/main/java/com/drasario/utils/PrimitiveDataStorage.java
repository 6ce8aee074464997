/*
 * Wraps one SharedPreferences file for typed reads and writes of ints, longs, strings and booleans
 * under the shared key constants. It also stores Serializable objects as separate app-private
 * files named by the key. Every getter returns a fixed default when the context is null or the key
 * is absent, and every preference write is made synchronously with commit. The object methods
 * round-trip through Java serialization: saveSerializable writes the whole serialized byte array,
 * and getSerializable reads it back and returns null on any failure.
 */
package com.drasario.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class PrimitiveDataStorage {

    /**
     * All preference methods share this one file name. Changing it would leave earlier values
     * behind in the old file, unreadable through these methods.
     */
    private static String PREF_FILE_NAME = "Wapo";

    /**
     * The string values are what is stored on the device. Changing a value orphans data saved
     * under the old string, while renaming the constant itself changes nothing stored.
     */
    public static final String KEY_IS_BANNED ="kIsBanned";

    public static final String KEY_ONSCREEN_KEYBOARD_HEIGHT = "kOnscreenKeyboardHeight";

    public static final String KEY_PREVIOUS_IS_LOGGED_IN ="kPreviousIsLoggedIn";
    public static final String KEY_PREVIOUS_IS_TRAVELLING ="kPreviousIsTravelling";
    public static final String KEY_PREVIOUS_IS_HIDDEN ="kPreviousIsHidden";
    public static final String KEY_PREVIOUS_CLIENT_VERSION ="kPreviousClientVersion";
    public static final String KEY_PREVIOUS_OS_VERSION ="kPreviousOsVersion";
    public static final String KEY_PREVIOUS_DEVICE_TYPE ="kPreviousDeviceType";

    public static final String KEY_ACCOUNT_ID = "keyAccountId";
    public static final String KEY_ACCOUNT_MAIN_PHOTO_FILENAME = "kAccountMainPhotoFilename";
    public static final String KEY_ACCOUNT_MAIN_PHOTO_FILENAME_INCLUDING_XXX = "kAccountMainPhotoFilenameIncludingXXX";
    public static final String KEY_ACCOUNT_UDID = "keyAccountUdid";
    public static final String KEY_ACCOUNT_UDID_SECURE = "kUdidSecure";
    public static final String KEY_ACCOUNT_USERNAME = "kAccountUsername";
    public static final String KEY_ACCOUNT_HAS_PRIVATE_PHOTOS = "kAccountHasPrivatePhotos";
    public static final String KEY_DIRTY_PHOTOS = "kDirtyPhotos";
    public static final String KEY_UNIQUE_DEVICE_ID = "kUniqueDeviceId";
    public static final String KEY_AGE = "kAge";
    public static final String KEY_SELECTED_LOCATION_LAT = "kSelectedLocationLat";
    public static final String KEY_SELECTED_LOCATION_LON = "kSelectedLocationLon";
    public static final String KEY_SELECTED_LOCATION_DESCRIPTION = "kSelectedLocationDescription";

    public static final String KEY_DATE_CHECKED_SUBSCRIPTION_STATUS = "kDtCheckedSubscriptionStatus";
    public static final String KEY_DATE_LAST_SHOWED_FULLSCREEN_AD_FROM_PROFILE_VIEW = "kDtLastShowedFullScreenAdFromProfileView";
    public static final String KEY_DATE_LAST_RECEIVED_NEW_MESSAGES_FROM_SERVER = "kDateLastReceivedNewMessagesFromServer";

    public static final String KEY_DATE_UNTIL_NEXT_SHOW_CLOSED_VIEW = "kDateUntilNextShowClosedView";

    public static final String KEY_FCM_DEVICE_TOKEN = "kFcmDeviceToken";

    public static final String STATE_LAST_SELECTED_DRAWER_POSITION = "kStateLastSelectedDrawerPosition20170119";

    public static final String KEY_YEARLY_PRICE = "kYearlyIabPrice";
    public static final String KEY_MONTHLY_PRICE = "kMonthlyIabPrice";
    public static final String KEY_IS_PREMIUM = "kIsPremium";
    public static final String KEY_PREMIUM_TYPE = "kPremiumType";

    public static final String KEY_MEASUREMENT_SYSTEM = "keyMeasurementSystem";

    public static final String KEY_MESSAGES_LATEST_ACTIVITY = "kMessagesLatestActivity";

    public static final String KEY_FRONTAL_AD_SHOWN_COUNT = "kFrontalAdShownCount";
    public static final String KEY_FRONTAL_AD_CLICK_COUNT = "kFrontalAdClickCount";
    public static final String KEY_FRONTAL_AD_DURATION = "kFrontalAdDuration";
    public static final String KEY_FRONTAL_AD_UID = "kFrontalAdUid";
    public static final String KEY_FRONTAL_AD_BACKGROUND_COLOR = "kBackgroundColor";
    public static final String KEY_FRONTAL_AD_IMAGE_URL = "kFrontalAdImageUrl";
    public static final String KEY_FRONTAL_AD_DESTINATION_URL = "kFrontalAdDestinationUrl";

    public static final String KEY_DIGITS_USER_ID = "kDigitsUserId";
    public static final String KEY_REGISTERED_DIGITS_PHONE_NUMBER = "kRegisteredDigitsPhoneNumber";
    public static final String KEY_IS_LOGGED_OUT = "kIsLoggedOut";
    public static final String KEY_TRANSLATE_MESSAGE_ORIGINAL = "kTranslateMessageOriginal";

    public static final String KEY_TRANSLATE_TIP = "kTranslateTip";
    public static final String KEY_TRANSLATE_FREE_COUNT = "kTranslateFreeCount";

    public static final String KEY_HAS_UPGRADED_TO_HIGHER_QUALITY_SERVER_IMAGES = "kHasUpgradedToHigherQualityServerImages";

    public static final String KEY_DID_DO_ONE_TIME_WAPA_HIDE_OFFLINE_GIRLS_RESET = "kDidDoOneTimeWapaHideOfflineGirlsReset";

    public static final String KEY_HAS_USED_TRAVEL = "kHasUsedTravel";

    /**
     * Returns -1 both for a null context and for a missing key, so a stored -1 can't be told apart
     * from absence; use contains when that matters. Reading a key that holds a non-int value
     * throws ClassCastException.
     */
    public static int getInt(Context applicationContext, String key) {
        int ret = -1;
        if (applicationContext != null) {
            // Mode 0 is MODE_PRIVATE. The platform returns the same preferences instance for the
            // same name, so fetching it on each call doesn't reload the file.
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            ret = settings.getInt(key, -1);

        }
        return ret;
    }

    public static void saveInt(Context applicationContext, String key, int value) {
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt(key, value);
            // commit blocks the calling thread until the write is on disk. The boolean it returns
            // is ignored, so the caller never learns of a failed write.
            edit.commit();
        }
    }

    public static void delete(Context applicationContext, String key) {
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor edit = settings.edit();
            // Removing a key that isn't present is a no-op.
            edit.remove(key);
            edit.commit();
        }
    }
    /**
     * Performs exactly the same removal as delete, committed synchronously.
     */
    public static void deletePersistently(Context applicationContext, String key){
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.remove(key);
            edit.commit();
        }
    }

    public static String getString(Context applicationContext, String key) {
        // The empty string stands for both a missing key and a null context.
        String ret = "";
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            ret = settings.getString(key, "");
        }
        return ret;
    }

    public static void saveString(Context applicationContext, String key, String value) {
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(key, value);
            edit.commit();
        }
    }

    public static long getLong(Context applicationContext, String key){
        // 0 is the default here, so a stored 0 reads the same as a missing key.
        long ret = 0;
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            ret = settings.getLong(key, 0);
        }
        return ret;
    }

    public static void saveLong(Context applicationContext, String key, long value){
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putLong(key, value);
            edit.commit();
        }
    }

    public static Boolean getBoolean(Context applicationContext, String key) {
        // A stored false reads the same as a missing key or a null context.
        Boolean ret = false;
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            ret = settings.getBoolean(key, false);
        }
        return ret;
    }

    public static void saveBoolean(Context applicationContext, String key, Boolean value) {
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean(key, value);
            edit.commit();
        }
    }

    /**
     * The way to tell a stored default value apart from an absent key; it returns false for a null
     * context.
     */
    public static Boolean contains(Context applicationContext, String key) {
        Boolean ret = false;
        if (applicationContext != null){
            SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
            ret = settings.contains(key);
        }
        return ret;
    }

    /**
     * Unlike the other methods, this one dereferences the context without a null check, so the
     * caller must pass a non-null context. It removes every key in the preferences file but leaves
     * files written by saveSerializable in place.
     */
    public static void clearAll(Context applicationContext) {
        SharedPreferences settings = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Serializes o and writes it to an app-private file named by the key, replacing earlier
     * content. The key is used as a file name, so it must not contain a path separator. o and
     * everything it references must be Serializable; otherwise writeObject throws
     * NotSerializableException, an IOException, before the file is opened, so an older file stays
     * as it was.
     */
    public static void saveSerializable(Context applicationContext, String key, Object o){
        if (applicationContext != null){
            byte[] baObject = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(o);
                baObject = bos.toByteArray();

                // The file is opened only after serialization has produced the full byte array, so
                // a serialization failure never truncates the previous file.
                try (FileOutputStream outputStream = applicationContext.openFileOutput(key, Context.MODE_PRIVATE)) {
                    outputStream.write(baObject);
                }
                out.close();
                bos.close();
            } catch (IOException e) {
                // there's no recovery here
                // it just means that the serializable
                // won't have any content stored
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file in one call sized by available(), which for a regular file gives its
     * length, and then deserializes it; the caller must cast the result to the saved type. A
     * missing file raises FileNotFoundException, an IOException. So absence, corrupt data and a
     * class that no longer matches all end with null.
     */
    public static Object getSerializable(Context applicationContext, String key){
        Object ret = null;
        if (applicationContext != null) {
            byte[] baObject = null;
            try {
                FileInputStream inputStream = applicationContext.openFileInput(key);
                baObject = new byte[inputStream.available()];
                inputStream.read(baObject);
                inputStream.close();
                ByteArrayInputStream bis = new ByteArrayInputStream(baObject);
                ObjectInput in = new ObjectInputStream(bis);
                ret = in.readObject();
                bis.close();
                in.close();
            } catch (IOException e) {
                // there's no recovery here
                // most likely means that there's
                // nothing in the file to retrieve
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

}
