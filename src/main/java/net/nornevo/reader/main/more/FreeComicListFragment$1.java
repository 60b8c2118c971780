/*
 * Pages through free comics of the owning fragment's list type.
 */
package net.nornevo.reader.main.more;

import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.main.list.ResourcePager;

class FreeComicListFragment$1 extends ResourcePager {
	final FreeComicListFragment fragment;

	FreeComicListFragment$1(FreeComicListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	protected final void onLoadPage() {
		// Pairs the fragment's current listType with this pager's currentPage on each load.
		request(ComicApi.freeComicsRequest(fragment.listType, currentPage));
	}
}
