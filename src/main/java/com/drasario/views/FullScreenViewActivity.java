/*
 * Shows a swipeable full-screen pager of photos whose file names arrive in the launching intent,
 * opening at the intent's "position" extra (0 when absent). Without the file-name list no adapter
 * is set and a centered long toast reports the error instead, leaving the pager empty.
 */
package com.drasario.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;

import com.drasario.R;
import com.drasario.adapters.FullScreenImageAdapter;

import java.util.ArrayList;

import moe.banana.support.ToastCompat;

public class FullScreenViewActivity extends Activity {
 
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.profile_photos_fullscreen_view);
 
		viewPager = (ViewPager) findViewById(R.id.pager);
 
		Intent i = getIntent();
		// The position goes to setCurrentItem unchecked; ViewPager clamps it into the adapter's
		// range.
		int position = i.getIntExtra("position", 0);
		ArrayList<String> photoFilenames = i.getStringArrayListExtra("photoFilenames");
		
		if (photoFilenames != null) {
			adapter = new FullScreenImageAdapter( this, photoFilenames);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(position);
		} else {
			final ToastCompat toast = 
				ToastCompat.makeText(getApplicationContext(), "ERROR 66. Contact help@support.example", ToastCompat.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0); 
	        toast.show();
		}
		
	}
}
