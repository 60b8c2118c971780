/*
 * A HorizontalScrollView whose own touch handling accepts only move events and declines every
 * other action.
 */
package net.nornevo.reader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that only handles move events itself.
 */
public class TouchHorizontalScrollView extends HorizontalScrollView {
    public TouchHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Declining the down leaves the gesture to other views, and declining the up means
                // HorizontalScrollView never sees the release, so no fling starts from it.
                return false;
            case MotionEvent.ACTION_MOVE:
                return super.onTouchEvent(ev);
        }
        return false;
    }
}
