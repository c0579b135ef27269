/*
 * Tears the client down once. The hasStopped flag is set first, so this task and every other task
 * that checks the flag become no-ops. Data channels, the capturer, the texture helper and the
 * media sources are released before the peer connection and its factory. Then the listener
 * references are dropped and the EGL context is released.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import java.util.Map;

import com.tencent.component.utils.LogUtils;

import org.twebrtc.DataChannel;

public class StopTask implements Runnable {
    public final PeerConnectionClient client;

    public StopTask(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.hasStopped) {
            return;
        }
        // Set before any disposal, so tasks queued later see the stopped state even if a dispose
        // call below throws.
        client.hasStopped = true;
        LogUtils.info("PeerConnectionClient", "stopInner()");
        for (Map.Entry<String, DataChannel> entry : client.dataChannels.entrySet()) {
            entry.getValue().unregisterObserver();
            entry.getValue().dispose();
        }
        client.dataChannels.clear();
        if (client.videoCapturer != null) {
            try {
                // An interrupted stopCapture is only logged, and disposal continues.
                client.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                LogUtils.error("PeerConnectionClient", "stop Capture failed. " + e.getMessage());
            }
            client.videoCapturer.dispose();
            client.videoCapturer = null;
        }
        if (client.surfaceTextureHelper != null) {
            client.surfaceTextureHelper.dispose();
            client.surfaceTextureHelper = null;
        }
        if (client.videoSource != null) {
            client.videoSource.dispose();
            client.videoSource = null;
        }
        if (client.audioSource != null) {
            client.audioSource.dispose();
            client.audioSource = null;
        }
        // The connection is disposed before the factory that created it.
        client.peerConnection.dispose();
        client.peerConnection = null;
        client.peerConnectionFactory.dispose();
        client.peerConnectionFactory = null;
        client.remoteVideoTrack = null;
        client.sdpObserver = null;
        client.eventListener = null;
        client.eglBase.release();
    }
}
