package com.pelnevia.baselib.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelnevia.baselib.CloudConfig;

import java.util.UUID;

public final class DeviceUtils {
    private static String deviceId;

    /**
     * The device's ANDROID_ID, read once and kept; a random id when the system has none.
     */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            String id = null;
            try {
                id = Settings.Secure.getString(CloudConfig.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceId = TextUtils.isEmpty(id) ? UUID.randomUUID().toString().replace("-", "") : id;
        }
        return deviceId;
    }

    public static String getDevId() {
        return getDeviceId();
    }

    /**
     * Screen size in pixels as "widthxheight", e.g. "1080x1920".
     */
    public static String getScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
