/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.input;

import com.tencent.monet.api.MonetContext;
import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.inputstream.MonetSurfaceTexture;

/** With no engine behind it, there is no input texture to render into. */
public class SurfaceInputStream implements IMonetSurfaceInputStream {
    public SurfaceInputStream(MonetContext context) {
    }

    @Override
    public MonetSurfaceTexture getRenderObject() {
        return null;
    }
}
