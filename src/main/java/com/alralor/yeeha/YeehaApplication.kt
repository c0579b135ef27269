package com.alralor.yeeha

import android.app.Application
import com.alralor.yeeha.utils.DebugUtils
import com.pelnevia.m1.sdk.g

class YeehaApplication : Application() {
    companion object
    override fun onCreate() {
        super.onCreate()
        g.d().m(DebugUtils.isDebuggable(this))
        g.d().e(this, InitCallback())
    }
}
