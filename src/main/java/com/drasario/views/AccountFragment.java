/*
 * Runs the profile screen where a user creates, edits, loads or deletes an account profile with up
 * to ten photo slots shown in a cover-flow strip. User actions push form values into a shared
 * AccountModel through AccountController messages, and the controller answers through this
 * fragment's handleMessage. Each reply case reposts its UI work to mHandler, closes the matching
 * progress dialog and redraws or alerts. Photos come from gallery or camera pickers behind a
 * storage permission check and go to the controller for processing; a finished create or save then
 * triggers a photo upload with a progress dialog. The create or edit layout is chosen by whether a
 * stored account id is above zero, and the height and weight rows follow a stored measurement
 * system.
 */
package com.drasario.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidquery.AQuery;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.AccountController;
import com.drasario.models.AccountModel;
import com.drasario.models.OnChangeListener;
import com.drasario.models.Photo;
import com.drasario.utils.IconizedMenu;
import com.drasario.utils.Measurements;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.CoverFlow;
import com.drasario.widgets.SubscriptionDialogs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import moe.banana.support.ToastCompat;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

/**
 * The fragment is both the model listener and the Handler.Callback the controller uses as its
 * outbox, so every controller result arrives in handleMessage. The RuntimePermissions annotation
 * pairs with AccountFragmentPermissionsDispatcher, which the photo menus call instead of calling
 * the annotated chooser methods directly, so the chooser runs only once the permission is held.
 */
@RuntimePermissions
public class AccountFragment extends Fragment implements OnChangeListener<AccountModel>, Handler.Callback {

    /**
     * Request code for the phone sign-in activity; onActivityResult compares against it to tell
     * that result apart from the gallery and camera picker results, and only this code triggers
     * the registration and error-dialog branches.
     */
    private static final int RC_SIGN_IN = 9001;
    private View mLlProfileSharingHolder;
    private View mLlProfileSharingRegisteredHolder;
    /**
     * Custom text box whose mTvBody shows the registered phone number, filled by
     * displayEditProfileView from the value stored after a successful phone sign-in.
     */
    private TextBoxCustom mTbcProfileSharingRegisteredPhoneNumber;
    private LinearLayout mLlSocialFieldsHolder;
    private Spinner mSpRole;
    private TextView mTvRoleTitle;
    private EditText mEdAge;
    private EditText mEdUsername;
    private EditText mEdInstagram;
    private EditText mEdTwitter;
    private EditText mEdTagLine;
    private EditText mEdHeightMetricCentimetres;
    private EditText mEdHeightImperialFeet;
    private EditText mEdHeightImperialInches;
    private EditText mEdWeightMetricKilograms;
    private EditText mEdWeightImperialStones;
    private EditText mEdWeightImperialPounds;
    /**
     * Total-pounds weight field, shown only when the stored measurement system is 2, where weight
     * is a single number instead of stones plus pounds.
     */
    private EditText mEdWeightImperialUsaPounds;
    private TextView mTvHeightMetricCentimetresSuffix;
    private TextView mTvHeightImperialFeetSuffix;
    private TextView mTvHeightImerialInchesSuffix;
    private TextView mTvWeightMetricKilogramsSuffix;
    private TextView mTvWeightImperialStonesSuffix;
    private TextView mTvWeightImperialPoundsSuffix;
    private TextView mTvWeightImperialUsaPoundsSuffix;
    private Spinner mSpMeasurementSystemWeight;
    private Spinner mSpMeasurementSystemHeight;
    private ButtonWithImageBoxCustom mBtnUnableToLoad;
    /**
     * Takes MESSAGE_* requests from this fragment and writes into mModel; its replies come back
     * through the Handler(this) outbox registered in onCreate.
     */
    private AccountController mController;
    /**
     * The six progress dialogs each track one operation in flight. Every reply case that ends an
     * operation dismisses and nulls its own dialog, onPause dismisses and nulls all of them, and
     * reply cases skip their dialog work when the field is already null.
     */
    private ProgressDialog mPdSaveAccount;
    private ProgressDialog mPdLoadAccount;
    private ProgressDialog mPdDeleteAccount;
    private ProgressDialog mPdCreateAccount;
    private ProgressDialog mPdProcessPhoto;
    private ProgressDialog mPdUploadPhoto;
    /**
     * The strip always has as many slots as the adapter's image array, ten from the start;
     * updateUI refills them from the model's photos and taps are mapped back to photo numbers by
     * position.
     */
    private CoverFlow mCoverFlow;
    private ImageAdapter mCoverFlowImageAdapter;
    /**
     * Shared with the controller, which stores loaded and edited values in it; updateUI copies it
     * into the form, and the photo menus read its photos to decide which options to offer.
     */
    private AccountModel mModel;
    private CardView mCvBwibcDeleteProfile;
    private CardView mCvBwibcSaveProfile;
    private CardView mBwibcCreateProfile;
    private CardView mCvBwibcRegisterPhoneNumber;
    private CardView mCvBwibcLogOut;
    /**
     * The Handler that gets information back from the other threads and executes tasks in the main thread
     */
    private Handler mHandler;
    /**
     * Pickers and their callbacks live in fields so onActivityResult can submit the result to the
     * same picker, or to a rebuilt one wired with the stored callback when the picker field is
     * null.
     */
    private ImagePicker mImagePicker;
    private CameraImagePicker mCameraImagePicker;
    private ImagePickerCallback mImagePickerCallback;
    private ImagePickerCallback mCameraImagePickerCallback;
    private LinearLayout mLlEditProfileForm;
    private LinearLayout mLlUnableToLoad;
    /**
     * Temporary path returned by the camera picker when it starts; saved under "picker_path" in
     * onSaveInstanceState and restored in onActivityCreated so a rebuilt camera picker can be
     * reinitialised with it.
     */
    private String mPhotoTempLocalPath;

    /**
     * Creates the model first because the controller is built on top of it with the application
     * context, then registers a Handler(this) as outbox so controller replies reach handleMessage.
     * mHandler is the handler every reply case posts its UI work to. With no activity or resources
     * the method returns before any of this is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getActivity() == null) || (getResources() == null)) {
            return;
        }
        setHasOptionsMenu(true);
        mHandler = new Handler();
        mModel = new AccountModel();
        mModel.addListener(this);
        mController = new AccountController(mModel, getActivity().getApplicationContext());
        mController.addOutboxHandler(new Handler(this));
    }

    /**
     * Inflates the layout, logs a view_item analytics event, binds every view field, wires the
     * listeners and ends with load(). With no activity or resources the inflated view is returned
     * unwired; mLlUnableToLoad then stays null, which is the condition load() uses to return
     * without touching any view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View viewer = inflater.inflate(R.layout.fragment_account, container, false);
        if ((getActivity() == null) || (getResources() == null)) {
            return viewer;
        }

        // Analytics
        Bundle firebaseBundle = new Bundle();
        // The item_id, item_name and item_category keys with the view_item event name follow the
        // standard Firebase Analytics event parameters, so this screen is reported as a viewed
        // item.
        firebaseBundle.putString("item_id", "aAccountView");
        firebaseBundle.putString("item_name", "AccountView");
        firebaseBundle.putString("item_category", "View");
        WapoApplication.gFirebaseAnalytics.logEvent("view_item", firebaseBundle);

        mLlEditProfileForm = (LinearLayout) viewer.findViewById(R.id.edit_profile_form);
        mLlUnableToLoad = (LinearLayout) viewer.findViewById(R.id.edit_profile_unableToLoad);

        mBtnUnableToLoad = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.edit_profile_unableToLoad_button);

        mEdAge = (EditText) viewer.findViewById(R.id.edit_profile_age);
        mTvRoleTitle = (TextView) viewer.findViewById(R.id.edit_profile_roleTitle);
        mSpRole = (Spinner) viewer.findViewById(R.id.edit_profile_role);
        mEdTagLine = (EditText) viewer.findViewById(R.id.edit_profile_tagline);
        mLlSocialFieldsHolder = (LinearLayout) viewer.findViewById(R.id.edit_profile_form_social);
        mEdUsername = (EditText) viewer.findViewById(R.id.edit_profile_username);
        mEdInstagram = (EditText) viewer.findViewById(R.id.edit_profile_instagram);
        mEdTwitter = (EditText) viewer.findViewById(R.id.edit_profile_twitter);
        mEdHeightMetricCentimetres = (EditText) viewer.findViewById(R.id.height_row_centimetres_edittext);
        mEdHeightImperialFeet = (EditText) viewer.findViewById(R.id.height_row_feet_edittext);
        mEdHeightImperialInches = (EditText) viewer.findViewById(R.id.height_row_inches_edittext);
        mTvHeightMetricCentimetresSuffix = (TextView) viewer.findViewById(R.id.height_row_centimetres_suffix_textview);
        mTvHeightImperialFeetSuffix = (TextView) viewer.findViewById(R.id.height_row_feet_suffix_textview);
        mTvHeightImerialInchesSuffix = (TextView) viewer.findViewById(R.id.height_row_inches_suffix_textview);
        mEdWeightMetricKilograms = (EditText) viewer.findViewById(R.id.weight_row_kilograms_edittext);
        mEdWeightImperialStones = (EditText) viewer.findViewById(R.id.weight_row_stones_edittext);
        mEdWeightImperialPounds = (EditText) viewer.findViewById(R.id.weight_row_pounds_edittext);
        mEdWeightImperialUsaPounds = (EditText) viewer.findViewById(R.id.weight_row_allpounds_edittext);
        mTvWeightMetricKilogramsSuffix = (TextView) viewer.findViewById(R.id.weight_row_kilograms_suffix_textview);
        mTvWeightImperialStonesSuffix = (TextView) viewer.findViewById(R.id.weight_row_stones_suffix_textview);
        mTvWeightImperialPoundsSuffix = (TextView) viewer.findViewById(R.id.weight_row_pounds_suffix_textview);
        mTvWeightImperialUsaPoundsSuffix = (TextView) viewer.findViewById(R.id.weight_row_allpounds_suffix_textview);

        mSpMeasurementSystemWeight = (Spinner) viewer.findViewById(R.id.weight_measurement_system_spinner);
        mSpMeasurementSystemHeight = (Spinner) viewer.findViewById(R.id.height_measurement_system_spinner);

        // Two panels for phone registration: the prompt when the account is not yet secured and
        // the registered view when it is; displayEditProfileView picks at most one, and create
        // mode hides both.
        mLlProfileSharingHolder = viewer.findViewById(R.id.profile_sharing_holder);
        mLlProfileSharingRegisteredHolder = viewer.findViewById(R.id.profile_sharing_registered_holder);

        mTbcProfileSharingRegisteredPhoneNumber = (TextBoxCustom) viewer.findViewById(R.id.profile_sharing_registered_holderValue);

        mCvBwibcDeleteProfile = (CardView) viewer.findViewById(R.id.cv_bwibc_edit_profile_delete);
        mCvBwibcSaveProfile = (CardView) viewer.findViewById(R.id.cv_bwibc_edit_profile_save);
        mBwibcCreateProfile = (CardView) viewer.findViewById(R.id.bwibc_edit_profile_create);
        mCvBwibcRegisterPhoneNumber = (CardView) viewer.findViewById(R.id.cv_bwibc_register_phone_number);
        mCvBwibcLogOut = (CardView) viewer.findViewById(R.id.cv_bwibc_log_out_from_device);

        // The social fields are forced visible here whatever the layout declares, so the Instagram
        // and Twitter fields are always on the form.
        mLlSocialFieldsHolder.setVisibility(View.VISIBLE);

        // Automatically put the @ when they focus
        mEdInstagram.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus an empty field receives a leading @; on leaving, a field holding only @
                // is cleared, so a bare @ is never pushed to the model when updateModel later
                // reads the text.
                if (hasFocus) {
                    if (mEdInstagram.getText().length() == 0) {
                        mEdInstagram.setText("@");
                    }
                } else {
                    if (mEdInstagram.getText().toString().equals("@")) {
                        mEdInstagram.setText("");
                    }
                }
            }
        });

        // Automatically put the @ when they focus
        mEdTwitter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same rule as the Instagram field: empty gets @ on focus, and a lone @ is emptied
                // again when focus moves away.
                if (hasFocus) {
                    if (mEdTwitter.getText().length() == 0) {
                        mEdTwitter.setText("@");
                    }
                } else {
                    if (mEdTwitter.getText().toString().equals("@")) {
                        mEdTwitter.setText("");
                    }
                }
            }
        });

        // Initialise the onclick listeners
        View.OnClickListener oclDeleteProfile = new View.OnClickListener() {
            public void onClick(View v) {
                // Only opens the confirmation dialog; the delete request and its progress dialog
                // are started from that dialog's Yes button.
                showDeleteAccountConfirmationDialog();
            }
        };

        View.OnClickListener oclSaveProfile = new View.OnClickListener() {
            public void onClick(View v) {
                // An empty username stops the save with a dialog; the text is not trimmed, so a
                // username of spaces passes. updateModel runs before the save message so the
                // controller saves the current form values, and the non-cancelable saving dialog
                // stays until the update reply or onPause closes it.
                if (mEdUsername.getText().toString().equals("")) {
                    showChooseUsernameAtLeastDialog();
                } else {
                    updateModel();
                    mPdSaveAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.saving), true, false);
                    mController.handleMessage(AccountController.MESSAGE_UPDATE_ACCOUNT);
                }
            }
        };

        View.OnClickListener oclLogOut = new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation is non-cancelable, so back or outside taps do nothing and the
                // user must pick Log out or Cancel.
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.alert_areyousure_log_out))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Local profile data is removed and the Firebase session signed
                                // out before the login screen opens; finishing the host activity
                                // then takes this screen off the back stack.
                                WapoApplication.deleteProfileLocally(getActivity());
                                FirebaseAuth.getInstance().signOut();
                                Intent intent = new Intent(getActivity() ,LoginCreateActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        };

        View.OnClickListener oclCreateProfile = new View.OnClickListener() {
            public void onClick(View v) {
                // Same empty-username rule and ordering as saving, but sends
                // MESSAGE_CREATE_ACCOUNT; the create-done reply then starts the photo upload with
                // the create-profile type.
                if (mEdUsername.getText().toString().equals("")) {
                    showChooseUsernameAtLeastDialog();
                } else {
                    updateModel();
                    mPdCreateAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.creating_profile), true, false);
                    mController.handleMessage(AccountController.MESSAGE_CREATE_ACCOUNT);
                }
            }
        };

        View.OnClickListener oclRegisterPhoneNumber = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the FirebaseUI sign-in flow limited to phone verification; its outcome
                // comes back to onActivityResult under RC_SIGN_IN, where a success registers the
                // user with the controller.
                startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setProviders(
                                        Arrays.asList(new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build()))
                                .build(),
                        RC_SIGN_IN);
            }
        };

        // Create and save share one form; displayCreateProfileView and displayEditProfileView
        // decide which of the two buttons is visible at any time.
        mCvBwibcDeleteProfile.setOnClickListener(oclDeleteProfile);
        mCvBwibcSaveProfile.setOnClickListener(oclSaveProfile);
        mBwibcCreateProfile.setOnClickListener(oclCreateProfile);
        mCvBwibcLogOut.setOnClickListener(oclLogOut);
        mCvBwibcRegisterPhoneNumber.setOnClickListener(oclRegisterPhoneNumber);

        mBtnUnableToLoad.getButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Swaps the error panel back for the form before asking the controller to load
                // again; a further load error shows the panel once more. Unlike the save dialog,
                // this loading dialog is cancelable.
                displayEditProfileView();
                mController.handleMessage(AccountController.MESSAGE_LOAD_ACCOUNT);
                mPdLoadAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true, true);
            }
        });

        mSpMeasurementSystemWeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Both spinners write the same stored measurement system, so choosing a unit for
                // weight also switches the height row. The spinner position is stored as is and
                // localiseUI reads it back: 1 feet and inches with stones and pounds, 2 feet and
                // inches with total pounds, anything else centimetres and kilograms.
                WapoApplication.setMeasurementSystem(getActivity().getApplicationContext(), position);
                localiseUI();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e(WapoApplication.getTag(), "No spinner item selected");
            }
        });

        mSpMeasurementSystemHeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Same handling as the weight spinner; either spinner drives both the height and
                // weight rows through the shared stored value.
                WapoApplication.setMeasurementSystem(getActivity().getApplicationContext(), position);
                localiseUI();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e(WapoApplication.getTag(), "No spinner item selected");
            }
        });

        mSpRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Nothing is pushed when the role changes; updateModel reads the selected position
            // only when saving, creating or saving instance state.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                Log.e(WapoApplication.getTag(), "No spinner item selected");
            }
        });

        mCoverFlowImageAdapter = new ImageAdapter(viewer.getContext());
        mCoverFlow = (CoverFlow) viewer.findViewById(R.id.coverflow);
        mCoverFlow.setAdapter(mCoverFlowImageAdapter);
        // Sets the slot spacing, opens on slot 0 without animation and asks parent views not to
        // intercept touches, so horizontal swipes reach the strip instead of a scrolling parent.
        mCoverFlow.setSpacing(15);
        mCoverFlow.setSelection(0, false);
        mCoverFlow.setAnimationDuration(1000);
        mCoverFlow.requestDisallowInterceptTouchEvent(true);

        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View v, int photoNumberSelected, long id) {
                // Determine what kind of photo we have. Has a local or remote photo - has photo but locked - blank
                boolean isLocked = false;
                boolean isBlank = true;

                // Find the selected photo, if there is one
                for (Photo photo : mModel.getPhotos()) {
                    // A slot counts as blank unless a model photo has the same photo number; if
                    // two photos share a number the later one's lock flag wins. Example: photos
                    // numbered 0 and 2, a tap on slot 1 opens the blank-slot menu.
                    if (photo.getPhotoNumber() == photoNumberSelected) {
                        isBlank = false;
                        isLocked = photo.getIsLocked();
                    }
                }

                // Four menus in all: a blank slot offers gallery or camera; a locked photo adds
                // unlock and delete; an unlocked photo with a stored account id above zero adds
                // lock and delete; without such an id only delete is added.
                if (isBlank) {
                    // Load no photo selected popup
                    IconizedMenu popupTracksMenu = new IconizedMenu(v.getContext(), v);
                    popupTracksMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_no_photo, popupTracksMenu.getMenu());
                    popupTracksMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean processed = false;
                            if (item.getItemId() == R.id.menu_options_no_photo_gallery) {
                                // Goes through the permissions dispatcher, which calls
                                // choosePhotoFromGallery at once if storage read permission is
                                // held and otherwise requests it first, with the slot number
                                // carried along.
                                AccountFragmentPermissionsDispatcher.choosePhotoFromGalleryWithCheck(AccountFragment.this, photoNumberSelected);
                                processed = true;
                            } else if (item.getItemId() == R.id.menu_options_no_photo_camera) {
                                AccountFragmentPermissionsDispatcher.choosePhotoFromCameraWithCheck(AccountFragment.this, photoNumberSelected);
                                processed = true;
                            }
                            return processed;
                        }
                    });
                    popupTracksMenu.show();
                } else if (isLocked) {
                    // Load has photo but locked photo popup
                    IconizedMenu popupTracksMenu = new IconizedMenu(v.getContext(), v);
                    popupTracksMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_with_locked_photo, popupTracksMenu.getMenu());
                    popupTracksMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean processed = false;
                            if (item.getItemId() == R.id.menu_options_with_locked_photo_gallery) {
                                AccountFragmentPermissionsDispatcher.choosePhotoFromGalleryWithCheck(AccountFragment.this, photoNumberSelected);
                                processed = true;
                            } else if (item.getItemId() == R.id.menu_options_with_locked_photo_camera) {
                                AccountFragmentPermissionsDispatcher.choosePhotoFromCameraWithCheck(AccountFragment.this, photoNumberSelected);
                                processed = true;
                            } else if (item.getItemId() == R.id.menu_options_with_locked_photo_unlock) {
                                // Unlock is offered only on the locked menu; unlockPhoto shows a
                                // toast and leaves the subscription check out, unlike lockPhoto.
                                unlockPhoto(photoNumberSelected);
                                processed = true;
                            } else if (item.getItemId() == R.id.menu_options_with_locked_photo_delete) {
                                deletePhoto(photoNumberSelected);
                                processed = true;
                            }
                            return processed;
                        }
                    });
                    popupTracksMenu.show();
                } else {
                    // The lock option depends on a stored account id above zero; with no id, the
                    // create-mode menu without lock is shown instead.
                    if (WapoApplication.getAccountId(getActivity()) > 0) {
                        // Load has photo (you can edit)
                        IconizedMenu popupTracksMenu = new IconizedMenu(v.getContext(), v);
                        popupTracksMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_with_photo_edit, popupTracksMenu.getMenu());
                        popupTracksMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean processed = false;
                                if (item.getItemId() == R.id.menu_options_with_photo_edit_gallery) {
                                    AccountFragmentPermissionsDispatcher.choosePhotoFromGalleryWithCheck(AccountFragment.this, photoNumberSelected);
                                    processed = true;
                                } else if (item.getItemId() == R.id.menu_options_with_photo_edit_camera) {
                                    AccountFragmentPermissionsDispatcher.choosePhotoFromCameraWithCheck(AccountFragment.this, photoNumberSelected);
                                    processed = true;
                                } else if (item.getItemId() == R.id.menu_options_with_photo_edit_lock) {
                                    lockPhoto(photoNumberSelected);
                                    processed = true;
                                } else if (item.getItemId() == R.id.menu_options_with_photo_edit_delete) {
                                    deletePhoto(photoNumberSelected);
                                    processed = true;
                                }
                                return processed;
                            }
                        });
                        popupTracksMenu.show();
                    } else {
                        // Load has photo (you cannot edit)
                        IconizedMenu popupTracksMenu = new IconizedMenu(v.getContext(), v);
                        popupTracksMenu.getMenuInflater().inflate(R.menu.account_fragment_photo_options_with_photo_create, popupTracksMenu.getMenu());
                        popupTracksMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean processed = false;
                                if (item.getItemId() == R.id.menu_options_with_photo_create_gallery) {
                                    AccountFragmentPermissionsDispatcher.choosePhotoFromGalleryWithCheck(AccountFragment.this, photoNumberSelected);
                                    processed = true;
                                } else if (item.getItemId() == R.id.menu_options_with_photo_create_camera) {
                                    AccountFragmentPermissionsDispatcher.choosePhotoFromCameraWithCheck(AccountFragment.this, photoNumberSelected);
                                    processed = true;
                                } else if (item.getItemId() == R.id.menu_options_with_photo_create_delete) {
                                    deletePhoto(photoNumberSelected);
                                    processed = true;
                                }
                                return processed;
                            }
                        });
                        popupTracksMenu.show();
                    }
                }
            }
        });

        // Do final loading
        load();

        return viewer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This loads the data in the backbone model
     */
    public void load() {
        if ((getActivity() == null) || (getResources() == null)) {
            return;
        }

        if (mLlUnableToLoad == null) {
            return; // Views have not been created yet
        }

        // A stored account id above zero takes the edit path: edit layout, a load request and a
        // cancelable loading dialog closed by the load reply. Any other id takes the create path
        // and shows the create layout.
        if (WapoApplication.getAccountId(getActivity().getApplicationContext()) > 0) {
            // Load the existing profile
            displayEditProfileView();
            mController.handleMessage(AccountController.MESSAGE_LOAD_ACCOUNT);
            mPdLoadAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true, true);
        } else {
            displayCreateProfileView();
            // In the build isWapaBuild reports, the three-step rules dialog is shown before
            // sign-up. Otherwise an empty model username triggers the over-18 alert, while a model
            // that already holds a username is simply drawn into the form with updateUI.
            if (WapoApplication.isWapaBuild(WapoApplication.gApplicationContext)) {
                // Show the rules before sign-up
                showWapaRules();
            } else {
                if (mModel.getUsername().equals("")) {
                    showOver18AlertDialog();
                } else {
                    // Show the details already held in the model
                    updateUI();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((getActivity() == null) || (getResources() == null)) {
            return;
        }
    }

    /**
     * Dismisses and nulls all six progress dialogs so none outlives the paused screen. Reply cases
     * check these fields for null, so a reply arriving after the pause skips its dialog work; for
     * example a create-done reply then builds no upload dialog but still requests the upload.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ((getActivity() == null) || (getResources() == null)) {
            return;
        }

        if (mPdSaveAccount != null) {
            if (mPdSaveAccount.isShowing()) {
                mPdSaveAccount.dismiss();
            }
            mPdSaveAccount = null;
        }

        if (mPdLoadAccount != null) {
            if (mPdLoadAccount.isShowing()) {
                mPdLoadAccount.dismiss();
            }
            mPdLoadAccount = null;
        }

        if (mPdDeleteAccount != null) {
            if (mPdDeleteAccount.isShowing()) {
                mPdDeleteAccount.dismiss();
            }
            mPdDeleteAccount = null;
        }

        if (mPdCreateAccount != null) {
            if (mPdCreateAccount.isShowing()) {
                mPdCreateAccount.dismiss();
            }
            mPdCreateAccount = null;
        }

        if (mPdProcessPhoto != null) {
            if (mPdProcessPhoto.isShowing()) {
                mPdProcessPhoto.dismiss();
            }
            mPdProcessPhoto = null;
        }

        if (mPdUploadPhoto != null) {
            if (mPdUploadPhoto.isShowing()) {
                mPdUploadPhoto.dismiss();
            }
            mPdUploadPhoto = null;
        }
    }

    /**
     * Restores the camera temp path saved in onSaveInstanceState, so a camera result delivered to
     * a recreated fragment can reinitialise its rebuilt picker with the file location.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                mPhotoTempLocalPath = savedInstanceState.getString("picker_path");
            }
        }
    }

    /**
     * Pushes the current form into the model before state is saved, so typed values reach the
     * model. picker_path is written even when null, and onActivityCreated then restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ((getActivity() != null) && (getResources() != null)) {
            updateModel();
        }
        outState.putString("picker_path", mPhotoTempLocalPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Model change notifications are ignored here; the form is refreshed only from controller
     * replies, which call updateUI.
     */
    @Override
    public void onChange(AccountModel model) {

    }

    /**
     * Dispatches controller replies by msg.what. Values needed later are read from msg or the
     * model at once, then the UI work is posted to mHandler; each runnable rechecks activity and
     * resources because the fragment may detach in between. Returns true for every listed reply
     * and false for any other value.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean processed = false;

        switch (msg.what) {
            case AccountController.MESSAGE_CREATE_ACCOUNT_DONE:
                // Profile created, now upload the photos
                final int createAccountPhotosCount = mModel.getPhotos().size();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The whole dialog block depends on the create dialog still existing;
                        // after onPause has cleared it no upload dialog is built at all.
                        if (getActivity() != null && getResources() != null && mPdCreateAccount != null) {
                            if (mPdCreateAccount.isShowing()) {
                                mPdCreateAccount.dismiss();
                            }
                            mPdCreateAccount = null;

                            hideAllKeyboards();

                            // A cancelable horizontal dialog with range 0 to 100: progress replies
                            // set its value and the upload done or error reply dismisses it. Its
                            // cancel listener is empty, so cancelling only closes the dialog and
                            // sends nothing to the controller.
                            mPdUploadPhoto = new ProgressDialog(getActivity());
                            mPdUploadPhoto.setCancelable(true);
                            mPdUploadPhoto.setMessage("Uploading photo ...");
                            mPdUploadPhoto.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mPdUploadPhoto.setProgress(0);
                            mPdUploadPhoto.setMax(100);
                            mPdUploadPhoto.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                }
                            });

                            if (createAccountPhotosCount > 0) {
                                mPdUploadPhoto.show();
                            }
                        }
                        // Sent outside the activity check, so the upload is requested even when
                        // the fragment has detached or the create dialog was already cleared.
                        mController.handleMessage(AccountController.MESSAGE_UPLOAD_PHOTOS, AccountController.UPLOAD_PHOTO_TYPE_CREATE_PROFILE);
                    }
                });
                processed = true;
                break;

            // A create failure closes the dialog, hides the keyboard and shows a short centred
            // toast; the form keeps its values, so pressing create again retries with them.
            case AccountController.MESSAGE_CREATE_ACCOUNT_ERROR:
                // Error creating profile for some reason
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdCreateAccount != null) {
                            if (mPdCreateAccount.isShowing()) {
                                mPdCreateAccount.dismiss();
                            }
                            mPdCreateAccount = null;
                        }

                        hideAllKeyboards();

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getString(R.string.alert_problemcreatingprofile), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_UPDATE_ACCOUNT_DONE:
                // Profile saved, now upload the photos
                final int updateAccountPhotosCount = mModel.getPhotos().size();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && getResources() != null && mPdSaveAccount != null) {
                            if (mPdSaveAccount.isShowing()) {
                                mPdSaveAccount.dismiss();
                            }
                            mPdSaveAccount = null;

                            hideAllKeyboards();
                            mPdUploadPhoto = new ProgressDialog(getActivity());
                            mPdUploadPhoto.setCancelable(true);
                            mPdUploadPhoto.setMessage(getResources().getString(R.string.ady));
                            mPdUploadPhoto.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mPdUploadPhoto.setProgress(0);
                            mPdUploadPhoto.setMax(100);
                            mPdUploadPhoto.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                }
                            });

                            if (updateAccountPhotosCount > 0) {
                                mPdUploadPhoto.show();
                            }
                        }
                        mController.handleMessage(AccountController.MESSAGE_UPLOAD_PHOTOS, AccountController.UPLOAD_PHOTO_TYPE_UPDATE_PROFILE);
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_UPDATE_ACCOUNT_ERROR:
                // A save failure closes the saving dialog and shows a short toast; the model still
                // holds the values updateModel pushed before the request.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdSaveAccount != null) {
                            if (mPdSaveAccount.isShowing()) {
                                mPdSaveAccount.dismiss();
                            }
                            mPdSaveAccount = null;
                        }

                        hideAllKeyboards();

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getString(R.string.alert_problemsavingprofile), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_DELETE_ACCOUNT_DONE:
                // After deletion the screen switches to create mode, which also disables the
                // drawer, and a single OK dialog confirms; the form fields keep their values until
                // the user edits them.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;

                        if (mPdDeleteAccount != null) {
                            if (mPdDeleteAccount.isShowing()) {
                                mPdDeleteAccount.dismiss();
                            }
                            mPdDeleteAccount = null;
                        }

                        hideAllKeyboards();

                        displayCreateProfileView();

                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.your_profile_has_been_deleted_from_our_systems_fee))
                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        final android.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_DELETE_ACCOUNT_ERROR:
                // A delete failure uses a long toast and leaves the screen in edit mode.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;

                        if (mPdDeleteAccount != null) {
                            if (mPdDeleteAccount.isShowing()) {
                                mPdDeleteAccount.dismiss();
                            }
                            mPdDeleteAccount = null;
                        }

                        hideAllKeyboards();

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getString(R.string.alert_problemdeletingprofile), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_LOAD_ACCOUNT_DONE:
                // Fills the form from the freshly loaded model, then always asks the controller to
                // upload dirty photos, even when the fragment detached in between and the form was
                // not redrawn.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() != null) && (getResources() != null)) {
                            updateUI();
                            if (mPdLoadAccount != null) {
                                if (mPdLoadAccount.isShowing()) {
                                    mPdLoadAccount.dismiss();
                                }
                                mPdLoadAccount = null;
                            }
                        }
                        mController.handleMessage(AccountController.MESSAGE_UPLOAD_DIRTY_PHOTOS);
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_LOAD_ACCOUNT_ERROR:
                // Show the error view
                mHandler.post(new Runnable() {
                    public void run() {
                        // This is the only reply that swaps the form for the retry panel; the
                        // panel's button returns to the form and sends a new load request.
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdLoadAccount != null) {
                            if (mPdLoadAccount.isShowing()) {
                                mPdLoadAccount.dismiss();
                            }
                            mPdLoadAccount = null;
                        }

                        displayErrorLoadingView();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_PROCESS_DONE:
                // Processing success closes the processing dialog and redraws from the model, so
                // the new photo appears in its slot before any upload.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdProcessPhoto != null) {
                            if (mPdProcessPhoto.isShowing()) {
                                mPdProcessPhoto.dismiss();
                            }
                            mPdProcessPhoto = null;
                        }

                        updateUI();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_PROCESS_ERROR:
                // msg.obj must be a Boolean; it is unboxed before the post, so a null value would
                // throw here rather than in the runnable.
                final boolean photoAlreadyAdded = (Boolean) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdProcessPhoto != null) {
                            if (mPdProcessPhoto.isShowing()) {
                                mPdProcessPhoto.dismiss();
                            }
                            mPdProcessPhoto = null;
                        }

                        // true picks the already-added message, false the general photo error;
                        // both are short centred toasts.
                        if (photoAlreadyAdded) {
                            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.adz)), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getString(R.string.alert_addingphotoerror), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_DELETE_DONE:
                // Deletion is shown only by redrawing the strip from the model; no dialog was
                // opened for it.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;

                        updateUI();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_LOCK_DONE:
                // Lock results only show toasts and the strip is not redrawn; the next tap reads
                // the lock state from mModel to choose its menu.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.aea)), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_LOCK_ERROR:
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.aeb)), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_PROCESS_START:
                // Needs no UI work because the processing dialog was already shown by the picker
                // callback before processPhoto ran.
                processed = true;
                break;

            case AccountController.MESSAGE_UPLOAD_PHOTOS_DONE:
                // msg.obj carries the upload type given in the request, for example
                // UPLOAD_PHOTO_TYPE_CREATE_PROFILE from the create-done case, and selects the
                // follow-up below.
                final int uploadPhotoType = (Integer) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdUploadPhoto != null) {
                            if (mPdUploadPhoto.isShowing()) {
                                mPdUploadPhoto.dismiss();
                            }
                            mPdUploadPhoto = null;
                        }

                        // Create type: switch to edit mode and show a confirmation dialog. Update
                        // type: redraw and confirm the save. Retry type: redraw only. Any other
                        // type just closes the upload dialog.
                        if (uploadPhotoType == AccountController.UPLOAD_PHOTO_TYPE_CREATE_PROFILE) {
                            // Switch to edit mode once the photos are uploaded
                            if (getActivity() != null) {
                                displayEditProfileView();
                            }

                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.your_profile_has_been_created_check_out_whos_onlin))
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            if (getActivity() != null) {
                                                // getActivity is checked again inside the click
                                                // because the dialog can outlive the attachment; the
                                                // drawer opens on the MENU_ITEM_INDEX_GUYS item
                                                // after 300 ms, and the cast needs a MainActivity
                                                // host.
                                                new Handler().postDelayed(((MainActivity)getActivity()).openDrawerAnimatedSelectItemRunnable(MainActivity.MENU_ITEM_INDEX_GUYS), 300);
                                            }
                                        }
                                    });
                            final android.app.AlertDialog alert = builder.create();
                            alert.show();
                        }

                        if (uploadPhotoType == AccountController.UPLOAD_PHOTO_TYPE_UPDATE_PROFILE) {
                            updateUI();
                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.your_changes_have_been_saved))
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final android.app.AlertDialog alert = builder.create();
                            alert.show();
                        }

                        if (uploadPhotoType == AccountController.UPLOAD_PHOTO_TYPE_RETRY) {
                            updateUI();
                        }
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_UPLOAD_PHOTOS_ERROR:
                // Upload failure closes the upload dialog and shows a long toast; the reply does
                // not say which upload type failed, so create and update end the same way here.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdUploadPhoto != null) {
                            if (mPdUploadPhoto.isShowing()) {
                                mPdUploadPhoto.dismiss();
                            }
                            mPdUploadPhoto = null;
                        }

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.aec)), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_UPLOAD_PHOTO_PROGRESS:
                // msg.obj is the progress as an Integer on the dialog's 0 to 100 range; progress
                // arriving while no upload dialog is showing, as with zero photos, is dropped.
                final int progressPercentage = (Integer) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (mPdUploadPhoto == null) {
                            return;
                        }
                        if (!mPdUploadPhoto.isShowing()) {
                            return;
                        }
                        mPdUploadPhoto.setProgress(progressPercentage);

                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_UNLOCK_DONE:
                // Unlock results are toasts only; like locking, the strip is not redrawn.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.aeab)), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_PHOTO_UNLOCK_ERROR:
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;

                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.aeb)), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_REGISTER_DIGITS_DONE:
                // Phone registration succeeded: an OK dialog confirms it and the edit layout is
                // redrawn, so the registration section switches to the registered panel with the
                // stored number.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.alert_addingloginprofilesuccess))
                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        final android.app.AlertDialog alert = builder.create();
                        alert.show();

                        displayEditProfileView();
                    }
                });
                processed = true;
                break;

            case AccountController.MESSAGE_REGISTER_DIGITS_ERROR:
                // msg.obj is the error text; the exact value userShouldLogin selects the
                // profile-already-exists alert, and any other text is shown after the generic
                // error string and a colon.
                final String registerDigitsErrorString = (String) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((getActivity() == null) || (getResources() == null)) return;
                        if (registerDigitsErrorString.equals("userShouldLogin")) {
                            String profileAlreadyExistsAlert = getString(R.string.alert_addingloginprofilealreadyexists);
                            profileAlreadyExistsAlert = WapoApplication.appify(getActivity(), profileAlreadyExistsAlert);
                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                            builder.setMessage(profileAlreadyExistsAlert)
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final android.app.AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.aeb) + " : " + registerDigitsErrorString)
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final android.app.AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
                processed = true;
                break;

        }

        return processed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if ((getActivity() == null) || (getResources() == null)) {
            return;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if ((getActivity() == null) || (getResources() == null)) {
            return;
        }
    }

    /**
     * No menu items are added by this fragment; this returns true for every item, attached or not,
     * so it reports each item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((getActivity() == null) || (getResources() == null)) {
            return true;
        }

        return true;
    }

    /**
     * Pushes each form field to the model through formChanged, one MESSAGE_UPDATE_MODEL per field.
     * Text fields always go; unit fields only while shown, so the hidden unit system cannot
     * overwrite the visible one. The role goes last by its resource id.
     */
    public void updateModel() {
        // Push the form values into the model
        formChanged(mEdAge.getId());
        formChanged(mEdUsername.getId());
        formChanged(mEdTagLine.getId());
        formChanged(mEdInstagram.getId());
        formChanged(mEdTwitter.getId());

        // isShown is true only when the view and every ancestor are visible, so these checks
        // follow localiseUI and also skip every unit field while the form itself is hidden.
        if (mEdHeightMetricCentimetres.isShown()) {
            formChanged(mEdHeightMetricCentimetres.getId());
        }
        if (mEdHeightImperialFeet.isShown()) {
            formChanged(mEdHeightImperialFeet.getId());
        }
        if (mEdHeightImperialInches.isShown()) {
            formChanged(mEdHeightImperialInches.getId());
        }
        if (mEdWeightMetricKilograms.isShown()) {
            formChanged(mEdWeightMetricKilograms.getId());
        }
        if (mEdWeightImperialStones.isShown()) {
            formChanged(mEdWeightImperialStones.getId());
        }
        if (mEdWeightImperialPounds.isShown()) {
            formChanged(mEdWeightImperialPounds.getId());
        }
        if (mEdWeightImperialUsaPounds.isShown()) {
            formChanged(mEdWeightImperialUsaPounds.getId());
        }

        formChanged(R.id.edit_profile_role);
    }

    /**
     * Maps a view id to a single-entry HashMap keyed by that id and sends it with
     * MESSAGE_UPDATE_MODEL; the controller decides how each value is parsed. An id not listed here
     * sends nothing.
     */
    public void formChanged(int formElementId) {
        if (formElementId == R.id.edit_profile_age) {
            HashMap<Integer, String> paramsAge = new HashMap<Integer, String>();
            paramsAge.put(R.id.edit_profile_age, mEdAge.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsAge);
        } else if (formElementId == R.id.edit_profile_username) {
            HashMap<Integer, String> paramsUsername = new HashMap<Integer, String>();
            paramsUsername.put(R.id.edit_profile_username, mEdUsername.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsUsername);
        } else if (formElementId == R.id.edit_profile_tagline) {
            HashMap<Integer, String> paramsTagLine = new HashMap<Integer, String>();
            paramsTagLine.put(R.id.edit_profile_tagline, mEdTagLine.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsTagLine);
        } else if (formElementId == R.id.edit_profile_instagram) {
            HashMap<Integer, String> paramsInstagram = new HashMap<Integer, String>();
            paramsInstagram.put(R.id.edit_profile_instagram, mEdInstagram.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsInstagram);
        } else if (formElementId == R.id.edit_profile_twitter) {
            HashMap<Integer, String> paramsTwitter = new HashMap<Integer, String>();
            paramsTwitter.put(R.id.edit_profile_twitter, mEdTwitter.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsTwitter);
        } else if (formElementId == R.id.height_row_centimetres_edittext) {
            HashMap<Integer, String> paramsHeightCentimetres = new HashMap<Integer, String>();
            paramsHeightCentimetres.put(R.id.height_row_centimetres_edittext, mEdHeightMetricCentimetres.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsHeightCentimetres);
        } else if (formElementId == R.id.height_row_feet_edittext) {
            // Feet and inches go together as feet|inches, and only when both are empty or both
            // filled. Example: 5 and 10 sends 5|10; 5 with empty inches sends nothing and the
            // model keeps its old height. The inches branch sends the same string under its own
            // id.
            Boolean feetAndInchesBothEmpty = mEdHeightImperialFeet.getText().toString().equals("") && mEdHeightImperialInches.getText().toString().equals("");
            Boolean feetAndInchesBothFilled = (!mEdHeightImperialFeet.getText().toString().equals("") && !mEdHeightImperialInches.getText().toString().equals(""));

            if (feetAndInchesBothEmpty || feetAndInchesBothFilled) {
                HashMap<Integer, String> paramsHeightFeet = new HashMap<Integer, String>();
                paramsHeightFeet.put(R.id.height_row_feet_edittext, mEdHeightImperialFeet.getText().toString() + "|" + mEdHeightImperialInches.getText().toString());
                mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsHeightFeet);
            }
        } else if (formElementId == R.id.height_row_inches_edittext) {
            Boolean inchesAndFeetBothEmpty = mEdHeightImperialFeet.getText().toString().equals("") && mEdHeightImperialInches.getText().toString().equals("");
            Boolean inchesAndFeetFilled = !mEdHeightImperialFeet.getText().toString().equals("") && !mEdHeightImperialInches.getText().toString().equals("");

            if (inchesAndFeetBothEmpty || inchesAndFeetFilled) {
                HashMap<Integer, String> paramsHeightInches = new HashMap<Integer, String>();
                paramsHeightInches.put(R.id.height_row_inches_edittext, mEdHeightImperialFeet.getText().toString() + "|" + mEdHeightImperialInches.getText().toString());
                mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsHeightInches);
            }
        } else if (formElementId == R.id.weight_row_allpounds_edittext) {
            HashMap<Integer, String> paramsWeightUsaPounds = new HashMap<Integer, String>();
            paramsWeightUsaPounds.put(R.id.weight_row_allpounds_edittext, mEdWeightImperialUsaPounds.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsWeightUsaPounds);
        } else if (formElementId == R.id.weight_row_kilograms_edittext) {
            HashMap<Integer, String> paramsWeightKilograms = new HashMap<Integer, String>();
            paramsWeightKilograms.put(R.id.weight_row_kilograms_edittext, mEdWeightMetricKilograms.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsWeightKilograms);
        } else if (formElementId == R.id.weight_row_pounds_edittext) {
            HashMap<Integer, String> paramsWeightPounds = new HashMap<Integer, String>();
            // Stones and pounds always go together as stones|pounds, even when one side is empty;
            // 11 with empty pounds sends 11|. The stones branch below sends the same pair under
            // its own id.
            paramsWeightPounds.put(R.id.weight_row_pounds_edittext, mEdWeightImperialStones.getText().toString() + "|" + mEdWeightImperialPounds.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsWeightPounds);
        } else if (formElementId == R.id.weight_row_stones_edittext) {
            HashMap<Integer, String> paramsWeightStones = new HashMap<Integer, String>();
            paramsWeightStones.put(R.id.weight_row_stones_edittext, mEdWeightImperialStones.getText().toString() + "|" + mEdWeightImperialPounds.getText().toString());
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsWeightStones);
        } else if (formElementId == R.id.edit_profile_role) {
            HashMap<Integer, String> paramsRole = new HashMap<Integer, String>();
            // The role is the spinner's selected position as text, for example 2 for the third
            // entry; updateUI maps a stored role of -1 back to position 0.
            paramsRole.put(R.id.edit_profile_role, String.valueOf(mSpRole.getSelectedItemPosition()));
            mController.handleMessage(AccountController.MESSAGE_UPDATE_MODEL, paramsRole);
        }
    }

    /**
     * Reached through the dispatcher once storage read permission is held. Slots 0 to 4 are open
     * to all; slot 5 and above need a subscription, or a premium dialog appears that differs by
     * whether a stored account id exists. Example: an unsubscribed user with account id 12 tapping
     * slot 7 sees the with-profile dialog.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void choosePhotoFromGallery(final int photoNumberSelected) {
        try {
            if (WapoApplication.isUserSubscribed(getActivity()) || photoNumberSelected < 5) {
                getPhotoFromGallery(photoNumberSelected);
            } else {
                final int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());
                if (accountId > 0) {
                    android.app.AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithProfile(getActivity());
                    alert.show();
                } else {
                    android.app.AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithoutProfile(getActivity());
                    alert.show();
                }
            }
        } catch (Exception e) {
            // Any exception in the check or picker start ends in this long error toast, which
            // carries its own number to tell it from the camera path.
            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), "ERROR 1. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Same slot and subscription rule as the gallery path but starts the camera picker; as its
     * annotation shows it is gated on storage read permission only, and its error toast has a
     * different number.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void choosePhotoFromCamera(final int photoNumberSelected) {
        try {
            if (WapoApplication.isUserSubscribed(getActivity()) || photoNumberSelected < 5) {
                getPhotoFromCamera(photoNumberSelected);
            } else {
                final int accountId = WapoApplication.getAccountId(getActivity().getApplicationContext());
                if (accountId > 0) {
                    android.app.AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithProfile(getActivity());
                    alert.show();
                } else {
                    android.app.AlertDialog alert = SubscriptionDialogs.PremiumOnly_ExtraPhotosWithoutProfile(getActivity());
                    alert.show();
                }
            }
        } catch (Exception e) {
            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), "ERROR 2. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Creates a fresh camera picker per request, capped at 1136 by 1136, with thumbnails and
     * without metadata. The callback closes over photoNumber, so the result lands in the slot that
     * was tapped.
     */
    public void getPhotoFromCamera(final int photoNumber) {
        this.mCameraImagePicker = new CameraImagePicker(this);
        mCameraImagePicker.ensureMaxSize(1136, 1136);
        mCameraImagePicker.shouldGenerateMetadata(false);
        mCameraImagePicker.shouldGenerateThumbnails(true);
        this.mCameraImagePickerCallback = new ImagePickerCallback() {

            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                // Only the first chosen image is used; a detached fragment or an empty or null
                // list is logged and otherwise ignored, with no dialog shown.
                if (getActivity() == null || list == null || list.size() <= 0) {
                    Log.e(WapoApplication.getTag(), "Error on onImagesChosen, getActivity() or list is null, or list.size == 0");
                    return;
                }

                ChosenImage chosenImage = list.get(0);

                String filePath = chosenImage.getOriginalPath();
                // The cancelable processing dialog is closed by the process done or error reply,
                // or by processPhoto itself when the path is empty.
                mPdProcessPhoto = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.aee), true, true);
                processPhoto(filePath, photoNumber);
            }

            @Override
            public void onError(String s) {
                if (getActivity() == null) {
                    return;
                }
                // Camera errors appear in a MaterialDialog with the error text after the generic
                // message; gallery errors below are only logged.
                new MaterialDialog.Builder(getActivity())
                        .content(getResources().getString(R.string.aeb) + " " + s)
                        .positiveText(R.string.ok)
                        .show();
            }
        };
        this.mCameraImagePicker.setImagePickerCallback(this.mCameraImagePickerCallback);
        // The returned path is kept so onActivityResult can reinitialise a rebuilt camera picker
        // after the fragment is recreated while the camera is open.
        mPhotoTempLocalPath = this.mCameraImagePicker.pickImage();
    }

    /**
     * Same shape as the camera path with no thumbnails; the callback is kept in a field so
     * onActivityResult can attach it to a rebuilt picker if this one is gone.
     */
    public void getPhotoFromGallery(final int photoNumber) {
        this.mImagePicker = new ImagePicker(this);
        this.mImagePicker.setRequestId(1234);
        mImagePicker.ensureMaxSize(1136, 1136);
        mImagePicker.shouldGenerateMetadata(false);
        mImagePicker.shouldGenerateThumbnails(false);
        mImagePickerCallback = new ImagePickerCallback() {

            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                if (getActivity() == null || list == null || list.size() <= 0) {
                    return;
                }
                // Here the processing dialog opens before the first image is read, the reverse of
                // the camera callback; either way processPhoto follows at once.
                mPdProcessPhoto = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.aee), true, true);
                ChosenImage chosenImage = list.get(0);

                String filePath = chosenImage.getOriginalPath();
                processPhoto(filePath, photoNumber);
            }

            @Override
            public void onError(String s) {
                Log.e(WapoApplication.getTag(), "Error when choosing photo form gallery: " + s);
            }
        };
        mImagePicker.setImagePickerCallback(mImagePickerCallback);
        mImagePicker.pickImage();
    }

    /**
     * Run by the dispatcher when storage permission has been refused for good; only a long toast
     * is shown and no picker opens.
     */
    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showNeverAskForStoragePermissions() {
        ToastCompat.makeText(getActivity(), getResources().getString(R.string.permission_storage_neverask), Toast.LENGTH_LONG).show();
    }

    /**
     * Forwards the permission result to the dispatcher, which then runs the pending photo chooser
     * or the never-ask handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AccountFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Routes by request code. Picker results go to the existing picker or to a rebuilt one. A
     * successful phone sign-in stores the number and registers the user with the controller; any
     * other sign-in result shows an error dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 3111: image picked from the device
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // A null picker means the fragment was recreated while the picker activity was
                // open; the replacement gets the stored callback and the incoming request code
                // before submit is called.
                if (mImagePicker == null) {
                    mImagePicker = new ImagePicker(this);
                    mImagePicker.setImagePickerCallback(mImagePickerCallback);
                    mImagePicker.setRequestId(requestCode);
                }
                mImagePicker.submit(data);

            // 4222: image taken with the camera
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (mCameraImagePicker == null) {
                    mCameraImagePicker = new CameraImagePicker(this);
                    mCameraImagePicker.setImagePickerCallback(mCameraImagePickerCallback);
                    mCameraImagePicker.setRequestId(requestCode);
                    // reinitialize receives the temp path restored from instance state, so the
                    // rebuilt camera picker can find the file it asked the camera to write.
                    mCameraImagePicker.reinitialize(mPhotoTempLocalPath);
                }
                mCameraImagePicker.submit(data);
            } else if (requestCode == RC_SIGN_IN) {
                IdpResponse.fromResultIntent(data);

                // getIdToken(true) asks for a fresh token but its result is not awaited. The phone
                // number is stored under kRegisteredDigitsPhoneNumber, which
                // displayEditProfileView later reads for the registered-number text.
                final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                firebaseUser.getIdToken(true);
                PrimitiveDataStorage.saveString(getActivity(), "kRegisteredDigitsPhoneNumber", firebaseUser.getPhoneNumber());

                // The controller answers with MESSAGE_REGISTER_DIGITS_DONE or
                // MESSAGE_REGISTER_DIGITS_ERROR, both handled in handleMessage.
                mController.handleMessage(AccountController.MESSAGE_REGISTER_DIGITS, firebaseUser);
            }
        } else {
            if (requestCode == RC_SIGN_IN) {
                final IdpResponse response = IdpResponse.fromResultIntent(data);
                // The checks run in sequence and later matches overwrite earlier text; a response
                // with another error code leaves the text empty, so the dialog shows only the
                // generic prefix and colon.
                String errorMessage = "";
                if (response == null) {
                    // User pressed back
                    errorMessage = "Cancelled";
                }
                // 10: no network
                if (response != null && response.getErrorCode() == 10) {
                    errorMessage = "No internet";
                }
                // 20: unknown error
                if (response != null && response.getErrorCode() == 20) {
                    errorMessage = "Unknown";
                }

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.aeb) + " : " + errorMessage)
                        .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Shows a short toast first, then asks the controller to unlock the slot; the outcome arrives
     * as MESSAGE_PHOTO_UNLOCK_DONE or _ERROR. Unlike locking, no subscription check applies.
     */
    private void unlockPhoto(final int photoNumberSelected) {
        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.adx)), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        try {
            mController.handleMessage(AccountController.MESSAGE_PHOTO_UNLOCK, photoNumberSelected);
        } catch (Exception e) {
            ToastCompat toast2 = ToastCompat.makeText(getActivity().getApplicationContext(), "Error 793. Email help@support.example", Toast.LENGTH_LONG);
            toast2.setGravity(Gravity.CENTER, 0, 0);
            toast2.show();
        }
    }

    /**
     * Only subscribers can lock a photo; others get the general premium dialog and no request is
     * sent. An exception from the check or request becomes a long error toast.
     */
    private void lockPhoto(final int photoNumberSelected) {
        try {
            if (WapoApplication.isUserSubscribed(getActivity())) {
                ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), (getResources().getString(R.string.adw)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                mController.handleMessage(AccountController.MESSAGE_PHOTO_LOCK, photoNumberSelected);
            } else {
                android.app.AlertDialog alert = SubscriptionDialogs.PremiumOnly_General(getActivity());
                alert.show();
            }
        } catch (Exception e) {
            ToastCompat toast2 = ToastCompat.makeText(getActivity().getApplicationContext(), "Error 986. Email help@support.example", Toast.LENGTH_LONG);
            toast2.setGravity(Gravity.CENTER, 0, 0);
            toast2.show();
        }
    }

    /**
     * Sends the slot number to the controller with no confirmation step and no progress dialog;
     * the delete-done reply redraws the strip.
     */
    private void deletePhoto(final int photoNumberSelected) {
        try {
            mController.handleMessage(AccountController.MESSAGE_PHOTO_DELETE, photoNumberSelected);
        } catch (Exception e) {
            ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), "Error 164. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // Hand the chosen photo to the controller, or report an error when there is no path
    protected void processPhoto(String imagePathLocal, int photoNumber) {
        // The Photo is built from the local path, the tapped slot number and fixed flags, then
        // passed to the controller, which replies with the process done or error message. On a
        // null or empty path the processing dialog is closed and an error toast posted through
        // mHandler.
        if (imagePathLocal != null && !imagePathLocal.equals("")) {
            Photo photo = new Photo(
                    imagePathLocal,
                    photoNumber,
                    false,
                    true,
                    false,
                    true);

            mController.handleMessage(AccountController.MESSAGE_PHOTO_PROCESS, photo);
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mPdProcessPhoto != null) {
                        if (mPdProcessPhoto.isShowing()) {
                            mPdProcessPhoto.dismiss();
                        }
                        mPdProcessPhoto = null;
                    }

                    ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), R.string.aeb, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     * Copies an image URI into a private app file named photoFilename and returns its absolute
     * path. URIs from the listed gallery and photos content providers open through the content
     * resolver; anything else opens as a URL stream. Any exception while opening or copying
     * returns null.
     */
    private String getImageRemoteToLocal(String photoFilename, Uri photoUriRemote) {
        InputStream inputStream;
        try {
            if ((photoUriRemote.toString().startsWith("content://com.google.android.gallery3d")) || (photoUriRemote.toString().startsWith("content://com.android.sec.gallery3d"))) {
                inputStream = getActivity().getApplicationContext().getContentResolver().openInputStream(photoUriRemote);
            } else if ((photoUriRemote.toString().startsWith("content://com.google.android.apps.photos.content"))) {
                inputStream = WapoApplication.gApplicationContext.getContentResolver().openInputStream(photoUriRemote);
            } else {
                inputStream = new URL(photoUriRemote.toString()).openStream();
            }
            OutputStream output;

            try {
                // Copies in 1024-byte chunks until read returns -1; if the output file cannot be
                // opened, the error is logged and the path is still returned below.
                output = getActivity().getApplicationContext().openFileOutput(photoFilename, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int len;

                while ((len = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.close();
            } catch (FileNotFoundException e) {
                Log.e(WapoApplication.getTag(), "Exception: " + e.getMessage());
                e.printStackTrace();
            }
            return getActivity().getApplicationContext().getFileStreamPath(photoFilename).getAbsolutePath();
        } catch (Exception e) {
            Log.e(WapoApplication.getTag(), "Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Non-cancelable with a single OK; both the save and the create buttons stop here when the
     * username is empty.
     */
    public void showChooseUsernameAtLeastDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_youmustchooseausername))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Non-cancelable alert with the cache error text and a single OK.
     */
    public void showCacheErrorDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_cacheerror))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public void showDeleteAccountConfirmationDialog() {

        // The notification for an elevated profile is different
        String warningText = getString(R.string.alert_confirmdeleteprofile);

        // The warning switches to the elevated variant when isAccountSecureWithDigits is true;
        // otherwise the plain confirmation is used.
        if (WapoApplication.isAccountSecureWithDigits(getActivity())) {
            warningText = getString(R.string.alert_confirmdeleteprofileelevated);
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(warningText)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes opens a non-cancelable deleting dialog and sends
                        // MESSAGE_DELETE_ACCOUNT; the dialog stays until the delete reply or
                        // onPause closes it.
                        mPdDeleteAccount = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_profile), true, false);
                        mController.handleMessage(AccountController.MESSAGE_DELETE_ACCOUNT);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A welcome alert followed by three rule dialogs, each opened from the previous positive
     * button. A No on any rule opens the not-suitable alert; the last OK does nothing, leaving the
     * create form usable. Every step is non-cancelable, and the activity context is captured once
     * so nested callbacks never call getActivity again.
     */
    public void showWapaRules() {
        final Context activityContext = getActivity();
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activityContext);
        String alertString = activityContext.getString(R.string.brendawelcomemessage);

        alertString = WapoApplication.appify(activityContext, alertString);

        builder.setMessage(alertString)
                .setCancelable(false)
                .setPositiveButton(activityContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Opened from the welcome OK, so the rules appear strictly in order one to
                        // three and never together.
                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activityContext);
                        builder.setMessage(activityContext.getString(R.string.rule1message))
                                .setTitle(activityContext.getString(R.string.alert_rule1of3))
                                .setCancelable(false)
                                .setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showBrendaNotSuitableAlert();
                                    }
                                })
                                .setPositiveButton(activityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activityContext);
                                        builder.setMessage(activityContext.getString(R.string.rule2message))
                                                .setTitle(activityContext.getString(R.string.alert_rule2of3))
                                                .setCancelable(false)
                                                .setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        showBrendaNotSuitableAlert();
                                                    }
                                                })
                                                .setPositiveButton(activityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activityContext);
                                                        String ruleThreeString = activityContext.getString(R.string.rule3message);

                                                        ruleThreeString = WapoApplication.appify(activityContext, ruleThreeString);

                                                        builder.setMessage(ruleThreeString)
                                                                .setTitle(activityContext.getString(R.string.alert_rule3of3))
                                                                .setCancelable(false)
                                                                .setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        showBrendaNotSuitableAlert();
                                                                    }
                                                                })
                                                                .setPositiveButton(activityContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    // Accepting the third rule only closes the dialog;
                                                                    // no state is stored, so the rules show again
                                                                    // whenever load() takes the create path.
                                                                    public void onClick(DialogInterface dialog, int id) {

                                                                    }
                                                                });
                                                        final android.app.AlertDialog alert = builder.create();
                                                        alert.show();
                                                    }
                                                });
                                        final android.app.AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                        final android.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The alert has no buttons and cannot be cancelled, so it offers no way to dismiss it; the
     * create button is disabled as well, which blocks profile creation in this fragment instance.
     */
    public void showBrendaNotSuitableAlert() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        String brendaAlertString = getString(R.string.alert_brendanotsuitable);

        brendaAlertString = WapoApplication.appify(getActivity(), brendaAlertString);

        builder.setMessage(brendaAlertString)
                .setCancelable(false);
        final android.app.AlertDialog alert = builder.create();
        alert.show();
        mBwibcCreateProfile.setEnabled(false);

    }

    /**
     * The over-18 text is passed through WapoApplication.appify before display, as the rule alerts
     * are; only OK closes it.
     */
    public void showOver18AlertDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        String alertString = getString(R.string.alert_youmustbeover18);

        alertString = WapoApplication.appify(getActivity(), alertString);

        builder.setMessage(alertString)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hides the whole form and shows the retry panel; the panel's button reverses this before
     * reloading.
     */
    public void displayErrorLoadingView() {
        mLlEditProfileForm.setVisibility(View.GONE);
        mLlUnableToLoad.setVisibility(View.VISIBLE);
    }


    /**
     * Edit mode: drawer enabled, title set, delete and save shown, create hidden, then the unit
     * fields localised. The cast requires a MainActivity host, and the registration panels depend
     * on the flags checked below.
     */
    public void displayEditProfileView() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setDrawerDisabled(false);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.edit_profile));
        }
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlEditProfileForm.setVisibility(View.VISIBLE);
        mCvBwibcDeleteProfile.setVisibility(View.VISIBLE);
        // The registration section appears only when
        // WapoApplication.gShouldShowProfileRegistrationOptions is set: the registered panel if
        // the account is secured, else the register prompt; with the flag off both stay hidden.
        if (WapoApplication.gShouldShowProfileRegistrationOptions) {
            if (WapoApplication.isAccountSecureWithDigits(getActivity())) {

                // Show the registered details
                mLlProfileSharingHolder.setVisibility(View.GONE);
                mLlProfileSharingRegisteredHolder.setVisibility(View.VISIBLE);

                // An empty stored number falls back to the unknown-number text instead of
                // appending a blank after the registered label.
                if (PrimitiveDataStorage.getString(getActivity(), "kRegisteredDigitsPhoneNumber").length() > 0) {
                    mTbcProfileSharingRegisteredPhoneNumber.mTvBody.setText(getResources().getString(R.string.profile_sharing_registered_body) + " " + PrimitiveDataStorage.getString(getActivity(), "kRegisteredDigitsPhoneNumber"));
                } else {
                    mTbcProfileSharingRegisteredPhoneNumber.mTvBody.setText(getResources().getString(R.string.profile_sharing_registered_unknown_number_body));
                }

            } else {
                mLlProfileSharingHolder.setVisibility(View.VISIBLE);
                mLlProfileSharingRegisteredHolder.setVisibility(View.GONE);
            }
        } else {
            mLlProfileSharingHolder.setVisibility(View.GONE);
            mLlProfileSharingRegisteredHolder.setVisibility(View.GONE);
        }
        mCvBwibcSaveProfile.setVisibility(View.VISIBLE);
        mBwibcCreateProfile.setVisibility(View.GONE);

        // In the isWapaBuild build the role row is hidden in both modes; updateModel still sends
        // the spinner's position.
        if (WapoApplication.isWapaBuild(WapoApplication.gApplicationContext)) {
            mTvRoleTitle.setVisibility(View.GONE);
            mSpRole.setVisibility(View.GONE);
        }

        // localiseUI runs on every mode switch, so the unit fields match the stored system before
        // the user edits.
        localiseUI();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Create mode: drawer disabled, only the create button shown and both registration panels
     * hidden, since registration appears only in edit mode.
     */
    public void displayCreateProfileView() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setDrawerDisabled(true);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.createprofile));
        }
        mLlUnableToLoad.setVisibility(View.GONE);
        mLlEditProfileForm.setVisibility(View.VISIBLE);
        mCvBwibcDeleteProfile.setVisibility(View.GONE);
        mCvBwibcSaveProfile.setVisibility(View.GONE);
        mBwibcCreateProfile.setVisibility(View.VISIBLE);
        mLlProfileSharingHolder.setVisibility(View.GONE);
        mLlProfileSharingRegisteredHolder.setVisibility(View.GONE);

        if (WapoApplication.isWapaBuild(WapoApplication.gApplicationContext)) {
            mTvRoleTitle.setVisibility(View.GONE);
            mSpRole.setVisibility(View.GONE);
        }

        localiseUI();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Copies the model into every field; a null model or a null value clears the field. Age and
     * role use -1 for unset: age shows blank and role falls back to position 0.
     */
    private void updateUI() {
        if (mModel != null && mModel.getUsername() != null) {
            mEdUsername.setText(mModel.getUsername());
        } else {
            mEdUsername.setText("");
        }

        if (mModel != null && mModel.getTagline() != null) {
            mEdTagLine.setText(mModel.getTagline());
        } else {
            mEdTagLine.setText("");
        }

        if (mModel != null && mModel.getInstagram() != null) {
            mEdInstagram.setText(mModel.getInstagram());
        } else {
            mEdInstagram.setText("");
        }

        if (mModel != null && mModel.getTwitter() != null) {
            mEdTwitter.setText(mModel.getTwitter());
        } else {
            mEdTwitter.setText("");
        }

        if (mModel != null && mModel.getAge() != -1) {
            mEdAge.setText(Integer.toString(mModel.getAge()));
        } else {
            mEdAge.setText("");
        }

        if (mModel != null && mModel.getRole() != -1) {
            mSpRole.setSelection(mModel.getRole());
        } else {
            mSpRole.setSelection(0);
        }

        double heightCm = 0;
        // Height is stored in centimetres and shown truncated, e.g. 180.7 becomes 180; feet and
        // remaining inches come from Measurements and are truncated too. All three fields are
        // filled whatever is visible, so a unit switch shows matching values.
        if (mModel != null && mModel.getHeight() > 0) {
            heightCm = mModel.getHeight();
            mEdHeightMetricCentimetres.setText(Integer.toString((int) heightCm));
            mEdHeightImperialFeet.setText(Integer.toString((int) Measurements.MetricHeightToFeet(heightCm)));
            mEdHeightImperialInches.setText(Integer.toString((int) Measurements.MetricHeightToInchesRemaining(heightCm)));
        } else {
            mEdHeightMetricCentimetres.setText("");
            mEdHeightImperialFeet.setText("");
            mEdHeightImperialInches.setText("");
        }


        double weightKg = 0;
        // Weight is stored in kilograms and truncated the same way; stones with remaining pounds
        // and total pounds are all filled from it, so any unit system shows a value.
        if (mModel != null && mModel.getWeight() > 0) {
            weightKg = mModel.getWeight();
            mEdWeightMetricKilograms.setText(Integer.toString((int) weightKg));
            mEdWeightImperialStones.setText(Integer.toString((int) Measurements.MetricWeightToStones(weightKg)));
            mEdWeightImperialPounds.setText(Integer.toString((int) Measurements.MetricWeightToPoundsRemaining(weightKg)));
            mEdWeightImperialUsaPounds.setText(Integer.toString((int) Measurements.MetricWeightToPounds(weightKg)));
        } else {
            mEdWeightMetricKilograms.setText("");
            mEdWeightImperialStones.setText("");
            mEdWeightImperialPounds.setText("");
            mEdWeightImperialUsaPounds.setText("");
        }

        if (mModel != null && mModel.getPhotos() != null) {
            // Ten placeholder URLs, one per slot; each model photo replaces the entry at its photo
            // number, so photo numbers must lie between 0 and 9 or the array index throws.
            String[] imageUrls = new String[]{
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                    "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename
            };

            for (Photo photo : mModel.getPhotos()) {
                if (photo.getIsRemote()) {
                    // Remote photos use the no-cache host with the 300 thumbnail path; local ones
                    // point into the app files directory, which ImageAdapter treats as a file
                    // because the string has no http.
                    imageUrls[photo.getPhotoNumber()] = "http://" + WapoApplication.gStorageNoCacheUrl + "/" + WapoApplication.gGridThumbPath300 + "/" + photo.getFilename();
                } else {
                    imageUrls[photo.getPhotoNumber()] = getActivity().getApplicationContext().getFilesDir().getPath() + "/" + photo.getFilename();
                }
            }
            mCoverFlowImageAdapter.updateImages(imageUrls);
        }
    }

    /**
     * Shows exactly one unit layout per stored system: 1 feet and inches with stones and pounds, 2
     * feet and inches with total pounds, any other value centimetres and kilograms. Suffix labels
     * follow their fields, and both spinners are set to the same position.
     */
    private void localiseUI() {
        if (WapoApplication.getMeasurementSystem(getActivity().getApplicationContext()) == 1) {
            mSpMeasurementSystemHeight.setSelection(1);
            mSpMeasurementSystemWeight.setSelection(1);
            mEdHeightImperialInches.setVisibility(View.VISIBLE);
            mEdHeightImperialFeet.setVisibility(View.VISIBLE);
            mEdHeightMetricCentimetres.setVisibility(View.GONE);
            mEdWeightImperialPounds.setVisibility(View.VISIBLE);
            mEdWeightImperialStones.setVisibility(View.VISIBLE);
            mEdWeightImperialUsaPounds.setVisibility(View.GONE);
            mEdWeightMetricKilograms.setVisibility(View.GONE);
            mTvHeightImerialInchesSuffix.setVisibility(View.VISIBLE);
            mTvHeightImperialFeetSuffix.setVisibility(View.VISIBLE);
            mTvHeightMetricCentimetresSuffix.setVisibility(View.GONE);
            mTvWeightImperialPoundsSuffix.setVisibility(View.VISIBLE);
            mTvWeightImperialStonesSuffix.setVisibility(View.VISIBLE);
            mTvWeightImperialUsaPoundsSuffix.setVisibility(View.GONE);
            mTvWeightMetricKilogramsSuffix.setVisibility(View.GONE);
        } else if (WapoApplication.getMeasurementSystem(getActivity().getApplicationContext()) == 2) {
            mSpMeasurementSystemHeight.setSelection(2);
            mSpMeasurementSystemWeight.setSelection(2);
            mEdHeightImperialInches.setVisibility(View.VISIBLE);
            mEdHeightImperialFeet.setVisibility(View.VISIBLE);
            mEdHeightMetricCentimetres.setVisibility(View.GONE);
            mEdWeightImperialPounds.setVisibility(View.GONE);
            mEdWeightImperialStones.setVisibility(View.GONE);
            mEdWeightImperialUsaPounds.setVisibility(View.VISIBLE);
            mEdWeightMetricKilograms.setVisibility(View.GONE);
            mTvHeightImerialInchesSuffix.setVisibility(View.VISIBLE);
            mTvHeightImperialFeetSuffix.setVisibility(View.VISIBLE);
            mTvHeightMetricCentimetresSuffix.setVisibility(View.GONE);
            mTvWeightImperialPoundsSuffix.setVisibility(View.GONE);
            mTvWeightImperialStonesSuffix.setVisibility(View.GONE);
            mTvWeightImperialUsaPoundsSuffix.setVisibility(View.VISIBLE);
            mTvWeightMetricKilogramsSuffix.setVisibility(View.GONE);
        } else {
            mSpMeasurementSystemHeight.setSelection(0);
            mSpMeasurementSystemWeight.setSelection(0);
            mEdHeightImperialInches.setVisibility(View.GONE);
            mEdHeightImperialFeet.setVisibility(View.GONE);
            mEdHeightMetricCentimetres.setVisibility(View.VISIBLE);
            mEdWeightImperialPounds.setVisibility(View.GONE);
            mEdWeightImperialStones.setVisibility(View.GONE);
            mEdWeightImperialUsaPounds.setVisibility(View.GONE);
            mEdWeightMetricKilograms.setVisibility(View.VISIBLE);
            mTvHeightImerialInchesSuffix.setVisibility(View.GONE);
            mTvHeightImperialFeetSuffix.setVisibility(View.GONE);
            mTvHeightMetricCentimetresSuffix.setVisibility(View.VISIBLE);
            mTvWeightImperialPoundsSuffix.setVisibility(View.GONE);
            mTvWeightImperialStonesSuffix.setVisibility(View.GONE);
            mTvWeightImperialUsaPoundsSuffix.setVisibility(View.GONE);
            mTvWeightMetricKilogramsSuffix.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide all keyboards
     */
    public void hideAllKeyboards() {
        // Hides the soft keyboard for each editable field's window, visible or not, so whichever
        // field had focus loses its keyboard before a result dialog or toast appears.
        InputMethodManager imm = (InputMethodManager) WapoApplication.gApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdAge.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdTagLine.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdUsername.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdInstagram.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdTwitter.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdHeightMetricCentimetres.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdHeightImperialFeet.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightMetricKilograms.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdHeightImperialInches.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightImperialStones.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightImperialPounds.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdWeightImperialUsaPounds.getWindowToken(), 0);
    }

    /**
     * Adapter for the cover-flow strip holding one image string per slot, starting as ten
     * placeholders. updateImages replaces the whole array and refreshes the strip, so the slot
     * count equals the length of the last array passed.
     */
    public class ImageAdapter extends BaseAdapter {
        private FileInputStream fis;
        int mGalleryItemBackground;
        private Context mContext;
        private String[] mImageUrls = new String[]{
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename,
                "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + WapoApplication.gNoPhotoPlusFilename
        };

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mImageUrls.length;
        }

        public Object getItem(int position) {
            return mImageUrls[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * The scale halves per step from the centre: offset 0 gives 1, offset 1 or -1 gives 0.5,
         * offset 3 gives 0.125. Math.abs makes it symmetric, and focused is not used.
         */
        public float getScale(boolean focused, int offset) {
        /* Formula: 1 / (2 ^ offset) */
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }


        /**
         * Builds a new ImageView on each call with the nophoto drawable, sized square from
         * COVERFLOW_IMAGE_WIDTH converted from dp to pixels. Entries containing http load through
         * AQuery; other entries are treated as local file paths, decoded and cropped square here.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mContext.getResources().getInteger(R.integer.COVERFLOW_IMAGE_WIDTH), mContext.getResources().getDisplayMetrics());

            ImageView i = new ImageView(mContext);
            i.setImageResource(R.drawable.nophoto);
            i.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageWidth));
            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // Enable AntiAlias, making the drawing sharper
            ((BitmapDrawable)i.getDrawable()).setAntiAlias(true);

            AQuery aq = new AQuery(convertView);


            if (mImageUrls[position].contains("http")) {
                // AQuery loads the URL with memory and file caching and a network fade-in; the
                // nophoto drawable stays until the image arrives.
                aq.id(i).image(mImageUrls[position], true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
            } else {
                // Check the bitmap bounds
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                if ((bounds.outWidth == -1)) {
                    Log.e(WapoApplication.getTag(), "bmpOriginal does not have dimensions");
                } else {
                    int widthMax = imageWidth;
                    int heightMax = imageWidth; // Square

                    int widthBounds = bounds.outWidth;
                    int heightBounds = bounds.outHeight;

                    boolean withinBounds = widthBounds <= widthMax && heightBounds <= heightMax;

                    int inSampleSize;
                    // An inSampleSize of 0 decodes at full size, since BitmapFactory treats values
                    // below 1 as 1; otherwise it is the width ratio rounded, e.g. 1136 pixels into
                    // 300 gives 3.79, rounded to 4.
                    if (withinBounds) {
                        inSampleSize = 0;
                    } else {
                        inSampleSize = Math.round((float) widthBounds / (float) widthMax);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving
                    // the decoded bitmap's memory and dropping alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = inSampleSize;


                    Bitmap bmpSampled = BitmapFactory.decodeFile(mImageUrls[position], options);
                    if (bmpSampled != null) {

                        int widthOriginal = bmpSampled.getWidth();
                        int heightOriginal = bmpSampled.getHeight();

                        // The crop will be the largest square it can fit into the existing aspect ratio
                        int targetDimension = (widthOriginal <= heightOriginal ? widthOriginal : heightOriginal);

                        Bitmap bmpSquare = null;
                        int offsetX = 0;
                        int offsetY = 0;
                        // The square is taken from the top-left corner with a side one less than
                        // the shorter edge; a 300 by 400 bitmap gives 299 by 299.
                        int targetDimensionWidth = targetDimension - 1;
                        int targetDimensionHeight = targetDimension - 1;
                        try {
                            bmpSquare = Bitmap.createBitmap(bmpSampled, offsetX, offsetY, targetDimensionWidth, targetDimensionHeight);
                        } catch (OutOfMemoryError e) {
                            // On OutOfMemoryError a garbage collection is requested and the same
                            // crop retried once; a second failure leaves bmpSquare null and the
                            // placeholder stays.
                            System.gc();
                            targetDimensionWidth = targetDimension - 1;
                            targetDimensionHeight = targetDimension - 1;
                            try {
                                bmpSquare = Bitmap.createBitmap(bmpSampled, offsetX, offsetY, targetDimensionWidth, targetDimensionHeight);
                            } catch (OutOfMemoryError ee) {
                                Log.e(WapoApplication.getTag(), "Out of memory error in account fragment");
                            }
                        }

                        if (bmpSquare != null) {
                            aq.id(i).image(bmpSquare);
                        } else {
                            Log.e(WapoApplication.getTag(), "bmpSquare is null");
                        }
                    } else {
                        Log.e(WapoApplication.getTag(), "bmpSampled is null");
                    }
                }
            }

            return i;
        }

        /**
         * Replaces the whole slot array and calls notifyDataSetChanged, so the strip redraws every
         * slot; the array passed sets the new slot count.
         */
        public void updateImages(String[] urls) {
            mImageUrls = urls;
            notifyDataSetChanged();
        }
    }
}
