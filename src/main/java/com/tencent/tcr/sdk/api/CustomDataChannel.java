/*
 * Two-way byte channel bound to one cloud port: send hands a buffer over, close ends it, and
 * Observer reports connection, errors and incoming data tagged with that port.
 */
package com.tencent.tcr.sdk.api;

import java.nio.ByteBuffer;

/**
 * 自定义数据通道，对应云端的一个端口。通过{@link TcrSession#createCustomDataChannel(int, Observer)}创建。
 */
public interface CustomDataChannel {

    /**
     * 发送数据
     *
     * @return 是否已交给通道发送
     */
    boolean send(ByteBuffer buffer);

    void close();

    /**
     * 数据通道的回调
     */
    interface Observer {

        void onConnected(int port);

        void onError(int port, int code, String msg);

        void onMessage(int port, ByteBuffer data);
    }
}
