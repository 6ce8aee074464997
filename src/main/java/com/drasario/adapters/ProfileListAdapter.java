/*
 * Shows a list of plain strings, one per row, in a layout with a single TextView; rows are not
 * selectable, and updateItems swaps in a new list.
 */
package com.drasario.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drasario.R;

import java.util.ArrayList;

public class ProfileListAdapter extends ArrayAdapter<String> {
	
	private ArrayList<String> mItems;	
	private LayoutInflater mInflater;	
	private Context mContext;
	
	public ProfileListAdapter(Context context, int textViewResourceId, ArrayList<String> items, int thisBoyId) {
		
		super(context, textViewResourceId, items);
		
		mItems = items;				
		mInflater = LayoutInflater.from(context);		
		mContext = context;
	}	
	
	@Override
	public int getCount() {	  
		// getCount and getView read mItems, the field that updateItems replaces, so a null list
		// shows zero rows.
		return (mItems != null ) ? mItems.size() : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
			String item = mItems.get(position);
						
			ViewHolderProfileListRow holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_item_profile, parent, false);

				holder = new ViewHolderProfileListRow();
				holder.tvValue = (TextView)convertView.findViewById(R.id.profile_row_item_value);
				
				convertView.setTag(holder);
				
			} else {
				// A recycled row brings its holder back from its tag, so the TextView lookup runs
				// only at inflation.
				holder = (ViewHolderProfileListRow)convertView.getTag();
			}						
			

			holder.tvValue.setText(item);		
		
		// We must return the new view so it can be used by the ListView for displaying
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
	  // Every row reports itself disabled, so the list view does not treat rows as clickable or
	  // selectable.
	  return false;
	}
	
	public void updateItems(ArrayList<String> items) {		
		// The new list is stored before notifying, so the refresh reads it.
		mItems = items;
		notifyDataSetChanged();
	}
		
	static class ViewHolderProfileListRow {		
		
	    public TextView tvValue;	       
	  }
	

}
