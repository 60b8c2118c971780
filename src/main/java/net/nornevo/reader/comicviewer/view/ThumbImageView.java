/*
 * Draws a small thumbnail of a page with a dimming layer and a bordered box that marks which part
 * of the zoomed page is on screen. updateViewport turns the PhotoView's displayed rectangle into
 * that box, using the screen size cached by setReader, and a one-second timer hides the view again
 * after the last update. The view recycles its own bitmap when detached, and it flags
 * RecyclingBitmapDrawable instances as displayed or not whenever its drawable changes.
 */
package net.nornevo.reader.comicviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.utils.bitmap.BitmapSizes;
import net.nornevo.reader.utils.bitmap.RecyclingBitmapDrawable;
import net.nornevo.reader.utils.io.IoUtils;
import net.nornevo.reader.utils.Logger2;

public class ThumbImageView extends ImageView {

    private Reader reader;
    private RectF viewportRect;
    private Paint borderPaint;
    private Paint backgroundPaint;
    private CountDownTimer hideTimer;
    private int screenWidth;
    private int screenHeight;

    public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ThumbImageView(Context context) {
        super(context);
        initView();
    }

    /**
     * Marks a drawable, or each layer of a LayerDrawable recursively, as shown or not; other
     * drawables and null are ignored.
     */
    private static void setDrawableFlag(Drawable drawable, boolean open) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            RecyclingBitmapDrawable recyclingBitmapDrawable = ((RecyclingBitmapDrawable) drawable);
            recyclingBitmapDrawable.setDisplayed(open);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int n = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < n; i++) {
                Drawable drawable1 = layerDrawable.getDrawable(i);
                setDrawableFlag(drawable1, open);
            }
        }
    }

    private void initView() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xA0000000);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(0xFF00CCFF);

        // One-shot one-second timer; every viewport update cancels and restarts it, so the view
        // hides a second after the last change.
        hideTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                setVisibility(INVISIBLE);
            }
        };
        // Starts hidden and is made visible only by updateViewport when the page is larger than
        // the screen.
        setVisibility(INVISIBLE);
    }

    /**
     * Caches the screen size in pixels; a null reader sets it to 0, which stops onDraw from
     * drawing the viewport box.
     */
    public void setReader(Reader reader) {
        this.reader = reader;
        if (null == reader) {
            screenWidth = 0;
            screenHeight = 0;
        } else {
            DisplayMetrics outMetrics = new DisplayMetrics();
            reader.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
        }
        invalidate();
    }

    /**
     * When the page fits on screen within a 2 px tolerance, the box covers the whole thumbnail and
     * visibility is left as it is. Otherwise the box is the screen's share of the displayed page:
     * with a 1080 px screen, a 120 px thumbnail and a page drawn 2160 px wide, the box is 60 px
     * wide, and a left edge at -540 gives x = 540 × 60 / 1080 = 30.
     */
    public void updateViewport(RectF rect) {
        if (!reader.hintShown) {
            setVisibility(INVISIBLE);
            return;
        }

        if (rect.width() - 2 <= screenWidth
                && rect.height() - 2 <= screenHeight) {
            setViewportRect(1, 1,
                    getWidth() - 1,
                    getHeight() - 1);
            hideTimer.cancel();
            hideTimer.start();
            return;
        }

        setVisibility(VISIBLE);
        hideTimer.cancel();
        hideTimer.start();
        float widthViewport = screenWidth * getWidth() / rect.width();
        // Capped at the thumbnail size on any axis where the page is no larger than the screen.
        if (widthViewport > getWidth()) {
            widthViewport = getWidth();
        }
        float heightViewport = screenHeight * getHeight() / rect.height();
        if (heightViewport > getHeight()) {
            heightViewport = getHeight();
        }
        float x = -rect.left * widthViewport / screenWidth;
        // Clamped at 0 when the page edge lies inside the screen rather than scrolled past it.
        if (x < 0) {
            x = 0;
        }
        float y = -rect.top * heightViewport / screenHeight;
        if (y < 0) {
            y = 0;
        }
        // The 1 px insets keep the 2 px stroke inside the thumbnail.
        setViewportRect(1 + x,
                1 + y,
                x + widthViewport - 2,
                y + heightViewport - 2);
    }

    /**
     * Reuses one RectF across updates and requests a redraw.
     */
    private void setViewportRect(float left, float top, float right, float bottom) {
        if (viewportRect == null) {
            viewportRect = new RectF(left, top, right, bottom);
        } else {
            viewportRect.set(left, top, right, bottom);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is overlaid until there is an image of non-zero size.
        if (null == getDrawable() || getDrawable().getIntrinsicWidth() == 0 || getDrawable().getIntrinsicHeight() == 0) {
            return;
        }

        // The background paint is drawn over the image, dimming the whole thumbnail before the box
        // goes on top.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        if (screenWidth > 0 && screenHeight > 0
                && null != viewportRect) {
            canvas.drawRect(viewportRect, borderPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycles the thumbnail bitmap before clearing the drawable; clearing then also flags the
        // old drawable as no longer displayed.
        BitmapDrawable bitmapDrawable = getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) getDrawable() : null;
        if (null != bitmapDrawable) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (null != bitmap) {
                if (!bitmap.isRecycled()) {
                    Logger2.debug("ThumbImageView recycle", "size = " + (BitmapSizes.getSize(bitmapDrawable) / 1024) +
                            "KB, bitmap addr = " + bitmap.hashCode());
                    bitmap.recycle();
                }
            }
        }
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable oldDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is flagged as displayed before the old one is flagged as not displayed.
        setDrawableFlag(drawable, true);
        setDrawableFlag(oldDrawable, false);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Wraps the bitmap in a RecyclingBitmapDrawable unless IoUtils reports recycling as
        // disabled, so setImageDrawable can flag it.
        setImageDrawable(IoUtils.isRecyclingDisabled() ? new BitmapDrawable(null, bm) : new RecyclingBitmapDrawable(null, bm));
    }
}
