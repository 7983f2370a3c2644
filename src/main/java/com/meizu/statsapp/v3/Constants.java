/*
 * Holds the string names used by the reflective bridge: keys for an SDK instance service, the
 * method names called by reflection on the SDK implementation object, and the subject key for
 * event attributes. Each method value is looked up by its exact text, so changing one changes
 * which target method is called.
 */
package com.meizu.statsapp.v3;

final class Constants {

    public static final String SDK_INSTANCE_SERVICE_KEY_INITCONFIG= "initconfig";
    public static final String SDK_INSTANCE_SERVICE_KEY_PKGKEY = "pkgKey";
    public static final String SDK_INSTANCE_SERVICE_KEY_PKGTYPE = "pkgType";

    /**
     * SDKInstanceReflector passes these values to ReflectHelper.invoke. A name that does not match
     * a target method only causes a printed stack trace and a fallback result.
     */
    public static final String Method_onForeground = "onForeground";
    public static final String Method_onBackground = "onBackground";
    public static final String Method_onEvent= "onEvent";
    public static final String Method_onEventRealtime= "onEventRealtime";
    public static final String Method_onEventLib = "onEventLib";
    public static final String Method_onEventRealtimeLib = "onEventRealtimeLib";
    public static final String Method_onLog = "onLog";
    public static final String Method_onLogRealtime = "onLogRealtime";
    public static final String Method_onBackgroundUse = "onBackgroundUse";
    public static final String Method_onPageStart = "onPageStart";
    public static final String Method_onPageStop= "onPageStop";
    public static final String Method_setSource= "setSource";
    public static final String Method_getSource = "getSource";
    public static final String Method_setActive = "setActive";
    public static final String Method_isActive = "isActive";
    public static final String Method_setDebug = "setDebug";
    public static final String Method_isDebug = "isDebug";
    public static final String Method_addSubjectPropertyMap = "addSubjectPropertyMap";
    public static final String Method_setBulkLimit = "setBulkLimit";
    public static final String Method_getUMID = "getUMID";
    /**
     * The looked-up name is the value "getFlymeUID", not the spelling of the constant.
     */
    public static final String Method_getFLYMEUID = "getFlymeUID";
    public static final String Method_getSessionId = "getSessionId";
    public static final String Method_getPageDuration = "getPageDuration";

    /**
     * setAttributes passes this as the first argument to addSubjectPropertyMap.
     */
    public static final String EVENT_ATTRIB_SUBJECT_KEY = "event_attrib";

}
