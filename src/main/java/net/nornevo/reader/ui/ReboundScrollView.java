/*
 * Gives a ScrollView an elastic edge. When its single child is scrolled to the top or bottom and
 * the finger keeps dragging past that edge, the child is laid out shifted by half the drag; on
 * release it is put back with a 300 ms slide. The child's resting bounds are captured on every
 * layout, and touch state is read in dispatchTouchEvent before the normal ScrollView handling,
 * which still receives every event. Drawing also tints the child's first child black, with an
 * alpha that grows with the scroll position.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ReboundScrollView extends ScrollView
{
    private static final String TAG = "ElasticScrollView";

    private static final float RESISTANCE = 0.5f;

    private static final int ANIMATION_DURATION = 300;

    private View contentView;

    private Rect originalBounds = new Rect();

    private float startY;

    private boolean atTop = false;

    private boolean atBottom = false;

    private boolean isPulled = false;

    public ReboundScrollView(Context context)
    {
        super(context);
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Only the first child is tracked; with no child, every touch falls straight through to
        // ScrollView.
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (contentView != null) {
            originalBounds.set(contentView.getLeft(), contentView.getTop(),
                    contentView.getRight(), contentView.getBottom());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Edge state is sampled at the down, and startY marks the point the pull is
                // measured from.
                atTop = isAtTop();
                atBottom = isAtBottom();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While no edge has been reached, startY keeps following the finger, so the pull
                // distance counts only from the point where an edge was first hit.
                if (!(atTop || atBottom)) {
                    startY = ev.getY();
                    atTop = isAtTop();
                    atBottom = isAtBottom();
                    break;
                }

                final int offset = (int) (ev.getY() - startY);
                // Downward drags pull at the top and upward drags pull at the bottom; content no
                // taller than the view is at both edges and pulls either way. An 80 px drag moves
                // the child by 40 px.
                final boolean pull = (atTop && offset > 0) || (atBottom && offset < 0) || (atBottom && atTop);
                if (pull) {
                    final int offsetInt = (int)(offset * RESISTANCE);
                    contentView.layout(originalBounds.left, originalBounds.top + offsetInt,
                            originalBounds.right, originalBounds.bottom + offsetInt);
                    isPulled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPulled) {
                    // The child is laid back at its resting bounds at once while the animation
                    // runs from the pulled top to the resting top, and the edge flags are cleared
                    // for the next gesture.
                    TranslateAnimation tran = new TranslateAnimation(0, 0, contentView.getTop(), originalBounds.top);
                    tran.setDuration(ANIMATION_DURATION);
                    contentView.startAnimation(tran);
                    contentView.layout(originalBounds.left, originalBounds.top,
                            originalBounds.right, originalBounds.bottom);
                    atTop = false;
                    atBottom = false;
                    isPulled = false;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ==================== private methods ==========================

    /**
     * Whether it needs to scroll or it's at the top of Scrollview.
     * @return is at the top
     */
    private boolean isAtTop() 
    {
        // True at scroll position 0 or when the content ends above the bottom of the viewport;
        // with content 1000, view 800 and scrollY 200, the test 1000 < 1000 fails and the result
        // is false.
        return getScrollY() == 0 || contentView.getHeight() < getHeight()
                + getScrollY();
    }

    /**
     * @return is at the bottom 
     */
    private boolean isAtBottom() 
    {
        // With content 1000, view 800 and scrollY 200, the test 1000 <= 1000 holds, so the result
        // is true.
        return contentView.getHeight() <= getHeight() + getScrollY();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        // The first child must be a ViewGroup, or this cast throws.
        ViewGroup parentView = (ViewGroup) getChildAt(0);
        if (parentView != null) {
            View conView = parentView.getChildAt(0);
            if (conView != null) {
                // Alpha is 204 times the scroll-to-width ratio, capped at 255, so scrollY 270 over
                // width 1080 gives 51.
                conView.setBackgroundColor(Color.argb((int) Math.min(255, 255 * 0.8 * Math.abs(getScrollRatio(conView))), 0, 0, 0));
            }
        }
    }
    
    private float getScrollRatio(View view) {
        // A zero width yields infinity or NaN, which the min and int cast in dispatchDraw turn
        // into alpha 255 or 0.
        return  (float) Math.abs(getScrollY()) / view.getWidth();
    }
}
