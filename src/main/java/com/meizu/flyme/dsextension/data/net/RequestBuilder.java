/*
 * Turns a method code, a URL and string parameters into an OkHttp Request; the codes are the
 * Method constants that the API annotation also uses.
 */
package com.meizu.flyme.dsextension.data.net;

import com.meizu.flyme.dsextension.data.net.http.Method;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class RequestBuilder {

    /**
     * GET sends the params in the url's query, POST as a form body.
     */
    public static Request build(int method, String url, Map<String, String> params) {
        switch (method) {
            case Method.GET:
                // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse.
                HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // addQueryParameter percent-encodes each key and value and appends them
                        // after any query already in the URL.
                        urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
                return new Request.Builder().url(urlBuilder.build()).get().build();
            case Method.POST:
                // A null or empty params map still yields a POST, with an empty form body.
                FormBody.Builder formBuilder = new FormBody.Builder();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        formBuilder.add(entry.getKey(), entry.getValue());
                    }
                }
                return new Request.Builder().url(url).post(formBuilder.build()).build();
            default:
                // Any code other than GET or POST fails here, before a request exists.
                throw new IllegalArgumentException("Unsupported method: " + method);
        }
    }
}
