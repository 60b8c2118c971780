/*
 * Draws an underline beneath the selected child tab, sliding it and blending its color toward the
 * next tab as a pager reports scroll progress. onPageScrolled only stores the position and
 * fractional offset and asks for a redraw. onDraw then picks the custom colorizer if one is set,
 * otherwise the default one, interpolates the bar's edges and color, and paints the bar along the
 * bottom edge. Changing either colorizer also triggers a redraw.
 */
package net.nornevo.reader.comicdetail.ObservableScrollView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * tab 选择器的容器，在选中的 tab 下方绘制指示条
 * */
class TabIndicatorStrip extends LinearLayout {
	private static final byte FOREGROUND_ALPHA = 0x26;

	/**
	 * Height in dp, converted to pixels with the screen density in the constructor; for example,
	 * density 2.0 gives 6 px.
	 */
	private static final int DEFAULT_SELECTED_INDICATOR_HEIGHT = 3;

	private static final int DEFAULT_SELECTED_COLOR = 0xFF33B5E5;

	private static final int DEFAULT_SELECTED_INDEX = 0;

	private final Paint selectedIndicatorPaint;
	private final Paint bottomBorderPaint;

	private final int selectedIndicatorThickness;
	private final int bottomBorderThickness;

	private final int foregroundColor;

	private int position;
	/**
	 * Fraction from 0 to 1 of the way from position toward position + 1, as passed to
	 * onPageScrolled.
	 */
	private float positionOffset;

	/**
	 * When non-null this takes priority over defaultColorizer in onDraw;
	 * setSelectedIndicatorColors sets it back to null.
	 */
	private SlidingTabLayout.TabColorizer customColorizer;

	private final SimpleTabColorizer defaultColorizer;

	TabIndicatorStrip(Context context) {
		this(context, null);
	}

	TabIndicatorStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so without this the indicator would never be
		// painted.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		// With resolveRefs true, outValue.data holds the resolved value rather than a reference to
		// it.
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		final int themeForegroundColor = outValue.data;
		foregroundColor = withAlpha(themeForegroundColor, FOREGROUND_ALPHA);

		defaultColorizer = new SimpleTabColorizer();
		defaultColorizer.setColors(DEFAULT_SELECTED_COLOR);
		this.bottomBorderThickness = (int) (0 * density);

		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(foregroundColor);

		selectedIndicatorThickness = (int) (DEFAULT_SELECTED_INDICATOR_HEIGHT * density);

		selectedIndicatorPaint = new Paint();

	}

	/**
	 * Keeps the RGB channels of color and replaces only the alpha channel.
	 */
	private static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Blend {@code color1} and {@code color2} using the given ratio.
	 *
	 * @param ratio
	 *            of which to blend. 1.0 will return {@code color1}, 0.0 will return {@code color2}.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		// Worked example: with ratio 0.25, a red channel of 200 in color1 and 100 in color2 gives
		// 200*0.25 + 100*0.75 = 125. Color.rgb makes the result fully opaque.
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer) {
		this.customColorizer = customColorizer;
		invalidate();
	}

	/**
	 * Set the colors to be used for tab indicators. The colors will be used in a repeating pattern if
	 * there are more tabs than colors.
	 */
	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		customColorizer = null;
		// The array is stored as given and must be non-empty, because getIndicatorColor takes the
		// position modulo its length.
		defaultColorizer.setColors(colors);
		invalidate();
	}

	/**
	 * Only records scroll state; the bar moves when onDraw runs after the invalidate.
	 */
	void onPageScrolled(int position, float positionOffset) {
		this.position = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final SlidingTabLayout.TabColorizer tabColorizer = (customColorizer != null) ? customColorizer : defaultColorizer;

		// Thick colored underline below the current selection
		if (childCount > 0) {
			// position must be a valid child index here.
			View selectedTitle = getChildAt(position);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(position);

			// The bar is interpolated only when a next tab exists, so on the last tab it stays
			// under that tab.
			if (positionOffset > 0f && position < (getChildCount() - 1)) {
				// Draw the selection partway between the tabs
				int nextColor = tabColorizer.getIndicatorColor(position + 1);
				if (color != nextColor) {
					// nextColor is passed as color1, so an offset of 1 gives the next tab's color
					// and 0 keeps the current one.
					color = blendColors(nextColor, color, positionOffset);
				}

				View nextTitle = getChildAt(position + 1);
				// Linear interpolation: a current left edge of 0, a next left edge of 100 and an
				// offset of 0.3 give 30.
				left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
				right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
			}

			selectedIndicatorPaint.setColor(color);

			// The bar fills the bottom selectedIndicatorThickness pixels between the computed
			// edges.
			canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);

		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		private int[] colors;

		@Override
		public final int getIndicatorColor(int position) {
			// Colors repeat in a cycle; with 3 colors, position 4 uses colors[1].
			return colors[position % colors.length];
		}

		void setColors(int... colors) {
			this.colors = colors;
		}
	}
}
