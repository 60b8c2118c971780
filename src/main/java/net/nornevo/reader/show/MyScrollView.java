/*
 * Shows a vertical column of page images from a ScrollAdapter, tracks which page lies under the
 * middle of the screen, and reports each change of page to a controller handler. One-pointer
 * touches feed a gesture detector and multi-pointer touches a scale detector, and each event is
 * also passed to the attached HorizontalScrollView so both axes scroll together. Page tops are
 * recomputed on every call by summing image heights, and some helpers add a 5 px gap per page. The
 * adapter, child layout, horizontal scroll view and both handlers must be set through the setters
 * before touch, paging or zoom code runs, since those paths use them without null checks.
 */
package net.nornevo.reader.show;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.config.AppConfig;

public class MyScrollView extends ScrollView {

    /**
     * Delay in milliseconds before stopCheckRunnable runs after a finger lift.
     */
    int scrollStopDelay = 100;
    private GestureDetector gestureDetector;
    Runnable stopCheckRunnable;
    private Handler ctrHandler;
    private final long scrollStopTimeout = 500;
    /**
     * Scroll position saved by scheduleStopCheck, so the delayed check can tell whether scrolling
     * has moved on since.
     */
    int lastScrollY;
    ScrollStoppedListener scrollStoppedListener;
    public ScrollAdapter adapter;
    /**
     * Index of the page last selected here; updateCurrentIndex compares against it so that
     * messages go out only on a change.
     */
    public int currentIndex;
    CountDownTimer scrollTimer;
    ZoomAnimation scrollAnimation;
    HorizontalScrollView horizontalScrollView;
    LinearLayout childLayout;
    boolean scrolled;
    boolean zoomed;
    public float zoomScale;
    private Handler handler;
    private ScaleGestureDetector scaleGestureDetector;
    private boolean touchLocked;
    /**
     * pageIndex and pageOffset travel as the two int arguments of message 2009 in sendPageMessage.
     */
    int pageIndex;
    int pageOffset;
    Handler messageHandler;
    public Context context;

    /**
     * All three constructors set the same defaults and build the detectors; zoomed starts true,
     * but zoomAt recomputes it from the adapter's zoom rate before using it.
     */
    private MyScrollView(Context context) {
        super(context);
        scrolled = false;
        currentIndex = 0;
        zoomed = true;
        zoomScale = 0.0f;
        touchLocked = false;
        pageIndex = 0;
        pageOffset = 0;
        messageHandler = new ScrollHandler(this);
        this.context = context;
        initListeners();
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrolled = false;
        currentIndex = 0;
        zoomed = true;
        zoomScale = 0.0f;
        touchLocked = false;
        pageIndex = 0;
        pageOffset = 0;
        messageHandler = new ScrollHandler(this);
        this.context = context;
        initListeners();
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrolled = false;
        currentIndex = 0;
        zoomed = true;
        zoomScale = 0.0f;
        touchLocked = false;
        pageIndex = 0;
        pageOffset = 0;
        messageHandler = new ScrollHandler(this);
        this.context = context;
        initListeners();
    }

    /**
     * Picks the page under the vertical middle of the screen for scroll position y. The probe
     * point is y plus half the screen height. With a screen height of 800, y = 1000 and pages 600
     * high, the probe is 1400; page 1 spans 600–1200 and page 2 spans 1200–1800, so index 2 is
     * selected. Both ends of a span are inclusive, so a probe exactly on a boundary picks the
     * upper page.
     */
    final synchronized void updateCurrentIndex(int y) {
        if (y <= 0) {
            scrollToFirst();
            return;
        }

        int _y = y + AppConfig.screenHeight / 2;
        // Any y at or past the content end, or whose probe reaches it, selects the last page.
        if (y >= childLayout.getHeight()
                || _y >= childLayout.getHeight()) {
            scrollToLast();
            return;
        }

        ArrayList views = adapter.views;
        int index = 0;
        int top = 0;
        boolean found = false;
        for (ImageView iv : (ArrayList<ImageView>) views) {
            final int height = iv.getHeight();
            final int half = height / 2;

            if (_y >= top && _y <= top + height) {
                found = true;
                break;
            }

            index++;
            top += height;
        }
        // no page contains the center: fall back to the first page
        if (!found) {
            index = 0;
        }
        // Only a real change reaches selectPage, so repeated scroll events on one page send no
        // extra message.
        if (index != currentIndex) {
            selectPage(index);
        }
    }

    /**
     * Top of page index, counting 5 px after each earlier page; index 2 with two 600 px pages
     * gives 1210, and index 0 gives 0.
     */
    private int getPageTopWithSpacing(int index) {
        int top = 0;
        for (int i = 0; i < index; i++) {
            ImageView v = (ImageView) adapter.views.get(i);
            top += v.getHeight() + 5;
        }
        return top;
    }

    /**
     * Same sum without gaps, so 600 px pages give 1200 for index 2; scrollToPage and jumpToPage
     * use this one.
     */
    private int getPageTop(int index) {
        ArrayList views = adapter.views;
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += ((ImageView) views.get(i)).getHeight();
        }
        return top;
    }

    /**
     * Spaced top of the page before the adapter's current position, or of page 0 when that
     * position is 0; position 3 with 600 px pages reads the top of page 2, which is 1210.
     */
    private int getFirstY() {
        int firstIndex = 0;
        int currentIndex = adapter.getCurrentPosition();
        if (currentIndex > 0)
            firstIndex = currentIndex - 1;
        else
            firstIndex = currentIndex;

        ComicKongApp
                .log("MyScrollView  currentIndex is: " + currentIndex + " firstIndex is: " + firstIndex);
        int y = 0;
        for (int i = 0; i < firstIndex; i++) {
            ImageView v = (ImageView) adapter.views.get(i);
            y += v.getHeight() + 5;
        }
        return y;
    }

    /**
     * Same result as getFirstY, without the log line.
     */
    final int getFirstY2() {
        int firstIndex = 0;
        int currentIndex = adapter.getCurrentPosition();
        if (currentIndex > 0)
            firstIndex = currentIndex - 1;
        else
            firstIndex = currentIndex;

        int y = 0;
        for (int i = 0; i < firstIndex; i++) {
            ImageView v = (ImageView) adapter.views.get(i);
            y += v.getHeight() + 5;
        }
        return y;
    }

    /**
     * Both detector listeners receive this view twice as arguments; the scroll-stopped listener is
     * installed here, so a later setOnScrollStoppedListener call replaces it.
     */
    private void initListeners() {
        gestureDetector = new GestureDetector(new ScrollGestureListener(this, this));
        scaleGestureDetector = new ScaleGestureDetector(context, new ScrollScaleListener(this, this));

        stopCheckRunnable = new StopCheckRunnable(this);
        setOnScrollStoppedListener(new ScrollStopListener(this));

        scrollTimer = new ScrollTimer(this, 500, 500);
    }

    /**
     * At the bottom only a prompt appears. Otherwise it requests a smooth scroll one screen down,
     * then updates the page from getScrollY() plus a screen height as read right after that
     * request, not from where the animation ends.
     */
    final void nextPage() {
        if (isAtBottom()) {
            showLastPagePrompt();
        } else {
            if (getScrollY() < childLayout.getHeight()) {
                smoothScrollTo(0, getScrollY() + AppConfig.screenHeight);
            }
            updateCurrentIndex(getScrollY() + AppConfig.screenHeight);
        }
    }

    /**
     * Mirror of nextPage that goes up one screen height; at the very top only the prompt is shown.
     */
    final void previousPage() {
        if (isAtTop()) {
            showFirstPagePrompt();
        } else {
            if (getScrollY() > 0) {
                smoothScrollTo(0, getScrollY() - AppConfig.screenHeight);
            }
            updateCurrentIndex(getScrollY() - AppConfig.screenHeight);
        }
    }

    /**
     * Sends message 2009 to handler, with pageIndex and pageOffset as its int arguments and
     * messageHandler as its object, so the receiver has a handler of this view to answer to.
     */
    final void sendPageMessage() {
        Message message = handler.obtainMessage(2009, this.pageIndex,
                this.pageOffset, messageHandler);
        handler.sendMessage(message);
    }

    /**
     * At position 0 the offset is the scroll position plus half a screen. Otherwise it is measured
     * from the spaced top of the previous page, and only when that page is the first of
     * relatedViews; every other case returns 0. Example: position 2, 600 px pages, scroll 1500 and
     * screen height 800 give 1500 − 605 + 400 = 1295.
     */
    public int getOffsetForView(ArrayList relatedViews) {
        int offset = 0;
        int currentIndex = adapter.getCurrentPosition();

        if (currentIndex == 0) {
            offset = getScrollY() + AppConfig.screenHeight / 2;
        } else {
            ImageView v = (ImageView) adapter.views.get(currentIndex - 1);
            if (v.equals(relatedViews.get(0))) {
                int firstY = getPageTopWithSpacing(currentIndex - 1);
                offset = getScrollY() - firstY + AppConfig.screenHeight / 2;
            }
        }

        return offset;
    }

    /**
     * The position is saved first so that the runnable, posted scrollStopDelay ms later, has a
     * value to compare.
     */
    public void scheduleStopCheck() {
        lastScrollY = getScrollY();
        postDelayed(stopCheckRunnable, scrollStopDelay);
    }

    /**
     * Keeps the field and the adapter in step, then sends message 2008 with the page as its first
     * argument to ctrHandler, which must already be set.
     */
    public void selectPage(int position) {
        currentIndex = position;
        adapter.setPosition(currentIndex);
        Message msg = ctrHandler.obtainMessage(2008, position, 0);
        ctrHandler.sendMessage(msg);
    }

    /**
     * Toggles between zoom rates 1 and 2; a rate above 1.5 counts as already zoomed. The scale
     * comes from the width of the second related view, or of the only one when there is just one.
     */
    public void zoomAt(int cx, int cy) {
        float scaleX = 1.0f;
        ArrayList relatedViews = getRelatedViews();
        // relatedViews always holds the current page, so this index is 0 for one view and 1
        // otherwise.
        int widthIndex = Math.min(1, relatedViews.size() - 1);
        if (adapter.zoomRate > 1.5) {
            zoomed = true;
        } else {
            zoomed = false;
        }

        // The scale is the ratio that brings the measured width to one or two screen widths. On a
        // 720 px screen, a 720 px view gives 2 when zooming in, and a view already 1440 px wide
        // gives 0.5 when zooming out.
        if (zoomed) {
            scaleX = (float) AppConfig.screenWidth / ((View) relatedViews
                    .get(widthIndex)).getWidth();
            adapter.zoomRate = 1.0f;
        } else {
            scaleX = AppConfig.screenWidth * 2.0f
                    / ((View) relatedViews.get(widthIndex)).getWidth();
            adapter.zoomRate = 2f;
        }

        int firstIndex = getFirstY();
        int startY = (int) ((getScrollY() - firstIndex + cy) * (scaleX - 1));
        startY *= 2;

        int startX = (int) ((horizontalScrollView.getScrollX() + cx) * (scaleX - 1));
        // Translation is the tap's distance from the screen centre times scaleX − 1; a tap at x =
        // 560 on a 720 px screen with scaleX 2 gives transX 200.
        int transX = (int) ((cx - AppConfig.screenWidth / 2) * (scaleX - 1));
        int transY = (int) ((cy - AppConfig.screenHeight / 2) * (scaleX - 1));

        scrollAnimation = new ZoomAnimation(this, 2000, 1, scaleX,
                transX, transY, 12, relatedViews);
        scrollAnimation.start();
    }

    /**
     * Sends an empty message 7008 to handler.
     */
    public void sendUpdateMessage() {
        Message message = handler.obtainMessage(7008);
        handler.sendMessage(message);
    }

    /**
     * Scrolls to the gapless top of page index, then selects the page under the middle of the
     * screen from there, which can be a later page. With 300 px pages and an 800 px screen, index
     * 1 scrolls to 300, the probe lands at 700, and page 2 is selected.
     */
    public void scrollToPage(int index) {
        int y = getPageTop(index);
        scrollTo(0, y);
        updateCurrentIndex(y);
    }

    public void showFirstPagePrompt() {
        // Duration 0 is the value of Toast.LENGTH_SHORT.
        Toast.makeText(context, context.getString(R.string.hit_first_page_prompt), 0).show();
    }

    /**
     * Only moves the view; currentIndex, the adapter and the handlers are left untouched.
     */
    public void jumpToPage(int index) {
        scrollTo(0, getPageTop(index));
    }

    public void showLastPagePrompt() {
        Toast.makeText(context, context.getString(R.string.hit_last_page_prompt), 0).show();
    }

    public boolean isAtTop() {
        return getScrollY() == 0;
    }

    /**
     * True once the visible bottom edge reaches the child layout's height.
     */
    public boolean isAtBottom() {
        return getScrollY() + getHeight() >= childLayout.getHeight();
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY / 2);
    }

    /**
     * adapter must be set; prepare runs before notifyData.
     */
    public void initAdapter() {
        ComicKongApp.log("MyScrollView  in initAdapter,the mAdapter is:" + adapter);
        adapter.prepare();
        adapter.notifyData();
    }

    /**
     * Horizontal centre of the visible area, in the content coordinates of the horizontal scroll
     * view.
     */
    public int getMx() {
        return this.horizontalScrollView.getScrollX() + AppConfig.screenWidth / 2;
    }

    /**
     * Collects the page before the current one when it exists, the current page, and each
     * following page whose PageInfo is linked, stopping at the first unlinked one. Position 2 with
     * pages 3 and 4 linked and page 5 not gives pages 1 to 4. The first view's screen location is
     * also read here.
     */
    public ArrayList getRelatedViews() {
        ArrayList views = new ArrayList(4);
        int currentIndex = adapter.getCurrentPosition();
        int count = adapter.views.size();
        if (currentIndex > 0) {
            View v = (View) adapter.views.get(currentIndex - 1);
            views.add(v);
        }
        View v = (View) adapter.views.get(currentIndex);
        views.add(v);
        if (currentIndex + 1 < count) {
            for (int i = currentIndex + 1; i < count; i++) {
                boolean isLinked = ((PageInfo) adapter.pageInfos.get(i)).isLinked;
                if (isLinked) {
                    v = (View) adapter.views.get(i);
                    views.add(v);
                } else {
                    break;
                }
            }
        }

        int[] first = new int[2];
        View v1 = (View) views.get(0);
        v1.getLocationOnScreen(first);

        int firstX = first[0];
        int firstY = first[1];
        return views;
    }

    /**
     * Selects the last page only if it is not already current, so repeated hits at the end send a
     * single message.
     */
    public void scrollToLast() {
        if (adapter.views.size() - 1 != currentIndex) {
            selectPage(adapter.views.size() - 1);
        }
    }

    public void scrollToFirst() {
        if (currentIndex != 0) {
            selectPage(0);
        }
    }

    /**
     * Does nothing while no adapter is set.
     */
    public void resetAdapter() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        if (pointerCount == 1) {
            gestureDetector.onTouchEvent(ev);
        } else {
            scaleGestureDetector.onTouchEvent(ev);
        }
        horizontalScrollView.onInterceptTouchEvent(ev);

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrolled = true;

        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer.start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In episode mode every event is consumed without scrolling or gesture handling.
        if (!ShowActivityV2.episodeMode) {
            try {
                switch (ev.getPointerCount()) {
                    case 1:
                        gestureDetector.onTouchEvent(ev);
                        if (ev.getAction() == MotionEvent.ACTION_UP) {
                            // A finger lift starts the stop check, since scrolling can continue
                            // after the lift without further touch events.
                            scheduleStopCheck();
                        }
                        break;
                    default:
                        scaleGestureDetector.onTouchEvent(ev);
                        break;
                }

                horizontalScrollView.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                ComicKongApp.log("MyScrollView   onTouchEvent TOUCH IllegalArgumentException");
                e.printStackTrace();
            }

            return super.onTouchEvent(ev);

        }
        return true;
    }

    public void setAdapter(ScrollAdapter adapter) {
        this.adapter = adapter;
    }

    public void setChild(HorizontalScrollView h) {
        this.horizontalScrollView = h;
    }

    /**
     * childLayout's height bounds scrolling in isAtBottom, nextPage and updateCurrentIndex.
     */
    public void setChildLay(LinearLayout l) {
        this.childLayout = l;
    }

    public void setCtrHandler(Handler ctrHandler) {
        this.ctrHandler = ctrHandler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setIndex(int index) {
        this.currentIndex = index;
    }

    public void setOnScrollStoppedListener(ScrollStoppedListener listener) {
        scrollStoppedListener = listener;
    }
}
