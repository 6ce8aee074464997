/*
 * Sends HTTP GET and POST requests to paths under one fixed host and returns the response body as
 * a string, or null after the retries run out. Each URL is built from a scheme flag, optional path
 * and method segments, and query parameters. Both methods retry when no body comes back, pause
 * between attempts, and stop early if the thread is interrupted. The result passes through the
 * mRet field, which every call resets, so concurrent calls on one instance can overwrite each
 * other's result.
 */
package com.drasario.utils;

import android.util.Log;

import com.drasario.WapoApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.satorufujiwara.http.LightHttpClient;
import jp.satorufujiwara.http.Request;
import jp.satorufujiwara.http.Response;
import jp.satorufujiwara.http.gson.GsonConverterProvider;

public class WebService {

    private String mWebServiceUrl;
    /**
     * Counts retries after the first attempt, so by default a call makes up to three attempts.
     */
    private int mRetryLimit = 2;
    private String mRet;

    public WebService(String webServiceUrl) {
        mWebServiceUrl = webServiceUrl;
    }

    public String webPost(Boolean useHttps, String restServicePath, String methodName, Map<String, String> map, Object body) {

        String url = useHttps ? "https://" : "http://";

        url += mWebServiceUrl;

        if (restServicePath != null && restServicePath.length() > 0)
            url += "/" + restServicePath;

        if (methodName != null && methodName.length() > 0)
            url += "/" + methodName;

        if (map != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                url += i == 0 ? "?" : "&";
                try {
                    url += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }

        // Only plain-HTTP URLs are logged.
        if (url.contains("http://")) {
            Log.d("URLDEBUG", "POST URL: " + url);
        }

        // in case we're hitting a timeout
        // that's left the socket dead, retry up to 2 times before
        // letting the post die

        Boolean doPost = true;
        int numTries = 0;

        while(doPost){
            LightHttpClient client = new LightHttpClient();
            client.setConverterProvider(new GsonConverterProvider());

            // body must be non-null, since its runtime class tells the Gson converter how to
            // serialize it.
            Request request = client.newRequest()
                    .url(url)
                    .post(body, body.getClass())
                    .build();

            Response<String> response = null;
            mRet = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null) {
                mRet = response.getBody();
            }
            // A thrown IOException and a null body both count as a failure. With the limit of 2,
            // the first two failures raise numTries to 1 and 2, and the third finds it equal to
            // the limit and stops. That makes three attempts, with a one-second pause after each
            // failure, the last one included.
            if (mRet == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // the thread is being cancelled: keep its interrupt and stop retrying
                    Thread.currentThread().interrupt();
                    doPost = false;
                }
                if (numTries != mRetryLimit) {
                    numTries++;
                }
                else
                {
                    doPost = false;
                    Log.e(WapoApplication.getTag(), "Web-post failed after retires");
                }
            }
            else {
                doPost = false;
            }
        }
        return mRet;
    }

    public String webGet(Boolean useHttps, String restServicePath, String methodName, Map<String, String> map) {
        return webGet(useHttps, restServicePath, methodName, map, mRetryLimit);
    }

    /**
     * retryLimit counts retries after the first try, so 0 gives a single attempt.
     */
    public String webGet(Boolean useHttps, String restServicePath, String methodName, Map<String, String> map, int retryLimit) {

        String url = useHttps ? "https://" : "http://";

        url += mWebServiceUrl;

        if (restServicePath != null && restServicePath.length() > 0)
            url += "/" + restServicePath;

        if (methodName != null && methodName.length() > 0)
            url += "/" + methodName;

        if (map != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                url += i == 0 ? "?" : "&";
                try {
                    url += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }

        if (url.contains("http://")) {
            Log.e(WapoApplication.getTag(), "GET URL: " + url);
        }

        Boolean doGet = true;

        // in case we're hitting a timeout
        // that's left the socket dead, retry up to retryLimit times before
        // letting the get die
        int numTries = 0;

        while(doGet){
            LightHttpClient client = new LightHttpClient();
            Request request = client.newRequest()
                    .url(url)
                    .get()
                    .build();

            Response<String> response = null;
            mRet = null;
            try {
                try{
                    response = client.newCall(request).execute();
                }
                catch(java.lang.OutOfMemoryError e){
                    System.gc();
                    Log.e(WapoApplication.getTag(), "OutOfMemory getting web response: " + e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null) {
                mRet = response.getBody();
            }
            if (mRet == null) {
                try {
                    // The pause grows with the attempt count. With a limit of 2 it is 0, 2 and 4
                    // seconds after the first, second and third failures, and the last pause comes
                    // just before giving up.
                    Thread.sleep(numTries * 2 * 1000);
                } catch (InterruptedException e) {
                    // the thread is being cancelled: keep its interrupt and stop retrying
                    Thread.currentThread().interrupt();
                    doGet = false;
                }
                if (numTries != retryLimit) {
                    numTries++;
                }
                else
                {
                    doGet = false;
                    Log.e(WapoApplication.getTag(), "Web-get failed after retires");
                }
            }
            else {
                doGet = false;
            }
        }

        return mRet;
    }
}
