package net.nornevo.reader.comicdetail.ObservableScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

/**
 * Pull-to-refresh frame of the comic details page (with the library's classic header). Pulling
 * works only while enabled (the page enables it when its content is at the top); otherwise
 * touches go straight to the content.
 */
public class PtrFramelayoutDetails extends PtrClassicFrameLayout {

    private boolean pullEnabled = true;

    public PtrFramelayoutDetails(Context context) {
        super(context);
    }

    public PtrFramelayoutDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrFramelayoutDetails(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullEnabled(boolean pullEnabled) {
        this.pullEnabled = pullEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!pullEnabled && !isRefreshing()) {
            return dispatchTouchEventSupper(e);
        }
        return super.dispatchTouchEvent(e);
    }
}
