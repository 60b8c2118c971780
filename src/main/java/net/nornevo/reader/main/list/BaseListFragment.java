/*
 * Loads a list from the network one page at a time. loadData rewinds the pager and requests the
 * first page, and scrolling to the last item requests the next one through fetchPage, which sets
 * clickLocked while a GET to pager.key is in flight. responseListener parses each reply with
 * parseItems, replaces the items on the first page or appends to them after it, sets the footer
 * state and advances the pager. The pager travels in the argument and saved-state bundles under
 * "pager", and each request carries a per-instance tag that onDestroy cancels.
 */
package net.nornevo.reader.main.list;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.main.more.LoadState;
import net.nornevo.reader.utils.StringUtils;

public abstract class BaseListFragment<E extends Serializable, VH extends ComicListFragment.ComicViewHolder>
        extends ComicListFragment<E, VH> {

    /**
     * Holds the page position and whether more pages exist. It is created in onAfterViewCreated,
     * and onViewCreated and loadData use it without a null check.
     */
    public ResourcePager pager;

    /**
     * Tags this fragment's requests so onDestroy can cancel just those.
     */
    private final String volleyTag = "PagedItemFragment_volley" + hashCode();

    /**
     * Called with the raw reply only after the first page has been parsed and applied.
     */
    protected void onPageLoaded(String response) {
        //Do nothing;
    }

    @Override
    protected void onAfterViewCreated() {
        pager = createPager();
    }

    @Override
    protected void loadData() {
        // reset=true makes fetchPage skip the loadAd check, so the first page is always requested.
        setListState(LoadState.Gone);
        pager.restart();
        fetchPage(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On restore, the new pager takes the saved pager's page position. The "pager" argument
        // is only the fallback.
        if (savedInstanceState != null) {
            Bundle bundle = getArguments();
            ResourcePager saved = savedInstanceState.getParcelable("pager");
            if (saved == null && bundle != null) {
                //use arguments param
                saved = bundle.getParcelable("pager");
            }
            pager.resume(saved);

        } else {
            pager.loadPage();
        }

        //scroll listener
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Lets the first onScrolled call run one load-more check before any scroll has
            // settled.
            private boolean firstScroll = true;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                // enabled is cleared on first use. So only the first scroll-state change after it
                // is set shows the Loading footer, and only if the footer is hidden and pages
                // remain.
                if (enabled) {
                    enabled = false;

                    if (listState == LoadState.Gone && pager.isHasMore()) {
                        listState = LoadState.Loading;
                        notifyAdapterChanged();
                    }
                }

                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    this.checkLoadMore(recyclerView);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (firstScroll) {
                    firstScroll = false;
                    this.checkLoadMore(recyclerView);
                }
            }

            private void checkLoadMore(RecyclerView recyclerView) {
                //检查条件
                if (!hasActivity()) {
                    return;
                }
                // clickLocked is held while a request is in flight, which keeps page requests to
                // one at a time.
                if (clickLocked) {
                    return;
                }
                // Until the first page succeeds, loading belongs to loadData, not to scrolling.
                if (pager.isFirstPage()) {
                    return;
                }
                if (!pager.isHasMore()) {
                    if (listState != LoadState.Finished) {
                        setListState(LoadState.Finished);
                    }
                    return;
                }
                if (null == recyclerView ||
                        items == null) {
                    return;
                }

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (null == layoutManager) {
                    return;
                }

                // Only LinearLayoutManager and its subclasses are handled; any other layout
                // manager throws.
                int lastVisibleItem = 0;
                if (layoutManager instanceof LinearLayoutManager) {
                    lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                } else if (layoutManager instanceof GridLayoutManager) {
                    lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                } else {
                    throw new ClassCastException("layoutManager can't Cast");
                }

                // With 20 items, a last visible position of 19 gives 19 >= 19 and loads more;
                // position 18 does not.
                if (lastVisibleItem >= items.size() - 1) {
                    loadMore();
                }
            }
        });
    }

    /**
     * 用服务器响应更新items
     */
    public void updateItems(final List<E> update, boolean reset) {
        // A late reply that arrives after the activity is gone is dropped.
        if (!hasActivity()) {
            return;
        }

        if (items == null) {
            items = new ArrayList<E>();
        }

        // reset is true for the first page, so a refresh replaces the old items instead of
        // appending to them.
        if (reset) {
            items.clear();
        }

        if (update != null && !update.isEmpty()) {
            items.addAll(update);
        }

        notifyAdapterChanged();
        reloadData();
    }

    @Override
    protected void finishRefresh() {
        // Rewinds the pager before the base refresh handling so the next load starts at the first
        // page.
        pager.restart();
        super.finishRefresh();
    }

    /**
     * Shared failure path for empty or unparseable replies and for onComplete. It stops the
     * refresh indicator and shows the Error footer.
     */
    protected void onLoadError(boolean isTimeout) {
        refreshLayout.refreshComplete();

        setListState(LoadState.Error);
        reloadData();
    }

    private void loadMore() {
        fetchPage(false);
    }

    /**
     * An empty body or an empty parsed list counts as an error, so an empty page ends in Error
     * rather than Finished. The finally block always stops the refresh indicator and releases
     * clickLocked, even when parsing throws.
     */
    protected UserApi.ResultCallback responseListener = new UserApi.ResultCallback() {
        @Override
        public void onSuccess(String response) {
            try {
                if (!hasActivity()) {
                    return;
                }
                if (StringUtils.isEmptyValue(response)) {
                    onLoadError(true);
                    return;
                }

                //获取列表对象
                List<E> update = parseItems(response, pager, false);

                if (update == null || update.isEmpty()) {
                    onLoadError(true);
                    return;
                }

                //更新item
                boolean reset = pager.isFirstPage();
                updateItems(update, reset);

                //请求数据成功
                if (pager.isFirstPage()) {
                    onPageLoaded(response);

                    if (pager.isDone()) {
                        setListState(LoadState.Finished);
                    } else {
                        setListState(LoadState.Loading);
                    }
                }
                // Advances only after a non-empty page, so a failed page is requested again on the
                // next load-more.
                pager.nextPage();

            } catch (Exception e) {
                e.printStackTrace();
                onLoadError(true);
            } finally {
                refreshLayout.refreshComplete();
                clickLocked = false;
            }
        }

        @Override
        public void onComplete(UserApi.ApiResponse response) {
            clickLocked = false;
            onLoadError(false);
        }
    };

    /**
     * Sets the footer to Loading or Finished from pager.canLoadMore and returns that answer, which
     * gates fetchPage.
     */
    protected boolean loadAd() {
        boolean result = pager.canLoadMore();
        if (result)
            setListState(LoadState.Loading);
        else
            setListState(LoadState.Finished);

        return result;
    }

    @Override
    protected boolean hasFooter() {
        return true;
    }

    protected void fetchPage(boolean reset) {
        if (reset || loadAd()) {
            clickLocked = true;
            requestFromNetwork();
        }
    }

    protected abstract ResourcePager createPager();

    protected abstract List<E> parseItems(String response, ResourcePager pager, boolean isLocal);

    protected void requestFromNetwork() {
        UserApi.sendRequest(
                Request.Method.GET,
                pager.key,
                getRequestParams(),
                responseListener,
                getRequestHeaders(),
                shouldCache(),
                getRequestKey(),
                getVolleyTag()
        );
    }

    /**
     * By default no params, headers or request key are sent and caching is off; subclasses
     * override these to shape the request.
     */
    protected Map<String, String> getRequestParams() {
        return null;
    }

    protected Map<String, String> getRequestHeaders() {
        return null;
    }

    protected String getRequestKey() {
        return null;
    }

    protected boolean shouldCache() {
        return false;
    }

    protected String getVolleyTag() {
        return volleyTag;
    }

    @Override
    protected boolean isEmptyClickable() {
        return true;
    }

    @Override
    public Bundle buildArguments() {
        // Stores the pager under the fallback key that onViewCreated reads.
        Bundle bundle = super.buildArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putParcelable("pager", pager);
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pager", pager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops pending requests that carry this fragment's tag so no reply arrives after
        // destruction.
        ComicKongApp.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return volleyTag.equals(request.getTag());
            }
        });
    }
}
