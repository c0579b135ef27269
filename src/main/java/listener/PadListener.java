package listener;

/**
 * Told what the joystick's thumb (XYTouchView) does; offsets run -1..1 with up positive.
 */
public interface PadListener {
    void onThumbPressed();

    void onThumbMoved(double mx, double my);

    void onThumbReleased();

    void onThumbReset();
}
