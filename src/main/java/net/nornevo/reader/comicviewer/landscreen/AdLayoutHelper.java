/*
 * Reads the second layout (index 1) of an ad payload Body and derives from it what a view needs to
 * show the ad: the image, scale factors, a scaled size, padding, an ImageView scale type and the
 * response to a tap. Each public method re-checks that body, its resources and at least two
 * layouts exist, and returns a neutral default otherwise. getScale and getScaledSize share one
 * rule for picking the factor from scaleMode. getPadding multiplies frame coordinates by
 * getScale's result, so padding and size are both in view pixels.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView.ScaleType;

import java.io.File;

import net.nornevo.reader.model.ad.Payload.Action;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.Layout;
import net.nornevo.reader.model.ad.Payload.LayoutLayer;
import net.nornevo.reader.model.ad.Payload.Resource;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;

public class AdLayoutHelper {

	private final float scale = 1.0f;

	private Body body;
	private String imagePath;
	/**
	 * Compared against "fill" and "stretch"; any other value selects the fit rule in getScale and
	 * getScaledSize.
	 */
	private String scaleMode;
	private int viewWidth;
	private int viewHeight;

	public AdLayoutHelper(Body body, String imagePath, String scaleMode,
			int viewWidth, int viewHeight) {
		this.body = body;
		this.imagePath = imagePath;
		this.scaleMode = scaleMode;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	/**
	 * Walks the resource layers of layout 1, looks up each layer's resourceId in body.resources
	 * and decodes that url from the zip archive at imagePath. url is not reset between layers, so
	 * a later layer whose id matches nothing reuses the previous url. The loop stops at the first
	 * layer for which no url has been found yet. The bitmap from the last load is returned, or
	 * null.
	 */
	public Bitmap loadBitmap() {
		Bitmap bitmap = null;

		if (body == null || body.resources == null || body.layouts == null
				|| body.layouts.size() == 0 || body.layouts.size() < 2) {
			return bitmap;
		}

		Layout layout = body.layouts.get(1);
		String url = null;

		for (int i = 0; i < layout.layers.size(); i++) {
			LayoutLayer layer = layout.layers.get(i);
			if (null == layer || null == layer.frame || layer.frame.size() != 2
					|| null == layer.content
					|| AppUtils.isNullOrNotAvailable(layer.content.type)
					|| !layer.content.type.equals("resource")
					|| AppUtils.isNullOrNotAvailable(layer.content.resourceId)) {
				continue;
			}

			for (int j = 0; j < body.resources.size(); j++) {
				Resource resource = body.resources.get(j);
				if (null == resource) {
					continue;
				}

				if (layer.content.resourceId.equals(resource.id)) {
					url = resource.url;
					break;
				}
			}

			if (TextUtils.isEmpty(url)) {
				break;
			}

			File file = new File(imagePath);
			bitmap = FileUtil.loadBitmapFromZip(file, url);
		}

		return bitmap;
	}

	/**
	 * Returns left, top, right and bottom padding in view pixels for the resource layer. Left and
	 * top are frame[0] scaled; right and bottom are the layout size minus frame[1], scaled, and
	 * stay 0 when that difference is not positive. Example: layout width 540, frame[0].x 20,
	 * frame[1].x 500 and scale 1.5 give left 30 and right 60. If several resource layers qualify,
	 * the last one wins because the loop never stops early.
	 */
	public int[] getPadding() {
		int padding[] = { 0, 0, 0, 0 };

		if (body == null || body.resources == null || body.layouts == null
				|| body.layouts.size() == 0 || body.layouts.size() < 2) {
			return padding;
		}

		Layout layout = body.layouts.get(1);

		if (layout.layers == null || layout.layers.size() == 0) {
			return padding;
		}

		float[] scaleSize = getScale();

		for (int i = 0; i < layout.layers.size(); i++) {
			LayoutLayer layer = layout.layers.get(i);
			if (layer == null || layer.frame == null || layer.frame.size() != 2
					|| layer.content == null) {
				continue;
			}

			if (AppUtils.isNullOrNotAvailable(layer.content.type)) {
				continue;
			}

			if (layer.content.type.equals("resource")) {
				padding[0] = (int) (layer.frame.get(0).x * scaleSize[0]);
				padding[1] = (int) (layer.frame.get(0).y * scaleSize[1]);
				if (layout.size.x - layer.frame.get(1).x > 0) {
					padding[2] = (int) ((layout.size.x - layer.frame.get(1).x) * scaleSize[0]);
				}
				if (layout.size.y - layer.frame.get(1).y > 0) {
					padding[3] = (int) ((layout.size.y - layer.frame.get(1).y) * scaleSize[1]);
				}
			}
		}

		return padding;
	}

	/**
	 * Returns {x, y} factors from layout 1's size to the view size. With view 1080x1920 and layout
	 * 540x1280, scaleX is 2.0 and scaleY 1.5. "fill" takes the larger, 2.0 for both, so the layout
	 * covers the view. "stretch" keeps 2.0 and 1.5. Any other mode takes the smaller, 1.5, so the
	 * layout fits inside.
	 */
	public float[] getScale() {
		float scaleWH[] = { 1.0f, 1.0f };

		if (body == null || body.resources == null || body.layouts == null
				|| body.layouts.size() == 0 || body.layouts.size() < 2) {
			return scaleWH;
		}

		Layout layout = body.layouts.get(1);

		int layoutWidth = layout.size.x;
		int layoutHeight = layout.size.y;

		float scaleX = viewWidth * 1.0f / layoutWidth;
		float scaleY = viewHeight * 1.0f / layoutHeight;
		// fill center
		if (scaleMode.equals("fill")) {
			scaleWH[1] = scaleWH[0] = scaleX > scaleY ? scaleX : scaleY;
		} else if (scaleMode.equals("stretch")) {// stretch
			scaleWH[0] = scaleX;
			scaleWH[1] = scaleY;
		} else {// fit center
			scaleWH[1] = scaleWH[0] = scaleX > scaleY ? scaleY : scaleX;
		}

		return scaleWH;
	}

	/**
	 * Repeats getScale's rule and multiplies the layout size by it, truncating to int; in the fit
	 * example 540x1280 becomes 810x1920. Without a usable body the view size itself is returned.
	 */
	public int[] getScaledSize() {
		int scaledSize[] = { viewWidth, viewHeight };
		float scaleWH[] = { 1.0f, 1.0f };

		if (body == null || body.resources == null || body.layouts == null
				|| body.layouts.size() == 0 || body.layouts.size() < 2) {
			return scaledSize;
		}

		Layout layout = body.layouts.get(1);

		int layoutWidth = layout.size.x;
		int layoutHeight = layout.size.y;

		float scaleX = viewWidth * 1.0f / layoutWidth;
		float scaleY = viewHeight * 1.0f / layoutHeight;
		// fill center
		if (scaleMode.equals("fill")) {
			scaleWH[1] = scaleWH[0] = scaleX > scaleY ? scaleX : scaleY;
		} else if (scaleMode.equals("stretch")) {// stretch
			scaleWH[0] = scaleX;
			scaleWH[1] = scaleY;
		} else {// fit center
			scaleWH[1] = scaleWH[0] = scaleX > scaleY ? scaleY : scaleX;
		}

		scaledSize[0] = (int) (layoutWidth * scaleWH[0]);
		scaledSize[1] = (int) (layoutHeight * scaleWH[1]);

		return scaledSize;
	}

	/**
	 * Tests the tap against the action layers of layout 1 in order, with frame[1] added to
	 * frame[0] as a width and height. Only the first layer containing the point is handled. Its
	 * actionId is matched in body.actions, and a "jump_web" behavior with a non-empty jumpUrl is
	 * opened with ACTION_VIEW and returns true. Every other outcome returns false.
	 */
	public boolean handleTap(int x, int y, Context context, float zoom) {
		boolean hit = false;

		if (body == null || body.resources == null || body.layouts == null
				|| body.layouts.size() == 0 || body.layouts.size() < 2) {
			return hit;
		}

		Layout layout = body.layouts.get(1);

		for (int i = 0; i < layout.layers.size(); i++) {
			LayoutLayer layer = layout.layers.get(i);
			if (layer == null || layer.content == null
					|| !"action".equals(layer.content.type)
					|| layer.frame == null || layer.frame.size() != 2) {
				continue;
			}

			int left = layer.frame.get(0).x;
			int right = left + layer.frame.get(1).x;
			int top = layer.frame.get(0).y;
			int bottom = top + layer.frame.get(1).y;

			// The frame is multiplied by the full zoom, and only the result is truncated to
			// whole pixels.
			boolean widthIn = isInRange(x, (int) (left * zoom), (int) (right
					* zoom));
			boolean heightIn = isInRange(y, (int) (top * zoom), (int) (bottom
					* zoom));

			if (widthIn && heightIn) {
				if (layer.content != null
						&& !TextUtils.isEmpty(layer.content.actionId)
						&& body.actions != null) {
					for (int j = 0; j < body.actions.size(); j++) {
						Action action = body.actions.get(j);
						if (action == null
								|| TextUtils.isEmpty(action.id)
								|| !action.id.equals(layer.content.actionId)) {
							continue;
						}

						if (action.behavior == null
								|| TextUtils.isEmpty(action.behavior.type)) {
							return hit;
						}

						if (action.behavior.type.equals("jump_web")) {
							// jump to web browser
							if (!TextUtils.isEmpty(action.behavior.jumpUrl)) {
								Uri uri = Uri.parse(action.behavior.jumpUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								context.startActivity(intent);
								hit = true;
							}
							return hit;
						}

						// A "jump_comicreader" action without content ends the search; other
						// behavior types let the scan continue to later actions.
						if (action.behavior.type.equals("jump_comicreader")
								&& null == action.behavior.content) {
							return hit;
						}
					}
				}

				// The layer under the tap has been handled, so later layers are not tested even
				// when no action fired.
				break;
			}
		}

		return hit;
	}

	/**
	 * The first resource layer whose contentMode is one of the listed names decides the result;
	 * layers with other modes are skipped, and FIT_XY is the default. "fill_top" and "fill_left"
	 * both map to MATRIX.
	 */
	public ScaleType getScaleType() {
		ScaleType scaleType = ScaleType.FIT_XY;

		if (body == null || body.resources == null || body.layouts == null
				|| body.layouts.size() == 0 || body.layouts.size() < 2) {
			return scaleType;
		}

		Layout layout = body.layouts.get(1);

		for (int i = 0; i < layout.layers.size(); i++) {
			LayoutLayer layer = layout.layers.get(i);
			if (layer == null || layer.content == null
					|| !"resource".equals(layer.content.type)
					|| TextUtils.isEmpty(layer.contentMode)) {
				continue;
			}

			if ("fit_top".equals(layer.contentMode)) {
				scaleType = ScaleType.FIT_START;
				break;
			}

			if ("fit_bottom".equals(layer.contentMode)) {
				scaleType = ScaleType.FIT_END;
				break;
			}

			if ("fit_center".equals(layer.contentMode)) {
				scaleType = ScaleType.FIT_CENTER;
				break;
			}

			if ("fill_top".equals(layer.contentMode)) {
				scaleType = ScaleType.MATRIX;
				break;
			}

			if ("fill_left".equals(layer.contentMode)) {
				scaleType = ScaleType.MATRIX;
				break;
			}

			if ("fill_center".equals(layer.contentMode)) {
				scaleType = ScaleType.CENTER_CROP;
				break;
			}

			if ("stretch".equals(layer.contentMode)) {
				scaleType = ScaleType.FIT_XY;
				break;
			}
		}

		return scaleType;
	}

	/**
	 * Inclusive range test that accepts the bounds in either order, so isInRange(5, 10, 0) is
	 * true.
	 */
	private boolean isInRange(int source, int min, int max) {
		boolean isIn = false;

		if (min < max) {
			if (source >= min && source <= max) {
				isIn = true;
			}
		} else {
			if (source >= max && source <= min) {
				isIn = true;
			}
		}

		return isIn;
	}
}
