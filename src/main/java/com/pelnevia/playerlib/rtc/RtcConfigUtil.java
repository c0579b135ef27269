/*
 * Builds a default RTC session configuration from plain field holders and serializes it to a JSON
 * string. createSessionConfig fills every section with constants and varies only the session id.
 * toJson writes the bitrate, ICE server, NAT and data channel sections as nested objects, and uses
 * zeros or empty strings when a section object is null. Video codecs are written as enum ordinals,
 * so reordering the constants changes the output. putOrDefault is the only write path; it swallows
 * JSON errors and leaves that key absent.
 */
package com.pelnevia.playerlib.rtc;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtcConfigUtil {
    public static SessionConfig createSessionConfig(long sessionId) {
        BitrateConfig bitrateConfig = new BitrateConfig();
        bitrateConfig.minBitrateKbps = 50;
        bitrateConfig.maxBitrateKbps = 50;
        bitrateConfig.startBitrateKbps = 50;

        // List order becomes array order: kH264 then kH265, written as 0 and 1.
        Vector<VideoCodec> videoCodecs = new Vector<VideoCodec>();
        videoCodecs.add(VideoCodec.kH264);
        videoCodecs.add(VideoCodec.kH265);

        IceServerConfig stunServer = new IceServerConfig();
        stunServer.url = "";
        stunServer.username = "";
        stunServer.password = "";

        NatConfig natConfig = new NatConfig();
        // These values match what toJson writes for a null NAT section, so both cases give the
        // same JSON.
        natConfig.enable = 0;
        natConfig.localPort = 0;
        natConfig.natPort = 0;
        natConfig.natIp = "";

        DataChannelConfig dcConfig = new DataChannelConfig();
        dcConfig.label = "PlayerRtc";
        dcConfig.ordered = 1;
        // These -1 values pass through toJson unchanged; only a null section turns them into 0.
        dcConfig.maxRetransmitTime = -1;
        dcConfig.maxRetransmits = -1;

        // The positional arguments give 2 channels, a 48000 Hz sample rate and stats every 1000
        // ms, followed by the rtc config string, which is passed through as it is.
        SessionConfig config = new SessionConfig(sessionId,
                bitrateConfig,
                videoCodecs,
                2,
                48000,
                stunServer,
                natConfig,
                dcConfig,
                1000,
                "YXRTC-Global-Config/enable_emb:1,enable_receive_audio:1,enable_receive_video:1,enable_avsync:0,receive_video_nowait:1,enable_vp8_enc:0/YXRTC-Log-Config/path:.\\\\\\\\logs\\\\\\\\webrtc\\\\\\\\,level:2,max_size_mb:20,max_num:50/YXRTC-Debug-Config/dumpfile_path:..\\\\\\\\loARS\\\\\\\\ARSproxy\\\\\\\\,save_video_es:0,save_pcm:0,video_loopback:0/YXRTC-Sender-Config/pacer_rate:2,rtc_nack_rtt_coefficient:50/YXRTC-Fec-Config/rtc_open_fec:2,loss_filter_mode:2,enable_matrix:1,matrix_threshold:9,rtt:0,p1:0-20,p2:5-50,p3:100-50/WebRTC-ForceSendPlayoutDelay/min_ms:0,max_ms:0/");
        return config;
    }

    public static String toJson(SessionConfig config) {
        JSONObject sessionJson = new JSONObject();

        // Primitive values are autoboxed and are never null, so their defaults are never used; a
        // default only matters for object values such as rtcConfig.
        putOrDefault(sessionJson, "session_id", config.sessionId, 0L);
        // is_server is always written as false; SessionConfig has no such field.
        putOrDefault(sessionJson, "is_server", false, false);

        JSONObject bitrateJson = new JSONObject();
        int minBitrateKbps = 0;
        int maxBitrateKbps = 0;
        int startBitrateKbps = 0;
        // A null bitrate section still produces a bitrate object, with all three values set to 0.
        if (config.bitrate != null) {
            minBitrateKbps = config.bitrate.minBitrateKbps;
            maxBitrateKbps = config.bitrate.maxBitrateKbps;
            startBitrateKbps = config.bitrate.startBitrateKbps;
        }
        putOrDefault(bitrateJson, "min_bitrate_kbps", minBitrateKbps, 0);
        putOrDefault(bitrateJson, "max_bitrate_kbps", maxBitrateKbps, 0);
        putOrDefault(bitrateJson, "start_bitrate_kbps", startBitrateKbps, 0);
        // The nested object is never null, so the section key is always present.
        putOrDefault(sessionJson, "bitrate", bitrateJson, null);

        JSONArray videoCodecsJsonArray = new JSONArray();
        if (config.videoCodecs != null) {
            for (VideoCodec videoCodec : config.videoCodecs) {
                // ordinal gives 0 for kH264 and 1 for kH265, so the list from createSessionConfig
                // is written as [0,1].
                videoCodecsJsonArray.put(videoCodec.ordinal());
            }
        }
        putOrDefault(sessionJson, "video_codecs", videoCodecsJsonArray, null);


        putOrDefault(sessionJson, "num_channels", config.numChannels, 1);

        putOrDefault(sessionJson, "sample_rate_hz", config.sampleRateHz, 0);

        String iceUrl = "";
        String username = "";
        String password = "";
        if (config.stunServer != null) {
            // Null strings inside a non-null section still get their defaults through
            // putOrDefault, so a null password is written as an empty string.
            iceUrl = config.stunServer.url;
            username = config.stunServer.username;
            password = config.stunServer.password;
        }
        JSONObject iceServerJson = new JSONObject();
        putOrDefault(iceServerJson, "url", iceUrl, "");
        putOrDefault(iceServerJson, "username", username, "");
        putOrDefault(iceServerJson, "password", password, "");
        putOrDefault(sessionJson, "stun_server", iceServerJson, null);

        int enable = 0;
        int local_port = 0;
        int nat_port = 0;
        String nat_ip = "";
        if (config.natConfig != null) {
            enable = config.natConfig.enable;
            local_port = config.natConfig.localPort;
            nat_port = config.natConfig.natPort;
            nat_ip = config.natConfig.natIp;
        }
        JSONObject natConfigJson = new JSONObject();
        putOrDefault(natConfigJson, "enable", enable, 0);
        putOrDefault(natConfigJson, "local_port", local_port, 0);
        putOrDefault(natConfigJson, "nat_port", nat_port, 0);
        putOrDefault(natConfigJson, "nat_ip", nat_ip, "");
        putOrDefault(sessionJson, "nat_config", natConfigJson, null);

        int ordered = 0;
        String label = "";
        int maxRetransmitTime = 0;
        int maxRetransmits = 0;
        if (config.dataChannelConfig != null) {
            ordered = config.dataChannelConfig.ordered;
            label = config.dataChannelConfig.label;
            maxRetransmitTime = config.dataChannelConfig.maxRetransmitTime;
            maxRetransmits = config.dataChannelConfig.maxRetransmits;
        }
        JSONObject dcConfigJson = new JSONObject();
        putOrDefault(dcConfigJson, "label", label, "");
        // The field ordered is written under the key is_ordered.
        putOrDefault(dcConfigJson, "is_ordered", ordered, 0);
        putOrDefault(dcConfigJson, "max_retransmit_time", maxRetransmitTime, 0);
        putOrDefault(dcConfigJson, "max_retransmits", maxRetransmits, 0);
        putOrDefault(sessionJson, "dc_config", dcConfigJson, null);

        putOrDefault(sessionJson, "stats_interval_ms", config.statsIntervalMs, -1);
        // rtcConfig is the only top-level object field, so only here does a null become the
        // default empty string.
        putOrDefault(sessionJson, "rtc_config", config.rtcConfig, "");

        // Produces compact JSON; org.json does not guarantee the key order within each object.
        return sessionJson.toString();
    }

    private static void putOrDefault(JSONObject json, String key, Object value, Object defaultValue) {
        try {
            // On JSONException the key is left out and serialization carries on with the next key.
            json.put(key, value == null ? defaultValue : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutable holder; ended starts false, and toJson never writes it.
     */
    public static class SessionConfig {
        public long sessionId;
        public BitrateConfig bitrate;
        public Vector<VideoCodec> videoCodecs;
        public int numChannels;
        public int sampleRateHz;
        public IceServerConfig stunServer;
        public NatConfig natConfig;
        public DataChannelConfig dataChannelConfig;
        public int statsIntervalMs;
        public String rtcConfig;
        public boolean ended;

        /**
         * Stores each argument as given; the codec Vector is shared, not copied.
         */
        public SessionConfig(long sessionId, BitrateConfig bitrate, Vector<VideoCodec> videoCodecs, int numChannels, int sampleRateHz, IceServerConfig stunServer, NatConfig natConfig, DataChannelConfig dataChannelConfig, int statsIntervalMs, String rtcConfig) {
            this.sessionId = sessionId;
            this.bitrate = bitrate;
            this.videoCodecs = videoCodecs;
            this.numChannels = numChannels;
            this.sampleRateHz = sampleRateHz;
            this.stunServer = stunServer;
            this.natConfig = natConfig;
            this.dataChannelConfig = dataChannelConfig;
            this.statsIntervalMs = statsIntervalMs;
            this.rtcConfig = rtcConfig;
            this.ended = false;
        }
    }

    /**
     * The holders below have public fields and no defaults beyond Java's zero and null.
     */
    public static class DataChannelConfig {
        public String label;
        public int ordered;
        public int maxRetransmitTime;
        public int maxRetransmits;
    }

    public static class NatConfig {
        public int enable;
        public int localPort;
        public int natPort;
        public String natIp;
    }

    public static class IceServerConfig {
        public String url;
        public String username;
        public String password;
    }

    public static class BitrateConfig {
        public int minBitrateKbps;
        public int maxBitrateKbps;
        public int startBitrateKbps;
    }

    public enum SdpType {
        kOffer,
        kAnswer
    }

    public enum LogLevel {
        kVerbose,
        kInfo,
        kWarning,
        kError
    }

    public enum VideoCodec {
        kH264,
        kH265
    }
}
