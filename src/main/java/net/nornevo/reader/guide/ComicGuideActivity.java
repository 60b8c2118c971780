/*
 * Three-page guide with dots. Reaching the end launches MainActivity and finishes this activity
 * through openMainActivity, which is called from GuideIndicatorView when the user scrolls on past
 * the last page and from the last page's fragment when it is tapped.
 */
package net.nornevo.reader.guide;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.utils.DisplayUtils;

public class ComicGuideActivity extends AbsGuideActivity {

	@Override
	public List<GuidePage> getPages() {
		// Each image comes from DisplayUtils.selectDrawableByDensity, given the current density
		// level and three drawable variants. Page order matters because index 2 is the page the
		// indicator and adapter treat as last.
		List<GuidePage> pages = new ArrayList<GuidePage>();

		GuidePage firstPage = new GuidePage();
		firstPage.image = getResources().getDrawable(DisplayUtils.selectDrawableByDensity(DisplayUtils.getDensityLevel(),
				R.drawable.guide_1, R.drawable.guide_1_625, R.drawable.guide_1_75));

		pages.add(firstPage);

		GuidePage secondPage = new GuidePage();
		secondPage.image = getResources().getDrawable(DisplayUtils.selectDrawableByDensity(DisplayUtils.getDensityLevel(),
				R.drawable.guide_2, R.drawable.guide_2_625, R.drawable.guide_2_75));

		pages.add(secondPage);

		GuidePage thirdPage = new GuidePage();
		thirdPage.image = getResources().getDrawable(DisplayUtils.selectDrawableByDensity(DisplayUtils.getDensityLevel(),
				R.drawable.guide_3, R.drawable.guide_3_625, R.drawable.guide_3_75));

		pages.add(thirdPage);

		return pages;
	}

	@Override
	public Drawable getDotDrawable() {
		return getResources().getDrawable(R.drawable.white_radius);
	}

	@Override
	public Drawable getActiveDotDrawable() {
		return getResources().getDrawable(R.drawable.choosen_radius);
	}

	@Override
	public boolean showsDots() {
		return true;
	}

	/**
	 * Finishing keeps Back in MainActivity from returning to the guide.
	 */
	public void openMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public int getContainerId() {
		return R.id.guide_container;
	}

	/**
	 * indicator is assigned in onCreate, so call this only after it.
	 */
	public void setDotsVisible(boolean visible) {
		indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
