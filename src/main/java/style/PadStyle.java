package style;

/**
 * How XYTouchView takes a touch; it branches on the ordinal: FLOATING moves the pad to the touch,
 * FIXED drags only from the thumb.
 */
public enum PadStyle {
    FLOATING, FIXED
}
