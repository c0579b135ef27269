/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.api.outputstream;

import android.view.Surface;

public interface IMonetSurfaceOutputStream {
    void setFrameRenderedListener(RenderFrameListener listener);

    void updateSurface(Surface surface);
}
