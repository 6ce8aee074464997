// Stand-in for LightHttp's Response: the converted body.
package jp.satorufujiwara.http;

public class Response<T> {

    private final T mBody;

    Response(T body) {
        mBody = body;
    }

    public T getBody() {
        return mBody;
    }
}
