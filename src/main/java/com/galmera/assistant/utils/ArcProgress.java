/*
 * Draws a round gauge as two strokes on one arc: a faint full-length track, then a brighter part
 * whose sweep grows with progress out of 100. Optional text is drawn in the gap at the bottom.
 * Each setter stores its value and calls invalidate, so the next onDraw shows the change.
 */
package com.galmera.assistant.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The memory gauge in dialog_panda: an open arc of 270 degrees (the gap at the bottom) whose
 * finished part shows progress out of 100, with the bottom text (e.g. "63%") drawn in the gap.
 */
public class ArcProgress extends View {

    private static final int MAX = 100;
    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * The size in pixels (80 dp) that the view asks for when the parent lets it choose.
     */
    private final float defaultSize;
    /**
     * The translucent track colour, always drawn under the finished part.
     */
    private final int unfinishedStrokeColor = 0x40FFFFFF;
    private int finishedStrokeColor = 0xFFFFFFFF;
    private int textColor = 0xFFFFFFFF;
    private int progress = 0;
    private String bottomText = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        defaultSize = 80 * density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFinishedStrokeColor(int color) {
        this.finishedStrokeColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With resolveSize, an exact spec wins and an at-most spec caps the 80 dp default.
        setMeasuredDimension(resolveSize((int) defaultSize, widthMeasureSpec),
                resolveSize((int) defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // Half the stroke lies outside the path, so the stroke width is subtracted first. For
        // example, a 200 px side with a 4 dp stroke at density 2 (8 px) gives a radius of 96.
        float radius = (size - arcPaint.getStrokeWidth()) / 2;
        // The view is too small to fit the stroke, so nothing is drawn.
        if (radius <= 0)
            return;
        // The arc is centred in the padded area and bounded by its shorter side, so it stays
        // circular in a view that is not square.
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // 0 degrees is 3 o'clock and angles grow clockwise, so the arc starts at 135 (lower left).
        float startAngle = 90 + (360 - ARC_ANGLE) / 2;
        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(rect, startAngle, ARC_ANGLE, false, arcPaint);
        if (progress > 0) {
            arcPaint.setColor(finishedStrokeColor);
            // The sweep is 270 * progress / 100; for example, a progress of 63 gives 170.1 degrees
            // from the start angle.
            canvas.drawArc(rect, startAngle, ARC_ANGLE * progress / MAX, false, arcPaint);
        }

        if (bottomText.length() > 0) {
            textPaint.setColor(textColor);
            textPaint.setTextSize(size * 0.18f);
            // The baseline is raised by the font descent so that the text sits just above the
            // circle's lowest point, inside the gap.
            canvas.drawText(bottomText, cx, cy + radius - textPaint.descent(), textPaint);
        }
    }
}
