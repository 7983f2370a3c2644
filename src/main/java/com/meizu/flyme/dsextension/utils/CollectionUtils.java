/*
 * Converts org.json trees into plain Java maps and lists, and parses a simple comma and colon
 * string into a map. JSONToMap and JSONToList call each other on every nested object or array, so
 * a tree of any depth becomes HashMaps and ArrayLists. Null input gives an immutable empty
 * collection, so callers must not add to it.
 */
package com.meizu.flyme.dsextension.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionUtils {

    public static Map<String, Object> JSONToMap(final JSONObject json) throws JSONException {

        Map<String, Object> retMap;

        // Null gives the immutable empty map, but an empty JSONObject still gets a new mutable
        // HashMap.
        if (json == null) {
            return Collections.emptyMap();
        }

        retMap = new HashMap<String, Object>();

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A JSON null is kept as the JSONObject.NULL sentinel, not as Java null; numbers,
            // strings and booleans pass through unchanged.
            Object val = json.get(key);

            if (val instanceof JSONArray) {
                val = JSONToList((JSONArray) val);
            } else if (val instanceof JSONObject) {
                val = JSONToMap((JSONObject) val);
            }
            retMap.put(key, val);
        }
        return retMap;
    }

    public static List<Object> JSONToList(final JSONArray array) throws JSONException {

        List<Object> list;
        // Unlike JSONToMap, an empty array also returns the shared immutable empty list, not a new
        // ArrayList.
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }

        list = new ArrayList<Object>();

        for (int i = 0; i < array.length(); i++) {
            Object val = array.get(i);

            if (val instanceof JSONArray) {
                val = JSONToList((JSONArray) val);
            } else if (val instanceof JSONObject) {
                val = JSONToMap((JSONObject) val);
            }
            list.add(val);
        }
        return list;
    }


    // 字符串转map,示例：num:1,"c":"nimi"
    public static Map<String, Object> stringToMap(String str) {
        if (TextUtils.isEmpty(str)) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        // An entry without a colon stores its key with an empty value; quotes are kept, so
        // "c":"nimi" stores the key "c" with its quotes.
        String[] entries = str.split(",");
        // Values always stay strings and nothing is trimmed, so "num:1, b:2" maps "num" to "1" and
        // " b", with its leading space, to "2".
        for (String entry : entries) {
            String[] kv = entry.split(":", 2);
            // Only the first colon splits, so a:b:c stores a mapped to b:c; repeated keys keep the
            // last value.
            map.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return map;
    }
}
