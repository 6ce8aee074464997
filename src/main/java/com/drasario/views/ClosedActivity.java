/*
 * Shows a blocking notice screen whose title, message and action buttons come from a ClosedModel.
 * Each resume asks ClosedController to load the view. The controller answers through a Handler
 * whose callback is this activity. On the done message, the content holder is rebuilt with a
 * message box and one button per button model. A download button opens a URL, a transfer button
 * opens a URL only if a given app is installed and otherwise offers a fallback URL, and an
 * uninstall button starts removal of this package. Back or the toolbar home arrow stores the next
 * time the screen may appear, closes it and opens MainActivity.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.ClosedController;
import com.drasario.models.ClosedButtonModel;
import com.drasario.models.ClosedModel;
import com.drasario.models.MainModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.Date;

public class ClosedActivity
extends ActionBarActivity 
implements OnChangeListener<MainModel>, Handler.Callback
{
    
    /**
     * Holds the loaded title, message, cancel settings and buttons that the controller fills and
     * the UI thread reads when rebuilding the screen.
     */
    private ClosedModel mModel;
    private ClosedController mController;
    /**
     * Created in onCreate, so it posts to the thread that created the activity; all view changes
     * in handleMessage go through it.
     */
    private Handler mHandler;
    /**
     * Container that is cleared and refilled each time a load finishes.
     */
    private LinearLayout mLlContentHolder;
    Toolbar mToolbar;
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must exist before the controller is created and can send its done message, which posts
        // through this handler.
        mHandler = new Handler();
        
        mModel = new ClosedModel();
        mModel.addListener(this);
        mController = new ClosedController(mModel, this.getApplicationContext());
        // Replies from the controller arrive in this activity's handleMessage because the activity
        // is passed as the Handler.Callback.
        mController.addOutboxHandler(new Handler(this));
        
        setContentView(R.layout.activity_closed);
        
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mLlContentHolder = (LinearLayout) findViewById(R.id.ll_content_holder);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	WapoApplication.globalOnResume(this.getApplicationContext(), "ClosedActivity");
        // Reloads on every resume, so returning to the screen always rebuilds it from fresh model
        // data.
        mController.handleMessage(ClosedController.MESSAGE_LOAD_CLOSED_VIEW);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	WapoApplication.globalOnPause(this.getApplicationContext(), "ClosedActivity");
    }
    
    /**
     * Receives controller replies. It returns true for every message, so none falls through to
     * default handling.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            case ClosedController.MESSAGE_LOAD_CLOSED_VIEW_DONE: {
            	
                // The rebuild runs as a posted task on mHandler rather than inline, so views are
                // only touched from that handler's thread.
                mHandler.post(new Runnable() {
  					@Override
  					public void run() {
			            mToolbar.setTitle(mModel.getTitleText());
			            // The up arrow is shown only when the model has a non-empty cancel button
			            // title; an empty title leaves no toolbar route to dismiss.
			            if (mModel.getCancelButtonTitle().length() > 0) {
			                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			            }
			            else {
			                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			            }
			            
			            // Clearing first keeps repeated loads from stacking duplicate message
			            // boxes and buttons.
			            mLlContentHolder.removeAllViews();
			            
			            TextBoxCustom tbcMessage = new TextBoxCustom(ClosedActivity.this, 
			                    mModel.getTitleText(), 
			                    mModel.getMessage());
			            
			            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			            mLlContentHolder.addView(tbcMessage, lp);
			            
			            if (mModel.getButtons().size() > 0) {
			                // Buttons appear in list order below the message. A type other than
			                // download, transfer or uninstall still gets a button but no click
			                // listener.
			                for (int i = 0; i < mModel.getButtons().size(); i++) {
			                    final ClosedButtonModel button = mModel.getButtons().get(i);
			                    Resources r = getResources();
			                    // The arrow icon size is converted from dp to pixels; at a display
			                    // density of 2.0, 9 dp gives 18 px wide and 18 dp gives 36 px
			                    // high.
			                    float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, r.getDisplayMetrics());
			                    float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, r.getDisplayMetrics());
			                    
			                    ButtonWithImageBoxCustom bwibcButton = new ButtonWithImageBoxCustom(
			                            ClosedActivity.this, 
			                            button.getButtonText(), 
			                            R.drawable.ic_arrow_thin_white_2x, pxHeight, pxWidth);
			                    
			                    ViewGroup.LayoutParams lpButton = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			                    mLlContentHolder.addView(bwibcButton, lpButton);
			                    
			                    // Type matching ignores case, so "Download" and "DOWNLOAD" both
			                    // take this branch.
			                    if (button.getType().equalsIgnoreCase("download")) {
			                        bwibcButton.getButton().setOnClickListener(new View.OnClickListener() {
			                            @Override
			                            public void onClick(View v) {
			                                Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getUrl()));
	
			                                // setFlags replaces any earlier flags, then NEW_TASK
			                                // is added, so the viewer opens in a separate task;
			                                // BROWSABLE limits targets to activities that accept
			                                // browsable links.
			                                url_intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			                                url_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                                url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
			                                startActivity(url_intent);
			                            }
			                        });
			                    }
			                    
			                    // Transfer only opens its URL when the package named by getAppId
			                    // is installed on the device.
			                    if (button.getType().equalsIgnoreCase("transfer")) {
			                        bwibcButton.getButton().setOnClickListener(new View.OnClickListener() {
	
			                            @Override
			                            public void onClick(View v) {
			                                
			                                PackageManager pm = getPackageManager();
			                                try {
			                                    // Used only as an installation test: getPackageInfo
			                                    // throws NameNotFoundException for an unknown
			                                    // package, which sends control to the fallback
			                                    // dialog.
			                                    pm.getPackageInfo(button.getAppId(), PackageManager.GET_ACTIVITIES);
			                                    
			                                    Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getUrl()));
	
			                                    url_intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			                                    url_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                                    url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
			                                    startActivity(url_intent);
			                                } catch (PackageManager.NameNotFoundException e) {
			                                    // App is not installed!
			                                    AlertDialog.Builder builder = new AlertDialog.Builder(
			                                            v.getRootView().getContext());
			                                    // The fallback dialog can be cancelled by touching
			                                    // outside it; its positive button opens the fallback
			                                    // URL with the same flags as the normal path.
			                                    builder.setMessage(button.getFallbackUrlWarningMessage())
			                                            .setCancelable(true)
			                                            .setPositiveButton(
			                                                    button.getFallbackUrlWarningButtonText(),
			                                                    new DialogInterface.OnClickListener() {
			                                                        @Override
			                                                        public void onClick(DialogInterface dialog, int id) {
			                                                            Intent url_intent = new Intent(
			                                                                    Intent.ACTION_VIEW,
			                                                                    Uri.parse(button.getFallbackUrl()));
	
			                                                            url_intent
			                                                                    .setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			                                                            url_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                                                            url_intent
			                                                                    .addCategory(Intent.CATEGORY_BROWSABLE);
			                                                            startActivity(url_intent);
			                                                        }
			                                                    })
			                                            .setNegativeButton(
			                                                    getResources().getString(R.string.cancel),
			                                                    new DialogInterface.OnClickListener() {
			                                                        @Override
			                                                        public void onClick(DialogInterface dialog, int id) {
			                                                            dialog.cancel();
			                                                        }
			                                                    });
			                                    AlertDialog alert = builder.create();
			                                    alert.show();
			                                }
			                                
			                            }
			                        });
			                    }
			                    
			                    if (button.getType().equalsIgnoreCase("uninstall")) {
			                        bwibcButton.getButton().setOnClickListener(new View.OnClickListener() {
	
			                            @Override
			                            public void onClick(View v) {
			                                Intent intent = new Intent(Intent.ACTION_DELETE);
			                                // ACTION_DELETE with a package URI for this app's own
			                                // package asks the system to uninstall this app.
			                                intent.setData(Uri.parse("package:" + getPackageName()));
			                                startActivity(intent);
			                            }
			                        });
			                    }
			                    
			                }
			            }
  					}
				});
				
            } break;
            case ClosedController.MESSAGE_LOAD_CLOSED_VIEW_ERROR: {
            	
            	mHandler.post(new Runnable() {
  					@Override
  					public void run() {
			            
            		}
				});
				
            } break;
        }
        return true;
    }

    @Override
    public void onChange(MainModel model)
    {
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item dismisses, yet true is returned for every item, marking each
        // selection as consumed.
        if (item.getItemId() == android.R.id.home) {
            this.dismiss();
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
        this.dismiss();
    }
    
    /**
     * Shared by back and the home arrow, so both paths store the same hide-until time before
     * leaving.
     */
    private void dismiss() {
    	// One hour in milliseconds: 1000 * 60 * 60 = 3,600,000, which fits in an int before being
    	// held as a long.
    	final long HOUR = 1000 * 60 * 60;
        Date dateNow = new Date ();
        // Hide-until time is now plus the model's delay in hours; a delay of 24 adds 24 *
        // 3,600,000 = 86,400,000 ms, one day.
        final Date dateBeforeShowingAgain
                = new Date (dateNow.getTime () + (mModel.getCancelButtonDelayBeforeRepeatHours() * HOUR));
        
        // Stored as epoch milliseconds under this key so other code can decide whether to show
        // this screen again.
        PrimitiveDataStorage.saveLong(this.getApplicationContext(), 
        		"kDateUntilNextShowClosedView", 
        		dateBeforeShowingAgain.getTime());
        
        // finish only marks the activity for closing, so the start of MainActivity below still
        // runs.
        this.finish();
        
        // Open main activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
