/*
 * Static wrappers over one private SharedPreferences file opened lazily from CloudConfig's
 * context; missing keys read as -1 for longs and as an empty string for strings.
 */
package com.pelnevia.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnevia.baselib.CloudConfig;

public class PrefUtils {
    private static SharedPreferences prefs;

    public PrefUtils() {
    }

    /**
     * commit writes synchronously, unlike the put methods, which use apply and return before the
     * disk write.
     */
    public static void clear() {
        getPrefs().edit().clear().commit();
    }

    /**
     * The caller must call commit or apply on the returned editor for changes to be saved.
     */
    public static SharedPreferences.Editor edit() {
        return getPrefs().edit();
    }

    public static long getLong(String key) {
        return getPrefs().getLong(key, -1L);
    }

    /**
     * Opened lazily on first use, so CloudConfig.init must come first.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = CloudConfig.getAppContext().getSharedPreferences("m1.pref", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }

    /**
     * Returns def only when the key is absent.
     */
    public static String getStringOrDefault(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(key, value);
        edit.apply();
    }
}
