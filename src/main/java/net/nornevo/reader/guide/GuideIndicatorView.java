/*
 * Draws page dots over the guide pager and follows its scrolling. Each pager callback stores the
 * page and offset and redraws, and the active dot slides toward the next dot by that offset. The
 * view also draws any extra dots of the current page, and opens the main screen once when the user
 * keeps scrolling while settled on the third page.
 */
package net.nornevo.reader.guide;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.Logger2;

public class GuideIndicatorView extends View implements ViewPager.OnPageChangeListener {

	private List<GuidePage> pages;
	private List<GuideDot> dots;
	private int position;
	private float offset;
	private boolean showDots;
	private GuideDot activeDot;
	private ComicGuideActivity activity;

	private static final int DOT_SPACE_DIVISOR = 8;
	private int dotLength;
	private int dotSpacing;
	private int dotsStartX;
	private int dotsY;
	private boolean mainOpened;
	private boolean armed = true;

	public GuideIndicatorView(Activity activity, List<GuidePage> pages, boolean showDots, Drawable inactiveDot, Drawable activeDrawable) {
		super(activity);
		this.pages = pages;
		this.showDots = showDots;
		this.activity = (ComicGuideActivity) activity;
		// Dots are laid out only for two or more pages with dots shown. Spacing is screen width /
		// 8 / (pages - 1) using integer division, and the row is centred. For example, width 1080,
		// 3 pages and dotLength 20 give spacing 67 and dotsStartX (1080 - 134 - 20) / 2 = 463.
		if (pages != null && pages.size() > 1 && showDots) {
			dots = new ArrayList<GuideDot>();
			dotLength = (int) activity.getResources().getDimension(R.dimen.guide_dot_length);
			dotSpacing = DisplayUtils.getScreenWidth() / DOT_SPACE_DIVISOR / (pages.size() - 1);
			dotsStartX = (DisplayUtils.getScreenWidth() - dotSpacing * (pages.size() - 1) - dotLength) / 2;
			dotsY = (int) (DisplayUtils.getScreenHeight() * DisplayUtils.densityScale(DisplayUtils.getDensityLevel()) - dotLength / 2);
			for (int i = 0; i < pages.size(); i++) {
				// Inactive dots have equal start and end, so the offset never moves them.
				dots.add(new GuideDot(dotsStartX + dotSpacing * i, dotsY, dotsStartX + dotSpacing * i, dotsY, 1, 1, inactiveDot));
			}
			activeDot = new GuideDot(dotsStartX + dotSpacing * position, dotsY, dotsStartX + dotSpacing * position, 
					dotsY, 1, 1, activeDrawable);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (showDots) {
			for (int i = 0; i < dots.size(); i++) {
				GuideDot dot = dots.get(i);
				drawDot(canvas, dot);
			}
			// The active dot runs from its page's x to the next dot's x; position 0 at offset 0.5
			// draws it at 463 + 33.5, cut to 496.
			int activeX = dotsStartX + dotSpacing * position;
			activeDot.startX = activeX;
			activeDot.endX = activeX + dotSpacing;
			drawDot(canvas, activeDot);
		}

		GuidePage curPage = pages.get(position);
		if (curPage.dots != null) {
			for (int j = 0; j < curPage.dots.size(); j++) {
				GuideDot guideDot = curPage.dots.get(j);
				drawDot(canvas, guideDot);
			}
		}
		super.onDraw(canvas);
	}

	private void drawDot(Canvas canvas, GuideDot dot) {
		Drawable dotDrawable = dot.drawable;
		int dotX = (int) (dot.startX + (dot.endX - dot.startX) * offset);
		int dotY = (int) (dot.startY + (dot.endY - dot.startY) * offset);
		dotDrawable.setBounds(dotX, dotY, dotLength + dotX, dotLength + dotY);
		dotDrawable.draw(canvas);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Scrolling on while settled on the third page opens the main screen
		if (position == 2 && positionOffsetPixels == 0) {
			// Any other callback clears armed, and the first settled callback sets it, so only a
			// second consecutive settled callback on page 2 opens the main screen. mainOpened
			// limits that to one launch.
			if (armed) {
				if (!mainOpened) {
					activity.openMainActivity();
					mainOpened = true;
				}
				return;
			}
			armed = true;
		} else {
			armed = false;
		}
		this.position = position;
		this.offset = positionOffset;
		Logger2.error("GuideView", "mPosition = " + this.position + ", mOffset = " + this.offset);
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
	}
}
