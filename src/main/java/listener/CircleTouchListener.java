package listener;

/**
 * Told when a round button (XYCircleView) is pressed and released.
 */
public interface CircleTouchListener {
    void onCirclePressed(int tagType, String text);

    void onCircleReleased(int tagType, String text);
}
