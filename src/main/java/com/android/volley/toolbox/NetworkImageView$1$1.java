/*
 * Runnable that replays an image response later on the view's queue, calling the listener's
 * onResponse with the immediate flag cleared.
 */
package com.android.volley.toolbox;

final class NetworkImageView$1$1 implements Runnable
{
  final NetworkImageView$1 listener;
  private final ImageLoader.ImageContainer container;

  NetworkImageView$1$1(NetworkImageView$1 paramListener, ImageLoader.ImageContainer paramImageContainer)
  {
    this.listener = paramListener;
    this.container = paramImageContainer;
  }

  @Override
  public final void run()
  {
    this.listener.onResponse(this.container, false);
  }
}
