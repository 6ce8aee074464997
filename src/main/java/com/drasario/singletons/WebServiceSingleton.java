package com.drasario.singletons;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One Volley request queue for the whole app, plus the URL shape of utils.WebService for Volley
 * GETs.
 */
public class WebServiceSingleton {
    private static WebServiceSingleton mInstance;
    private RequestQueue mRequestQueue;

    private WebServiceSingleton(Context context) {
        // The application context keeps the queue from holding an Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized WebServiceSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WebServiceSingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Scheme + server, then "/" + path and "/" + method when not empty, then "?k=v&..." with
     * values URL-encoded as UTF-8 (keys as given).
     */
    public static String buildUrl(boolean useHttps, String server, String restServicePath, String methodName, Map<String, String> params) {
        StringBuilder url = new StringBuilder(useHttps ? "https://" : "http://").append(server);
        if (restServicePath != null && restServicePath.length() > 0) {
            url.append("/").append(restServicePath);
        }
        if (methodName != null && methodName.length() > 0) {
            url.append("/").append(methodName);
        }
        if (params != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url.append(i == 0 ? "?" : "&");
                try {
                    url.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }
        return url.toString();
    }
}
