/*
 * Loads lists of users for several grid types from a web service or from the model's cache, and
 * keeps that list in the shared model. All of the work runs as Runnables on one HandlerThread, so
 * loads, cache reads and in-place updates run one at a time in the order they were posted.
 * handleMessage maps incoming message codes to loadGuys, loadGuysFromCache or an update task, and
 * each task reports back through notifyOutboxHandlers with the STARTED, DONE or ERROR codes.
 * loadGuys builds request parameters per grid type and parses the JSON reply into Guy objects.
 * When more pages exist it appends a placeholder with uid -100, which the next load-more call
 * removes; dispose must be called to stop the worker looper.
 */
package com.drasario.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.Guy;
import com.drasario.models.GuysModel;
import com.drasario.models.LoadGuysOptionsModel;
import com.drasario.utils.Dates;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GuysController extends Controller
{
	/**
	 * Used for preferences, account lookups, PrimitiveDataStorage and the tracks broadcast, all
	 * from the worker thread.
	 */
	Context mContext;
	/**
	 * Read and replaced by tasks on the worker thread while callers can reach it through getModel.
	 */
	private GuysModel mModel;
	
	public GuysModel getModel() { return mModel; }
	
	public static final int MESSAGE_LOAD_GUYS = 1;
	public static final int MESSAGE_LOAD_GUYS_DONE = 2;
	public static final int MESSAGE_LOAD_GUYS_ERROR = 3;
	
	public static final int MESSAGE_UPDATE_GUY_IN_MODEL = 7;
	public static final int MESSAGE_UPDATE_GUY_IN_MODEL_DONE = 8;
	
	public static final int MESSAGE_LOAD_GUYS_FROM_CACHE = 10;
	public static final int MESSAGE_LOAD_GUYS_FROM_CACHE_DONE = 11;
	
	public static final int MESSAGE_LOAD_GUYS_STARTED = 12; //sent when code with LoadMore=false gets executed
	
	public static final int GRID_TYPE_NEAREST = 0;
	public static final int GRID_TYPE_FAVOURITES = 1;
	public static final int GRID_TYPE_BLOCKED = 2;
	public static final int GRID_TYPE_GLOBAL = 3;
	public static final int GRID_TYPE_TRACKS = 4;
	public static final int GRID_TYPE_TRAVEL = 5;
	
	public static final int LOAD_TYPE_CACHE_OR_LOAD = 0; //Means load data from cache if there are items available. If there aren't cached items, then load it.
	public static final int LOAD_TYPE_CACHE_THEN_LOAD = 1; //Means first load cache, then load
	public static final int LOAD_TYPE_NO_CACHE_ONLY_LOAD = 2; //Means only load
	
	/**
	 * Single worker thread, so two loads posted back to back never overlap.
	 */
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	public GuysController(GuysModel model, Context context)
    {
        mContext = context;
        mModel = model;
        
        //start the worker thread
        mWorkerThread = new HandlerThread("Worker Thread");
        // The thread must be started before getLooper, because HandlerThread.getLooper returns
        // null for a thread that is not alive.
        mWorkerThread.start();

        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }
    
    /**
     * Quitting the looper drops tasks still queued, so a pending load never reports DONE or ERROR.
     */
    public void dispose() 
    {
    	super.dispose();
        
    	//stop the worker thread.
        mWorkerThread.getLooper().quit();
    }
	
	@Override
	public boolean handleMessage(int what, Object data) 
	{
		// Starts true and only the default branch clears it, so unknown codes are reported as not
		// handled.
		boolean handled = true;
		
		switch (what) 
		{
		case MESSAGE_LOAD_GUYS:
			// data must be a LoadGuysOptionsModel, otherwise the cast throws ClassCastException.
			LoadGuysOptionsModel loadingOptions = (LoadGuysOptionsModel)data;
			loadGuys(loadingOptions);
			break;
			
		// Matches by uid and replaces the entry in place, keeping its position. The DONE message
		// is sent even when no guy matched. It runs on the worker thread, after any load posted
		// before it, so a load cannot replace the list while it is searched.
		case MESSAGE_UPDATE_GUY_IN_MODEL:
			final Guy updatedGuy = (Guy)data;
			mWorkerHandler.post(new Runnable() {
				public void run() {
					//find this guy in the model
					int position = 0;
					boolean found = false;
					for (Guy guy : mModel.getGuys())
					{
						if (guy.getUid() == updatedGuy.getUid()) {
							found = true;
							break;
						}
						// Counts the entries before the match, giving the index used by set.
						position++;
					}
					if (found)
						mModel.getGuys().set(position, updatedGuy);
					notifyOutboxHandlers(MESSAGE_UPDATE_GUY_IN_MODEL_DONE, 0, 0, null);
				}
			});
			break;
			
		case MESSAGE_LOAD_GUYS_FROM_CACHE:
			loadingOptions = (LoadGuysOptionsModel)data;
			loadGuysFromCache(loadingOptions);
			break;
			
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * Reads the cache, reports it, then decides from loadType whether to also fetch from the web.
	 * For example, CACHE_OR_LOAD with an empty cache loads; with cached items it loads only for
	 * the nearest grid when the last load is over 5 minutes old, e.g. 7 minutes ago loads but 3
	 * minutes ago does not. NO_CACHE_ONLY_LOAD reads the cache here and never loads.
	 */
	public void loadGuysFromCache(final LoadGuysOptionsModel loadingOptions)
	{
		mWorkerHandler.post(new Runnable()
		{
			public void run()
			{
				//1. Load cached data and assign to model
				mModel.cache_getObject(loadingOptions.gridType);
				// Sent before any web load so receivers can show the cached list first.
				notifyOutboxHandlers(MESSAGE_LOAD_GUYS_FROM_CACHE_DONE, 0, 0, loadingOptions);
				
				//2. Now if LoadType is:
				
				if (loadingOptions.loadType == GuysController.LOAD_TYPE_CACHE_OR_LOAD)
				{
					// An empty list after the cache read means nothing was cached for this grid
					// type.
					if (mModel.getGuys().size() == 0) {
						//offline data was no available. We have to load it from the web.
						loadGuys(loadingOptions);
					}
					else
					{
						if (loadingOptions.gridType == GuysController.GRID_TYPE_NEAREST)
						{
							//Load nearest guys whenever older than 5 minutes
							if (WapoApplication.gDtLastLoadedGuysNearest == null || Dates.minutesDiff(new Date(WapoApplication.gDtLastLoadedGuysNearest.getTime()), new Date()) > 5)
							{
								// loadGuys posts a new Runnable, so the web load runs after this
								// task finishes rather than inline.
								loadGuys(loadingOptions);
							}
						}
					}
				}
				else if (loadingOptions.loadType == GuysController.LOAD_TYPE_CACHE_THEN_LOAD)
				{
					//Load guys
					loadGuys(loadingOptions);
				}
			}
		});
	}
	
	//Loads the guys from the web service on the worker thread
	public void loadGuys(final LoadGuysOptionsModel loadingOptions)
	{
		mWorkerHandler.post(new Runnable()
		{
			public void run()
			{
				// Only fresh loads send STARTED; load-more pages do not.
				if (loadingOptions.loadMore == false) {
					notifyOutboxHandlers(GuysController.MESSAGE_LOAD_GUYS_STARTED, 0, 0, loadingOptions);
				}
				
				// Becomes true only after a reply with Success true is fully parsed; every other
				// path ends in the error branch.
				Boolean didLoadGuysSuccessfully = false;
				Map<String, String> params = new HashMap<String, String>();					
				String remoteMethodName = "";
				
				String lat = ""; 
				String lon = "";
				//if grid type is Travel, then the coordinates are coming from PrimitiveDataStorage
				if (loadingOptions.gridType == GuysController.GRID_TYPE_TRAVEL) {
					// The travel grid takes stored coordinates as strings, and every other grid
					// type needs loadingOptions.location to be non-null.
					lat = PrimitiveDataStorage.getString(mContext, "kSelectedLocationLat");
					lon = PrimitiveDataStorage.getString(mContext, "kSelectedLocationLon");
				}
				else {
					lat = String.valueOf(loadingOptions.location.getLatitude());
					lon = String.valueOf(loadingOptions.location.getLongitude());
				}
				
				//Set params
				switch (loadingOptions.gridType)
				{
				// Nearest and travel send the same request and differ only in the coordinate
				// source and isTravelling.
				case GuysController.GRID_TYPE_NEAREST:
				case GuysController.GRID_TYPE_TRAVEL:
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					// The master filter switch defaults to on. When it is off, the defaults below
					// are sent and the individual filter preferences are ignored.
					Boolean isFilterOn = prefs.getBoolean("checkbox_filter", true);
					
					Boolean showFavouritesAtTop = false;
					Boolean showOnlyFavourites = false;
					Boolean hideOfflineGuys = true; //by default hide offline guys
					// In the Wapa build offline users are shown by default, both with the filter
					// off and as the preference default.
					if (WapoApplication.isWapaBuild(mContext)) {
						hideOfflineGuys = false;
					}
					
					Boolean hideBlockedGuys = false;
					Boolean showActiveGuys = true;
					Boolean showActiveVersatileGuys = true;
					Boolean showVersatileGuys = true;
					Boolean showPassiveVersatileGuys = true;
					Boolean showPassiveGuys = true;
					String lowerAgeLimit = "0";
					String upperAgeLimit = "0";
					
					if (isFilterOn) {
						showFavouritesAtTop = prefs.getBoolean("checkbox_favourites_top", true); 
						if (WapoApplication.isWapaBuild(mContext)) {
							hideOfflineGuys = prefs.getBoolean("checkbox_offline", false);
						}
						else {
							hideOfflineGuys = prefs.getBoolean("checkbox_offline", true);
						}
						hideBlockedGuys = prefs.getBoolean("checkbox_blocked", false);
						showActiveGuys = prefs.getBoolean("checkbox_active", true);
						showActiveVersatileGuys = prefs.getBoolean("checkbox_active_versatile", true);
						showVersatileGuys = prefs.getBoolean("checkbox_versatile", true);
						showPassiveVersatileGuys = prefs.getBoolean("checkbox_passive_versatile", true);
						showPassiveGuys = prefs.getBoolean("checkbox_passive", true);
						lowerAgeLimit = prefs.getString("edittext_lowerage", "0");
						upperAgeLimit = prefs.getString("edittext_upperage", "0");
						// Blank age fields are sent as "0", the same value used when the filter is
						// off.
						if (lowerAgeLimit.length() == 0) lowerAgeLimit = "0";
						if (upperAgeLimit.length() == 0) upperAgeLimit = "0";
					}
					
					remoteMethodName = "GetBoysNearest";
					params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
					params.put("howMany", "50");
					params.put("deviceType", WapoApplication.gDeviceType); 
					params.put("clientVersion", WapoApplication.gClientVersion);
					params.put("osVersion", String.valueOf(WapoApplication.getOsVersion()));
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);
					params.put("thisBoyLat", lat);			
					params.put("thisBoyLon", lon);
					
					params.put("hideGuysWhoAreOffline", String.valueOf(hideOfflineGuys)); 
					params.put("hideGuysWhoAreBlocked", String.valueOf(hideBlockedGuys));
					params.put("showFavouritesAtTop", String.valueOf(showFavouritesAtTop));
					if (loadingOptions.gridType == GuysController.GRID_TYPE_TRAVEL) {
						params.put("isTravelling", String.valueOf(true));
					}
					else {
						params.put("isTravelling", String.valueOf(false));
					}
					params.put("showActiveGuys", String.valueOf(showActiveGuys));
					params.put("showActiveVersGuys", String.valueOf(showActiveVersatileGuys));
					params.put("showVersGuys", String.valueOf(showVersatileGuys));
					params.put("showPassiveVersGuys", String.valueOf(showPassiveVersatileGuys));
					params.put("showPassiveGuys", String.valueOf(showPassiveGuys));
					params.put("lowerAgeLimit", String.valueOf(lowerAgeLimit));
					params.put("upperAgeLimit", String.valueOf(upperAgeLimit));
					params.put("appName", WapoApplication.gAppName);					
					
					// useCache and loadMore are always sent with the same value as
					// loadingOptions.loadMore.
					if (loadingOptions.loadMore == true) {
						params.put("useCache", String.valueOf(true));
						params.put("loadMore", String.valueOf(true));
					}
					else {
						params.put("useCache", String.valueOf(false));
						params.put("loadMore", String.valueOf(false));
					}
					break;
				// Favourites, blocked, global and tracks send only the account id, udid, shared
				// key and coordinates.
				case GuysController.GRID_TYPE_FAVOURITES:
					remoteMethodName = "GetFriendsNearest";
					params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));	
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);
					params.put("thisBoyLat", lat);			
					params.put("thisBoyLon", lon);
					break;
					
				case GuysController.GRID_TYPE_BLOCKED:
					remoteMethodName = "GetBlockedNearest";
					params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));	
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);
					params.put("thisBoyLat", lat);			
					params.put("thisBoyLon", lon);
					break;
					
				case GuysController.GRID_TYPE_GLOBAL:
					remoteMethodName = "GetGlobal";
					params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));	
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);
					params.put("thisBoyLat", lat);			
					params.put("thisBoyLon", lon);
					break;
					
				case GuysController.GRID_TYPE_TRACKS:
					//Reset the number of tracks count to 0 and sent broadcast message
					WapoApplication.gTrackCount = 0;
					Intent intentTrackCountReceived = new Intent("com.drasario.trackscountreceived");
					mContext.sendBroadcast(intentTrackCountReceived);
					
					remoteMethodName = "GetTracks";
					params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));	
					params.put("udid", WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);
					params.put("thisBoyLat", lat);			
					params.put("thisBoyLon", lon);
					break;
				}
				
				//Clone the guys in the model
				ArrayList<Guy> newGuys = new ArrayList<Guy>();
				if (mModel.getGuys() != null) {
					newGuys = (ArrayList<Guy>)mModel.getGuys().clone();
				}
				
				WebService webService = new WebService(WapoApplication.gServerBoysNearestGet);
				// A null or empty response skips parsing and ends in the error branch.
				String response = webService.webGet(true, WapoApplication.gRestServicePathUsersNearestGet, remoteMethodName, params);
				if (response != null && !response.equals(""))
				{
					ObjectMapper mapper = new ObjectMapper();
					try 
					{
						JsonNode rootNode = mapper.readValue(response, JsonNode.class);
						// path returns a missing node for an absent field, and asBoolean on it
						// gives false, so a reply without Success is treated as failure.
						Boolean isSuccess = Boolean.valueOf(rootNode.path("Success").asBoolean());
						
						if (isSuccess)
						{
							//Clear the newGuys
							if (loadingOptions.loadMore == false) {
								// A fresh load drops the copied entries and keeps only this
								// reply's users.
								newGuys.clear();
							}
							else {
								//It is a loading more call. Remove the -100 placeholder cell
								newGuys.remove(newGuys.size()-1);
							}
							
							JsonNode valueNode = rootNode.path("Value");
							// If Boys is absent the iterator is empty and no users are added.
							Iterator<JsonNode> boyNodes = valueNode.path("Boys").elements();							
							while (boyNodes.hasNext())
							{
								JsonNode boyNode = boyNodes.next();
								// Each missing field falls back to an empty string, 0 or false
								// through path and asText, asInt, asDouble or asBoolean.
								String username = boyNode.path("Username").asText();
				    			String tagLine = boyNode.path("TagLine").asText();
				    			String instagram = boyNode.path("Instagram").asText();
				    			String twitter = boyNode.path("Twitter").asText();
				    			int age = boyNode.path("Age").asInt();
				    			double weight = boyNode.path("Weight").asDouble();
				    			double height = boyNode.path("Height").asDouble();
				    			String roleString = boyNode.path("Role").asText();
				    			int uid = boyNode.path("Uid").asInt();
				    			double distance = boyNode.path("Distance").asDouble();
				    			boolean isBlocked = boyNode.path("IsBlocked").asBoolean();
				    			boolean isFavourite = boyNode.path("IsFavourite").asBoolean();
				    			boolean isLoggedIn = boyNode.path("IsLoggedIn").asBoolean();
				    			boolean isTravelling = boyNode.path("IsTravelling").asBoolean();
				    			
				    			String lastSeenOnline = boyNode.path("LastSeenOnline").asText();
				    			//PhotoMain
				    			JsonNode photoMainNode = boyNode.path("PhotoMain");
				    			String photoMainFilename = photoMainNode.path("Filename").asText() + ".jpg";
				    			//Photos
				    			ArrayList<String> photoFilenames = new ArrayList<String>();
				    			JsonNode photoNode;
				    			String photoFilename;
				    			Iterator<JsonNode> photoNodes = boyNode.path("Photos").elements();
				    			while (photoNodes.hasNext()) {
				    				photoNode = photoNodes.next();
				    				photoFilename = photoNode.path("Filename").asText() + ".jpg";
				    				photoFilenames.add(photoFilename);
				    			}
				    			
				    	    	// Case-insensitive mapping, e.g. "passive/versatile" gives 4. The
				    	    	// strings are distinct, so at most one matches, and an unknown
				    	    	// role stays 0.
				    	    	int role = 0;
				    	    	if (roleString.equalsIgnoreCase("active")) role = 1;
				    	    	if (roleString.equalsIgnoreCase("Active/Versatile")) role = 2;
				    	    	if (roleString.equalsIgnoreCase("Versatile")) role = 3;
				    	    	if (roleString.equalsIgnoreCase("Passive/Versatile")) role = 4;
				    	    	if (roleString.equalsIgnoreCase("Passive")) role = 5;
				    	    	
				    	    	Date dtTrackLeft = null;
				    			String track = null;
				    			
				    	    	// Track date and track text are read only for the tracks grid and
				    	    	// stay null for the others.
				    	    	if (loadingOptions.gridType == GuysController.GRID_TYPE_TRACKS) {
				    	    		//dateTrackLeft
				    	    		dtTrackLeft = Dates.parseAspNetJsonDateString(boyNode.path("DtTrackLeft").asText());
				    	    		
				    	    		//Track
				    	    		track = boyNode.path("Track").asText();
				    	    	}
				    	    	
								//Build the guy
								Guy guy = new Guy(uid, username, tagLine, age, distance, role, weight, height, photoMainFilename, isLoggedIn, isBlocked, isFavourite, isTravelling, lastSeenOnline, photoFilenames, dtTrackLeft, track, instagram, twitter);
								newGuys.add(guy);
							}
							
							
							
							// Paging decision: with ResultCount 120, ResultFrom 50 and ResultTo
							// 100 more users exist and a placeholder is added. With ResultTo equal
							// to ResultCount (100 of 100), with ResultFrom equal to ResultTo, or
							// with an empty list, paging stops. On load-more the list also
							// includes earlier pages.
							int resultCount = valueNode.path("ResultCount").asInt();
			    	    	int resultFrom = valueNode.path("ResultFrom").asInt();
			    	    	int resultTo = valueNode.path("ResultTo").asInt();
			    	    	if (resultCount == resultTo || resultFrom == resultTo || newGuys == null || newGuys.size() == 0) {
			    	    		//No more available
			    	    		mModel.setAreMoreGuysAvailable(false);
			    	    	}
			    	    	else {
			    	    		mModel.setAreMoreGuysAvailable(true);
			    	    		
			    	    		//Add placeholder cell to newGuys
								Guy guy = new Guy(-100, "","", -1, -1, -1, -1, -1, "", false, false, false, false, "", null, null, null); //we use -100 to represent the placeholder cell
								newGuys.add(guy);
			    	    	}
							
			    	    	// Set only after parsing and paging finish, so an exception at any
			    	    	// earlier step leaves it false.
			    	    	didLoadGuysSuccessfully = true;
						}
				    } 
					catch (JsonParseException e) 
					{
				    	// Each catch only logs. The flag stays false, so the failure is reported
				    	// through the error branch below; an exception from removing the last
				    	// entry of an empty list on load-more ends up there too.
				    	e.printStackTrace();
				    	Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
				    } 
					catch (JsonMappingException e) 
					{
				    	e.printStackTrace();
				    	Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
				    } 
					catch (IOException e) 
					{
				    	e.printStackTrace();
				    	Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
				    } 
					catch (Exception e) 
					{
				    	e.printStackTrace();
				    	Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
				    }				
				}
				
				if (didLoadGuysSuccessfully) 
				{
					//Assign new guys to the model
					if (newGuys != null && newGuys.size() >= 0)
					{
						// Stores another copy so the model never shares the local list, then
						// caches it under the grid type.
						mModel.setGuys((ArrayList<Guy>)newGuys.clone());
						
						//cache
						mModel.cache_saveObject(loadingOptions.gridType);
					}
					
					// Sent after the model is replaced and cached, so receivers read the new list.
					notifyOutboxHandlers(MESSAGE_LOAD_GUYS_DONE, 0, 0, loadingOptions);
					
					//Update the last loaded date
					if (loadingOptions.gridType == GuysController.GRID_TYPE_NEAREST) {
						// Only nearest loads record the time, which loadGuysFromCache compares
						// against its 5-minute limit.
						WapoApplication.gDtLastLoadedGuysNearest = new Date();
					}
				}
				else 
				{
					//If loadMore call, then remove the -100 placeholder cell
					mModel.setAreMoreGuysAvailable(false);
					// The model still holds the list from before this call, so a trailing
					// placeholder is removed from it directly. Together with the flag above this
					// stops further paging.
					if (mModel.getGuys().size() > 0 && mModel.getGuys().get(mModel.getGuys().size()-1).getUid() == -100) {
						mModel.getGuys().remove(mModel.getGuys().size()-1);
					}	
					notifyOutboxHandlers(MESSAGE_LOAD_GUYS_ERROR, 0, 0, loadingOptions);
				}
			}
		});
	}
	
}
