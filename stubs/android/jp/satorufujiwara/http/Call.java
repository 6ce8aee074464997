// Stand-in for LightHttp's Call: runs the okhttp3 call; the body is kept only for a 2xx answer.
package jp.satorufujiwara.http;

import java.io.IOException;

public class Call {

    private final okhttp3.Call mCall;

    Call(okhttp3.Call call) {
        mCall = call;
    }

    public Response<String> execute() throws IOException {
        okhttp3.Response response = mCall.execute();
        try {
            String body = response.body().string();
            return new Response<>(response.isSuccessful() ? body : null);
        } finally {
            response.close();
        }
    }
}
