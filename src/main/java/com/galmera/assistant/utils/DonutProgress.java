/*
 * Draws a progress ring: a faint full circle with a white arc over it that starts at the top and
 * sweeps clockwise by progress/100 of a turn. setProgress stores the value and requests a redraw,
 * onMeasure asks for a 48 dp square, and onDraw fits the ring inside the padding.
 */
package com.galmera.assistant.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The quest circle in dialog_panda: a ring that fills clockwise from the top to show progress
 * out of 100. The percentage text is a separate TextView in the layout.
 */
public class DonutProgress extends View {

    private static final int MAX = 100;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float defaultSize;
    private int progress = 0;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        defaultSize = 48 * density;
        float strokeWidth = 4 * density;
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        finishedPaint.setStrokeCap(Paint.Cap.ROUND);
        finishedPaint.setColor(0xFFFFFFFF);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(0x40FFFFFF);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the parent's size for an exact spec, the smaller of 48 dp and the
        // limit for an at-most spec, and 48 dp when the spec leaves the size open.
        setMeasuredDimension(resolveSize((int) defaultSize, widthMeasureSpec),
                resolveSize((int) defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the circle, so half its width lies outside the radius; taking
        // off the full width keeps it in the box. Example: 96 px square at density 2 with an 8 px
        // stroke gives a radius of 44 px.
        float radius = (Math.min(width, height) - finishedPaint.getStrokeWidth()) / 2;
        if (radius <= 0)
            return;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(rect, unfinishedPaint);
        // The sweep is 360 * progress / 100 degrees from -90, which is 12 o'clock; 25 gives a 90
        // degree arc ending at 3 o'clock. Progress is not clamped, and 0 or below draws no arc.
        if (progress > 0)
            canvas.drawArc(rect, -90, 360f * progress / MAX, false, finishedPaint);
    }
}
