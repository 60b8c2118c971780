/*
 * Two-page pager whose adapter, PageAdapter, works over pageViews. Its own touch handling is
 * disabled, so only the turn and tap methods change pages. A call scrolls within the pair when it
 * can. At an edge it sends a numbered message with arg1 to the handler passed in.
 * refreshPageImages copies the two bitmaps in pageImages into the image views of the two pages.
 */
package net.nornevo.reader.show;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.nornevo.reader.R;
import net.nornevo.reader.util.AppConfig;

public class MyDoublePager extends ViewPager {

  private Handler handler;

  private boolean enabled = true;
  Context context = null;
 
  private Handler ctrHandler;

  /**
   * One slot per page, created in initPages. Entries start null, and refreshPageImages skips any
   * slot that is still null.
   */
  public View[] pageViews;

  PageImages pageImages;

  public MyDoublePager(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initPages();
  }

  public MyDoublePager(Context context) {
    super(context);
    this.context = context;
    initPages();
  }

  private void sendPageMessage(Handler handler, int what, int arg1) {
    Message msg = handler.obtainMessage(what, arg1, 0);
    handler.sendMessage(msg);
  }

  /**
   * With exactly two pages, index 0 has no previous page and index 1 has no next page.
   */
  private boolean hasPrevPage(){
    return getCurrentItem() != 0;
  }
  private boolean hasNextPage(){
    return getCurrentItem() != 1;
  }
  public void initPages() {
    pageViews = new View[2];
    PagerAdapter adapter = new PageAdapter(this);
    setAdapter(adapter);

  }

  /**
   * Returning false here and in onTouchEvent stops the pager from swiping, so only turn and tap
   * calls move it.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent arg0) {
    return false;
  }
  /**
   * In left-to-right mode a left turn goes back toward index 0. With AppConfig.rightToLeft the
   * pages read the other way, so the same turn moves toward index 1. At the edge, 10001 is sent
   * instead. Example: rightToLeft and current item 1 means no next page, so 10001 goes out with
   * arg1.
   */
  public void turnLeft(Handler handler, int arg1) {
    if (!AppConfig.rightToLeft) {
      if (hasPrevPage()) {
        super.arrowScroll(View.FOCUS_LEFT);
      } else {
        sendPageMessage(handler, 10001, arg1);
      }
    } else {
      if (hasNextPage()) {
        super.arrowScroll(View.FOCUS_RIGHT);
      } else {
        sendPageMessage(handler, 10001, arg1);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }
  /**
   * Each view gets its size before its bitmap, because MyImageView.setImageBitmap computes its
   * zoom rates from that size. When a bitmap is null, the screen size is used instead.
   */
  public void refreshPageImages(){
    if(pageViews[0] != null){
      MyImageView imgView = (MyImageView)pageViews[0].findViewById(R.id.img_page);
      ensureBitmapHolder();
      if(pageImages.first != null){
        imgView.setImageSize(pageImages.first.getWidth(), pageImages.first.getHeight());
      }else{
        imgView.setImageSize(AppConfig.screenWidth, AppConfig.screenHeight);
      }
      imgView.setImageBitmap(pageImages.first);
    }
    if(pageViews[1] != null){
      MyImageView imgView = (MyImageView)pageViews[1].findViewById(R.id.img_page); 
      ensureBitmapHolder();
      if(pageImages.second != null){
        imgView.setImageSize(pageImages.second.getWidth(), pageImages.second.getHeight());    
      }else{
        imgView.setImageSize(AppConfig.screenWidth, AppConfig.screenHeight);    
      }
      imgView.setImageBitmap(pageImages.second);
    }
  }

  /**
   * Mirror of turnLeft with directions swapped. It sends 10002 when there is no page left in the
   * reading direction.
   */
  public void turnRight(Handler handler, int arg1) {
    if (!AppConfig.rightToLeft) {
      if (hasNextPage()) {
        super.arrowScroll(View.FOCUS_RIGHT);
      } else {
        sendPageMessage(handler, 10002, arg1);
      }
    } else {
      if (hasPrevPage()) {
        super.arrowScroll(View.FOCUS_LEFT);
      } else {
        sendPageMessage(handler, 10002, arg1);
      }
    }
  }

  public void setCtrHandler(Handler ctrHandler) {
    this.ctrHandler = ctrHandler;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }
  /**
   * Makes sure pageImages exists before refreshPageImages reads first and second.
   */
  public void ensureBitmapHolder(){
    if(pageImages == null){
      pageImages = new PageImages();
    }
    if (pageImages.first == null) {
      pageImages.first = null;
    }
    if (pageImages.second == null) {
      pageImages.second = null;
    }
  } 
  public void setImageBitmap(PageImages pageImages) {
    this.pageImages = pageImages;
  }

  /**
   * Taps ignore reading direction: tapLeft always heads toward index 0 and sends 10003 when
   * already there. tapRight does the same toward index 1 and sends 10004 there.
   */
  public void tapLeft(Handler handler, int arg1) {
    if (hasPrevPage()) {
      super.arrowScroll(FOCUS_LEFT);
    } else {
      sendPageMessage(handler, 10003, arg1);
    }
  }

  public void tapRight(Handler handler, int arg1) {
    if (hasNextPage()) {
      super.arrowScroll(FOCUS_RIGHT);
    } else {
      sendPageMessage(handler, 10004, arg1);
    }
  }
}
