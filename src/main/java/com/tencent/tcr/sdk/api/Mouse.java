/*
 * Declares the mouse input contract: relative and absolute movement, wheel scrolling, button press
 * and release, and cursor style selection. Each KeyType and CursorStyle constant overrides
 * toString to return a fixed lowercase identifier, so code that turns a constant into text gets
 * that identifier rather than the enum name.
 */
package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;

/**
 * 控制鼠标相关接口
 */
public interface Mouse {
    /**
     * 鼠标相关操作
     */
    enum KeyType {
        /**
         * The identifier comes from toString, not name(), so renaming a constant keeps its string,
         * while editing the returned literal changes the text every caller of toString receives.
         */
        LEFT {
            @NonNull
            @Override
            public String toString() {
                return "mouseleft";
            }
        },
        RIGHT {
            @NonNull
            @Override
            public String toString() {
                return "mouseright";
            }
        },
        MIDDLE {
            @NonNull
            @Override
            public String toString() {
                return "mousemiddle";
            }
        },
        FORWARD {
            @NonNull
            @Override
            public String toString() {
                return "mouseforward";
            }
        },
        BACKWARD {
            @NonNull
            @Override
            public String toString() {
                return "mousebackward";
            }
        },
    }

    /**
     * 鼠标形状
     */
    enum CursorStyle {
        /**
         * NORMAL maps to "standard" rather than to its own name, so the constant and its string
         * differ.
         */
        NORMAL {
            @NonNull
            @Override
            public String toString() {
                return "standard";
            }
        },
        HUGE {
            @NonNull
            @Override
            public String toString() {
                return "default_huge";
            }
        },
    }

    /**
     * 移动鼠标
     *
     * @param deltaX x增量
     * @param deltaY y增量
     */
    void onMouseDeltaMove(int deltaX, int deltaY);

    /**
     * 鼠标移动到
     *
     * @param x 屏幕坐标x
     * @param y 屏幕坐标y
     */
    void onMouseMoveTo(int x, int y);

    /**
     * 鼠标滚轮操作
     *
     * @param scroll 滚轮增量
     */
    void onMouseScroll(float scroll);

    /**
     * 鼠标按键操作
     *
     * @param keyType 按键
     * @param action  动作
     */
    void onMouseKey(KeyType keyType, boolean action);

    /**
     * 设置鼠标指针样式
     *
     * @param style 样式
     */
    void setMouseCursorStyle(@NonNull CursorStyle style);
}
