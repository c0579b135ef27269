/*
 * Sends one JSON POST per call over HttpURLConnection and reports the outcome to a ResultCallback
 * on the calling thread. The connection is closed in finally before either callback runs. The
 * status is read once, and the same 2xx test picks both the stream to read and the callback to
 * call.
 */
package com.pelnevia.m1.base.http;

import com.pelnevia.baselib.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP POST; callers run it on their own executors.
 */
public final class HttpClient {
    /**
     * Connect and read each wait up to this long, separately.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * A 2xx answer goes to onSuccess with the body; any other status to onError(status, body),
     * and an IO failure to onError(-1, message). Null header values are left out.
     */
    public static void post(String url, Map<String, String> headers, String body, ResultCallback<String> callback) {
        int status;
        String answer;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            // Set before the caller's headers; setRequestProperty replaces existing values, so a
            // Content-Type entry in headers overrides it.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                // A null body is sent as an empty one.
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }
            status = conn.getResponseCode();
            // A 404, for example, reads the error stream, which can be null; read turns that into
            // an empty string.
            answer = read(status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream());
        } catch (Exception e) {
            // Failures while reading the body land here too, so a call ends in exactly one
            // callback.
            callback.onError(-1, String.valueOf(e));
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (status / 100 == 2) {
            callback.onSuccess(answer);
        } else {
            callback.onError(status, answer);
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded only after all bytes are collected, so a multi-byte character split across
            // two buffers still decodes whole.
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
