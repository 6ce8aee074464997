/*
 * Turns free-text search terms into a list of android Location objects by calling a geocoding
 * endpoint. A MESSAGE_SEARCH message carries the text, and the lookup runs on a private worker
 * thread through a WebService call that returns the response body directly. Each JSON result
 * becomes a Location holding its coordinates and, in its extras, the formatted address under
 * "description". An empty result set becomes one "No results" entry. The list is stored in the
 * model, and MESSAGE_SEARCH_DONE is then sent with null data.
 */
package com.drasario.controllers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.TravelModel;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TravelController extends Controller
{
	/**
	 * MESSAGE_SEARCH expects the search text as its data object.
	 */
	public static final int MESSAGE_SEARCH = 1;
	public static final int MESSAGE_SEARCH_DONE = 2;
	public static final int MESSAGE_SEARCH_ERROR = 3;

	private static final String TAG = TravelController.class.getSimpleName();

	private TravelModel mModel;
	private Context mContext;

	//requests are run serially on a single worker thread
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;

	//paging
	private int mPage = 1;

	public TravelController(TravelModel model, Context context)
	{
		this.mContext = context;
		this.mModel = model;

		this.mWorkerThread = new HandlerThread("Worker Thread");
		this.mWorkerThread.start();
		this.mWorkerHandler = new Handler(this.mWorkerThread.getLooper());
	}

	public TravelModel getModel()
	{
		return mModel;
	}

	@Override
	public void dispose()
	{
		super.dispose();
		this.mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int messageCode, Object data)
	{
		switch (messageCode)
		{
			case MESSAGE_SEARCH:
				// The cast accepts null, but any data that is not a String throws
				// ClassCastException on the caller's thread.
				String searchTerms = (String) data;
				this.searchLocation(searchTerms);
				return true;
			default:
				return false;
		}
	}

	private void searchLocation(final String searchTerms)
	{
		// Because webGet returns the body directly, the worker thread waits for each lookup, so
		// searches queue behind one another.
		this.mWorkerHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				//region create parameters
				Map<String, String> params = new HashMap<String, String>();
				params.put("address", searchTerms);
				params.put("sensor", "true");
				//endregion

				//region do the actual search (Google Geocoding API)
				WebService webService = new WebService(mContext.getString(com.drasario.R.string.settings_web_host));
				// The host is read from the settings_web_host string resource on every search.
				String response = webService.webGet(false, "maps/api/geocode", "json", params);
				//endregion


				//region process response
				ArrayList<Location> locations = new ArrayList<Location>();
				if ((response != null) && !(response.equals("")))
				{
					try
					{
						//region parse the json response
						ObjectMapper mapper = new ObjectMapper();
						JsonNode rootNode = mapper.readValue(response, JsonNode.class);

						JsonNode resultsNode = rootNode.path("results");
						// A missing "results" node yields an empty iterator, so the loop is
						// skipped and the "No results" branch below runs.
						Iterator<JsonNode> results = resultsNode.elements();

						while (results.hasNext())
						{
							JsonNode resultNode = results.next();

							String description = resultNode.path("formatted_address").asText();

							// A missing coordinate becomes -1. For example, a result without
							// geometry maps to latitude -1 and longitude -1.
							double latitude = resultNode.path("geometry").path("location").path("lat").asDouble(-1);
							double longitude = resultNode.path("geometry").path("location").path("lng").asDouble(-1);

							Bundle locBundle = new Bundle();
							locBundle.putString("description", description);

							Location location = new Location("ProviderGoogle");
							location.setLatitude(latitude);
							location.setLongitude(longitude);
							location.setExtras(locBundle);
							locations.add(location);
						}
						//endregion
					}
					catch (JsonParseException e)
					{
						// Parse errors are only logged. Any locations added before the exception
						// stay in the list, and the search still completes with DONE.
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
				// The "No results" entry uses -1.000001e6 for both coordinates, far outside the
				// valid latitude and longitude ranges, so it cannot be mistaken for a real match.
				if ((locations == null) || (locations.size() == 0))
				{
					//region create a placeholder result when nothing was found
					Bundle locBundle = new Bundle();
					locBundle.putString("description", "No results");

					Location location = new Location("ProviderGoogle");
					location.setLatitude(-1.000001e6);
					location.setLongitude(-1.000001e6);
					location.setExtras(locBundle);
					locations.add(location);
					//endregion
				}
				//endregion

				//region set model and notify outbox handlers
				if (mModel == null)
				{
					mModel = new TravelModel();
				}
				mModel.setLocations(locations);

				// DONE carries no data, so receivers must read the locations from the model.
				notifyOutboxHandlers(MESSAGE_SEARCH_DONE, 0, 0, null);
				//endregion
			}
		});
	}
}
