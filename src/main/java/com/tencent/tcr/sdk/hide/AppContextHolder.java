package com.tencent.tcr.sdk.hide;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The application context, set once by TcrSdk.init.
 */
public class AppContextHolder {

    @SuppressLint("StaticFieldLeak")
    public static Context context;
}
