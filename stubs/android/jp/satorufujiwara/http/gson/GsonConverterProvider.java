// Stand-in for LightHttp's Gson converter: serialises a request body to JSON with Gson.
package jp.satorufujiwara.http.gson;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import jp.satorufujiwara.http.ConverterProvider;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class GsonConverterProvider extends ConverterProvider {

    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final Gson mGson = new Gson();

    @Override
    public RequestBody toRequestBody(Object body, Type type) {
        return RequestBody.create(JSON, mGson.toJson(body, type));
    }
}
