/*
 * Closes one named data channel on the client. After a stopped check it looks the channel up by
 * label, detaches its observer, disposes it and removes it from the client's map.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;

import org.twebrtc.DataChannel;

public class CloseDataChannelTask implements Runnable {
    public final PeerConnectionClient client;
    public final String label;

    public CloseDataChannelTask(PeerConnectionClient client, String label) {
        this.client = client;
        this.label = label;
    }

    @Override
    public void run() {
        // Once stopped, StopTask has already disposed and cleared every channel, so there is
        // nothing left to close.
        if (client.hasStopped) {
            LogUtils.warn("PeerConnectionClient", "closeDataChannelInner() mHasStop");
            return;
        }
        DataChannel dataChannel = client.dataChannels.get(label);
        if (dataChannel == null) {
            LogUtils.debug("PeerConnectionClient", "closeDataChannelInner() dataChannel=null label=" + label);
            return;
        }
        LogUtils.info("PeerConnectionClient", "closeDataChannelInner() label=" + label);
        dataChannel.unregisterObserver();
        dataChannel.dispose();
        client.dataChannels.remove(label);
    }
}
