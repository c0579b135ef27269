/*
 * Device helpers: a per-install identifier kept in shared preferences, a permission check that
 * works across Android versions, and total RAM in whole gigabytes.
 */
package com.tencent.tcr.sdk.hide.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.UUID;

public class SystemUtil {

    /**
     * 获取设备号
     */
    @NonNull
    public static String getDeviceId(@NonNull Context context) {
        // The id lives in the private "tcr.pref" file. The first call finds the empty default,
        // creates a random UUID and stores it with apply, which writes in the background. Later
        // calls then return the same value until the app's data is cleared.
        SharedPreferences sp = context.getSharedPreferences("tcr.pref", Context.MODE_PRIVATE);
        String id = sp.getString("tcr_sdk_device_id", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor edt = sp.edit();
            edt.putString("tcr_sdk_device_id", id);
            edt.apply();
        }
        return id;
    }

    public static boolean hasPermission(Context context, @NonNull String permission) {
        if (context == null) {
            return false;
        }
        //6.0后,通过Context的checkSelfPermission接口判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // checkSelfPermission is looked up by reflection on Context, and any failure in
                // the lookup or the call counts as not granted.
                Class<?> contextClass = Class.forName("android.content.Context");
                Method checkSelfPermissionM = contextClass.getMethod(
                        "checkSelfPermission", String.class);
                Object result = checkSelfPermissionM.invoke(context, permission);
                // Only an Integer equal to PERMISSION_GRANTED passes, and control then falls
                // through to the final return true.
                if (!(result instanceof Integer) || (Integer) result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } catch (Throwable t) {
                LogUtils.error("SystemUtil", "checkSelfPermission() e:" + t.getMessage());
                return false;
            }
        } else {
            //6.0前通过checkPermission判断
            int check = context.getPackageManager().checkPermission(permission, context.getPackageName());
            return check == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * 获取系统内存大小，单位为 GB
     */
    public static int getTotalMemoryGb(@NonNull Context context) {
        int totalMemory = 1;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(mi);
            // Integer division truncates. For example, 8,200,000,000 bytes divided by
            // 1,073,741,824 is about 7.6, which gives 7, and anything under 1 GiB gives 0. The
            // starting value of 1 is kept only when no ActivityManager is returned.
            totalMemory = (int) (mi.totalMem / (1024 * 1024 * 1024));
        }
        return totalMemory;
    }
}
