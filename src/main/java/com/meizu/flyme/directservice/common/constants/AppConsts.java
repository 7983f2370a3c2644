/*
 * Shared constants: preference file names and key, a default debug flag, a provider label, and two
 * launch intent action strings.
 */
package com.meizu.flyme.directservice.common.constants;

import com.meizu.flyme.directservice.common.utils.AppBuildConfig;

public interface AppConsts {
    String PREFERENCES_NAME = "com.meizu.flyme.directservice";
    String PREFERENCES_NAME_LOAD = "com.meizu.flyme.directservice.update_time";
    String PREFERENCES_KEY_ALLOWED = "permission_allowed";
    /**
     * Computed once when the interface is initialized, from AppBuildConfig's debug value boxed and
     * unboxed through Boolean.valueOf.
     */
    boolean APP_DEBUG_MODE_DEFAULT = Boolean.valueOf(AppBuildConfig.getBuildConfigDebugValue());
    String PROVIDER = "MeiZu";

    /**
     * RPK识别Action
     */
    String ACTION_LAUNCH_APP_100 = "org.sodajs.action.LAUNCH";

    /**
     * 启动RPK的Action
     */
    String ACTION_LAUNCH_APP = "com.meizu.flyme.directservice.action.LAUNCH_APP";

}
