/*
 * A RecyclerView that still runs its normal touch handling on every event. While passThrough is
 * true, which is the default, it reports each event as not consumed, so the parent treats the
 * event as unhandled. Every event is logged at debug level.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.nornevo.reader.utils.Logger2;

public class RecyclerViewExt extends RecyclerView {
    private boolean passThrough = true;

    public RecyclerViewExt(Context context) {
        super(context);
    }

    public RecyclerViewExt(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewExt(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Logger2.debug("RecyclerViewExt", "MotionEvent = " + e);
        // super runs first even when its result is discarded, so scrolling still reacts to the
        // event.
        boolean consumed = super.onTouchEvent(e);
        return passThrough ? false : consumed;
    }
}
