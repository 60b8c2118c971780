/*
 * Pages through a category's comics, building each request from the owning fragment's category and
 * order.
 */
package net.nornevo.reader.main.more;

import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.main.list.ResourcePager;

class ComicCategoryResultFragment$1 extends ResourcePager {
	final ComicCategoryResultFragment fragment;

	ComicCategoryResultFragment$1(ComicCategoryResultFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	protected final void onLoadPage() {
		ComicCategoryResultFragment f = fragment;
		// The fragment's fields are read at load time, and currentPage picks the page.
		request(ComicApi.categoryComicsRequest(f.category, f.order, currentPage));
	}
}
