/*
 * On process start, sets player SDK debug mode from the app's debuggable flag, then initialises
 * the SDK.
 */
package com.alralor.yeeha

import android.app.Application
import com.alralor.yeeha.utils.DebugUtils
import com.pelnevia.m1.sdk.PlaySdk

class YeehaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PlaySdk.getInstance().setDebugMode(DebugUtils.isDebuggable(this))
        PlaySdk.getInstance().init(this, InitCallback())
    }
}
