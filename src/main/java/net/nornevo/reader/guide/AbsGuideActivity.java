/*
 * Base for guide screens built without a layout file. onCreate fills the window with a ViewPager
 * of the subclass's pages and overlays a full-size GuideIndicatorView that follows the pager's
 * scrolling. Subclasses supply the pages, the dot drawables, whether dots show, and the pager's
 * id.
 */
package net.nornevo.reader.guide;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class AbsGuideActivity extends FragmentActivity {

	protected GuideIndicatorView indicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<GuidePage> pages = getPages();
		// With no pages nothing is set up, which leaves the activity without a content view and
		// with indicator null.
		if (pages == null) {
			return;
		}

		FrameLayout frame = new FrameLayout(this);

		ViewPager viewPager = new ViewPager(this);
		// FragmentPagerAdapter tags its fragments with the container id, so the pager needs one.
		viewPager.setId(getContainerId());

		frame.addView(viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(frame);

		viewPager.setAdapter(new GuidePagerAdapter(this, pages));

		indicator = new GuideIndicatorView(this, pages, showsDots(), getDotDrawable(), getActiveDotDrawable());

		viewPager.addOnPageChangeListener(indicator);
		frame.addView(indicator, new FrameLayout.LayoutParams(-1, -1));
	}

	public abstract List<GuidePage> getPages();

	public abstract boolean showsDots();

	public abstract Drawable getDotDrawable();

	public abstract Drawable getActiveDotDrawable();

	public abstract int getContainerId();
}
