/*
 * Supplies square grid cells for a conversation's recently sent photos, taking filenames from a
 * RecentlySentPhotosModel. The names "button_camera" and "button_gallery", matched ignoring case,
 * load fixed button images; any other name loads that photo's .jpg from the large profile-photo
 * path. Host and path come from MessagesSingleton at each bind. A tap passes the cell's name,
 * button names included, to the parent ConversationFragment.
 */
package com.drasario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.drasario.R;
import com.drasario.models.RecentlySentPhotosModel;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.views.ConversationFragment;

public class RecentlySentPhotosGridAdapter extends BaseAdapter{
	
	private RecentlySentPhotosModel mRecentlySentPhotosModel;
	private LayoutInflater mInflater;
	private int mImageWidthPx;
	
	private Context mContext;
	
	private ConversationFragment mParentFragment;
	
	public RecentlySentPhotosGridAdapter(Context context, RecentlySentPhotosModel recentlySentPhotosModel, int widthGridCellPxActual, ConversationFragment parentFragment) {		
		mInflater = LayoutInflater.from(context);
		mRecentlySentPhotosModel = recentlySentPhotosModel;
		mContext = context;
		// Side length in pixels of every cell; it is applied only when a cell is first inflated.
		mImageWidthPx = widthGridCellPxActual;
		mParentFragment = parentFragment;
	}
	
	@Override
	public int getCount() {
		
		return mRecentlySentPhotosModel != null && mRecentlySentPhotosModel.getPhotos() != null ? mRecentlySentPhotosModel.getPhotos().size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		
		return mRecentlySentPhotosModel != null && mRecentlySentPhotosModel.getPhotos() != null ? mRecentlySentPhotosModel.getPhotos().get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id follows the slot rather than the photo when the model's list
		// changes.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_item_recently_sent_photos, parent, false);
			
			holder = new ViewHolder();
			
			holder.rlGridItemParent = (RelativeLayout)convertView.findViewById(R.id.recently_sent_photos_item_parent);
			// Width and height both come from mImageWidthPx, making each cell square.
			holder.rlGridItemParent.setLayoutParams(new AbsListView.LayoutParams(mImageWidthPx, mImageWidthPx));
			
			holder.aivImage = (ImageView)convertView.findViewById(R.id.recently_sent_photos_item_image);
		
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		// No null check is needed here: getView is reached only for positions below getCount,
		// which is zero when the model or its list is null.
		final String photoFilename = mRecentlySentPhotosModel.getPhotos().get(position);
	
					
		if (photoFilename.equalsIgnoreCase("button_camera")) {		
			
			final String photoUrlThumb = "http://" + MessagesSingleton.getInstance().getStorageUrl() + "/" + 
					MessagesSingleton.getInstance().getProfilePhotoLargePath()  + "/" + "button_composer_action_camera.png";
			
    		AQuery aq = new AQuery(convertView);
			
			// AQuery caches in memory and on file, downsamples to a 250px target width, uses no
			// fallback image or preset, fades in only when the image came from the network, and
			// applies a 1.0 aspect ratio so the image is as tall as it is wide.
			aq.id(holder.aivImage).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
		} else if (photoFilename.equalsIgnoreCase("button_gallery")) {
			
			final String photoUrlThumb ="http://" + MessagesSingleton.getInstance().getStorageUrl() + "/" + 
					MessagesSingleton.getInstance().getProfilePhotoLargePath() + "/" + "button_composer_action_gallery.png"; 
    		
    		AQuery aq = new AQuery(convertView);
			
			aq.id(holder.aivImage).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
		} else {
			final String photoUrlThumb ="http://" + MessagesSingleton.getInstance().getStorageUrl() + "/" + 
					MessagesSingleton.getInstance().getProfilePhotoLargePath() + "/" + photoFilename + ".jpg"; 
    		
    		AQuery aq = new AQuery(convertView);
			
			aq.id(holder.aivImage).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
		}
		
		// A new listener is set on each bind, so a recycled cell reports the name it now shows.
		holder.aivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mParentFragment.onRecentlySentPhotosGridItemClicked(photoFilename);	
			}
		});
		
		
		
		return convertView;
	}
	
	static class ViewHolder {
		public RelativeLayout rlGridItemParent;
	    public ImageView aivImage;
	    
	  }	
	
}
