/*
 * Binds a two-party conversation to a ListView and draws each message as one of ten row layouts,
 * picked by the message's type string and by whether this user sent it. getItemViewType maps each
 * message to a row type, and getViewTypeCount tells the list how many recycler pools to keep.
 * getView then inflates or reuses a row, caches its child views in a holder for that layout, and
 * fills in text, dates, images and tap handlers. Every call reads the message list live from the
 * shared ConversationModel. Taps go either to the parent fragment or to MessagesSingleton. Images
 * load asynchronously through AQuery: some thumbnails try a second URL when the first does not
 * return HTTP 200, and avatars fall back to a coloured letter drawable.
 */
package com.drasario.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.drasario.R;
import com.drasario.controllers.ConversationController;
import com.drasario.models.ConversationModel;
import com.drasario.models.Message;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.Dates;
import com.drasario.utils.RoundedAvatarDrawable;
import com.drasario.views.ConversationFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ConversationListAdapter extends ArrayAdapter<Message> {

    public String mLogTag = "WM.ConversationLstAda";

    /**
     * Row type ids must run densely from 0, because the list keeps one recycler pool for each id
     * below getViewTypeCount. THIS rows are for messages whose sender id equals mThisBoyId, and
     * OTHER rows are for the other party.
     */
    private static final int TYPE_ITEM_TEXT_THIS = 0;
    private static final int TYPE_ITEM_TEXT_OTHER = 1;
    private static final int TYPE_ITEM_PHOTO_THIS = 2;
    private static final int TYPE_ITEM_PHOTO_OTHER = 3;
    private static final int TYPE_ITEM_VIDEO_THIS = 4;
    private static final int TYPE_ITEM_VIDEO_OTHER = 5;
    private static final int TYPE_ITEM_LOCATION_THIS = 6;
    private static final int TYPE_ITEM_LOCATION_OTHER = 7;
    private static final int TYPE_ITEM_PRIVATE_REQUEST_OTHER = 8;
    private static final int TYPE_ITEM_PRIVATES_SENT_THIS = 9;
    /**
     * Equals 10, one more than the largest id. A new type added above TYPE_ITEM_PRIVATES_SENT_THIS
     * needs this count moved with it, or the recycler gets an out-of-range type.
     */
    private static final int TYPE_MAX_COUNT = TYPE_ITEM_PRIVATES_SENT_THIS + 1;

    private LayoutInflater mInflater;
    /**
     * Holds the message list that getCount, getItem, getItemViewType and getView all read on each
     * call.
     */
    private ConversationModel mModel;
    private Context mContext;
    private ConversationController mController;
    private Typeface mTfThin;
    /**
     * Click handlers cast this to ConversationFragment, so the fragment passed in must be that
     * class or a tap throws ClassCastException.
     */
    private Fragment mParentFragment;
    /**
     * Compared with each message's sender id in getItemViewType to choose the outgoing or incoming
     * layout.
     */
    private int mThisBoyId;
    /**
     * When true, incoming text rows that are not yet translated show a translate button.
     */
    private boolean mShouldShowTranslateOptions;

    /**
     * thisBoyId decides which side a message is on, tfThin is applied to every content and date
     * text view, and parentFragment receives the resend, translate, save and privates taps.
     */
    public ConversationListAdapter(Fragment parentFragment,
                                   Context context,
                                   ConversationModel model,
                                   int thisBoyId,
                                   ConversationController controller,
                                   Typeface tfThin,
                                   boolean shouldShowTranslateOptions) {
        // The ArrayAdapter's own list and resource id 0 play no part in display, because the
        // overridden getCount, getItem and getView read mModel and inflate their own layouts.
        super(context,
                0,
                new ArrayList<>());

        mModel = model;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mThisBoyId = thisBoyId;
        mController = controller;
        mTfThin = tfThin;
        mParentFragment = parentFragment;
        mShouldShowTranslateOptions = shouldShowTranslateOptions;
    }

    @Override
    public int getItemViewType(int position) {

        // With no model or list, every position reports incoming text, so the list still gets a
        // valid type.
        if(mModel == null
                || mModel.getConversation() == null) {
            return TYPE_ITEM_TEXT_OTHER;
        }

        // True when the message's sender id equals this user's id. For example, mThisBoyId 42 with
        // getBoyFromId 42 gives a THIS row.
        final boolean isThisUser = (mThisBoyId == mModel.getConversation().get(position).getBoyFromId()) ? true : false;

        // A switch on a String calls hashCode on it, so a message with a null type throws
        // NullPointerException here. Any type not listed, including url, falls through to the text
        // layouts.
        switch (mModel.getConversation().get(position).getType()) {

            case "photo":
                return isThisUser ? TYPE_ITEM_PHOTO_THIS : TYPE_ITEM_PHOTO_OTHER;

            // These two types each have one layout, whichever side sent the message.
            case "priva":
                return TYPE_ITEM_PRIVATE_REQUEST_OTHER;

            case "sendprivates":
                return TYPE_ITEM_PRIVATES_SENT_THIS;

            case "locat":
                return isThisUser ? TYPE_ITEM_LOCATION_THIS : TYPE_ITEM_LOCATION_OTHER;

            case "video":
                return isThisUser ? TYPE_ITEM_VIDEO_THIS : TYPE_ITEM_VIDEO_OTHER;

            // video and videop share the same pair of video layouts.
            case "videop":
                return isThisUser ? TYPE_ITEM_VIDEO_THIS : TYPE_ITEM_VIDEO_OTHER;

            default:
                return isThisUser ? TYPE_ITEM_TEXT_THIS : TYPE_ITEM_TEXT_OTHER;
        }
    }

    @Override
    public int getViewTypeCount() {

        // Must be at least one more than the largest id getItemViewType can return.
        return TYPE_MAX_COUNT;
    }

    @Override
    public Message getItem(int position) {

        if(mModel == null
                || mModel.getConversation() == null) {
            return null;
        }

        // On API levels above JELLY_BEAN_MR2, position is read one lower, so position 0 returns
        // null and position 1 returns the first message. On older levels, position maps directly.
        // With three messages, position 3 gives the third message on newer levels and null on
        // older ones.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if (position >= 1 && (position - 1) < mModel.getConversation().size()) {
                return mModel.getConversation().get(position - 1);
            }
        }
        else {

            if (position >= 0 && position < mModel.getConversation().size()) {
                return mModel.getConversation().get(position);
            }
        }

        return null;
    }

    @Override
    public int getCount() {

        // Returns 0 while the model or list is missing, so the list draws no rows.
        if(mModel != null
                && mModel.getConversation() != null) {
            return mModel.getConversation().size();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // When the model is missing or position is past the end, nothing is bound and convertView,
        // which may be null, is returned as it came in.
        if(mModel == null
                || mModel.getConversation() == null
                || position >= mModel.getConversation().size()) {

            return view;
        }

        // Final so that the click listeners and image callbacks below capture the message for this
        // position.
        final Message message = mModel.getConversation().get(position);

        String photoUrlThumb = "";

        String videoMessageUrlThumb = "";

        // Assigned in whichever case runs; final so the image callbacks can reuse the same
        // instance to set the loaded bitmap.
        final AQuery aq;

        ViewHolderTextThis vhtt;

        // The list only offers a convertView from the same type pool, so each case's cast of
        // getTag to its own holder class holds.
        switch (getItemViewType(position)) {

            case TYPE_ITEM_TEXT_THIS:

                // First use of this row: inflate it without attaching to parent, look up the
                // children once and store them in the holder tag.
                if (view == null) {
                    vhtt = new ViewHolderTextThis();

                    view = mInflater.inflate(R.layout.row_item_conversation_text_this, parent, false);

                    vhtt.tvContent = (AutoLinkTextView) view.findViewById(R.id.conversation_row_item_content);
                    vhtt.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);

                    view.setTag(vhtt);
                } else {
                    vhtt = (ViewHolderTextThis) view.getTag();
                }

                // setValue changes the shared Message, so later binds see the shortened value. For
                // example, a|b becomes a, and the contains test stops repeated binds from
                // splitting it again.
                if(message.getType().equals("url")
                        && message.getValue().contains("|")) {
                    //Keep only the part before the '|' separator...
                    message.setValue(message.getValue().split("\\|")[0]);
                }

                // Typeface, link modes, colours and underline are reapplied on every bind, because
                // a recycled row may come from any message of this type.
                vhtt.tvContent.setTypeface(mTfThin);
                vhtt.tvContent.addAutoLinkMode(AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL);
                vhtt.tvContent.setPhoneModeColor(ContextCompat.getColor(mContext, R.color.primary));
                vhtt.tvContent.setUrlModeColor(ContextCompat.getColor(mContext, R.color.primary));
                vhtt.tvContent.setEmailModeColor(ContextCompat.getColor(mContext, R.color.primary));
                vhtt.tvContent.enableUnderLine();
                vhtt.tvContent.setAutoLinkText(message.getValue());
                vhtt.tvDateSent.setTypeface(mTfThin);
                vhtt.tvDateSent.setText(getDtSentPretty(message));

                // Status decides which listeners the row carries, while the date text from
                // getDtSentPretty marks a failure with a cross.
                if(message.getStatus() == Message.STATUS_FAILED) {
                    //User can tap to initiate another resend.
                    vhtt.tvContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ConversationFragment)mParentFragment).onResendFailedMessageClicked(message);
                        }
                    });
                    vhtt.tvDateSent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ConversationFragment)mParentFragment).onResendFailedMessageClicked(message);
                        }
                    });
                }
                else {
                    // A recycled row drops the resend taps of the failed message it showed.
                    vhtt.tvContent.setOnClickListener(null);
                    vhtt.tvDateSent.setOnClickListener(null);

                    // Only non-failed messages get link taps, which pass the matched text and its
                    // mode to MessagesSingleton.
                    vhtt.tvContent.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                        @Override
                        public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {

                            MessagesSingleton.getInstance().onUrlClicked(matchedText, autoLinkMode, mContext);
                        }
                    });
                }

                break;

            case TYPE_ITEM_TEXT_OTHER:

                final ViewHolderTextOther vhto;

                if (view == null) {
                    vhto = new ViewHolderTextOther();

                    view = mInflater.inflate(R.layout.row_item_conversation_text_other, parent, false);

                    vhto.ivAvatar = (ImageView) view.findViewById(R.id.conversation_row_item_avatar);
                    vhto.tvContent = (AutoLinkTextView) view.findViewById(R.id.conversation_row_item_content);
                    vhto.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);
                    vhto.ivBtnTranslate = (ImageView) view.findViewById(R.id.conversation_row_item_translate_button);
                    view.setTag(vhto);
                } else {
                    vhto = (ViewHolderTextOther) view.getTag();
                }

                if(message.getType().equals("url")
                        && message.getValue().contains("|")) {
                    //Keep only the part before the '|' separator...
                    message.setValue(message.getValue().split("\\|")[0]);
                }

                // The avatar photo may arrive after getView returns, because setAvatar fetches it
                // asynchronously.
                setAvatar(vhto.ivAvatar, message);

                // The profile opened comes from the model's two ids, not from fields of the
                // message.
                vhto.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessagesSingleton.getInstance().onLoadProfileClicked(
                                mModel.getThisBoyId(),
                                mModel.getThatBoyId(),
                                mContext);
                    }
                });

                vhto.tvContent.setTypeface(mTfThin);
                vhto.tvContent.addAutoLinkMode(AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL);
                vhto.tvContent.setPhoneModeColor(ContextCompat.getColor(mContext, R.color.primary));
                vhto.tvContent.setUrlModeColor(ContextCompat.getColor(mContext, R.color.primary));
                vhto.tvContent.setEmailModeColor(ContextCompat.getColor(mContext, R.color.primary));
                vhto.tvContent.enableUnderLine();
                vhto.tvContent.setAutoLinkText(message.getValue());
                vhto.tvContent.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                    @Override
                    public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                        MessagesSingleton.getInstance().onUrlClicked(matchedText, autoLinkMode, mContext);
                    }
                });

                vhto.tvDateSent.setTypeface(mTfThin);
                vhto.tvDateSent.setText(getDtSentPretty(message));

                // The button shows only when translation is enabled for this adapter and the
                // message is not already translated. Otherwise it is hidden and its listener
                // cleared, so a recycled row cannot translate the message it showed before.
                if(mShouldShowTranslateOptions
                        && !message.getIsTranslated()) {
                    vhto.ivBtnTranslate.setVisibility(View.VISIBLE);
                    vhto.ivBtnTranslate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ConversationFragment)mParentFragment).onTranslateButtonClicked(message);
                        }
                    });
                }
                else {
                    vhto.ivBtnTranslate.setVisibility(View.GONE);
                    vhto.ivBtnTranslate.setOnClickListener(null);
                }

                break;

            case TYPE_ITEM_PHOTO_THIS:

                final ViewHolderPhotoThis vhpt;

                if (view == null) {
                    vhpt = new ViewHolderPhotoThis();

                    view = mInflater.inflate(R.layout.row_item_conversation_photo_this, parent, false);

                    vhpt.ivContent = (ImageView) view.findViewById(R.id.conversation_row_item_content);
                    vhpt.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);
                    view.setTag(vhpt);
                } else {
                    vhpt = (ViewHolderPhotoThis) view.getTag();
                }

                // Opens the photo viewer over this user's photo filenames, starting at the one
                // matching this message. For example, value abc with list [x.jpg, abc.jpg] gives
                // start 1, and no match passes -1.
                vhpt.ivContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final ArrayList<String> photos = mModel.getPhotoFilenamesThisUser();
                        int startPosition = -1;

                        for (int i = 0; i < photos.size(); i++) {

                            Log.e(mLogTag, photos.get(i) + " == " + message.getValue() + ".jpg");
                            if (photos.get(i).equals(message.getValue() + ".jpg")) {
                                startPosition = i;
                                break;
                            }
                        }

                        MessagesSingleton.getInstance().onPhotoClicked(
                                message,
                                photos,
                                startPosition,
                                mContext);
                    }
                });

                // The thumbnail URL is http, the no-cache storage host, the large-photo path, then
                // the value plus .jpg; value abc ends in /abc.jpg.
                photoUrlThumb = "http://"
                        + MessagesSingleton.getInstance().getStorageNoCacheUrl()
                        + "/" + MessagesSingleton.getInstance().getProfilePhotoLargePath()
                        + "/" + message.getValue() + ".jpg";

                // A second URL under the uploaded-message path, requested only when the first
                // request does not answer HTTP 200.
                final String photoMessageUrlThumbFallback = "http://" + MessagesSingleton.getInstance().getStorageNoCacheUrl()
                        + "/" + MessagesSingleton.getProfilePhotoMessageUploadedPath()
                        + "/" + message.getValue() + ".jpg";

                // A new AQuery bound to this row on each bind; the callback reuses it.
                aq = new AQuery(view);

                // Turns on memory and file caching with a target width of 250. The callback sets
                // the bitmap at ratio 1.0 on HTTP 200, and otherwise requests the fallback URL
                // with a network fade-in.
                aq.id(vhpt.ivContent).image(photoUrlThumb, true, true, 250, 0, new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

                        if (status.getCode() == HttpURLConnection.HTTP_OK) {

                            aq.id(vhpt.ivContent).image(bm, 1.0f);
                        }
                        else {

                            aq.id(vhpt.ivContent).image(photoMessageUrlThumbFallback, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                        }
                    }
                });

                vhpt.tvDateSent.setTypeface(mTfThin);
                vhpt.tvDateSent.setText(getDtSentPretty(message));
                break;

            case TYPE_ITEM_PHOTO_OTHER:

                final ViewHolderPhotoOther vhpo;

                if (view == null) {
                    vhpo = new ViewHolderPhotoOther();

                    view = mInflater.inflate(R.layout.row_item_conversation_photo_other, parent, false);

                    vhpo.ivAvatar = (ImageView) view.findViewById(R.id.conversation_row_item_avatar);
                    vhpo.ivContent = (ImageView) view.findViewById(R.id.conversation_row_item_content);
                    vhpo.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);
                    vhpo.ivSaveMedia = (ImageView) view.findViewById(R.id.conversation_row_item_save_button);

                    view.setTag(vhpo);
                } else {
                    vhpo = (ViewHolderPhotoOther) view.getTag();
                }

                setAvatar(vhpo.ivAvatar, message);

                vhpo.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessagesSingleton.getInstance().onLoadProfileClicked(mModel.getThisBoyId(),
                                mModel.getThatBoyId(),
                                mContext);
                    }
                });

                vhpo.ivContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The same start-index search as the outgoing photo row, but over the
                        // other user's filenames; -1 when nothing matches.
                        final ArrayList<String> photos = mModel.getPhotoFilenamesOtherUser();
                        int startPosition = -1;

                        for (int i = 0; i < photos.size(); i++) {

                            if (photos.get(i).equals(message.getValue() + ".jpg")) {
                                startPosition = i;
                                break;
                            }
                        }

                        MessagesSingleton.getInstance().onPhotoClicked(
                                message,
                                photos,
                                startPosition,
                                mContext);
                    }
                });

                photoUrlThumb = "http://"
                        + MessagesSingleton.getInstance().getStorageNoCacheUrl()
                        + "/" + MessagesSingleton.getInstance().getProfilePhotoLargePath()
                        + "/" + message.getValue() + ".jpg";

                aq = new AQuery(view);

                // Incoming photos load from this one URL, with no second attempt.
                aq.id(vhpo.ivContent).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                vhpo.tvDateSent.setTypeface(mTfThin);
                vhpo.tvDateSent.setText(getDtSentPretty(message));
                // A save tap hands the message to the fragment.
                vhpo.ivSaveMedia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ConversationFragment)mParentFragment).onSavePhotoClicked(message);
                    }
                });

                break;

            case TYPE_ITEM_VIDEO_THIS:

                final ViewHolderVideoThis vhvt;

                if (view == null) {
                    vhvt = new ViewHolderVideoThis();

                    view = mInflater.inflate(R.layout.row_item_conversation_video_this, parent, false);

                    vhvt.ivContent = (ImageView) view.findViewById(R.id.conversation_row_item_content);
                    vhvt.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);

                    view.setTag(vhvt);
                } else {
                    vhvt = (ViewHolderVideoThis) view.getTag();
                }

                vhvt.ivContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MessagesSingleton.getInstance().onVideoClicked(
                                message,
                                mContext);
                    }
                });

                // The thumbnail is the message value plus _button.jpg under the video thumbnail
                // path; value v1 gives /v1_button.jpg.
                videoMessageUrlThumb = "http://"
                        + MessagesSingleton.getInstance().getStorageNoCacheUrl()
                        + "/" + MessagesSingleton.getInstance().getVideoThumbPath()
                        + "/" + message.getValue()
                        + "_button.jpg";

                // A fixed image under the large-photo path, not tied to the message, used when the
                // thumbnail request is not HTTP 200.
                final String videoMessageUrlThumbFallback = "http://"
                        + MessagesSingleton.getInstance().getStorageNoCacheUrl()
                        + "/" + MessagesSingleton.getInstance().getProfilePhotoLargePath()
                        + "/video_button_uploading.png";

                aq = new AQuery(view);

                // The same two-step load as outgoing photos: the bitmap on HTTP 200, otherwise the
                // fixed image above.
                aq.id(vhvt.ivContent).image(videoMessageUrlThumb, true, true, 250, 0, new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

                        if (status.getCode() == HttpURLConnection.HTTP_OK) {

                            aq.id(vhvt.ivContent).image(bm, 1.0f);
                        }
                        else {

                            aq.id(vhvt.ivContent).image(videoMessageUrlThumbFallback, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                        }
                    }
                });

                vhvt.tvDateSent.setTypeface(mTfThin);
                vhvt.tvDateSent.setText(getDtSentPretty(message));
                break;

            case TYPE_ITEM_VIDEO_OTHER:

                final ViewHolderVideoOther vhvo;

                if (view == null) {
                    vhvo = new ViewHolderVideoOther();

                    view = mInflater.inflate(R.layout.row_item_conversation_video_other, parent, false);

                    vhvo.ivAvatar = (ImageView) view.findViewById(R.id.conversation_row_item_avatar);
                    vhvo.ivContent = (ImageView) view.findViewById(R.id.conversation_row_item_content);
                    vhvo.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);
                    vhvo.ivSaveMedia = (ImageView) view.findViewById(R.id.conversation_row_item_save_button);
                    view.setTag(vhvo);
                } else {
                    vhvo = (ViewHolderVideoOther) view.getTag();
                }

                // Avatar, profile tap and save button are bound as in incoming photo rows, except
                // that the save tap goes to onSaveVideoClicked.
                setAvatar(vhvo.ivAvatar, message);

                vhvo.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessagesSingleton.getInstance().onLoadProfileClicked(
                                mModel.getThisBoyId(),
                                mModel.getThatBoyId(),
                                mContext);
                    }
                });

                vhvo.ivContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MessagesSingleton.getInstance().onVideoClicked(
                                message,
                                mContext);
                    }
                });

                videoMessageUrlThumb = "http://"
                        + MessagesSingleton.getInstance().getStorageNoCacheUrl()
                        + "/" + MessagesSingleton.getInstance().getVideoThumbPath()
                        + "/" + message.getValue()
                        + "_button.jpg";

                aq = new AQuery(view);

                // Incoming video thumbnails have no fallback image.
                aq.id(vhvo.ivContent).image(videoMessageUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                vhvo.tvDateSent.setTypeface(mTfThin);
                vhvo.tvDateSent.setText(getDtSentPretty(message));
                vhvo.ivSaveMedia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ConversationFragment)mParentFragment).onSaveVideoClicked(message);
                    }
                });

                break;

            case TYPE_ITEM_LOCATION_THIS:

                final ViewHolderLocationThis vhlt;

                if (view == null) {
                    vhlt = new ViewHolderLocationThis();

                    view = mInflater.inflate(R.layout.row_item_conversation_location_this, parent, false);

                    vhlt.ivContent = (ImageView) view.findViewById(R.id.conversation_row_item_content);
                    vhlt.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);

                    view.setTag(vhlt);
                } else {
                    vhlt = (ViewHolderLocationThis) view.getTag();
                }

                vhlt.ivContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MessagesSingleton.getInstance().onMapClicked(
                                message,
                                mContext);
                    }
                });

                // Location values are read as lat|lon, and without a pipe both stay -1. For
                // example, 48.85|2.35 yields center=48.85,%202.35, where %20 is an encoded space.
                // Parts after a second pipe are ignored.
                String lat = "-1";
                String lon = "-1";

                if(message.getValue().contains("|")) {

                    lat = message.getValue().split("\\|")[0];
                    lon = message.getValue().split("\\|")[1];
                }

                // Requests a 300 by 300 static road map at zoom 15 with a red marker labelled X
                // (%7C is an encoded pipe), from the host in the settings_web_host string
                // resource.
                String mapMessageUrlThumb = "http://" + mContext.getString(R.string.settings_web_host) + "/maps/api/staticmap"
                        + "?center=" + lat + ",%20" + lon
                        + "&zoom=15&size=300x300&maptype=roadmap&markers=color:red%7Clabel:X%7C" + lat + ",%20" + lon
                        + "&key=YOUR_GOOGLE_MAPS_API_KEY";

                aq = new AQuery(view);

                aq.id(vhlt.ivContent).image(mapMessageUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                vhlt.tvDateSent.setTypeface(mTfThin);
                vhlt.tvDateSent.setText(getDtSentPretty(message));
                break;

            case TYPE_ITEM_LOCATION_OTHER:

                final ViewHolderLocationOther vhlo;

                if (view == null) {
                    vhlo = new ViewHolderLocationOther();

                    view = mInflater.inflate(R.layout.row_item_conversation_location_other, parent, false);

                    vhlo.ivAvatar = (ImageView) view.findViewById(R.id.conversation_row_item_avatar);
                    vhlo.ivContent = (ImageView) view.findViewById(R.id.conversation_row_item_content);
                    vhlo.tvDateSent = (TextView) view.findViewById(R.id.conversation_row_item_date_sent);
                    view.setTag(vhlo);
                } else {
                    vhlo = (ViewHolderLocationOther) view.getTag();
                }

                setAvatar(vhlo.ivAvatar, message);

                vhlo.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MessagesSingleton.getInstance().onLoadProfileClicked(
                                mModel.getThisBoyId(),
                                mModel.getThatBoyId(),
                                mContext);
                    }
                });

                vhlo.ivContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MessagesSingleton.getInstance().onMapClicked(
                                message,
                                mContext);
                    }
                });

                // lat, lon and mapMessageUrlThumb are declared in the previous case. A switch
                // shares one scope, so they are visible here, but Java requires them to be
                // assigned on this path before use.
                lat = "-1";
                lon = "-1";

                if(message.getValue().contains("|")) {

                    lat = message.getValue().split("\\|")[0];
                    lon = message.getValue().split("\\|")[1];
                }

                mapMessageUrlThumb = "http://" + mContext.getString(R.string.settings_web_host) + "/maps/api/staticmap"
                        + "?center=" + lat + ",%20" + lon
                        + "&zoom=15&size=300x300&maptype=roadmap&markers=color:red%7Clabel:X%7C" + lat + ",%20" + lon
                        + "&key=YOUR_GOOGLE_MAPS_API_KEY";

                aq = new AQuery(view);

                aq.id(vhlo.ivContent).image(mapMessageUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
                vhlo.tvDateSent.setTypeface(mTfThin);
                vhlo.tvDateSent.setText(getDtSentPretty(message));
                break;

            case TYPE_ITEM_PRIVATE_REQUEST_OTHER:

                final ViewHolderPrivateRequestOther vhpro;

                if (view == null) {
                    vhpro = new ViewHolderPrivateRequestOther();

                    view = mInflater.inflate(R.layout.row_item_conversation_private_request_other, parent, false);

                    vhpro.llContent = (LinearLayout) view.findViewById(R.id.conversation_row_item_content);
                    view.setTag(vhpro);
                } else {
                    vhpro = (ViewHolderPrivateRequestOther) view.getTag();
                }

                // The whole content area is the tap target, and it calls the fragment without
                // passing the message.
                vhpro.llContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ConversationFragment)mParentFragment).onSendPrivatesClicked();
                    }
                });

                break;

            case TYPE_ITEM_PRIVATES_SENT_THIS:
                //SENT
                final ViewHolderPrivatesSentThis vhpst;

                // This row only inflates and caches its button; nothing specific to the message is
                // bound to it.
                if (view == null) {
                    vhpst = new ViewHolderPrivatesSentThis();

                    view = mInflater.inflate(R.layout.row_item_conversation_privates_sent_this, parent, false);

                    vhpst.btnContent = (Button) view.findViewById(R.id.conversation_row_item_content);
                    view.setTag(vhpst);
                } else {
                    vhpst = (ViewHolderPrivatesSentThis) view.getTag();
                }

                break;

            default:
                // getItemViewType returns only the ten ids handled above, so this branch runs only
                // if a new id is added there without a case here; convertView is then returned
                // unbound.
                Log.e(mLogTag, "THIS SHOULD NEVER HAPPEN: getView in ConversationListAdapter returning unknown type");
                break;
        }

        return view;
    }

    /**
     * Shows a letter avatar at once when there is no usable photo filename. Otherwise it fetches
     * the grid thumbnail and then sets either a rounded bitmap or the letter.
     */
    private void setAvatar(ImageView ivAvatar, Message message) {

        final ColorGenerator generator = ColorGenerator.MATERIAL;
        // The colour is keyed by the trimmed username, so equal names get equal material colours.
        // The letter is the first character of the untrimmed name, or ? when the name is empty.
        final int color = generator.getColor(message.getUsername().trim());
        final String text = (message.getUsername().length() > 0) ? message.getUsername().substring(0, 1) : "?";
        final TextDrawable drawableLetterAvatar = TextDrawable.builder().buildRound(text, color);

        // Filenames that are null, empty, or contain nophoto, priva or unrat skip the network
        // request and use the letter avatar.
        if (message.getPhotoFilename() != null && message.getPhotoFilename().length() != 0 && !message.getPhotoFilename().contains("nophoto")
                && !message.getPhotoFilename().contains("priva") && !message.getPhotoFilename().contains("unrat")) {

            // Uses the regular storage host and the 300 grid thumbnail path, unlike the message
            // images, which use the no-cache host.
            final String photoUrlThumb = "http://"
                    + MessagesSingleton.getInstance().getStorageUrl()
                    + "/" + MessagesSingleton.getInstance().getGridThumbPath300()
                    + "/" + message.getPhotoFilename() + ".jpg";

            AQuery aq = new AQuery(mContext);

            // The image view keeps its previous drawable until this callback runs. It then sets
            // the rounded photo on HTTP 200, or the letter drawable for any other status.
            aq.ajax(photoUrlThumb, Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
                @Override
                public void callback(String url, Bitmap bm, AjaxStatus status) {

                    if (status.getCode() == HttpURLConnection.HTTP_OK) {

                        RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
                        ivAvatar.setImageDrawable(rad);
                    }
                    else {

                        ivAvatar.setImageDrawable(drawableLetterAvatar);
                    }
                }
            });
        }
        else {

            ivAvatar.setImageDrawable(drawableLetterAvatar);
        }
    }

    /**
     * Builds the status line under each bubble. It returns an empty string for a null message, a
     * null send date, or a status not listed below.
     */
    private String getDtSentPretty(Message message) {

        String dtSentPretty = "";

        if(message == null || message.getDtSent() == null) {
            return dtSentPretty;
        }

        switch(message.getStatus()) {
            case Message.STATUS_SENDING:
                // Sending and failed states show resource strings, with a trailing multiplication
                // cross for failed. Sent shows the short date with a check mark, so the row's text
                // changes as the message's status moves on.
                dtSentPretty = mContext.getResources().getString(R.string.aam);
                break;
            case Message.STATUS_FAILED:
                dtSentPretty = mContext.getResources().getString(R.string.aak) + " \u00D7";
                break;
            case Message.STATUS_SENT:
                dtSentPretty = Dates.dateFormattedShort(message.getDtSent()) + " \u2713";
                break;
        }

        return dtSentPretty;
    }

    /**
     * Each holder keeps the child views found in its layout in the row's tag, so rebinding skips
     * findViewById. Its fields mirror the ids looked up in the matching getView case.
     */
    static class ViewHolderTextThis {
        public AutoLinkTextView tvContent;
        public TextView tvDateSent;
    }

    /**
     * Adds the avatar and the translate button that only the incoming text layout has.
     */
    static class ViewHolderTextOther {
        public ImageView ivAvatar;
        public AutoLinkTextView tvContent;
        public TextView tvDateSent;
        public ImageView ivBtnTranslate;
    }

    static class ViewHolderPhotoThis {
        public ImageView ivContent;
        public TextView tvDateSent;
    }

    /**
     * Incoming photo rows also carry the avatar and the save button.
     */
    static class ViewHolderPhotoOther {
        public ImageView ivAvatar;
        public ImageView ivContent;
        public TextView tvDateSent;
        public ImageView ivSaveMedia;
    }

    static class ViewHolderLocationThis {
        public ImageView ivContent;
        public TextView tvDateSent;
    }

    /**
     * Incoming location rows carry an avatar but no save button.
     */
    static class ViewHolderLocationOther {
        public ImageView ivAvatar;
        public ImageView ivContent;
        public TextView tvDateSent;
    }

    static class ViewHolderVideoThis {
        public ImageView ivContent;
        public TextView tvDateSent;
    }

    /**
     * Same shape as the incoming photo holder, filled from the incoming video layout.
     */
    static class ViewHolderVideoOther {
        public ImageView ivAvatar;
        public ImageView ivContent;
        public TextView tvDateSent;
        public ImageView ivSaveMedia;
    }

    static class ViewHolderPrivateRequestThis {
        public Button btnContent;
    }

    /**
     * The private-request layout's content view is a LinearLayout, not a button.
     */
    static class ViewHolderPrivateRequestOther {
        public LinearLayout llContent;
    }

    static class ViewHolderSendPrivatesThis {
        public Button btnContent;
    }

    /**
     * Holds the button found in the privates-sent layout.
     */
    static class ViewHolderPrivatesSentThis {
        public Button btnContent;
    }
}
