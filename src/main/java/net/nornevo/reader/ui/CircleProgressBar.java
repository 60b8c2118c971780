/*
 * Draws a full ring in ringColor and then an arc in progressColor over it, starting at the top.
 * The arc's angle is progress/max of 360 degrees. The drawing uses a square whose side is the
 * view's smaller dimension, anchored at the top-left corner.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条
 *
 */
public class CircleProgressBar extends View {

    private int max = 100;

    private int progress = 0;

    /**
     * Stroke width in pixels; the arc bounds are inset by half of it so that the stroke stays
     * inside the square.
     */
    private int strokeWidth = 4;

    private int ringColor = Color.WHITE;

    private int progressColor = Color.rgb(87, 135, 182);

    /**
     * The bounds and the paint are created once and reused, so onDraw allocates nothing.
     */
    RectF arcBounds;

    Paint paint;

    public CircleProgressBar(Context context,int ringColor,int progressColor,int strokeWidth) {
        super(context);
        this.ringColor = ringColor;
        this.progressColor = progressColor;
        this.strokeWidth = strokeWidth;
        arcBounds = new RectF();
        paint = new Paint();
    }

    /**
     * The XML constructor keeps the default colors and stroke width.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        arcBounds = new RectF();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        if(viewWidth != viewHeight){
            // Example: a 200x100 view draws in a 100x100 square at its left edge, so the circle is
            // not centered.
            int sideLength = Math.min(viewWidth, viewHeight);
            viewWidth = sideLength;
            viewHeight = sideLength;
        }

        paint.setAntiAlias(true);
        paint.setColor(ringColor);
        canvas.drawColor(Color.TRANSPARENT);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Integer division: a stroke of 5 gives an inset of 2.
        arcBounds.left = strokeWidth / 2;
        arcBounds.top = strokeWidth / 2;
        arcBounds.right = viewWidth - strokeWidth / 2;
        arcBounds.bottom = viewHeight - strokeWidth / 2;
        // An angle of -90 starts at 12 o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(arcBounds, -90, 360, false, paint);
        paint.setColor(progressColor);
        // Example: progress 25 of max 100 gives 90 degrees, a quarter ring ending at 3 o'clock.
        float sweepAngle = 360 * ((float)progress / max);

        canvas.drawArc(arcBounds, -90, sweepAngle, false, paint);
    }

    /**
     * The color and max setters do not invalidate, so a change shows only on the next redraw.
     */
    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Uses postInvalidate so progress can be posted from a thread other than the UI thread, unlike
     * setProgress.
     */
    public void postProgress(int progress){
        this.progress = progress;
        postInvalidate();
    }
}
