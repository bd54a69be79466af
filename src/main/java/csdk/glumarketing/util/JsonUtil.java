/*
 * Converts JSON text into trees of HashMap and ArrayList, and writes such trees back out through
 * the org.json wrapper. The public parsers differ only in how they treat bad input:
 * parseJsonObject throws JSONException on invalid text, while toMap and toList return null. Each
 * parser first builds an org.json object; the private toMap, toList and fromJson then recurse
 * through it and convert each value.
 */
package csdk.glumarketing.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** JSON text to nested Map/List (JSONObject.NULL becomes null, a whole number a Long) and back. */
public class JsonUtil {
    /** null or "" gives an empty map. */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return new HashMap<>();
        }
        return toMap(new JSONObject(json));
    }

    /** Null or invalid input gives null. */
    public static Map<String, Object> toMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Null, empty or invalid input gives null. */
    public static List<Object> toList(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Maps and collections nest; null becomes JSON null. */
    public static String toJson(Object value) {
        // wrap turns maps, collections and arrays into JSONObject or JSONArray and leaves strings
        // as strings.
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) {
            // Strings are quoted and escaped here because String.valueOf would print them bare;
            // toJson of a b gives the text "a b" with its quotes.
            return JSONObject.quote((String) wrapped);
        }
        return String.valueOf(wrapped);
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        // The key is kept with a null value in place of the NULL sentinel.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Whole numbers come back as Long: {"n":5} gives n=5L. Whole numbers outside the int range
        // already arrive as Long, and decimals stay Double.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }
}
