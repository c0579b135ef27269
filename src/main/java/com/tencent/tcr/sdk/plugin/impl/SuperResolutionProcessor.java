/*
 * Builds a Monet pipeline that reads frames from a surface texture, runs them through a module
 * chain holding the ASR module, and renders them to a surface output stream. initialize must run
 * first, and each failed step returns early, leaving later fields unset. A render listener counts
 * frames under a shared lock, and a task run each second turns the count into frames per second in
 * CallMetrics. release detaches the output surface, destroys the processor and stops that task.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.content.Context;

import com.tencent.component.utils.Logger;
import com.tencent.monet.api.IMonetProcessor;
import com.tencent.monet.api.IMonetProxyFactory;
import com.tencent.monet.api.MonetContext;
import com.tencent.monet.api.MonetSDK;
import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.inputstream.MonetSurfaceTexture;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.module.singleinput.IMonetModuleChain;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.api.outputstream.RenderFrameListener;
import com.tencent.tcr.sdk.hide.TaskExecutor;
import com.tencent.tcr.sdk.plugin.webrtc.CallMetrics;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SuperResolutionProcessor {
    public IMonetProcessor processor;
    public IMonetSurfaceOutputStream outputStream;

    /**
     * Null until initialize has created the input stream; it is set before the module checks, so
     * it can exist even when the pipeline never runs.
     */
    public MonetSurfaceTexture surfaceTexture = null;

    /**
     * Guards renderedFrames and lastFrameTime, which the render callback and fpsTask share.
     */
    public final Object lock = new Object();
    public int renderedFrames;
    public long lastFrameTime;

    public final RenderFrameListener frameRenderedListener = new RenderFrameListener() {
        @Override
        public void onFrameRendered() {
            synchronized(lock) {
                ++renderedFrames;
            }
        }
    };

    public final Runnable fpsTask = new Runnable() {
        @Override
        public void run() {
            long after = System.nanoTime();
            final long prev;
            final int frames;

            // Reading and resetting both values in one locked block means every rendered frame is
            // counted in exactly one window.
            synchronized(lock) {
                prev = lastFrameTime;
                frames = renderedFrames;
                lastFrameTime = after;
                renderedFrames = 0;
            }

            // On the first run lastFrameTime is still 0, so that window is measured from zero.
            long diffTime = after - prev;
            if (diffTime <= 0) {
                return;
            }
            // For example 60 frames over 1,000,000,000 ns gives 60, and 30 frames over
            // 1,500,000,000 ns gives 20; the product is computed in long arithmetic before
            // division.
            float fps = (float) (frames * TimeUnit.SECONDS.toNanos(1)) / diffTime;

            CallMetrics metrics = CallMetrics.Holder.INSTANCE;
            // Truncated toward zero, so 59.9 is stored as 59.
            metrics.stats.fps = (int) fps;

        }
    };

    public ScheduledFuture<?> timer;

    public void initialize(Context context) {
        MonetSDK.initSDK(context);
        IMonetProxyFactory monetProxyFactory = MonetSDK.createMonetProxyFactory();

        // Without a factory nothing else can be created, so the processor stays null.
        if (monetProxyFactory == null) {
            Logger.warn("MonetSuperResolution", "monetProxyFactory=null, MonetSDK need init first");
            return;
        }

        processor = monetProxyFactory.createMonetProcessor();
        MonetContext monetContext = processor.initialize();
        if (monetContext == null) {
            Logger.warn("MonetSuperResolution", "init MonetSuperResolution failed, MonetContext is null");
            return;
        }

        IMonetSurfaceInputStream inputStream = monetProxyFactory.createSurfaceInputStream(monetContext);
        outputStream = monetProxyFactory.createSurfaceOutputStream(monetContext);
        surfaceTexture = inputStream.getRenderObject();
        IMonetSingleInputModule monetModule = monetProxyFactory.createSingleInputModule(monetContext, "MonetModuleChain");
        if (monetModule == null) {
            Logger.warn("MonetSuperResolution", "createSingleInputModule failed, singleInputModule=null");
            return;
        }

        IMonetSingleInputModule asrModule = monetProxyFactory.createSingleInputModule(monetContext, "MonetASRModule");
        if (asrModule == null) {
            Logger.warn("MonetSuperResolution", "createSingleInputModule failed, ASRModule=null");
            return;
        }

        ((IMonetModuleChain)monetModule).addSingleModule(asrModule);

        // Modules and streams are loaded before run starts processing.
        processor.loadModule(monetModule, inputStream, outputStream);
        processor.run();

        // Frame counting and the one-second task start only after a full setup, so a failed
        // initialize never writes fps.
        outputStream.setFrameRenderedListener(frameRenderedListener);
        timer = TaskExecutor.scheduler.scheduleAtFixedRate(fpsTask, 0L, 1000L, TimeUnit.MILLISECONDS);
    }

    public void release() {
        if (outputStream != null) {
            // Passing null detaches the output from its surface before the processor is destroyed.
            outputStream.updateSurface(null);
        }

        if (processor != null) {
            processor.destroy();
            processor = null;
        }

        if (timer != null) {
            timer.cancel(true);
        }
    }
}
