/*
 * Picks a video resolution that every HEVC and AVC decoder in the regular codec list can accept.
 * The decoders' supported width and height ranges are intersected once and cached in two static
 * fields. The cached ranges are then used to fit a requested size into them while keeping its
 * aspect ratio. When no matching decoder exists, fixed default ranges take their place.
 */
package com.tencent.tcr.sdk.api.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Pair;
import android.util.Range;

import androidx.annotation.NonNull;


public class VideoCapabilityUtil {

    /**
     * Both are null until the first public call fills them; later calls reuse them.
     */
    private static Range<Integer> sIntersectWidthRange;
    private static Range<Integer> sIntersectHeightRange;

    @NonNull
    private static Pair<Range<Integer>, Range<Integer>> getIntersectSupportedRange() {
        Range<Integer> widthRangeInit = null;
        Range<Integer> heightRangeInit = null;
        MediaCodecInfo[] mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo mediaCodecInfo : mediaCodecList) {
            if (mediaCodecInfo.isEncoder()) {
                continue;
            }
            String[] types = mediaCodecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) || type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(type);
                    Range<Integer> widthRange = codecCapabilities.getVideoCapabilities().getSupportedWidths();
                    Range<Integer> heightRange = codecCapabilities.getVideoCapabilities().getSupportedHeights();
                    if ((widthRangeInit == null) || (heightRangeInit == null)) {
                        widthRangeInit = widthRange;
                        heightRangeInit = heightRange;
                    } else {
                        widthRangeInit = widthRangeInit.intersect(widthRange);
                        heightRangeInit = heightRangeInit.intersect(heightRange);
                    }
                }
            }
        }
        return new Pair<>(widthRangeInit, heightRangeInit);
    }

    public static Pair<Integer, Integer> getRecommendedResolution(int videoWidth, int videoHeight) {
        Range<Integer> defaultWidthRange = new Range<>(128, 1920);
        Range<Integer> defaultHeightRange = new Range<>(128, 1080);

        // Defaults are applied per axis when the probe found nothing, so neither cached range
        // stays null and the codec list is queried only once.
        if (sIntersectWidthRange == null || sIntersectHeightRange == null) {
            Pair<Range<Integer>, Range<Integer>> intersectRanges = getIntersectSupportedRange();
            sIntersectWidthRange = intersectRanges.first != null ?
                    new Range<>(intersectRanges.first.getLower(), intersectRanges.first.getUpper()) : defaultWidthRange;
            sIntersectHeightRange = intersectRanges.second != null ?
                    new Range<>(intersectRanges.second.getLower(), intersectRanges.second.getUpper()) : defaultHeightRange;
        }

        return getRecommendedResolution(sIntersectWidthRange, sIntersectHeightRange, videoWidth, videoHeight);
    }

    /**
     * Keeps the height/width ratio: first clamps the width and derives the height, then, if that
     * height falls outside its range, clamps the height and derives the width. E.g. 1000x3000 with
     * ranges 128–1920 and 128–1080: ratio 3, width stays 1000, height 3000 is too tall, so height
     * 1080 gives width 360, returned as (360,1080). Null is returned when neither attempt fits
     * both ranges.
     */
    private static Pair<Integer, Integer> getRecommendedResolution(@NonNull Range<Integer> widthRange, @NonNull Range<Integer> heightRange,
                                                                   int videoWidth, int videoHeight) {
        float ratio = (float) ((videoHeight * 1.0) / videoWidth);

        // try to get the adjusted resolution, prioritize meeting the width range
        int adjustedWidth = widthRange.clamp(videoWidth);
        // E.g. 3840x2160 with a 128–1920 width range gives width 1920 and, with ratio 0.5625,
        // height 1080, which the next check accepts.
        int adjustedHeight  = (int) (adjustedWidth * ratio);

        if (heightRange.contains(adjustedHeight)) {
            return new Pair<>(adjustedWidth, adjustedHeight);
        }

        adjustedHeight = heightRange.clamp(adjustedHeight);
        // The integer cast truncates, so the derived side can end one pixel short of the exact
        // ratio.
        adjustedWidth  = (int) (adjustedHeight / ratio);

        if (widthRange.contains(adjustedWidth)) {
            return new Pair<>(adjustedWidth, adjustedHeight);
        }

        return null;
    }
}
