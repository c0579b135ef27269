/*
 * Null-tolerant JSON field readers, a string-to-int parse with a fallback, and a one-entry token
 * header map.
 */
package com.pelnevia.m1.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SafeJsonUtils {

    public static String getString(JSONObject object, String key) {
        try {
            if (object.has(key)) {
                return object.optString(key);
            }
        } catch (Exception e) {
            // ignore
        }
        // A missing key and a null object both land here, so "" can't be told apart from a stored
        // empty string; getInt likewise returns 0.
        return "";
    }

    public static int getInt(JSONObject object, String key) {
        try {
            if (object.has(key)) {
                return object.optInt(key);
            }
        } catch (Exception e) {
            // ignore
        }
        return 0;
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // A null value also throws NumberFormatException, so "12a" and null both return
            // defaultValue.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static Map<String, String> buildTokenHeader(String authToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", authToken);
        return headers;
    }
}
