/*
 * Fetches a live chat support URL from the web service for the current account. A
 * MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE message is handled by posting a job to a private
 * worker thread. That job builds the query parameters and URL, then queues an asynchronous Volley
 * GET request. The JSON reply is parsed, and the outcome goes to the outbox handlers as a DONE
 * message carrying the URL string or an ERROR message with null data. The worker thread starts in
 * the constructor and runs until dispose quits its looper.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.SupportModel;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.singletons.WebServiceSingleton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SupportController extends Controller
{
	/**
	 * Code 1 comes in through handleMessage; codes 2 and 3 only go out through
	 * notifyOutboxHandlers.
	 */
	public static final int MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE = 1;
	public static final int MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_DONE = 2;
	public static final int MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_ERROR = 3;


	public SupportModel getModel()
	{
		return mModel;
	}

	private static final String TAG = SupportController.class.getSimpleName();

	/**
	 * Held only so getModel can return it; nothing in this class reads or writes its contents.
	 */
	private SupportModel mModel;
	private Context mContext;
	//requests are run serially on a single worker thread
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;


	/**
	 * Each instance starts its own live thread here, and that thread keeps running until dispose
	 * is called.
	 */
	public SupportController(SupportModel model, Context context)
	{
		this.mContext = context;
		this.mModel = model;
		this.mWorkerThread = new HandlerThread("Worker Thread");
		this.mWorkerThread.start();
		this.mWorkerHandler = new Handler(this.mWorkerThread.getLooper());
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Quitting the looper ends the worker thread and drops any runnables still queued, so a
		// fetch requested just before dispose may never be sent.
		this.mWorkerThread.getLooper().quit();
	}

	@Override
	public boolean handleMessage(int messageCode, Object data)
	{
		// Returning false tells the caller the code was not handled here.
		switch (messageCode)
		{
			case MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE:
				this.getShowLiveChatSupportFeature();
				return true;
			default:
				return false;
		}
	}


	private void getShowLiveChatSupportFeature()
	{
		// Building the parameters and the URL happens on the worker thread, so the calling thread
		// returns at once and posted fetches run one after another.
		this.mWorkerHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				//region create parameters
				Map<String, String> params = new HashMap<String, String>();
				// These values are read when the runnable runs, not when the message was sent.
				params.put("boyId", String.valueOf(MessagesSingleton.getInstance().getAccountId()));
				params.put("udid", MessagesSingleton.getInstance().getAccountUdid());
				params.put("language", Locale.getDefault().getLanguage());
				// String.valueOf turns the boolean into the literal "true" or "false".
				params.put("isPremiumUser", String.valueOf(WapoApplication.isUserSubscribed(mContext)));
				params.put("appName", WapoApplication.gAppName);
				//endregion

				//region build url
				String url = WebServiceSingleton.getInstance(mContext).buildUrl(true,
						MessagesSingleton.getInstance().getServerGeneralGet(),
						MessagesSingleton.getInstance().getRestServicePathGeneralGet(),
						"GetLiveChatSupportFeatureUrl", params);
				//endregion

				//region send
				RequestQueue queue = WebServiceSingleton.getInstance(mContext).getRequestQueue();
				// The request runs asynchronously once added, so the runnable finishes without
				// waiting for the network round trip.
				StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
						new Response.Listener<String>()
						{
							@Override
							public void onResponse(String response)
							{
								//region process response
								if ((response != null) && !(response.equals("")))
								{
									Log.i(WapoApplication.getTag(), "Method: GetLiveChatSupportFeatureUrl. Response: " + response);
									ObjectMapper mapper = new ObjectMapper();
									try
									{
										//region parse the json response
										JsonNode rootNode = mapper.readValue(response, JsonNode.class);
										// path() yields a missing node instead of null, and
										// asBoolean on it gives false. For example,
										// {"Success":true,"Value":"x"} sends DONE with "x", while
										// {"Success":false} or a body without Success sends
										// nothing.
										Boolean success = rootNode.path("Success").asBoolean();
										if (success)
										{
											// asText on a missing "Value" gives an empty string,
											// so DONE can carry "".
											String supportUrl = rootNode.path("Value").asText();

											notifyOutboxHandlers(MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_DONE, 0, 0, supportUrl);
										}
										//endregion
									}
									catch (JsonParseException e)
									{
										// JsonParseException and JsonMappingException are
										// subclasses of IOException, so they must be caught before
										// it. Every branch logs the error and sends ERROR with
										// null data.
										e.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
										notifyOutboxHandlers(MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_ERROR, 0, 0, null);
									}
									catch (JsonMappingException e)
									{
										e.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
										notifyOutboxHandlers(MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_ERROR, 0, 0, null);
									}
									catch (IOException e)
									{
										e.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
										notifyOutboxHandlers(MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_ERROR, 0, 0, null);
									}
									catch (Exception e)
									{
										// Catches any other exception raised inside the try,
										// including one thrown during the DONE notification, which
										// would then be followed by ERROR.
										e.printStackTrace();
										Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
										notifyOutboxHandlers(MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_ERROR, 0, 0, null);
									}
								}
								else
								{
									Log.e(WapoApplication.getTag(), "Error: response is null or empty");
								}
								//endregion
							}
						}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Volley reports timeouts, missing connectivity and error HTTP statuses
						// here, and each becomes ERROR with null data.
						Log.e(WapoApplication.getTag(), "Error: onErrorResponse: " + error.getMessage());
						notifyOutboxHandlers(MESSAGE_GET_SHOW_LIVE_CHAT_SUPPORT_FEATURE_ERROR, 0, 0, null);
					}
				});
				queue.add(stringRequest);
				//endregion
			}
		});
	}
}
