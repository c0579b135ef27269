/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A peer connection of the stand-in engine. Offers and answers are real SDP text built from the
 * transceivers and data channels. The transport is one TCP socket to the first candidate of the
 * remote description ("a=candidate:1 1 tcp 2130706431 host port typ host"); every data channel of
 * the connection sends and hears over it, each message one frame: u16 label length, label (UTF-8),
 * u8 binary flag, u32 payload length, payload (all big-endian). A frame for a label that is not an
 * open channel here is dropped. Once the socket is up the connection is CONNECTED and its channels
 * OPEN; when it breaks, DISCONNECTED and CLOSED. No media moves over the socket: while connected the
 * engine decodes its received video track as small I420 frames at a modest rate. Stats give the
 * bytes received over the socket, the video frames and the connect time (as the round trip).
 * Observer, SdpObserver, stats and channel callbacks run in order on one signaling thread.
 */
public class PeerConnection {
    public enum BundlePolicy { MAXBUNDLE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { CHECKING, CONNECTED, FAILED, DISCONNECTED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public static class IceServer {
    }

    /** The caller's settings; the stand-in dials only the remote candidate and applies none of them. */
    public static class RTCConfiguration {
        public int audioJitterBufferMaxPackets;
        public boolean audioJitterBufferFastAccelerate;
        public int iceUnwritableTimeMs;
        public int iceUnwritableMinChecks;
        public BundlePolicy bundlePolicy;
        public SdpSemantics sdpSemantics;
        public boolean enableImplicitRollback;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onConnectionChange(PeerConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    static final String TAG = "PeerConnection";
    static final int VIDEO_WIDTH = 320;
    static final int VIDEO_HEIGHT = 180;
    static final int VIDEO_FPS = 15;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> daemon(r, "twebrtc-signaling"));
    private final ScheduledExecutorService media = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "twebrtc-media"));
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private final long sessionId = System.currentTimeMillis();
    private final String iceUfrag = UUID.randomUUID().toString().substring(0, 8);
    private final String icePwd = UUID.randomUUID().toString().replace("-", "");
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    /** m-sections are numbered in the order they are first offered; dataMid is the data channels' one. */
    private int nextMid;
    private String dataMid;
    private int sdpVersion;
    private boolean negotiationNeeded;
    private boolean gathered;
    private String videoCodec;
    private volatile boolean closed;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private boolean transportStarted;
    private Socket socket;
    private DataOutputStream out;
    private final Object writeLock = new Object();
    private long connectMs = -1;
    private long bytesReceived;
    private VideoDecoder decoder;
    private long framesDecoded;
    private int frameLuma;
    private long fpsWindowStart;
    private long fpsWindowFrames;
    private double framesPerSecond;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void post(Runnable r) {
        try {
            signaling.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // closed: no more callbacks
        }
    }

    boolean isConnected() {
        return connectionState == PeerConnectionState.CONNECTED;
    }

    // ---- transceivers, channels, descriptions ----

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        RtpTransceiver t;
        synchronized (this) {
            int index = transceivers.size();
            boolean video = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            String trackId = (video ? "video" : "audio") + index;
            MediaStreamTrack track = video ? new VideoTrack(trackId) : new AudioTrack(trackId);
            t = new RtpTransceiver(mediaType, new RtpSender(), new RtpReceiver(track, "R" + index));
            transceivers.add(t);
        }
        checkNegotiation();
        return t;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            return null;
        }
        final DataChannel channel = new DataChannel(this, label);
        channels.add(channel);
        // A channel made while connected opens after twice the connect time, at least 20 ms: a 15
        // ms connect gives 30 ms and a 5 ms one gives 20 ms. The WebRTC engine opens it when its
        // SCTP handshake completes.
        if (isConnected()) {
            // The channel opens in-band on the running transport, which takes a round trip.
            media.schedule(() -> post(() -> openChannel(channel)), Math.max(20L, 2 * connectMs), TimeUnit.MILLISECONDS);
        }
        checkNegotiation();
        return channel;
    }

    void removeChannel(DataChannel channel) {
        channels.remove(channel);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** Sets an offer made from the transceivers and channels or, after a remote offer, the answer. */
    public void setLocalDescription(final SdpObserver sdpObserver) {
        post(() -> {
            SignalingState state;
            synchronized (this) {
                if (closed) {
                    state = SignalingState.CLOSED;
                } else if (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                    // An offer again while one is out replaces it.
                    localDescription = new SessionDescription(SessionDescription.Type.OFFER, buildOffer());
                    state = signalingState = SignalingState.HAVE_LOCAL_OFFER;
                } else if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    localDescription = new SessionDescription(SessionDescription.Type.ANSWER,
                            buildAnswer(Section.parse(remoteDescription.description)));
                    state = signalingState = SignalingState.STABLE;
                } else {
                    state = null;
                }
            }
            if (state == null || state == SignalingState.CLOSED) {
                sdpObserver.onSetFailure("SetLocalDescription called in wrong state: " + signalingState);
                return;
            }
            observer.onSignalingChange(state);
            if (!gathered) {
                gathered = true;
                // No local candidates: this end only dials the remote one.
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            sdpObserver.onSetSuccess();
            checkNegotiation();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription desc) {
        post(() -> {
            // Only the leading v= is checked here; the WebRTC engine parses the whole description
            // and fails on malformed lines.
            if (desc == null || desc.description == null || !desc.description.startsWith("v=")) {
                sdpObserver.onSetFailure("SetRemoteDescription failed to parse the session description");
                return;
            }
            List<Section> sections = Section.parse(desc.description);
            SignalingState state;
            String error = null;
            synchronized (this) {
                if (closed) {
                    error = "closed";
                } else if (desc.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    error = "Called in wrong state: " + signalingState;
                } else if (desc.type == SessionDescription.Type.OFFER && signalingState != SignalingState.STABLE
                        && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    error = "Called in wrong state: " + signalingState;
                } else if (desc.type == SessionDescription.Type.PRANSWER) {
                    error = "Provisional answers are not supported";
                }
                // The rollback happens here whatever enableImplicitRollback was set to, since the
                // configuration is ignored; the WebRTC engine rolls back only with that setting
                // on.
                if (error == null) {
                    // A remote offer meeting a local one rolls the local one back (implicit rollback).
                    signalingState = desc.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                            : SignalingState.STABLE;
                    remoteDescription = desc;
                }
                state = signalingState;
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            observer.onSignalingChange(state);
            for (Section s : sections) {
                applyRemoteSection(s);
            }
            sdpObserver.onSetSuccess();
            startTransport(sections);
            checkNegotiation();
        });
    }

    /** Fires onAddTrack and onTrack once for each media section the remote side sends on. */
    private void applyRemoteSection(Section s) {
        if (s.kind.equals("application") || !s.remoteSends) {
            return;
        }
        MediaStreamTrack.MediaType type = s.kind.equals("video")
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        RtpTransceiver t = null;
        synchronized (this) {
            for (RtpTransceiver x : transceivers) {
                if (s.mid.equals(x.mid) || (x.mid == null && t == null && x.mediaType == type)) {
                    t = x;
                }
            }
            if (t == null || t.receiving || t.mediaType != type) {
                return;
            }
            t.mid = s.mid;
            t.receiving = true;
            if (s.msidTrack != null) {
                t.getReceiver().track().id = s.msidTrack;
            }
            if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && s.codec != null) {
                videoCodec = s.codec;
            }
        }
        MediaStream stream = new MediaStream();
        MediaStreamTrack track = t.getReceiver().track();
        if (track instanceof VideoTrack) {
            stream.videoTracks.add((VideoTrack) track);
        } else {
            stream.audioTracks.add((AudioTrack) track);
        }
        observer.onAddTrack(t.getReceiver(), new MediaStream[] {stream});
        observer.onTrack(t);
    }

    /** Fires onRenegotiationNeeded when, in a stable state, negotiation becomes needed, not again until it is done. */
    private void checkNegotiation() {
        synchronized (this) {
            if (closed || signalingState != SignalingState.STABLE) {
                return;
            }
            if (!needsNegotiation()) {
                negotiationNeeded = false;
                return;
            }
            if (negotiationNeeded) {
                return;
            }
            negotiationNeeded = true;
        }
        post(() -> {
            synchronized (this) {
                if (closed || signalingState != SignalingState.STABLE || !negotiationNeeded) {
                    return;
                }
            }
            observer.onRenegotiationNeeded();
        });
    }

    /** True while a transceiver or the data channels have no m-section yet. */
    private boolean needsNegotiation() {
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) {
                return true;
            }
        }
        return dataMid == null && !channels.isEmpty();
    }

    private String buildOffer() {
        List<String> mids = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) {
                t.mid = String.valueOf(nextMid++);
            }
        }
        if (dataMid == null && !channels.isEmpty()) {
            dataMid = String.valueOf(nextMid++);
        }
        for (int mid = 0; mid < nextMid; mid++) {
            String m = String.valueOf(mid);
            for (RtpTransceiver t : transceivers) {
                if (m.equals(t.mid)) {
                    appendMedia(body, t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio",
                            m, "sendrecv", null);
                }
            }
            if (m.equals(dataMid)) {
                appendMedia(body, "application", m, null, null);
            }
            mids.add(m);
        }
        return header(mids) + body;
    }

    /** Answers each offered m-section: same kind and mid, the direction seen from this end. */
    private String buildAnswer(List<Section> offer) {
        List<String> mids = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (Section s : offer) {
            // The answer's direction only mirrors the offer; the WebRTC engine also narrows it by
            // its own transceiver's direction.
            String direction = s.direction.equals("sendonly") ? "recvonly"
                    : s.direction.equals("recvonly") ? "sendonly" : s.direction;
            appendMedia(body, s.kind, s.mid, s.kind.equals("application") ? null : direction, s.codec);
            if (s.kind.equals("application")) {
                dataMid = s.mid;
            }
            mids.add(s.mid);
        }
        return header(mids) + body;
    }

    private String header(List<String> mids) {
        // Answers carry a=setup:actpass too, and no a=fingerprint is written; the WebRTC engine
        // answers with active or passive and puts a DTLS fingerprint in every description.
        return "v=0\r\no=- " + sessionId + " " + (++sdpVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\na=msid-semantic: WMS\r\n"
                + "a=ice-ufrag:" + iceUfrag + "\r\na=ice-pwd:" + icePwd + "\r\na=setup:actpass\r\n";
    }

    /** One m-section; video lists the decoder factory's codecs (or only the answered one), audio opus. */
    private void appendMedia(StringBuilder sb, String kind, String mid, String direction, String onlyCodec) {
        if (kind.equals("application")) {
            sb.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                    .append("\r\na=sctp-port:5000\r\n");
            return;
        }
        StringBuilder lines = new StringBuilder();
        List<String> payloads = new ArrayList<>();
        if (kind.equals("video")) {
            int pt = 96;
            for (VideoCodecInfo c : factory.decoderFactory.getSupportedCodecs()) {
                if (onlyCodec != null && !onlyCodec.equalsIgnoreCase(c.name)) {
                    continue;
                }
                payloads.add(String.valueOf(pt));
                lines.append("a=rtpmap:").append(pt).append(' ').append(c.name).append("/90000\r\n");
                StringBuilder fmtp = new StringBuilder();
                for (Map.Entry<String, String> e : c.params.entrySet()) {
                    fmtp.append(fmtp.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
                }
                if (fmtp.length() > 0) {
                    lines.append("a=fmtp:").append(pt).append(' ').append(fmtp).append("\r\n");
                }
                pt++;
            }
        } else {
            // Audio lists only opus here; the WebRTC engine also offers other audio codecs such as
            // G722 and PCMU.
            payloads.add("111");
            lines.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
        }
        sb.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(String.join(" ", payloads))
                .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=").append(direction)
                .append("\r\na=rtcp-mux\r\n").append(lines);
    }

    /** What the engine reads of a remote m-section. */
    static final class Section {
        String kind;
        String mid = "";
        String direction = "sendrecv";
        boolean remoteSends = true;
        String msidTrack;
        String codec;
        String candidateHost;
        int candidatePort;

        static List<Section> parse(String sdp) {
            List<Section> sections = new ArrayList<>();
            Section session = new Section();
            Section cur = session;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    cur = new Section();
                    cur.kind = line.substring(2, line.indexOf(' '));
                    sections.add(cur);
                } else if (line.startsWith("a=mid:")) {
                    cur.mid = line.substring(6).trim();
                } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    cur.direction = line.substring(2);
                    cur.remoteSends = cur.direction.startsWith("send");
                } else if (line.startsWith("a=msid:")) {
                    String[] p = line.substring(7).trim().split(" ");
                    cur.msidTrack = p.length > 1 ? p[1] : null;
                } else if (line.startsWith("a=rtpmap:") && cur.codec == null) {
                    String[] p = line.split(" ");
                    cur.codec = p.length > 1 ? p[1].split("/")[0] : null;
                } else if (line.startsWith("a=candidate:") && session.candidateHost == null) {
                    String[] p = line.trim().split(" ");
                    if (p.length > 5) {
                        session.candidateHost = p[4];
                        session.candidatePort = Integer.parseInt(p[5]);
                    }
                }
            }
            if (session.candidateHost != null) {
                for (Section s : sections) {
                    s.candidateHost = session.candidateHost;
                    s.candidatePort = session.candidatePort;
                }
            }
            return sections;
        }
    }

    // ---- transport ----

    private void startTransport(List<Section> sections) {
        final String host;
        final int port;
        synchronized (this) {
            // With no candidate line in the remote description, the connection stays NEW, since
            // this engine dials only that candidate.
            if (transportStarted || sections.isEmpty() || sections.get(0).candidateHost == null) {
                return;
            }
            transportStarted = true;
            host = sections.get(0).candidateHost;
            port = sections.get(0).candidatePort;
        }
        connectionState = PeerConnectionState.CONNECTING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        Thread reader = daemon(() -> runTransport(host, port), "twebrtc-network");
        reader.start();
    }

    private void runTransport(String host, int port) {
        Socket s = new Socket();
        DataInputStream in;
        long start = System.nanoTime();
        try {
            Logging.log(Logging.Severity.LS_INFO, TAG, "connecting to " + host + ":" + port);
            s.connect(new InetSocketAddress(host, port), 10_000);
            s.setTcpNoDelay(true);
            in = new DataInputStream(s.getInputStream());
            synchronized (writeLock) {
                if (closed) {
                    s.close();
                    return;
                }
                socket = s;
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                connectMs = (System.nanoTime() - start) / 1_000_000L;
            }
        } catch (IOException e) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, "connect to " + host + ":" + port + " failed: " + e);
            post(() -> {
                connectionState = PeerConnectionState.FAILED;
                observer.onIceConnectionChange(IceConnectionState.FAILED);
                observer.onConnectionChange(PeerConnectionState.FAILED);
            });
            return;
        }
        post(this::onConnected);
        try {
            while (true) {
                byte[] label = new byte[in.readUnsignedShort()];
                in.readFully(label);
                final boolean binary = in.readUnsignedByte() == 1;
                int length = in.readInt();
                // The length is read as a signed int, so a length of 2^31 or more shows as
                // negative and ends the transport.
                if (length < 0) {
                    throw new IOException("bad frame length " + length);
                }
                final byte[] payload = new byte[length];
                in.readFully(payload);
                synchronized (writeLock) {
                    // Each frame counts its 7 header bytes (2 + 1 + 4) with its label and payload:
                    // a label chat with 10 payload bytes adds 21.
                    bytesReceived += 7 + label.length + length;
                }
                final String name = new String(label, StandardCharsets.UTF_8);
                post(() -> {
                    for (DataChannel c : channels) {
                        if (c.label().equals(name) && c.state() == DataChannel.State.OPEN) {
                            c.receive(binary, payload);
                            return;
                        }
                    }
                });
            }
        } catch (IOException e) {
            if (!closed) {
                Logging.log(Logging.Severity.LS_WARNING, TAG, "transport lost: " + e);
                post(this::onTransportLost);
            }
        }
    }

    private void onConnected() {
        if (closed) {
            return;
        }
        connectionState = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        for (DataChannel c : channels) {
            openChannel(c);
        }
        fpsWindowStart = System.nanoTime();
        // Frames are scheduled every 1000 / 15 = 66 ms, a little over 15 per second, from the
        // media thread rather than from received packets.
        media.scheduleAtFixedRate(this::decodeVideo, 0, 1000 / VIDEO_FPS, TimeUnit.MILLISECONDS);
    }

    private void openChannel(DataChannel c) {
        if (isConnected() && c.state() == DataChannel.State.CONNECTING) {
            c.setState(DataChannel.State.OPEN);
        }
    }

    private void onTransportLost() {
        if (closed || !isConnected()) {
            return;
        }
        connectionState = PeerConnectionState.DISCONNECTED;
        closeSocket();
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        for (DataChannel c : channels) {
            if (c.state() != DataChannel.State.CLOSED) {
                c.setState(DataChannel.State.CLOSED);
            }
        }
    }

    /** Writes one frame; false when the socket is not up or the write fails. */
    boolean transportSend(String label, boolean binary, byte[] payload) {
        byte[] name = label.getBytes(StandardCharsets.UTF_8);
        synchronized (writeLock) {
            if (out == null) {
                return false;
            }
            try {
                out.writeShort(name.length);
                out.write(name);
                out.writeByte(binary ? 1 : 0);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }

    private void closeSocket() {
        synchronized (writeLock) {
            out = null;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    // ---- received video ----

    /** One frame of the received video track, while connected and the remote side sends video. */
    private void decodeVideo() {
        if (!isConnected()) {
            return;
        }
        RtpTransceiver video = null;
        synchronized (this) {
            for (RtpTransceiver t : transceivers) {
                if (t.receiving && t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    video = t;
                }
            }
        }
        if (video == null) {
            return;
        }
        if (decoder == null) {
            VideoCodecInfo info = null;
            for (VideoCodecInfo c : factory.decoderFactory.getSupportedCodecs()) {
                // Takes the first codec, replaced by the first that matches videoCodec when the
                // first does not. With DefaultVideoDecoderFactory's two H264 entries and
                // videoCodec H264, the high-profile entry stays, and a null videoCodec also keeps
                // the first.
                if (info == null || c.name.equalsIgnoreCase(videoCodec) && !info.name.equalsIgnoreCase(videoCodec)) {
                    info = c;
                }
            }
            decoder = factory.decoderFactory.createDecoder(info);
            decoder.initDecode(new VideoDecoder.Settings(VIDEO_WIDTH, VIDEO_HEIGHT), null);
        }
        video.getReceiver().onPacket(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        frameLuma = (frameLuma + 4) % 220;
        VideoFrame frame = new VideoFrame(new VideoFrame.PlanarBuffer(VIDEO_WIDTH, VIDEO_HEIGHT, 16 + frameLuma), 0,
                System.nanoTime());
        synchronized (this) {
            framesDecoded++;
            fpsWindowFrames++;
            long now = System.nanoTime();
            if (now - fpsWindowStart >= 1_000_000_000L) {
                // For example, 16 frames over 1.05 s give 16 * 1e9 / 1.05e9, about 15.2 frames per
                // second; the window then restarts.
                framesPerSecond = fpsWindowFrames * 1e9 / (now - fpsWindowStart);
                fpsWindowStart = now;
                fpsWindowFrames = 0;
            }
        }
        ((VideoTrack) video.getReceiver().track()).deliver(frame);
        frame.release();
    }

    // ---- stats ----

    public void getStats(final RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(new RTCStatsReport(collectStats())));
    }

    /** Legacy stats: the round trip of the connection, taken as its connect time. */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> {
            String rtt;
            synchronized (writeLock) {
                rtt = String.valueOf(Math.max(connectMs, 0));
            }
            statsObserver.onComplete(new StatsReport[] {
                    new StatsReport(new StatsReport.Value[] {new StatsReport.Value("googRtt", rtt)})});
        });
        return true;
    }

    private Map<String, RTCStats> collectStats() {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> pair = new HashMap<>();
        synchronized (writeLock) {
            pair.put("bytesReceived", bytesReceived);
        }
        stats.put("CP", new RTCStats("candidate-pair", pair));
        synchronized (this) {
            for (RtpTransceiver t : transceivers) {
                if (t.receiving && t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("kind", "video");
                    m.put("framesReceived", framesDecoded);
                    m.put("framesDecoded", framesDecoded);
                    m.put("framesPerSecond", framesPerSecond);
                    if (decoder != null) {
                        m.put("frameWidth", VIDEO_WIDTH);
                        m.put("frameHeight", VIDEO_HEIGHT);
                        m.put("decoderImplementation", decoder.getImplementationName());
                        m.put("mimeType", "video/" + videoCodec);
                    }
                    stats.put("IT" + t.mid, new RTCStats("inbound-rtp", m));
                }
            }
        }
        return stats;
    }

    // ---- teardown ----

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            signalingState = SignalingState.CLOSED;
        }
        connectionState = PeerConnectionState.CLOSED;
        closeSocket();
        media.shutdownNow();
        signaling.shutdownNow();
        // Channels are disposed without an onStateChange, because dispose clears the observer
        // before marking them CLOSED; the WebRTC engine reports the closing to their observers.
        for (DataChannel c : channels) {
            c.dispose();
        }
        if (decoder != null) {
            decoder.release();
        }
    }

    public void dispose() {
        // Only closes here; the WebRTC engine's dispose also disposes its senders, receivers and
        // transceivers and frees the native connection.
        close();
    }
}
