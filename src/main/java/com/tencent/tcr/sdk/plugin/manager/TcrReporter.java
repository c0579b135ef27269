/*
 * Collects telemetry as JSON and uploads it, HMAC-signed, through a Volley request queue. Stat
 * records from addPerfRecord and addEventRecord pass through appendRecord into a capped buffer
 * guarded by recordLock; flush swaps that buffer out and posts it as one bulk request, and a
 * failed request puts the batch back. Log text goes through reportLog, which queues it in
 * pendingLogs while that list exists or else sends it as its own request on the task scheduler.
 * signatureKey and requestQueue must be set before anything is sent.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.component.utils.Logger;
import com.tencent.tcr.sdk.hide.TaskExecutor;
import com.tencent.tcr.sdk.plugin.constant.PlaybackStats;
import com.tencent.tcr.sdk.plugin.network.RedirectStringRequest;
import com.tencent.tcr.sdk.plugin.utils.EncodingUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TcrReporter {

    /**
     * Common fields merged into every stat record and read by key in reportLog; concurrent so
     * callers may update it while records are built.
     */
    public final ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
    /**
     * Guards every read, swap and append of records; the empty array serves only as a lock object.
     */
    public final byte[] recordLock = new byte[0];
    /**
     * Guards adds to pendingLogs in reportLog.
     */
    public final byte[] logLock = new byte[0];
    /**
     * Stat records waiting for flush, which replaces the list rather than clearing it, so readers
     * must go through the current field.
     */
    public @NonNull
    volatile ArrayList<JSONObject> records = new ArrayList<>(100);
    /**
     * HMAC key for request signatures; while null or empty, sendReport drops every report without
     * sending.
     */
    public volatile String signatureKey;
    public volatile RequestQueue requestQueue;
    public volatile ScheduledFuture<?> flushFuture;
    /**
     * While non-null, reportLog queues log text here instead of sending it.
     */
    public volatile ArrayList<String> pendingLogs = new ArrayList<>();
    /**
     * When false, addPerfRecord writes only the basic network fields and skips the frame, packet
     * and codec block.
     */
    public volatile boolean perfEnabled = true;

    /**
     * Uploads all buffered stat records as one bulk request; with none buffered it returns without
     * a request.
     */
    public static void flush(TcrReporter reporter) {
        ArrayList<JSONObject> toReport;
        synchronized (reporter.recordLock) {
            if (reporter.records.size() == 0) {
                return;
            }
            // Swapping in a fresh list under the lock lets appenders continue while the old batch
            // is serialized and sent outside it.
            toReport = reporter.records;
            reporter.records = new ArrayList<>(100);
        }
        JSONArray bulk = new JSONArray();
        Iterator<JSONObject> iterator = toReport.iterator();
        while (iterator.hasNext()) {
            JSONObject record = iterator.next();
            bulk.put(record);
        }
        // The batch is passed along so a failed request can put its records back into the buffer.
        reporter.sendReport(10001, bulk, "https://stats.example/report_metric_bulk", toReport);
    }

    /**
     * Adds one field, logging and swallowing any JSONException so a bad value never aborts
     * building the record.
     */
    public static void putParam(@NonNull JSONObject record, @NonNull String key, Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            Logger.error("TcrReporter", "putParams2Record key=" + key + " value=" + value + " e=" + e.getMessage());
        }
    }

    public static void putParams(@NonNull JSONObject record, @NonNull Map<String, Object> params) {
        try {
            // A JSONException stops this loop, so entries after the failing one are left out of
            // the record.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                record.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Logger.error("TcrReporter", "putParams2Record e=" + e.getMessage());
        }
    }

    /**
     * Wraps bulk as an object with metric and bulk, signs the body and posts it to url with the
     * signature as the sig query parameter. Requires a non-empty signatureKey and a non-null
     * requestQueue; the response is only logged.
     */
    public final void sendReport(final int type, JSONArray bulk, String url, final ArrayList<JSONObject> batch) {
        if (TextUtils.isEmpty(signatureKey)) {
            Logger.warn("TcrReporter", "doReport() mSignatureKey empty");
            return;
        }
        final JSONObject data = new JSONObject();
        try {
            // Type 10001 marks stat batches; any other type, such as 10000 from reportLog, is sent
            // as a log.
            data.put("metric", type == 10001 ? "cg_client_stat" : "cg_client_log");
            data.put("bulk", bulk);
        } catch (JSONException e) {
            Logger.error("TcrReporter", "doReport() e=" + e.getMessage());
        }
        String metricStr = data.toString();
        // HMAC-SHA256 signature over at most the first 128 bytes of the body
        Charset charset = EncodingUtils.CHARSET;
        byte[] signed = metricStr.getBytes(charset);
        String key = signatureKey;
        // Only the first 128 bytes are signed: a 300-byte body signs bytes 0 to 127, while a
        // 90-byte body is signed whole.
        if (signed.length >= 128) {
            byte[] head = new byte[128];
            System.arraycopy(signed, 0, head, 0, 128);
            signed = head;
        }
        String sign;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(charset), "HmacSHA256"));
            byte[] digest = mac.doFinal(signed);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; digest != null && i < digest.length; i++) {
                // Masking with 0xff keeps negative bytes positive and the padding keeps two digits
                // per byte, so 0x0a gives 0a and a 32-byte digest gives 64 hex characters.
                String h = Integer.toHexString(digest[i] & 0xff);
                if (h.length() == 1) {
                    hex.append('0');
                }
                hex.append(h);
            }
            sign = hex.toString().toLowerCase();
        } catch (Exception e) {
            // On any signing error the request still goes out, with an empty sig value.
            Logger.error("StringUtil", "generate sha256 failure:" + e);
            sign = "";
        }
        final String urlFinal = url + "?sig=" + sign;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An unparseable response leaves code at 0, so it logs only the JSON warning and
                // not the code error.
                int code = 0;
                try {
                    code = new JSONObject(response).getInt("code");
                } catch (JSONException e) {
                    Logger.warn("TcrReporter", "doReport() json error. response=" + response);
                }
                if (code != 0) {
                    Logger.error("TcrReporter", "doReport() code error. response=" + response);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only stat batches are requeued on failure, and log failures are logged locally.
                // batch is null for logs, so the requeue must stay inside this branch.
                if (type == 10001) {
                    Logger.error("TcrReporter", "report data failure:" + volleyError + " msg=" + volleyError.getMessage());
                    synchronized (recordLock) {
                        records.addAll(batch);
                    }
                    return;
                }
                Logger.errorLocal("TcrReporter", "report log failure:" + volleyError + " msg=" + volleyError.getMessage());
            }
        };
        // The body is the JSON string built above.
        final RedirectStringRequest request = new RedirectStringRequest(requestQueue, Request.Method.POST, urlFinal, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return metricStr.getBytes(EncodingUtils.CHARSET);
            }
        };
        requestQueue.add(request);
    }

    /**
     * Checks pendingLogs once without the lock, then again under logLock so a buffer set to null
     * meanwhile is not written to.
     */
    public void reportLog(final String content) {
        if (pendingLogs != null) {
            synchronized (this.logLock) {
                if (pendingLogs != null) {
                    pendingLogs.add(content);
                    return;
                }
            }
        }
        // Otherwise the log is built and sent off the caller's thread as a one-entry bulk.
        TaskExecutor.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long timestamp = System.currentTimeMillis();
                    // A missing param gives null, and JSONObject.put with a null value leaves that
                    // key out of the entry.
                    String requestId = (String) params.get("request_id");
                    String server = (String) params.get("server_ip");
                    String userId = (String) params.get("user_id");
                    String deviceId = (String) params.get("device_id");
                    JSONObject logEntry = new JSONObject();
                    logEntry.put("timestamp", timestamp);
                    logEntry.put("request_id", requestId);
                    logEntry.put("server_ip", server);
                    logEntry.put("device_id", deviceId);
                    logEntry.put("user_id", userId);
                    logEntry.put("content", content);
                    JSONArray array = new JSONArray();
                    array.put(logEntry);
                    sendReport(10000, array, "https://stats.example/report_log_bulk", null);
                } catch (JSONException e) {
                    Logger.debug("TcrReporter", "put " + content + " failed:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds one stat record from stats plus shared fields and appends it; returns false for null
     * stats or a full buffer.
     */
    public boolean addPerfRecord(PlaybackStats stats, Map<String, Object> other) {
        if (stats == null) {
            return false;
        }
        JSONObject record = new JSONObject();
        if (other != null) {
            putParams(record, other);
        }
        // params is merged after other, so a key present in both takes the value from params.
        putParams(record, params);

        try {
            record.put("timestamp", System.currentTimeMillis());
            record.put("stun_ping_req", stats.stunPingRequests);
            record.put("stun_ping_resp", stats.stunPingResponses);
            // 从收到到第一帧到解码的耗时
            record.put("first_frame_to_decoded_ms", stats.firstFrameToDecodedMs);
            // cpu使用率
            String cpuStr = stats.cpu;
            if (!TextUtils.isEmpty(cpuStr)) {
                try {
                    // A cpu string such as 12.5 is stored as the float 12.5; an unparseable one is
                    // left out with a warning.
                    float cpuVal = Float.parseFloat(cpuStr);
                    record.put("cpu", cpuVal);
                } catch (NumberFormatException e) {
                    Logger.warn("TcrReporter", "putIntVal() NFE value=" + cpuStr);
                }
            }

            // gpu使用率
            if (!TextUtils.isEmpty(stats.gpu)) {
                record.put("gpu", stats.gpu);
            }
            record.put("load_cost_time", stats.connectTimeMs);
            // 输入延迟
            record.put("input_delay", stats.inputDelay);
            record.put("rtt", stats.rtt);
            // raw rtt，原rtt
            record.put("raw_rtt", stats.rawRtt);

            if (perfEnabled) {
                record.put("freeze_duration", stats.freezeDuration);
                record.put("freeze_count", stats.freezeCount);
                // 最近10s内卡顿的时长
                record.put("freeze_duration_last_10seconds", stats.freezeLast10s);
                //解码帧数
                record.put("frame_decoded", stats.framesDecoded);
                record.put("frame_dropped", stats.framesDropped);
                // 接收帧数
                record.put("frame_received", stats.framesReceived);
                record.put("jitter_buffer", stats.jitterBufferMs);
                record.put("fps", stats.getRenderFps());
                // 码率
                record.put("bit_rate", stats.videoBitrateReceived * 1.0);
                // nack
                record.put("nack", stats.nackCount);
                // 收包数
                record.put("packet_received", stats.videoPacketsReceived);
                // 收包丢包
                record.put("packet_lost", stats.videoPacketsLost);
                record.put("video_packet_sent", stats.videoPacketsSent);
                record.put("bytes_received", stats.bytesReceived);
                // audioPacketLost
                record.put("audio_packet_lost", 0);
                // audioPacketReceived
                record.put("audio_packet_received", 0L);
                // audioPacketSent
                record.put("audio_packet_sent", stats.audioPacketsSent);
                // codec_name
                record.put("codec_name", stats.codec);
                // codec_impl
                record.put("codec_impl", stats.codecImpl);
                // interfame_delay_max_ms
                record.put("interfame_delay_max_ms", stats.interframeDelayMaxMs);
                record.put("delay", stats.currentDelayMs);
                record.put("render_frame_rate", stats.getRenderFps());
                record.put("receive_frame_rate", stats.fpsReceived);
                record.put("decoded_frame_rate", stats.fpsDecoded);

                record.put("target_delay", stats.targetDelayMs);

                record.put("decode_ms", stats.decodeMs);

                record.put("max_decode_ms", stats.maxDecodeMs);

                record.put("render_delay_ms", stats.renderDelayMs);

                record.put("min_playout_delay_ms", stats.minPlayoutDelayMs);
            }
        } catch (JSONException e) {
            // A JSONException here skips the remaining fields, but the partly built record is
            // still appended.
            Logger.error("TcrReporter", "addRecord() perf ex=" + e.getMessage());
        }
        return appendRecord(record);
    }


    /**
     * Records a single named event with the shared fields and a timestamp; a name of timestamp
     * would overwrite that timestamp.
     */
    public boolean addEventRecord(@NonNull String name, @NonNull Object value) {
        JSONObject record = new JSONObject();
        putParams(record, this.params);
        putParam(record, "timestamp", System.currentTimeMillis());
        putParam(record, name, value);
        return appendRecord(record);
    }

    /**
     * Adds a record unless the buffer already holds more than 100; the check lets an add at size
     * 100 succeed, giving 101 records, and the next add fails.
     */
    public boolean appendRecord(JSONObject record) {
        synchronized (recordLock) {
            int size = records.size();
            if (size > 100) {
                Logger.error("TcrReporter", "addRecord() fail. size=" + size);
                return false;
            }
            return records.add(record);
        }
    }

    /**
     * The holder class is initialized on first access, creating one shared reporter lazily.
     */
    public static class Holder {
        public static final TcrReporter INSTANCE = new TcrReporter();
    }
}
