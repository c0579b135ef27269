package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;

/**
 * 控制手柄相关接口
 */
public interface Gamepad {
    /**
     * 手柄相关检测
     */
    enum KeyType {
        /**
         * Each constant overrides toString, so toString() gives tokens like "axisleft" while
         * name() still gives "LS".
         */
        LS {
            @NonNull
            @Override
            public String toString() {
                return "axisleft";
            }
        },
        RS {
            @NonNull
            @Override
            public String toString() {
                return "axisright";
            }
        },
        /**
         * LT and RT are the values meant for onGamepadTrigger; LS and RS are the ones meant for
         * onGamepadStick.
         */
        LT {
            @NonNull
            @Override
            public String toString() {
                return "lt";
            }
        },
        RT {
            @NonNull
            @Override
            public String toString() {
                return "rt";
            }
        },
    }

    /**
     * 连接对应游戏手柄
     */
    void connectGamepad();

    /**
     * 断开对应游戏手柄
     */
    void disconnectGamepad();

    /**
     * 发送键盘
     *
     * @param key    键盘
     * @param action 动作
     */
    void onGamepadKey(int key, boolean action);

    /**
     * 手柄摇杆输入
     *
     * @param keyType 手柄类型
     * @param x       X轴坐标
     * @param y       Y轴坐标
     */
    void onGamepadStick(KeyType keyType, int x, int y);

    /**
     * 手柄（LT,RT）输入
     *
     * @param keyType 手柄类型
     * @param value   x值
     * @param state   按键状态
     */
    void onGamepadTrigger(KeyType keyType, int value, boolean state);
}
