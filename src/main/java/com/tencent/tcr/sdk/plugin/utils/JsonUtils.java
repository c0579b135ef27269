package com.tencent.tcr.sdk.plugin.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.bean.ICheckable;

/**
 * The SDK's JSON helper.
 */
public class JsonUtils {

    public static final Gson gson = new Gson();

    /**
     * Returns null when the text does not parse. With check set, a failure is logged and an ICheckable that is
     * not valid is returned as null too.
     */
    public static <T> T fromJson(String json, Class<T> cls, boolean check) {
        T result;
        try {
            result = gson.fromJson(json, cls);
        } catch (RuntimeException e) {
            if (check) {
                LogUtils.warn("JsonUtils", "fromJson() " + cls.getSimpleName() + " e=" + e.getMessage());
            }
            return null;
        }
        if (check && result instanceof ICheckable && !((ICheckable) result).isValid()) {
            return null;
        }
        return result;
    }

    public static <T> T fromJson(JsonObject json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (RuntimeException e) {
            LogUtils.warn("JsonUtils", "fromJson() " + cls.getSimpleName() + " e=" + e.getMessage());
            return null;
        }
    }
}
