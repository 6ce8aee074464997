/*
 * Runs a profile screen's network actions on one background thread. handleMessage decodes each
 * request code and payload, then posts a Runnable to a single looper, so tasks run one at a time
 * in the order they were posted. Loading a profile calls a REST method and stores the resulting
 * Guy in the shared ProfileModel. Favourite and block call REST methods and update that Guy, while
 * tracks and privates requests are serialized with Gson and added to Azure storage queues. Results
 * reach listeners as outbox messages, and favourite, block, track and privates read the target uid
 * from the model's Guy, so a profile must be loaded first.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.microsoft.azure.storage.StorageCredentials;
import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.Guy;
import com.drasario.models.ProfileModel;
import com.drasario.models.gson.LeaveTrackGson;
import com.drasario.models.gson.MessagesRequestPrivatesGson;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProfileController extends Controller {
	/**
	 * Used only inside worker tasks, to look up the signed-in account's id and udid.
	 */
	Context mContext;

	/**
	 * Shared between callers of getModel and the worker thread: getProfile writes its Guy, and the
	 * other tasks read the target uid from it and update its flags.
	 */
	private ProfileModel mModel;
	public ProfileModel getModel() {
		return mModel;
	}

	/**
	 * One thread with one Handler keeps tasks sequential, so a favourite posted after a load runs
	 * only once that load has stored its Guy.
	 */
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;

	public ProfileController(ProfileModel model, Context context) {
		mContext = context;
		mModel = model;

		mWorkerThread = new HandlerThread("Worker Thread");
		// The thread must be started before getLooper is called, because getLooper returns null
		// for a thread that has not started.
		mWorkerThread.start();

		mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}

	@Override
	public void dispose() {
		super.dispose();

		// Quitting the looper ends the worker thread; queued tasks that have not run are dropped,
		// and later posts are not run.
		mWorkerThread.getLooper().quit();
	}


	/**
	 * Request codes handled below are 1, 4, 7, 10 and 11; the rest are reply codes sent to outbox
	 * handlers, so every value must stay distinct.
	 */
	public static final int MESSAGE_FAVOURITE = 1;
	public static final int MESSAGE_FAVOURITE_DONE = 2;
	public static final int MESSAGE_FAVOURITE_ERROR = 3;

	public static final int MESSAGE_BLOCK = 4;
	public static final int MESSAGE_BLOCK_DONE = 5;
	public static final int MESSAGE_BLOCK_ERROR = 6;

	public static final int MESSAGE_TRACK = 7;
	public static final int MESSAGE_TRACK_DONE = 8;
	public static final int MESSAGE_TRACK_ERROR = 9;

	public static final int MESSAGE_REQUESTPRVIATES = 10;
	public static final int MESSAGE_LOAD_PROFILE = 11;

	public static final int MESSAGE_LOAD_PROFILE_DONE = 12;
	public static final int MESSAGE_LOAD_PROFILE_ERROR = 13;

	public static final int MESSAGE_LOAD_PROFILE_DELETED = 14;
	public static final int MESSAGE_REQUESTPRVIATES_DONE = 15;


	@Override
	public boolean handleMessage(int type, Object data) {
		// Any code not in the switch, including the reply codes, returns false so the message is
		// reported as not handled here.
		boolean handled = true;

		switch (type) {
		case MESSAGE_FAVOURITE:
			// The payload must be a non-null Boolean, true to add the favourite and false to
			// remove it; it is unboxed on the worker thread.
			Boolean isAddingFavourite = (Boolean)data;
			setFavourite(isAddingFavourite);
			break;

		case MESSAGE_BLOCK:
			Boolean isAddingBlock = (Boolean)data;
			setBlocking(isAddingBlock);
			break;

		case MESSAGE_TRACK:
			// The payload is expected to be one of the TRACK_ constants declared below.
			Integer trackType = (Integer)data;
			sendTrack(trackType);

			// reported as done before the track has actually been sent
			notifyOutboxHandlers(ProfileController.MESSAGE_TRACK_DONE, 0, 0, null);
			break;

		case MESSAGE_REQUESTPRVIATES:
			requestPrivates();
			break;

		case MESSAGE_LOAD_PROFILE:
			// The payload is a two-element int array, sent as thisBoyId and thatBoyId; a shorter
			// array throws here, on the caller's thread, before anything is posted.
			int[] boyIds = (int[])data;
			int thisBoyId = boyIds[0];
			int thatBoyId = boyIds[1];
			getProfile(thisBoyId, thatBoyId);
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}   

	/**
	 * Fetches one profile as seen by another account, builds a Guy from the JSON reply, stores it
	 * in the model and reports DONE, DELETED or ERROR.
	 */
	private void getProfile(final int thisBoyId, final int thatBoyId) {
		mWorkerHandler.post(
				new Runnable() {
					@Override
					public void run() {
						// Stays null unless the reply parses and Success is true, and a null guy
						// ends in LOAD_PROFILE_ERROR.
						Guy guy = null;

						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("thisBoyId", Integer.toString(thisBoyId));
						parameters.put("thatBoyId", Integer.toString(thatBoyId));
						parameters.put("udid", WapoApplication.getAccountUdid(mContext));
						parameters.put("sharedKey", WapoApplication.gSharedKey);

						String methodName = "GetBoyInRelationToOtherBoy";

						WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);

						String json = webService.webGet(true, WapoApplication.gRestServicePathGeneralGetPut, methodName, parameters);

						// A null or empty reply skips parsing entirely, leaving guy null.
						if ((json != null) && !(json.equals(""))) {
							try {
								ObjectMapper objectMapper = new ObjectMapper();
								JsonNode rootNode = objectMapper.readValue(json, JsonNode.class);

								// path returns a missing node rather than null for an absent
								// field, and asBoolean on it yields false, so a reply without
								// Success counts as failure.
								Boolean success = rootNode.path("Success").asBoolean();
								if (success == true) {
									// Absent fields under Value become defaults rather than
									// exceptions: an empty string for asText, 0 for asInt, 0.0 for
									// asDouble and false for asBoolean.
									JsonNode boyNode = rootNode.path("Value");

									guy = new Guy();
									guy.setUsername(boyNode.path("Username").asText());
									guy.setTagLine(boyNode.path("TagLine").asText());
									guy.setInstagram(boyNode.path("Instagram").asText());
									guy.setTwitter(boyNode.path("Twitter").asText());
									guy.setAge(boyNode.path("Age").asInt());
									guy.setHeight(boyNode.path("Height").asDouble());
									guy.setWeight(boyNode.path("Weight").asDouble());
									guy.setUid(boyNode.path("Uid").asInt());
									guy.setDistance(boyNode.path("Distance").asDouble());
									guy.setIsBlocked(boyNode.path("IsBlocked").asBoolean());
									guy.setIsFavourite(boyNode.path("IsFavourite").asBoolean());
									guy.setIsOnline(boyNode.path("IsLoggedIn").asBoolean());
									guy.setIsTravelling(boyNode.path("IsTravelling").asBoolean());
									guy.setLastSeenOnline(boyNode.path("LastSeenOnline").asText());

									JsonNode photoMainNode = boyNode.path("PhotoMain");
									// Appends the extension to the stored name, e.g. Filename
									// "abc" becomes "abc.jpg"; with no PhotoMain the result is
									// just ".jpg".
									String photoMainFilename = photoMainNode.path("Filename").asText() + ".jpg";

									ArrayList<String> photoFilenames = new ArrayList<String>();
									JsonNode photosNode = boyNode.path("Photos");
									// A missing or non-array Photos node yields no elements,
									// giving an empty list rather than null.
									Iterator<JsonNode> photoNodes = photosNode.elements();
									while (photoNodes.hasNext()) {
										JsonNode photoNode = photoNodes.next();
										String photoFilename = photoNode.path("Filename").asText() + ".jpg";
										photoFilenames.add(photoFilename);
									}

									guy.setPhotoFilename(photoMainFilename);
									guy.setPhotoFilenames(photoFilenames);

									// Maps the role text, ignoring case, to 1 through 5; the whole
									// string must match, so "Active/Versatile" gives 2, not 1, and
									// any other or missing text leaves 0.
									String roleString = boyNode.path("Role").asText();
									int role = 0;
									if (roleString.equalsIgnoreCase("active") == true) {
										role = 1;
									}
									if (roleString.equalsIgnoreCase("Active/Versatile") == true) {
										role = 2;
									}
									if (roleString.equalsIgnoreCase("Versatile") == true) {
										role = 3;
									}
									if (roleString.equalsIgnoreCase("Passive/Versatile") == true) {
										role = 4;
									}
									if (roleString.equalsIgnoreCase("Passive") == true) {
										role = 5;
									}
									guy.setRole(role);
								}
							} catch (JsonParseException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
							} catch (JsonMappingException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
							}
						}

						// The model's Guy is set in all three branches, so on error it becomes
						// null and replaces any previously loaded profile.
						if (guy != null) {
							if (guy.getUid() == 0) { // no uid, so the profile was deleted
								mModel.setGuy(guy);
								notifyOutboxHandlers(ProfileController.MESSAGE_LOAD_PROFILE_DELETED, 0, 0, null);
							} else {
								mModel.setGuy(guy);
								notifyOutboxHandlers(ProfileController.MESSAGE_LOAD_PROFILE_DONE, 0, 0, null);
							}
						}
						else {
							mModel.setGuy(guy);
							notifyOutboxHandlers(ProfileController.MESSAGE_LOAD_PROFILE_ERROR, 0, 0, null);
						}
					}
				}
				);
	}

	/**
	 * Enqueues a privates request holding the account id, the loaded profile's uid and the udid,
	 * then reports MESSAGE_REQUESTPRVIATES_DONE.
	 */
	private void requestPrivates() {
		mWorkerHandler.post(
				new Runnable() {
					@Override
					public void run() {
						MessagesRequestPrivatesGson messagesRequestPrivatesGson =
								new MessagesRequestPrivatesGson(
										WapoApplication.getAccountId(mContext),
										mModel.getGuy().getUid(),
										WapoApplication.getAccountUdid(mContext));

						try {
							Gson gson = new Gson();

							// Credentials and the queue client are built for each request from the
							// application's shared access signature and queue base URL.
							StorageCredentials storageCredentials = new StorageCredentialsSharedAccessSignature(WapoApplication.gAzureSas);

							URI queueUri = new URI(WapoApplication.gAzureQueueUrl + "/qomessagesrequestprivates");

							CloudQueue inboxMessageQueue = new CloudQueue(queueUri, storageCredentials);

							CloudQueueMessage cloudQueueMessage = new CloudQueueMessage(gson.toJson(messagesRequestPrivatesGson));
							inboxMessageQueue.addMessage(cloudQueueMessage);

						} catch (Exception e) {
							Log.e(WapoApplication.getTag(), "Error inserting request privates message into public queue: " + e.getMessage());
						}

						// Sent whether or not addMessage succeeded, because the catch above only
						// logs, so listeners see the same code for both outcomes.
						notifyOutboxHandlers(ProfileController.MESSAGE_REQUESTPRVIATES_DONE, 0, 0, null);
					}
				}
				);
	}

	/**
	 * Calls FavouriteBoy or UnfavouriteBoy for the loaded profile and changes the local flag only
	 * when the server replies with Success true.
	 */
	private void setFavourite(final Boolean isAdding) {
		mWorkerHandler.post(
				new Runnable() {
					@Override
					public void run() {
						int boyFromId = WapoApplication.getAccountId(mContext);
						int boyToId = mModel.getGuy().getUid();

						String methodName = "FavouriteBoy";
						// Comparing the Boolean with false unboxes it, so true selects
						// FavouriteBoy and false selects UnfavouriteBoy.
						if (isAdding == false) {
							methodName = "UnfavouriteBoy";
						}

						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("thisBoyId", Integer.toString(boyFromId));
						parameters.put("thatBoyId", Integer.toString(boyToId));
						parameters.put("udid", WapoApplication.getAccountUdid(mContext));
						parameters.put("sharedKey", WapoApplication.gSharedKey);

						WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);

						String json = webService.webGet(true, WapoApplication.gRestServicePathGeneralGetPut, methodName, parameters);

						// An empty response or a parse exception sends FAVOURITE_ERROR.
						if ((json != null) && !(json.equals(""))) {
							ObjectMapper objectMapper = new ObjectMapper();
							try {
								JsonNode rootNode = objectMapper.readValue(json, JsonNode.class);
								Boolean success = rootNode.path("Success").asBoolean();
								if (success == true) {
									// Updating the Guy only here keeps the model's flag in line
									// with what the server confirmed; a failed or unparsable reply
									// leaves it unchanged.
									mModel.getGuy().setIsFavourite(isAdding);
									notifyOutboxHandlers(ProfileController.MESSAGE_FAVOURITE_DONE, 0, 0, null);
								}
								else {
									notifyOutboxHandlers(ProfileController.MESSAGE_FAVOURITE_ERROR, 0, 0, null);
								}
							} catch (JsonParseException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_FAVOURITE_ERROR, 0, 0, null);
							} catch (JsonMappingException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_FAVOURITE_ERROR, 0, 0, null);
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_FAVOURITE_ERROR, 0, 0, null);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_FAVOURITE_ERROR, 0, 0, null);
							}
						} else {
							notifyOutboxHandlers(ProfileController.MESSAGE_FAVOURITE_ERROR, 0, 0, null);
						}
					}
				}
				);
	}

	/**
	 * Same contract as setFavourite. An empty response or an exception sends BLOCK_ERROR.
	 */
	private void setBlocking(final Boolean isAdding) {
		mWorkerHandler.post(
				new Runnable() {
					@Override
					public void run() {
						int boyFromId = WapoApplication.getAccountId(mContext);
						// Reads the uid of the Guy loaded by getProfile, so this task depends on a
						// load having finished first.
						int boyToId = mModel.getGuy().getUid();

						String methodName = "BlockBoy";
						if (isAdding == false) {
							methodName = "UnblockBoy";
						}

						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("thisBoyId", Integer.toString(boyFromId));
						parameters.put("thatBoyId", Integer.toString(boyToId));
						parameters.put("udid", WapoApplication.getAccountUdid(mContext));
						parameters.put("sharedKey", WapoApplication.gSharedKey);

						WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);

						String json = webService.webGet(true, WapoApplication.gRestServicePathGeneralGetPut, methodName, parameters);

						if ((json != null) && !(json.equals(""))) {
							ObjectMapper objectMapper = new ObjectMapper();
							try {
								JsonNode rootNode = objectMapper.readValue(json, JsonNode.class);
								Boolean success = rootNode.path("Success").asBoolean();
								if (success == true) {
									// The block flag changes only after a confirmed Success,
									// mirroring setFavourite.
									mModel.getGuy().setIsBlocked(isAdding);
									notifyOutboxHandlers(ProfileController.MESSAGE_BLOCK_DONE, 0, 0, null);
								}
								else {
									notifyOutboxHandlers(ProfileController.MESSAGE_BLOCK_ERROR, 0, 0, null);
								}
							} catch (JsonParseException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_BLOCK_ERROR, 0, 0, null);
							} catch (JsonMappingException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_BLOCK_ERROR, 0, 0, null);
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_BLOCK_ERROR, 0, 0, null);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
								notifyOutboxHandlers(ProfileController.MESSAGE_BLOCK_ERROR, 0, 0, null);
							}
						} else {
							notifyOutboxHandlers(ProfileController.MESSAGE_BLOCK_ERROR, 0, 0, null);
						}
					}
				}
				);
	}

	/**
	 * Track kinds passed as the MESSAGE_TRACK payload; sendTrack turns each into the lower-case
	 * word sent in the queue message.
	 */
	public static final int TRACK_HOT = 0;
	public static final int TRACK_WINK = 1;
	public static final int TRACK_MEETLATER = 2;
	public static final int TRACK_DRINK = 3;
	public static final int TRACK_CLEAR = 4;
	public static final int TRACK_VIEW = 5;

	/**
	 * Builds a LeaveTrackGson for the loaded profile and adds it to the qoleavetrack queue; it
	 * sends no outbox message itself, and failures are only logged.
	 */
	private void sendTrack(final int trackType) {
		mWorkerHandler.post(
				new Runnable() {
					@Override
					public void run() {
						int boyFromId = WapoApplication.getAccountId(mContext);
						int boyToId = mModel.getGuy().getUid();

						// Starts as "view" so that TRACK_VIEW and any value outside the switch,
						// such as 9, are all sent as "view".
						String sTrackType = "view";
						switch(trackType) {
						case TRACK_HOT:
							sTrackType = "hot";
							break;

						case TRACK_WINK:
							sTrackType = "wink";
							break;

						case TRACK_MEETLATER:
							sTrackType = "meetlater";
							break;

						case TRACK_DRINK:
							sTrackType = "drink";
							break;

						case TRACK_CLEAR:
							sTrackType = "clear";
							break;
						}

						LeaveTrackGson leaveTrackGson =
								new LeaveTrackGson(boyFromId,
										boyToId,
										WapoApplication.getAccountUdid(mContext),
										sTrackType);

						try {
							Gson gson = new Gson();

							StorageCredentials storageCredentials = new StorageCredentialsSharedAccessSignature(WapoApplication.gAzureSas);

							URI queueUri = new URI(WapoApplication.gAzureQueueUrl + "/qoleavetrack");

							CloudQueue inboxMessageQueue = new CloudQueue(queueUri, storageCredentials);

							// Gson turns the object's fields into the JSON text that becomes the
							// queue message body.
							CloudQueueMessage cloudQueueMessage = new CloudQueueMessage(gson.toJson(leaveTrackGson));
							inboxMessageQueue.addMessage(cloudQueueMessage);

						} catch (Exception e) {
							Log.e(WapoApplication.getTag(), "Error inserting leave track message into public queue: " + e.getMessage());
						}

					}
				}
				);
	}
}
