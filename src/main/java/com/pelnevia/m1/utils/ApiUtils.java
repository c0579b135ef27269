/*
 * Reads the status message, payload object and numeric code out of a response JSON, taking either
 * a long key or its one-letter short form. It also sets an activity's requested orientation and
 * Base64-encodes strings. Each reader swallows errors, including a null json, and falls back to a
 * default.
 */
package com.pelnevia.m1.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Base64;

import java.util.Objects;

import org.json.JSONObject;

public final class ApiUtils {

    public static String getMsg(JSONObject json) {
        try {
            // The long key wins, so a value under "msg" hides any "m"; a json with neither key, or
            // a null json, yields "".
            if (json.has("msg")) {
                return json.optString("msg");
            }
            if (json.has("m")) {
                return json.optString("m");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static JSONObject getData(JSONObject json) {
        try {
            // If "data" exists but holds no object, optJSONObject gives null and "d" is not
            // consulted.
            if (json.has("data")) {
                return json.optJSONObject("data");
            }
            if (json.has("d")) {
                return json.optJSONObject("d");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * -1 marks a missing code, while a present but non-numeric value comes back as 0 from optInt.
     */
    public static int getCode(JSONObject json) {
        try {
            if (json.has("code")) {
                return json.optInt("code");
            }
            if (json.has("c")) {
                return json.optInt("c");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static void setActivityOrientation(Activity activity, boolean landScape) {
        Objects.requireNonNull(activity, "setActivityOrientation activity is null");
        if (landScape) {
            // The request is only reissued when the current one differs.
            if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE != activity.getRequestedOrientation()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (Configuration.ORIENTATION_PORTRAIT != activity.getRequestedOrientation()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public static String encodeBase64(String value) {
        try {
            // Base64.DEFAULT wraps long output into lines and ends it with a newline; a null value
            // is caught and gives "".
            return Base64.encodeToString(value.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
