/*
 * Maps the single-letter system property log.tag.tcr.log-level to an android.util.Log priority.
 */
package com.tencent.tcr.sdk.hide;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.component.utils.SystemPropertyUtils;

/**
 * Description: log level parser
 */
public class LogLevelParser {

    /**
     * converter to android SystemProperties log config
     *
     * @return android Log level
     */
    public static int getLogLevel() {
        final String logLevel = SystemPropertyUtils.get("log.tag.tcr.log-level", null);
        if (TextUtils.equals(logLevel, "V")) {
            return Log.VERBOSE;
        } else if (TextUtils.equals(logLevel, "D")) {
            return Log.DEBUG;
        } else if (TextUtils.equals(logLevel, "I")) {
            return Log.INFO;
        } else if (TextUtils.equals(logLevel, "W")) {
            return Log.WARN;
        } else if (TextUtils.equals(logLevel, "E")) {
            return Log.ERROR;
        }
        // Matching is exact and case-sensitive, so an absent property, a lowercase d or any other
        // value all give INFO.
        return Log.INFO;
    }
}
