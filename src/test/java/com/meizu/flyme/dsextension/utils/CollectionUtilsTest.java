/*
 * Checks CollectionUtils conversions: JSON objects and arrays become nested maps and lists at
 * every level, an empty array included. stringToMap splits comma-separated key:value pairs and
 * keeps any quote marks as part of keys and values. An empty string and a null object both give
 * empty maps.
 */
package com.meizu.flyme.dsextension.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionUtilsTest {

    @Test
    public void convertsNestedJsonAndPairs() throws Exception {
        // Numbers come back as Integer, which the comparison with 1 requires.
        Map<String, Object> map = CollectionUtils.JSONToMap(new JSONObject("{a:1,b:{c:[2,{d:'e'},[]]}}"));
        assertEquals(1, map.get("a"));
        List<?> c = (List<?>) ((Map<?, ?>) map.get("b")).get("c");
        assertEquals(List.of(2, Map.of("d", "e"), List.of()), c);
        assertEquals(List.of(Map.of("x", List.of(true))), CollectionUtils.JSONToList(new JSONArray("[{x:[true]}]")));

        assertEquals(Map.of("num", "1", "\"c\"", "\"nimi\""), CollectionUtils.stringToMap("num:1,\"c\":\"nimi\""));
        assertTrue(CollectionUtils.stringToMap("").isEmpty());
        assertTrue(CollectionUtils.JSONToMap(null).isEmpty());
    }
}
