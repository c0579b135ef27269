/*
 * Builds and drives one WebRTC peer connection for a streaming session, running its work on a
 * static single-thread executor. The constructor queues factory and connection setup: field
 * trials, log level, an optional audio module, a decoder choice, then a unified-plan connection
 * with a video and an audio transceiver. Calls queued later therefore run after that setup. Public
 * methods and observer callbacks re-post onto the executor and return early once hasStopped is
 * true. Connection-state and SDP-set callbacks cast eventListener to TcrSessionImpl and move its
 * state machine under its stopLock: they mark it connected, restore settings after a reconnect,
 * schedule a reconnect checker on a drop, and send the local SDP onward according to the session
 * state.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.sdk.api.AudioSampleCallback;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.hide.LogLevelParser;
import com.tencent.tcr.sdk.hide.TaskExecutor;
import com.tencent.tcr.sdk.plugin.bean.ClientMediaAck;
import com.tencent.tcr.sdk.plugin.bean.MobilePointerCmd;
import com.tencent.tcr.sdk.plugin.bean.PlanMeta;
import com.tencent.tcr.sdk.plugin.bean.ServerMediaAck;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.bean.VideoProfile;
import com.tencent.tcr.sdk.plugin.impl.BodyRequest;
import com.tencent.tcr.sdk.plugin.impl.FirstFrameTimer;
import com.tencent.tcr.sdk.plugin.impl.DataChannelMgr;
import com.tencent.tcr.sdk.plugin.impl.ReconnectChecker;
import com.tencent.tcr.sdk.plugin.impl.ReconnectErrorListener;
import com.tencent.tcr.sdk.plugin.impl.ReconnectJetsonErrorListener;
import com.tencent.tcr.sdk.plugin.impl.ReconnectJetsonListener;
import com.tencent.tcr.sdk.plugin.impl.ReconnectListener;
import com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin;
import com.tencent.tcr.sdk.plugin.impl.TcrSessionImpl;
import com.tencent.tcr.sdk.plugin.manager.StatsWindow;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;
import com.tencent.tcr.sdk.plugin.utils.EncodingUtils;
import com.tencent.tcr.sdk.plugin.utils.SdpUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.AudioSource;
import org.twebrtc.AudioTrack;
import org.twebrtc.CameraEnumerator;
import org.twebrtc.CameraVideoCapturer;
import org.twebrtc.DataChannel;
import org.twebrtc.DefaultVideoDecoderFactory;
import org.twebrtc.DefaultVideoEncoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.Loggable;
import org.twebrtc.Logging;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.PeerConnectionFactory;
import org.twebrtc.RtpTransceiver;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;
import org.twebrtc.SoftwareVideoDecoderFactory;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.VideoCapturer;
import org.twebrtc.VideoDecoderFactoryBase;
import org.twebrtc.VideoSink;
import org.twebrtc.VideoSource;
import org.twebrtc.VideoTrack;
import org.twebrtc.audio.JavaAudioDeviceModule;

/**
 * Peer connection client implementation.
 *
 * <p>All public methods and peer connection callbacks are routed to a single-thread executor.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";

    /**
     * Passed to createPeerConnection, so every connection callback arrives through
     * ConnectionObserver, which re-posts the work onto the executor.
     */
    public final PeerConnectionObserver peerConnectionObserver = new ConnectionObserver();
    /**
     * Receives the results of both remote and local description sets; onSetSuccess tells the two
     * apart only by whether remoteDescription is non-null.
     */
    public SdpSetObserver sdpObserver = new SdpSetObserver();
    /**
     * Comes from the builder; the callbacks below cast it to TcrSessionImpl, and only
     * onConnectionChange checks it for null before doing so.
     */
    public PeerConnectionEvents eventListener;
    public PeerConnectionFactory peerConnectionFactory;
    /**
     * Assigned inside the constructor's queued task, so it is null until that task has run; every
     * use shown here is itself queued behind that task.
     */
    public PeerConnection peerConnection;
    /**
     * Assigned only when the builder supplies an audioSampleCallback; otherwise it stays null and
     * no module is handed to the factory builder.
     */
    public JavaAudioDeviceModule audioDeviceModule;
    public SurfaceTextureHelper surfaceTextureHelper;
    public VideoCapturer videoCapturer;
    public VideoSource videoSource;
    public AudioSource audioSource;
    /**
     * Keyed by label. It is a concurrent map because getDataChannelState reads it on the caller's
     * thread while the executor writes to it.
     */
    public final Map<String, DataChannel> dataChannels = new ConcurrentHashMap<>();
    /**
     * Once true, each queued task shown here logs and returns without touching the connection.
     */
    public boolean hasStopped;
    /**
     * Set just before a remote set is started and cleared after that set succeeds; onSetSuccess
     * uses it as the marker for a remote set.
     */
    public SessionDescription remoteDescription;
    /**
     * Both transceivers are created in the constructor task, video first and then audio, with no
     * track attached.
     */
    public RtpTransceiver videoTransceiver;
    public RtpTransceiver audioTransceiver;

    /**
     * This client's own EGL context feeds the encoder factory; the hardware decoder uses the
     * builder's eglBase instead.
     */
    public final EglBase eglBase = EglBase.create(null, EglBase.CONFIG_RGBA);

    public VideoProfile videoProfile = new VideoProfile(640, 480, 30, 512, 1024, true);
    /**
     * Filled only from onTrack's executor task. A second track with the same id replaces the
     * earlier entry.
     */
    public final Map<String, AudioTrack> remoteAudioTracks = new HashMap<>();
    /**
     * Null until onTrack delivers a video track; until then setRemoteVideoSink only caches its
     * sink in remoteVideoSink.
     */
    public VideoTrack remoteVideoTrack;
    /**
     * The sink last requested by setRemoteVideoSink. onTrack attaches it when the track arrives
     * later, so the order of the two calls does not matter.
     */
    public VideoSink remoteVideoSink;

    /**
     * Static, so every client shares one queue; tasks from different instances also run strictly
     * one at a time, in submission order.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
    }

    /**
     * Carries the options for the constructor. Its fields are read inside the queued setup task
     * rather than at construction time.
     */
    public static class ClientBuilder {
        @NonNull
        public final EglBase eglBase;
        /**
         * Ignored whenever videoFrameBufferCallback is set, because the frame-callback decoder
         * factory takes precedence.
         */
        public boolean enableHwDecode = true;  // 默认开启硬解码
        @NonNull
        public Loggable webrtcLogger = new WebRtcLogger();
        /**
         * When true, decoder data is dumped under a tcg_streams folder in the app's external files
         * directory.
         */
        public boolean enableDumpStream = false;
        /**
         * An empty string keeps the default native library loader; any other value installs a
         * LibraryLoader for that path.
         */
        public String libraryPath = "";
        /**
         * A value of 0 or below adds no trial; for example, 4 appends
         * "WebRTC-SoftDecodingThread/4/".
         */
        public int softDecodingThreadNum = -1;
        public AudioSampleCallback audioSampleCallback;
        public VideoFrameBufferCallback videoFrameBufferCallback;
        /**
         * When true, the low playout delay field trial is appended.
         */
        public boolean enableLowLegacyRendering = false;
        public PeerConnectionEvents peerConnectionEvents;

        public ClientBuilder(@NonNull EglBase eglBase) {
            this.eglBase = eglBase;
        }

        /**
         * Static accessor used by the constructor to obtain the events listener.
         */
        public static PeerConnectionEvents getPeerConnectionEvents(ClientBuilder builder) {
            return builder.peerConnectionEvents;
        }

        @NonNull
        @Override
        public String toString() {
            return "Builder{"
                    + ", eglBase=" + eglBase
                    + ", enableHwDecode=" + enableHwDecode
                    + ", webrtcLogger=" + webrtcLogger
                    + ", enableDumpStream=" + enableDumpStream
                    + ", libraryPath='" + libraryPath + '\''
                    + ", softDecodingThreadNum=" + softDecodingThreadNum
                    + ", audioSampleCallback=" + audioSampleCallback
                    + ", videoFrameBufferCallback=" + videoFrameBufferCallback
                    + ", enableLowLegacyRendering=" + enableLowLegacyRendering
                    + ", peerConnectionEvents=" + peerConnectionEvents
                    + '}';
        }
    }

    /**
     * The listener is stored synchronously; factory and connection creation are only queued, so
     * this returns before the connection exists.
     */
    public PeerConnectionClient(ClientBuilder builder) {
        eventListener = ClientBuilder.getPeerConnectionEvents(builder);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // createPeerConnectionFactory
                String fieldTrials = "WebRTC-VideoJitterBufferMaxDelayMs/1000/"
                        + "WebRTC-ForceFastRender/Enabled/WebRTC-SEI-Callback/Enabled/";
                // Field trials use a Name/Value/ format, so each addition must end with a slash to
                // keep the string parseable.
                if (builder.softDecodingThreadNum > 0) {
                    fieldTrials += "WebRTC-SoftDecodingThread/" + builder.softDecodingThreadNum + "/";
                }
                if (builder.enableDumpStream) {
                    String dumpStreamDir = AppContextHolder.context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "tcg_streams";
                    File file = new File(dumpStreamDir);
                    // A failed mkdirs is only logged; the dump trial is still added below.
                    if (!file.exists() && !FileUtils.mkdirs(file)) {
                        LogUtils.error(TAG, "createFactoryOptionsBuilder() mkdirs fail. dumpStreamDir=" + dumpStreamDir);
                    }
                    // A slash separates trial name from value, so path separators become
                    // semicolons. For example, "/sdcard/x/tcg_streams" becomes
                    // ";sdcard;x;tcg_streams".
                    fieldTrials += "WebRTC-DecoderDataDumpDirectory/" + dumpStreamDir.replace("/", ";") + "/";
                }
                if (builder.enableLowLegacyRendering) {
                    fieldTrials += "WebRTC-Video-Low-Playout-Delay/Enabled/";
                }
                PeerConnectionFactory.InitializationOptions.Builder initOptions =
                        PeerConnectionFactory.InitializationOptions.builder(
                                AppContextHolder.context).setFieldTrials(fieldTrials);
                LogUtils.debug(TAG, "createFactoryOptionsBuilder() fieldTrails=" + fieldTrials);

                if (builder.webrtcLogger == null) {
                    builder.webrtcLogger = new WebRtcLogger();
                }
                Logging.Severity severity;
                // Maps the SDK level to WebRTC severity: VERBOSE gives LS_VERBOSE, DEBUG gives
                // LS_INFO, and every other level gives LS_WARNING.
                switch (LogLevelParser.getLogLevel()) {
                    case Log.VERBOSE: {
                        severity = Logging.Severity.LS_VERBOSE;
                        break;
                    }
                    case Log.DEBUG: {
                        severity = Logging.Severity.LS_INFO;
                        break;
                    }
                    default: {
                        severity = Logging.Severity.LS_WARNING;
                        break;
                    }
                }
                initOptions.setInjectableLogger(builder.webrtcLogger, severity);

                if (!TextUtils.isEmpty(builder.libraryPath)) {
                    initOptions.setNativeLibraryLoader(new LibraryLoader(builder.libraryPath));
                }
                // Global initialization must come before PeerConnectionFactory.builder(), which is
                // why the options are assembled first.
                PeerConnectionFactory.initialize(initOptions.createInitializationOptions());
                PeerConnectionFactory.Builder peerConnectionBuilder = PeerConnectionFactory.builder();
                if (builder.audioSampleCallback != null) {
                    // Captures whatever module the field held before the new one replaces it, so
                    // the state handler receives both the old module and the sample callback.
                    JavaAudioDeviceModule oldModule = audioDeviceModule;
                    AudioTrackStateHandler stateHandler = new AudioTrackStateHandler(oldModule, builder.audioSampleCallback);
                    // Stereo output is requested for this module, which matches the stereo flag
                    // added to the local SDP in onSetSuccess.
                    audioDeviceModule =
                            JavaAudioDeviceModule.builder(AppContextHolder.context)
                                    .setUseStereoOutput(true)
                                    .setAudioTrackStateCallback(stateHandler)
                                    .createAudioDeviceModule();
                    peerConnectionBuilder.setAudioDeviceModule(audioDeviceModule);
                }
                VideoDecoderFactoryBase videoDecoderFactory;
                // Decoder choice: a frame-buffer callback wins; otherwise enableHwDecode selects
                // the hardware-capable default factory or the software-only one.
                if (builder.videoFrameBufferCallback != null) {
                    videoDecoderFactory = new VideoDecoderFactory(builder.videoFrameBufferCallback);
                } else {
                    if (builder.enableHwDecode) {
                        videoDecoderFactory = new DefaultVideoDecoderFactory(builder.eglBase.getEglBaseContext());
                    } else {
                        videoDecoderFactory = new SoftwareVideoDecoderFactory();
                    }
                }
                // The decode observer is installed on whichever of the three factories was chosen.
                videoDecoderFactory.setDecoderObserver(new VideoDecodeObserverImpl());
                // Uses default factory options. The encoder factory enables the Intel VP8 encoder
                // and leaves H.264 High profile disabled.
                peerConnectionFactory =
                        peerConnectionBuilder
                                .setOptions(null)
                                .setVideoEncoderFactory(
                                        new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, false))
                                .setVideoDecoderFactory(videoDecoderFactory)
                                .createPeerConnectionFactory();
                // createPeerConnection
                PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(Collections.emptyList());
                // The configuration starts with an empty ICE server list. The audio jitter buffer
                // is capped at 20 packets, with fast acceleration to drain it.
                rtcConfig.audioJitterBufferMaxPackets = 20;
                rtcConfig.audioJitterBufferFastAccelerate = true;
                // ICE treats a candidate pair as unwritable only after 15000 ms and 15 unanswered
                // checks, which tolerates short network stalls.
                rtcConfig.iceUnwritableTimeMs = 15 * 1000;
                rtcConfig.iceUnwritableMinChecks = 15;
                // Max-bundle puts all media and data on one transport. Unified plan is required
                // for addTransceiver, and implicit rollback lets an incoming remote offer override
                // a pending local offer.
                rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
                rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                rtcConfig.enableImplicitRollback = true;
                // Callbacks for this connection go to peerConnectionObserver, so connection events
                // reach the session only through ConnectionObserver.
                peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, peerConnectionObserver);
                // create Transceiver
                videoTransceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
                // Adding transceivers can make WebRTC fire onRenegotiationNeeded; that callback
                // queues setLocalDescription, which produces the initial offer.
                audioTransceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            }
        });
    }

    /**
     * Walks the device names in enumeration order and returns the first camera with the requested
     * facing that the enumerator can create; returns null if none. It runs on the caller's thread,
     * not on the executor.
     */
    @Nullable
    public static VideoCapturer createCameraCapturer(@NonNull CameraEnumerator enumerator, boolean front) {
        final String[] names = enumerator.getDeviceNames();
        if (front) {
            for (String name : names) {
                if (enumerator.isFrontFacing(name)) {
                    final CameraVideoCapturer cameraVideoCapturer = enumerator.createCapturer(name,
                            null);
                    if (null != cameraVideoCapturer) {
                        return cameraVideoCapturer;
                    }
                }
            }
        } else {
            for (String name : names) {
                if (!enumerator.isFrontFacing(name)) {
                    final CameraVideoCapturer cameraVideoCapturer = enumerator.createCapturer(name,
                            null);
                    if (null != cameraVideoCapturer) {
                        return cameraVideoCapturer;
                    }
                }
            }
        }
        // Reached when no name matched the facing or when every matching createCapturer call
        // returned null.
        LogUtils.warn(TAG, "Desire camera not found, front:" + front);
        return null;
    }

    /**
     * Reads the map on the caller's thread, so a label whose createDataChannel task has not run
     * yet also yields null.
     */
    @Nullable
    public DataChannel.State getDataChannelState(@NonNull String label) {
        DataChannel channel = dataChannels.get(label);
        if (channel == null) {
            LogUtils.warn(TAG, "getDataChannelState() label=" + label + " channel null");
            return null;
        }
        return channel.state();
    }

    /**
     * Null or fully consumed buffers are rejected before queueing. The same ByteBuffer object is
     * queued, so its position and contents when the task runs decide what is sent.
     */
    public void sendData(@NonNull final String label, final ByteBuffer buffer) {
        if (buffer == null || !buffer.hasRemaining()) {
            LogUtils.warn(TAG, "send() label=" + label + " buffer empty");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (hasStopped) {
                    LogUtils.warn(TAG, "send() mHasStop");
                    return;
                }
                DataChannel channel = dataChannels.get(label);
                if (channel == null) {
                    LogUtils.warn(TAG, "send() label=" + label + " channel null");
                    return;
                }
                // The false flag sends the payload as a text message, not binary.
                channel.send(new DataChannel.Buffer(buffer, false));
            }
        });
    }

    /**
     * Only the first request for a label creates a channel. A duplicate is logged, and its
     * observer is never registered.
     */
    public void createDataChannel(@NonNull final String label, @NonNull final DataChannel.Observer observer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (hasStopped) {
                    LogUtils.warn(TAG, "createDataChannelInner() mHasStop");
                    return;
                }
                if (!dataChannels.containsKey(label)) {
                    LogUtils.info(TAG, "createDataChannelInner() label=" + label);
                    // Default Init settings, so the channel is ordered and reliable.
                    DataChannel dc = peerConnection.createDataChannel(label, new DataChannel.Init());
                    dc.registerObserver(observer);
                    dataChannels.put(label, dc);
                } else {
                    LogUtils.warn(TAG, "createDataChannelInner() label=" + label + " already exists.");
                }
            }
        });
    }

    /**
     * The description is recorded before the set starts so that onSetSuccess recognises the result
     * as a remote set.
     */
    public void setRemoteDescription(@NonNull final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (hasStopped) {
                    LogUtils.warn(TAG, "setRemoteDescriptionInner() mHasStop");
                    return;
                }
                LogUtils.info(TAG, "setRemoteDescriptionInner() sdp=" + sdp);
                remoteDescription = sdp;
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * Passing null detaches the current sink. Before a remote video track exists, the sink is only
     * cached for onTrack to attach.
     */
    public void setRemoteVideoSink(@Nullable final VideoSink sink) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (hasStopped) {
                    LogUtils.warn(TAG, "setRemoteVideoSinkInner() mHasStop");
                    return;
                }
                if (remoteVideoTrack == null) {
                    remoteVideoSink = sink;
                    LogUtils.info(TAG, "setRemoteVideoSinkInner() cache");
                } else {
                    // The old sink is removed first so a frame never goes to two sinks; when the
                    // new sink is null, the method stops after the removal.
                    if (remoteVideoSink != null) {
                        remoteVideoTrack.removeSink(remoteVideoSink);
                        LogUtils.info(TAG, "setRemoteVideoSinkInner() remove");
                    }
                    remoteVideoSink = sink;
                    if (sink == null) {
                        return;
                    }
                    remoteVideoTrack.addSink(sink);
                    LogUtils.info(TAG, "setRemoteVideoSinkInner() add");
                }
            }
        });
    }

    /**
     * Each override calls the base observer, then re-posts its work onto the executor so it runs
     * in order with the client's other tasks.
     */
    public final class ConnectionObserver extends PeerConnectionObserver {
        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            super.onConnectionChange(newState);
            // Reported immediately on the callback thread, so the state is logged even after the
            // client has stopped.
            TcrReporter.Holder.INSTANCE.reportLog("PeerConnectionClient onConnectionChange() " + newState);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (hasStopped) {
                        LogUtils.warn(TAG, "onConnectionChangeInner() mHasStop");
                        return;
                    }
                    if (eventListener == null) {
                        LogUtils.info(TAG, "onConnectionChangeInner() mObserver=null newState=" + newState);
                        return;
                    }
                    switch (newState) {
                        case CONNECTED: {  // 这个包含了重连的情况
                            // State checks and changes happen under session.stopLock so they
                            // cannot interleave with session shutdown.
                            TcrSessionImpl session = (TcrSessionImpl) eventListener;
                            synchronized (session.stopLock) {
                                TcrSessionImpl.State state = session.state;
                                // INITED means the first connection; RECONNECTING means a
                                // recovery; any other state is logged and left without touching
                                // the timer or pointer code.
                                if (state == TcrSessionImpl.State.INITED) {
                                    LogUtils.info("TcrSessionImpl",
                                            "onConnected() mState=" + session.state + " change to CONNECTED");
                                } else {
                                    if (state != TcrSessionImpl.State.RECONNECTING) {
                                        LogUtils.error("TcrSessionImpl",
                                                "onConnected() unexpected mState=" + session.state);
                                        return;
                                    }
                                    // Cancels the periodic reconnect checker without interrupting
                                    // it, and clears the handle so the next drop can schedule a
                                    // fresh one.
                                    session.reconnectFuture.cancel(false);
                                    session.reconnectFuture = null;
                                    // Restore the settings made before the reconnection.
                                    VideoProfile profile = session.videoProfile;
                                    if (profile != null) {
                                        // The restore tasks are queued behind the current task, so
                                        // they run in order after it finishes: profile, then
                                        // audio, then video.
                                        executor.execute(new SendingProfileApplier(session.peerConnection, profile));
                                    }
                                    executor.execute(new SetLocalAudioEnabledTask(session.peerConnection,
                                            session.localAudioEnabled, true));
                                    executor.execute(new SetLocalVideoEnabledTask(session.peerConnection,
                                            session.localVideoEnabled, true));
                                    // Remote volumes are reapplied directly within this task,
                                    // unlike the queued restore tasks above.
                                    for (Map.Entry<String, Float> entry : session.remoteAudioVolumes.entrySet()) {
                                        session.applyRemoteAudioVolume(entry.getKey(), entry.getValue());
                                    }
                                    LogUtils.info("TcrSessionImpl",
                                            "onConnected() mState=" + session.state + " change to CONNECTED");
                                }
                                // Reached for both first connect and reconnect. The connect time
                                // is refreshed and the session may announce readiness if its
                                // channel is also open.
                                session.state = TcrSessionImpl.State.CONNECTED;
                                session.connectedAt = SystemClock.elapsedRealtime();
                                session.notifyIfConnectedAndChannelOpen();
                            }
                            // Connect cost is recorded once per FirstFrameTimer; later reconnects
                            // only log. For example, startTime 1000 and now 3500 give 2500 ms.
                            FirstFrameTimer timer = FirstFrameTimer.Holder.INSTANCE;
                            if (timer.connected) {
                                LogUtils.debug("TimeCost", "onConnected() mConnected=true");
                            } else {
                                long cost = System.currentTimeMillis() - timer.startTime;
                                LogUtils.info("TimeCost", "Peer Connected cost: " + cost);
                                CallMetrics.Holder.INSTANCE.stats.connectTimeMs = cost;
                                timer.connected = true;
                            }
                            // An empty property sends nothing; "true" sends an enable command, and
                            // any other non-empty value sends a disable command.
                            String remotePointer = PropertyUtils.get("log.tag.tcr.enable-remote-pointer", "");
                            if (!TextUtils.isEmpty(remotePointer)) {
                                boolean enable = "true".equals(remotePointer);
                                // TcrJ sessions return here without sending the pointer command.
                                if (session.isTcrJ) {
                                    LogUtils.warn("TcrSessionImpl", "mobileCmdPointer() is not supported.");
                                    return;
                                }
                                session.messageSender.sendRequest(new MobilePointerCmd(enable), null);
                            }
                            return;
                        }
                        // Disconnected, closed and failed states all follow the same drop path.
                        case DISCONNECTED:
                        case CLOSED:
                        case FAILED: {
                            TcrSessionImpl session = (TcrSessionImpl) eventListener;
                            synchronized (session.stopLock) {
                                TcrSessionImpl.State state = session.state;
                                // Only a drop from CONNECTED goes on to clear stats and schedule a
                                // checker. A drop while RECONNECTING just moves to
                                // PENDING_RECONNECT without an event, and CLOSED is ignored.
                                if (state != TcrSessionImpl.State.CONNECTED) {
                                    if (state == TcrSessionImpl.State.CLOSED) {
                                        LogUtils.info("TcrSessionImpl", "onDisconnection() mState=" + session.state);
                                    } else if (state == TcrSessionImpl.State.RECONNECTING) {
                                        LogUtils.info("TcrSessionImpl", "onDisconnection() mState=" + session.state
                                                + " change to PENDING_RECONNECT");
                                        session.state = TcrSessionImpl.State.PENDING_RECONNECT;
                                    } else {
                                        LogUtils.error("TcrSessionImpl",
                                                "onDisconnection() unexpected mState=" + session.state);
                                    }
                                    return;
                                }
                                LogUtils.info("TcrSessionImpl",
                                        "onDisconnection() mState=" + session.state + " change to PENDING_RECONNECT");
                                session.state = TcrSessionImpl.State.PENDING_RECONNECT;
                                // The reconnecting event is sent while the lock is still held,
                                // right after the state change.
                                session.notifyEvent(TcrSession.Event.STATE_RECONNECTING, null);
                            }
                            // Runs outside session.stopLock: the stats window is disabled and its
                            // entries emptied on every drop from CONNECTED.
                            StatsWindow statsWindow = StatsWindow.Holder.INSTANCE;
                            // The window's own monitor guards the flag and the list together.
                            synchronized (statsWindow) {
                                statsWindow.enabled = false;
                                statsWindow.entries.clear();
                            }
                            TcrReporter.Holder.INSTANCE.addEventRecord("disconnection", 1L);
                            // The handle is read outside stopLock. The checker first runs 1 s
                            // after the drop and then every 3 s (at 1, 4, 7 s and so on) until
                            // CONNECTED cancels it.
                            if (session.reconnectFuture == null) {
                                ReconnectChecker checker = new ReconnectChecker(session);
                                session.reconnectFuture = TaskExecutor.scheduler.scheduleAtFixedRate(checker, 1L, 3L,
                                        TimeUnit.SECONDS);
                                return;
                            }
                            LogUtils.error("TcrSessionImpl", "onDisconnection() unexpected mReconnectFuture!=null");
                            return;
                        }
                        default:
                            return;
                    }
                }
            });
        }

        /**
         * Calling setLocalDescription with no description lets WebRTC create the offer or answer
         * itself. The result returns through sdpObserver.onSetSuccess.
         */
        @Override
        public void onRenegotiationNeeded() {
            super.onRenegotiationNeeded();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (hasStopped) {
                        LogUtils.warn(TAG, "onRenegotiationNeeded() mHasStop");
                        return;
                    }
                    LogUtils.info(TAG, "onRenegotiationNeeded() setLocalDescription");
                    peerConnection.setLocalDescription(sdpObserver);
                }
            });
        }

        /**
         * A FirstPacketObserver is installed on every receiver. A video track replaces
         * remoteVideoTrack and receives any cached sink, while audio tracks are indexed by id.
         */
        @Override
        public void onTrack(@NonNull final RtpTransceiver transceiver) {
            super.onTrack(transceiver);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (hasStopped) {
                        LogUtils.warn(TAG, "onTrackInner() mHasStop");
                        return;
                    }
                    transceiver.getReceiver().SetObserver(new FirstPacketObserver(ConnectionObserver.this));
                    MediaStreamTrack track = transceiver.getReceiver().track();
                    if (track instanceof VideoTrack) {
                        remoteVideoTrack = (VideoTrack) track;
                        if (remoteVideoSink != null) {
                            remoteVideoTrack.addSink(remoteVideoSink);
                            LogUtils.info(TAG, "onTrackInner() addSink");
                        }
                    }
                    if (track instanceof AudioTrack) {
                        final String trackId = track.id();
                        remoteAudioTracks.put(trackId, (AudioTrack) track);
                        LogUtils.info(TAG, "onTrackInner() mRemoteAudioTracks.put() trackId=" + trackId);
                        // check the count of '|' in trackId
                        int sliceCount = 0;
                        // Counts '|' characters in the id. For example, "a|b" gives 1 and passes;
                        // "a|b|c" gives 2 and is logged as unexpected, but the track is still
                        // kept.
                        if (!TextUtils.isEmpty(trackId)) {
                            for (int i = 0; i < trackId.length(); ++i) {
                                if ('|' == trackId.charAt(i)) {
                                    ++sliceCount;
                                }
                            }
                        }
                        if (sliceCount > 1) {
                            LogUtils.error(TAG, "onTrackInner() trackId:" + trackId + " unexpected");
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the set callbacks do work; both create callbacks are empty.
     */
    public class SdpSetObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (hasStopped) {
                        LogUtils.warn(TAG, "onSetSuccessInner() mHasStop");
                        return;
                    }
                    LogUtils.debug(TAG, "onSetSuccessInner() RemoteNull=" + (remoteDescription == null));
                    // A null remoteDescription means the description just applied was local, so it
                    // is forwarded according to the session state.
                    if (remoteDescription == null) {
                        // We've just set our local SDP so time to send it.
                        LogUtils.debug(TAG, "Local SDP set successfully");
                        // The edited SDP below is only sent out; the description already applied
                        // to the connection is unchanged.
                        SessionDescription localDesc = peerConnection.getLocalDescription();
                        SessionDescription.Type localType = localDesc.type;
                        // Enable stereo on the first fmtp line of payload type 111.
                        String[] lines = localDesc.description.split("\r\n");
                        for (int i = 0; i < lines.length; i++) {
                            // Only the first matching line is changed. For example, "a=fmtp:111
                            // minptime=10;useinbandfec=1" gains ";stereo=1" at its end.
                            if (lines[i].contains("a=fmtp:111")) {
                                lines[i] = lines[i] + ";stereo=1";
                                break;
                            }
                        }
                        // Rejoins the lines with CRLF after every line, including the last, so the
                        // text ends with CRLF.
                        StringBuilder sdpBuilder = new StringBuilder();
                        for (String line : lines) {
                            sdpBuilder.append(line);
                            sdpBuilder.append("\r\n");
                        }
                        SessionDescription sdp = new SessionDescription(localType, sdpBuilder.toString());
                        TcrSessionImpl session = (TcrSessionImpl) eventListener;
                        String sdpLog = "";
                        // Dispatches on the state's ordinal, with branches for 0, 2 and 4. Any
                        // other ordinal logs a warning and still reports an empty sdpLog.
                        int ordinal = session.state.ordinal();
                        // Moves the session to INITED and announces it with the SDP as JSON,
                        // Base64-encoded with NO_WRAP so the value is a single line.
                        if (ordinal == 0) {
                            sdpLog = "init() set local offer:" + SdpUtils.escapeNewlines(sdp.description);
                            synchronized (session.stopLock) {
                                LogUtils.info("TcrSessionImpl",
                                        "onLocalDescription() mState=" + session.state + " change to INITED");
                                session.state = TcrSessionImpl.State.INITED;
                                String sdpJson = SdpUtils.toJson(sdp);
                                session.notifyEvent(TcrSession.Event.STATE_INITED,
                                        Base64.encodeToString(sdpJson.getBytes(EncodingUtils.CHARSET), Base64.NO_WRAP));
                            }
                        } else if (ordinal == 2) {
                            // An offer goes out as a ClientMediaAck and an answer as a
                            // ServerMediaAck, both through messageSender with no callback.
                            DataChannelMgr dataChannelMgr;
                            Object message;
                            if (sdp.type == SessionDescription.Type.OFFER) {
                                sdpLog = "SendMediaAck set local offer:" + SdpUtils.escapeNewlines(sdp.description);
                                dataChannelMgr = session.messageSender;
                                message = new ClientMediaAck(sdp.description);
                            } else {
                                sdpLog = "receive ServerMediaAck set local answer:"
                                        + SdpUtils.escapeNewlines(sdp.description);
                                LogUtils.debug("TcrSessionImpl", "send answer to  webrtc.");
                                dataChannelMgr = session.messageSender;
                                message = new ServerMediaAck(sdp.description);
                            }
                            dataChannelMgr.sendRequest(message, null);
                        } else if (ordinal == 4) {
                            // When checkReconnectingState returns true, the task returns before
                            // any reconnect request is made or any SDP is logged.
                            if (session.checkReconnectingState("checkReconnect() createAndSetLocalDescription()")) {
                                return;
                            }
                            sdpLog = "reconnect set local offer:" + SdpUtils.escapeNewlines(sdp.description);
                            String failReason = null;
                            // TcrJ path: a fresh UUID replaces the request id in every place it
                            // appears in streamUrl, and it is stored on the session before the
                            // request is sent.
                            if (session.isTcrJ) {
                                ServerSession serverSession = session.session;
                                LogUtils.info("TcrSessionImpl", "jetson reconnecting");
                                String sessionId = serverSession.planMeta.sessionId;
                                String oldRequestId = serverSession.requestID;
                                String newRequestId = serverSession.requestID = UUID.randomUUID().toString();
                                PlanMeta planMeta = serverSession.planMeta;
                                planMeta.streamUrl = planMeta.streamUrl.replace(oldRequestId, newRequestId);
                                JSONObject body = new JSONObject();
                                JSONObject localSdp = new JSONObject();
                                try {
                                    localSdp.put("type", "offer");
                                    String sdpJson = SdpUtils.toJson(sdp);
                                    // Only the sdp field of the serialized description is reused,
                                    // and the type is always written as "offer".
                                    localSdp.put("sdp", new JSONObject(sdpJson).get("sdp"));
                                    // The stream URL is a fixed prefix plus the updated streamUrl
                                    // query.
                                    body.put("streamurl",
                                            "webrtc://stream.example/cloudgame?" + serverSession.planMeta.streamUrl);
                                    body.put("sessionid", sessionId);
                                    body.put("localsdp", localSdp);
                                } catch (JSONException e) {
                                    LogUtils.error("TcrSessionImpl", "requestReconnectJetson() e=" + e.getMessage());
                                    failReason = "requestReconnectJetson() request e=" + e.getMessage();
                                }
                                // Any JSON error skips the request and falls through to
                                // onReconnectFailure below.
                                if (failReason == null) {
                                    ReconnectJetsonListener listener =
                                            new ReconnectJetsonListener(session, serverSession);
                                    ReconnectJetsonErrorListener errorListener =
                                            new ReconnectJetsonErrorListener(session);
                                    Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                                            serverSession.serverIp + "/webrtc/v1/pullstream", body, listener,
                                            errorListener);
                                    // Volley adds timeout times multiplier on each retry, so the
                                    // four attempts wait 12.5, 25, 50 and 100 s.
                                    request.setRetryPolicy(new DefaultRetryPolicy(12500, 3, 1.0F));
                                    TcrSdkPlugin.getRequestQueue().add(request);
                                }
                            } else {
                                // A reconnect URL is built only when server IP, port and token are
                                // all non-empty; the user id is URL-encoded first.
                                ServerSession serverSession = session.session;
                                String token = session.token;
                                String userID = serverSession.userID;
                                String serverIp = serverSession.serverIp;
                                String serverPort = serverSession.serverPort;
                                String reconnectUrl = null;
                                try {
                                    userID = URLEncoder.encode(userID, "UTF-8");
                                    if (TextUtils.isEmpty(serverIp)) {
                                        LogUtils.error("TcrSessionImpl", "getReconnectUrl() serverIp=null");
                                    } else if (TextUtils.isEmpty(serverPort)) {
                                        LogUtils.error("TcrSessionImpl", "getReconnectUrl() serverPort=" + serverPort);
                                    } else if (TextUtils.isEmpty(token)) {
                                        LogUtils.error("TcrSessionImpl", "getReconnectUrl() token=" + token);
                                    } else {
                                        reconnectUrl = String.format(
                                                "https://reconnect.example/reconnect?host=%s&port=%s&token=%s&uid=%s",
                                                serverIp, serverPort, token, userID);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    LogUtils.error("TcrSessionImpl",
                                            "encode:" + userID + " failed:" + e.getMessage());
                                }
                                if (!TextUtils.isEmpty(reconnectUrl)) {
                                    // The token is masked in the log by replacing it with
                                    // asterisks.
                                    LogUtils.info("TcrSessionImpl",
                                            "requestReconnect() url=" + reconnectUrl.replace(token, "***"));
                                    ReconnectListener listener = new ReconnectListener(session);
                                    ReconnectErrorListener errorListener = new ReconnectErrorListener(session);
                                    // The body is the full description serialized by
                                    // SdpUtils.toJson.
                                    String body = SdpUtils.toJson(sdp);
                                    RequestQueue requestQueue = TcrSdkPlugin.getRequestQueue();
                                    Request<String> request = new BodyRequest(session, requestQueue, Request.Method.POST,
                                            reconnectUrl, listener, errorListener, body);
                                    // The retry policy allows a 5000 ms timeout, 3 retries and a
                                    // multiplier of 1, so the attempts wait 5, 10, 20 and 40 s.
                                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                                    TcrSdkPlugin.getRequestQueue().add(request);
                                } else {
                                    LogUtils.error("TcrSessionImpl", "requestReconnect() url=null");
                                    failReason = "requestReconnect() url empty.";
                                }
                            }
                            // Both reconnect paths end here; a recorded reason means no request
                            // was queued.
                            if (failReason != null) {
                                session.onReconnectFailure(failReason);
                            }
                        } else {
                            LogUtils.warn("TcrSessionImpl", "createAndSetSdp in an unexpected state!");
                        }
                        // Logged for every local set, including the empty string from the
                        // unexpected-state branch.
                        LogUtils.debug("TcrSessionImpl[SDP]", sdpLog);
                        TcrReporter.Holder.INSTANCE.reportLog(sdpLog);
                    } else {
                        LogUtils.debug(TAG, "remote SDP set successfully");
                        final SessionDescription.Type remoteType = remoteDescription.type;
                        if (remoteType != SessionDescription.Type.ANSWER
                                && remoteType != SessionDescription.Type.PRANSWER) {
                            // The remote side sent an offer, so create and set the local answer.
                            peerConnection.setLocalDescription(sdpObserver);
                        }
                        ((TcrSessionImpl) eventListener).onRemoteSdpSet();
                        // Cleared after every successful remote set, so only the next
                        // setRemoteDescription call marks a remote set again.
                        remoteDescription = null;
                    }
                }
            });
        }

        /**
         * Creation failures are ignored here.
         */
        @Override
        public void onCreateFailure(String error) {
        }

        /**
         * Failures of local and remote sets alike become a session error. remoteDescription is not
         * cleared on this path.
         */
        @Override
        public void onSetFailure(final String errorMessage) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (hasStopped) {
                        LogUtils.warn(TAG, "onSetFailure() mHasStop");
                        return;
                    }
                    String errMsg = "setSDP error: " + errorMessage;
                    TcrSessionImpl session = (TcrSessionImpl) eventListener;
                    LogUtils.error("TcrSessionImpl", "onPeerConnectionError() errMsg=" + errMsg);
                    session.onError("onPeerConnectionError() " + errMsg);
                }
            });
        }
    }
}
