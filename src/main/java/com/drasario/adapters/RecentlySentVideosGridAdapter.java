/*
 * Supplies square grid cells for a conversation's recently sent videos, reusing the photo grid's
 * cell layout. "button_camera" loads a video-camera button and "button_gallery" the same gallery
 * button the photo grid uses, both from the large profile-photo path; any other name loads its
 * thumbnail from the video thumbnail path. A tap hands the name, button names included, to the
 * parent fragment's video handler.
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
import com.drasario.models.RecentlySentVideosModel;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.views.ConversationFragment;

public class RecentlySentVideosGridAdapter extends BaseAdapter{
	
	private RecentlySentVideosModel mRecentlySentVideosModel;
	private LayoutInflater mInflater;
	private int mImageWidthPx;
	
	private Context mContext;
	
	private ConversationFragment mParentFragment;
	
	public RecentlySentVideosGridAdapter(Context context, RecentlySentVideosModel recentlySentVideosModel, int widthGridCellPxActual, ConversationFragment parentFragment) {		
		mInflater = LayoutInflater.from(context);
		mRecentlySentVideosModel = recentlySentVideosModel;
		mContext = context;
		// Side length in pixels of every cell; it is applied only when a cell is first inflated.
		mImageWidthPx = widthGridCellPxActual;
		mParentFragment = parentFragment;
	}
	
	@Override
	public int getCount() {
		
		return mRecentlySentVideosModel != null && mRecentlySentVideosModel.getVideos() != null ? mRecentlySentVideosModel.getVideos().size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		
		return mRecentlySentVideosModel != null && mRecentlySentVideosModel.getVideos() != null ? mRecentlySentVideosModel.getVideos().get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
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
		final String videoFilename = mRecentlySentVideosModel.getVideos().get(position);
	
					
		if (videoFilename.equalsIgnoreCase("button_camera")) {		
			
			final String photoUrlThumb = "http://" + MessagesSingleton.getInstance().getStorageUrl() + "/" + 
					MessagesSingleton.getInstance().getProfilePhotoLargePath()  + "/" + "button_composer_action_video_camera.png";
			
    		AQuery aq = new AQuery(convertView);
			
			// AQuery caches in memory and on file, downsamples to a 250px target width, fades in
			// only when the image came from the network, and uses a 1.0 aspect ratio so the image
			// is square.
			aq.id(holder.aivImage).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
		} else if (videoFilename.equalsIgnoreCase("button_gallery")) {
			
			final String photoUrlThumb ="http://" + MessagesSingleton.getInstance().getStorageUrl() + "/" + 
					MessagesSingleton.getInstance().getProfilePhotoLargePath() + "/" + "button_composer_action_gallery.png"; 
    		
    		AQuery aq = new AQuery(convertView);
			
			aq.id(holder.aivImage).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
		} else {
			final String photoUrlThumb ="http://" + MessagesSingleton.getInstance().getStorageUrl() + "/" + 
					MessagesSingleton.getInstance().getVideoThumbPath() + "/" + videoFilename + "_button.jpg"; 
    		
    		AQuery aq = new AQuery(convertView);
			
			aq.id(holder.aivImage).image(photoUrlThumb, true, true, 250, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
		}
		
		// A new listener is set on each bind, so a recycled cell reports the video name it now
		// shows.
		holder.aivImage.setOnClickListener(new View.OnClickListener() {			
			   
			@Override
			public void onClick(View v) {
				mParentFragment.onRecentlySentVideosGridItemClicked(videoFilename);	
			}
		});
		
		
		
		return convertView;
	}
	
	static class ViewHolder {
		public RelativeLayout rlGridItemParent;
	    public ImageView aivImage;
	    
	  }	
	
}
