/*
 * Image view that clips its drawable to a mask bitmap supplied by subclasses. Each draw renders
 * the drawable into an offscreen layer sized to the view, then paints the mask over it with DST_IN
 * so only masked pixels stay. The paint and mask are built lazily and cached. Any failure is
 * logged and the canvas restored.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

public abstract class MaskedImage extends CustomNetworkImageView
{
  /**
   * DST_IN keeps the drawn pixels scaled by the mask's alpha.
   */
  private static final Xfermode maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
  private Bitmap maskBitmap;
  private Paint maskPaint;

  public MaskedImage(Context paramContext)
  {
    super(paramContext);
  }

  public MaskedImage(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  public MaskedImage(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  public abstract Bitmap createMask();

  // Draws the drawable into a layer and keeps only the pixels covered by the mask
  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    Drawable localDrawable = getDrawable();
    if (localDrawable != null)
    {
      // Recorded before saveLayer so the catch can undo a layer left open.
      int saveCount = paramCanvas.getSaveCount();
      try
      {
        if (this.maskPaint == null)
        {
          this.maskPaint = new Paint();
          maskPaint.setFilterBitmap(false);
          maskPaint.setXfermode(maskXfermode);
        }
        // An offscreen layer confines the DST_IN blend to this drawable instead of what lies
        // beneath.
        int i = paramCanvas.saveLayer(0.0F, 0.0F, getWidth(), getHeight(), null, 31);
        localDrawable.setBounds(0, 0, getWidth(), getHeight());
        localDrawable.draw(paramCanvas);
        // The mask is rebuilt only when missing or recycled.
        if ((this.maskBitmap == null) || (this.maskBitmap.isRecycled()))
        {
          this.maskBitmap = createMask();
        }
        paramCanvas.drawBitmap(this.maskBitmap, 0.0F, 0.0F, this.maskPaint);
        // Restoring composites the masked layer onto the canvas.
        paramCanvas.restoreToCount(i);
      }
      catch (Exception localException)
      {
        String message = "localStringBuilder=="
            + new StringBuilder("Attempting to draw with recycled bitmap. View ID = ");
        Log.w("MaskedImage", message + getId(), localException);
        // Balances the canvas so later drawing isn't left inside the layer.
        paramCanvas.restoreToCount(saveCount);
      }
    }
  }
}
