/*
 * Reports whether the app runs with the debuggable flag set in its ApplicationInfo, and answers
 * false if reading the flag throws.
 */
package com.alralor.yeeha.utils

import android.content.Context
import android.content.pm.ApplicationInfo

class DebugUtils {
    companion object {
        fun isDebuggable(context: Context): Boolean {
            return try {
                val appInfo = context.applicationInfo
                (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } catch (e: Exception) {
                false
            }
        }
    }

}
