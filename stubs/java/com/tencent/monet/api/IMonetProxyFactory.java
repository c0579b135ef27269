/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.api;

import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;

public interface IMonetProxyFactory {
    IMonetProcessor createMonetProcessor();

    IMonetSurfaceInputStream createSurfaceInputStream(MonetContext context);

    IMonetSurfaceOutputStream createSurfaceOutputStream(MonetContext context);

    IMonetSingleInputModule createSingleInputModule(MonetContext context, String className);
}
