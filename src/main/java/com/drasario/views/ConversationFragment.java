/*
 * Drives one chat screen: it reads both user ids, the other user's name, photo and language, and
 * any shared images from the host activity's intent extras, then builds a ConversationModel and a
 * ConversationController and wires up the message list, the text composer and pop-up panels for
 * photos, videos and location. User actions become controller requests through handleMessage(int,
 * Object). The controller reports back through the Handler given to addOutboxHandler, and this
 * class's handleMessage(Message) re-posts each result to mHandler, which updates the model and
 * refreshes the adapter. Shared state includes the model's conversation list, mPdWorking (the
 * progress dialog that requests open and results close), the draft and keyboard height kept in
 * PrimitiveDataStorage, and the static WapoApplication.gLastLocation that the location code fills.
 * onCreateView must find extras for the controller, adapter, list and composer fields to exist;
 * most later callbacks expect them.
 */
package com.drasario.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.ConversationListAdapter;
import com.drasario.adapters.RecentlySentPhotosGridAdapter;
import com.drasario.adapters.RecentlySentVideosGridAdapter;
import com.drasario.controllers.ConversationController;
import com.drasario.models.ConversationModel;
import com.drasario.models.RecentlySentPhotosModel;
import com.drasario.models.RecentlySentVideosModel;
import com.drasario.models.messages.chats.ObjMessage_NEW_MESSAGES_RECEIVED;
import com.drasario.models.messages.conversation.ObjMessage_LOAD_CONVERSATION;
import com.drasario.models.messages.conversation.ObjMessage_SEND_MESSAGE;
import com.drasario.models.messages.conversation.ObjMessage_SEND_MESSAGE_DONE;
import com.drasario.scrolllisteners.EndlessScrollListenerReversed;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.EmojiKeyboard;
import com.drasario.utils.KeyboardHeightObserver;
import com.drasario.utils.KeyboardHeightProvider;
import com.drasario.utils.LegacyLocation;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.SharedIntentsReceived;
import com.drasario.widgets.SubscriptionDialogs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import moe.banana.support.ToastCompat;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ConversationFragment extends Fragment implements Handler.Callback, MessagesSingleton.MessagesListener, KeyboardHeightObserver, ConversationActivity.OnBackPressedListener, OnMapReadyCallback, EmojiKeyboard.EmojiKeyboardListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tag for this class's own Log calls; the location and connection callbacks log under
     * WapoApplication.getTag() instead.
     */
    public String mLogTag = "WM.ConversationFragment";

    // model
    private ConversationModel mModel;

    // controller
    private ConversationController mController;
    /**
     * Plain Handler created in onCreateView on the UI thread. Every controller result is re-posted
     * through it, and the location worker thread uses it to get back onto the UI thread.
     */
    private Handler mHandler;

    /**
     * Root view inflated in onCreateView; it is the source of contexts for colours and storage,
     * the anchor for Snackbars, and the parent view handed to EmojiKeyboard.
     */
    private View mViewer;

    private ListView mListView;
    private ConversationListAdapter mAdapter;
    /**
     * Set from each LOAD_CONVERSATION_DONE result; while true, the endless scroll listener stops
     * asking the controller for more pages.
     */
    private boolean mDidReachDataEnd = false;

    private LinearLayout mLlComposerContent;
    /**
     * Empty block under the composer. When a panel opens while no soft keyboard is up, it is sized
     * to the stored keyboard height and made visible, so the composer sits as if a keyboard were
     * showing. Closing the panel and onPause hide it again.
     */
    private LinearLayout mLlComposeContentKeyboardPlaceholder;
    private EditText mEdMessageTextBox;
    private ImageView mBtnSend;
    private EmojiKeyboard mEmojiKeyboard;
    private KeyboardHeightProvider mKeyboardHeightProvider;
    /**
     * Last height reported through onKeyboardHeightChanged. 0 means no soft keyboard is on screen,
     * and loadOverKeyboardView uses that to decide whether the placeholder must reserve the space.
     */
    private int mKeyboardHeightCurrently = 0;

    private ImageView mIvBtnComposerText;
    private ImageView mIvBtnComposerPhotos;
    private ImageView mIvBtnComposerVideos;
    private ImageView mIvBtnComposerLocation;
    private ImageView mIvBtnComposerTranslateButton;
    /**
     * Single progress-dialog slot. Translation, upload and save requests assign a new dialog here.
     * The matching result case in handleMessage, or onPause, dismisses it and sets it back to
     * null, so a result that comes later just finds null and skips the dismissal.
     */
    private ProgressDialog mPdWorking;
    /**
     * Holds the text typed before translation while the box shows a translated version. Empty
     * means the box holds the user's own text. The composer translate button reads it to choose
     * between translating and restoring.
     */
    private String mUntranslatedMessageText = "";

    /**
     * Indexes shared by loadOverKeyboardView and highlightComposerActionBarButton for the four
     * composer tabs; TEXT stands for the state with no pop-up panel.
     */
    private final int COMPOSER_ACTIONBAR_BUTTON_TEXT = 0;
    private final int COMPOSER_ACTIONBAR_BUTTON_PHOTOS = 1;
    private final int COMPOSER_ACTIONBAR_BUTTON_VIDEOS = 2;
    private final int COMPOSER_ACTIONBAR_BUTTON_LOCATION = 3;

    /**
     * Panel views for photos, videos and location. They are inflated once in onCreateView without
     * being attached to a parent, and later handed to EmojiKeyboard to show above the composer.
     */
    private View mLlPopupComposerPhotos;
    private View mLlPopupComposerVideos;
    private View mLlPopupComposerLocation;

    /**
     * Rebuilt each time the photo or video panel opens. The grids stay empty until the
     * LOAD_RECENT_PHOTOS_DONE or LOAD_RECENT_VIDEOS_DONE result fills these models.
     */
    private RecentlySentPhotosModel mModelRecentlySentPhotos;
    private RecentlySentPhotosGridAdapter mRecentlySentPhotosAdapter;
    private RecentlySentVideosModel mModelRecentlySentVideos;
    private RecentlySentVideosGridAdapter mRecentlySentVideosAdapter;

    /**
     * Play services client used only for the fused location API. It is connected in onCreateView,
     * and onDestroyView disconnects it and sets it to null.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Pickers and their callbacks are kept as fields so that onActivityResult can hand the
     * returned Intent to the same picker. When a picker field is null it builds a new picker
     * around the stored callback.
     */
    private ImagePicker mImagePicker;
    private ImagePickerCallback mImagePickerCallback;
    private CameraImagePicker mCameraImagePicker;
    private ImagePickerCallback mCameraImagePickerCallback;

    private VideoPicker mVideoPicker;
    private VideoPickerCallback mVideoPickerCallback;
    private CameraVideoPicker mCameraVideoPicker;
    private VideoPickerCallback mCameraVideoPickerCallback;

    /**
     * True when the other user's language string differs from the device language (worked out in
     * onCreateView). It controls the composer translate button and is passed on to the list
     * adapter.
     */
    private Boolean mShouldShowTranslateOptions;

    /**
     * Only logs. All setup happens in onCreateView, once the view and the intent extras are
     * available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(mLogTag, "ConversationFragment. OnCreate");

        if (getActivity() == null || getResources() == null) {
            return;
        }


    }

    /**
     * Inflates the layout and, when the host activity's intent has extras, builds the whole
     * screen. That covers the location client, keyboard observer, model and controller, toolbar,
     * composer buttons, draft restore, message list, first conversation load and the shared-image
     * prompt. Without extras it only logs, and mModel, mController, mListView and the composer
     * fields stay null. The location client and keyboard provider are still created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(mLogTag, "ConversationFragment. OnCreateView");

        mViewer = inflater.inflate(R.layout.fragment_conversation, container, false);

        // Returning before any setup means no location client, listener or controller is created
        // once the fragment has lost its activity.
        if (getActivity() == null || getResources() == null) {
            return mViewer;
        }

        // Connecting here, long before the location panel is used, gives getLocation's wait for a
        // connection a head start. onConnected also stores a first location in
        // WapoApplication.gLastLocation.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();


        setHasOptionsMenu(true);

        // start() is deferred with post until the root view has been attached. The observer is set
        // in onResume and cleared in onPause.
        mKeyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        mViewer.post(new Runnable() {
            @Override
            public void run() {
                mKeyboardHeightProvider.start();
            }
        });

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            mModel = new ConversationModel();

            // Two handlers are involved. The one passed to addOutboxHandler delivers controller
            // results to handleMessage(Message), and mHandler is where those results are re-posted
            // as UI runnables.
            mHandler = new Handler();
            mController = new ConversationController(mModel, getActivity().getApplicationContext());
            mController.addOutboxHandler(new Handler(this));

            // Bundle.getInt gives 0 and getString gives null for a missing key, so these setters
            // get those defaults when the caller left a key out.
            mModel.setThisBoyId(extras.getInt("thisBoyId"));
            mModel.setThatBoyId(extras.getInt("thatBoyId"));
            mModel.setUsernameThatBoy(extras.getString("usernameThatBoy"));
            mModel.setPhotoFilenameThatBoy(extras.getString("photoFilenameThatBoy"));
            mModel.setPhotoFilenameThatBoy(extras.getString("photoFilenameThatBoy"));
            mModel.setThatBoyLanguage(extras.getString("languageThatBoy"));

            // stuff for sharing images
            ArrayList<Uri> sharedImageUris = extras.getParcelableArrayList("sharedImages");
            // Null when nothing was shared. Both the prompt further down and the SEND_MESSAGE_DONE
            // case check for null and for an empty list before reading it.
            mModel.setSharedImageUris(sharedImageUris);

            // Marks this conversation as the active one in the singleton; onDestroyView resets the
            // id to -1.
            MessagesSingleton.getInstance().setThatBoyIdActiveConversation(mModel.getThatBoyId());

            mToolbar = (Toolbar) mViewer.findViewById(R.id.toolbar);
            // The class check is exact, so the toolbar is shown only when the host is
            // ConversationActivity itself; any other host, including a subclass, gets it hidden.
            if (getActivity().getClass() == ConversationActivity.class) {
                mToolbar.setVisibility(View.VISIBLE);
                mToolbar.setTitle(mModel.getUsernameThatBoy());
                ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                mToolbar.setVisibility(View.GONE);
            }

            mLlComposerContent = (LinearLayout) mViewer.findViewById(R.id.composerContent);
            mLlComposeContentKeyboardPlaceholder = (LinearLayout) mViewer.findViewById(R.id.composerKeyboardPlaceholder);
            mIvBtnComposerText = (ImageView) mViewer.findViewById(R.id.composerActionBarText);
            mIvBtnComposerPhotos = (ImageView) mViewer.findViewById(R.id.composerActionBarPhotos);
            mIvBtnComposerVideos = (ImageView) mViewer.findViewById(R.id.composerActionBarVideos);
            mIvBtnComposerLocation = (ImageView) mViewer.findViewById(R.id.composerActionBarLocation);

            mLlPopupComposerPhotos = inflater.inflate(R.layout.fragment_conversation_send_photos, container, false);
            mLlPopupComposerVideos = inflater.inflate(R.layout.fragment_conversation_send_videos, container, false);
            mLlPopupComposerLocation = inflater.inflate(R.layout.fragment_conversation_send_location, container, false);

            // Each check sets the flag when one lower-cased language string does not contain the
            // other, so the flag stays false only when each contains the other, that is, when they
            // are equal. Example: other user "en-us", device "en": "en-us" contains "en", but "en"
            // does not contain "en-us", so the flag becomes true. With "es" and "en" the first
            // check already sets it. A null or empty language leaves it false.
            mShouldShowTranslateOptions = false;
            if (mModel.getThatBoyLanguage() != null && mModel.getThatBoyLanguage().toLowerCase().length() > 0) {
                if (!mModel.getThatBoyLanguage().toLowerCase().contains(Locale.getDefault().getLanguage().toString().toLowerCase())) {
                    mShouldShowTranslateOptions = true;
                }
                if (!(Locale.getDefault().getLanguage().toString().toLowerCase()).contains(mModel.getThatBoyLanguage().toLowerCase())) {
                    mShouldShowTranslateOptions = true;
                }
            }
            mIvBtnComposerTranslateButton = (ImageView) mViewer.findViewById(R.id.composerTranslateButton);
            // Tapping toggles the box. With nothing stored in mUntranslatedMessageText, it sends
            // the box text for translation. Otherwise it puts the stored text back and resets the
            // icon.
            mIvBtnComposerTranslateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUntranslatedMessageText.length() == 0) {
                        mUntranslatedMessageText = mEdMessageTextBox.getText().toString();

                        if (mUntranslatedMessageText.length() > 0 && getActivity() != null && getResources() != null) {
                            // Unsubscribed users get ten translations. The stored count is checked
                            // before it is incremented, so counts 0 to 9 pass and the eleventh
                            // try, at count 10, shows the premium dialog. onTranslateButtonClicked
                            // uses the same key, so outgoing and incoming translations share the
                            // allowance. Subscribers increment the count too.
                            if (!WapoApplication.isUserSubscribed(getActivity()) && PrimitiveDataStorage.getInt(getActivity(), "kTranslateFreeCount") >= 10) {
                                AlertDialog alert = SubscriptionDialogs.PremiumOnly_Translate(getActivity());
                                alert.show();
                            } else {
                                int currentFreeTriesCount = PrimitiveDataStorage.getInt(getActivity(), "kTranslateFreeCount");
                                PrimitiveDataStorage.saveInt(getActivity(), "kTranslateFreeCount", currentFreeTriesCount + 1);
                                mPdWorking = new ProgressDialog(getActivity());
                                mPdWorking.setIndeterminate(true);
                                mPdWorking.setCancelable(false);
                                mPdWorking.setMessage(getResources().getString(R.string.translating));
                                mPdWorking.show();
                                // The result comes back as TRANSLATE_OUTGOING_DONE with the
                                // translated text, or as TRANSLATE_OUTGOING_ERROR; both cases
                                // dismiss this dialog.
                                mController.handleMessage(ConversationController.MESSAGE_TRANSLATE_OUTGOING, mUntranslatedMessageText);
                            }
                        }
                    } else {
                        // Restores the untranslated text with the cursor at its end. Clearing
                        // mUntranslatedMessageText returns the button to its translate state for
                        // the next tap.
                        mEdMessageTextBox.setText(mUntranslatedMessageText);
                        mEdMessageTextBox.setSelection(mEdMessageTextBox.getText().length());
                        mUntranslatedMessageText = "";
                        mIvBtnComposerTranslateButton.setImageResource(R.drawable.ic_g_translate_black_24dp);
                    }
                }
            });
            if (mShouldShowTranslateOptions) {
                mIvBtnComposerTranslateButton.setVisibility(View.VISIBLE);
            } else {
                mIvBtnComposerTranslateButton.setVisibility(View.GONE);
            }

            // The text tab starts highlighted, matching the starting state where no panel is open.
            highlightComposerActionBarButton(COMPOSER_ACTIONBAR_BUTTON_TEXT);

            // Each tab first opens its panel (for the text tab, closes any open panel) and then
            // moves the highlight to itself.
            mIvBtnComposerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOverKeyboardView(COMPOSER_ACTIONBAR_BUTTON_TEXT);
                    highlightComposerActionBarButton(COMPOSER_ACTIONBAR_BUTTON_TEXT);
                }
            });
            mIvBtnComposerPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOverKeyboardView(COMPOSER_ACTIONBAR_BUTTON_PHOTOS);
                    highlightComposerActionBarButton(COMPOSER_ACTIONBAR_BUTTON_PHOTOS);
                }
            });
            mIvBtnComposerVideos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOverKeyboardView(COMPOSER_ACTIONBAR_BUTTON_VIDEOS);
                    highlightComposerActionBarButton(COMPOSER_ACTIONBAR_BUTTON_VIDEOS);
                }
            });
            mIvBtnComposerLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOverKeyboardView(COMPOSER_ACTIONBAR_BUTTON_LOCATION);
                    highlightComposerActionBarButton(COMPOSER_ACTIONBAR_BUTTON_LOCATION);
                }
            });
            mEdMessageTextBox = (EditText) mViewer.findViewById(R.id.composerTextBox);
            // The draft is stored per conversation under a key ending in the other user's id; for
            // example, id 42 uses "kConversationEditTextSaved_42". A non-empty draft is put back
            // with the cursor at its end.
            String savedMessage = PrimitiveDataStorage.getString(getActivity(), "kConversationEditTextSaved_" + mModel.getThatBoyId());
            if (savedMessage.length() > 0) {
                mEdMessageTextBox.setText(savedMessage);
                mEdMessageTextBox.setSelection(mEdMessageTextBox.getText().length());
            }
            mEdMessageTextBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Saving on every change keeps the stored draft current. This includes the
                    // empty string written when the send button clears the box, so a sent message
                    // is not restored as a draft the next time.
                    PrimitiveDataStorage.saveString(getActivity(), "kConversationEditTextSaved_" + mModel.getThatBoyId(), charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            mBtnSend = (ImageView) mViewer.findViewById(R.id.composerSendButton);
            // Turns off the system click sound for the send button only.
            mBtnSend.setSoundEffectsEnabled(false);
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String messageValue = mEdMessageTextBox.getText().toString();
                    if (messageValue.length() > 0) {
                        // The box is cleared and the translate icon and kept original reset before
                        // sending, so the same text cannot be sent twice by a quick second tap.
                        mEdMessageTextBox.setText("");
                        mIvBtnComposerTranslateButton.setImageResource(R.drawable.ic_g_translate_black_24dp);
                        mUntranslatedMessageText = "";
                        // The kind of message travels as a type string; this button uses "text",
                        // while the other senders in this class pass their own type strings.
                        ObjMessage_SEND_MESSAGE objMessageSendMessage = new ObjMessage_SEND_MESSAGE(messageValue, "text");
                        mController.handleMessage(ConversationController.MESSAGE_SEND_MESSAGE, objMessageSendMessage);
                    }
                }
            });

            String fontPath = "Roboto-Light.ttf";
            Typeface tfThin = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
            // The adapter reads mModel directly, so every handler that replaces the model's
            // conversation follows with notifyDataSetChanged. It also receives this fragment, the
            // controller and the translate flag.
            mAdapter = new ConversationListAdapter(this, getActivity(), mModel, MessagesSingleton.getInstance().getAccountId(), mController, tfThin, mShouldShowTranslateOptions);

            mListView = (ListView) mViewer.findViewById(R.id.listview);
            mListView.setEmptyView(mViewer.findViewById(R.id.empty));
            // Stacking from the bottom with TRANSCRIPT_MODE_NORMAL keeps the latest rows at the
            // bottom. The list scrolls to new items only when it is already showing the last row.
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            mListView.setStackFromBottom(true);

            mListView.setAdapter(mAdapter);
            // ConversationEndlessScrollListener's onLoadMore requests further pages from the
            // controller until mDidReachDataEnd is set.
            mListView.setOnScrollListener(new ConversationEndlessScrollListener());

            // This call passes false, while onLoadMore passes true. The result arrives in
            // handleMessage as LOAD_CONVERSATION_DONE or LOAD_CONVERSATION_ERROR.
            mController.handleMessage(ConversationController.MESSAGE_LOAD_CONVERSATION, false);

            // Registered only after mController exists, because onMessagesReceived forwards
            // straight to it; onDestroyView removes the listener.
            MessagesSingleton.getInstance().setListener(this);

            // Images shared into the app are sent one at a time. After the user confirms, the
            // first image is removed from the list and uploaded. From then on the
            // SEND_MESSAGE_DONE case takes the next one whenever the list still has entries.
            // Declining sets the list to null, so none are sent.
            if (mModel.getSharedImageUris() != null && mModel.getSharedImageUris().size() > 0) {
                String message = getResources().getString(R.string.are_you_sure_share_photo);
                // One image gets the singular prompt, two or more the plural one.
                if (mModel.getSharedImageUris().size() > 1) {
                    message = getResources().getString(R.string.are_you_sure_share_photos);
                }
                new MaterialDialog.Builder(getActivity())
                        .content(message)
                        .cancelable(true)
                        .positiveText(R.string.yes)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // send first image here
                                Uri uriSharedImage = mModel.getSharedImageUris().get(0);

                                // The URI is turned into a file path before the entry is removed;
                                // MESSAGE_UPLOAD_PHOTO receives the path, not the URI.
                                String filePath = SharedIntentsReceived.getFilePath(getActivity(), uriSharedImage);
                                mModel.getSharedImageUris().remove(0);

                                mPdWorking = new ProgressDialog(getActivity());
                                mPdWorking.setIndeterminate(true);
                                mPdWorking.setCancelable(false);
                                mPdWorking.setMessage(getResources().getString(R.string.uploading));
                                mPdWorking.show();
                                mController.handleMessage(ConversationController.MESSAGE_UPLOAD_PHOTO, filePath);
                            }
                        })
                        .negativeText(R.string.no)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mModel.setSharedImageUris(null);
                            }
                        })
                        .show();
            }

        } else {
            Log.e(mLogTag, "No data was passed into the fragment");
        }

        return mViewer;
    }

    /**
     * Adds an ad header above the list and restores the camera picker paths. It runs after
     * onCreateView, so mListView is set if the intent had extras.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getResources() == null) {
            return;
        }
        // Ads appear only on API levels above 18, and only for users who are not subscribed or
        // whose stored premium type is "free".
        if (Build.VERSION.SDK_INT > 18) {
            if (!WapoApplication.isUserSubscribed(getActivity()) || PrimitiveDataStorage.getString(getActivity(), "kPremiumType").equalsIgnoreCase("free")) {
                View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_conversation, null);
                mLlAdViewHolder = (LinearLayout) headerView.findViewById(R.id.adviewHolder);
                // The MoPubView is one shared instance, so it is detached from any earlier parent
                // first. Android refuses to add a view that already has a parent to another
                // ViewGroup.
                MoPubView moPubView = MessagesSingleton.getInstance().getMoPubMediumAdViewSingleton();
                if (moPubView.getParent() != null) {
                    ((ViewGroup) moPubView.getParent()).removeView(moPubView);
                }
                mLlAdViewHolder.addView(moPubView);
                // mListView is null when the intent had no extras; the header is then built but
                // never added.
                if (mListView != null && headerView != null) {
                    mListView.addHeaderView(headerView);
                }
            }
        }

        // This restores the paths saved in onSaveInstanceState for a camera photo or video still
        // in progress.
        if (savedInstanceState != null && savedInstanceState.containsKey("picker_path")) {
            // onSaveInstanceState always writes both keys together, so checking one of them is
            // enough to read both.
            mPhotoTempLocalPath = savedInstanceState.getString("picker_path");
            mVideoTempLocalPath = savedInstanceState.getString("video_picker_path");
        }
    }

    /**
     * Holder inside the header layout that receives the shared ad view.
     */
    private LinearLayout mLlAdViewHolder = null;
    private MoPubView mMoPubMediumView = null;

    /**
     * Clearing before inflating stops repeated calls from stacking duplicate items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null && getResources() != null) {
            menu.clear();
            inflater.inflate(R.menu.conversation_fragment_menu, menu);
        }
    }

    /**
     * Opens the pop-up panel for a composer tab above the composer, or closes it for the text tab.
     * Any existing EmojiKeyboard is dismissed first and a new one is built, so at most one panel
     * is held. The panel height is a keyboard height plus the composer bar height: the live
     * soft-keyboard height when one is up, otherwise the stored height, with the placeholder
     * expanded to that size. The second switch then fills the photo or video grid or starts the
     * location flow.
     */
    private void loadOverKeyboardView(int composerActionBarButton) {
        View viewToShow = null;
        switch (composerActionBarButton) {
            case COMPOSER_ACTIONBAR_BUTTON_TEXT:
                viewToShow = null;
                break;
            case COMPOSER_ACTIONBAR_BUTTON_PHOTOS:
                viewToShow = mLlPopupComposerPhotos;
                break;
            case COMPOSER_ACTIONBAR_BUTTON_VIDEOS:
                viewToShow = mLlPopupComposerVideos;
                break;
            case COMPOSER_ACTIONBAR_BUTTON_LOCATION:
                viewToShow = mLlPopupComposerLocation;
                break;
            default:
                viewToShow = null;
                break;
        }
        if (viewToShow == null) {
            // if view is null, remove any existing keyboard
            if (mEmojiKeyboard != null) {
                mEmojiKeyboard.dismissEmojiKeyboard();
                mEmojiKeyboard = null;
                mLlComposeContentKeyboardPlaceholder.setVisibility(View.GONE);
            }
        } else {
            // if view is not null, and there is an existing keyboard, remove it
            if (mEmojiKeyboard != null) {
                mEmojiKeyboard.dismissEmojiKeyboard();
                mEmojiKeyboard = null;
                mLlComposeContentKeyboardPlaceholder.setVisibility(View.GONE);
            }
            // if view is not null, and there is no existing keyboard, show one
            if (mKeyboardHeightCurrently == 0) {
                // With no soft keyboard on screen, the placeholder is expanded so the composer
                // moves up to where a keyboard would push it, and the panel then covers that
                // space.
                mLlComposeContentKeyboardPlaceholder.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlComposeContentKeyboardPlaceholder.getLayoutParams();
                int onscreenKeyboardHeight = PrimitiveDataStorage.getInt(mViewer.getContext(), "kOnscreenKeyboardHeight");
                // A stored height under 100 px falls back to 650 px; for example, 40 becomes 650
                // while 840 stays 840.
                if (onscreenKeyboardHeight < 100) {
                    onscreenKeyboardHeight = 650;
                }
                layoutParams.height = onscreenKeyboardHeight;
                mLlComposeContentKeyboardPlaceholder.setLayoutParams(layoutParams);

                // The height handed to EmojiKeyboard adds the composer bar's measured height; for
                // example, 650 + 140 gives 790 px.
                mEmojiKeyboard = new EmojiKeyboard(getActivity(), mViewer, viewToShow, layoutParams.height + mLlComposerContent.getHeight());
                mEmojiKeyboard.setListener(this);
                mEmojiKeyboard.showEmoji();
            } else {
                // With the soft keyboard up, its live height is used instead of the stored one and
                // the placeholder stays hidden.
                mEmojiKeyboard = new EmojiKeyboard(getActivity(), mViewer, viewToShow, mKeyboardHeightCurrently + mLlComposerContent.getHeight());
                mEmojiKeyboard.setListener(this);
                mEmojiKeyboard.showEmoji();
            }

            int numberImagesPerRow;
            int widthGridCellPxActual;

            switch (composerActionBarButton) {
                case COMPOSER_ACTIONBAR_BUTTON_PHOTOS:
                    // Columns aim at about 107 dp per cell. Width in dp is pixels divided by
                    // densityDpi/160; the quotient is rounded to the nearest column count and kept
                    // within 2 to 4. Example: 1080 px at 420 dpi is 411 dp, and 411/107 = 3.84
                    // rounds to 4 columns of 1080/4 = 270 px. A 320 dp screen gives 2.99, so 3
                    // columns.
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int widthDp = (int) (dm.widthPixels / (dm.densityDpi / 160.0));
                    int widthGridCellDpIdeal = 107;
                    float numberImagesPerRowUnrounded = (float) widthDp / (float) widthGridCellDpIdeal;
                    numberImagesPerRow = Math.round(numberImagesPerRowUnrounded);
                    if (numberImagesPerRow < 2) {
                        numberImagesPerRow = 2;
                    }
                    if (numberImagesPerRow > 4) {
                        numberImagesPerRow = 4;
                    }
                    widthGridCellPxActual = dm.widthPixels / numberImagesPerRow;

                    // A fresh model and adapter are made on every opening. The grid shows nothing
                    // until LOAD_RECENT_PHOTOS_DONE fills the model, and the request below is the
                    // only place that asks for it.
                    mModelRecentlySentPhotos = new RecentlySentPhotosModel();
                    mRecentlySentPhotosAdapter = new RecentlySentPhotosGridAdapter(mViewer.getContext(), mModelRecentlySentPhotos, widthGridCellPxActual, this);
                    GridView gridView = (GridView) viewToShow.findViewById(R.id.gridview);
                    gridView.setNumColumns(numberImagesPerRow);
                    gridView.setAdapter(mRecentlySentPhotosAdapter);
                    mController.handleMessage(ConversationController.MESSAGE_LOAD_RECENT_PHOTOS, null);
                    break;
                case COMPOSER_ACTIONBAR_BUTTON_VIDEOS:
                    // Same column arithmetic as the photo case, applied to the video grid.
                    dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    widthDp = (int) (dm.widthPixels / (dm.densityDpi / 160.0));
                    widthGridCellDpIdeal = 107;
                    numberImagesPerRowUnrounded = (float) widthDp / (float) widthGridCellDpIdeal;
                    numberImagesPerRow = Math.round(numberImagesPerRowUnrounded);
                    if (numberImagesPerRow < 2) {
                        numberImagesPerRow = 2;
                    }
                    if (numberImagesPerRow > 4) {
                        numberImagesPerRow = 4;
                    }
                    widthGridCellPxActual = dm.widthPixels / numberImagesPerRow;

                    mModelRecentlySentVideos = new RecentlySentVideosModel();
                    mRecentlySentVideosAdapter = new RecentlySentVideosGridAdapter(mViewer.getContext(), mModelRecentlySentVideos, widthGridCellPxActual, this);
                    gridView = (GridView) viewToShow.findViewById(R.id.gridview);
                    gridView.setNumColumns(numberImagesPerRow);
                    gridView.setAdapter(mRecentlySentVideosAdapter);
                    mController.handleMessage(ConversationController.MESSAGE_LOAD_RECENT_VIDEOS, null);
                    break;
                case COMPOSER_ACTIONBAR_BUTTON_LOCATION:
                    // Goes through the generated dispatcher, so composerActionBarSendLocation runs
                    // only once location permission is granted; a permanent denial ends in
                    // showNeverAskForLocationPermissions.
                    ConversationFragmentPermissionsDispatcher.composerActionBarSendLocationWithCheck(this, viewToShow);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles a tap in the recent-photos grid. The names "button_camera" and "button_gallery" open
     * the camera or gallery pickers behind a storage permission check. Any other value is taken as
     * a photo already sent and is sent again as a "photo" message without a new upload. Showing
     * the Snackbar is wrapped so that a failure there is only logged to Crashlytics once the send
     * has been requested.
     */
    public void onRecentlySentPhotosGridItemClicked(String filename) {
        if (filename.equalsIgnoreCase("button_camera")) {
            ConversationFragmentPermissionsDispatcher.choosePhotoFromCameraWithCheck(this);
        } else if(filename.equalsIgnoreCase("button_gallery")) {
            ConversationFragmentPermissionsDispatcher.chooseSinglePhotoFromGalleryWithCheck(this);
        } else {
            ObjMessage_SEND_MESSAGE objMessageSendMessage = new ObjMessage_SEND_MESSAGE(filename, "photo");
            mController.handleMessage(ConversationController.MESSAGE_SEND_MESSAGE, objMessageSendMessage);
            if (mLlPopupComposerPhotos != null && mLlPopupComposerPhotos.getContext() != null) {
                try {
                    Snackbar snackbar = Snackbar.make(mLlPopupComposerPhotos, getString(R.string.photo_sent), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Mirrors the photo handler for the video grid, with the two button names opening the video
     * pickers and any other name sent with type "videop".
     */
    public void onRecentlySentVideosGridItemClicked(String filename) {
        if (filename.equalsIgnoreCase("button_camera")) {
            ConversationFragmentPermissionsDispatcher.chooseVideoFromCameraWithCheck(this);
        } else if(filename.equalsIgnoreCase("button_gallery")) {
            ConversationFragmentPermissionsDispatcher.chooseSingleVideoFromGalleryWithCheck(this);
        } else {
            ObjMessage_SEND_MESSAGE objMessageSendMessage = new ObjMessage_SEND_MESSAGE(filename, "videop");
            mController.handleMessage(ConversationController.MESSAGE_SEND_MESSAGE, objMessageSendMessage);
            if (mLlPopupComposerVideos != null && mLlPopupComposerVideos.getContext() != null) {
                try {
                    Snackbar snackbar = Snackbar.make(mLlPopupComposerVideos, getString(R.string.video_sent), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * getLocation may block for a long time, so it runs on its own thread and the panel is filled
     * in on the UI thread once it returns.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void composerActionBarSendLocation(final View viewToShow) {
        // The posted runnable checks getActivity, so showLocation is skipped if the fragment was
        // detached during getLocation's wait, which can last well over a minute.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getLocation();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            showLocation(viewToShow);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * With a location in WapoApplication.gLastLocation, centres the map on it at zoom 15 with a
     * marker and wires the send button. Without one, shows a dialog stating whether the client
     * exists, whether it is connected and whether a location was found.
     */
    private void showLocation(View viewToShow) {
        if (WapoApplication.gLastLocation != null) {
            final double lat = WapoApplication.gLastLocation.getLatitude();
            final double lon = WapoApplication.gLastLocation.getLongitude();
            // The map fragment is looked up among this fragment's children by R.id.map. The
            // callback given to getMapAsync draws the marker, separate from this class's own empty
            // onMapReady.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LatLng llUser = new LatLng(lat, lon);
                    googleMap.addMarker(new MarkerOptions().position(llUser));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llUser, 15));
                }
            });

            Button btnSendLocation = (Button) viewToShow.findViewById(R.id.btnSendLocation);
            btnSendLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Coordinates are sent as text joined by a bar, so 51.5 and -0.12 become
                    // "51.5|-0.12", with type "locat". lat and lon are fixed when the panel is
                    // filled, so a later tap still sends that position.
                    ObjMessage_SEND_MESSAGE objMessageSendMessage = new ObjMessage_SEND_MESSAGE(lat + "|" + lon, "locat");
                    mController.handleMessage(ConversationController.MESSAGE_SEND_MESSAGE, objMessageSendMessage);
                }
            });
        } else {
            // Each appended part records one piece of state, so the dialog shows the client and
            // location state at the moment of failure.
            String errorMessage = "Error. Email help@chatapp.example. Info";
            if (mGoogleApiClient == null) {
                errorMessage += ". mGoogleApiClient is null";
            } else {
                errorMessage += ". mGoogleApiClient is not null";
            }
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                errorMessage += ". mGoogleApiClient.isConnected() = true";
            } else {
                errorMessage += ". mGoogleApiClient.isConnected() = false";
            }
            if (WapoApplication.gLastLocation == null) {
                errorMessage += ". WapoApplication.gLastLocation == null";
            } else {
                errorMessage += ". WapoApplication.gLastLocation != null";
            }
            new MaterialDialog.Builder(getActivity())
                    .content(errorMessage)
                    .cancelable(true)
                    .positiveText(R.string.ok)
                    .show();
        }
    }
    /**
     * Called by the dispatcher when location permission was denied with "don't ask again". The
     * positive button opens this app's system details screen, where the permission can be turned
     * on.
     */
    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showNeverAskForLocationPermissions() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.permission_location_neverask)
                .cancelable(true)
                .positiveText(R.string.settings)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.no)
                .show();
    }

    /**
     * Blocks with sleeps, so it must run off the UI thread. It fills WapoApplication.gLastLocation
     * in up to three stages: wait up to 15 one-second sleeps for the client to connect, then poll
     * getLastLocation up to 15 times a second apart, then, if there is still no location, start
     * LegacyLocation and wait for its callback in 250 ms steps. It returns nothing; callers read
     * the static field afterwards.
     */
    public void getLocation() {
        try {
            int locationConnectionAttempts = 0;
            while (!mGoogleApiClient.isConnected() && locationConnectionAttempts < 15) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                locationConnectionAttempts++;
            }
            // An exception anywhere in these two loops, for instance from a client that
            // onDestroyView has already set to null, is logged, and control continues to the
            // legacy fallback below.
            WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            int locationAttempts = 0;
            // Polling repeats only while the result is null, so a location found on any try ends
            // the loop at once.
            while (WapoApplication.gLastLocation == null && locationAttempts < 15) {
                WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                locationAttempts++;
            }
        } catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Caught the error. mGoogleApiClient == null: " + ex.getMessage());
        }
        if (WapoApplication.gLastLocation == null) {
            // The callback only writes the static field, and it ignores a null location; the loop
            // below polls that field.
            LegacyLocation.LocationResult locationResult = new LegacyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location != null) {
                        WapoApplication.gLastLocation = location;
                        Log.e(WapoApplication.getTag(), "Location was found using legacy method");
                    }
                }
            };
            LegacyLocation legacyLocation = new LegacyLocation();
            boolean attemptingToGetLocation = legacyLocation.getLocation(WapoApplication.gApplicationContext, locationResult);
            // The wait happens only when LegacyLocation reports that it started. The loop checks
            // for a location before each 250 ms sleep and leaves as soon as one is stored.
            // attemptCounter exceeds 150 only after 151 sleeps without a location, and that is
            // when the give-up message is logged.
            if (attemptingToGetLocation == true) {
                int attemptCounter = 0;
                do {
                    if (WapoApplication.gLastLocation != null) {
                        break;
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error pausing thread whilst waiting to find location");
                    }
                    attemptCounter++;
                } while (attemptCounter <= 150);
                if (attemptCounter > 150) {
                    Log.e(WapoApplication.getTag(), "Waited for location for more than 37.5 seconds. Give up.");
                }
            }
        }
    }

    /**
     * Gives the chosen tab the primary colour at full opacity and every other tab black at 0.54
     * alpha; an unknown index leaves all four as they were.
     */
    private void highlightComposerActionBarButton(int composerActionBarButton) {
        switch (composerActionBarButton) {
            case COMPOSER_ACTIONBAR_BUTTON_TEXT:
                mIvBtnComposerText.setColorFilter(ContextCompat.getColor(mViewer.getContext(), R.color.primary));
                mIvBtnComposerText.setAlpha(1.0f);
                mIvBtnComposerPhotos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerPhotos.setAlpha(0.54f);
                mIvBtnComposerVideos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerVideos.setAlpha(0.54f);
                mIvBtnComposerLocation.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerLocation.setAlpha(0.54f);
                break;
            case COMPOSER_ACTIONBAR_BUTTON_PHOTOS:
                mIvBtnComposerText.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerText.setAlpha(0.54f);
                mIvBtnComposerPhotos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), R.color.primary));
                mIvBtnComposerPhotos.setAlpha(1.0f);
                mIvBtnComposerVideos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerVideos.setAlpha(0.54f);
                mIvBtnComposerLocation.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerLocation.setAlpha(0.54f);
                break;
            case COMPOSER_ACTIONBAR_BUTTON_VIDEOS:
                mIvBtnComposerText.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerText.setAlpha(0.54f);
                mIvBtnComposerPhotos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerPhotos.setAlpha(0.54f);
                mIvBtnComposerVideos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), R.color.primary));
                mIvBtnComposerVideos.setAlpha(1.0f);
                mIvBtnComposerLocation.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerLocation.setAlpha(0.54f);
                break;
            case COMPOSER_ACTIONBAR_BUTTON_LOCATION:
                mIvBtnComposerText.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerText.setAlpha(0.54f);
                mIvBtnComposerPhotos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerPhotos.setAlpha(0.54f);
                mIvBtnComposerVideos.setColorFilter(ContextCompat.getColor(mViewer.getContext(), android.R.color.black));
                mIvBtnComposerVideos.setAlpha(0.54f);
                mIvBtnComposerLocation.setColorFilter(ContextCompat.getColor(mViewer.getContext(), R.color.primary));
                mIvBtnComposerLocation.setAlpha(1.0f);
                break;
            default:
                break;
        }
    }

    /**
     * Closes any open panel, stops keyboard-height callbacks and dismisses mPdWorking. A result
     * that arrives afterwards finds the dialog field null and skips the dismissal.
     */
    @Override
    public void onPause() {
        Log.i(mLogTag, "ConversationFragment. OnPause");
        super.onPause();

        // The panel is dismissed but the field is kept, and onBackPressed's isDismissed check
        // later sees that it is closed.
        if (mEmojiKeyboard != null) {
            mEmojiKeyboard.dismissEmojiKeyboard();
        }

        // mKeyboardHeightProvider exists even without extras, since onCreateView creates it before
        // checking them.
        mKeyboardHeightProvider.setKeyboardHeightObserver(null);

        // The placeholder is collapsed to 0 height on pause, so the layout does not come back with
        // a gap where the panel was.
        // It is only there when the intent had extras.
        if (mLlComposeContentKeyboardPlaceholder != null) {
            mLlComposeContentKeyboardPlaceholder.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlComposeContentKeyboardPlaceholder.getLayoutParams();
            layoutParams.height = 0;
            mLlComposeContentKeyboardPlaceholder.setLayoutParams(layoutParams);
        }

        if (getActivity() != null && getResources() != null) {
            if (mPdWorking != null) {
                if (mPdWorking.isShowing()) {
                    mPdWorking.dismiss();
                }
                mPdWorking = null;
            }
        }
    }

    /**
     * Re-attaches the keyboard-height observer removed in onPause; skipped while the fragment has
     * no activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getResources() != null) {
            mKeyboardHeightProvider.setKeyboardHeightObserver(this);
        }
    }

    /**
     * Releases what onCreateView registered: it disconnects the location client, closes the
     * keyboard provider, resets the active conversation id to -1 and removes this message
     * listener.
     */
    @Override
    public void onDestroyView() {
        Log.i(mLogTag, "ConversationFragment. OnDestroyView");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        mKeyboardHeightProvider.close();
        MessagesSingleton.getInstance().setThatBoyIdActiveConversation(-1);
        MessagesSingleton.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Set in onCreateView and shown only when the host is ConversationActivity.
     */
    Toolbar mToolbar;

    /**
     * Up hides the soft keyboard before delegating to the activity's back handling. Profile and
     * block return false after acting, which lets the menu event continue to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null || getResources() == null) {
            return false;
        }

        // Handle presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdMessageTextBox.getWindowToken(), 0);

            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_viewprofile) {
            MessagesSingleton.getInstance().onLoadProfileClicked(mModel.getThisBoyId(), mModel.getThatBoyId(), getActivity());
            return false;
        } else if (item.getItemId() == R.id.menu_block) {
            // The outcome comes back as the BLOCK_DONE or BLOCK_ERROR case in handleMessage, each
            // shown as a Snackbar.
            mController.handleMessage(ConversationController.MESSAGE_BLOCK, null);
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receives controller results through the Handler given to addOutboxHandler. Each case keeps
     * message.obj in a final local and posts a runnable to mHandler. Every runnable returns first
     * if the fragment has no activity or resources, so late results are dropped. The cases either
     * swap the model's conversation and refresh the adapter, close mPdWorking, or show a dialog,
     * Snackbar or toast. Known codes return true, anything else false.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case ConversationController.MESSAGE_LOAD_CONVERSATION_DONE:
                final ObjMessage_LOAD_CONVERSATION objMessage_LoadConversationDone = (ObjMessage_LOAD_CONVERSATION) message.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        // Keeps the visible rows in place when rows are inserted above them:
                        // newMessagesCount is added to the first visible position, and the first
                        // child's top offset is restored after the refresh. Example: position 3 at
                        // top -12 px with 20 new messages gives position 23 at -12 px. When the
                        // first visible position is 0, first equals the count and the list only
                        // refreshes.
                        int first = mListView.getFirstVisiblePosition() + objMessage_LoadConversationDone.getNewMessagesCount();
                        mDidReachDataEnd = objMessage_LoadConversationDone.isDidReachEnd();
                        mModel.setConversation(objMessage_LoadConversationDone.getConversation());

                        if (first > objMessage_LoadConversationDone.getNewMessagesCount()) {
                            View v = mListView.getChildAt(0);
                            // The offset is read before notifyDataSetChanged, while the first
                            // child still shows the old row.
                            int top = (v == null) ? 0 : (v.getTop());
                            mAdapter.notifyDataSetChanged();
                            mListView.setSelectionFromTop(first, top);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            // Only the detach check runs; a failed load shows nothing to the user.
            case ConversationController.MESSAGE_LOAD_CONVERSATION_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                    }
                });
                break;
            case ConversationController.MESSAGE_SEND_MESSAGE_IN_PROGRESS:
                final ObjMessage_SEND_MESSAGE_DONE objMessageSendMessageInProgress = (ObjMessage_SEND_MESSAGE_DONE) message.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        // A "sendprivates" message leaves the list as it is while in progress;
                        // other types replace the conversation with the one carried in the result.
                        if (objMessageSendMessageInProgress.getMessageSending().getType().equalsIgnoreCase("sendprivates")) {
                            // do nothing
                        } else {
                            mModel.setConversation(objMessageSendMessageInProgress.getConversation());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case ConversationController.MESSAGE_SEND_MESSAGE_DONE:
                final ObjMessage_SEND_MESSAGE_DONE objMessageSendMessageDone = (ObjMessage_SEND_MESSAGE_DONE) message.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        // For "sendprivates" a finished send shows only a confirming Snackbar;
                        // other types replace the model's conversation with the returned one.
                        if (objMessageSendMessageDone.getMessageSending().getType().equalsIgnoreCase("sendprivates")) {
                            Snackbar snackbar = Snackbar.make(mViewer, getString(R.string.message_privatessent), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        } else {
                            mModel.setConversation(objMessageSendMessageDone.getConversation());
                            mAdapter.notifyDataSetChanged();
                        }
                        // Whatever the type of the finished message, a remaining shared image is
                        // uploaded next. The list shrinks by one on each round, until a
                        // SEND_MESSAGE_DONE finds it empty.
                        if (mModel.getSharedImageUris() != null && mModel.getSharedImageUris().size() > 0) {
                            // send first image here
                            Uri uriSharedImage = mModel.getSharedImageUris().get(0);

                            String filePath = SharedIntentsReceived.getFilePath(getActivity(), uriSharedImage);
                            mModel.getSharedImageUris().remove(0);

                            mPdWorking = new ProgressDialog(getActivity());
                            mPdWorking.setIndeterminate(true);
                            mPdWorking.setCancelable(false);
                            mPdWorking.setMessage(getResources().getString(R.string.uploading));
                            mPdWorking.show();
                            mController.handleMessage(ConversationController.MESSAGE_UPLOAD_PHOTO, filePath);
                        }
                    }
                });
                break;
            case ConversationController.MESSAGE_SEND_MESSAGE_ERROR:
                final ObjMessage_SEND_MESSAGE_DONE objMessageSendMessageError = (ObjMessage_SEND_MESSAGE_DONE) message.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (objMessageSendMessageError.getMessageSending().getType().equalsIgnoreCase("sendprivates")) {
                            Snackbar snackbar = Snackbar.make(mViewer, getString(R.string.aeb), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        } else {
                            mModel.setConversation(objMessageSendMessageError.getConversation());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case ConversationController.MESSAGE_NEW_MESSAGES_RECEIVED_DONE:
                // The delivered list replaces the model's whole conversation rather than being
                // added to it.
                final ArrayList<com.drasario.models.Message> conversationLoadNew = (ArrayList<com.drasario.models.Message>) message.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        mModel.setConversation(conversationLoadNew);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case ConversationController.MESSAGE_LOAD_CACHED_CONVERSATION_DONE:
                final ArrayList<com.drasario.models.Message> cachedConversation = (ArrayList<com.drasario.models.Message>) message.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        mModel.setConversation(cachedConversation);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case ConversationController.MESSAGE_UPLOAD_VIDEO_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                        new MaterialDialog.Builder(getActivity())
                                .content(R.string.aeb)
                                .cancelable(true)
                                .positiveText(R.string.ok)
                                .show();
                    }
                });
                break;
            // Unlike the upload dialogs, this one can be cancelled by the user; SAVE_MEDIA_DONE
            // and SAVE_MEDIA_ERROR close it otherwise.
            case ConversationController.MESSAGE_SAVE_MEDIA_BEGIN:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        mPdWorking = new ProgressDialog(getActivity());
                        mPdWorking.setIndeterminate(true);
                        mPdWorking.setCancelable(true);
                        mPdWorking.setMessage(getResources().getString(R.string.adu));
                        mPdWorking.show();
                    }
                });
                break;
            case ConversationController.MESSAGE_UPLOAD_PHOTO_DONE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                    }
                });
                break;
            case ConversationController.MESSAGE_UPLOAD_PHOTO_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                        new MaterialDialog.Builder(getActivity())
                                .content(R.string.aeb)
                                .cancelable(true)
                                .positiveText(R.string.ok)
                                .show();
                    }
                });
                break;
            case ConversationController.MESSAGE_BLOCK_DONE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        Snackbar snackbar = Snackbar.make(mViewer, getString(R.string.toast_blocked), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                });
                break;
            case ConversationController.MESSAGE_BLOCK_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        Snackbar snackbar = Snackbar.make(mViewer, getString(R.string.afj), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                });
                break;
            case ConversationController.MESSAGE_SAVE_MEDIA_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                        // Save failures use a centred ToastCompat instead of a dialog.
                        ToastCompat toast = ToastCompat.makeText(getActivity(), getResources().getString(R.string.aeb), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                break;
            case ConversationController.MESSAGE_UPLOAD_VIDEO_DONE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                    }
                });
                break;
            case ConversationController.MESSAGE_SAVE_MEDIA_DONE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                    }
                });
                break;
            case ConversationController.MESSAGE_LOAD_RECENT_PHOTOS_DONE:
                final ArrayList<String> recentlySentPhotos = (ArrayList<String>) message.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        // mModelRecentlySentPhotos is created when the photo panel opens, which is
                        // also the only place that requests this result.
                        mModelRecentlySentPhotos.setPhotos(recentlySentPhotos);
                        mRecentlySentPhotosAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case ConversationController.MESSAGE_LOAD_RECENT_VIDEOS_DONE:
                final ArrayList<String> recentlySentVideos = (ArrayList<String>) message.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        mModelRecentlySentVideos.setVideos(recentlySentVideos);
                        mRecentlySentVideosAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case ConversationController.MESSAGE_LOAD_RECENT_PHOTOS_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        Log.e(mLogTag, "Error loading recently sent photos");
                    }
                });
                break;
            case ConversationController.MESSAGE_LOAD_RECENT_VIDEOS_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        Log.e(mLogTag, "Error loading recently sent videos");
                    }
                });
                break;
            case ConversationController.MESSAGE_TRANSLATE_OUTGOING_DONE:
                final String translatedMessage = (String) message.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }

                        // The box text is kept before it is replaced, which turns the translate
                        // button into an undo: the next tap puts this text back.
                        mUntranslatedMessageText = mEdMessageTextBox.getText().toString();

                        mEdMessageTextBox.setText(translatedMessage);
                        mEdMessageTextBox.setSelection(mEdMessageTextBox.getText().length());
                        mIvBtnComposerTranslateButton.setImageResource(R.drawable.ic_undo_black_24dp);
                    }
                });
                break;
            case ConversationController.MESSAGE_TRANSLATE_OUTGOING_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                        new MaterialDialog.Builder(getActivity())
                                .content(R.string.aeb)
                                .cancelable(true)
                                .positiveText(R.string.ok)
                                .show();
                    }
                });
                break;
            case ConversationController.MESSAGE_TRANSLATE_INCOMING_DONE:
                // Incoming translation returns a conversation list that replaces the model's,
                // after the progress dialog is closed.
                final ArrayList<com.drasario.models.Message> cachedConversationToReload = (ArrayList<com.drasario.models.Message>) message.obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                        mModel.setConversation(cachedConversationToReload);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case ConversationController.MESSAGE_TRANSLATE_INCOMING_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        }
                        if (mPdWorking != null) {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;
                        }
                        new MaterialDialog.Builder(getActivity())
                                .content(R.string.aeb)
                                .cancelable(true)
                                .positiveText(R.string.ok)
                                .show();
                    }
                });
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // returning true indicates that the keyboard did not handle the back press, and it should be handled elsewhere
        boolean handled = true;
        // Only a panel that is present and not yet dismissed consumes the back press. It is closed
        // the same way loadOverKeyboardView closes one, including hiding the placeholder.
        if (mEmojiKeyboard != null && !mEmojiKeyboard.isDismissed()) {
            mEmojiKeyboard.dismissEmojiKeyboard();
            mEmojiKeyboard = null;
            mLlComposeContentKeyboardPlaceholder.setVisibility(View.GONE);
            handled = false;
        }
        return handled;
    }

    /**
     * Path where the camera picker stores the captured photo. onSaveInstanceState keeps it so that
     * onActivityResult can reinitialize a rebuilt picker with it.
     */
    private String mPhotoTempLocalPath;

    /**
     * Starts the camera through the picker library, capping the image at 1136 by 1136 px and
     * generating thumbnails. The chosen image is confirmed in a dialog and then handed to the
     * controller for upload under a non-cancellable progress dialog. pickImage's return value is
     * the temp path kept for restoring the picker.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void choosePhotoFromCamera() {
        mCameraImagePicker = new CameraImagePicker(ConversationFragment.this);
        mCameraImagePicker.ensureMaxSize(1136, 1136);
        mCameraImagePicker.shouldGenerateMetadata(false);
        mCameraImagePicker.shouldGenerateThumbnails(true);
        mCameraImagePickerCallback = new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                // Only the first of the returned images is used.
                if (getActivity() == null || list == null || list.size() <= 0) {
                    Log.e(mLogTag, "Error on onImagesChosen, getActivity() or list is null, or list.size == 0");
                    return;
                }
                final ChosenImage chosenImage = list.get(0);

                new MaterialDialog.Builder(getActivity())
                        .content(R.string.are_you_sure_share_photo)
                        .cancelable(true)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mPdWorking = new ProgressDialog(getActivity());
                                mPdWorking.setIndeterminate(true);
                                mPdWorking.setCancelable(false);
                                mPdWorking.setMessage(getResources().getString(R.string.uploading));
                                mPdWorking.show();
                                mController.handleMessage(ConversationController.MESSAGE_UPLOAD_PHOTO, chosenImage.getOriginalPath());
                            }
                        })
                        .show();
            }

            @Override
            public void onError(String s) {
                if (getActivity() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .content(getResources().getString(R.string.aeb) + " " + s)
                            .positiveText(R.string.ok)
                            .show();
                }
            }
        };
        mCameraImagePicker.setImagePickerCallback(mCameraImagePickerCallback);
        mPhotoTempLocalPath = mCameraImagePicker.pickImage();
    }

    /**
     * Same flow as the camera version, but from the device gallery and without thumbnails. Here
     * the progress dialog can be cancelled, and picker errors are only logged.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void chooseSinglePhotoFromGallery() {
        mImagePicker = new ImagePicker(ConversationFragment.this);
        mImagePicker.setRequestId(1234);
        mImagePicker.ensureMaxSize(1136, 1136);
        mImagePicker.shouldGenerateMetadata(false);
        mImagePicker.shouldGenerateThumbnails(false);
        mImagePickerCallback = new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                if (list == null || list.size() <= 0) {
                    return;
                }
                final ChosenImage chosenImage = list.get(0);

                new MaterialDialog.Builder(getActivity())
                        .content(R.string.are_you_sure_share_photo)
                        .cancelable(true)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mPdWorking = new ProgressDialog(getActivity());
                                mPdWorking.setIndeterminate(true);
                                mPdWorking.setCancelable(true);
                                mPdWorking.setMessage(getResources().getString(R.string.uploading));
                                mPdWorking.show();
                                mController.handleMessage(ConversationController.MESSAGE_UPLOAD_PHOTO, chosenImage.getOriginalPath());
                            }
                        })
                        .show();
            }

            @Override
            public void onError(String s) {
                Log.e(mLogTag, "Error when choosing photo: " + s);
            }
        };
        mImagePicker.setImagePickerCallback(mImagePickerCallback);
        mImagePicker.pickImage();
    }

    /**
     * Records a video with the camera app and uploads it after confirmation. Cancelling the
     * progress dialog shows a notice that the upload was cancelled. The returned temp path is kept
     * like the photo one.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void chooseVideoFromCamera() {
        mCameraVideoPicker = new CameraVideoPicker(ConversationFragment.this);
        mCameraVideoPickerCallback = new VideoPickerCallback() {
            @Override
            public void onVideosChosen(List<ChosenVideo> list) {
                if (getActivity() == null || list == null || list.size() <= 0) {
                    Log.e(mLogTag, "Error on onVideosChosen, getActivity() or list is null, or list.size == 0");
                    return;
                }
                final ChosenVideo chosenVideo = list.get(0);

                new MaterialDialog.Builder(getActivity())
                        .content(R.string.are_you_sure_share_video)
                        .cancelable(true)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mPdWorking = new ProgressDialog(getActivity());
                                mPdWorking.setIndeterminate(true);
                                mPdWorking.setCancelable(true);
                                mPdWorking.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        new MaterialDialog.Builder(getActivity())
                                                .content(R.string.upload_video_cancelled)
                                                .positiveText(R.string.ok)
                                                .show();
                                    }
                                });
                                mPdWorking.setMessage(getResources().getString(R.string.uploading));
                                mPdWorking.show();
                                mController.handleMessage(ConversationController.MESSAGE_UPLOAD_VIDEO, chosenVideo.getOriginalPath());
                            }
                        })
                        .show();
            }

            @Override
            public void onError(String s) {
                if (getActivity() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .content(getResources().getString(R.string.aeb) + " " + s)
                            .positiveText(R.string.ok)
                            .show();
                }
            }
        };
        mCameraVideoPicker.setVideoPickerCallback(mCameraVideoPickerCallback);
        mCameraVideoPicker.shouldGenerateMetadata(false);
        mCameraVideoPicker.shouldGeneratePreviewImages(false);
        Bundle bundle = new Bundle();
        // MediaStore.EXTRA_VIDEO_QUALITY 0 asks the camera app for low quality.
        bundle.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        bundle.putInt(MediaStore.EXTRA_DURATION_LIMIT, 10); // specifies a max video duration in seconds
        mCameraVideoPicker.setExtras(bundle);
        mVideoTempLocalPath = mCameraVideoPicker.pickVideo();
    }
    /**
     * Video counterpart of mPhotoTempLocalPath, saved and restored the same way.
     */
    private String mVideoTempLocalPath;

    /**
     * Picks one video from the device and uploads it after confirmation under a non-cancellable
     * progress dialog; errors are shown in a dialog.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void chooseSingleVideoFromGallery() {
        mVideoPicker = new VideoPicker(ConversationFragment.this);
        mVideoPickerCallback = new VideoPickerCallback() {
            @Override
            public void onVideosChosen(List<ChosenVideo> list) {
                if (getActivity() == null || list == null || list.size() <= 0) {
                    Log.e(mLogTag, "Error on onVideosChosen, getActivity() or list is null, or list.size == 0");
                    return;
                }
                final ChosenVideo chosenVideo = list.get(0);

                new MaterialDialog.Builder(getActivity())
                        .content(R.string.are_you_sure_share_video)
                        .cancelable(true)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mPdWorking = new ProgressDialog(getActivity());
                                mPdWorking.setIndeterminate(true);
                                mPdWorking.setCancelable(false);
                                mPdWorking.setMessage(getResources().getString(R.string.uploading));
                                mPdWorking.show();
                                mController.handleMessage(ConversationController.MESSAGE_UPLOAD_VIDEO, chosenVideo.getOriginalPath());
                            }
                        })
                        .show();
            }

            @Override
            public void onError(String s) {
                if (getActivity() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .content(getResources().getString(R.string.aeb) + " " + s)
                            .positiveText(R.string.ok)
                            .show();
                }
            }
        };
        mVideoPicker.setVideoPickerCallback(mVideoPickerCallback);
        mVideoPicker.shouldGenerateMetadata(false);
        mVideoPicker.shouldGeneratePreviewImages(false);
        mVideoPicker.pickVideo();
    }

    /**
     * Called when storage permission was denied with "don't ask again"; like the location version,
     * it offers to open this app's system settings page.
     */
    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showNeverAskForStoragePermissions() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.permission_location_neverask)
                .cancelable(true)
                .positiveText(R.string.settings)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.no)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ConversationFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The camera photo and video paths are saved. If the camera app's process restart destroys
        // this fragment, onActivityCreated restores them so reinitialize can find the captured
        // file.
        outState.putString("picker_path", mPhotoTempLocalPath);
        outState.putString("video_picker_path", mVideoTempLocalPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Passes picker results back into the picker library. Only RESULT_OK is handled, so a
     * cancelled pick does nothing. When the matching picker field is null, as after the fragment
     * was recreated, a new picker is built with the incoming request code and the stored callback
     * field. Camera pickers are also reinitialized with the saved temp path so the captured file
     * can be found.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // request codes of the picker library: gallery image, camera image, camera video, gallery video
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                if (mImagePicker == null) {
                    mImagePicker = new ImagePicker(this);
                    mImagePicker.setImagePickerCallback(mImagePickerCallback);
                    mImagePicker.setRequestId(requestCode);
                }
                mImagePicker.submit(data);
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (mCameraImagePicker == null) {
                    mCameraImagePicker = new CameraImagePicker(this);
                    mCameraImagePicker.setImagePickerCallback(mCameraImagePickerCallback);
                    mCameraImagePicker.setRequestId(requestCode);
                    mCameraImagePicker.reinitialize(mPhotoTempLocalPath);
                }
                mCameraImagePicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_CAMERA) {
                if (mCameraVideoPicker == null) {
                    mCameraVideoPicker = new CameraVideoPicker(this);
                    mCameraVideoPicker.setVideoPickerCallback(mCameraVideoPickerCallback);
                    mCameraVideoPicker.setRequestId(requestCode);
                    mCameraVideoPicker.reinitialize(mVideoTempLocalPath);
                }
                mCameraVideoPicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_DEVICE) {
                if (mVideoPicker == null) {
                    mVideoPicker = new VideoPicker(this);
                    mVideoPicker.setVideoPickerCallback(mVideoPickerCallback);
                    mVideoPicker.setRequestId(requestCode);
                }
                mVideoPicker.submit(data);
            }
        }
    }

    /**
     * Called by MessagesSingleton while this listener is registered. The messages and timestamp go
     * to the controller, and NEW_MESSAGES_RECEIVED_DONE then replaces the displayed conversation.
     */
    @Override
    public void onMessagesReceived(ArrayList<com.drasario.models.Message> messagesReceived, Date dtNow) {
        Log.i(mLogTag, "Message was received via listener");
        ObjMessage_NEW_MESSAGES_RECEIVED objMessage_new_messages_received = new ObjMessage_NEW_MESSAGES_RECEIVED(messagesReceived, dtNow);
        mController.handleMessage(ConversationController.MESSAGE_NEW_MESSAGES_RECEIVED, objMessage_new_messages_received);
    }

    /**
     * Has no body; sent messages reach the list through the controller's send results instead.
     */
    @Override
    public void onMessageSent(com.drasario.models.Message messageSent) {
    }

    /**
     * An inner class, so that onLoadMore can read mDidReachDataEnd and reach mController. Once the
     * end is reached, further triggers do nothing.
     */
    public class ConversationEndlessScrollListener extends EndlessScrollListenerReversed {
        @Override
        public void onLoadMore() {
            if (!mDidReachDataEnd) {
                mController.handleMessage(ConversationController.MESSAGE_LOAD_CONVERSATION, true);
            }
        }
    }

    /**
     * Removes the failed copy, matched by local id, from a clone of the conversation and refreshes
     * the list, then sends a new message with the same value and type. Only the first match is
     * removed. The break right after remove leaves the for-each before its iterator is used again,
     * which avoids a ConcurrentModificationException.
     */
    public void onResendFailedMessageClicked(com.drasario.models.Message messageResend) {
        // remove the failed message, then send it again
        ArrayList<com.drasario.models.Message> messagesExisting = mModel.getConversationClone();
        for (com.drasario.models.Message message : messagesExisting) {
            if (message.getLocalUId() == messageResend.getLocalUId()) {
                messagesExisting.remove(message);
                break;
            }
        }
        mModel.setConversation(messagesExisting);
        mAdapter.notifyDataSetChanged();

        ObjMessage_SEND_MESSAGE objMessageSendMessage = new ObjMessage_SEND_MESSAGE(messageResend.getValue(), messageResend.getType());
        mController.handleMessage(ConversationController.MESSAGE_SEND_MESSAGE, objMessageSendMessage);
    }

    /**
     * Keeps the live height for loadOverKeyboardView and stores each positive height, so the
     * placeholder can match the keyboard while it is closed. A report of 0 (keyboard hidden)
     * updates only the live value.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        mKeyboardHeightCurrently = height;
        if (height > 0) {
            PrimitiveDataStorage.saveInt(getActivity(), "kOnscreenKeyboardHeight", height);
        }
    }

    // for google maps
    @Override
    public void onMapReady(GoogleMap googleMap) {
    }

    /**
     * Moves the highlight back to the text tab when EmojiKeyboard reports that its panel has
     * closed.
     */
    @Override
    public void onDismissedEmojiKeyboard() {
        highlightComposerActionBarButton(COMPOSER_ACTIONBAR_BUTTON_TEXT);
    }

    /**
     * Sends a "sendprivates" message whose value is the localized R.string.message_privatessent
     * text. For that type, handleMessage shows Snackbars instead of updating the list.
     */
    public void onSendPrivatesClicked() {
        ObjMessage_SEND_MESSAGE objMessageSendMessage = new ObjMessage_SEND_MESSAGE(getString(R.string.message_privatessent), "sendprivates");
        mController.handleMessage(ConversationController.MESSAGE_SEND_MESSAGE, objMessageSendMessage);
    }

    /**
     * Saving a photo is for subscribers only, and others see the premium dialog. The message value
     * is what MESSAGE_SAVE_PHOTO receives.
     */
    public void onSavePhotoClicked(com.drasario.models.Message message) {
        if (getActivity() == null || getResources() == null) {
            return;
        }
        if (!WapoApplication.isUserSubscribed(getActivity()) ) {
            AlertDialog alert = SubscriptionDialogs.PremiumOnly_SavePhotosVideos(getActivity());
            alert.show();
        } else {
            mController.handleMessage(ConversationController.MESSAGE_SAVE_PHOTO, message.getValue());
        }
    }

    /**
     * Same subscriber check as onSavePhotoClicked, passing the message value to
     * MESSAGE_SAVE_VIDEO.
     */
    public void onSaveVideoClicked(com.drasario.models.Message message) {
        if (getActivity() == null || getResources() == null) {
            return;
        }
        if (!WapoApplication.isUserSubscribed(getActivity()) ) {
            AlertDialog alert = SubscriptionDialogs.PremiumOnly_SavePhotosVideos(getActivity());
            alert.show();
        } else {
            mController.handleMessage(ConversationController.MESSAGE_SAVE_VIDEO, message.getValue());
        }
    }

    /**
     * Uses the same ten-try allowance and counter as the composer translate button. Messages with
     * empty values are ignored before the detach check. The whole Message goes to the controller,
     * and TRANSLATE_INCOMING_DONE or TRANSLATE_INCOMING_ERROR closes the dialog.
     */
    public void onTranslateButtonClicked(com.drasario.models.Message message) {
        if (message.getValue().length() > 0) {
            if (getActivity() == null || getResources() == null) {
                return;
            }
            if (!WapoApplication.isUserSubscribed(getActivity()) && PrimitiveDataStorage.getInt(getActivity(), "kTranslateFreeCount") >= 10) {
                AlertDialog alert = SubscriptionDialogs.PremiumOnly_Translate(getActivity());
                alert.show();
            } else {
                int currentFreeTriesCount = PrimitiveDataStorage.getInt(getActivity(), "kTranslateFreeCount");
                PrimitiveDataStorage.saveInt(getActivity(), "kTranslateFreeCount", currentFreeTriesCount+1);
                mPdWorking = new ProgressDialog(getActivity());
                mPdWorking.setIndeterminate(true);
                mPdWorking.setCancelable(false);
                mPdWorking.setMessage(getResources().getString(R.string.translating));
                mPdWorking.show();
                mController.handleMessage(ConversationController.MESSAGE_TRANSLATE_INCOMING, message);
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(WapoApplication.getTag(), "GuysFragment location onConnected");
        try {
            // Stores a location as soon as the client connects, so getLocation's polling may find
            // one on its first try.
            WapoApplication.gLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {
            // no location permission yet: the load asks for it
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; nothing else reacts to a suspended connection.
        Log.i(WapoApplication.getTag(), "GuysFragment location onConnectionSuspended");
    }

    /**
     * When the result offers a resolution, Play services' resolution screen is started on the
     * activity with request code 9000, so its outcome goes to the activity's onActivityResult
     * rather than this fragment's. Without one, only the error code is logged.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(WapoApplication.getTag(), "GuysFragment location onConnectionFailed");
        if (getActivity() != null) {
            int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(WapoApplication.getTag(), "Location services connection failed with code " + connectionResult.getErrorCode());
            }
        }
    }
}
