/*
 * Plays raw PCM audio on a worker loop: frames waiting in a pending queue are written to a
 * streaming AudioTrack and then returned to a free pool for reuse. The pool is filled at
 * construction, and release empties both queues and frees the track whether the loop ends normally
 * or the track fails to set up.
 */
package com.pelnevia.playerlib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelnevia.playerlib.Logger;
import com.pelnevia.playerlib.decoder.WorkerThread;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AudioPlayer extends WorkerThread {

    //待播放的raw数据
    private final ConcurrentLinkedQueue<AudioFrame> pendingFrames = new ConcurrentLinkedQueue<>();
    //用来复用的数据存储结构
    private final ConcurrentLinkedQueue<AudioFrame> freeFrames = new ConcurrentLinkedQueue<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AudioTrack audioTrack;

    public AudioPlayer() {
        // 初始化数据
        for (int i = 0; i < 50; i++) {
            // Fifty 10000-byte frames, about 0.5 MB, are allocated up front, with size starting at
            // full capacity.
            AudioFrame frame = new AudioFrame();
            frame.data = new byte[10000];// 帧数据最大长度
            frame.size = 10000;
            freeFrames.offer(frame);
        }
    }

    @Override
    public void runLoop() {
        try {
            // 48 kHz stereo PCM-16, as the session config asks of the engine.
            int bufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();

            while (!isStopped()) {
                try {
                    if (pendingFrames.isEmpty()) {
                        // Polls every 10 ms instead of blocking, so newly queued audio waits at
                        // most that long.
                        TimeUnit.MILLISECONDS.sleep(10);
                        continue;
                    }
                    AudioFrame frame = pendingFrames.poll();
                    // A frame with size 0 is logged and not returned to freeFrames, so it leaves
                    // the pool.
                    if (null != frame && frame.size != 0) {
                        audioTrack.write(frame.data, 0, frame.size);
                        freeFrames.offer(frame);
                    } else {
                        Logger.logError("run data == null || data.length == 0");
                    }
                } catch (Exception e) {
                    // Per-frame errors, including an interrupted sleep, are only printed, and the
                    // loop goes on until isStopped is true.
                    e.printStackTrace();
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Can be called more than once, from the worker as its loop ends and from the caller of stop();
     * after the first call the null check skips the already released track.
     */
    public synchronized void release() {
        try {
            freeFrames.clear();
            pendingFrames.clear();
            if (null != audioTrack) {
                // stop() throws IllegalStateException on a track that never initialized, so it is
                // only called on an initialized one, while release() runs either way.
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.stop();
                }
                audioTrack.release();
                audioTrack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
