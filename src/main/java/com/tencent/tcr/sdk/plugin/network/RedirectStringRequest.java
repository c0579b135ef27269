package com.tencent.tcr.sdk.plugin.network;

import androidx.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.component.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * 用来重定向URL，即一次若干次的302跳
 */
public class RedirectStringRequest extends StringRequest {

    /**
     * RedirectStringRequest构造方法
     *
     * @param queue 请求队列
     * @param method 方法
     * @param url 地址
     * @param listener 成功监听器
     * @param errorListener 失败监听器
     */
    public RedirectStringRequest(@NonNull RequestQueue queue, int method, String url,
                                 Response.Listener<String> listener, @NonNull Response.ErrorListener errorListener) {
        // Volley reports a 302 through the error path, so redirects are caught here. The caller's
        // error listener only hears errors that were not turned into a new request.
        super(method, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                if (!followRedirect(queue, method, error.networkResponse, url, listener, errorListener)) {
                    errorListener.onErrorResponse(error);
                }
            }
        });

        // Each hop, including ones made by followRedirect, is built through this constructor, so
        // no response in the chain is cached.
        setShouldCache(false);
    }

    /**
     * Returns true only when a follow-up request was queued. That happens on status 302 with a
     * header named "Location" in any case. The new request keeps the same method and listeners, and
     * it redirects again in the same way.
     */
    public static boolean followRedirect(RequestQueue queue, int httpMethod, NetworkResponse networkResponse,
                                         String oldUrl, Response.Listener listener, Response.ErrorListener errorListener) {
        boolean resultRedirect = false;
        if (networkResponse != null) {
            if (networkResponse.statusCode == 302) {
                Map<String, String> headers = networkResponse.headers;
                if (headers != null) {
                    Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> header = iterator.next();
                        String headerName = header.getKey();
                        // Only the first matching header is followed; any later ones are ignored.
                        if (headerName.equalsIgnoreCase("Location")) {
                            String headerValue = header.getValue();
                            try {
                                headerValue = new URL(new URL(oldUrl), headerValue).toString();
                            } catch (MalformedURLException e) {
                                // left as it is; the new request reports the bad URL
                            }
                            LogUtils.info("RedirectStringRequest",
                                    String.format(Locale.ENGLISH,
                                            "redirect to:%s old url:%s ", headerValue, oldUrl));
                            // A relative Location value is resolved against the old URL.
                            queue.add(new RedirectStringRequest(queue, httpMethod,
                                    headerValue, listener, errorListener));
                            resultRedirect = true;
                            break;
                        } else {
                            continue;
                        }
                    }
                }
            }
        }
        return resultRedirect;
    }
}
