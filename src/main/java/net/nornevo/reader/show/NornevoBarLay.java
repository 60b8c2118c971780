package net.nornevo.reader.show;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NornevoBarLay extends RelativeLayout {
  public NornevoBarLay(Context paramContext, AttributeSet paramAttributeSet) {
    super(paramContext, paramAttributeSet);

  }

  // Consumes every touch so it does not reach the views below the bar.
  @Override
  public boolean onTouchEvent(MotionEvent ev){
    // The intercept result is ignored. Returning true is what consumes the event.
    super.onInterceptTouchEvent(ev);
    return true;
  }
}
