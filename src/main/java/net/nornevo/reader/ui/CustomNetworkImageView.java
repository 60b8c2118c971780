/*
 * Network image view that can also show a local bitmap. setBitmap stores the bitmap and flags it,
 * then requests layout; each later onLayout re-applies the stored bitmap while the flag holds.
 * Starting a URL load clears the flag, so layout passes stop re-applying the stored bitmap. On
 * detach the drawable is cleared.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CustomNetworkImageView extends NetworkImageView
{
  private Bitmap bitmap;
  private boolean bitmapSet;

  public CustomNetworkImageView(Context paramContext)
  {
    this(paramContext, null);
  }

  public CustomNetworkImageView(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }

  public CustomNetworkImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  public final void loadDefaultBitmap()
  {
    Resources localResources = getResources();
    // With no resources nothing is decoded and any stored bitmap stays.
    if (localResources != null)
    {
      // Decodes a bundled drawable and routes it through setBitmap, so it appears on the next
      // layout.
      setBitmap(BitmapFactory.decodeResource(localResources, 2130837813));
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Clears the shown drawable before the superclass handles detaching.
    setImageDrawable(null);
    super.onDetachedFromWindow();
  }

  // Re-apply a bitmap given through setBitmap after each layout pass
  @Override
  protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
    // Runs after super.onLayout, so the stored bitmap is set after the superclass has laid out.
    if (this.bitmapSet)
      setImageBitmap(this.bitmap);
  }

  public final void setBitmap(Bitmap paramBitmap)
  {
    // A null bitmap clears the flag, so later layouts stop re-applying.
    if (paramBitmap != null)
      this.bitmapSet = true;
    else
      this.bitmapSet = false;
    this.bitmap = paramBitmap;
    requestLayout();
  }

  @Override
  public final void setImageUrl(String paramString, ImageLoader paramImageLoader)
  {
    // Cleared before loading so layout passes no longer re-apply a bitmap from setBitmap.
    this.bitmapSet = false;
    super.setImageUrl(paramString, paramImageLoader);
  }

  public final void a(String paramString, ImageLoader paramImageLoader, int paramInt)
  {
    this.bitmapSet = false;
    super.setImageUrl(paramString, paramImageLoader);
  }
}
