/*
 * One method per log level, from verbose to error, each taking a tag and a message.
 */
package com.tencent.tcr.sdk.api;

/**
 * 业务设置的日志输出，见{@link TcrSdk#setLogger(TcrLogger)}
 */
public interface TcrLogger {

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
