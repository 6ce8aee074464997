// Stand-in for LightHttp's Request: wraps an okhttp3 request; a POST body goes through the converter.
package jp.satorufujiwara.http;

import java.lang.reflect.Type;

/**
 * A builder made before any converter was set throws IllegalStateException on post, while url and
 * get pass straight through to the okhttp3 builder.
 */
public class Request {

    final okhttp3.Request mRequest;

    private Request(okhttp3.Request request) {
        mRequest = request;
    }

    public static class Builder {
        private final ConverterProvider mConverterProvider;
        private final okhttp3.Request.Builder mBuilder = new okhttp3.Request.Builder();

        Builder(ConverterProvider converterProvider) {
            mConverterProvider = converterProvider;
        }

        public Builder url(String url) {
            mBuilder.url(url);
            return this;
        }

        public Builder get() {
            mBuilder.get();
            return this;
        }

        public <T> Builder post(T body, Type type) {
            if (mConverterProvider == null) {
                throw new IllegalStateException("no ConverterProvider set for a POST body");
            }
            mBuilder.post(mConverterProvider.toRequestBody(body, type));
            return this;
        }

        public Request build() {
            return new Request(mBuilder.build());
        }
    }
}
