/*
 * Lists Location search results from a TravelModel, one row each with a description and a
 * coordinate line. getItem and getCount read the model on every call, and updateModel asks the
 * list view to redraw after the model's list changes. The description comes from each Location's
 * extras under "description".
 */
package com.drasario.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drasario.R;
import com.drasario.models.TravelModel;

public class TravelListAdapter extends ArrayAdapter<Location> {
		
	private TravelModel mModel;
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	private String mSearchTerms;
	
	/**
	 * model must be non-null, since getLocations() is called on it before any check.
	 */
	public TravelListAdapter(Context context, int textViewResourceId, TravelModel model, String searchTerms) {
		super(context, textViewResourceId, model.getLocations());
		
		mModel = model;
		
		mInflater = LayoutInflater.from(context);
		
		mContext = context;
		
		
		mSearchTerms = searchTerms;
	}	
	
	@Override
	public Location getItem(int position) {
			  
	  return mModel != null && mModel.getLocations() != null ? mModel.getLocations().get(position) : null;
	}
	
	@Override
	public int getCount() {	  
		return mModel != null && mModel.getLocations() != null ? mModel.getLocations().size() : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no model or list, binding is skipped and convertView is returned as passed in.
		if (mModel != null && mModel.getLocations() != null) {
			
			Location location = mModel.getLocations().get(position);
						
			ViewHolderTravelListRow holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_item_travel_search, parent, false);
				
				holder = new ViewHolderTravelListRow();
				holder.tvDescription = (TextView)convertView.findViewById(R.id.travel_row_item_description);
				holder.tvSubline = (TextView)convertView.findViewById(R.id.travel_row_item_subline);
				
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolderTravelListRow)convertView.getTag();
			}

			if (location != null) {
				// A latitude below -1000000 marks an entry without coordinates
				if (location.getLatitude() < -1000000.0f) {
					holder.tvDescription.setText(location.getExtras().getString("description"));
					// The subline is cleared so a recycled row does not keep coordinates from an
					// earlier location.
					holder.tvSubline.setText("");
				}
				else {
				
					holder.tvDescription.setText(location.getExtras().getString("description"));
					// Coordinates print as "lat, lng" through String.valueOf; for example 52.52
					// and 13.405 give "52.52, 13.405".
					holder.tvSubline.setText(String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude()));
				}
			}
			else {					
				// A null entry in the list still gets a row, with this fixed text and an empty
				// subline.
				holder.tvDescription.setText("Location is null");
				holder.tvSubline.setText("");
			}
			}
						
	    // We must return the new view so it can be used by the ListView for displaying
	    return convertView;
	}
	
	public void updateModel() {
		notifyDataSetChanged();
	}
	
	static class ViewHolderTravelListRow {
	    public TextView tvDescription;
	    public TextView tvSubline;
	   
	  }
}
