/*
 * Pages through the animation list, asking for the owning fragment's category and order each time
 * a page is loaded.
 */
package net.nornevo.reader.main.more;

import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.main.list.ResourcePager;

class AnimationListFragment$1 extends ResourcePager {
	final AnimationListFragment fragment;

	AnimationListFragment$1(AnimationListFragment fragment) {
		super(1);
		this.fragment = fragment;
	}
	
	@Override
	protected final void onLoadPage() {
		AnimationListFragment af = fragment;
		// No current page is passed, so each load sends the same category and order request.
		request(ComicApi.animationListRequest(af.category, af.order));
	}
}
