/*
 * Maps each connectivity broadcast to one listener call: connected when an active network exists
 * and is connected, otherwise disconnected.
 */
package com.pelnevia.m1.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns connectivity broadcasts into connected (with whether it is Wi-Fi) or disconnected.
 */
public class NetworkReceiver extends BroadcastReceiver {
    private final NetworkListener listener;

    public NetworkReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // Any type other than Wi-Fi, such as mobile data, reports false.
            listener.onNetworkConnected(info.getType() == ConnectivityManager.TYPE_WIFI);
        } else {
            listener.onNetworkDisconnected();
        }
    }

    public interface NetworkListener {
        void onNetworkConnected(boolean isWifi);

        void onNetworkDisconnected();
    }
}
