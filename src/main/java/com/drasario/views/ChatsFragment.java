/*
 * Shows the signed-in account's conversation list and lets the user open a conversation, page in
 * older chats, and delete several at once. onCreateView builds a ChatsModel that the
 * ChatsController fills and the ChatsListAdapter reads. The controller reports results through a
 * Handler whose callback is this fragment, and each result is reposted through mHandler before it
 * replaces the model's headers and refreshes the list. MessagesSingleton pushes received and sent
 * messages through the listener registered in onCreateView and removed in onDestroyView. A
 * contextual action mode tracks the selected rows and drives the delete request and its progress
 * dialog.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.adapters.ChatsListAdapter;
import com.drasario.controllers.ChatsController;
import com.drasario.models.ChatsModel;
import com.drasario.models.Message;
import com.drasario.scrolllisteners.EndlessScrollListener;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements Handler.Callback to receive controller results, and
 * MessagesSingleton.MessagesListener to hear about messages that arrive or leave outside this
 * screen.
 */
public class ChatsFragment extends Fragment implements Handler.Callback, MessagesSingleton.MessagesListener {

    public String mLogTag = "WM.ChatsFragment";

    private View mViewer;
    private TextView mEmptyTextView;

    private ListView mListView;
    private ChatsListAdapter mAdapter;
    /**
     * Set from each finished load page. Once it is true, the endless scroll listener stops asking
     * the controller for more chats until a load error clears it.
     */
    private boolean mDidReachDataEnd = false;

    private ChatsController mController;
    private ChatsModel mModel;
    /**
     * Created in onCreateView, so it posts to the looper of the thread that builds the view. Every
     * controller result and listener callback goes through it before touching the model, adapter
     * or views.
     */
    private Handler mHandler;

    /**
     * Non-null only while a delete is in flight; onPause and the delete result handlers dismiss it
     * and reset it to null.
     */
    private ProgressDialog mPdWorking;
    Toolbar mToolbar;

    /**
     * Non-null while the contextual selection bar is shown; onDestroyActionMode resets it. Clicks
     * use it to choose between opening a conversation and toggling a row.
     */
    private ActionMode mActionMode;

    /**
     * Holds an incoming share intent until the user taps a conversation; it is handed to that
     * first conversation only and then dropped.
     */
    Intent mSharedImagesIntent = null;

    ViewGroup mVgBannerAdHolder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(mLogTag, "ChatsFragment. OnCreate");
    }


    /**
     * Must be called before the user taps a conversation for the shared images to be forwarded; a
     * later call replaces any intent not yet used.
     */
    public void setSharedImagesIntent(Intent intent){
        mSharedImagesIntent = intent;
        Log.i(mLogTag, "ChatsFragment. setSharedImagesIntent");


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(mLogTag, "ChatsFragment. OnCreateView");


        // Without an activity or resources, the inflated view is returned bare: no model,
        // controller, adapter or listener is created.
        mViewer = inflater.inflate(R.layout.fragment_chats, container, false);

        if (getActivity() == null || getResources() == null) {
        } else {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aChatsView");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ChatsView");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
            WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            mModel = new ChatsModel();
            mHandler = new Handler();

            // The controller and the adapter share the same model instance, so headers the
            // controller loads become visible once notifyDataSetChanged runs.
            mController = new ChatsController(mModel, getActivity().getApplicationContext());
            // Controller results arrive in handleMessage below through this callback handler.
            mController.addOutboxHandler(new Handler(this));

            String fontPath = "Roboto-Light.ttf";
            Typeface tfThin = Typeface.createFromAsset(getActivity().getAssets(), fontPath);

            // The adapter receives the account id and storage paths from MessagesSingleton once,
            // at construction.
            mAdapter = new ChatsListAdapter(getActivity(), R.layout.row_item_chats, mModel, MessagesSingleton.getInstance().getAccountId(), tfThin, MessagesSingleton.getInstance().getStorageUrl(), MessagesSingleton.getInstance().getGridThumbPath300());
            mListView = (ListView) mViewer.findViewById(R.id.listview);
            // While the adapter has no rows, the list shows the empty TextView, which first reads
            // as loading and later as no messages.
            mListView.setEmptyView(mViewer.findViewById(R.id.empty));

            // In normal transcript mode, the list scrolls to new rows after a data change only if
            // its last item is already visible.
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            mListView.setStackFromBottom(false);


            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(new ChatsEndlessScrollListener());

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // The action mode is started before the row is toggled because
                    // onCreateActionMode clears the selection; the reverse order would wipe out
                    // the row just long-pressed.
                    if (mActionMode == null)
                        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());

                    onListItemSelect(position);
                    return true;
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Outside selection mode a tap opens the conversation; inside it, the tap only
                    // toggles the row.
                    if (mActionMode == null) {

                        int thisBoyId = MessagesSingleton.getInstance().getAccountId();
                        int thatBoyId;

                        // The other party is whichever side of the header is not this account. For
                        // account 7, a header from 7 to 12 and one from 12 to 7 both give 12.
                        if (mModel.getConversationHeaders().get(position).getBoyFromId() == thisBoyId) {
                            thatBoyId = mModel.getConversationHeaders().get(position).getBoyToId();
                        } else {
                            thatBoyId = mModel.getConversationHeaders().get(position).getBoyFromId();
                        }

                        // The header is marked read locally and redrawn at once, before the
                        // conversation opens.
                        mModel.getConversationHeaders().get(position).setIsRead(true);
                        mAdapter.notifyDataSetChanged();

                        Intent i = new Intent(getActivity().getApplicationContext(), ConversationActivity.class);

                        i.putExtra("thisBoyId", thisBoyId);

                        i.putExtra("thatBoyId", thatBoyId);

                        i.putExtra("languageThatBoy", mModel.getConversationHeaders().get(position).getLanguage());

                        i.putExtra("usernameThatBoy", mModel.getConversationHeaders().get(position).getUsername());
                        i.putExtra("isFromNotification", false);
                        i.putExtra("isFromProfile", false);
                        i.putExtra("photoFilenameThatBoy", mModel.getConversationHeaders().get(position).getPhotoFilename());
                        i.putExtra("languageThatBoy", mModel.getConversationHeaders().get(position).getLanguage());

                        // pass on images shared into the app to the opened conversation
                         if(mSharedImagesIntent != null){
                             String action = mSharedImagesIntent.getAction();
                             String type = mSharedImagesIntent.getType();

                             // A single-image share carries one Uri in EXTRA_STREAM, which is
                             // wrapped here in a one-item list so the conversation always receives
                             // a list under the same key.
                             if (Intent.ACTION_SEND.equals(action) && type != null) {
                                 if (type.startsWith("image/")) {
                                     Uri imageUri = (Uri) mSharedImagesIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                                     if (imageUri != null) {
                                         ArrayList<Uri> imageAsList = new ArrayList<Uri>();
                                         imageAsList.add(imageUri);
                                         i.putParcelableArrayListExtra("sharedImages", imageAsList);
                                     }
                                 }
                             }


                             // A multi-image share already carries a list of Uris and is forwarded
                             // as it is; other actions or non-image types forward nothing.
                             if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                                 if (type.startsWith("image/")) {
                                     ArrayList<Uri> imageUris = mSharedImagesIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                                     if (imageUris != null) {
                                         i.putParcelableArrayListExtra("sharedImages", imageUris);
                                     }
                                 }

                             }

                             // Cleared whether or not any images were forwarded, so a second tap
                             // opens a conversation without them.
                             mSharedImagesIntent = null;

                         }

                        startActivity(i);
                    } else {
                        onListItemSelect(position);
                    }
                }
            });

            mEmptyTextView = (TextView) mViewer.findViewById(R.id.empty);

            mToolbar = (Toolbar) mViewer.findViewById(R.id.toolbar);
            // The classes are compared exactly. Only when hosted directly by ChatsActivity does
            // the fragment install the toolbar with an up button; in any other host the toolbar is
            // hidden and the list's top margin is set to 0.
            if (getActivity().getClass() == ChatsActivity.class) {
                mToolbar.setVisibility(View.VISIBLE);
                ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                mToolbar.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, 0, mlp.rightMargin, mlp.bottomMargin);
            }

            // This loading text stays until the first load result decides whether to replace it.
            mEmptyTextView.setText(R.string.loadingdotdotdot);
            mEmptyTextView.setVisibility(View.VISIBLE);

            // The first page is requested here with false; paging from the scroll listener passes
            // true instead.
            mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, false);

            // Registered only in this setup branch; onDestroyView removes it.
            MessagesSingleton.getInstance().setListener(this);

            // If the user has blocked this app's notifications, an indefinite snackbar offers to
            // open this package's system app-details screen, where they can be turned back on.
            boolean areNotificationsEnabled = NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();

            if (!areNotificationsEnabled) {
                Snackbar snackbar = Snackbar.make(
                        mViewer, R.string.notifications_are_disabled, Snackbar.LENGTH_INDEFINITE);

                snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
                snackbar.setAction(R.string.enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            }





            // The banner is hidden only for a subscribed user whose stored premium type is
            // anything but free, compared ignoring case; everyone else gets the shared ad view.
            if (WapoApplication.isUserSubscribed(getActivity()) && !PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")) {
                mVgBannerAdHolder = (ViewGroup) mViewer.findViewById(R.id.adviewholder);
                mVgBannerAdHolder.setVisibility(View.GONE);
            } else {
                mVgBannerAdHolder = (ViewGroup) mViewer.findViewById(R.id.adviewholder);
                // If no shared ad view exists, the holder keeps the visibility set in its layout.
                if (WapoApplication.getMoPubViewSingleton() != null) {

                    // The ad view is one shared instance, and a view can have only one parent, so
                    // it is detached from any earlier holder before being added here.
                    WapoApplication.removeMoPubViewSingletonFromParent();

                    mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                    mVgBannerAdHolder.setVisibility(View.VISIBLE);
                }
            }


        }

        return mViewer;
    }


    @Override
    public void onPause(){
        Log.i(mLogTag, "ChatsFragment. OnPause");
        super.onPause();

        // Once mPdWorking is null, a delete success delivered afterwards returns early at its own
        // null check, leaving the selection and the action mode as they were.
        if (getActivity() == null || getResources() == null || mPdWorking == null) {
            return;
        } else {
            if (mPdWorking.isShowing()) {
                mPdWorking.dismiss();
            }
            mPdWorking = null;
        }


    }

    @Override
    public void onDestroyView(){
        Log.i(mLogTag, "ChatsFragment. OnDestroyView");

        // Stops MessagesSingleton from calling back into this fragment once its view is gone.
        MessagesSingleton.getInstance().removeListener(this);

        super.onDestroyView();
    }

    /**
     * Toggles one row and keeps the action mode in step with the selection count: it starts when a
     * row becomes selected, finishes when none remain, and is retitled otherwise. With 3 rows
     * selected, the title is the items_selected string formatted with "3".
     */
    private void onListItemSelect(int position) {
        mAdapter.toggleSelection(position);
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null) {
            mActionMode.setTitle(String.format(getActivity().getString(R.string.items_selected), String.valueOf(mAdapter.getSelectedCount())));
        }
    }


    @Override
    public boolean handleMessage(android.os.Message msg) {

        // Returning false for unknown codes lets the Handler fall back to its own handleMessage.
        boolean retValue = true;
        switch (msg.what) {

            case ChatsController.MESSAGE_LOAD_CHATS_DONE: {
                // The list in msg.obj replaces the model's headers outright once the runnable
                // runs.
                final ArrayList<Message> list = (ArrayList<Message>) msg.obj;

                // an empty page (arg1 = headers the server sent) means there is nothing more to load
                mDidReachDataEnd = msg.arg1 == 0;

                // Background work finished, now post to UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        } else {


                            mModel.setConversationHeaders(list);

                            // After a load, the empty view switches from the loading text to the
                            // no-messages text, but only if no headers came back.
                            if (mAdapter.getCount() == 0) {
                                mEmptyTextView.setText(R.string.no_messages);
                                mEmptyTextView.setVisibility(View.VISIBLE);
                            }

                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                break;
            }

            case ChatsController.MESSAGE_LOAD_CACHED_CHATS_DONE: {

                // Cached headers replace the model without touching mDidReachDataEnd or the empty
                // text, so the loading text stays until MESSAGE_LOAD_CHATS_DONE arrives.
                final ArrayList<Message> list = (ArrayList<Message>) msg.obj;

                // Background work finished, now post to UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        } else {

                            mModel.setConversationHeaders(list);
                            mAdapter.notifyDataSetChanged();

                        }
                    }
                });

                break;
            }


            case ChatsController.MESSAGE_LOAD_CHATS_ERROR: {

                // A failed load clears the end flag so the next scroll to the end asks again; the
                // posted runnable changes nothing on screen.
                mDidReachDataEnd = false;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        } else {
                        }
                    }
                });

                break;
            }

            case ChatsController.MESSAGE_DELETE_CONVERSATIONS_DONE: {

                // msg.obj is the list of headers the delete covered, used here only to choose the
                // singular or plural snackbar text.
                final ArrayList<Message> messagesSelected = (ArrayList<Message>) msg.obj;

                // Background work finished, now post to UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Returns early if onPause already dismissed and cleared the progress
                        // dialog.
                        if (getActivity() == null || getResources() == null || mPdWorking == null) {
                            return;
                        } else {
                            if (mPdWorking.isShowing()) {
                                mPdWorking.dismiss();
                            }
                            mPdWorking = null;

                            // The selection is cleared before the action mode finishes;
                            // onDestroyActionMode clears it again.
                            mAdapter.removeSelection();
                            mAdapter.notifyDataSetChanged();

                            String message = "Message deleted";

                            // One deleted header, or a null list, gives the singular text; two or
                            // more give the plural.
                            if (messagesSelected != null && messagesSelected.size() > 1) {
                                message = "Messages deleted";
                            }

                            Snackbar snackbar = Snackbar
                                    .make(mViewer, message, Snackbar.LENGTH_LONG);
                            snackbar.show();

                            // Ends the selection bar; onDestroyActionMode then resets mActionMode
                            // to null.
                            mActionMode.finish();
                        }
                    }
                });

                break;
            }

            case ChatsController.MESSAGE_DELETE_CONVERSATIONS_ERROR: {

                // Background work finished, now post to UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        } else {
                            // Unlike the success path, the error dialog is shown even when the
                            // progress dialog was already cleared.
                            if (mPdWorking != null) {
                                if (mPdWorking.isShowing()) {
                                    mPdWorking.dismiss();
                                }
                                mPdWorking = null;
                            }

                            // A single OK button cancels the dialog; the selection and the action
                            // mode stay as they are.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.aeb))
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    }
                });

                break;
            }

            case ChatsController.MESSAGE_GET_IS_ONLINE_BATCH_DONE: {

                // Online-status results, like sent-message results below, come back as a header
                // list that replaces the model's headers.
                final ArrayList<Message> list = (ArrayList<Message>) msg.obj;

                // Background work finished, now post to UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        } else {

                            mModel.setConversationHeaders(list);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                break;
            }

            case ChatsController.MESSAGE_SENT_DONE: {

                final ArrayList<Message> list = (ArrayList<Message>) msg.obj;

                // Background work finished, now post to UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getResources() == null) {
                            return;
                        } else {

                            mModel.setConversationHeaders(list);

                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                break;
            }

            default:
                retValue = false;
                break;
        }

        return retValue;
    }


    @Override
    public void onMessagesReceived(ArrayList<Message> messages, Date updatedLineupTimestamp) {
        Log.i(mLogTag, "Message was received via listener");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getResources() == null) {
                    return;
                } else {

                    final ArrayList<Message> list = MessagesSingleton.getInstance().cache_getConversationHeaders();

                    mModel.setConversationHeaders(list);

                    mAdapter.notifyDataSetChanged();


                }
            }
        });

    }

    @Override
    public void onMessageSent(Message messageSent) {
        Log.i(mLogTag, "Message was sent, notified via listener");

        // A message sent elsewhere is passed to the controller, whose MESSAGE_SENT_DONE reply
        // refreshes the list through handleMessage.
        mController.handleMessage(ChatsController.MESSAGE_SENT, messageSent);
    }


    /**
     * An inner class, so it reads this fragment's mDidReachDataEnd and reaches its mController.
     */
    public class ChatsEndlessScrollListener extends EndlessScrollListener {

        @Override
        public void onLoadMore() {

            // only request more chats while the end of the data has not been reached
            if (mDidReachDataEnd) {
            } else {

                // mDidReachDataEnd changes only when a load result or error arrives, so calls made
                // before then are not held back by it.
                mController.handleMessage(ChatsController.MESSAGE_LOAD_CHATS, true);
            }

        }
    }

    /**
     * Contextual bar for multi-select: it starts with no rows selected, offers the delete item
     * from its menu, and clears the selection when it closes.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mAdapter.removeSelection();
            // The title starts at a count of 0; onListItemSelect updates it after each toggle.
            mode.setTitle(String.format(getActivity().getString(R.string.items_selected), "0"));

            // inflate contextual menu
            mode.getMenuInflater().inflate(R.menu.chats_fragment_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // retrieve selected items and delete them out
            if (item.getItemId() == R.id.menu_delete) {
                // The keys of the SparseBooleanArray are list positions, which are mapped back to
                // adapter items; entries holding false are skipped.
                SparseBooleanArray selected = mAdapter.getSelectedIds();
                ArrayList<Message> messagesSelected = new ArrayList<Message>();

                for (int i = 0; i < selected.size(); i++) {

                    if (selected.valueAt(i)) {
                        Message messageSelected = mAdapter.getItem(selected.keyAt(i));
                        messagesSelected.add(messageSelected);
                    }
                }

                // With nothing selected, no dialog or request is made, but the click still counts
                // as handled. The progress dialog is indeterminate and not cancelable, so it stays
                // until a delete result or onPause closes it.
                if (messagesSelected.size() > 0) {
                    mPdWorking = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting), true, false);
                    mController.handleMessage(ChatsController.MESSAGE_DELETE_CONVERSATIONS, messagesSelected);
                }

                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long press start a fresh action mode, and makes
            // taps open conversations again.
            mActionMode = null;
            mAdapter.removeSelection();
        }
    }

}
