/*
 * Binds one WebRTC data channel, labelled from a port number, to an application observer that gets
 * the port with every event. When the channel reaches OPEN, it asks the far end to connect that
 * port: as a JSON request on the ack channel in the normal mode, or as a binary 'Y' frame on
 * cg_publisher in publisher mode. A ConnectCallback turns the reply into onConnected or onError.
 * Incoming messages go straight to the observer, and outgoing data is sent on the channel's own
 * label.
 */
package com.tencent.tcr.sdk.plugin.impl;

import androidx.annotation.NonNull;

import com.tencent.component.utils.Logger;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.plugin.bean.UdpTrans;
import com.tencent.tcr.sdk.plugin.utils.EncodingUtils;
import com.tencent.tcr.sdk.plugin.webrtc.CloseDataChannelTask;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;

import java.nio.ByteBuffer;

import org.twebrtc.DataChannel;

public class CustomDataChannelImpl implements CustomDataChannel, DataChannel.Observer {

    /**
     * The port names the channel, so port 8000 gives the label "custom_trans_8000", and that label
     * is the key every session call uses.
     */
    public final int port;
    @NonNull
    public final String label;
    @NonNull
    public final CustomDataChannel.Observer observer;
    @NonNull
    public final DataChannelMgr dataChannelMgr;

    /**
     * Starts as CONNECTING and is replaced by onStateChange with the state the session reports for
     * the label.
     */
    @NonNull
    public DataChannel.State state = DataChannel.State.CONNECTING;

    public CustomDataChannelImpl(int port, @NonNull CustomDataChannel.Observer observer, @NonNull DataChannelMgr dataChannelMgr) {
        this.port = port;
        this.label = "custom_trans_" + port;
        this.observer = observer;
        this.dataChannelMgr = dataChannelMgr;
    }

    @Override
    public void close() {
        Logger.info("CustomDataChannelImpl", "close() mPort=" + port);

        PeerConnectionClient webRtcSession = dataChannelMgr.webRtcSession;
        // The port is free again for createCustomDataChannel. Closing is posted to the peer
        // connection executor, which unregisters this observer first, so a closed channel reports
        // no CLOSED state; error 102002 tells of a channel closed by the connection.
        dataChannelMgr.channelsByPort.remove(port);
        PeerConnectionClient.executor.execute(new CloseDataChannelTask(webRtcSession, label));
    }


    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Logger.verbose("CustomDataChannelImpl", "onBufferedAmountChange() l=" + previousAmount);
    }

    @Override
    public void onStateChange() {
        // The state is read back from the session by label, because the callback itself carries no
        // state.
        state = dataChannelMgr.webRtcSession.getDataChannelState(label);
        Logger.info("CustomDataChannelImpl", "onStateChange() mLabel=" + label + " mState=" + state);

        if (state == DataChannel.State.OPEN) {
            Logger.info("CustomDataChannelImpl", "requestWebRTCToCloudAppConnection() mPort=" + port);

            ConnectCallback connectCb = new ConnectCallback(this);
            // The publisher flag on the manager picks the wire format; both paths register
            // connectCb, so the reply or a 5-second timeout reaches it.
            if (!dataChannelMgr.publisher) {
                dataChannelMgr.sendRequest(new UdpTrans(port, label), connectCb);
            } else {
                // 'Y' 头, 1~8 字节留给序号, 9~10 字节为小端端口号, 之后为 label
                byte[] labelBuf = label.getBytes(EncodingUtils.CHARSET);
                // 11 is 1 header byte plus 8 sequence bytes plus 2 port bytes; a 17-byte label
                // gives a 28-byte frame.
                byte[] buf = new byte[11 + labelBuf.length];
                buf[0] = 'Y';
                int index = 9;
                // Only the low 16 bits of the port are kept: port 8000 (0x1F40) puts 0x40 in byte
                // 9 and 0x1F in byte 10.
                buf[index++] = (byte) (port & 0xFF);
                buf[index++] = (byte) ((port >> 8) & 0xFF);
                for (int j = 0; j < labelBuf.length; j++) {
                    buf[index + j] = labelBuf[j];
                }
                // Bytes 1 to 8 are left zero here because sendBinary writes the sequence number
                // into them before sending.
                dataChannelMgr.sendBinary(ByteBuffer.wrap(buf), connectCb);
            }
        } else if (state == DataChannel.State.CLOSED) {
            // CLOSED from the session becomes ERR_CLOSED on the observer; other states such as
            // CLOSING report nothing.
            observer.onError(port, TcrCode.ERR_CLOSED, "CustomDataChannel is closed.");
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        Logger.debug("CustomDataChannelImpl", "onMessage() mPort=" + port);
        observer.onMessage(port, buffer.data);
    }

    @Override
    public boolean send(ByteBuffer data) {
        // If more than 1200 bytes remain to be sent the data is not sent and false is returned.
        if (data.remaining() > 1200) {
            Logger.error("CustomDataChannelImpl", "send() out of limit. data.remaining=" + data.remaining());
            return false;
        }

        Logger.info("CustomDataChannelImpl", "send() mPort=" + port);
        // True means the buffer was handed to the session, not that it was delivered.
        dataChannelMgr.webRtcSession.sendData(label, data);
        return true;
    }

}
