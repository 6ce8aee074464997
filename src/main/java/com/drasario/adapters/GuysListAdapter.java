/*
 * Binds each Guy from a GuysModel into a list row showing avatar, username, track text and icon,
 * online orb and a short date. getView reuses recycled rows through a ViewHolder kept in the row's
 * tag and resets every per-guy view on each bind, so nothing from an earlier guy leaks into a row.
 * Avatars are fetched asynchronously with AQuery, trying a 300px thumbnail first and then a legacy
 * path, and the image view's tag decides whether a late result still applies. Tapping the avatar
 * opens ProfileActivity for that guy, and updateModel refreshes the list after the model changes.
 */
package com.drasario.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.utils.Dates;
import com.drasario.utils.RoundedAvatarDrawable;
import com.drasario.views.ProfileActivity;

public class GuysListAdapter extends ArrayAdapter<Guy>{

	private GuysModel mModel;
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	/**
	 * getItem and getCount below read mModel.getGuys() on each call rather than the list handed to
	 * super, so rows follow whatever list the model currently returns. The model must be non-null
	 * here, since getGuys() is called on it before any check.
	 */
	public GuysListAdapter(Context context, int textViewResourceId, GuysModel model) {
		super(context, textViewResourceId, model.getGuys());
		
		mModel = model;
		
		mInflater = LayoutInflater.from(context);
		
		mContext = context;
	}
	
	@Override
	public Guy getItem(int position) {
	  return mModel != null && mModel.getGuys() != null ? mModel.getGuys().get(position) : null;
	}
	
	@Override
	public int getCount() {	  
		return mModel != null && mModel.getGuys() != null ? mModel.getGuys().size() : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A missing model or list, or a position at or beyond the list size, skips binding and
		// returns convertView as passed in.
		if (mModel != null && mModel.getGuys() != null && mModel.getGuys().size() > position) {
			
			Guy guy = mModel.getGuys().get(position);
			
			ViewHolder viewHolder;
			
			// Child lookups run only when a row is first inflated; recycled rows get the same
			// holder back from their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_guys, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.aivImage = (ImageView)convertView.findViewById(R.id.guys_list_item_image_left);
				viewHolder.tvUsername = (TextView)convertView.findViewById(R.id.guys_list_item_username);
				viewHolder.tvStats = (TextView)convertView.findViewById(R.id.guys_list_item_value);
				viewHolder.tvDateTime = (TextView)convertView.findViewById(R.id.guys_list_item_datetime);
				viewHolder.ivIsLoggedInOrb = (View)convertView.findViewById(R.id.guys_list_item_isloggedinorb);
				viewHolder.ivTrack = (ImageView)convertView.findViewById(R.id.guys_list_item_track);
				
				
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
						
			// A negative uid renders the row with every child hidden.
			if (guy.getUid() < 0) {
				viewHolder.aivImage.setVisibility(View.GONE);
				viewHolder.tvUsername.setVisibility(View.GONE);
				viewHolder.tvStats.setVisibility(View.GONE);				
				viewHolder.tvDateTime.setVisibility(View.GONE);
				viewHolder.ivIsLoggedInOrb.setVisibility(View.GONE);
				viewHolder.ivTrack.setVisibility(View.GONE);
				
				

			} else {
				viewHolder.aivImage.setVisibility(View.VISIBLE);
				viewHolder.tvUsername.setVisibility(View.VISIBLE);
				viewHolder.tvStats.setVisibility(View.VISIBLE);
							
				viewHolder.tvDateTime.setVisibility(View.VISIBLE);
				// The orb and track icon start hidden on every bind so a recycled row never keeps
				// the previous guy's state; the code below turns them on only when this guy calls
				// for it.
				viewHolder.ivIsLoggedInOrb.setVisibility(View.GONE);
				viewHolder.ivTrack.setVisibility(View.GONE);
				
				if (guy != null)
				{										
						if (guy.getUsername() != null) {
							viewHolder.tvUsername.setText(guy.getUsername());		
						}
						else {
							viewHolder.tvUsername.setText("");
						}
						
						if (guy.getIsOnline()) {
							viewHolder.ivIsLoggedInOrb.setVisibility(View.VISIBLE);				
						}
						
						// Clearing first leaves the stats empty when there is no track. For
						// example "wink" shows the wink text and icon, "view" shows text with no
						// icon, and any other string shows "Unknown track" with the icon still
						// hidden from the reset above.
						viewHolder.tvStats.setText("");
						if (guy.getTrack() != null) {							
							if (guy.getTrack().equals("hot")) {
								viewHolder.tvStats.setText(R.string.tracks_hot);
								viewHolder.ivTrack.setVisibility(View.VISIBLE);
								viewHolder.ivTrack.setImageResource(R.drawable.tracksflamemini);
							}
							else if (guy.getTrack().equals("drink")) {
								viewHolder.tvStats.setText(R.string.tracks_drink);
								viewHolder.ivTrack.setVisibility(View.VISIBLE);
								viewHolder.ivTrack.setImageResource(R.drawable.tracksdrinkmini);
							}
							else if (guy.getTrack().equals("wink")) {
								viewHolder.tvStats.setText(R.string.tracks_wink);
								viewHolder.ivTrack.setVisibility(View.VISIBLE);
								viewHolder.ivTrack.setImageResource(R.drawable.trackswinkmini);
							}
							else if (guy.getTrack().equals("meetlater")) {
								viewHolder.tvStats.setText(R.string.tracks_meetlater);
								viewHolder.ivTrack.setVisibility(View.VISIBLE);
								viewHolder.ivTrack.setImageResource(R.drawable.tracksmeetmini);
							}		
							else if (guy.getTrack().equals("view")) {
								viewHolder.tvStats.setText(R.string.tracks_view);
								viewHolder.ivTrack.setVisibility(View.GONE);
							}	
							else {
								viewHolder.tvStats.setText("Unknown track");
							}
						}
					}
				

					
					// The literal "date" stays visible when the guy has no dtTrackLeft.
					viewHolder.tvDateTime.setText("date");
					
					if ( guy != null && guy.getDtTrackLeft() != null) {
						viewHolder.tvDateTime.setText(
								Dates.dateFormattedShort(guy.getDtTrackLeft()));
					} 
					
										
					// Both ids are copied into finals for the anonymous listener; each bind
					// installs a new listener, replacing the one from the row's previous guy.
					final int thisBoyId = WapoApplication.getAccountId(mContext);
					final int guyUid = (guy.getUid());
					viewHolder.aivImage.setOnClickListener( new View.OnClickListener() {
						@Override
					    public void onClick(View v) {
							
							// Starting an activity from the application context requires
							// FLAG_ACTIVITY_NEW_TASK. The profile screen receives the signed-in
							// account id, the tapped guy's uid and the inbox string as its title.
							Intent intent = new Intent(v.getContext().getApplicationContext(), ProfileActivity.class);
							
							intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							intent.putExtra("ThisBoyId", thisBoyId);
							intent.putExtra("ThatBoyId", guyUid);
							
							intent.putExtra("Title", mContext.getResources().getString(R.string.inbox));
							
							v.getContext().getApplicationContext().startActivity(intent);
										
					    }});
					
					if (guy != null) {
						// Filenames containing "nophoto", "priva" or "unrat" get a coloured letter
						// avatar instead of a download; getPhotoFilename() must be non-null here.
						if (!guy.getPhotoFilename().contains("nophoto") &&
								!guy.getPhotoFilename().contains("priva") &&
								!guy.getPhotoFilename().contains("unrat")) {
							
							// Both URLs share host and filename and differ only in the thumbnail
							// directory, which selects the legacy or the 300px variant.
							final String photoUrlThumbLegacy = "http://" + WapoApplication.gStorageUrl + "/" + 
									WapoApplication.gGridThumbPath  + "/" + guy.getPhotoFilename();
							final String photoUrlThumb = "http://" + WapoApplication.gStorageUrl + "/" + 
									WapoApplication.gGridThumbPath300  + "/" + guy.getPhotoFilename();
							
							
							
							// The fallback request inside the first callback reuses this same
							// AQuery instance.
							final AQuery aq = new AQuery(convertView);
							
							final ViewHolder avatarHolder = viewHolder;
							// A recycled row shows nothing of the guy it showed before, and a
							// download that ends after the row was bound to another guy is dropped.
							avatarHolder.aivImage.setTag(photoUrlThumb);
							avatarHolder.aivImage.setImageDrawable(null);
								
							// Try the 300px thumbnail first, fall back to the legacy thumbnail path
							aq.ajax(photoUrlThumb, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
								    
								@Override
								public void callback(String url, Bitmap bm, AjaxStatus status){								    	
								    	if (!photoUrlThumb.equals(avatarHolder.aivImage.getTag())) {
								    		return;
								    	}
								    	// Only HTTP 200 counts as success. Any other code retries
								    	// the legacy thumbnail path once. If that also fails, the
								    	// image view stays empty.
								    	if (status.getCode() == 200) {
						                    RoundedAvatarDrawable rad = new RoundedAvatarDrawable(bm);
						                    avatarHolder.aivImage.setImageDrawable(rad);
								    	} else {
								    		
								    		aq.ajax(photoUrlThumbLegacy, Bitmap.class, 0, new AjaxCallback<Bitmap>() {
											    
												@Override
												public void callback(String aurl, Bitmap abm, AjaxStatus astatus){								    	
										    		// The legacy callback also compares against the
										    		// 300px URL, because that is the value the tag was
										    		// set to when this row was bound.
										    		if (!photoUrlThumb.equals(avatarHolder.aivImage.getTag())) {
										    			return;
										    		}
										    		if (astatus.getCode() == 200) {
								                    
								                    RoundedAvatarDrawable rad = new RoundedAvatarDrawable(abm);
								                    avatarHolder.aivImage.setImageDrawable(rad);
										    		
												}
											}
										});
									}
								  }
							});	
						} 
						else {
							
							ColorGenerator generator = ColorGenerator.MATERIAL;
							// ColorGenerator.MATERIAL picks a colour from the username's hash, so
							// one username always gets the same colour. The letter is the first
							// character, e.g. "Marco" gives "M", and an empty username gives "?".
							int color = generator.getColor(guy.getUsername());							
							String letter = guy.getUsername().length() > 0 ?  guy.getUsername().substring(0, 1) : "?";
							
							TextDrawable drawable = TextDrawable.builder().buildRound(letter, color);
						
							// Clearing the tag makes any download still in flight for this row
							// fail its tag check, so it cannot overwrite the letter avatar.
							viewHolder.aivImage.setTag(null);
							viewHolder.aivImage.setImageDrawable(drawable);							
						}
					}
				
					
					viewHolder.tvUsername.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
					viewHolder .tvStats.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
					 viewHolder.tvDateTime.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));					
										
		        }
		}
		
	    // We must return the new view so it can be used by the ListView for displaying
	    return convertView;
	}
	
	/**
	 * Only notifies observers; the caller must already have changed the list the model returns,
	 * since getCount and getView read it directly.
	 */
	public void updateModel() {
		notifyDataSetChanged();
	}
	
	/**
	 * Stored as each row view's tag by getView, so child lookups happen once per inflated row.
	 */
	static class ViewHolder {
	    public ImageView aivImage;
	    public ProgressBar pbLoading;
	    public TextView tvUsername;
	    public TextView tvStats;
	    public View ivIsLoggedInOrb;
	    public ImageView ivTrack;
	    public TextView tvDateTime;
	    public ImageView ivIsFavourite;
	    public ImageView ivIsBlocked;
	    public ImageView ivIsTravelling;
	    
	  }
}
