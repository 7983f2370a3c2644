// Stand-in for the quick app engine's bridge: a feature's answer, a code and a content.
package org.brivirel.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_GENERIC_ERROR = 200;
    public static final int CODE_NO_ACTION = 404;

    public static final Response SUCCESS = new Response(CODE_SUCCESS, "success");
    /**
     * An async call was accepted; its result follows on the request's callback.
     */
    public static final Response ASYNC = new Response(CODE_SUCCESS, "async");
    public static final Response ERROR = new Response(CODE_GENERIC_ERROR, "generic error");
    public static final Response NO_ACTION = new Response(CODE_NO_ACTION, "no such action");

    private final int mCode;
    private final Object mContent;

    public Response(Object content) {
        this(CODE_SUCCESS, content);
    }

    public Response(int code, Object content) {
        mCode = code;
        mContent = content;
    }

    public int getCode() {
        return mCode;
    }

    public Object getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", mCode);
            json.put("content", mContent);
        } catch (JSONException e) {
            return "{\"code\":" + mCode + "}";
        }
        return json.toString();
    }
}
