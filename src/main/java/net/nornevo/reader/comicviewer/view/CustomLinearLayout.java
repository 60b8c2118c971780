/*
 * Wraps the ad page and passes each touch event that nothing in the layout consumes to the Reader
 * activity's onTap, at the event's position within the layout.
 */
package net.nornevo.reader.comicviewer.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import net.nornevo.reader.comicviewer.activities.Reader;

public class CustomLinearLayout extends LinearLayout {
    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchTouchEvent = super.dispatchTouchEvent(ev);
        
        // Requires a Reader context; onTap is called for the unconsumed event itself, whatever its
        // action.
        if (!dispatchTouchEvent) {
            ((Reader)this.getContext()).onTap(new PointF(ev.getX(), ev.getY()));
        }
        return dispatchTouchEvent;
    }
}
