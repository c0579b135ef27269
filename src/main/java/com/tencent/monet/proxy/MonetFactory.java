/*
 * Static factory that builds the processor, single-input modules, and surface input and output
 * streams, handing each back through its interface type. Modules are created reflectively through
 * a public no-argument constructor, and the output stream is returned only after its init()
 * succeeds. Module creation and output stream creation return null on failure instead of throwing,
 * so callers must null-check those two results.
 */
package com.tencent.monet.proxy;

import androidx.annotation.NonNull;

import com.tencent.monet.api.IMonetProcessor;
import com.tencent.monet.api.MonetContext;
import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.input.SurfaceInputStream;
import com.tencent.monet.output.SurfaceOutputStream;
import com.tencent.monet.processor.MonetProcessorImpl;
import com.tencent.monet.log.MonetLogger;
import com.tencent.monet.module.MonetModuleInner;

import java.lang.reflect.Constructor;

public class MonetFactory {
    private static final String TAG = "MonetFactory";

    @NonNull
    public static IMonetProcessor createProcessor() {
        return new MonetProcessorImpl();
    }

    public static IMonetSingleInputModule createSingleInputModule(
            @NonNull MonetContext monetCtx, String className) {
        IMonetSingleInputModule module;
        try {
            // Modules are looked up by simple class name inside the module package
            String modulePackageName = MonetModuleInner.class.getPackage().getName();
            // For example, a className of "Foo" resolves to Foo in the package of
            // MonetModuleInner; an unknown name throws ClassNotFoundException, and the catch below
            // turns that into null.
            Class<?> singleInputClass = Class.forName(modulePackageName + "." + className);
            Constructor<?> constructor = singleInputClass.getConstructor();
            module = (IMonetSingleInputModule) constructor.newInstance();
        } catch (Exception ex) {
            MonetLogger.e(TAG, "createSingleInputModule failed, ex=" + ex.toString());
            return null;
        }

        return module;
    }

    @NonNull
    public static IMonetSurfaceInputStream createSurfaceInputStream(@NonNull MonetContext monetCtx) {
        return new SurfaceInputStream(monetCtx);
    }

    public static IMonetSurfaceOutputStream createSurfaceOutputStream(@NonNull MonetContext monetCtx) {
        SurfaceOutputStream outputStream = new SurfaceOutputStream(monetCtx);
        // A stream whose init() fails is not returned, so callers never receive an uninitialized
        // output stream.
        if (outputStream.init()) {
            return outputStream;
        }
        return null;
    }
}
