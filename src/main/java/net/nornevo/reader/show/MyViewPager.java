/*
 * A ViewPager for single and double comic pages that replaces the pager's own swipe handling. It
 * never intercepts touches, and onTouchEvent feeds its own gesture and scale detectors and returns
 * true without calling ViewPager's handler, so pages change only through arrowScroll and
 * setCurrentItem. Navigation methods look up the PageInfo at an index: double pages are handed to
 * the nested MyDoublePager together with messageHandler, and other pages move one item or show a
 * centered toast at either end. AppConfig.rightToLeft decides which direction handleNext and
 * handlePrevious move. The handlers must be set before any message is sent.
 */
package net.nornevo.reader.show;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.config.AppConfig;

public class MyViewPager extends ViewPager {

    private GestureDetector gestureDetector;
    Handler ctrHandler;
    private ScaleGestureDetector scaleGestureDetector;
    private boolean pagingEnabled = true;
    private Context context = null;
    /**
     * While true, single-pointer events skip the gesture detector until the next finger lift.
     */
    boolean gestureBlocked = false;
    /**
     * Static, so every instance shares one zoom cycle; each initGestures call resets it to 1.
     */
    public static int zoomStep = 1;
    int pageIndex = 0;
    int pageOffset = 0;
    private Handler handler;
    Handler messageHandler = new PagerHandler(this);

    public MyViewPager(Context context) {
        super(context);

        this.context = context;
        initGestures();
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initGestures();
    }

    private void initGestures() {
        ComicKongApp.log("MyViewPager  in MyViewPager init");
        zoomStep = 1;
        gestureDetector = new GestureDetector(new PagerGestureListener(this, this));
        scaleGestureDetector = new ScaleGestureDetector(context, new PagerScaleListener(this));
        setOnPageChangeListener(new PageChangeListener(this));
    }

    /**
     * Message 2009 carries pageIndex and pageOffset as its arguments and messageHandler as its
     * object for replies.
     */
    final void sendPageMessage() {
        Message message = handler.obtainMessage(2009, pageIndex, pageOffset, messageHandler);
        handler.sendMessage(message);
    }

    private void showCenteredToast(int resource) {
        Toast t = Toast.makeText(context, resource, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * For a double page the image is taken from the nested pager's current half; otherwise it
     * comes straight from the item's view.
     */
    final MyImageView getCurrentImageView() {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        PageInfo pageInfo = (PageInfo) adapter.pageInfos.get(getCurrentItem());

        MyImageView image;
        if (pageInfo.isDoublePage) {
            View v = (View) adapter.pageViews.get(getCurrentItem());
            MyDoublePager dp = (MyDoublePager) v.findViewById(R.id.pager);

            View p = dp.pageViews[dp.getCurrentItem()];
            image = (MyImageView) p.findViewById(R.id.img_page);
        } else {
            View v = (View) adapter.pageViews.get(getCurrentItem());
            image = (MyImageView) v.findViewById(R.id.img_page);
        }

        return image;
    }

    final void scrollNext() {
        arrowScroll(View.FOCUS_RIGHT);
    }

    /**
     * Without right-to-left this moves to the lower index, and with it to the higher; at either
     * end a centered toast is shown instead.
     */
    final void handleNext(int index) {
        if (!AppConfig.rightToLeft) {
            if (hasPreviousPage(index)) {
                arrowScroll(View.FOCUS_LEFT);
            } else {
                showCenteredToast(R.string.hit_first_page_prompt);
            }
        } else {
            if (hasNextPage(index)) {
                arrowScroll(View.FOCUS_RIGHT);
            } else {
                showCenteredToast(R.string.hit_last_page_prompt);
            }
        }
    }

    /**
     * Opposite of handleNext: it moves to the higher index without right-to-left and to the lower
     * index with it.
     */
    final void handlePrevious(int index) {
        if (!AppConfig.rightToLeft) {
            if (hasNextPage(index)) {
                arrowScroll(View.FOCUS_RIGHT);
            } else {
                showCenteredToast(R.string.hit_last_page_prompt);
            }
        } else {
            if (hasPreviousPage(index)) {
                arrowScroll(View.FOCUS_LEFT);
            } else {
                showCenteredToast(R.string.hit_first_page_prompt);
            }
        }
    }

    final void scrollToPreviousPage(int index) {
        if (hasPreviousPage(index)) {
            arrowScroll(View.FOCUS_LEFT);
        } else {
            showCenteredToast(R.string.hit_first_page_prompt);
        }
    }

    final void scrollToNextPage(int index) {
        if (hasNextPage(index)) {
            arrowScroll(View.FOCUS_RIGHT);
        } else {
            showCenteredToast(R.string.hit_last_page_prompt);
        }
    }

    /**
     * Index 4 of 5 items gives false.
     */
    private boolean hasNextPage(int index) {
        return index + 1 < getAdapter().getCount();
    }

    private boolean hasPreviousPage(int index) {
        return index > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ShowActivityV2.episodeMode) {

        } else {
            int pointerCount = ev.getPointerCount();
            if (pointerCount == 1) {
                // The flag is cleared before the check, so the lift that ends a blocked gesture
                // still reaches the detector.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    gestureBlocked = false;
                }

                if (!gestureBlocked) {
                    gestureDetector.onTouchEvent(ev);
                }

            } else {
                scaleGestureDetector.onTouchEvent(ev);
            }
        }
        // True is returned in every mode, so touches never fall through to views behind the pager.
        return true;
    }

    public void sendUpdateMessage() {
        Message message = handler.obtainMessage(7008);
        handler.sendMessage(message);
    }

    /**
     * Message 2008, with the page as its first argument, goes to ctrHandler.
     */
    protected void sendPageSelected(int index) {
        Message msg = ctrHandler.obtainMessage(2008, index, 0);
        ctrHandler.sendMessage(msg);
    }

    public void setCtrHandler(Handler ctrHandler) {
        this.ctrHandler = ctrHandler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setIndex(int index) {
        setCurrentItem(index);
    }

    /**
     * Step 1 picks scale rate two, step 2 picks rate three, and any other value picks the base
     * rate; the step advances 1 → 2 → 3 → 1. The chosen scale is animated around the tap point.
     */
    public void cycleZoom(final int cx, final int cy) {
        float targetScale = 1f;
        MyImageView image = getCurrentImageView();

        switch (zoomStep) {
            case 1:
                targetScale = image.getScaleRate2();
                zoomStep = 2;
                break;
            case 2:
                targetScale = image.getScaleRate3();
                zoomStep = 3;
                break;
            default:
                targetScale = image.getScaleRate();
                zoomStep = 1;
                break;
        }

        image.animateZoom(targetScale, cx, cy, 200f);
    }

    /**
     * For a double page the nested pager is found in the view of the current item, not of index,
     * and turnLeft receives index and messageHandler; other pages go through handleNext.
     */
    public void scrollToPage(int index) {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        PageInfo pageInfo = (PageInfo) adapter.pageInfos.get(index);
        if (pageInfo.isDoublePage) {
            View doublePageLay = (View) adapter.pageViews.get(getCurrentItem());
            MyDoublePager dp = (MyDoublePager) doublePageLay.findViewById(R.id.pager);
            dp.turnLeft(messageHandler, index);

        } else {
            handleNext(index);
        }
    }

    public void onScrollIdle() {
    }

    public boolean isZoomed() {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        View v = (View) adapter.pageViews.get(getCurrentItem());
        MyImageView image = (MyImageView) v.findViewById(R.id.img_page);
        // Counts as zoomed only when the scale exceeds the base rate by more than 0.1; 1.05 over a
        // base of 1.0 is not zoomed.
        return image.getScale() - image.getScaleRate() > 0.1 ? true : false;
    }

    protected void scrollPrevious() {
        arrowScroll(View.FOCUS_LEFT);
    }

    /**
     * Double pages delegate to tapLeft of the nested pager; other pages move to the lower index or
     * show the first-page toast.
     */
    public void handlePreviousPage(int index) {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        PageInfo pageInfo = (PageInfo) adapter.pageInfos.get(index);

        if (pageInfo.isDoublePage) {
            View doublePageLay = (View) adapter.pageViews.get(getCurrentItem());
            MyDoublePager dp = (MyDoublePager) doublePageLay.findViewById(R.id.pager);
            dp.tapLeft(messageHandler, index);
        } else {
            if (hasPreviousPage(index)) {
                arrowScroll(View.FOCUS_LEFT);
            } else {
                showCenteredToast(R.string.hit_first_page_prompt);
            }
        }
    }

    /**
     * Double pages use turnRight of the nested pager; other pages go through handlePrevious.
     */
    public void scrollToPreviousAt(int index) {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        PageInfo pageInfo = (PageInfo) adapter.pageInfos.get(index);
        if (pageInfo.isDoublePage) {
            View doublePageLay = (View) adapter.pageViews.get(getCurrentItem());
            MyDoublePager dp = (MyDoublePager) doublePageLay.findViewById(R.id.pager);
            dp.turnRight(messageHandler, index);

        } else {
            handlePrevious(index);
        }
    }

    public void refreshPages() {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        adapter.refresh();
    }

    /**
     * Double pages delegate to tapRight of the nested pager; other pages move to the higher index
     * or show the last-page toast.
     */
    public void handleNextPage(int index) {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        PageInfo pageInfo = (PageInfo) adapter.pageInfos.get(index);
        if (pageInfo.isDoublePage) {
            View doublePageLay = (View) adapter.pageViews.get(getCurrentItem());
            MyDoublePager dp = (MyDoublePager) doublePageLay.findViewById(R.id.pager);

            dp.tapRight(messageHandler, index);
        } else {
            if (hasNextPage(index)) {
                arrowScroll(View.FOCUS_RIGHT);
            } else {
                showCenteredToast(R.string.hit_last_page_prompt);
            }
        }
    }

    public void loadPages(int selection) {
        ComicPagerAdapter adapter = (ComicPagerAdapter) getAdapter();
        adapter.loadPage(selection);
    }
}
