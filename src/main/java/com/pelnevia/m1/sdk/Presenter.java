/*
 * Session contract that GamePresenter drives: it adds surface binding, error and event reporting,
 * network reconnect and teardown to DataProcessor.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.DataProcessor;

public abstract class Presenter implements DataProcessor {
    public abstract void attachSurface(XYSurfaceView xySurfaceView);

    public abstract void onError(int code, String error);

    public abstract void onEvent(int code, String msg);

    public abstract void destroy(String reason);

    public abstract void onNetworkConnected(String from);
}
