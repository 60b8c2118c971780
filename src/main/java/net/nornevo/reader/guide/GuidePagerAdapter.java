/*
 * Serves guide pages to the pager. A page's own fragment is used as is; otherwise a
 * GuidePageFragment shows the page's image, and the page at index 2 becomes tappable to open the
 * main screen. Settings are applied in getItem and again in instantiateItem, since the fragment
 * manager can hand back an existing fragment without calling getItem.
 */
package net.nornevo.reader.guide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class GuidePagerAdapter extends FragmentPagerAdapter {
	private List<GuidePage> pages;
	private Context context;

	public GuidePagerAdapter(FragmentActivity activity, List<GuidePage> pages) {
		super(activity.getSupportFragmentManager());

		this.context = activity;
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		GuidePage guidePage = pages.get(position);
		Fragment fragment;
		if (guidePage.fragment != null) {
			fragment = guidePage.fragment;
		} else {
			// Image and clickable are plain fields, not arguments, so instantiateItem applies them
			// again to a fragment the system recreates.
			GuidePageFragment pageFragment = (GuidePageFragment) Fragment.instantiate(context, GuidePageFragment.class.getName());
			fragment = pageFragment;
			if (guidePage.image != null) {
				pageFragment.setImage(guidePage.image);
			}
			// Index 2 is fixed as the last page; ComicGuideActivity supplies exactly three pages.
			if (position == 2) {
				pageFragment.setClickable(true);
			}
		}
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		GuidePage guidePage = pages.get(position);
		if (guidePage.fragment == null && item instanceof GuidePageFragment) {
			GuidePageFragment pageFragment = (GuidePageFragment) item;
			if (guidePage.image != null) {
				pageFragment.setImage(guidePage.image);
			}
			if (position == 2) {
				pageFragment.setClickable(true);
			}
		}
		return item;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	/**
	 * Must be public and static with a no-argument constructor so that Fragment.instantiate and
	 * the fragment manager can create it.
	 */
	public static final class GuidePageFragment extends Fragment {

		private Drawable image;
		private boolean clickable;

		/**
		 * Before the view exists, getView is null and nothing is bound; onCreateView binds the
		 * click later.
		 */
		public void setClickable(boolean clickable) {
			this.clickable = clickable;
			bindClick(getView());
		}

		private void bindClick(View view) {
			if (clickable && view != null) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((ComicGuideActivity) getActivity()).openMainActivity();
					}
				});
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			ImageView imageView = new ImageView(getActivity());
			// FIT_XY stretches the image over the whole page, ignoring its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			bindClick(imageView);
			if (image != null) {
				imageView.setImageDrawable(image);
			}
			return imageView;
		}

		/**
		 * Updates a view that already exists; otherwise onCreateView picks the image up.
		 */
		public void setImage(Drawable image) {
			this.image = image;
			if (getView() instanceof ImageView) {
				((ImageView) getView()).setImageDrawable(image);
			}
		}
	}
}
