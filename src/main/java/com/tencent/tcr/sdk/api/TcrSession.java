package com.tencent.tcr.sdk.api;

import android.annotation.TargetApi;
import android.opengl.EGLContext;
import android.os.Build;

import androidx.annotation.NonNull;

import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

/**
 * TcrSession是云端连接会话窗口, 对应服务端一个app实例。可通过调用{@link TcrSdk#createTcrSession(TcrSessionConfig)} 创建。
 */
public interface TcrSession {

    /**
     * Session事件
     */
    enum Event {
        /**
         * 初始化完成事件
         */
        STATE_INITED,
        /**
         * 连接成功事件
         */
        STATE_CONNECTED,
        /**
         * 重连事件
         */
        STATE_RECONNECTING,
        /**
         * 断开连接事件
         */
        STATE_CLOSED,
        /**
         * 统计信息事件
         */
        CLIENT_STATS,
        /**
         * 空闲（无输入）事件
         */
        CLIENT_IDLE,
        /**
         * 本次会话，游戏发生低帧率事件
         */
        CLIENT_LOW_FPS,
        /**
         * 云端游戏启动完成事件
         */
        GAME_START_COMPLETE,
        /**
         * 存档加载状态
         */
        ARCHIVE_LOAD_STATUS,
        /**
         * 存档保存状态
         */
        ARCHIVE_SAVE_STATUS,
        /**
         * 当前鼠标/虚拟手柄的输入状态的回调
         */
        INPUT_STATUS_CHANGED,
        /**
         * 桌面信息
         */
        REMOTE_DESKTOP_INFO,
        /**
         * 应用的屏幕方向发生变化
         */
        SCREEN_CONFIG_CHANGE,
        /**
         * 视频编码相关参数变化（分辨率、Bitrate等）
         */
        VIDEO_STREAM_CONFIG_CHANGED,
        /**
         * 鼠标/菜单手柄的形状图片
         */
        CURSOR_IMAGE_INFO,
        /**
         * 鼠标/菜单手柄的位置
         */
        CURSOR_STATE_CHANGE,
        /**
         * 多人模式麦位信息
         */
        MULTI_USER_SEAT_INFO,
        /**
         * 多人模式，申请麦位
         */
        MULTI_USER_ROLE_APPLY,
        /**
         * 输入状态发生改变
         */
        INPUT_STATE_CHANGE,

        /**
         * 开启自动登录事件
         */
        START_AUTO_LOGIN,
    }

    /**
     * Session事件回调
     */
    interface Observer {
        /**
         * 事件
         *
         * @param event 事件类型。
         * @param info  事件对应的附加信息
         */
        void onEvent(Event event, Object info);
    }

    /**
     * 获取鼠标对象
     *
     * @return 成功返回Mouse实例，失败返回null
     */
    Mouse getMouse();

    /**
     * 拷贝文本到云端剪切板
     *
     * @param text 文本内容
     */
    void pasteText(String text);

    /**
     * 获取虚拟手柄对象
     *
     * @return 成功返回Gamepad实例，失败返回null
     */
    Gamepad getGamepad();

    /**
     * 重启会话会启动的应用
     */
    void restartCloudApp();

    /**
     * 获取物理键盘对象
     *
     * @return 成功返回Keyboard实例，失败返回null
     */
    Keyboard getKeyboard();

    /**
     * 获取触屏对象
     *
     * @return 成功返回TouchScreen实例，失败返回null
     */
    TouchScreen getTouchScreen();

    /**
     * 创建用来发送自定义二进制数据的数据通道。
     *
     * @param mode     自定义数据通道模式
     * @param observer 接收数据的回调
     * @return 成功返回{@link CustomDataChannel}实例，否则返回null
     */
    CustomDataChannel createCustomDataChannel(int mode, @NonNull CustomDataChannel.Observer observer);

    /**
     * 启动会话
     *
     * @param url 启动参数
     * @return 启动成功返回true，否则返回false
     */
    boolean start(@NonNull String url);

    /**
     * 释放会话
     */
    void release();

    /**
     * 设置渲染视图
     *
     * @param renderView 渲染视图
     */
    void setRenderView(TcrRenderView renderView);


    /**
     * 设置远端视频画面期望返回的参数
     *
     * @param width  视频宽度
     * @param height 视频高度
     * @param fps    视频帧率
     * @param callback 设置结果回调
     */
    void setRemoteVideoProfile(int width, int height, int fps, AsyncCallback<String> callback);

    /**
     * 设置本地视频推流的参数
     *
     * @param width         视频宽度
     * @param height        视频高度
     * @param fps           视频帧率
     * @param minBitrate    视频期望的最小码率
     * @param maxBitrate    视频期望的最大码率
     * @param internal      设置内部参数
     */
    void setLocalVideoProfile(int width, int height, int fps, int minBitrate, int maxBitrate, boolean internal);

    /**
     * 设置桌面分辨率
     *
     * @param width 分辨率宽度
     * @param height 分辨率高度
     */
    void setRemoteDesktopResolution(int width, int height);

    /**
     * 禁止云端的输入
     *
     * @param disable 是否禁止
     */
    void setDisableCloudInput(boolean disable);

    /**
     * 设置远端音频播放增益
     *
     * @param volume 音量
     */
    void setRemoteAudioPlayProfile(float volume);

    /**
     * 设置是否开启本地音频数据推送
     *
     * @param enable 是否开启
     */
    void setEnableLocalAudio(boolean enable);

    /**
     * 设置是否开启本地视频
     *
     * @param enable true开启，false关闭
     */
    void setEnableLocalVideo(boolean enable);

    /**
     * 暂停串流
     */
    void pauseStreaming();

    /**
     * 恢复串流
     */
    void resumeStreaming();

    /**
     * 设置视频显示画面回调
     *
     * @param videoSink 回调对象
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void setVideoSink(VideoSink videoSink);

    /**
     * 获取TCR设置的EGLContext
     *
     * @return EGLContext
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    EGLContext getEGLContext();

    /**
     * 同步房间信息
     */
    void syncRoomInfo();

    /**
     * 修改麦位
     *
     * @param userId   用户ID
     * @param role     麦位角色
     * @param position 位置
     * @param callback 结果回调
     */
    void changeSeat(String userId, MultiUser.Role role, int position, AsyncCallback<Void> callback);

    /**
     * 申请修改麦位
     *
     * @param userId   用户ID
     * @param role     麦位角色
     * @param position 位置
     * @param callback 结果回调
     */
    void requestChangeSeat(String userId, MultiUser.Role role, int position, AsyncCallback<Void> callback);

    /**
     * 设置静音
     *
     * @param userId   用户ID
     * @param isMute   静音状态
     * @param callback 结果回调
     */
    void setMicMute(String userId, int isMute, AsyncCallback<Void> callback);
}
