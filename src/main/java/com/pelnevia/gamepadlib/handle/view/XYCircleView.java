/*
 * A round on-screen button that draws a stroked circle, four short arcs and a centred label, and
 * reports presses and releases to a CircleTouchListener together with its tagType and text. The
 * constructor reads the styled attributes first and then calls initPaints, which copies those
 * colours and the text size into three Paint objects and installs the touch listener. onDraw
 * recomputes the geometry from the current size and padding on every frame. The touch listener
 * changes the paint colours while the button is held and restores them on release.
 */
package com.pelnevia.gamepadlib.handle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.StringRes;

import com.pelnevia.gamepadlib.R;

import listener.CircleTouchListener;

public class XYCircleView extends View {

    /**
     * Fallback side length of 48dp, used by measureSize unless the parent gives an EXACTLY spec.
     */
    public final int defaultSize;
    public int paddingLeft, paddingRight, paddingTop, paddingBottom;
    public int contentWidth, contentHeight;
    public float centerX, centerY;
    public boolean touchEnabled = true;
    public Paint circlePaint;
    public Paint arcPaint;
    public Paint textPaint;

    /**
     * One rectangle kept for the view's lifetime and refilled in each onDraw, so drawing allocates
     * no bounds object.
     */
    public RectF arcBounds;


    public int circleColor;
    public int textColor;
    public float textSize;
    public String text;

    public CircleTouchListener listener;
    public int tagType;

    public XYCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XYCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // dp to px rounded to the nearest pixel; at density 1.5 this is 48 * 1.5 + 0.5 = 72.5,
        // truncated to 72.
        defaultSize = dpToPx(context, 48.0F);
        int defaultTextSize = spToPx(context);
        circleColor = Color.BLUE;
        textColor = Color.WHITE;
        textSize = defaultTextSize;

        // With no attributes the blue, white and 16sp defaults above stay in place and text stays
        // null until initPaints.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.XYCircleView,
                    defStyleAttr, 0);
            circleColor = a.getColor(R.styleable.XYCircleView_circleColor, Color.BLUE);
            textColor = a.getColor(R.styleable.XYCircleView_textColor, Color.WHITE);
            textSize = a.getDimension(R.styleable.XYCircleView_textSize, defaultTextSize);
            text = a.getString(R.styleable.XYCircleView_text);
            a.recycle();
        }

        // This must run after the attribute reads, because the paints take circleColor, textColor
        // and textSize as they are at this point.
        initPaints();

    }


    /**
     * EXACTLY uses the parent size, AT_MOST takes the smaller of the default and the limit, and
     * any other mode keeps the default. For example, AT_MOST 100 with a 144px default gives 100.
     */
    public final int measureSize(int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(result, specSize);
                break;
        }

        return result;
    }

    public final int spToPx(Context context) {
        float spVal = 16;
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds to the nearest pixel; 16sp at scaledDensity 3.0
        // gives 48.5, which becomes 48.
        return (int) (spVal * fontScale + 0.5f);
    }

    public final int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public final void initPaints() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setStrokeWidth(dpToPx(getContext(), 1));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(circleColor);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setDither(true);
        arcPaint.setStrokeWidth(dpToPx(getContext(), 2));
        // Red is the resting arc colour; the touch listener switches it to yellow while pressed
        // and back to red on release.
        arcPaint.setColor(Color.RED);
        arcPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        // A missing label is stored as "" so the draw code and the listener callbacks always
        // receive a non-null string.
        if (TextUtils.isEmpty(text)) {
            text = "";
        }

        arcBounds = new RectF();

        // This installs the view's own listener; calling setOnTouchListener from outside replaces
        // it, and the press colours and callbacks stop.
        setOnTouchListener(touchListener);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Padding and size are read on every frame, so layout or padding changes take effect
        // without any other hook.
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        contentWidth = getWidth() - paddingLeft - paddingRight;
        contentHeight = getHeight() - paddingTop - paddingBottom;

        centerX = paddingLeft + contentWidth * 1f / 2;
        centerY = paddingTop + contentHeight * 1f / 2;
        // Half of the smaller content side, so a non-square view still gets a round circle that
        // fits inside the padding.
        float radius = Math.min(contentWidth, contentHeight) * 1f / 2;

        canvas.drawCircle(centerX, centerY, radius, circlePaint);


        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Android sweeps clockwise from the 3 o'clock direction, so each 26° arc is centred on 0°,
        // 90°, 180° or 270°, for example -13 to 13, marking the right, bottom, left and top of the
        // circle.
        canvas.drawArc(arcBounds, -13, 26, false, arcPaint);
        canvas.drawArc(arcBounds, 77, 26, false, arcPaint);
        canvas.drawArc(arcBounds, 167, 26, false, arcPaint);
        canvas.drawArc(arcBounds, 257, 26, false, arcPaint);


        if (TextUtils.isEmpty(text)) {
            return;
        }

        float x = centerX;
        float y = centerY;

        // 测量字符串的宽度
        final String text = this.text;
        float textWidth = textPaint.measureText(text);
        // 获得字符串文字高度
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative and descent is positive, so this sum is usually negative and measures
        // how far the glyph box's middle lies above the baseline.
        float textHeight = (fm.ascent + fm.descent);
        // 获取偏移量。注意这里的x， y是需要绘制的文字中心位置的坐标

        float ox = x - (textWidth / 2);
        // The baseline moves down by half of that offset; with ascent -30 and descent 8,
        // textHeight is -22 and the baseline is at y + 11, so the glyph box spans y - 19 to y +
        // 19.
        float oy = y + (-textHeight / 2);

        canvas.drawText(text, ox, oy, textPaint);

    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis is measured separately, so the view can be non-square; onDraw then sizes the
        // circle from the smaller side.
        setMeasuredDimension(measureSize(widthMeasureSpec),
                measureSize(heightMeasureSpec));
    }


    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        // The resting colour is also what the touch listener restores on release, so a new colour
        // survives later presses.
        circlePaint.setColor(circleColor);
        invalidate();
    }

    public void setOnCircleTouchListener(CircleTouchListener listener) {
        this.listener = listener;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    public void setText(@StringRes int stringResId) {
        CharSequence text = getContext().getText(stringResId);
        setText(text.toString());
    }

    public void setText(String text) {
        // Null or empty input is ignored, so this cannot clear an existing label.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        this.text = text;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate();
    }

    public void setTextSize(float textSize) {
        //sp转px
        final float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        // The argument is taken as sp and rounded to whole pixels, for example 14sp at
        // scaledDensity 2.0 gives 28.5, stored as 28. The XML attribute path instead stores
        // getDimension's pixel value unrounded.
        this.textSize = (int) (textSize * scale + 0.5f);
        textPaint.setTextSize(this.textSize);
        invalidate();
    }


    /**
     * ====================================
     * touch event
     * ====================================
     */


    public final OnTouchListener touchListener = (view, event) -> {
        Log.d("XYCircleView", "action = " + event.getAction());

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The pressed circle is always blue, whatever circleColor is; release restores
                // circleColor.
                circlePaint.setColor(Color.BLUE);
                arcPaint.setColor(Color.YELLOW);
                textPaint.setColor(textColor);
                invalidate();
                if (null != listener) {
                    listener.onCirclePressed(tagType, text);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                circlePaint.setColor(circleColor);
                arcPaint.setColor(Color.RED);
                textPaint.setColor(textColor);
                invalidate();
                if (null != listener) {
                    listener.onCircleReleased(tagType, text);
                }
                break;
            default:
                break;
        }

        // Returning true for every action consumes the whole gesture, so the UP or CANCEL that
        // restores the colours reaches this listener, and the view's own onTouchEvent does not
        // run.
        return true;
    };

}
