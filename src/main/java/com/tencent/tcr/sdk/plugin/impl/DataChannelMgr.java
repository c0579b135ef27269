/*
 * Creates and tracks the fixed set of named data channels on one PeerConnectionClient: a single
 * cg_publisher channel in publisher mode, otherwise five channels. Per-label open states fold into
 * one allOpen flag, and the listener hears only when that flag changes. Requests are matched to
 * replies by a shared sequence number: sendRequest wraps the payload as JSON for the ack channel
 * and sendBinary stamps the number into a binary frame for cg_publisher, and both register a
 * pending entry with a 5-second timeout. Messages on ack or cg_publisher are parsed as AckResponse
 * and matched by that number; anything unmatched goes to the listener.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.component.utils.Logger;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.hide.TaskExecutor;
import com.tencent.tcr.sdk.plugin.bean.AckRequest;
import com.tencent.tcr.sdk.plugin.bean.AckResponse;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager;
import com.tencent.tcr.sdk.plugin.utils.EncodingUtils;
import com.tencent.tcr.sdk.plugin.utils.JsonUtils;
import com.tencent.tcr.sdk.plugin.utils.SequenceCounter;
import com.tencent.tcr.sdk.plugin.webrtc.CallMetrics;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.twebrtc.DataChannel;

public class DataChannelMgr {

    /**
     * Receives the aggregated open state and every message that is not consumed as a reply; msg is
     * either the raw text or the data object of an AckResponse.
     */
    public interface ChannelListener {

        void onDataChannelStateChange(boolean allOpen);

        void onChannelMessage(@NonNull String label, @NonNull Object msg);
    }

    /**
     * For a registered request exactly one of these runs: onResponse if a matching reply removes
     * the entry first, onTimeout if the 5-second task does.
     */
    public interface ResponseListener<T> {

        void onTimeout();

        void onResponse(T request, String data);
    }

    /**
     * Keeps the original request so the callback can be given it together with the reply.
     */
    public static class PendingRequest<T, P> {
        public final T request;
        public final ResponseListener<T> callback;

        /**
         * Taken at registration, just before sending, and used as the base for ackCost.
         */
        public final long sentAt;
        /**
         * Cancelled by processSendCallback when the matching reply arrives.
         */
        public ScheduledFuture<?> timeout;

        public PendingRequest(T request, ResponseListener<T> callback, ScheduledFuture<?> timeout) {
            this.request = request;
            this.callback = callback;
            this.sentAt = System.currentTimeMillis();
            this.timeout = timeout;
        }
    }

    public static class ResponseRegistry {

        /**
         * Keyed by sequence number; it is a concurrent map because both the scheduler's timeout
         * task and message handling remove entries from it.
         */
        public final Map<Long, PendingRequest> pending = new ConcurrentHashMap<>();

        /**
         * Each entry is removed once, either by the 5-second timeout task, which then calls
         * onTimeout, or by processSendCallback on a matching reply. Whichever removes it first is
         * the one that reports.
         */
        public <T, P> PendingRequest<T, P> register(final ResponseListener<T> callback, final long seq, T request) {
            ScheduledFuture<?> timeout = TaskExecutor.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    PendingRequest removed = pending.remove(seq);
                    if (removed != null) {
                        removed.callback.onTimeout();
                    }
                }
            }, 5L, TimeUnit.SECONDS);

            PendingRequest<T, P> pendingRequest = new PendingRequest<>(request, callback, timeout);
            pending.put(seq, pendingRequest);
            return pendingRequest;
        }
    }

    /**
     * One instance per built-in label, created in createChannel; it updates the shared open-state
     * map and routes that label's messages.
     */
    public class DataChannelObserver implements DataChannel.Observer {
        @NonNull
        public final String label;


        public DataChannelObserver(@NonNull String label) {
            this.label = label;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            DataChannel.State state = webRtcSession.getDataChannelState(label);
            Logger.info("DataChannelMgr", "onStateChange() mLabel=" + label + " state=" + state);

            // Only OPEN counts as open, so CONNECTING, CLOSING and CLOSED all mark the label
            // false.
            channelOpenState.put(label, state == DataChannel.State.OPEN);
            boolean isOpen = true;
            for (Boolean open : channelOpenState.values()) {
                if (!open) {
                    isOpen = false;
                    break;
                }
            }

            // With five channels opening one by one, the listener gets a single true when the
            // fifth opens, and later a single false when any of them leaves OPEN.
            if (isOpen != allOpen) {
                allOpen = isOpen;
                listener.onDataChannelStateChange(isOpen);
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Every message is decoded as text with the same charset send uses, whatever its
            // label.
            String msg = EncodingUtils.CHARSET.decode(buffer.data).toString();
            // Only these two labels carry replies, so only they are checked against the pending
            // requests.
            if (label.equals(DataChannelMgr.ACK) || label.equals(DataChannelMgr.CG_PUBLISHER)) {
                boolean handle = false;

                AckResponse response = JsonUtils.fromJson(msg, AckResponse.class, true);
                if (response == null) {
                    Logger.error("DataChannelMgr", "onMessage() not handle. AckResponse fromJson fail." +
                            " label=" + label + " msg=" + msg);
                    return;
                }

                handle = processSendCallback(response);

                if (handle) {
                    Logger.debug("DataChannelMgr", "onMessage() handle. processSendCallback. label=" + label + " msg=" + msg);
                    return;
                }

                // An unmatched reply with no data carries nothing to forward, so it is dropped.
                if (response.data == null) {
                    Logger.warn("DataChannelMgr", "onMessage() not handle. ackResponse.data=null." +
                            " label=" + label + " msg=" + msg);
                    return;
                }
                listener.onChannelMessage(label, response.data);
                return;
            }
            // Messages on the other labels reach the listener as the raw decoded string.
            listener.onChannelMessage(label, msg);
        }

        private boolean processSendCallback(AckResponse response) {
            long seq = response.seq;
            // The reply data is turned into a string for the callback; a missing data field stays
            // null.
            String data = response.data == null ? null : response.data.toString();
            PendingRequest pendingRequest = responseRegistry.pending.remove(seq);
            if (pendingRequest != null) {
                // cancel(false) does not interrupt a timeout task that has already started, but
                // that task's remove then finds nothing and reports nothing.
                pendingRequest.timeout.cancel(false);
            }
            // A reply with no pending entry, because it is unknown, already timed out or was never
            // registered, returns false so the caller forwards it. Example for the latency below:
            // sent at 1000 ms and acknowledged at 1080 ms gives ackCost 40.
            if (pendingRequest == null) {
                return false;
            }

            // 以往返时间的一半作为单程时延
            CallMetrics.Holder.INSTANCE.stats.ackCost = (System.currentTimeMillis() - pendingRequest.sentAt) / 2L;
            ResponseListener callback = pendingRequest.callback;
            if (callback != null) {
                callback.onResponse(pendingRequest.request, data);
            }
            return true;
        }
    }

    /**
     * Adapts a reply or a timeout to an AsyncCallback: a reply becomes onSuccess with its data and
     * a timeout becomes onFailure with ERR_TIMEOUT. An empty tag turns logging off, and a null
     * callback only logs.
     */
    public static class ResponseCallbackAdapter implements ResponseListener<Object> {
        public final String tag;
        public final String logPrefix;
        public final AsyncCallback<String> callback;

        public ResponseCallbackAdapter(String tag, String logPrefix, AsyncCallback<String> callback) {
            this.tag = tag;
            this.logPrefix = logPrefix;
            this.callback = callback;
        }

        @Override
        public void onTimeout() {
            if (!TextUtils.isEmpty(tag)) {
                Logger.warn(tag, logPrefix + " onTimeout()");
            }

            if (callback != null) {
                callback.onFailure(TcrCode.ERR_TIMEOUT, "timeout");
            }
        }

        @Override
        public void onResponse(Object request, String data) {
            if (!TextUtils.isEmpty(tag)) {
                Logger.info(tag, logPrefix + " onResponse() " + data);
            }

            if (callback != null) {
                callback.onSuccess(data);
            }
        }
    }

    @NonNull
    public PeerConnectionClient webRtcSession;
    public final boolean publisher;
    @NonNull
    public final ChannelListener listener;

    /**
     * Filled with false for each label by createChannel and updated by DataChannelObserver; it
     * holds only the built-in labels, and a plain HashMap, so its updates are not synchronized.
     */
    public final Map<String, Boolean> channelOpenState = new HashMap<>();
    /**
     * The last value given to the listener, used to report changes only.
     */
    public boolean allOpen = false;

    public final ResponseRegistry responseRegistry = new ResponseRegistry();

    @NonNull
    public final HashMap<Integer, CustomDataChannelImpl> channelsByPort = new HashMap<>();

    public static final String CG_PUBLISHER = "cg_publisher";
    public static final String ACK = "ack";
    private static final String CONTROL = "cd";
    private static final String KEYBOARD = "km";
    private static final String HEARTBEAT = "hb";
    public static final String SVR = "svr";

    public DataChannelMgr(@NonNull PeerConnectionClient webRtcSession,
                          boolean publisher, @NonNull ChannelListener listener) {
        this.webRtcSession = webRtcSession;
        this.publisher = publisher;
        this.listener = listener;

        // Channel creation starts in the constructor, so the labels in channelOpenState are fixed
        // by the publisher flag from the start.
        initChannels();
    }

    public final void initChannels() {
        if (publisher) {
            createChannel(CG_PUBLISHER);
        } else {
            createChannel(HEARTBEAT);
            createChannel(KEYBOARD);
            createChannel(ACK);
            createChannel(CONTROL);
            createChannel(SVR);
        }
    }

    public <T, P> void sendRequest(@NonNull T request, ResponseListener<T> callback) {
        // The counter is shared with sendBinary, so JSON and binary requests draw their numbers
        // from one sequence.
        long seq = SequenceCounter.counter.incrementAndGet();
        AckRequest<T> req = new AckRequest<>(seq, request);
        String msg = JsonUtils.gson.toJson(req);

        DebugViewManager.DebugPanel panel = DebugViewManager.instance == null ? null : DebugViewManager.instance.get();
        if (panel != null) {
            DebugViewManager.DebugPanel.updateSentEvent(panel, msg);
        }

        // Without a callback the request is still sent, but its reply finds no entry and is passed
        // to the listener.
        if (callback != null) {
            // Registering before sending means even an immediate reply finds its entry.
            responseRegistry.register(callback, seq, request);
        }

        send(ACK, msg);
    }

    public void sendBinary(ByteBuffer data, ResponseListener callback) {
        // Any outgoing binary frame restarts the shared idle timer, as sendInput does.
        DelayRunnable.Holder.INSTANCE.reset();

        if (callback != null) {
            long seq = SequenceCounter.counter.incrementAndGet();

            // 将序号按小端写入第 1~8 字节
            byte[] buf = data.array();
            long rest = seq;
            int index = 1;
            while (rest > 0) {
                buf[index++] = (byte) (rest & 0xFF);
                rest >>= Byte.SIZE;
            }

            responseRegistry.register(callback, seq, buf);
        }

        // The same buffer object is sent, so the bytes written into its array above go out with
        // it.
        webRtcSession.sendData(CG_PUBLISHER, data);
    }

    public void sendInput(String msg) {
        DelayRunnable.Holder.INSTANCE.reset();

        DebugViewManager.DebugPanel panel = DebugViewManager.instance == null ? null : DebugViewManager.instance.get();
        if (panel != null) {
            DebugViewManager.DebugPanel.updateSentEvent(panel, msg);
        }

        send(KEYBOARD, msg);
    }

    public final void createChannel(@NonNull String label) {
        webRtcSession.createDataChannel(label, new DataChannelObserver(label));
        channelOpenState.put(label, false);
    }

    public void send(@NonNull String label, String msg) {
        // Heartbeats are not logged, which keeps the debug log to the other channels' traffic.
        if (!label.equals(HEARTBEAT)) {
            Logger.debug("DataChannelMgr", "send() label=" + label + " msg=" + msg);
        }

        byte[] array = msg.getBytes(EncodingUtils.CHARSET);
        ByteBuffer data = ByteBuffer.wrap(array);
        webRtcSession.sendData(label, data);
    }

}
