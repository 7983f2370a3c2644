/*
 * Wraps one shared OkHttpClient in a lazily created singleton and turns HTTP calls into parsed
 * objects. A request is either built here by RequestBuilder from a method code, URL and parameter
 * map, or passed in ready-made. The observable variants wrap the call in a ResponseObservable and
 * map each Response through parseResponse, while the blocking variants execute on the calling
 * thread. parseResponse reads the whole body as a string and deserializes it with fastjson into
 * the requested type.
 */
package com.meizu.flyme.dsextension.data.net;

import com.alibaba.fastjson.JSONObject;
import com.meizu.flyme.directservice.common.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile HttpClient sInstance;

    private OkHttpClient mClient;

    public static HttpClient getInstance() {
        if (sInstance == null) {
            synchronized (HttpClient.class) {
                if (sInstance == null) {
                    sInstance = new HttpClient();
                }
            }
        }

        return sInstance;
    }

    private HttpClient() {
        mClient = new OkHttpClient();
    }

    public <T> Observable<T> requestObservable(Request request, final Type type) {
        Call call = mClient.newCall(request);
        // Parsing runs inside map, so an exception thrown while parsing reaches the subscriber as
        // onError.
        return new ResponseObservable(call)
                .map(new Function<Response, T>() {
                    @Override
                    public T apply(@NonNull Response response) throws Exception {
                        return parseResponse(response, type);
                    }
                });

    }

    public <T> T request(Request request, Type type) {
        T t = null;
        try {
            // execute blocks the calling thread until the response arrives.
            Response response = mClient.newCall(request).execute();
            t = parseResponse(response, type);
        } catch (IOException e) {
        }

        return t;
    }

    public <T> Observable<T> performObservableRequest(int method, String url, Map<String, String> params, final Type type) {
        Request request = RequestBuilder.build(method, url, params);
        Call call = mClient.newCall(request);
        return new ResponseObservable(call)
                .map(new Function<Response, T>() {
                    @Override
                    public T apply(@NonNull Response response) throws Exception {
                        return parseResponse(response, type);
                    }
                });
    }

    public <T> T performRequest(int method, String url, Map<String, String> params, Type type) throws IOException {
        Request request = RequestBuilder.build(method, url, params);
        // IOException from execute propagates to the caller here, as the throws clause declares.
        Response response = mClient.newCall(request).execute();
        return parseResponse(response, type);
    }

    private <T> T parseResponse(@NonNull Response response, Type type) throws IOException {
        ResponseBody body = response.body();
        // A missing body yields null rather than an error.
        if (body == null)
            return null;

        // string() consumes the body, so the response body cannot be read again after this.
        String content = body.string();
        Logger.d(TAG, "parseResponse: response = [" + response + "], content = [" + content + "], type = [" + type + "]");
        return JSONObject.parseObject(content, type);
    }
}
