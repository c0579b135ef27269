package com.tencent.tcr.sdk.api;

/**
 * 键盘输入
 */
public interface Keyboard {

    /**
     * @param keyCode Windows虚拟键码
     * @param down    是否按下
     */
    void onKeyboard(int keyCode, boolean down);

    /**
     * @param keyCode Windows虚拟键码
     * @param down    是否按下
     * @param isLeft  Shift/Ctrl/Alt是否为左侧按键
     */
    void onKeyboard(int keyCode, boolean down, boolean isLeft);

    void resetKeyboardCapsLock();

    void resetKeyboard();

    /**
     * 查询云端大小写锁定状态
     */
    void checkKeyboardCapsLock(AsyncCallback<String> callback);
}
