/*
 * Lets a pluggable TouchHandler take over touch gestures from the children. Both during
 * interception and in onTouchEvent, the interceptor is asked whether it wants an event. Once it
 * says yes, it becomes the active handler and receives the rest of the gesture until up or cancel.
 * Requests from children to disallow interception are passed to the interceptor before the default
 * handling.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import net.nornevo.reader.utils.Logger2;

public class ComicLinearLayout extends LinearLayout {
    /**
     * The handler that owns the current gesture; it is reset on down, cancel and up.
     */
    private TouchHandler activeHandler;
    private TouchHandler interceptor;

    public ComicLinearLayout(Context context) {
        super(context);
    }

    public ComicLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComicLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger2.e("ComicLinearLayout", "MotionEvent = " + ev);
        if(this.shouldIntercept(ev)){
            return true;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN is always consumed so that the layout receives the rest of the gesture.
        // Other events go to handleActiveTouch first and reach super only if no handler takes
        // them.
        if(ev.getAction()!= MotionEvent.ACTION_DOWN && !this.handleActiveTouch(ev)){
            return super.onTouchEvent(ev);
        }else{
            return true;
        }
    }

    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Lets the interceptor know when a child asks to stop interception, before the parent
        // chain is told.
        if(this.interceptor != null){
            this.interceptor.onDisallowIntercept(disallowIntercept);
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private boolean shouldIntercept(MotionEvent ev) {
        int action = ev.getAction();
        // A new gesture or a cancel drops the previous owner.
        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN) {
            this.activeHandler = null;
        }

        // The interceptor is consulted before the cancel check, so it still sees a cancel, but it
        // can never claim one.
        if(this.interceptor != null && this.interceptor.onInterceptTouch(ev) && action != MotionEvent.ACTION_CANCEL) {
            this.activeHandler = this.interceptor;
            return true;
        } else {
            return false;
        }
    }

    private boolean handleActiveTouch(MotionEvent ev) {
        int action = ev.getAction();
        if(this.activeHandler != null) {
            if(action == MotionEvent.ACTION_DOWN) {
                this.activeHandler = null;
            } else {
                // The owner gets every event after the down, including the final up or cancel, and
                // is released after either.
                this.activeHandler.onTouch(ev);
                if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    this.activeHandler = null;
                }

                return true;
            }
        }

        // With no owner yet, the interceptor can still claim a gesture part-way through, on any
        // non-down event.
        if(action != MotionEvent.ACTION_DOWN && this.interceptor != null && this.interceptor.onInterceptTouch(ev)) {
            this.activeHandler =  this.interceptor;
            return true;
        } else {
            return false;
        }
    }

    public void setInterceptor(TouchHandler interceptor){
        this.interceptor = interceptor;
    }

    public interface TouchHandler {
        boolean onInterceptTouch(MotionEvent ev);

        void onDisallowIntercept(boolean disallowIntercept);

        void onTouch(MotionEvent ev);
    }

    /**
     * Never claims events and ignores all callbacks, so touch handling matches having no
     * interceptor.
     */
    public static class EmptyTouchHandler implements TouchHandler {

        public boolean onInterceptTouch(MotionEvent ev) {
            return false;
        }

        public void onDisallowIntercept(boolean disallowIntercept) {
        }

        public void onTouch(MotionEvent ev) {
        }
    }

}
