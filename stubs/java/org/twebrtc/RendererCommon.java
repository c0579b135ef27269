/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        void onFrozenUpdated(boolean isFrozen);

        void onStats(int width, int height, float fps, long startTime, long renderTime);
    }

    public interface GlDrawer {
        void release();
    }

    /** Fits a view around the frame's aspect ratio inside what the measure specs allow. */
    public static class VideoLayoutMeasure {
        /**
         * This stub always fits the frame inside the bounds, while WebRTC picks a fit, fill or
         * balanced scaling type depending on whether the frame and view orientations match.
         */
        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == Integer.MAX_VALUE || maxHeight == Integer.MAX_VALUE) {
                return new Point(maxWidth, maxHeight);
            }
            int width = maxWidth;
            int height = maxHeight;
            if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.EXACTLY
                    || View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
                // Shrink one side so the view keeps the frame's aspect ratio.
                if ((long) maxWidth * frameHeight > (long) maxHeight * frameWidth) {
                    width = (int) ((long) maxHeight * frameWidth / frameHeight);
                } else {
                    height = (int) ((long) maxWidth * frameHeight / frameWidth);
                }
                if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                    width = maxWidth;
                }
                if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                    height = maxHeight;
                }
            }
            return new Point(width, height);
        }
    }
}
