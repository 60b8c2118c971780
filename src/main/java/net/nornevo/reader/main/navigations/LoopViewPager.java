/*
 * Builds a ViewPager that wraps whatever adapter it is given in a LoopPagerAdapter and works in
 * real positions, those of the wrapped adapter. getCurrentItem and setCurrentItem convert between
 * real positions and the positions the wrapper uses. When a scroll settles on the wrapper's first
 * or last page, the internal listener re-sets the same real page without animation. Every callback
 * is passed on to a single user listener with real positions. setInfiniteLoop is stored and handed
 * to each new wrapper.
 */
package net.nornevo.reader.main.navigations;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 自定义 一个无限循环的  PagerView
 */
public class LoopViewPager extends ViewPager {
    private static final boolean DEBUG = false;

    private LoopPagerAdapter loopAdapter;
    OnPageChangeListener userPageListener;
    /**
     * Registered by both constructors; it converts each ViewPager callback to a real position
     * before calling userPageListener.
     */
    private OnPageChangeListener internalPageListener = new OnPageChangeListener() {

        private float lastScrollOffset = -1;
        private float lastSelectedPage = -1;

        public void onPageSelected(int selectedPage) {
            int realSelectedPage = loopAdapter.toRealPosition(selectedPage);

            // onPageSelected could be called twice during one sliding action
            // Save last selected page to prevent from notifying of multiple calls
            if (lastSelectedPage != realSelectedPage) {
                lastSelectedPage = realSelectedPage;

                if (userPageListener != null) {
                    userPageListener.onPageSelected(realSelectedPage);
                }
            }

        }

        public void onPageScrolled(int position, float offsetPercentage, int offsetPixels) {
            if (loopAdapter != null) {
                int realPosition = loopAdapter.toRealPosition(position);

                // When the offset has been 0 on two calls in a row on the wrapper's first or last
                // page, the same real page is re-set without animation.
                if (offsetPercentage == 0.f && lastScrollOffset == 0 && (position == 0 || position == loopAdapter.getCount() - 1)) {
                    setCurrentItem(realPosition, false);
                }

                position = realPosition;
            }
            lastScrollOffset = offsetPercentage;


            if (userPageListener != null) {
                // If last page is displayed don't return to 0
                if(position != loopAdapter.getRealCount() -1) {
                    userPageListener.onPageScrolled(position, offsetPercentage, offsetPixels);
                } else {
                    if (offsetPercentage > 0.5) {
                        userPageListener.onPageScrolled(0, 0.f, 0);
                    } else {
                        userPageListener.onPageScrolled(position, 0.f, 0);
                    }
                }
            }
        }

        public void onPageScrollStateChanged(int scrollState) {
            if (loopAdapter != null) {
                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = loopAdapter.toRealPosition(position);

                // The same re-set happens when scrolling turns idle on the wrapper's first or last
                // page.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE && (position == 0 || position == loopAdapter.getCount() -1)) {
                    setCurrentItem(realPosition, false);
                }
            }

            if (userPageListener != null) {
                userPageListener.onPageScrollStateChanged(scrollState);
            }

        }
    };
    private boolean infiniteLoop = false;

    public LoopViewPager(Context context) {
        super(context);
        registerInternalListener();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerInternalListener();
    }

    /**
     * 计算前一个 view 的 index
     * @param position 当前 index
     * @param size view 的数量
     */
    public static int previousPosition(int position, int size) {
        // Wraps below zero. For example, with size 5, position 0 gives 4 and position 3 gives 2.
        int previousPosition = position - 1;
        if (previousPosition < 0) {
            return position + size - 1;
        } else {
            return previousPosition % size;
        }
    }

    /**
     * Kept so that setAdapter can pass it to the next wrapper, and also applied to any current
     * wrapper at once.
     */
    public void setInfiniteLoop(boolean infiniteLoop) {
        this.infiniteLoop = infiniteLoop;
        if(loopAdapter != null) {
            loopAdapter.setInfiniteLoop(this.infiniteLoop);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        // Callers get the wrapped adapter back, or null before setAdapter has been called.
        return loopAdapter != null ? loopAdapter.getRealAdapter() : loopAdapter;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Every adapter is wrapped, so ViewPager itself only sees the wrapper.
        loopAdapter = new LoopPagerAdapter(adapter);
        loopAdapter.setInfiniteLoop(infiniteLoop);

        super.setAdapter(loopAdapter);

        // Starts at real page 0.
        setCurrentItem(0, false);
    }

    public LoopPagerAdapter getLoopAdapter() {
        return loopAdapter;
    }

    @Override
    public int getCurrentItem() {
        // Reports the real position, or 0 before an adapter is set.
        return loopAdapter != null ? loopAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setCurrentItem(int item) {
        // Compares real positions and smooth-scrolls only when the position changes.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }
    public int getRealCurrentItem() {
        // Returns the wrapper's position without conversion.
        return super.getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // An adapter must be set first, since this calls loopAdapter directly; item is a real
        // position.
        super.setCurrentItem(loopAdapter.toVirtualPosition(item), smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Replaces the single user listener rather than adding to ViewPager's list; the internal
        // listener forwards to it.
        userPageListener = listener;
    }

    private void registerInternalListener() {
        super.addOnPageChangeListener(internalPageListener);
    }
}
