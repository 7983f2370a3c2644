/*
 * Holds the GslbManager and custom params that GslbURL.openConnection needs for its proxy path.
 * Builder collects settings, of which only the Application is required, and build() passes them to
 * the private constructor. The constructor creates a GslbExecutor, applies any positive timeouts
 * to it, hands it with the app and usage to a new GslbManager, then sets the permission checker.
 * Each build() creates a new GslbManager, and the fields have no setters.
 */
package com.meizu.statsapp.v3.gslb.urlconn;

import android.app.Application;

import com.meizu.statsapp.v3.gslb.core.GslbManager;
import com.meizu.statsapp.v3.gslb.core.IUsage;
import com.meizu.statsapp.v3.gslb.core.PermissionChecker;
import com.meizu.statsapp.v3.gslb.core.SimplePermissionChecker;

import java.util.Map;

public class GslbURLConnManager {

    private GslbManager mGslbManager;
    private Map<String, String> mCustomParams;

    private GslbURLConnManager(Application app,
                               IUsage usage,
                               Map<String, String> customParams,
                               PermissionChecker permChecker,
                               int connectTimeout,
                               int readTimeout) {
        // 给GslbNet定制一个HttpExecutor用来发送请求
        GslbExecutor executor = new GslbExecutor();
        // Zero or negative means unset: Builder fields default to 0, so without gslbConnectTimeout
        // the executor keeps 2000, while gslbConnectTimeout(500) gives 500.
        if (connectTimeout > 0) {
            executor.setConnectTimeout(connectTimeout);
        }
        if (readTimeout > 0) {
            executor.setReadTimeout(readTimeout);
        }
        // 使用专门针对URLConnection请求的HttpExecutor
        mGslbManager = new GslbManager(app, executor, usage);
        // Applied after GslbManager is built; it is null if the Builder never set a checker.
        mGslbManager.setPermissionChecker(permChecker);
        // Kept by reference and handed to HttpClientProxy on each gslb-enabled openConnection.
        mCustomParams = customParams;
    }

    public GslbManager gslbManager() {
        return mGslbManager;
    }

    public Map<String, String> customParams() {
        return mCustomParams;
    }

    public static class Builder {
        private Application mApplication;
        private IUsage mUsage;
        private PermissionChecker mPermissionChecker;
        private Map<String, String> mCustomParams;
        private int mConnectTimeout;
        private int mReadTimeout;

        public static Builder from(Application app) {
            // The only required setting; every other Builder field may stay null or 0.
            if (app == null) throw new IllegalArgumentException("application is null");
            return new Builder(app);
        }

        private Builder(Application app) {
            mApplication = app;
        }

        public Builder usage(IUsage usage) {
            mUsage = usage;
            return this;
        }

        /**
         * 系统权限校验
         *
         * @param pass true: 始终允许使用gslb功能; false: 始终拒绝使用gslb功能
         * @return builder
         */
        public Builder simplePermissionChecker(boolean pass) {
            // simplePermissionChecker and permissionChecker write the same field, so the last call
            // wins.
            mPermissionChecker = new SimplePermissionChecker(pass);
            return this;
        }

        public Builder permissionChecker(PermissionChecker permChecker) {
            mPermissionChecker = permChecker;
            return this;
        }

        @SuppressWarnings({"SameParameterValue", "unused"})
        public Builder customParams(Map<String, String> params) {
            mCustomParams = params;
            return this;
        }

        @SuppressWarnings({"SameParameterValue", "unused"})
        public Builder gslbConnectTimeout(int timeoutInMills) {
            mConnectTimeout = timeoutInMills;
            return this;
        }

        @SuppressWarnings({"SameParameterValue", "unused"})
        public Builder gslbReadTimeout(int timeoutInMills) {
            mReadTimeout = timeoutInMills;
            return this;
        }

        public GslbURLConnManager build() {
            // Unset values pass through as null or 0, and the constructor treats a 0 timeout as
            // keeping the executor default.
            return new GslbURLConnManager(mApplication, mUsage, mCustomParams,
                    mPermissionChecker, mConnectTimeout, mReadTimeout);
        }
    }
}
