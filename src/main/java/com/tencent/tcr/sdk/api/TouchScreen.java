package com.tencent.tcr.sdk.api;

/**
 * 触屏输入
 */
public interface TouchScreen {

    /**
     * @param eventType 0按下，1移动，2抬起
     * @param fingerId  手指id
     * @param width     本地视图宽
     * @param height    本地视图高
     */
    void touch(float x, float y, int eventType, int fingerId, int width, int height, long timestamp);
}
