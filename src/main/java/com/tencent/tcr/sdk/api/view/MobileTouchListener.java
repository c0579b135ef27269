/*
 * Turns Android touch events on the render view into remote touch input for a session, choosing
 * one of two output paths per event by whether the session reports ready. When ready, pointer
 * positions are normalized to 0..65535, packed into bytes with a type, count, ids, pressure and
 * timestamps, and sent with sendBuffer. Otherwise each pointer goes singly to the session's touch
 * screen with an action code, local size and rotation. Both paths shift view coordinates by half
 * the size gap between the ViewPort rectangle and the render view, then clamp them into that
 * rectangle.
 */
package com.tencent.tcr.sdk.api.view;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.hide.TcrSessionInternal;
import com.tencent.tcr.sdk.hide.ViewPort;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class MobileTouchListener implements View.OnTouchListener {

    private static final String TAG = "MobileTouchListener";
    @NonNull
    private final TcrSessionInternal mTcrSession;
    /**
     * Ids of pointers that went down on the ready path and have not yet gone up, in order of going
     * down; move packets report exactly these. Cleared on cancel.
     */
    private final ArrayList<Integer> touchIds = new ArrayList<>();

    public MobileTouchListener(@NonNull TcrSession session) {
        // The cast requires the session to be a TcrSessionInternal; any other TcrSession makes
        // construction throw ClassCastException.
        this.mTcrSession = (TcrSessionInternal) session;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // isReady is checked on each event, so touchIds only records pointers that went down
            // while the session was ready.
            return mTcrSession.isReady() ? onTouchTcrJ(event) : onTouchTcrO(event);
        } catch (RuntimeException e) {
            LogUtils.debug(TAG, "trySendTouchEvent() failed:" + e.getMessage());
            return false;
        }
    }

    /**
     * Not-ready path: down, move and up map to action codes 0, 1 and 2, with one send per pointer;
     * every event, handled or not, is consumed by returning true.
     */
    private boolean onTouchTcrO(MotionEvent event) {
        final float x;
        final float y;
        final int pointerID;
        int actionIndex = event.getActionIndex();
        int eventAction = event.getActionMasked();

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                x = event.getX(actionIndex);
                y = event.getY(actionIndex);
                pointerID = event.getPointerId(actionIndex);
                // 0: touch down
                send(0, pointerID, x, y, event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                sendMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                x = event.getX(actionIndex);
                y = event.getY(actionIndex);
                pointerID = event.getPointerId(actionIndex);
                // 2: touch up
                send(2, pointerID, x, y, event.getEventTime());
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture gets no up events, so every pointer of it is lifted here.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    send(2, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
                }
                break;
            default:
                LogUtils.debug(TAG, "do not handle on touch event:" + event);
                break;
        }
        return true;
    }

    /**
     * Ready path: builds parallel x, y and id lists (view pixels truncated to int) for the
     * pointers the event concerns and hands them to the packet sender with type 80 for down, 82
     * for move or 81 for up. Pressure comes from the event's first pointer and is scaled by 255,
     * so 1.0 becomes 255.
     */
    private boolean onTouchTcrJ(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        ArrayList<Integer> xArrayList = new ArrayList<>();
        ArrayList<Integer> yArrayList = new ArrayList<>();
        ArrayList<Integer> idArrayList = new ArrayList<>();
        byte touchType = 0;
        byte pressure = 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                xArrayList.add((int) event.getX(actionIndex));
                yArrayList.add((int) event.getY(actionIndex));
                idArrayList.add(event.getPointerId(actionIndex));
                touchIds.add(event.getPointerId(actionIndex));
                // touch down
                touchType = 80;
                pressure = (byte) (event.getPressure() * 255);
                send(touchType, (byte) xArrayList.size(), xArrayList, yArrayList, idArrayList, pressure);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < touchIds.size(); i++) {
                    // If any tracked pointer is missing from this event, the whole move is dropped
                    // rather than sent with a partial set.
                    int index = event.findPointerIndex(touchIds.get(i));
                    if (index == -1) {
                        return true;
                    }
                    xArrayList.add((int) event.getX(index));
                    yArrayList.add((int) event.getY(index));
                    idArrayList.add(touchIds.get(i));
                }
                // touch move
                touchType = 82;
                pressure = (byte) (event.getPressure() * 255);
                send(touchType, (byte) xArrayList.size(), xArrayList, yArrayList, idArrayList, pressure);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                xArrayList.add((int) event.getX(actionIndex));
                yArrayList.add((int) event.getY(actionIndex));
                idArrayList.add(event.getPointerId(actionIndex));
                int id = event.getPointerId(actionIndex);
                // The cast to Integer selects remove(Object), deleting the id value; remove(int)
                // would instead delete by list position.
                touchIds.remove((Integer) id);
                // touch up
                touchType = 81;
                pressure = (byte) (event.getPressure() * 255);
                send(touchType, (byte) xArrayList.size(), xArrayList, yArrayList, idArrayList, pressure);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture gets no up events, so every pointer of it is lifted here.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    xArrayList.add((int) event.getX(i));
                    yArrayList.add((int) event.getY(i));
                    idArrayList.add(event.getPointerId(i));
                }
                // Tracking restarts empty for the next gesture.
                touchIds.clear();
                touchType = 81;
                pressure = (byte) (event.getPressure() * 255);
                send(touchType, (byte) xArrayList.size(), xArrayList, yArrayList, idArrayList, pressure);
                break;
        }
        return true;
    }

    private void sendMove(MotionEvent event) {
        // Only a move event carries current positions for every pointer at once; other actions are
        // ignored.
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE)
            return;

        int pointerCount = event.getPointerCount();
        float x;
        float y;
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();

        for (int i = 0; i < pointerCount; i++) {
            event.getPointerProperties(i, pp);
            // Coordinates are read by pointer index; pp.id is sent as the finger id.
            x = event.getX(i);
            y = event.getY(i);
            // 1: touch move
            send(1, pp.id, x, y, event.getEventTime());
        }
    }

    /**
     * Maps one view point into the video's frame and forwards it. E.g. a ViewPort right edge of
     * 1200 and a render view 1000 wide give offsetX 100, so view x 50 becomes 150, then clamped to
     * 0..1200. A null or zero-sized ViewPort rectangle drops the event with an error log.
     */
    private void send(int action, int pointerId, float x, float y, long eventTime) {
        final FrameLayout renderView = mTcrSession.getRenderView();
        if (renderView == null) {
            LogUtils.warn(TAG, "send() renderView=null");
            return;
        }

        //Compensate coordinate offset due the black edge of video.
        int localWidth = 0;
        int localHeight = 0;
        ViewPort viewPort = ViewPort.getInstance();
        Rect localRect = viewPort.viewPort;
        localWidth = localRect == null ? 0 : localRect.right;
        localHeight = localRect == null ? 0 : localRect.bottom;
        if (localWidth == 0 || localHeight == 0) {
            LogUtils.error(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote coordinate! local[%d,%d]", localWidth, localHeight));
            return;
        }
        int parentWidth = renderView.getWidth();
        int parentHeight = renderView.getHeight();
        int offsetX = (localWidth - parentWidth) / 2;
        int offsetY = (localHeight - parentHeight) / 2;
        float actualX = Math.min(localWidth, Math.max(0, x + offsetX));
        float actualY = Math.min(localHeight, Math.max(0, y + offsetY));

        // For 90 and 270 the reported width and height swap and the point is rotated into that
        // frame; e.g. at 90 with local 1200x800, point (150,200) becomes (200,1050) in an 800x1200
        // frame.
        TcrRenderView.VideoRotation rotation = viewPort.rotation;
        int width = localWidth;
        int height = localHeight;
        switch (rotation) {
            case ROTATION_0:
                break;
            case ROTATION_90:
                width = localHeight;
                height = localWidth;
                float temp = actualX;
                actualX = actualY;
                actualY = localWidth - temp;
                break;
            case ROTATION_180:
                actualX = localWidth - actualX;
                actualY = localHeight - actualY;
                break;
            case ROTATION_270:
                width = localHeight;
                height = localWidth;
                float temp2 = actualX;
                actualX = localHeight - actualY;
                actualY = temp2;
                break;
            default:
                // Any rotation constant beyond the four handled ones lands here; onTouch catches
                // and logs the exception.
                throw new IllegalStateException("rotation is illegal:" + rotation);
        }

        mTcrSession.getTouchScreen()
                .touch(actualX, actualY, action, pointerId, width, height, eventTime);

        LogUtils.verbose(TAG, "type:" + action + " x:" + actualX + ",y:" + actualY + " offset[" + offsetX + "," + offsetY +
                "],local[" + width + "," + height + "],parent[" + parentWidth + "," + parentHeight + "] rotation:" + rotation);
    }

    /**
     * Rewrites the lists in place from view pixels to normalized 0..65535 values, then serializes
     * count pointers and sends the bytes. count must not exceed the list sizes; every caller here
     * passes the list size.
     */
    private void send(int touchType, int count, ArrayList<Integer> xArrayList, ArrayList<Integer> yArrayList,
                      ArrayList<Integer> idArrayList, int pressure) {
        final FrameLayout renderView = mTcrSession.getRenderView();
        if (renderView == null) {
            LogUtils.warn(TAG, "send() renderView=null");
            return;
        }
        for (int i = 0; i < xArrayList.size(); ++i) {
            //Compensate coordinate offset due the black edge of video.
            int localWidth = 0;
            int localHeight = 0;
            // The ViewPort rectangle is reread for every pointer; a null or zero-sized one
            // abandons the whole packet, including pointers already converted.
            Rect localRect = ViewPort.getInstance().viewPort;
            localWidth = localRect == null ? 0 : localRect.right;
            localHeight = localRect == null ? 0 : localRect.bottom;
            if (localWidth == 0 || localHeight == 0) {
                LogUtils.error(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote coordinate! local[%d,%d]", localWidth, localHeight));
                return;
            }
            float parentWidth = renderView.getWidth();
            float parentHeight = renderView.getHeight();
            int offsetX = (int) ((localWidth - parentWidth) / 2);
            int offsetY = (int) ((localHeight - parentHeight) / 2);
            float viewX = xArrayList.get(i);
            float viewY = yArrayList.get(i);
            int actualX = Math.min(localWidth, Math.max(0, (int) (viewX + offsetX)));
            int actualY = Math.min(localHeight, Math.max(0, (int) (viewY + offsetY)));
            // Normalize coordinates to the 0..65535 range, which two bytes hold
            double x = (((float) actualX / localWidth) - 0.5);
            x = 0.5 + x;
            // Subtracting and then adding 0.5 cancels out, so x is actualX/localWidth; e.g. 600 of
            // 1200 gives 0.5, times 65536 is 32768, while the right edge 1200 gives 65536, capped
            // to 65535 so it fits two bytes.
            xArrayList.set(i, Math.min(65535, (int) (x * 65536)));
            yArrayList.set(i, Math.min(65535, (int) (((float) actualY / localHeight) * 65536)));
        }

        int index = 0;
        // 2 header bytes, then per pointer: x, y (2 bytes each), id, pressure and an 8-byte timestamp
        byte[] data = new byte[2 + (6 + 8) * count];
        // Example: two pointers make 2 + 14*2 = 30 bytes.
        data[index++] = (byte) (touchType & 0xff);
        data[index++] = (byte) count;

        for (int i = 0; i < count; i++) {
            // Each 16-bit coordinate is written low byte first.
            data[index++] = (byte) (xArrayList.get(i) & 0xff);
            data[index++] = (byte) ((xArrayList.get(i) >> 8) & 0xff);
            data[index++] = (byte) (yArrayList.get(i) & 0xff);
            data[index++] = (byte) ((yArrayList.get(i) >> 8) & 0xff);
            data[index++] = (byte) (idArrayList.get(i) & 0xff);
            data[index++] = (byte) (pressure & 0xff);

            // Timestamps come from the wall clock at packing time, not from the MotionEvent's
            // time, and are written low byte first across 8 bytes.
            long timestamp = System.currentTimeMillis();
            for (int j = 0; j < 8; ++j) {
                data[index++] = (byte) ((timestamp >> j * 8) & 0xff);
            }
        }
        // wrap shares the array without copying; the buffer starts at position 0 with its limit at
        // data.length.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        mTcrSession.sendBuffer(buffer);
    }
}
