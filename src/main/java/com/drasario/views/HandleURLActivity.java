package com.drasario.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drasario.R;
import com.drasario.WapoApplication;

public class HandleURLActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handleurl_activity);
       
        Intent intent = getIntent();
        final  String action = intent.getAction();
        if (action == Intent.ACTION_VIEW) {
        	String url = intent.getDataString();
        	// Only URLs containing "v=" are parsed; anything else is just logged, and in both
        	// cases the activity stays open showing its layout.
        	if (url.contains("v=")) { 
        		// payload after the prefix is "<id>|<conversation id>"; parsed but not used yet
        		try {
        			String urlParts[] = url.substring(12).split("\\|");
        			final String cId = urlParts[0];
        			final int conv_id = Integer.valueOf(urlParts[1]);
        		} catch (IndexOutOfBoundsException | NumberFormatException e) {
        			// too short, no separator or no number: not a link this screen knows
        			Log.e(WapoApplication.getTag(), "Url not recognised");
        		}
        	}
        	else {
        		  Log.e(WapoApplication.getTag(), "Url not recognised");
        	}
        }
    }
}
