/*
 * Asks the tracks poll server for the signed-in account's positive tracks count on the
 * IntentService worker thread. When that count differs from the application-wide count, it stores
 * it and broadcasts BROADCAST_TRACKS_COUNT_RECEIVED so listeners can refresh. Nothing is stored or
 * sent when there is no account, the reply is empty, parsing fails or the value is unchanged.
 */
package com.drasario.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.utils.WebService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GetTracksCountService extends IntentService {

    /**
     * Action of the broadcast; the intent carries no extras, so receivers read the new value from
     * the global count.
     */
    public static final String BROADCAST_TRACKS_COUNT_RECEIVED = "com.drasario.trackscountreceived";

    public GetTracksCountService() {
        super("GetTracksCountService");
    }

    /**
     * The service is started with intents, not bound, so binding yields null.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int accountId = WapoApplication.getAccountId(getApplicationContext());
        String accountUdid = WapoApplication.getAccountUdid(getApplicationContext());

        // An account id of zero or below means no account, so no request is made.
        if (accountId>0) //we obtain tracks count
        {
            //GET parameters
            Map<String, String> param = new HashMap<String, String>();
            param.put("thisBoyId",  Integer.toString(accountId));
            param.put("udid",  accountUdid);
            param.put("appName", WapoApplication.gAppName);

            //execute web request
            String remoteMethodName = "GetPositiveTracksCount";
            WebService webService = new WebService(WapoApplication.gServerTracksPollGet);
            String response = webService.webGet(true, WapoApplication.gRestServicePathTracksGet, remoteMethodName, param, 0);

	        if (response != null && !response.equals(""))
	        {


		        //parse json response
		        ObjectMapper objectMapper = new ObjectMapper();

		        try {
		        	JsonNode rootNode = objectMapper.readValue(response, JsonNode.class);

		            // path() returns a missing node for absent keys, so a reply without Success
		            // reads as false and is ignored.
		            Boolean success = rootNode.path("Success").asBoolean();
		            if (success) {


		                // A missing Value reads as 0, so a successful reply without it sets the
		                // count to 0.
		                Integer newTracks = rootNode.path("Value").asInt();

		                // The broadcast goes out only on a change, so repeated polls with the same
		                // count trigger no refresh.
		                if (WapoApplication.gTrackCount != newTracks.intValue()){
		                    //set global var in application
		                    WapoApplication.gTrackCount= newTracks;

		                    //send intent for broadcast receiver (used to update UI)
		                    final Intent intentTrackCountReceived = new Intent(BROADCAST_TRACKS_COUNT_RECEIVED);
		                    sendBroadcast(intentTrackCountReceived);
		                }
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
        }



    }


}
