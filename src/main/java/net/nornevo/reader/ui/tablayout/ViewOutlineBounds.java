package net.nornevo.reader.ui.tablayout;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Sets a view's outline to match the view's bounds.
 */
class ViewOutlineBounds {

  /**
   * Callers must check for API 21 first, because ViewOutlineProvider does not exist on earlier
   * platforms.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  static void setBoundsOutline(View view) {
    view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
  }

}
