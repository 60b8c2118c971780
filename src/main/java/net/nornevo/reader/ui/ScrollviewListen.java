/*
 * A ScrollView that tells a listener whenever a touch gesture starts on it, without changing how
 * touches are handled.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollviewListen extends ScrollView {


    public static interface OnTouchDownListener {
        void onTouchDown();
    }

    private OnTouchDownListener listener;

    public ScrollviewListen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setListener(OnTouchDownListener l) {
        this.listener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
    	// Interception is always checked on ACTION_DOWN, so the listener fires even when a child
    	// then takes the touch.
    	if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
            	listener.onTouchDown();
            }
        }
    	return super.onInterceptTouchEvent(e);
    }
}
