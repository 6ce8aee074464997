/*
 * Runs account and profile-photo operations against remote account services and keeps an
 * AccountModel in step with what the server holds. Callers send message ids to handleMessage. Most
 * ids post a Runnable to one background HandlerThread, so network calls run one at a time, in
 * posting order, off the caller's thread, and each job ends by reporting a matching DONE or ERROR
 * id through notifyOutboxHandlers. Photo edits first change the model's photo list. uploadPhotos
 * then pushes them, and it saves any photo that fails under the kDirtyPhotos preference key so
 * that MESSAGE_UPLOAD_DIRTY_PHOTOS can merge those photos back and retry. Photo numbers are
 * zero-based in the model and one-based on the server.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.AccountModel;
import com.drasario.models.Photo;
import com.drasario.models.gson.BoyGson;
import com.drasario.singletons.MessagesSingleton;
import com.drasario.utils.CustomMultiPartEntity;
import com.drasario.utils.MD5Checksum;
import com.drasario.utils.Measurements;
import com.drasario.utils.PhotoProcessing;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Requests sent through handleMessage return at once, and their outcome arrives later as an outbox
 * message. The exceptions are MESSAGE_UPDATE_MODEL and the merge step of
 * MESSAGE_UPLOAD_DIRTY_PHOTOS, which change the model on the caller's thread. Call dispose when
 * the controller is finished with, so its worker thread's looper stops.
 */
public class AccountController extends Controller {

	// Public
	public static final int MESSAGE_CREATE_ACCOUNT = 1;
	/**
	 * MESSAGE_CREATE_ACCOUNT and the ids below mostly come in groups of three: the request id is
	 * sent to handleMessage, and the DONE and ERROR ids come back to the outbox handlers.
	 */
	public static final int MESSAGE_CREATE_ACCOUNT_DONE = 2;
	public static final int MESSAGE_CREATE_ACCOUNT_ERROR = 3;
	public static final int MESSAGE_UPDATE_ACCOUNT = 4;
	public static final int MESSAGE_UPDATE_ACCOUNT_DONE = 5;
	public static final int MESSAGE_UPDATE_ACCOUNT_ERROR = 6;
	public static final int MESSAGE_DELETE_ACCOUNT = 7;
	public static final int MESSAGE_DELETE_ACCOUNT_DONE = 8;
	public static final int MESSAGE_DELETE_ACCOUNT_ERROR = 9;
	public static final int MESSAGE_LOAD_ACCOUNT = 10;
	public static final int MESSAGE_LOAD_ACCOUNT_DONE = 11;
	public static final int MESSAGE_LOAD_ACCOUNT_ERROR = 12;
	/**
	 * The ERROR reply to this request carries a Boolean payload that is true when the chosen
	 * picture was already in the model, so a listener can tell a duplicate from a processing
	 * failure.
	 */
	public static final int MESSAGE_PHOTO_PROCESS = 13;
	public static final int MESSAGE_PHOTO_PROCESS_DONE = 14;
	public static final int MESSAGE_PHOTO_PROCESS_ERROR = 15;
	public static final int MESSAGE_PHOTO_DELETE = 16;
	public static final int MESSAGE_PHOTO_DELETE_DONE = 17;
	public static final int MESSAGE_PHOTO_DELETE_ERROR = 18;
	public static final int MESSAGE_PHOTO_LOCK = 19;
	public static final int MESSAGE_PHOTO_LOCK_DONE = 20;
	public static final int MESSAGE_PHOTO_LOCK_ERROR = 21;
	/**
	 * Sent by processPhoto before any checksum or image work starts. It has no matching request or
	 * error id.
	 */
	public static final int MESSAGE_PHOTO_PROCESS_START = 22;
	/**
	 * The data is a HashMap from form element id to the field's text. It is applied at once on the
	 * caller's thread, with no reply message.
	 */
	public static final int MESSAGE_UPDATE_MODEL = 23;
	/**
	 * The data must be an Integer holding one of the UPLOAD_PHOTO_TYPE values.
	 * MESSAGE_UPLOAD_PHOTOS_DONE returns that same Integer as its payload.
	 */
	public static final int MESSAGE_UPLOAD_PHOTOS = 24;
	public static final int MESSAGE_UPLOAD_PHOTOS_DONE = 25;
	public static final int MESSAGE_UPLOAD_PHOTOS_ERROR = 26;
	/**
	 * The payload is an Integer percentage for the whole batch, not just for the current photo.
	 */
	public static final int MESSAGE_UPLOAD_PHOTO_PROGRESS = 27;
	/**
	 * Takes no data. It retries the photos stored under the kDirtyPhotos key.
	 */
	public static final int MESSAGE_UPLOAD_DIRTY_PHOTOS = 28;
	/**
	 * These are not message ids, even though their numbers overlap with some of them. They travel
	 * as the data of MESSAGE_UPLOAD_PHOTOS and come back unchanged on its DONE message.
	 */
	public static final int UPLOAD_PHOTO_TYPE_CREATE_PROFILE = 0;
	public static final int UPLOAD_PHOTO_TYPE_UPDATE_PROFILE = 1;
	public static final int UPLOAD_PHOTO_TYPE_RETRY = 2;
	public static final int MESSAGE_PHOTO_UNLOCK = 33;
	public static final int MESSAGE_PHOTO_UNLOCK_DONE = 34;
	public static final int MESSAGE_PHOTO_UNLOCK_ERROR = 35;
	/**
	 * The data is a FirebaseUser. DONE carries the server's Value text. ERROR carries a message
	 * string: an exception message, "HTTP " plus the status code, or the server's Value text.
	 */
	public static final int MESSAGE_REGISTER_DIGITS = 36;
	public static final int MESSAGE_REGISTER_DIGITS_DONE = 37;
	public static final int MESSAGE_REGISTER_DIGITS_ERROR = 38;


	// Private
	private long mPhotoSize = -1;
	private AccountModel mModel;
	/**
	 * Posted jobs read this field when they run, not when they are posted, so updateContext also
	 * affects jobs already queued.
	 */
	Context mContext;
	/**
	 * Every background job is posted here and runs on mWorkerThread, one after another.
	 */
	private Handler mWorkerHandler;
	private HandlerThread mWorkerThread;

	/**
	 * Starts the worker thread immediately. The thread keeps running until dispose quits its
	 * looper.
	 */
	public AccountController(AccountModel model, Context context) {
		super();
		mContext = context;
		mModel = model;
		// The thread must be started before getLooper is called, because HandlerThread.getLooper
		// returns null for a thread that is not alive.
		mWorkerThread = new HandlerThread("Worker Thread");
		mWorkerThread.start();
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
	}
	
	public AccountModel getModel() {
		return mModel;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Looper.quit discards messages still queued. A job that was posted but has not started
		// never runs and never reports DONE or ERROR, while a job already running finishes.
		mWorkerThread.getLooper().quit();
	}

	/**
	 * Returns true for each id handled by a case below and false for any other id. Photo-number
	 * data that is not an Integer is logged and replaced by -1.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(int what, Object data) {
		boolean handled = false;

		switch (what) {
		case MESSAGE_LOAD_ACCOUNT:
			loadAccount();
			handled = true;
			break;
		case MESSAGE_DELETE_ACCOUNT:
			deleteAccount();
			handled = true;
			break;
		case MESSAGE_CREATE_ACCOUNT:
			createAccount();
			handled = true;
			break;
		case MESSAGE_UPDATE_ACCOUNT:
			updateAccount();
			handled = true;
			break;
		case MESSAGE_PHOTO_PROCESS:
			Photo photoToProcess = (Photo) data;
			processPhoto(photoToProcess);
			handled = true;
			break;
		case MESSAGE_PHOTO_DELETE:
			// The -1 fallback matches no photo in deletePhoto, so the model stays unchanged but
			// DELETE_DONE is still reported.
			int photoNumberToDelete = -1;
			try {
				photoNumberToDelete = ((Integer) data).intValue();
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model: " + ex.getLocalizedMessage());
			}
			deletePhoto(photoNumberToDelete);
			handled = true;
			break;
		case MESSAGE_PHOTO_LOCK:
			int photoNumberToLock = -1;
			try {
				photoNumberToLock = ((Integer) data).intValue();
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model: " + ex.getLocalizedMessage());
			}
			// With the -1 fallback, lockPhoto sends photoNumber 0 to the server, because it adds
			// one to the local number.
			lockPhoto(photoNumberToLock);
			handled = true;
			break;
		case MESSAGE_UPDATE_MODEL:
			try {
				// The unchecked cast throws ClassCastException for other data types, which the
				// catch below logs. Entries are applied in HashMap iteration order, so if one
				// entry throws, the entries after it are skipped and the entries before it stay
				// applied.
				HashMap<Integer, String> modelData = (HashMap<Integer, String>) data;
				for (Map.Entry<Integer, String> entry : modelData.entrySet()) {
					Integer key = entry.getKey();
					String value = entry.getValue();
					updateModel(key, value);
				}

			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model: " + ex.getLocalizedMessage());
			}
			handled = true;
			break;
		case MESSAGE_UPLOAD_PHOTOS:
			// This cast has no guard. Data that is null or not an Integer makes handleMessage
			// throw back to its caller.
			int uploadPhotoType = ((Integer) data).intValue();
			uploadPhotos(uploadPhotoType);
			handled = true;
			break;
		case MESSAGE_UPLOAD_DIRTY_PHOTOS:
			ArrayList<Photo> dirtyPhotos = new ArrayList<>();
			// The stored list is read and then cleared before the retry. Photos that fail again
			// are written back as a fresh list rather than being added to stale entries.
			if (PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos") != null) {
				dirtyPhotos = (ArrayList<Photo>) PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos");
				PrimitiveDataStorage.saveSerializable(mContext, "kDirtyPhotos", null);
			}

			if (dirtyPhotos != null) {
				if (dirtyPhotos.size() > 0) {
					for (Photo currentDirtyPhoto : dirtyPhotos) {
						// For each stored photo, this finds the last model entry with the same
						// photo number. Removal waits until the inner for-each ends, because
						// removing from the list inside that loop would throw
						// ConcurrentModificationException. Example: model numbers [0,1,2] and
						// stored photo 1 give [0,2,1], so the slot order can change.
						int arrayIndex = 0;
						int indexToRemove = -1;
						for (Photo modelPhoto : mModel.getPhotos()) {
							if (modelPhoto.getPhotoNumber() == currentDirtyPhoto.getPhotoNumber()) {
								indexToRemove = arrayIndex;
							}
							arrayIndex++;
						}
						if (indexToRemove != -1) {
							mModel.getPhotos().remove(indexToRemove);
						}
						// The stored photo is appended whether or not a match was removed, so
						// stored photos with no model entry are added as new ones.
						mModel.getPhotos().add(currentDirtyPhoto);
					}
					// Tells listeners the photo list has changed before the retry upload is
					// queued.
					notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_DONE, 0, 0, null);
					// The retry walks the model's photo list on the worker thread. Only entries
					// still flagged dirty are sent.
					uploadPhotos(AccountController.UPLOAD_PHOTO_TYPE_RETRY);
				}
			}
			handled = true;
			break;
		case MESSAGE_PHOTO_UNLOCK:
			int photoNumberToUnlock = -1;
			try {
				photoNumberToUnlock = ((Integer) data).intValue();
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model: " + ex.getLocalizedMessage());
			}
			unlockPhoto(photoNumberToUnlock);
			handled = true;
			break;
		case MESSAGE_REGISTER_DIGITS:
			// The data must be a FirebaseUser. A null here reaches registerFirebase and throws
			// when the worker calls getToken.
			FirebaseUser fbUser = (FirebaseUser) data;
			registerFirebase(fbUser);
			handled = true;
			break;

		}

		return handled;
	}

	/**
	 * Asks the server to make one photo private through MakePhotoPrivate, identified by account
	 * id, udid and shared key. The job succeeds only when the JSON reply has Success true. A null
	 * or empty response, a parse error or any exception reports LOCK_ERROR instead. The model is
	 * not changed either way.
	 */
	private void lockPhoto(final int photoNumber) {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				Boolean didLockPhotoSuccessfully = false;
				try {
					// Local numbers are zero-based and server numbers one-based. Example: local
					// photo 2 is sent as photoNumber 3.
					int photoNumberServer = photoNumber + 1;
					// Build the list of name/value pairs for the querystring
					Map<String, String> params = new HashMap<String, String>();
					params.put("thisBoyId", Integer.toString(WapoApplication
							.getAccountId(mContext)));
					params.put("photoNumber", String.valueOf(photoNumberServer));
					params.put("udid",
							WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);

					// Call the web service
					WebService webService = new WebService(
							WapoApplication.gServerGeneralGetPut);
					String response = webService.webGet(true,
							WapoApplication.gRestServicePathGeneralGetPut,
							"MakePhotoPrivate", params);
					if ((response != null) && (!response.equals(""))) {
						ObjectMapper mapper = new ObjectMapper();
						try {
							JsonNode rootNode = mapper.readValue(response,
									JsonNode.class);
							// For a missing Success field, Jackson's path returns a missing node
							// whose asBoolean is false, so the call counts as failed.
							Boolean success = rootNode.path("Success").asBoolean();
							if (success.booleanValue()) {
								didLockPhotoSuccessfully = true;
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						} catch (JsonMappingException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						}
					}
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(),
							"Error locking photo: " + ex.getLocalizedMessage());
				}
				if (didLockPhotoSuccessfully) {
					notifyOutboxHandlers(MESSAGE_PHOTO_LOCK_DONE, 0, 0, null);
				} else {
					notifyOutboxHandlers(MESSAGE_PHOTO_LOCK_ERROR, 0, 0, null);
				}
			}
		});
	}

	/**
	 * Mirrors lockPhoto but calls MakePhotoPublic and reports UNLOCK_DONE or UNLOCK_ERROR. Like
	 * lockPhoto, it leaves the model unchanged.
	 */
	private void unlockPhoto(final int photoNumber) {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				Boolean didUnlockPhotoSuccessfully = false;
				try {
					int photoNumberServer = photoNumber + 1;
					// Build the list of name/value pairs for the querystring
					Map<String, String> params = new HashMap<String, String>();
					params.put("thisBoyId", Integer.toString(WapoApplication
							.getAccountId(mContext)));
					params.put("photoNumber", String.valueOf(photoNumberServer));
					params.put("udid",
							WapoApplication.getAccountUdid(mContext));
					params.put("sharedKey", WapoApplication.gSharedKey);

					// Call the web service
					WebService webService = new WebService(
							WapoApplication.gServerGeneralGetPut);
					String response = webService.webGet(true,
							WapoApplication.gRestServicePathGeneralGetPut,
							"MakePhotoPublic", params);
					if ((response != null) && (!response.equals(""))) {
						ObjectMapper mapper = new ObjectMapper();
						try {
							JsonNode rootNode = mapper.readValue(response,
									JsonNode.class);
							Boolean success = rootNode.path("Success").asBoolean();
							if (success.booleanValue()) {
								didUnlockPhotoSuccessfully = true;
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						} catch (JsonMappingException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(WapoApplication.getTag(),
									"Error: " + e.getMessage());
						}
					}
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(),
							"Error unlocking photo: " + ex.getLocalizedMessage());
				}
				if (didUnlockPhotoSuccessfully) {
					notifyOutboxHandlers(MESSAGE_PHOTO_UNLOCK_DONE, 0, 0, null);
				} else {
					notifyOutboxHandlers(MESSAGE_PHOTO_UNLOCK_ERROR, 0, 0, null);
				}
			}
		});
	}

	/**
	 * Clears a slot only in the model, without any network call. The first entry with the given
	 * number is replaced by a placeholder, which uploadPhotos later turns into a server-side
	 * delete. If no entry matches, nothing changes and DONE is still sent.
	 */
	private void deletePhoto(final int photoNumber) {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				Boolean didDeletePhotoSuccessfully = false;
				try {
					for (int count = 0; count < mModel.getPhotos().size(); count++) {
						if (mModel.getPhotos().get(count).getPhotoNumber() == photoNumber) {
							// The constructor arguments are filename, photo number, then the
							// remote, dirty, locked and private flags, in the order loadAccount
							// builds them. Marking the placeholder dirty is what makes the next
							// upload act on it.
							Photo deletedPhoto = new Photo(WapoApplication.gNoPhotoPlusFilename,photoNumber, true, true, false, false);
							mModel.getPhotos().set(count, deletedPhoto);
							break;
						}
					}
					// Success is set after the loop whether or not a photo matched. Only an
					// exception leads to DELETE_ERROR.
					didDeletePhotoSuccessfully = true;
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(),"Error deleting photo from the model: "+ ex.getLocalizedMessage());
				}
				if (didDeletePhotoSuccessfully) {
					notifyOutboxHandlers(AccountController.MESSAGE_PHOTO_DELETE_DONE,0, 0, null);
				} else {
					notifyOutboxHandlers(AccountController.MESSAGE_PHOTO_DELETE_ERROR,0, 0, null);
				}
			}
		});
	}
	
	/**
	 * Walks the given list on the worker thread and acts only on entries flagged dirty.
	 * Placeholder entries are deleted on the server, and every other dirty entry is uploaded as a
	 * multipart file. Each success replaces its entry in place with a clean remote entry. Each
	 * failure is saved under kDirtyPhotos. UPLOAD_PHOTOS_DONE is sent at the end even when every
	 * photo failed, so failures show up only in the stored list.
	 */
	private void uploadPhotos(final ArrayList<Photo> photos, final int uploadPhotoType) {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				// arrayIndex follows the loop position so that photos.set replaces the entry being
				// visited. set does not change the list size, so the enhanced for loop does not
				// throw ConcurrentModificationException.
				int arrayIndex = 0;
				int currentPhotoCount = 0;
				for (Photo photo : photos) {
					currentPhotoCount++;
					// Copied into an effectively final local so the anonymous progress listener
					// below can capture this photo's position in the batch.
					int finalCurrentPhotoCount = currentPhotoCount;
					if (photo.getIsDirty()) {
						// If the photo happens to contain the "no photo plus"
						// filename, we just need to blank the photo slot
						if (photo.getFilename().contains(
								WapoApplication.gNoPhotoPlusFilename)) {
							Boolean wasSuccessful = false;
							// Example: placeholder slot 0 is deleted on the server as photoNumber
							// 1.
							int photoNumberServer = photo.getPhotoNumber() + 1;
							// Build the list of name/value pairs for the
							// querystring
							Map<String, String> params = new HashMap<String, String>();
							params.put("boyId", Integer
									.toString(WapoApplication
											.getAccountId(mContext)));
							params.put("photoNumber",
									String.valueOf(photoNumberServer));
							params.put("udid", WapoApplication
									.getAccountUdid(mContext));
							// The delete and upload calls in this method send privateKey, while
							// lockPhoto and unlockPhoto send the shared key.
							params.put("privateKey",
									WapoApplication.gPrivateKey);
							params.put("appName", WapoApplication.gAppName);

							// Call the web service
							WebService webService = new WebService(
									WapoApplication.gServerAccountsGetPut);
							String response = webService
									.webGet(
											true,
											WapoApplication.gRestServicePathAccountsGetPut,
											"DeletePhotoWithBoyIdAndPhotoNumber",
											params);
							if ((response != null) && (!response.equals(""))) {
								ObjectMapper mapper = new ObjectMapper();
								try {
									JsonNode rootNode = mapper.readValue(
											response, JsonNode.class);
									Boolean success = rootNode.path("Success")
											.asBoolean();
									if (success.booleanValue()) {
										wasSuccessful = true;
									}
								} catch (JsonParseException e) {
									e.printStackTrace();
									Log.e(WapoApplication.getTag(),
											"Error: " + e.getMessage());
								} catch (JsonMappingException e) {
									e.printStackTrace();
									Log.e(WapoApplication.getTag(),
											"Error: " + e.getMessage());
								} catch (IOException e) {
									e.printStackTrace();
									Log.e(WapoApplication.getTag(),
											"Error: " + e.getMessage());
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(WapoApplication.getTag(),
											"Error: " + e.getMessage());
								}
							}
							// After a delete succeeds, the slot keeps the placeholder filename but
							// becomes remote and not dirty, so later uploads skip it.
							if (wasSuccessful) {
								Photo uploadedPhoto = new Photo(
										WapoApplication.gNoPhotoPlusFilename,
										photo.getPhotoNumber(), true, false,
										false, false);
								photos.set(arrayIndex, uploadedPhoto);
							} else {
								// A failed delete is appended to the stored list without removing
								// earlier entries for the same number. When the retry merges them,
								// the entry appended last ends up in the model.
								ArrayList<Photo> dirtyPhotos = new ArrayList<>();
								if (PrimitiveDataStorage.getSerializable(
										mContext, "kDirtyPhotos") != null) {
									dirtyPhotos = (ArrayList<Photo>) PrimitiveDataStorage
											.getSerializable(mContext,
													"kDirtyPhotos");
								}
								dirtyPhotos.add(photo);
								PrimitiveDataStorage.saveSerializable(mContext,
										"kDirtyPhotos", dirtyPhotos);
							}
						}
						// Otherwise, we have a photo
						else {
							Boolean wasSuccessful = false;
							String filename = "";
							String fileExtension = "";
							try {
								// processPhoto writes files named with a checksum plus ".jpg", so
								// stripping ".jpg" and adding "jpg" back yields the same file
								// name. Example: "abc.jpg" gives the name "abc" and the extension
								// "jpg".
								filename = photo.getFilename().replace(".jpg", "");
								fileExtension = "jpg";

								int boyId = WapoApplication.getAccountId(mContext);
								String udid = WapoApplication.getAccountUdid(mContext);
								String md5 = "";
								try {
									// The file is opened twice because computing the checksum
									// reads its stream to the end, and the size is then read from
									// a fresh stream's channel. If either open fails, md5 keeps
									// its initial value and mPhotoSize keeps its previous value,
									// and the upload is still attempted.
									FileInputStream fisForMD5 = mContext.openFileInput(filename + "." + fileExtension);
									md5 = MD5Checksum.getMD5Checksum(fisForMD5);
									fisForMD5.close();
									FileInputStream fisForSize = mContext.openFileInput(filename + "." + fileExtension);
									mPhotoSize = fisForSize.getChannel().size();
									fisForSize.close();
								} catch (FileNotFoundException noFile) {
									Log.e(WapoApplication.getTag(),"Error getting checksum of processed photo ready for upload or getting size of photo from openFileInput");
									noFile.printStackTrace();
								} catch (Exception ex) {
									Log.e(WapoApplication.getTag(),"Error getting checksum of processed photo ready for upload or getting size of photo from openFileInput");
									ex.printStackTrace();
								}		
								
								// The query string is built by string concatenation, and the https
								// scheme is prepended afterwards. Example: photo 0 named "abc"
								// gets photoNumber=1&filename=abc&fileExtension=jpg.
								String photoUploadServiceUrl = WapoApplication.gServerAccountsGetPut + WapoApplication.gUploadProfilePhotoPath;
								int photoNumberServer = photo.getPhotoNumber() + 1;
								photoUploadServiceUrl += "?boyId=" + boyId + "&udid=" + udid + "&photoNumber=" + photoNumberServer + "&filename=" + filename
										+ "&fileExtension=" + fileExtension + "&md5=" + md5;
								photoUploadServiceUrl = "https://" + photoUploadServiceUrl;
								
								try {
									HttpClient httpClient = new DefaultHttpClient();
									HttpContext httpContext = new BasicHttpContext();
									HttpPost httpPostUploadPhoto = new HttpPost(photoUploadServiceUrl);
									// Call the webservice
									CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
											new CustomMultiPartEntity.ProgressListener() {
												@Override
												public void transferred(long num) {
													// Batch progress is computed with integer division.
													// Example with 4 photos, the third one half sent:
													// progressPercentage 50, startingPercentage
													// (100/4)*2 = 50, totalPercentage 50 + 50/4 = 62.
													// With 3 photos the last reading tops out at 33*2 +
													// 100/3 = 99.
													if (mPhotoSize > -1) {
														// Represents the
														// progress of the
														// current photo
														int progressPercentage = (int) (((float) num / (float) mPhotoSize) * 100);
														// Percentage
														// representing
														// where the
														// current photo
														// starts in terms
														// of the "total"
														// progress bar.
														// e.g. if there
														// were 2 photos,
														// starting
														// percentage for
														// the first photo
														// is 0, the
														// starting
														// percentage for
														// the second is
														// 50.
														int startingPercentage = (100 / photos
																.size())
																* (finalCurrentPhotoCount - 1);
														// The "total"
														// progress, i.e.
														// combines the
														// starting
														// percentage of
														// the current
														// photo with the
														// progress within
														// that photo
														int totalPercentage = startingPercentage
																+ (progressPercentage / photos
																		.size());
														notifyOutboxHandlers(
																MESSAGE_UPLOAD_PHOTO_PROGRESS,
																0, 0,
																totalPercentage);
													}
												}
											});
									// A third stream supplies the request body. It is closed only
									// after the response has been read.
									FileInputStream fisForUpload = mContext.openFileInput(filename + "." + fileExtension);
									InputStreamBody isb = new InputStreamBody(fisForUpload, filename + "." + fileExtension);
									multipartContent.addPart(
											"uploaded_file", isb);
									httpPostUploadPhoto
											.setEntity(multipartContent);
									// execute blocks the worker thread until the server replies,
									// and EntityUtils reads the whole response body into a string.
									String response = EntityUtils
											.toString(httpClient
													.execute(
															httpPostUploadPhoto,
															httpContext)
													.getEntity());
									fisForUpload.close();
									if ((response != null)
											&& (!response.equals(""))) {
										ObjectMapper mapper = new ObjectMapper();
										try {
											JsonNode rootNode = mapper
													.readValue(response,
															JsonNode.class);
											Boolean success = rootNode.path("Success").asBoolean();
											if (success.booleanValue()) {
												wasSuccessful = true;
												// The local file is deleted only after the server
												// confirms success, so a failed photo can be retried
												// later from the same file.
												mContext.deleteFile(filename+ "."+ fileExtension);
											}
										} catch (JsonParseException e) {
											e.printStackTrace();
											Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
										} catch (JsonMappingException e) {
											e.printStackTrace();
											Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
										} catch (IOException e) {
											e.printStackTrace();
											Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
										} catch (Exception e) {
											e.printStackTrace();
											Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
										}
									}
								} catch (Exception ex) {
									Log.e(WapoApplication.getTag(),"Error uploading photo: " + ex.getMessage());
								}
							} catch (Exception ex) {
								Log.e(WapoApplication.getTag(),"Exception in ConversationController.UploadPhoto");
							}
							
							// On success the entry keeps its file name and becomes remote and not
							// dirty, and its slot number is unchanged.
							if (wasSuccessful) {
								Photo uploadedPhoto = new Photo(filename+ "."+ fileExtension,photo.getPhotoNumber(), true, false,false, false);
								photos.set(arrayIndex, uploadedPhoto);
							} else {
								Log.e(WapoApplication.getTag(),"There was an error uploading the photo");
								ArrayList<Photo> dirtyPhotos = new ArrayList<>();
								if (PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos") != null) {
									dirtyPhotos = (ArrayList<Photo>) PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos");
								}
								// The last stored entry with this photo number is removed before
								// the photo is appended again. Repeated failures of one photo
								// therefore leave a single entry unless duplicates already
								// existed.
								int indexToRemove = -1;
								int count = 0;
								for (Photo dirtyPhoto : dirtyPhotos) {
									if (dirtyPhoto.getPhotoNumber() == photo.getPhotoNumber()) {
										indexToRemove = count;
									}
									count++;
								}
								if (indexToRemove != -1) {
									dirtyPhotos.remove(indexToRemove);
								}

								dirtyPhotos.add(photo);
								PrimitiveDataStorage.saveSerializable(mContext,"kDirtyPhotos", dirtyPhotos);
							}
						}
					}
					// Incremented for every photo, including skipped ones, so that arrayIndex
					// stays equal to the list position.
					arrayIndex++;
				}
				// Sent once per batch, after every photo has been tried, with the caller's upload
				// type as the payload.
				notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTOS_DONE, 0, 0, uploadPhotoType);	
			}
		});
	}
	
	/**
	 * Uploads the model's own photo list, so the successful replacements made by set land in the
	 * list that getPhotos returns.
	 */
	private void uploadPhotos(final int uploadPhotoType) {
		uploadPhotos(mModel.getPhotos(), uploadPhotoType);
	}
	
	/**
	 * Exchanges the Firebase user's ID token for a server registration through the
	 * RegisterWithDigitsId endpoint. The worker job only starts the token request and returns. The
	 * reply arrives later in the Task listener and then in the OkHttp callback, outside the worker
	 * queue's ordering, so later worker jobs do not wait for it.
	 */
	private void registerFirebase(final FirebaseUser firebaseUser) {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				
				// Passing true forces a fresh token instead of a cached one.
				firebaseUser.getToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
				    public void onComplete(@NonNull Task<GetTokenResult> task) {
				      if (task.isSuccessful()) {
				    	  
				  			OkHttpClient client = new OkHttpClient();
				  			HttpUrl.Builder urlBuilder = HttpUrl.parse("https://" + WapoApplication.gServerAccountsGetPut + "/20120508/Services/AccountsGetPutService.svc/RegisterWithDigitsId").newBuilder();
				  			// addQueryParameter percent-encodes each value, so the token and udid
				  			// can hold any characters.
				  			urlBuilder.addQueryParameter("oauthEchoTokenAndSecret", task.getResult().getToken());
				  			urlBuilder.addQueryParameter("appName", WapoApplication.gAppName);
				  			urlBuilder.addQueryParameter("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
				  			urlBuilder.addQueryParameter("udid", WapoApplication.getAccountUdid(mContext));
				  			String url = urlBuilder.build().toString();
				  			// Log without the query, which carries the user's credentials
				  			Log.e("Wapo",urlBuilder.build().newBuilder().query(null).build().toString());
				  			Request request = new Request.Builder()
				  			.url(url)
				  			.build();
				  			// enqueue runs the request on OkHttp's own threads, and one of the two
				  			// callbacks below reports the outcome.
				  			client.newCall(request).enqueue(new Callback() {
				  				@Override
				  				public void onFailure(Call call, IOException e) {
				  					Log.e(WapoApplication.getTag(),
				  							"Error: " + e.getMessage());
				  					notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
				  				}
				  				@Override
				  				public void onResponse(Call call, Response response) throws IOException {
				  					// Any status outside 200–299 reports ERROR with a payload such
				  					// as "HTTP 500", and the body is not parsed.
				  					if (!response.isSuccessful()) {
				  						Log.e(WapoApplication.getTag(),
				  								"Error: " + response);
				  						notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, "HTTP " + response.code());
				  					} else {
				  						ObjectMapper mapper = new ObjectMapper();
				  						try {
				  							// The response body can be read only once, so the
				  							// string is handed straight to the parser.
				  							JsonNode rootNode = mapper.readValue(response.body().string(), JsonNode.class);
				  							Boolean success = rootNode.path("Success").asBoolean();
				  							if (success.booleanValue()) {
				  								String registerDigitsResponse = rootNode.path("Value").asText();
				  								// The user's uid is stored under kDigitsUserId only
				  								// when the server reports Success.
				  								PrimitiveDataStorage.saveString(mContext, "kDigitsUserId", String.valueOf(firebaseUser.getUid()));
				  								notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_DONE, 0, 0, registerDigitsResponse);
				  							}
				  							else {
				  								// When the server refuses, the stored registered
				  								// phone number is cleared and the server's Value
				  								// text is forwarded as the error payload.
				  								PrimitiveDataStorage.saveString(mContext,"kRegisteredDigitsPhoneNumber", "");
				  								String registerDigitsResponse = rootNode.path("Value").asText();
				  								notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, registerDigitsResponse);
				  							}
				  						} catch (JsonParseException e) {
				  							e.printStackTrace();
				  							Log.e(WapoApplication.getTag(),
				  									"Error: " + e.getMessage());
				  							notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
				  						} catch (JsonMappingException e) {
				  							e.printStackTrace();
				  							Log.e(WapoApplication.getTag(),
				  									"Error: " + e.getMessage());
				  							notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
				  						} catch (IOException e) {
				  							e.printStackTrace();
				  							Log.e(WapoApplication.getTag(),
				  									"Error: " + e.getMessage());
				  							notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
				  						} catch (Exception e) {
				  							e.printStackTrace();
				  							Log.e(WapoApplication.getTag(),
				  									"Error: " + e.getMessage());
				  							notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
				  						}
				  					}
				  				}
				  			});
				      } else {
				    	  // The token request failed, so no HTTP call is made and the Task's
				    	  // exception message becomes the error payload.
				    	  task.getException().printStackTrace();
						  Log.e(WapoApplication.getTag(),
								  "Error: " + task.getException().getMessage());
						  notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, task.getException().getMessage());
				      }
				    }
				});

			}
		});
	}

	/**
	 * Posts the profile held in the model to CreateBoySecure. The call counts as successful only
	 * when Success is true and the returned Uid is positive. On success the new account id and
	 * secure udid are saved locally and given to MessagesSingleton, and the device token is sent.
	 */
	private void createAccount() {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				Boolean createAccountWasSuccessful = false;
				// Build the list of name/value pairs for the querystring
				Map<String, String> params = new HashMap<String, String>();
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("privateKey", WapoApplication.gPrivateKey);
				params.put("appname", WapoApplication.gAppName);
				// Convert integer role to string role
				String role = "";
				// Maps model roles 1–5 to server strings. Example: 4 becomes "Passive/Versatile".
				// Any other value is sent as an empty role. loadAccount performs the reverse
				// mapping.
				if (mModel.getRole() == 1) {
					role = "Active";
				} else if (mModel.getRole() == 2) {
					role = "Active/Versatile";
				} else if (mModel.getRole() == 3) {
					role = "Versatile";
				} else if (mModel.getRole() == 4) {
					role = "Passive/Versatile";
				} else if (mModel.getRole() == 5) {
					role = "Passive";
				}

				// Passes -1 in the account-id position because the account does not exist yet.
				// updateAccount passes the stored id in this position instead.
				BoyGson boyGson = new BoyGson(
						Locale.getDefault().toString(), mModel.getTagline(),
						WapoApplication.getAccountUdid(mContext), Locale
								.getDefault().getLanguage(), mModel.getHeight(),
						mModel.getUsername(), mModel.getWeight(), "",
						mModel.getAge(),
						-1, mModel.getInstagram(), mModel.getTwitter(),
						role);

				// Call the web service
				WebService webService = new WebService(
						WapoApplication.gServerAccountsGetPut);

				String response = webService.webPost(true,
						WapoApplication.gRestServicePathAccountsGetPut,
						"CreateBoySecure", params, boyGson);
				if ((response != null) && (!response.equals(""))) {
					try {
						ObjectMapper mapper = new ObjectMapper();
						JsonNode rootNode = mapper.readValue(response,
								JsonNode.class);
						Boolean success = rootNode.path("Success").asBoolean();
						if (success.booleanValue()) {
							JsonNode boyNode = rootNode.path("Value");
							// asInt(-1) yields -1 for a missing or non-numeric Uid, which fails
							// the positive check below.
							int newAccountId = boyNode.path("Uid").asInt(-1);
							String secureUDID = boyNode.path("IPhoneIdentifier")
									.asText();
							if (newAccountId > 0) {
								WapoApplication.setAccountId(mContext,newAccountId);
								// The id and secure udid are stored and handed to
								// MessagesSingleton before updateDeviceToken is called.
								PrimitiveDataStorage.saveString(mContext,"kUdidSecure", secureUDID);
								MessagesSingleton.getInstance().setAccountId(newAccountId);
								MessagesSingleton.getInstance().setAccountUdid(secureUDID);
								// Send to the server the device token so that push notifications will work
								MessagesSingleton.getInstance().updateDeviceToken();
			
								// Set only after every step above has completed. An exception in
								// any of them leaves the result at failure.
								createAccountWasSuccessful = true;
							}
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),"Error: " + e.getMessage());
					}
				}

				if (createAccountWasSuccessful) {
					notifyOutboxHandlers(MESSAGE_CREATE_ACCOUNT_DONE, 0, 0, null);
				} else {
					notifyOutboxHandlers(MESSAGE_CREATE_ACCOUNT_ERROR, 0, 0,null);
				}
			}
		});
	}

	/**
	 * Sends the same profile payload as createAccount to EditBoy, this time with the stored
	 * account id. Only the Success flag is checked, and nothing in the reply changes the model.
	 */
	private void updateAccount() {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				Boolean updateAccountWasSuccessful = false;

				Map<String, String> params = new HashMap<String, String>();
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("privateKey", WapoApplication.gPrivateKey);
				params.put("appname", WapoApplication.gAppName);

				// Convert integer role to string role
				String role = "";
				if (mModel.getRole() == 1) {
					role = "Active";
				} else if (mModel.getRole() == 2) {
					role = "Active/Versatile";
				} else if (mModel.getRole() == 3) {
					role = "Versatile";
				} else if (mModel.getRole() == 4) {
					role = "Passive/Versatile";
				} else if (mModel.getRole() == 5) {
					role = "Passive";
				}

				BoyGson boyGson = new BoyGson(
						Locale.getDefault().toString(), mModel.getTagline(),
						WapoApplication.getAccountUdid(mContext), Locale
								.getDefault().getLanguage(), mModel.getHeight(),
						mModel.getUsername(), mModel.getWeight(), "",
						mModel.getAge(),
						WapoApplication.getAccountId(mContext),
						mModel.getInstagram(), mModel.getTwitter(), role);

				// Call the web service
				WebService webService = new WebService(
						WapoApplication.gServerAccountsGetPut);
				String response = webService.webPost(true,
						WapoApplication.gRestServicePathAccountsGetPut,
						"EditBoy", params, boyGson);

				if ((response != null) && (!response.equals(""))) {
					try {
						ObjectMapper mapper = new ObjectMapper();
						JsonNode rootNode = mapper.readValue(response,
								JsonNode.class);
						Boolean success = rootNode.path("Success").asBoolean();
						if (success.booleanValue()) {
							updateAccountWasSuccessful = true;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					}
				}
				if (updateAccountWasSuccessful) {
					notifyOutboxHandlers(MESSAGE_UPDATE_ACCOUNT_DONE, 0, 0,
							null);
				} else {
					notifyOutboxHandlers(MESSAGE_UPDATE_ACCOUNT_ERROR, 0, 0,
							null);
				}
			}

		});
	}

	/**
	 * Deletes the account on the server through DeleteBoy. Local cleanup happens only after the
	 * server confirms, so a failed call leaves the model, the stored profile and the Firebase
	 * session in place.
	 */
	private void deleteAccount() {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				Boolean deleteAccountWasSuccessful = false;

				// Build the list of name/value pairs for the querystring
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyId",
						Integer.toString(WapoApplication
								.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));
				params.put("privateKey", WapoApplication.gPrivateKey);
				params.put("appname", WapoApplication.gAppName);

				// Call the web service
				WebService webService = new WebService(
						WapoApplication.gServerAccountsGetPut);

				String response = webService.webGet(true,
						WapoApplication.gRestServicePathAccountsGetPut,
						"DeleteBoy", params);
				if ((response != null) && (!response.equals(""))) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						JsonNode rootNode = mapper.readValue(response,
								JsonNode.class);
						Boolean success = rootNode.path("Success").asBoolean();
						if (success.booleanValue()) {
							deleteAccountWasSuccessful = true;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					} catch (JsonMappingException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(WapoApplication.getTag(),
								"Error: " + e.getMessage());
					}
				}

				// On success the model is cleared, the local profile is deleted and Firebase is
				// signed out, all before DELETE_DONE is sent, so listeners see a fully signed-out
				// state.
				if (deleteAccountWasSuccessful) {
					mModel.clear();
					WapoApplication.deleteProfileLocally(mContext);
					FirebaseAuth.getInstance().signOut();
					notifyOutboxHandlers(MESSAGE_DELETE_ACCOUNT_DONE, 0, 0,
							null);
				} else {
					notifyOutboxHandlers(MESSAGE_DELETE_ACCOUNT_ERROR, 0, 0,
							null);
				}
			}
		});
	}

	/**
	 * Builds the output file name from a checksum of the original file, so the same picture always
	 * maps to the same name. That name is compared with the model's file names to detect
	 * duplicates. PhotoProcessing writes the processed file, and the new local, dirty entry then
	 * replaces every model entry with the same slot number, or is appended when none has that
	 * number.
	 */
	private void processPhoto(final Photo photo) {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				// Sent before any work, so listeners hear about the job even if it ends in an
				// error.
				notifyOutboxHandlers(AccountController.MESSAGE_PHOTO_PROCESS_START, 0, 0, null);
				boolean didProcess = false;
				boolean photoAlreadyAdded = false;
				try {
					String md5 = "";
					try {
						md5 = MD5Checksum.getMD5Checksum(photo.getFilename());
					} catch (Exception e) {
						Log.e(WapoApplication.getTag(),
								"Error getting checksum of original photo file");
					}
					String outputImageFilename = md5 + ".jpg";

					// We check to see if we haven't already added the photo. If the user selects and tries to add a photo they have already selected in the current profile, we have nothing to do
					for (Photo existingPhoto : mModel.getPhotos()) {
						// The loop does not break early. Any entry in any slot with the same name
						// marks the picture as already added.
						if (existingPhoto.getFilename().equals(outputImageFilename)) {
							photoAlreadyAdded = true;
						}
					}

					if (photoAlreadyAdded) {
						didProcess = false;
					} else {
						// Example: choosing for slot 1 a picture that slot 0 already holds skips
						// processing and reports ERROR with a payload of true.
						didProcess = PhotoProcessing.processPhoto(photo.getFilename(), outputImageFilename, photo.getPhotoNumber(),mContext);
					}
					// only a photo whose file was written goes into the model
					if (didProcess) {
						// Marked not remote and dirty, so the next uploadPhotos call sends this
						// file to the server.
						Photo processedPhoto = new Photo(outputImageFilename,photo.getPhotoNumber(), false, true,false, false);
						Boolean didInsertProcessedPhoto = false;
						int indexToInsertAt = 0;
						// set replaces entries in place without changing the list size, so
						// replacing during the for-each does not throw
						// ConcurrentModificationException.
						for (Photo photoExisting : mModel.getPhotos()) {
							if (photoExisting.getPhotoNumber() == processedPhoto.getPhotoNumber()) {
								mModel.getPhotos().set(indexToInsertAt,processedPhoto);
								didInsertProcessedPhoto = true;
							}
							indexToInsertAt++;
						}
						if (!didInsertProcessedPhoto) {
							mModel.getPhotos().add(processedPhoto);
						}
					}
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(),
							"Error processing photo: "
									+ ex.getLocalizedMessage());
				}
				if (didProcess) {
					notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_DONE, 0, 0, null);
				} else {
					// The Boolean payload separates a duplicate (true) from a processing failure
					// or exception (false).
					notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_ERROR, 0, 0,photoAlreadyAdded);
				}
			}
		});
	}

	/**
	 * Fetches the account with GetBoy and, when Success is true, copies the profile and a freshly
	 * built photo list into the model. It then saves the main-photo file name and the
	 * private-photos flag to preferences. A failed call leaves the model and those preferences
	 * unchanged and reports LOAD_ERROR.
	 */
	private void loadAccount() {
		mWorkerHandler.post(new Runnable() {
			public void run() {
				// Becomes true when any photo returned by the server is private. It is stored
				// under kAccountHasPrivatePhotos.
				Boolean hasPrivatePhotos = false;
				Boolean loadAccountWasSuccessful = false;
				// Build the list of name/value pairs for the querystring
				Map<String, String> params = new HashMap<String, String>();
				params.put("boyId",
						Integer.toString(WapoApplication
								.getAccountId(mContext)));
				params.put("udid", WapoApplication.getAccountUdid(mContext));

				// Call the web service
				WebService webService = new WebService(
						WapoApplication.gServerAccountsGetPut);
				String response = webService.webGet(true,
						WapoApplication.gRestServicePathAccountsGetPut,
						"GetBoy", params);

				if ((response != null) && (!response.equals(""))) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						JsonNode rootNode = mapper.readValue(response,
								JsonNode.class);
						Boolean success = rootNode.path("Success")
								.asBoolean();
						if (success.booleanValue()) {
							// Get the boy's username, tagline, instagram and
							// twitter
							JsonNode boyNode = rootNode.path("Value");
							String username = boyNode.path("Username")
									.asText();
							String tagline = boyNode.path("TagLine").asText();
							String instagram = boyNode.path("Instagram")
									.asText();
							String twitter = boyNode.path("Twitter").asText();
							// asInt returns 0 when Age is missing, and asDouble likewise returns
							// 0.0 for missing Weight or Height.
							Integer age = boyNode.path("Age").asInt();
							double weight = boyNode.path("Weight").asDouble();
							double height = boyNode.path("Height").asDouble();
							// Role will give a string like "active".
							// We compare ignoring case so that we don't have
							// to worry about uppercase / lowercase versions
							// of the string.
							String roleString = boyNode.path("Role").asText();
							// Unknown or missing role text leaves role at 0, which createAccount
							// and updateAccount send back as an empty role. Example: "PASSIVE"
							// matches case-insensitively and gives 5.
							int role = 0;
							if (roleString.equalsIgnoreCase("active")) {
								role = 1;
							} else if (roleString.equalsIgnoreCase("active/versatile")) {
								role = 2;
							} else if (roleString.equalsIgnoreCase("versatile")) {
								role = 3;
							} else if (roleString.equalsIgnoreCase("passive/versatile")) {
								role = 4;
							} else if (roleString.equalsIgnoreCase("passive")) {
								role = 5;
							}
							// Get the photos
							ArrayList<Photo> photos = new ArrayList<>();
							for (JsonNode node : boyNode.path("Photos")) {
								Boolean isRemote = true;
								Boolean isDirty = false;
								// Example: rating 10 makes a photo locked and not private, rating
								// 7 makes it private, and rating 3 makes it neither.
								int rating = node.path("Rating").asInt();
								Boolean isLocked = (rating == 10);
								Boolean isPrivate = ((rating > 4) && (rating != 10));
								if (isPrivate) {
									hasPrivatePhotos = true;
								}
								int photoNumberLocal = 0;
								// Converts the server's one-based number to a zero-based one.
								// Example: PhotoNumber 3 becomes 2, and 0 or a missing value
								// becomes 0.
								if (node.path("PhotoNumber").asInt() > 0) {
									photoNumberLocal = node.path("PhotoNumber").asInt() - 1;
								}
								// Server file names come without an extension, so ".jpg" is
								// appended. Loaded photos are remote and not dirty, so
								// uploadPhotos skips them.
								Photo photo = new Photo(node.path("Filename").asText() + ".jpg", photoNumberLocal, isRemote, isDirty, isLocked, isPrivate);
								photos.add(photo);
							}
							// Save the age to shared preferences
							PrimitiveDataStorage.saveInt(mContext,"kAge",age);							
							// Update the model to reflect the account
							synchronized (mModel) {
								// These writes happen inside a synchronized block on the model,
								// the same lock that updateModel takes for its writes.
								mModel.setUsername(username);
								mModel.setTagline(tagline);
								mModel.setInstagram(instagram);
								mModel.setTwitter(twitter);
								mModel.setAge(age);
								mModel.setWeight(weight);
								mModel.setHeight(height);
								mModel.setRole(role);
								mModel.setPhotos(photos);
								loadAccountWasSuccessful = true;
							}
						} else {
							// The call failed because of a server-side error,
							// not a communication issue. The account may not
							// actually exist on the server.
							Log.e(WapoApplication.getTag(),"The server returned an error when trying to load this account. This is not a communication issue");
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
				if (loadAccountWasSuccessful) {
					// Uses the first list position, not photo number 0, because the list follows
					// the server's order. An empty list, or a first photo that is locked or
					// private, stores gNoPhotoFilename instead.
					if ((mModel.getPhotos() == null) || !(mModel.getPhotos().size() > 0) || (mModel.getPhotos().get(0).getIsLocked()) || (mModel.getPhotos().get(0).getIsPrivate())) {
						PrimitiveDataStorage.saveString(mContext, "kAccountMainPhotoFilename", WapoApplication.gNoPhotoFilename);
					} else {
						PrimitiveDataStorage.saveString(mContext,"kAccountMainPhotoFilename", mModel.getPhotos().get(0).getFilename());
					}
					PrimitiveDataStorage.saveBoolean(mContext,"kAccountHasPrivatePhotos", hasPrivatePhotos);
					notifyOutboxHandlers(MESSAGE_LOAD_ACCOUNT_DONE, 0, 0, null);
				} else {
					notifyOutboxHandlers(MESSAGE_LOAD_ACCOUNT_ERROR, 0, 0, null);
				}
			}
		});
	}

	/**
	 * Maps a form element id to one model setter and runs on the caller's thread. Numeric fields
	 * turn empty text into -1 before parsing. Parse errors are logged and leave the model
	 * unchanged, and ids that match no branch are ignored.
	 */
	private void updateModel(Integer formElementId, String value) {
		// We attempt to parse the data that was passed in and store it in the
		// model as is, but don't do any particular validation here as
		// validation should have been done in the activity that deals with this
		// data.

		// Fields like height, weight, tagline etc.

		if (formElementId == R.id.edit_profile_age) {
			// A null age is ignored, while an empty string is stored as -1.
			if (value != null) {
				try {
					int age;
					if (value.equals("")) {
						value = "-1";
					}
					age = Integer.parseInt(value);
					synchronized (mModel) {
						mModel.setAge(age);
					}
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(), "Error updating model with new age from form: " + ex.getLocalizedMessage());
				}
			}
		} else if (formElementId == R.id.edit_profile_username) {
			// The text fields are stored exactly as given, including null.
			try {
				synchronized (mModel) {
					mModel.setUsername(value);
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new username from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.edit_profile_instagram) {
			try {
				synchronized (mModel) {
					mModel.setInstagram(value);
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new instagram from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.edit_profile_twitter) {
			try {
				synchronized (mModel) {
					mModel.setTwitter(value);
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new twitter from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.edit_profile_tagline) {
			try {
				synchronized (mModel) {
					mModel.setTagline(value);
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new tagLine from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.height_row_centimetres_edittext) {
			double heightCm;
			if (value != null) {
				try {
					if (value.equals("")) {
						value = "-1";
					}
					heightCm = Double.parseDouble(value);
					synchronized (mModel) {
						mModel.setHeight(heightCm);
					}
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(),
							"Error updating model with new height cm from form: "
									+ ex.getLocalizedMessage());
				}
			}
		} else if (formElementId == R.id.height_row_feet_edittext) {
			try {
				// The value has the form "feet|inches". The pipe is escaped because split takes a
				// regular expression. Example: "5|11" converts 5 ft 11 in to centimetres. "|11"
				// uses -1 feet. "5|" splits to a single element, because split drops trailing
				// empty strings, so nothing is stored. A null value throws and is logged.
				String[] values = value.split("\\|");
				if (values.length == 2) {
					if (values[0].equals("")) {
						values[0] = "-1";
					}
					if (values[1].equals("")) {
						values[1] = "-1";
					}
					double heightFeet = Double.parseDouble(values[0]);
					double heightInches = Double.parseDouble(values[1]);
					double heightCm = Measurements.ImperialHeightToMetric(
							heightFeet, heightInches);
					synchronized (mModel) {
						mModel.setHeight(heightCm);
					}
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new height feet from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.height_row_inches_edittext) {
			try {
				// The inches field sends the same "feet|inches" pair as the feet field, so either
				// field updates the whole height.
				String[] values = value.split("\\|");
				if (values.length == 2) {
					if (values[0].equals("")) {
						values[0] = "-1";
					}
					if (values[1].equals("")) {
						values[1] = "-1";
					}
					double heightFeet = Double.parseDouble(values[0]);
					double heightInches = Double.parseDouble(values[1]);
					double heightCm = Measurements.ImperialHeightToMetric(
							heightFeet, heightInches);
					synchronized (mModel) {
						mModel.setHeight(heightCm);
					}
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new height inches from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.weight_row_allpounds_edittext) {
			if (value != null) {
				try {
					double weightKg;
					double weightPounds;
					if (value.equals("")) {
						value = "-1";
					}
					// A single pounds figure, converted with ImperialUsaWeightToMetric. The model
					// always stores kilograms.
					weightPounds = Double.parseDouble(value);
					weightKg = Measurements.ImperialUsaWeightToMetric(weightPounds);
					synchronized (mModel) {
						mModel.setWeight(weightKg);
					}
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(),
							"Error updating model with new weight usa pounds from form: "
									+ ex.getLocalizedMessage());
				}
			}
		} else if (formElementId == R.id.weight_row_kilograms_edittext) {
			if (value != null) {
				try {
					double weightKg;
					if (value.equals("")) {
						value = "-1";
					}
					// Kilograms are stored as entered, with no conversion.
					weightKg = Double.parseDouble(value);
					synchronized (mModel) {
						mModel.setWeight(weightKg);
					}
				} catch (Exception ex) {
					Log.e(WapoApplication.getTag(),
							"Error updating model with new weight kg from form: "
									+ ex.getLocalizedMessage());
				}
			}
		} else if (formElementId == R.id.weight_row_pounds_edittext) {
			try {
				// The value has the form "stones|pounds", and it is parsed the same way as the
				// height pairs. The stones field sends the same pair.
				String[] values = value.split("\\|");
				if (values.length == 2) {
					if (values[0].equals("")) {
						values[0] = "-1";
					}
					if (values[1].equals("")) {
						values[1] = "-1";
					}
					double weightStones = Double.parseDouble(values[0]);
					double weightPounds = Double.parseDouble(values[1]);
					double weightKg = Measurements.ImperialWeightToMetric(
							weightStones, weightPounds);
					synchronized (mModel) {
						mModel.setWeight(weightKg);
					}
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new weight pounds from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.weight_row_stones_edittext) {
			try {
				String[] values = value.split("\\|");
				if (values.length == 2) {
					if (values[0].equals("")) {
						values[0] = "-1";
					}
					if (values[1].equals("")) {
						values[1] = "-1";
					}
					double weightStones = Double.parseDouble(values[0]);
					double weightPounds = Double.parseDouble(values[1]);
					double weightKg = Measurements.ImperialWeightToMetric(
							weightStones, weightPounds);
					synchronized (mModel) {
						mModel.setWeight(weightKg);
					}
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new weight stones from form: "
								+ ex.getLocalizedMessage());
			}
		} else if (formElementId == R.id.edit_profile_role) {
			try {
				// Non-numeric text is logged and ignored. No range check is made, and a value
				// outside 1–5 becomes an empty role when the profile is sent.
				int role = Integer.parseInt(value);
				synchronized (mModel) {
					mModel.setRole(role);
				}
			} catch (Exception ex) {
				Log.e(WapoApplication.getTag(),
						"Error updating model with new role from form: "
								+ ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Runs on the caller's thread and blocks until the HEAD request completes. Only a 200 status
	 * counts as existing. A redirect, any other status or any exception returns false.
	 */
	public static boolean fileExistsOnServer(String URLName) {
		boolean exists = false;
		try {
			// setFollowRedirects is static, so it turns off redirect following for every
			// HttpURLConnection in the process, not just this one.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");
			if (con.getResponseCode() == 200) {
				exists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	public void updateContext(Context applicationContext) {
		// Jobs already queued also use the new context, because they read mContext when they run.
		mContext = applicationContext;
	}

}
