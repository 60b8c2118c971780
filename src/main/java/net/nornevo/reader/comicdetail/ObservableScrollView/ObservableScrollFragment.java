package net.nornevo.reader.comicdetail.ObservableScrollView;

import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import net.nornevo.reader.main.navigations.comicdetails.ComicDetailsPage;

/**
 * A tab page under a flexible header (comic details, user details). Its scrollable (id scroll)
 * calls back here; each scroll is handed to updateScrollPosition, where the page reports it to
 * the parent that moves the header and the tabs.
 */
public abstract class ObservableScrollFragment<S extends Scrollable> extends ComicDetailsPage
        implements ObservableScrollViewCallbacks {

    /**
     * Scrolls the page's content to scrollY; previousScrollY tells the direction. Pages without a
     * list keep this empty body.
     */
    public void onScrollChanged(int scrollY, int previousScrollY) {
    }

    /**
     * Reports the content's scroll position (content = the page's root view).
     */
    protected abstract void updateScrollPosition(int scrollY, View content);

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        View view = getView();
        if (view != null) {
            updateScrollPosition(scrollY, view);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
