/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.api;

import android.content.Context;

import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.proxy.MonetFactory;

/**
 * The engine's entry. After initSDK it hands out the proxy factory (com.tencent.monet.proxy). The
 * stand-in has no engine behind it (no native library, no GL): its processor makes no context, so
 * callers take the path they have for a pipeline that cannot start.
 */
public class MonetSDK {
    static volatile Context context;

    public static void initSDK(Context ctx) {
        context = ctx;
    }

    public static IMonetProxyFactory createMonetProxyFactory() {
        if (context == null) {
            return null;
        }
        return new IMonetProxyFactory() {
            @Override
            public IMonetProcessor createMonetProcessor() {
                return MonetFactory.createProcessor();
            }

            @Override
            public IMonetSurfaceInputStream createSurfaceInputStream(MonetContext monetContext) {
                return MonetFactory.createSurfaceInputStream(monetContext);
            }

            @Override
            public IMonetSurfaceOutputStream createSurfaceOutputStream(MonetContext monetContext) {
                return MonetFactory.createSurfaceOutputStream(monetContext);
            }

            @Override
            public IMonetSingleInputModule createSingleInputModule(MonetContext monetContext, String className) {
                return MonetFactory.createSingleInputModule(monetContext, className);
            }
        };
    }

    /** No native library to load here. */
    public static void setExternalLibLoader(IMonetNativeExternalLoader loader) {
    }
}
