/*
 * Writes single int and boolean values into a SharedPreferences instance shared through
 * PrefsHolder.INSTANCE. prefs must be assigned before use; until then every put only logs a
 * warning and drops the value.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.content.SharedPreferences;

import com.tencent.component.utils.Logger;

/**
 * 状态存储
 */
public class PrefsStore {
    public SharedPreferences prefs;

    public void putInt(String k, int v) {
        if (prefs == null) {
            Logger.warn("SharedPreferencesManager", "put() mPref=null k:" + k + " v:" + v);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(k, v);
        // apply() updates memory at once and writes to disk in the background, so a write failure
        // is not reported here.
        editor.apply();
    }

    public void putBoolean(String k, boolean v) {
        if (prefs == null) {
            Logger.warn("SharedPreferencesManager", "put() mPref=null k:" + k + " v:" + v);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(k, v);
        editor.apply();
    }

    public static class PrefsHolder {
        public static final PrefsStore INSTANCE = new PrefsStore();
    }
}
