// Stand-in for LightHttp's LightHttpClient: hands requests on to okhttp3.
package jp.satorufujiwara.http;

import okhttp3.OkHttpClient;

/**
 * Set the converter before newRequest, since each builder keeps the one set at that moment.
 */
public class LightHttpClient {

    private final OkHttpClient mClient = new OkHttpClient();
    private ConverterProvider mConverterProvider;

    public void setConverterProvider(ConverterProvider converterProvider) {
        mConverterProvider = converterProvider;
    }

    public Request.Builder newRequest() {
        return new Request.Builder(mConverterProvider);
    }

    public Call newCall(Request request) {
        return new Call(mClient.newCall(request.mRequest));
    }
}
