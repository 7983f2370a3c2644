/*
 * Forwards calls to an SDK implementation object, held only as Object, by invoking the method of
 * the same purpose on it through ReflectHelper.invoke, with the method name from Constants and an
 * explicit array of parameter types. Every method catches any Exception and prints its stack
 * trace, so no failure reaches the caller. Getters then return null, false or 0. The wrapped
 * instance is the only state.
 */
package com.meizu.statsapp.v3;

import com.meizu.statsapp.v3.utils.reflect.ReflectHelper;

import java.util.Map;

class SDKInstanceReflector {
    private static final String TAG = SDKInstanceReflector.class.getSimpleName();
    /**
     * The target of every reflective call. It is set once by the constructor and not checked for
     * null here.
     */
    private Object sdkInstanceImpl;


    public SDKInstanceReflector(Object instanceImpl) {
        this.sdkInstanceImpl = instanceImpl;
    }

    /**
     * The Class array names the declared parameter types separately from the values. A null label
     * or attribute map therefore still has a type, and the two arrays must stay in the same order.
     */
    public void onEvent(String eventId, String label, Map attributes) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onEvent, new Class[]{String.class, String.class, Map.class}, new Object[]{eventId, label, attributes});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onEventRealtime(String eventId, String label, Map attributes) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onEventRealtime, new Class[]{String.class, String.class, Map.class}, new Object[]{eventId, label, attributes});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Lib variants add a fourth String parameter, lib, after the attributes in both arrays.
     */
    public void onEventLib(String eventId, String label, Map attributes, String lib) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onEventLib, new Class[]{String.class, String.class, Map.class, String.class}, new Object[]{eventId, label, attributes, lib});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onEventRealtimeLib(String eventId, String label, Map attributes, String lib) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onEventRealtimeLib, new Class[]{String.class, String.class, Map.class, String.class}, new Object[]{eventId, label, attributes, lib});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onLog(String logName, Map attributes) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onLog, new Class[]{String.class, Map.class}, new Object[]{logName, attributes});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLogRealtime(String logName, Map attributes) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onLogRealtime, new Class[]{String.class, Map.class}, new Object[]{logName, attributes});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The long arguments are boxed to Long in the Object array, while the type array names
     * primitive long. The call therefore targets a method taking (long, long, long).
     */
    public void onBackgroundUse(long startTime, long endTime, long duration) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onBackgroundUse, new Class[]{long.class, long.class, long.class}, new Object[]{startTime, endTime, duration});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPageStart(String pageName) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onPageStart, new Class[]{String.class}, new Object[]{pageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPageStop(String pageName) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onPageStop, new Class[]{String.class}, new Object[]{pageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Package-private, unlike the event methods. The empty arrays select a method that takes no
     * arguments.
     */
    void onForeground() {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onForeground, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onBackground() {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_onBackground, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void setSource(String source) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_setSource, new Class[]{String.class}, new Object[]{source});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the target's result as a string. Both a null result and any failure give null.
     */
    public String getSource() {
        Object result = null;
        try {
            result = ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_getSource, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != null ? result.toString() : null;
    }

    public void setActive(boolean active) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_setActive, new Class[]{boolean.class}, new Object[]{active});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDebug(boolean debug) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_setDebug, new Class[]{boolean.class}, new Object[]{debug});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isActive() {
        Object result = null;
        try {
            result = ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_isActive, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast is outside the try, so the target must return a Boolean. A null result or a
        // failed call gives false.
        return result != null ? ((Boolean) result).booleanValue() : false;
    }

    public boolean isDebug() {
        Object result = null;
        try {
            result = ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_isDebug, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != null ? ((Boolean) result).booleanValue() : false;
    }

    /**
     * The attribute map is not sent as an event. It goes to addSubjectPropertyMap under the fixed
     * subject key event_attrib.
     */
    public void setAttributes(Map attributes) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_addSubjectPropertyMap, new Class[]{String.class, Map.class}, new Object[]{Constants.EVENT_ATTRIB_SUBJECT_KEY, attributes});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBulkLimit(int minCount) {
        try {
            ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_setBulkLimit, new Class[]{int.class}, new Object[]{minCount});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSessionId() {
        Object result = null;
        try {
            result = ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_getSessionId, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != null ? result.toString() : null;
    }

    public String getUMID() {
        Object result = null;
        try {
            result = ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_getUMID, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != null ? result.toString() : null;
    }


    public String getFlymeUID() {
        Object result = null;
        try {
            result = ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_getFLYMEUID, new Class[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != null ? result.toString() : null;
    }

    /**
     * The result is parsed from its string form, so a Long, an Integer or a numeric String all
     * work. For example, 1500L becomes "1500" and then 1500.
     */
    public long getPageDuration(String pageName) {
        Object result = null;
        long ret = 0;
        try {
            result = ReflectHelper.invoke(sdkInstanceImpl, Constants.Method_getPageDuration, new Class[]{String.class}, new Object[]{pageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A null result or unparseable text such as "abc" gives 0, because the second catch
            // swallows the NumberFormatException.
            ret = result != null ? Long.parseLong(result.toString()) : 0;
        }catch (Exception e){
        }
        return ret;
    }


}
