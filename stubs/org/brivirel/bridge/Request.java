// Stand-in for the quick app engine's bridge: one call of a quick app to a feature, filled by the host.
package org.brivirel.bridge;

public class Request {

    private String mAction;
    private String mRawParams;
    private Callback mCallback;
    private NativeInterface mNativeInterface;
    private String mPackage;

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getRawParams() {
        return mRawParams;
    }

    public void setRawParams(String rawParams) {
        mRawParams = rawParams;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public NativeInterface getNativeInterface() {
        return mNativeInterface;
    }

    public void setNativeInterface(NativeInterface nativeInterface) {
        mNativeInterface = nativeInterface;
    }

    /**
     * The package of the quick app that made the call.
     */
    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String pkg) {
        mPackage = pkg;
    }
}
