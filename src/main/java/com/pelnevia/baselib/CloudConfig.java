/*
 * Holds the app Context for the library and the parent view's edges and size in static fields;
 * init must run before getAppContext, which throws otherwise, and init also points FileLogger at
 * app storage.
 */
package com.pelnevia.baselib;

import android.content.Context;

import com.pelnevia.baselib.utils.FileLogger;
import com.pelnevia.baselib.utils.LogUtils;

public class CloudConfig {
    public static int parentRight;
    public static int parentWidth;
    public static int parentHeight;
    public static int parentLeft;
    public static int parentTop;

    private static Context appContext;
    public static int parentBottom;

    public CloudConfig() {
    }

    public static Context getAppContext() {
        synchronized(CloudConfig.class) {
            if (appContext == null) {
                throw new NullPointerException("CloudConfig not init");
            }

            return appContext;
        }
    }

    public static void init(Context context) {
        appContext = context;

        // If getExternalFilesDir returns null, the resulting exception is caught, logDir stays
        // empty and FileLogger writes nothing.
        try {
            FileLogger.setLogDir(context.getExternalFilesDir("").getAbsolutePath());
            FileLogger.deleteExpiredLogs();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void setParentViewSize(int left,int top,int right,int bottom){
        parentLeft = left;
        parentTop = top;
        parentRight =right;
        parentBottom = bottom;
        // Example: left 100 and right 1180 give width 1080; at LogUtils' default WARN level the
        // debug line below is dropped.
        parentWidth = right - left;
        parentHeight = bottom - top;
        LogUtils.debug("setParentViewSize:"+left+";"+ top+";"+ right+";"+bottom);
    }
}
