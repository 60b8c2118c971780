/*
 * Draws a track across the inner width and, over it, a fill whose width is the stored percent of
 * that width. setProgress clamps the value and redraws, and onMeasure gives a default height of
 * 4dp.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.nornevo.reader.R;

/**
 * A flat horizontal progress bar: a track filled from the left by the progress in percent.
 */
public class LineProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public LineProgressBar(Context context) {
        this(context, null);
    }

    public LineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colours are read once at construction, so a colour change needs a new view.
        trackPaint.setColor(getResources().getColor(R.color.line_progress_track));
        progressPaint.setColor(getResources().getColor(R.color.line_progress_fill));
    }

    /** percent from 0 to 100; values outside are held to the ends. */
    public void setProgress(float percent) {
        // Example: 150 becomes 100 and -5 becomes 0, so the fill never runs past either end of the
        // track.
        progress = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts 4dp to pixels. resolveSize uses it for wrap_content, takes an exact height as
        // given, and caps it at an at-most limit.
        int defaultHeight = (int) (4 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float left = getPaddingLeft();
        canvas.drawRect(left, top, left + w, bottom, trackPaint);
        // Example: an inner width of 200 px at progress 25 gives a fill 50 px wide. The fill is
        // drawn second so that it covers the track.
        canvas.drawRect(left, top, left + w * progress / 100f, bottom, progressPaint);
    }
}
