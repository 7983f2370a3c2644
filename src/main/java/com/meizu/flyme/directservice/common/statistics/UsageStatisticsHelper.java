/*
 * Sends usage events for app removal, manage-space display, data clearing, shortcut creation and
 * platform exceptions, each built from a string map keyed by property_* names. Most go through
 * MzUsageStatsHelper.onEvent, while platform exceptions go through MzPlatformStatisticsManager
 * with a StatisticsPropertyMap instead. Callers share one lazily created instance.
 */
package com.meizu.flyme.directservice.common.statistics;

import java.util.HashMap;
import java.util.Map;

public class UsageStatisticsHelper {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static UsageStatisticsHelper sInstance;

    public static UsageStatisticsHelper getInstance() {
        if (sInstance == null) {
            synchronized (UsageStatisticsHelper.class) {
                if (sInstance == null) {
                    sInstance = new UsageStatisticsHelper();
                }
            }
        }
        return sInstance;
    }

    public void recordRemoveApp(String appName) {
        Map<String, String> param = new HashMap<>();
        param.put("property_target", appName);

        StatisticsPropertyMap propertyMap = new StatisticsPropertyMap();
        propertyMap.setMap(param);

        // Passes the plain map taken back out of StatisticsPropertyMap, not the wrapper object.
        MzUsageStatsHelper.onEvent("action_remove_rpk", propertyMap.getMap());
    }

    public void recordShowManageSpace() {
        // Sent with a null property map, so only the event name is recorded.
        MzUsageStatsHelper.onEvent("action_show_manager_space", null);
    }

    public void recordClearData() {
        MzUsageStatsHelper.onEvent("action_clear_data", null);
    }

    public void recordCreateShortCut(String appName) {
        Map<String, String> param = new HashMap<>();
        param.put("property_target", appName);
        param.put("property_source", "short_cut_source_manage_space");

        // Passes the raw map directly; the source property is fixed to the manage-space shortcut
        // source.
        MzUsageStatsHelper.onEvent("action_create_short_cut", param);
    }

    public void recordPlatformException(String appName, int appVersionCode, Exception ex) {
        // Records only the exception's fully qualified class name, e.g.
        // "java.lang.NullPointerException"; ex must be non-null.
        recordPlatformException(appName, appVersionCode, ex.getClass().getName());
    }

    public void recordPlatformException(String appName, int appVersionCode, String exceptionType) {
        Map<String, String> param = new HashMap<>();
        param.put("property_target", appName);
        // Version code is stored as its decimal string, e.g. 12 becomes "12".
        param.put("property_target_version", String.valueOf(appVersionCode));
        param.put("property_exception_type", exceptionType);

        StatisticsPropertyMap propertyMap = new StatisticsPropertyMap();
        propertyMap.setMap(param);

        // Unlike the other events, this one goes through MzPlatformStatisticsManager and receives
        // the wrapper object.
        MzPlatformStatisticsManager.getInstance().onEvent("action_rpk_exception", propertyMap);
    }


}
