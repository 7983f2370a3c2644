/*
 * getInstance makes the single process-wide instance once, under a class lock. The implementation
 * object is made only at that point, even when making it fails. Every onEvent then goes through
 * the same reflector with its arguments unchanged.
 */
package com.meizu.statsapp.v3;

import com.meizu.statsapp.v3.utils.reflect.ReflectHelper;

import java.util.Map;

/**
 * Public entry of the statistics SDK: creates the SDK implementation by class name and forwards events to it
 * through SDKInstanceReflector.
 */
public class UsageStatsSdk {

    static final String SDK_INSTANCE_IMPL_CLASS = "com.meizu.statsapp.v3.impl.SDKInstanceImpl";

    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile UsageStatsSdk sInstance;

    private final SDKInstanceReflector mReflector;

    private UsageStatsSdk(Object sdkInstanceImpl) {
        mReflector = new SDKInstanceReflector(sdkInstanceImpl);
    }

    public static UsageStatsSdk getInstance() {
        if (sInstance == null) {
            synchronized (UsageStatsSdk.class) {
                if (sInstance == null) {
                    Object impl = null;
                    try {
                        // If the class cannot be made, the error is printed and impl stays null.
                        // The instance is still made with that null object, so creation is never
                        // tried again.
                        impl = ReflectHelper.newInstance(SDK_INSTANCE_IMPL_CLASS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sInstance = new UsageStatsSdk(impl);
                }
            }
        }
        return sInstance;
    }

    public void onEvent(String eventId, String label, Map<String, String> attributes) {
        mReflector.onEvent(eventId, label, attributes);
    }
}
