package com.tencent.tcr.sdk.plugin.impl;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.tencent.tcr.sdk.plugin.network.RedirectStringRequest;
import com.tencent.tcr.sdk.plugin.utils.EncodingUtils;

/**
 * 支持body的请求
 */
public class BodyRequest extends RedirectStringRequest {

    public final String body;

    /**
     * 构造方法
     *
     * @param url           请求url
     * @param body          body的string内容
     * @param listener      正常请求回调
     * @param errorListener 异常回调
     */
    public BodyRequest(TcrSessionImpl session, RequestQueue queue, int method, String url,
                Response.Listener<String> listener, Response.ErrorListener errorListener, String body) {
        super(queue, method, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        // Encodes the body with EncodingUtils.CHARSET on every call. A null body throws
        // NullPointerException here, so callers must pass a non-null string.
        return body.getBytes(EncodingUtils.CHARSET);
    }

}
