/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.output;

import android.view.Surface;

import com.tencent.monet.api.MonetContext;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.api.outputstream.RenderFrameListener;

/** With no engine behind it, init() fails and nothing is drawn. */
public class SurfaceOutputStream implements IMonetSurfaceOutputStream {
    public SurfaceOutputStream(MonetContext context) {
    }

    public boolean init() {
        return false;
    }

    @Override
    public void setFrameRenderedListener(RenderFrameListener listener) {
    }

    @Override
    public void updateSurface(Surface surface) {
    }
}
