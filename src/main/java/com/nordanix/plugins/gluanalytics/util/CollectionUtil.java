/*
 * Builds maps of optional values and writes maps out as JSON. The put helpers skip null values,
 * and for strings also empty ones. writeSanitizedMap walks nested maps and collections through one
 * shared JSONStringer. Creating, cloning, testing for emptiness and parsing maps are handed to
 * Common and JsonUtil of csdk.glumarketing.
 */
package com.nordanix.plugins.gluanalytics.util;

import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.JsonUtil;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class CollectionUtil {
	public static boolean isEmpty(Map<String, ?> map) {
		return Common.isEmpty(map);
	}

	public static <K, V> Map<K, V> createMap() {
		return Common.createMap();
	}

	/** Keys and values alternate: createMap("a", 1, "b", 2). */
	public static Map<String, Object> createMap(Object... kv) {
		Map<String, Object> map = createMap();
		// Steps through the arguments in pairs. An odd count makes the last kv[i + 1] read past
		// the end and throw ArrayIndexOutOfBoundsException, and a key that is not a String throws
		// ClassCastException.
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
		return Common.shallowClone(map);
	}

	public static void putAll(Map<String, Object> map, Map<String, ?> values) {
		if (values != null) {
			map.putAll(values);
		}
	}

	public static void putIfNotEmpty(Map<String, ? super String> map, String key, String value) {
		// Empty strings are skipped as well as null, so "" never lands in the map.
		if (value != null && value.length() > 0) {
			map.put(key, value);
		}
	}

	public static void putIfNotNull(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	public static void putIfNotEmpty(JSONStringer json, String key, String value) throws JSONException {
		if (value != null && value.length() > 0) {
			json.key(key).value(value);
		}
	}

	public static void putIfNotNull(JSONStringer json, String key, Object value) throws JSONException {
		if (value != null) {
			json.key(key).value(value);
		}
	}

	/** Writes the map as a JSON object; maps and collections nest, other non-JSON values become strings. */
	public static void writeSanitizedMap(JSONStringer json, Map<String, ?> map) throws JSONException {
		json.object();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			json.key(entry.getKey());
			writeSanitizedValue(json, entry.getValue());
		}
		json.endObject();
	}

	/**
	 * Recurses with writeSanitizedMap for maps and with itself for collection items. The cast is
	 * unchecked, so a nested map whose keys are not Strings throws ClassCastException only when
	 * writeSanitizedMap reads those keys.
	 */
	@SuppressWarnings("unchecked")
	private static void writeSanitizedValue(JSONStringer json, Object value) throws JSONException {
		if (value instanceof Map) {
			writeSanitizedMap(json, (Map<String, ?>) value);
		} else if (value instanceof Collection) {
			json.array();
			for (Object item : (Collection<?>) value) {
				writeSanitizedValue(json, item);
			}
			json.endArray();
		} else if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
			json.value(value);
		} else {
			json.value(value.toString());
		}
	}

	public static Map<String, Object> parseJsonObject(String json) throws JSONException {
		return JsonUtil.parseJsonObject(json);
	}
}
