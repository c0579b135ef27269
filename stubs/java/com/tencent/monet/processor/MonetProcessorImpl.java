/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.processor;

import com.tencent.monet.api.IMonetProcessor;
import com.tencent.monet.api.MonetContext;
import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;

/** With no engine behind it, initialize() makes no context, and the rest has nothing to run. */
public class MonetProcessorImpl implements IMonetProcessor {
    @Override
    public MonetContext initialize() {
        return null;
    }

    @Override
    public void loadModule(IMonetSingleInputModule module, IMonetSurfaceInputStream input, IMonetSurfaceOutputStream output) {
    }

    @Override
    public void run() {
    }

    @Override
    public void destroy() {
    }
}
