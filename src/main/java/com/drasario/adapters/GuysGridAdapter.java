/*
 * Binds a GuysModel's list of Guy entries to square grid cells. getView reuses inflated cells
 * through a view holder and shows a lone progress bar for the placeholder uid -100. For every
 * other entry it loads the 300px thumbnail through AQuery, retrying once on the older thumbnail
 * path, then sets the username, the distance and the online, travelling, blocked and favourite
 * markers. Distance, height and weight helpers format values in the unit system returned by
 * WapoApplication.getMeasurementSystem.
 */
package com.drasario.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.utils.Measurements;

import java.text.DecimalFormat;

public class GuysGridAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private GuysModel mGuysModel;
    /**
     * Cell edge in pixels, applied as both width and height only when a cell is inflated, so cells
     * created before setImageWidth keep their old size.
     */
    private int mImageWidthPx;
	private int mGridType;

    public GuysGridAdapter(
    		Context context,
    		GuysModel guysModel,
    		int gridType,
    		int widthGridCellPxActual) {

        mInflater = LayoutInflater.from(context);
        mGuysModel = guysModel;
        mContext = context;
        mImageWidthPx = widthGridCellPxActual;
		mGridType = gridType;
    }

    /**
     * Only requests a redraw and changes no data.
     */
    public void updateTrackCount() {

    	notifyDataSetChanged();
    }

    public void setImageWidth(int imageWidth) {

    	mImageWidthPx = imageWidth;
    }

    @Override
    public int getCount() {

    	// Zero when the model or its list is missing.
    	return ((mGuysModel != null && mGuysModel.getGuys() != null) ? mGuysModel.getGuys().size() : 0);
    }

    @Override
    public Object getItem(int position) {

    	// When the list exists, the position must lie within it, since List.get throws otherwise.
    	return ((mGuysModel != null && mGuysModel.getGuys() != null) ? mGuysModel.getGuys().get(position) : null);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids do not follow an entry when the list changes.
        return position;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Positions past the end of the list bind nothing and return convertView unchanged.
        if (position < mGuysModel.getGuys().size()) {

        	Guy guy = mGuysModel.getGuys().get(position);

	        ViewHolder holder;

	            if (convertView == null) {

	                convertView = mInflater.inflate(R.layout.grid_item_guys, parent, false); // parent to xml root element so all the params work

	                holder = new ViewHolder();

	                holder.rlGridItemParent = (LinearLayout) convertView.findViewById(R.id.guys_grid_item_parent);
	                holder.rlGridItemParent.setLayoutParams(new AbsListView.LayoutParams(mImageWidthPx, mImageWidthPx)); // square cell

	                holder.aivImage = (ImageView) convertView.findViewById(R.id.guys_grid_item_image);
	                holder.tvUsername = (TextView) convertView.findViewById(R.id.guys_grid_item_username);
	                holder.tvStats = (TextView) convertView.findViewById(R.id.guys_grid_item_stats);
	                // These markers are held as plain Views because only their visibility is
	                // changed.
	                holder.ivIsLoggedInOrb = convertView.findViewById(R.id.guys_grid_item_isloggedinorb);
	                holder.ivIsTravelling = convertView.findViewById(R.id.guys_grid_item_istravelling);
	                holder.ivIsFavourite = convertView.findViewById(R.id.guys_grid_item_isfavourite);
	                holder.ivIsBlocked = convertView.findViewById(R.id.guys_grid_item_isblocked);
					holder.ivTrack = (ImageView) convertView.findViewById(R.id.guys_grid_item_track);
					holder.pbLoading = (ProgressBar) convertView.findViewById(R.id.loading);

	                convertView.setTag(holder);

	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }

				if (guy.getUid() == -100) { // placeholder guy, shown as a loading cell

					// The else branch turns every view back on, so a recycled placeholder cell
					// shows content again when rebound to a real entry.
					holder.aivImage.setVisibility(View.GONE);
					holder.tvUsername.setVisibility(View.GONE);
					holder.tvStats.setVisibility(View.GONE);
					holder.ivIsLoggedInOrb.setVisibility(View.GONE);
					holder.ivIsTravelling.setVisibility(View.GONE);
					holder.ivIsFavourite.setVisibility(View.GONE);
					holder.ivIsBlocked.setVisibility(View.GONE);
					holder.ivTrack.setVisibility(View.GONE);
					holder.pbLoading.setVisibility(View.VISIBLE);

				} else {

					holder.aivImage.setVisibility(View.VISIBLE);
					holder.tvUsername.setVisibility(View.VISIBLE);
					holder.tvStats.setVisibility(View.VISIBLE);
					holder.ivIsLoggedInOrb.setVisibility(View.VISIBLE);
					holder.ivIsTravelling.setVisibility(View.VISIBLE);
					holder.ivIsFavourite.setVisibility(View.VISIBLE);
					holder.ivIsBlocked.setVisibility(View.VISIBLE);
					holder.pbLoading.setVisibility(View.GONE);
					holder.ivTrack.setVisibility(View.GONE);

					// Photo
					// Legacy/fallback for old adverts
					final String photoUrlThumbLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + guy.getBestMainPhotoFilename();
					// The two URLs differ only in the thumbnail path segment, and the filename is
					// appended as given with no extension added.
					final String photoUrlThumb = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath300 + "/" + guy.getBestMainPhotoFilename();

					final ImageView aivImageFinal = holder.aivImage;
					final AQuery aq = new AQuery(convertView);

					// The two true flags turn on AQuery's memory and file caches, and the callback
					// chooses between this image and the older path.
					aq.id(holder.aivImage).image(photoUrlThumb, true, true, 0, 0, new BitmapAjaxCallback() {

						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

							// On any non-200 status the older path is requested once without a
							// callback, so a miss there gets no further fallback.
							if (status.getCode() == 200) { // found
								iv.setImageBitmap(bm);
							} else { // not found, use the legacy thumb
								aq.id(aivImageFinal).image(photoUrlThumbLegacy, true, true, 0, 0);
							}
						}
					});


					// Username
					holder.tvUsername.setText(guy.getUsername());

					// hide track for now
					holder.ivTrack.setVisibility(View.GONE);

					// Stats
					holder.tvStats.setText(statsFormatted(guy));

					// Logged in
					if (guy.getIsOnline()) {

						holder.ivIsLoggedInOrb.setVisibility(View.VISIBLE);

					} else {

						holder.ivIsLoggedInOrb.setVisibility(View.GONE);
					}

					// Travelling
					if (guy.getIsTravelling()) {

						holder.ivIsTravelling.setVisibility(View.VISIBLE);

					} else {

						holder.ivIsTravelling.setVisibility(View.GONE);
					}

					// Blocked
					if (guy.getIsBlocked()) {

						holder.ivIsBlocked.setVisibility(View.VISIBLE);

					} else {

						holder.ivIsBlocked.setVisibility(View.GONE);
					}

					// Favourite
					if (guy.getIsFavourite()) {

						holder.ivIsFavourite.setVisibility(View.VISIBLE);

					} else {

						holder.ivIsFavourite.setVisibility(View.GONE);
					}

				}
        }

        return convertView;
    }

    public void updateModel(int gridType) {

    	mGridType = gridType;

    	notifyDataSetChanged(); // adapter
    }

    public String statsFormatted(Guy guy) {

		String ret = "";

		// Uids 1 to 4 get empty stats whatever their distance.
		if (guy.getUid() == 1 || guy.getUid() == 2 || guy.getUid() == 3 || guy.getUid() == 4) {

			ret = "";

		} else {

			// Distance
			if (guy.getDistance() > 0) {

				ret = distanceFormatted(guy.getDistance()); // 0.5km
			}
		}

		return ret;
    }
    
    /**
     * Maps role codes 1 to 5 to short labels, each ending in a newline. Any other code gives an
     * empty string.
     */
    public String shortenRole(int role) {
    	
    	String roleShortened = "";
    	
    	if (role == 1) {
			roleShortened += "A" + "\n";
		} else if (role == 2) {
			roleShortened += "A/V" + "\n";
		} else if (role == 3) {
			roleShortened += "V" + "\n";
		} else if (role == 4) {
			roleShortened += "P/V" + "\n";
		} else if (role == 5) {
			roleShortened += "P" + "\n";
		}
    	
    	return roleShortened;
    }
	
    public String distanceFormatted(double distanceRealMiles) {
    	
  		String distance = "";
  		
  		// The input is in miles, and 1.609344 km per mile converts it for the metric branch.
  		double distanceRealKm = distanceRealMiles * 1.609344;
  		
  		// Systems 1 and 2 both show miles, and any other value shows kilometres. For example, 0.31
  		// miles gives "0.3mi", or in metric 0.4989 km formatted as "0.5km". Values under 0.001
  		// give an empty string.
  		if (WapoApplication.getMeasurementSystem(mContext) == 1 || WapoApplication.getMeasurementSystem(mContext) == 2) { // Feet, inches
  			
  			if (distanceRealMiles < 0.001) {
  				distance = "";
  			} else {
  				// The "#.#" pattern keeps at most one decimal and drops a zero decimal, so 2.0
  				// shows as "2".
  				DecimalFormat df = new DecimalFormat("#.#");
  				distance = df.format(distanceRealMiles) + "mi";
  			}
  			
  		} else { // metric
  			
  			if (distanceRealKm < 0.001) {
  				distance = "";
  			} else {
  					
  					DecimalFormat df = new DecimalFormat("#.#");
  					distance = df.format(distanceRealKm) + "km";
  			}
  		}
  		
  		
  		return distance;
  	}
      
    public String heightFormatted(double heightCm) {
  		
  		String height = "";
  		
  		// Non-positive heights give an empty string.
  		if (heightCm > 0) {
  			
  			// Systems 1 and 2 print whole feet, truncated by the cast, plus rounded remaining
  			// inches. Otherwise the height is rounded centimetres, so 180.4 gives "180cm".
  			if (WapoApplication.getMeasurementSystem(mContext) == 1 || WapoApplication.getMeasurementSystem(mContext) == 2) { // Feet, inches
  	  			
  				double heightFeet = Measurements.MetricHeightToFeet(heightCm);
  				double heightInches = Measurements.MetricHeightToInchesRemaining(heightCm);
  				height = (int) heightFeet + "' " + (int) Math.round(heightInches) + "\"";
  		  		
  			} else { // metric
  				
  				height = (int) Math.round(heightCm) + "cm";
  			}
  		}
  		
  		return height;
  	}
      
    public String weightFormatted(double weightKg) {
      	
  		String weight = "";
  		
  		// Non-positive weights give an empty string.
  		if (weightKg > 0) {
  			
  			// System 1 prints rounded stones and rounded remaining pounds, system 2 prints rounded
  			// total pounds, and any other value prints rounded kilograms, so 72.6 gives "73kg".
  			if (WapoApplication.getMeasurementSystem(mContext) == 1) { // stone
  				
  	  			double weightStones = Measurements.MetricWeightToStones(weightKg);
  				double weightPounds = Measurements.MetricWeightToPoundsRemaining(weightKg);
  				weight = (int) Math.round(weightStones) + "st " + (int) Math.round(weightPounds) + "lbs";
  	  			
  	  		} else if (WapoApplication.getMeasurementSystem(mContext) == 2) { // lbs
  	  			
  	  			double weightAllPounds = Measurements.MetricWeightToPounds(weightKg);
  	  			weight = (int) Math.round(weightAllPounds) + "lbs";
  			    
  	  		} else { // metric
  	  			
  	  			weight = (int) Math.round(weightKg) + "kg";
  	  		}
  		}
  		
  		
  		return weight;
  	}
    
	/**
	 * Caches each cell's child views in the cell tag, so rebinding a recycled cell skips the
	 * lookups.
	 */
	static class ViewHolder {

		public LinearLayout rlGridItemParent;
        public ImageView aivImage;
    	public TextView tvUsername;
    	public TextView tvStats;
		public View ivIsLoggedInOrb;
		public View ivIsTravelling;
		public View ivIsFavourite;
		public View ivIsBlocked;
		public ImageView ivTrack;
		public ProgressBar pbLoading;
	}
}
