package net.nornevo.reader.comicviewer.landscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.ui.TouchHorizontalScrollView;

/**
 * The landscape reading strip: a vertical scroll view over a horizontal scroller holding the
 * page column (LandScapePages). It tracks the page under the middle of the screen, keeps the
 * pages around it loaded, turns a tap into the menu toggle and a pinch into the page zoom.
 */
public class LandScape extends ScrollView {

    public interface PageChangeListener {
        void onPageChanged(int page);
    }

    public LandScapePages pageSplitter;
    /** Page under the middle of the screen. */
    public int currentIndex = 0;
    public final Object lock = new Object();
    /** Set while LandScapePages corrects the scroll position for a page that changed height. */
    public boolean programmaticScroll = false;

    private TouchHorizontalScrollView horizontalScrollView;
    private LinearLayout content;
    private PageChangeListener pageListener;
    private Reader reader;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public LandScape(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (reader != null) {
                    reader.requestMenuToggle();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (pageSplitter != null) {
                    float zoom = pageSplitter.zoomScale * detector.getScaleFactor();
                    zoom = zoom < 1f ? 1f : (zoom > 3f ? 3f : zoom);
                    if (zoom != pageSplitter.zoomScale) {
                        applyZoom(zoom);
                    }
                }
                return true;
            }
        });
    }

    public void setHorizontalScrollView(TouchHorizontalScrollView horizontalScrollView) {
        this.horizontalScrollView = horizontalScrollView;
    }

    public void setContent(LinearLayout content) {
        this.content = content;
    }

    public void setPageListener(PageChangeListener listener) {
        this.pageListener = listener;
    }

    /**
     * Builds count pages (the ad page included) and opens the strip at page start.
     */
    public void initPages(int count, int start, PageLoader loader, Reader reader) {
        this.reader = reader;
        scrollTo(0, 0);
        if (horizontalScrollView != null) {
            horizontalScrollView.scrollTo(0, 0);
        }
        pageSplitter = new LandScapePages(this, count, start, reader, loader);
        currentIndex = start < 0 ? 0 : (start >= count ? Math.max(count - 1, 0) : start);
        scrollToPage(currentIndex);
    }

    public int getPageCount() {
        return pageSplitter == null ? 0 : pageSplitter.getPageCount();
    }

    /** Top of a page in the column, from the page heights laid down so far. */
    private int getPageTop(int page) {
        int top = 0;
        if (pageSplitter != null && pageSplitter.pageLayouts != null) {
            for (int i = 0; i < page && i < pageSplitter.pageLayouts.size(); i++) {
                top += heightOf(pageSplitter.pageLayouts.get(i));
                if (i < pageSplitter.pageLayouts.size() - 1) {
                    top += LandScapePages.DIVIDER_HEIGHT;
                }
            }
        }
        return top;
    }

    private int heightOf(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        return lp != null && lp.height > 0 ? lp.height : v.getHeight();
    }

    /** Index of the page that holds the point y of the column. */
    private int pageAt(int y) {
        if (pageSplitter == null || pageSplitter.pageLayouts == null || pageSplitter.pageLayouts.isEmpty()) {
            return 0;
        }
        int top = 0;
        int last = pageSplitter.pageLayouts.size() - 1;
        for (int i = 0; i < last; i++) {
            top += heightOf(pageSplitter.pageLayouts.get(i)) + LandScapePages.DIVIDER_HEIGHT;
            if (y < top) {
                return i;
            }
        }
        return last;
    }

    /** Index of the page at the top edge of the screen. */
    public int getVisiblePageIndex() {
        return pageAt(getScrollY());
    }

    public void scrollToPage(final int page) {
        if (pageSplitter == null) {
            return;
        }
        synchronized (lock) {
            programmaticScroll = true;
            scrollTo(getScrollX(), getPageTop(page));
            programmaticScroll = false;
        }
        // The column may not be laid out yet; scroll again once it is.
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    programmaticScroll = true;
                    scrollTo(getScrollX(), getPageTop(page));
                    programmaticScroll = false;
                }
            }
        });
        changePage(page);
    }

    /** One screen up; at the top the reader says it is the first page. */
    public void pageUp() {
        if (getScrollY() <= 0) {
            if (reader != null) {
                reader.showToast("已经是第一页");
            }
        } else {
            smoothScrollBy(0, -getHeight() * 4 / 5);
        }
    }

    /** One screen down; at the bottom the next episode is offered. */
    public void pageDown() {
        View child = getChildAt(0);
        if (child == null || getScrollY() + getHeight() >= child.getHeight()) {
            if (reader != null) {
                reader.openNextEpisode();
            }
        } else {
            smoothScrollBy(0, getHeight() * 4 / 5);
        }
    }

    private void changePage(int page) {
        if (pageSplitter == null || pageSplitter.pageLayouts == null) {
            return;
        }
        currentIndex = page;
        pageSplitter.setCurrentPage(page);
        if (pageListener != null) {
            pageListener.onPageChanged(page);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (programmaticScroll || pageSplitter == null) {
            return;
        }
        int page = pageAt(t + getHeight() / 2);
        if (page != currentIndex) {
            changePage(page);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        if (scaleDetector.isInProgress()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Resizes the loaded pages to the new zoom, keeping the current page at the top. */
    private void applyZoom(float zoom) {
        pageSplitter.zoomScale = zoom;
        if (reader != null) {
            reader.setZoomScale(zoom);
        }
        int page = getVisiblePageIndex();
        int width = (int) (reader.getScreenWidth() * zoom);
        for (int i = 0; i < pageSplitter.pageLayouts.size(); i++) {
            FrameLayout layout = pageSplitter.pageLayouts.get(i);
            View image = layout.getChildAt(pageSplitter.imageIndex);
            if (image instanceof ShaderImageView && image.getTag() instanceof android.graphics.Bitmap) {
                android.graphics.Bitmap b = (android.graphics.Bitmap) image.getTag();
                if (!b.isRecycled() && b.getWidth() > 0) {
                    int height = b.getHeight() * width / b.getWidth();
                    layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    if (pageSplitter.pageHeights != null && i < pageSplitter.pageHeights.size()) {
                        pageSplitter.pageHeights.set(i, height);
                    }
                }
            }
        }
        scrollToPage(page);
    }

    /** Empties the column; the pages are built again by initPages. */
    public void release() {
        if (content != null) {
            content.removeAllViews();
        }
    }
}
