package com.tencent.tcr.sdk.hide;

import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.RemoteDesktopInfo;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

import java.nio.ByteBuffer;

/**
 * Description: 用于进程内的接口类，请勿外泄
 */
public interface TcrSessionInternal extends TcrSession {

    /**
     * Observer is the inherited TcrSession.Observer.
     */
    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    void sendBuffer(ByteBuffer buffer);

    TcrRenderView getRenderView();

    /**
     * 获取该TcrSession的对应的RemoteDesktopInfo
     *
     * @return RemoteDesktopInfo
     */
    RemoteDesktopInfo getRemoteDesktopInfo();

    /**
     * whether the session is ready
     *
     * @return true if ready
     */
    boolean isReady();
}
