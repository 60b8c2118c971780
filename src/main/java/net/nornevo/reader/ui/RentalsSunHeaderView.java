/*
 * Acts as a pull-to-refresh header that paints a SkyRefreshDrawable and keeps it in step with the
 * drag. attachToPtrFrame installs a PtrTensionIndicator on the frame. The position change, refresh
 * begin and refresh complete callbacks each copy that indicator's current Y and over-drag percent
 * into the drawable and redraw. A night-mode overlay is painted over the drawable on each draw.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import in.srain.cube.views.ptr.PtrFrameLayout;

import net.nornevo.reader.utils.NightModeUtils;

/**
 * The sun header view
 */
public class RentalsSunHeaderView extends View implements in.srain.cube.views.ptr.PtrUIHandler {

    /**
     * Null until attachToPtrFrame runs, so that call must come before the frame reports any
     * position change or refresh.
     */
    private in.srain.cube.views.ptr.indicator.PtrTensionIndicator ptrIndicator;
    private PtrFrameLayout ptrFrame;
    private SkyRefreshDrawable sunDrawable;

    public RentalsSunHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSunDrawable();
    }

    public RentalsSunHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSunDrawable();
    }

    public RentalsSunHeaderView(Context context) {
        super(context);
        initSunDrawable();
    }

    public void attachToPtrFrame(PtrFrameLayout ptrFrame) {
        this.ptrFrame = ptrFrame;
        ptrIndicator = new in.srain.cube.views.ptr.indicator.PtrTensionIndicator();
        this.ptrFrame.setPtrIndicator(ptrIndicator);
    }

    private void initSunDrawable() {
        sunDrawable = new SkyRefreshDrawable(getContext(), this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed at 5/4 of the drawable's travel height plus vertical padding, whatever
        // the parent asks; a travel height of 200 gives 250 plus padding.
        int travelMaxHeight = sunDrawable.getTravelHeight() * 5 / 4;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getPaddingTop() + getPaddingBottom() + travelMaxHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int x = getPaddingLeft();
        final int y = getPaddingTop();
        // Bounds start at the top-left padding and span the view's full width and height.
        sunDrawable.setBounds(x, y, x + right - left, y + bottom - top);
    }

    // ========================== pull-to-refresh UI handler methods ==========================

    /**
     * Resets the sun drawable.
     *
     * @param frame
     */
    @Override
    public void onUIReset(PtrFrameLayout frame) {
        sunDrawable.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        sunDrawable.draw(canvas);
        // Drawn after the sun so the overlay lies on top of it.
        NightModeUtils.drawRectOverlay(canvas, this);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // Starts the drawable before feeding in the current offset and progress. onUIRefreshComplete stops it
        // first, and onUIPositionChange only updates the values.
        sunDrawable.start();
        final float percent = ptrIndicator.getOverDragPercent();
        sunDrawable.setPullOffset(ptrIndicator.getCurrentPosY());
        sunDrawable.setPullProgress(percent);
        invalidate();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        // The percent is read before stop, while offset and progress are still passed in after it.
        final float percent = ptrIndicator.getOverDragPercent();
        sunDrawable.stop();
        sunDrawable.setPullOffset(ptrIndicator.getCurrentPosY());
        sunDrawable.setPullProgress(percent);
        invalidate();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, in.srain.cube.views.ptr.indicator.PtrIndicator ptrUIHandlerHook) {
        // Reads from the tension indicator field rather than from the ptrUIHandlerHook argument.
        final float percent = ptrIndicator.getOverDragPercent();
        sunDrawable.setPullOffset(ptrIndicator.getCurrentPosY());
        sunDrawable.setPullProgress(percent);
        invalidate();
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // View.invalidateDrawable only redraws for drawables this view verifies, such as its
        // background. The sun drawable is not one of them, so its invalidations are routed to
        // invalidate here.
        if (dr == sunDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }
}
