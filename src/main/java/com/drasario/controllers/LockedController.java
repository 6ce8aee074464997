/*
 * Controller that handles no messages and reports every code as not handled. It starts a worker
 * thread that dispose stops. Its static shouldLockApp decides whether the lock screen is shown.
 */
package com.drasario.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.LockedModel;

public class LockedController extends Controller
{
	Context mContext;
	private LockedModel mModel;
	
	public LockedModel getModel() { return mModel; }
	
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	public LockedController(LockedModel model, Context context)
    {
        mContext = context;
        mModel = model;
        
        //start the worker thread
        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();

        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }
    
    public void dispose() 
    {
    	super.dispose();
        
    	//stop the worker thread.
        mWorkerThread.getLooper().quit();
    }
	
	@Override
	public boolean handleMessage(int what, Object data) 
	{
		boolean handled = false;
		
		switch (what) 
		{
			
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * Locks only when the global flag is set, the password option is on, and the password is
	 * non-empty and matches its confirmation ignoring case, e.g. "Abc" and "abc", for a subscribed
	 * user. An empty password never locks.
	 */
	public static boolean shouldLockApp(Context context)
	{
		boolean shouldLock = false;
		
		//Determine if we should display LockedScreen or not.
		if (WapoApplication.gShouldPossiblyShowLockedScreen)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean isUsePasswordChecked = prefs.getBoolean("checkbox_use_password", false);
			if (isUsePasswordChecked)
			{
				String password = prefs.getString("edittext_password", "");
				String passwordConfirm = prefs.getString("edittext_password_confirm", "");
				
				if (password.length() > 0 && password.equalsIgnoreCase(passwordConfirm))
				{
					if (WapoApplication.isUserSubscribed(context)) {
						shouldLock = true;
					}	
				}
			}
		}
		
		return shouldLock;
	}
	
}
