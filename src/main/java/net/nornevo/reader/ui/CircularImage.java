/*
 * Circular variant of the masked image: its mask is an opaque oval covering the whole view, so
 * only drawable pixels inside that oval survive.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircularImage extends MaskedImage
{
  public CircularImage(Context paramContext)
  {
    super(paramContext);
  }

  public CircularImage(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  public CircularImage(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  // Opaque oval filling the view, used as the mask
  @Override
  public final Bitmap createMask()
  {
    // The mask matches the current view size; a zero width or height makes createBitmap throw,
    // which the caller's draw catches.
    Bitmap localBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    Canvas localCanvas = new Canvas(localBitmap);
    // Flag 1 is anti-aliasing, smoothing the oval's edge.
    Paint localPaint = new Paint(1);
    // Opaque black; only the mask's alpha matters under DST_IN.
    localPaint.setColor(-16777216);
    float f1 = getWidth();
    float f2 = getHeight();
    // The oval fills the bounds, so a 100x60 view gets a 100-by-60 ellipse; it is a circle only
    // when the view is square.
    localCanvas.drawOval(new RectF(0.0F, 0.0F, f1, f2), localPaint);
    return localBitmap;
  }
}
