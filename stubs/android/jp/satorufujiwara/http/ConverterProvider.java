// Stand-in for LightHttp's ConverterProvider: turns a request body object into an HTTP body.
package jp.satorufujiwara.http;

import java.lang.reflect.Type;

import okhttp3.RequestBody;

public abstract class ConverterProvider {
    public abstract RequestBody toRequestBody(Object body, Type type);
}
