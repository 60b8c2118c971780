/*
 * Draws one small white circle per adapter page of a ViewPager and dims every circle but the
 * current one. setViewPager moves the page listener from any earlier pager to the new one,
 * rebuilds the dots from the adapter's count and highlights the current item. After that, each
 * page selection runs the highlight again from what getCurrentItem reports.
 */
package net.nornevo.reader.main.navigations;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of dots under the banner pager, one per real page; the dot of the shown page is opaque.
 * Positions are read through ViewPager.getCurrentItem(), which a LoopViewPager reports as real
 * positions.
 */
public class CircleIndicator extends LinearLayout {

    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (viewPager != null) {
                selectDot(viewPager.getCurrentItem());
            }
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * pager must be non-null because it is used at once. The dot count is read only here, so if
     * the adapter's count changes later, the old dots stay until this is called again.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageListener);
        createDots();
        selectDot(viewPager.getCurrentItem());
    }

    private void createDots() {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager with no adapter gets no dots.
        int count = adapter == null ? 0 : adapter.getCount();
        // Dots are 6dp across with half a dot of margin on each side, so at density 2 they are
        // 12px dots spaced 12px apart.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xFFFFFFFF);
            dot.setBackgroundDrawable(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            addView(dot, params);
        }
    }

    private void selectDot(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside the children, such as one past the last dot, leaves every dot
            // dimmed.
            getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }
}
