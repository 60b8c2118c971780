/*
 * Lets a rightward drag from the left screen edge slide an activity's content away and finish the
 * activity. attachToActivity moves the decor view's child into this layout and puts this layout in
 * its place. The intercept decides whether a gesture is an edge swipe, and onTouchEvent scrolls
 * the content with the finger. On release, a Scroller carries the content either off past the
 * right edge or back to zero, and computeScroll applies each step and finishes the activity at the
 * end. The decor behind the content is dimmed less as the content slides.
 */
package net.nornevo.reader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 滑动退出控件，包裹在目标Activity的最外层
 */
public class SwipeFinishUtil extends FrameLayout {

    private View slidingView;
    private int touchSlop;
    /**
     * Raw screen coordinates of the down, shared by the intercept and touch handlers; lastX tracks
     * the previous move so scrolling can be applied in steps.
     */
    private int downX, downY;
    private int lastX;
    private boolean isSwiping;
    private Activity activity;
    private boolean shouldFinish;
    private Scroller scroller;
    private int screenWidth;
    private ViewGroup decorView;
    /**
     * Set at each down when it lands within 50 px of the left edge; only such gestures are
     * intercepted or swiped.
     */
    private boolean edgeSwipe = false;

    public SwipeFinishUtil(Context context) {
        this(context, null);
    }

    public SwipeFinishUtil(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeFinishUtil(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    /**
     * 设置依附的Activity，用主题的windowBackground作为被拖动内容的背景
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Looks up the theme's windowBackground resource id, which is 0 if the theme has none.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowBackground
        });
        int background = a.getResourceId(0, 0);
        a.recycle();

        decorView = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);
        decorChild.setBackgroundResource(background);
        // The child must leave the decor before addView, since a view that already has a parent
        // cannot be added to another.
        decorView.removeView(decorChild);
        addView(decorChild);
        findSlidingView(decorChild);
        decorView.addView(this);
    }

    private void findSlidingView(View view) {
        // After addView, the parent of the decor child is this layout, so the swipe scrolls this
        // layout's content.
        slidingView = (View) view.getParent();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                edgeSwipe = (downX < 50);
                break;
            case MotionEvent.ACTION_MOVE:
                if (edgeSwipe) {
                    int moveX = (int) ev.getRawX() - downX;
                    int moveY = (int) ev.getRawY() - downY;
                    // With a touch slop of 16 and a down at x 30, a move to x 50 with no vertical
                    // change gives 20 > 16 and claims the gesture; moves that did not start at the
                    // edge are never claimed.
                    if (moveX > touchSlop && Math.abs(moveY) < touchSlop) {
                        return true;
                    }
                } else {
                    return false;
                }
                break;
            default:break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int tmpX = (int) event.getRawX();
                // Moving right gives a negative delta, so scrollBy shifts the content right and
                // scrollX goes negative.
                int deltaX = lastX - tmpX;
                lastX = tmpX;

                int moveY = (int) event.getRawY() - downY;
                if (edgeSwipe && tmpX - downX > touchSlop && Math.abs(moveY) < touchSlop) {
                    isSwiping = true;
                }
                if (tmpX - downX >= 0 && isSwiping) {
                    slidingView.scrollBy(deltaX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                isSwiping = false;
                // Finishes once the content has slid a quarter of the width: a width of 1080 needs
                // scrollX at or below -270.
                if (slidingView.getScrollX() <= -screenWidth / 4) {
                    shouldFinish = true;
                    scrollToClose();
                } else {
                    scrollBack();
                    shouldFinish = false;
                }
                break;
            default: break;
        }
        // Every event that reaches this handler is consumed.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            screenWidth = getWidth();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Alpha is 204 at rest and falls with progress: scrollX -270 on width 1080 gives a
        // progress of 0.25 and an alpha of 153.
        int alpha = (int) (0.8 * 255 * Math.abs(1 - getSwipeProgress()));
        decorView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    private void scrollToClose() {
        // From scrollX -300 on width 1080, disX is 780, so the content moves by -779 to -1079 over
        // 780 ms.
        int disX = screenWidth + slidingView.getScrollX();
        scroller.startScroll(slidingView.getScrollX(), 0, -disX + 1, 0, Math.abs(disX));
        postInvalidate();
    }

    private void scrollBack() {
        // Returns to scroll 0 at one millisecond per pixel; from -300 that takes 300 ms.
        int disX = slidingView.getScrollX();
        scroller.startScroll(slidingView.getScrollX(), 0, -disX, 0, Math.abs(disX));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            slidingView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();

            // computeScrollOffset still returns true on the step that completes the scroll, so
            // this check sees the end and finishes the activity only after the close animation.
            if (scroller.isFinished()) {
                if (shouldFinish) {
                    activity.finish();
                }
            }

        }
    }

    private float getSwipeProgress() {
        return (float) Math.abs(slidingView.getScrollX()) / getWidth();
    }
}
