/*
 * Drives a native RTC playback session. Construction points the engine's native logs at an app
 * folder and starts an audio worker; createRtcInstance initializes the engine from a session
 * config. setRemoteSdp applies a remote offer and hands the resulting answer to the event
 * listener, and inputData forwards raw bytes to the engine. The view's surface events reach the
 * public surfaceCallback, which builds a video decoder for each new surface and relays size
 * changes; onDestroy tears everything down in one pass.
 */
package com.pelnevia.playerlib;

import android.content.Context;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pelnevia.playerlib.audio.AudioPlayer;
import com.pelnevia.playerlib.decoder.VideoDecoder;
import com.pelnevia.playerlib.rtc.PlayerRtcEngine;
import com.pelnevia.playerlib.rtc.RtcConfigUtil;
import com.pelnevia.playerlib.rtc.RtcObserver;

import java.io.BufferedOutputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerManager {
    static {
        // Runs once per class load, before any instance can reach the engine.
        PlayerRtcEngine.loadLibraryOnce();
    }

    private final PlayerEventListener listener;
    private final PlayerRtcEngine rtcEngine;
    private AudioPlayer audioPlayer;
    private VideoDecoder decoder;
    private long lastTimestamp = 0;
    private BufferedOutputStream recordVideoStream = null;
    private BufferedOutputStream recordAudioStream = null;

    private boolean playing = false;
    private boolean started = false;
    private boolean destroyed = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Field initializers run before the constructor body, so this no-op observer already exists
     * when it is handed to the engine.
     */
    private RtcObserver rtcListener = new RtcObserver() {
    };

    public PlayerManager(Context context, PlayerEventListener eventListener) {
        Objects.requireNonNull(context, "PlayerManager -> context is null");

        listener = eventListener;
        // Instantiate an RTC Engine.
        rtcEngine = new PlayerRtcEngine(rtcListener);
        try {
            // getExternalFilesDir can return null; the resulting NullPointerException is swallowed
            // and native logging is then not configured.
            String cacheDir = context.getExternalFilesDir("").getAbsolutePath();
            String logDir = cacheDir + "/nativelogs";
            initRtcEngine(logDir);
        } catch (Exception ignored) {
        }

        audioPlayer = new AudioPlayer();
        audioPlayer.start();
    }

    /**
     * Builds the session config from sessionId, logs it as JSON and initializes the engine with that
     * JSON.
     */
    public void createRtcInstance(long sessionId) {
        Objects.requireNonNull(rtcEngine, "createRtcInstance -> rtcEngine is null");

        // Build the session configuration and initialize the RTC engine with it.
        RtcConfigUtil.SessionConfig sessionConfig = RtcConfigUtil.createSessionConfig(sessionId);
        Logger.logDebug("createRtcInstance");

        // The same JSON string is logged and then passed to the engine, so the debug log shows
        // exactly what was applied.
        String config = RtcConfigUtil.toJson(sessionConfig);
        Logger.logDebug("createRtcInstance:" + config);

        rtcEngine.initialize(config);
    }

    public void initRtcEngine(String logPath) {
        Logger.logDebug("initRtcEngine:logPath -> " + logPath);

        // The level goes over as the enum's ordinal, so its declaration order in RtcConfigUtil
        // decides the number the engine sees.
        rtcEngine.setLogger(logPath, RtcConfigUtil.LogLevel.kInfo.ordinal());
    }


    public void inputData(byte[] data) {
        Objects.requireNonNull(data, "inputData -> data is null");
        Objects.requireNonNull(rtcEngine, "inputData -> rtcEngine is null");

        // Pass the data to the RTC engine.
        rtcEngine.inputOtherData(data, data.length, true);
    }

    public void onDestroy() {
        // Set first so the flag is true even if a later step throws.
        destroyed = true;
        // Every release step sits in one try, so an exception, such as an IOException from closing
        // a stream, skips all the steps after it, including stopping the decoder and destroying
        // the engine.
        try {
            if (null != recordVideoStream) {
                recordVideoStream.close();
                recordVideoStream = null;
            }

            if (null != executor) {
                executor.shutdownNow();
            }

            if (null != recordAudioStream) {
                recordAudioStream.close();
                recordAudioStream = null;
            }

            if (null != decoder) {
                decoder.stop();
                decoder = null;
            }

            if (null != audioPlayer) {
                // The player's own loop also calls release on exit; release is synchronized and
                // null-checks the track, so calling it here does not release the track twice.
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }
            if (null != rtcEngine) {
                rtcEngine.destroy();
            }
            started = false;
            playing = false;
            rtcListener = null;

            Logger.logDebug("PlayManager: onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRemoteSdp(String sdp) {
        // TextUtils.isEmpty already covers null, so either check alone rejects both null and "".
        if (null == sdp || TextUtils.isEmpty(sdp)) {
            Logger.logError("setRemoteSdp -> sdp == null || TextUtils.isEmpty(sdp)");
            return;
        }
        Objects.requireNonNull(rtcEngine, "setRemoteSdp -> rtcEngine is null");
        // Set the remote offer SDP on the engine.
        boolean isSuccess = rtcEngine.setRemoteDescription(RtcConfigUtil.SdpType.kOffer.ordinal(), sdp);
        Logger.logDebug("setRemoteSdp -> isSuccess = " + isSuccess);

        // The answer is only requested after the engine accepted the offer; a rejected offer ends
        // with just the debug log.
        if (isSuccess) {
            // Obtain the local answer SDP.
            String answerSdp = rtcEngine.getLocalDescription(RtcConfigUtil.SdpType.kAnswer.ordinal());

            // Pass the answer SDP to the listener.
            if (null != listener) {
                listener.onAnswerSdp(answerSdp);
            }
        }

    }

    /**
     * A new decoder is built for each created surface; on surface loss it is only stopped, and the
     * next surface replaces it. The session registers it on the player's view.
     */
    public final SurfaceCallback surfaceCallback = new SurfaceCallback() {
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Surface surface = holder.getSurface();
            // When the holder has no surface, the previous decoder, if any, stays in place.
            if (null != surface) {
                decoder = new VideoDecoder(surface);

                decoder.initDecoder();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            if (null != decoder) {
                decoder.stop();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (null != listener) {
                listener.onSurfaceChanged(holder, format, width, height);
            }
        }
    };

}
