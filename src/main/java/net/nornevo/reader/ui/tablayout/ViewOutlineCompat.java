package net.nornevo.reader.ui.tablayout;

import android.os.Build;
import android.view.View;

/**
 * Applies view outlines where the platform supports them and creates
 * {@link ResponseDispatcher} instances.
 */
class ViewOutlineCompat {

  /**
   * Each create() call checks the SDK version again and picks the API 12 implementation from
   * Honeycomb MR1 upward, the base one below it.
   */
  static final ResponseDispatcher.Factory factory = new ResponseDispatcher.Factory() {
    @Override
    public ResponseDispatcher create() {
      return new ResponseDispatcher( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
          ? new ResponseDispatcherImplApi12() : new ResponseDispatcherImplBase() );
    }
  };

  /**
   * Realign a view outline to bounds in a method appropriate for Lollipop and above.
   */
  static void applyOutline(View view) {
    impl.applyOutline(view);
  }

  static ResponseDispatcher createDelegate() {
    return factory.create();
  }

  private static OutlineImpl impl;
  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      impl = new Api21Outline();
    } else {
      impl = new LegacyOutline();
    }
  }

  private interface OutlineImpl {
    public void applyOutline(View view);
  }

  private static class Api21Outline implements OutlineImpl {
    @Override
    public void applyOutline(View view) {
      // ViewOutlineBounds requires API 21
      ViewOutlineBounds.setBoundsOutline(view);
    }
  }

  /**
   * Below Lollipop, outlines are left as they are.
   */
  private static class LegacyOutline implements OutlineImpl {
    @Override
    public void applyOutline(View view) {}
  }

}
