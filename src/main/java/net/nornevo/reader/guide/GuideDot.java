/*
 * Position of a dot drawable, which GuideIndicatorView draws at start plus the scroll-offset
 * fraction of the way to end; equal start and end keep it still.
 */
package net.nornevo.reader.guide;

import android.graphics.drawable.Drawable;

public class GuideDot {
	public float startX;
	public float endX;
	public float startY;
	public float endY;
	public float scaleX = 1f;
	public float scaleY = 1f;
	public Drawable drawable;
	
	public GuideDot(float startX, float startY, float endX, float endY,
			float scaleX, float scaleY, Drawable drawable) {
		super();
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.drawable = drawable;
	}
}
