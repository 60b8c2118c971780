/*
 * Image listener for a network image view: errors show the view's error resource when its id is
 * nonzero, and responses show the bitmap, else the default resource. Immediate responses may be
 * deferred to the view's queue first.
 */
package com.android.volley.toolbox;

import com.android.volley.VolleyError;

final class NetworkImageView$1 implements ImageLoader.ImageListener
{
  final NetworkImageView view;
  private final boolean postImmediate;

  NetworkImageView$1(NetworkImageView paramNetworkImageView, boolean paramBoolean)
  {
    this.view = paramNetworkImageView;
    this.postImmediate = paramBoolean;
  }

  @Override
  public final void onErrorResponse(VolleyError paramError)
  {
    if (this.view.mErrorImageId != 0)
      this.view.setImageResource(this.view.mErrorImageId);
  }

  @Override
  public final void onResponse(ImageLoader.ImageContainer paramImageContainer, boolean paramBoolean)
  {
    // The posted runnable calls back with false, so a deferred response passes this check once and
    // then draws.
    if ((paramBoolean) && (this.postImmediate))
    {
      this.view.post(new NetworkImageView$1$1(this, paramImageContainer));
      return;
    }
    if (paramImageContainer.getBitmap() != null)
    {
      this.view.setImageBitmap(paramImageContainer.getBitmap());
      return;
    }
    // A null bitmap with a zero default id leaves the view unchanged.
    if (this.view.mDefaultImageId != 0)
    {
      this.view.setImageResource(this.view.mDefaultImageId);
    }
  }
}
