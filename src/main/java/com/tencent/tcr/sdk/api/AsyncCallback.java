package com.tencent.tcr.sdk.api;

/**
 * 异步调用的结果回调
 *
 * @param <T> 成功时的结果类型
 */
public interface AsyncCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String msg);
}
