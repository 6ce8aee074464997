/*
 * Feeds conversation headers from a ChatsModel into list rows, one row per header Message. getView
 * reuses inflated rows through a view holder kept in the row tag, writes a one-line summary chosen
 * by message type, and starts an asynchronous AQuery download of a 300px thumbnail, falling back
 * to a round letter avatar. getItem, getCount and getView all read the model's current header list
 * on each call. A position-keyed selection map sits alongside, and each change to it calls
 * notifyDataSetChanged so rows redraw with or without the selection colour.
 */
package com.drasario.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.drasario.R;
import com.drasario.models.ChatsModel;
import com.drasario.models.Message;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.Dates;
import com.drasario.utils.RoundedAvatarDrawable;

public class ChatsListAdapter extends ArrayAdapter<Message> {

	/**
	 * Tag for the Log calls made when a thumbnail is missing or a letter avatar cannot be built.
	 */
	private String mLogTag = "WM.ChatsListAdapter";
	private LayoutInflater mInflater;
	private Context mContext;
	private ChatsModel mModel;
	/**
	 * Compared with each message's sender id in getView to work out the other participant's id.
	 */
	private int mThisBoyId;
	private Typeface mTfThin;
	private String mStorageUrl;
	private String mGridThumbPath300;
	// selection
	private SparseBooleanArray mSelectedItemsIds;

	/**
	 * The model must be non-null, because its header list is fetched for the superclass call
	 * before any field is set, so a null model throws there.
	 */
	public ChatsListAdapter(
			Context context,
			int resource_id,
			ChatsModel model,
			int thisBoyId,
			Typeface tfThin,
			String storageUrl,
			String gridThumbPath300) {

		super(
				context,
				resource_id,
				model.getConversationHeaders());

		mModel = model;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mThisBoyId = thisBoyId;
		mTfThin = tfThin;
		mStorageUrl = storageUrl;
		mGridThumbPath300 = gridThumbPath300;
		// selection
		mSelectedItemsIds = new SparseBooleanArray();

	}

	@Override
	public Message getItem(int position) {

		// Returns null instead of throwing when the model or its list is missing or the position
		// is at or past the end.
		return (mModel != null && mModel.getConversationHeaders() != null && position < mModel.getConversationHeaders().size() ? mModel.getConversationHeaders().get(position) : null);
	}

	@Override
	public int getCount() {

		// Reports zero when no model or list is present, so an unloaded model shows an empty list.
		return (mModel != null && mModel.getConversationHeaders() != null ? mModel.getConversationHeaders().size() : 0);
	}

	/**
	 * List Item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// When the position is not backed by a header, nothing is bound and convertView is
		// returned as it was passed in.
		if (mModel != null && mModel.getConversationHeaders() != null && mModel.getConversationHeaders().size() > position) {

			Message message = mModel.getConversationHeaders().get(position);

			// The other participant is the recipient when this user sent the message and the
			// sender otherwise: with mThisBoyId 7, a message from 7 to 12 gives 12 and one from 12
			// to 7 also gives 12. It is used here only in log text.
			final int otherBoyId;
			if (mThisBoyId == message.getBoyFromId()) {
				otherBoyId = message.getBoyToId();
			} else {
				otherBoyId = message.getBoyFromId();
			}

			ViewHolderChatsListRow holder;
			// Views are looked up only when a row is first inflated and are cached in the holder
			// stored as the row tag, so recycled rows skip findViewById.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.row_item_chats, parent, false); // parent to xml root element so all the params work

				holder = new ViewHolderChatsListRow();
				holder.ivImageLeft = (ImageView) convertView.findViewById(R.id.chats_row_item_image_left);
				holder.tvUsername = (TextView) convertView.findViewById(R.id.chats_row_item_username);
				holder.tvValue = (TextView) convertView.findViewById(R.id.chats_row_item_value);
				holder.tvDateTime = (TextView) convertView.findViewById(R.id.chats_row_item_datetime);
				holder.ivIsOnline = (LinearLayout) convertView.findViewById(R.id.guys_list_item_isloggedinorb);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolderChatsListRow) convertView.getTag();
			}

			// selected items gets background colour
			convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? ContextCompat.getColor(convertView.getContext(), R.color.selected_chat) : Color.TRANSPARENT);

			// The online marker's inner icon is rebuilt and set as a background on every bind,
			// whether the row is new or recycled.
			LinearLayout iconDrawableParent = (LinearLayout) convertView.findViewById(R.id.guys_list_item_isloggedinorb_fa_icon_inside);

			IconDrawable iconDrawable = new IconDrawable(mContext, FontAwesomeIcons.fa_dot_circle_o)
											.colorRes(android.R.color.white)
											.sizeDp(12);

			iconDrawableParent.setBackground(iconDrawable);

			if (message == null) {

				holder.tvValue.setText("Can't load message: ERROR 1");

			} else if (message.getType() == null) {

				holder.tvValue.setText("Can't load message: ERROR 2");

			} else {

				// text
				holder.tvUsername.setText(message.getUsername());

				// is logged in
				if (message.getIsOnline()) {
					// INVISIBLE rather than GONE keeps the marker's space, so the row layout does
					// not shift between online and offline users.
					holder.ivIsOnline.setVisibility(View.VISIBLE);
				} else {
					holder.ivIsOnline.setVisibility(View.INVISIBLE);
				}

				// Date
				holder.tvDateTime.setText("");
				// The text was cleared just above, so a recycled row never keeps the previous
				// message's date when this message has none.
				if (message != null && message.getDtSent() != null) {
					holder.tvDateTime.setText(Dates.dateFormattedShort(message.getDtSent()));
				}

				// Types
				if (message.getType().equals("photo")) {

					// A positive local id marks a reloaded message, shown with a leading arrow.
					// The same prefix rule repeats for each type below, and only the source of the
					// text changes.
					if (message.getLocalUId() > 0) {
						holder.tvValue.setText("↳" + mContext.getResources().getString(R.string.aag));
					} else {
						holder.tvValue.setText(mContext.getResources().getString(R.string.aag));
					}

				} else if (message.getType().equals("locat")) {

					if (message.getLocalUId() > 0) {
						holder.tvValue.setText("↳" + mContext.getResources().getString(R.string.aah));
					} else {
						holder.tvValue.setText(mContext.getResources().getString(R.string.aah));
					}

				} else if (message.getType().equals("priva")) {

					if (message.getLocalUId() > 0) {
						holder.tvValue.setText("↳" + mContext.getResources().getString(R.string.aai));
					} else {
						holder.tvValue.setText(mContext.getResources().getString(R.string.aai));
					}

				} else if (message.getType().equals("video") || message.getType().equals("videop")) {

					if (message.getLocalUId() > 0) {
						holder.tvValue.setText("↳" + mContext.getResources().getString(R.string.aaj));
					} else {
						holder.tvValue.setText(mContext.getResources().getString(R.string.aaj));
					}

				} else if (message.getType().equals("url")) {

					try {

						// The value holds an href and an optional label separated by a pipe,
						// escaped because split takes a regex. For example, "href|Read me" shows
						// "Read me" and "href" alone shows "href". A null value throws here and is
						// caught below.
						String[] chatValueParts = message.getValue().split("\\|");
						String text = chatValueParts[0]; // 0 = href, 1 = text (if passed)

						if (chatValueParts.length > 1) {
							text = chatValueParts[1];
						}

						holder.tvValue.setText(text);

					} catch (Exception e) {
						holder.tvValue.setText("Error loading url");
					}

				} else { // normal online message OR online message reloaded

					if (message.getLocalUId() > 0) {// reloaded

						holder.tvValue.setText("↳" + message.getValue());

					} else { // online

						holder.tvValue.setText(message.getValue());
					}
				}

				// profile image onclick
				holder.ivImageLeft.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Both ids and the context go to the singleton, which resolves the profile
						// to open. The listener is replaced on every bind, so it refers to this
						// row's message.
						MessagesSingleton messagesSingleton = MessagesSingleton.getInstance();
						messagesSingleton.onLoadProfileClicked(message.getBoyFromId(), message.getBoyToId(), mContext);
					}
				});

				// Photo
				if (message != null && message.getPhotoFilename() != null && message.getPhotoFilename().length() != 0 && !message.getPhotoFilename().contains("nophoto") && !message.getPhotoFilename().contains("priva") && !message.getPhotoFilename().contains("unrat")) {

					// Photo img
					String photoUrlThumb = "http://" + mStorageUrl + "/" + mGridThumbPath300 + "/" + message.getPhotoFilename() + ".jpg"; // 300x300

					AQuery aq = new AQuery(convertView);

					// The download finishes later and writes into this holder, not into a fresh
					// lookup, unless the row has been bound to another photo by then.
					final ViewHolderChatsListRow row = holder; // needed something final
					row.ivImageLeft.setTag(photoUrlThumb);
					AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>() {

					    @Override
					    public void callback(String url, Bitmap bm, AjaxStatus status) {
					    	// A late response is dropped, because the tag no longer equals this
					    	// URL once the row has been rebound to another photo or cleared for a
					    	// letter avatar.
					    	if (!url.equals(row.ivImageLeft.getTag())) {
					    		return;
					    	}

					    	// Only HTTP 200 paints the rounded bitmap, and any other status code
					    	// falls through to the letter avatar.
					    	if (status.getCode() == 200) { // found

					        	RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
					        	row.ivImageLeft.setImageDrawable(rad);

					    	} else { // not found

					    		// fall back to letter avatar
				    			Log.i(mLogTag, "Status code was not 200 for: " + otherBoyId + ". " + message.getUsername() + ". This means we have no 300x300 thumb for this user. Fall back to letterAvatar");

				    			// Letter
				    			Drawable letterAvatar = getLetterAvatar(message.getUsername());

								if (letterAvatar != null) {
									row.ivImageLeft.setImageDrawable(letterAvatar);
								} else {
									Log.e(mLogTag, "Drawable was null for: " + otherBoyId + ". " + message.getUsername() + ". This should never happen");
								}
					    	}
					    }
					};

					// Starts the request. The callback above runs later with this URL, which is
					// why the tag had to be set beforehand.
					aq.ajax(photoUrlThumb, Bitmap.class, 0L, cb);

				} else { // nophoto filename
					// Clearing the tag makes any download still pending for this recycled row
					// discard its result instead of covering the letter avatar.
					holder.ivImageLeft.setTag(null);

	    			// Letter
	    			Drawable letterAvatar = getLetterAvatar(message.getUsername());

					if (letterAvatar != null) {
						holder.ivImageLeft.setImageDrawable(letterAvatar);
					} else {
						Log.e(mLogTag, "Drawable was null for: " + otherBoyId + ". " + message.getUsername() + ". This should never happen");
					}
				}

				// unread uses the normal typeface instead of the thin one
				if (!message.getIsRead()) {

					// A null family with NORMAL switches to the default typeface, while the date
					// keeps the thin face in both states.
					holder.tvUsername.setTypeface(null, Typeface.NORMAL);
					holder.tvValue.setTypeface(null, Typeface.NORMAL);
					holder.tvDateTime.setTypeface(mTfThin);

					// Both branches set typeface and colour on all three texts, so a recycled row
					// carries no style from a message in the other read state.
					int textColor = ContextCompat.getColor(convertView.getContext(), R.color.primary_dark);
					holder.tvDateTime.setTextColor(textColor);
					holder.tvUsername.setTextColor(textColor);
					holder.tvValue.setTextColor(textColor);

				} else {
					holder.tvUsername.setTypeface(mTfThin);
					holder.tvValue.setTypeface(mTfThin);
					holder.tvDateTime.setTypeface(mTfThin);

					int textColor = ContextCompat.getColor(convertView.getContext(), R.color.list_item_read_text);
					holder.tvUsername.setTextColor(textColor);
					holder.tvValue.setTextColor(textColor);
					holder.tvDateTime.setTextColor(textColor);
				}

			}
		}

		return convertView;
	}

	// Private
	/**
	 * Round avatar with the first letter of the username, or "?" when empty
	 * @return Drawable
	 */
	private Drawable getLetterAvatar(String username) {

		// The colour comes from the trimmed username, so a given name keeps the same colour on
		// every bind. A null username throws at trim.
		ColorGenerator generator = ColorGenerator.MATERIAL;
		int color = generator.getColor(username.trim());
		// The letter is taken from the untrimmed name, so "sam" gives "s" and an empty name gives
		// "?".
		String letter = (username.length() > 0 ? username.substring(0, 1) : "?");
		return TextDrawable.builder().buildRound(letter, color);
	}

	// ********** Selection
	public void toggleSelection(int position) {
		// A position absent from the map reads as false, so the first toggle selects and the next
		// one deselects. Entries are tied to positions, not to messages.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A new map replaces the old one, so a map obtained earlier from getSelectedIds keeps its
		// old entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		// Only true values are stored and false removes the key, so the map's size equals the
		// number of selected rows.
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		// Returns the field itself, so later selectView or toggleSelection calls show through it
		// until removeSelection swaps in a new map.
		return mSelectedItemsIds;
	}

	// Viewholder
	static class ViewHolderChatsListRow {

		public ImageView ivImageLeft;
		public TextView tvUsername;
		public TextView tvValue;
		public TextView tvDateTime;
		public LinearLayout ivIsOnline;
	}

}
