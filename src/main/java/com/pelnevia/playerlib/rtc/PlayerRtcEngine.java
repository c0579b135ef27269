/*
 * Wraps a native RTC engine, loaded from the playerlib library, behind a single-thread executor,
 * so the wrapper methods run each native call on one thread in submission order. initialize
 * creates the native instance and blocks until its handle is returned. inputOtherData,
 * getLocalDescription and setRemoteDescription each submit a task and block for its result, while
 * destroy and setLogger only queue their work. A handle of 0 means no instance. The three data
 * calls check the handle before queueing, and each task checks it again because a destroy queued
 * earlier may already have cleared it.
 */
package com.pelnevia.playerlib.rtc;

import com.pelnevia.baselib.utils.Strings;
import com.pelnevia.playerlib.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PlayerRtcEngine {
    /**
     * Static and not synchronized; it is set before loading, so a failed load is not retried.
     */
    private static boolean libraryLoaded = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Native handle, 0 when none exists; it is written on the executor thread and also read by
     * callers before they submit a task.
     */
    private long instance;

    private final RtcObserver observer;

    public PlayerRtcEngine(RtcObserver observerIn) {
        this.observer = observerIn;
    }

    public static void loadLibraryOnce() {
        Logger.logDebug(Strings.builderOf("loadLibraryOnce:").append(libraryLoaded).toString());
        if (!libraryLoaded) {
            libraryLoaded = true;
            Logger.logDebug("load so");
            System.loadLibrary("playerlib");
        }
    }

    //region create/destroy
    public native long createInstance(String config);

    private Long createInstanceNative(String config) {
        return createInstance(config);
    }

    public boolean initialize(String config) {
        Future<Long> result = executor.submit(() -> createInstanceNative(config));
        try {
            // Blocks until the task runs; if it fails, the handle keeps its previous value, and
            // the return value reflects that.
            this.instance = result.get();
            Logger.logDebug("PlayerRtcEngine:create -> " + this.instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.instance != 0;
    }

    public native void destroyInstance(long instanceIn);

    public void destroy() {
        executor.execute(this::release);
    }
    //endregion

    //region destroy
    private void release() {
        Logger.logDebug(Strings.builderOf("destroyInstance:").append(instance).toString());
        // Makes a second destroy a no-op.
        if (instance == 0) {
            return;
        }
        destroyInstance(instance);
        instance = 0;
    }

    public native void initLogger(String modulePath, int levelIn);

    //endregion

    //region init
    public void setLogger(String modulePath, int levelIn) {
        executor.execute(() -> initLoggerAsync(modulePath, levelIn));
    }
    //endregion

    //region other methods
    private void initLoggerAsync(String modulePath, int levelIn) {
        initLogger(modulePath, levelIn);
    }

    public boolean inputOtherData(byte[] bytes, int frameNum, boolean hasMoved) {
        if (instance == 0) {
            return false;
        }
        try {
            Future<Boolean> task = executor.submit(() -> inputData(bytes, frameNum, hasMoved));
            // Any exception, including interruption while waiting, is printed and the call returns
            // false.
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private Boolean inputData(byte[] bytes, int frameNum, boolean hasMoved) {
        // Checked again here: a destroy() queued before this task has already freed the instance.
        return instance != 0 && nativeInputOtherData(instance, bytes, frameNum, hasMoved);
    }

    public native boolean nativeInputOtherData(long instanceIn, byte[] bytes, int frameNum, boolean hasMoved);

    public String getLocalDescription(int typeNum) {
        if (instance == 0) {
            // Returns an empty string when there is no instance. Failures inside the task are
            // rethrown wrapped in RuntimeException, unlike in inputOtherData.
            return "";
        }
        try {
            Future<String> task = executor.submit(() -> fetchLocalDescription(typeNum));
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public native String nativeCreateLocalDescription(long instanceIn, int typeNum);

    private String fetchLocalDescription(int typeNum) {
        return instance == 0 ? "" : nativeCreateLocalDescription(instance, typeNum);
    }

    public boolean setRemoteDescription(int type, String remote_sdp) {
        if (instance == 0) {
            return false;
        }

        try {
            Future<Boolean> task = executor.submit(() -> setRemoteDescriptionNative(type, remote_sdp));
            // Future.get returns the same completed result when called again, so the native method
            // still runs only once.
            Logger.logDebug("PlayerRtcEngine:setRemoteDescription -> " + task.get());
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Boolean setRemoteDescriptionNative(int type, String remote_sdp) {
        return instance != 0 && nativeSetRemoteDescription(instance, type, remote_sdp);
    }

    public native boolean nativeSetRemoteDescription(long instanceIn, int type, String remote_sdp);
}
