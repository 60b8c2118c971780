/*
 * A ScrollView that reports every scroll change to one optional listener, passing itself as the
 * source. It logs each intercept check before deferring to ScrollView, and it also holds a
 * RecyclerView and an int offset that are set from outside.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import net.nornevo.reader.utils.Logger2;

public class ScrollViewExt extends ScrollView {

    public static interface OnScrollChangedListener {
        /**
         * l and t are the new horizontal and vertical scroll positions; oldl and oldt are the
         * previous ones.
         */
        void onScrollChanged2(ScrollViewExt who, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener scrollListener = null;

    private RecyclerView recyclerView;

    private int scrollOffset;

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollChangedListener l) {
        // Only one listener is kept; a new call replaces it, and null stops the callbacks.
        scrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class updates first, so the listener sees the scroll change already applied.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger2.debug("ScrollViewExt", "onInterceptTouchEvent");
        return super.onInterceptTouchEvent(ev);
    }
}
