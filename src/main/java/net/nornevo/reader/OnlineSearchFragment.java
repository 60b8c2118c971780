/*
 * Shows a paged list of online comics, found either by search text (mode 1) or by category (mode
 * 2), and opens a detail page when a row is tapped. On first creation the arguments choose the
 * mode and page 1 is requested. Each ComicApi callback parses the JSON reply and passes the
 * outcome to updateResults, which either replaces or extends the adapter's list. Scrolling to the
 * bottom and stopping requests the next page, gated by loadMoreLocked, which updateResults re-arms
 * 500 ms after every reply. Mode, query, paging state and the loaded list go both to saved
 * instance state and to buildArguments, so a recreated view restores them instead of fetching
 * again.
 */
package net.nornevo.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.RefreshableListFragment;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineSearchFragment extends SavedFragment {

    /**
     * pageCount is the server's page_count from the latest reply; currentPage is the last page
     * loaded with results, 0 before any, and loadNextPage only runs while currentPage < pageCount.
     */
    private int pageCount = 0;
    private int currentPage = 0;
    /**
     * -1 until applyArguments reads it; 1 selects search by filter, 2 selects category, and any
     * other value closes the page.
     */
    private int mode = -1;
    private String category;
    private String filter;

    private ProgressBarItem progressBar;

    private ListView resultList;
    private View footerView;
    private PageTipView pageTipView;
    private OnlineComicAdapter adapter = null;
    private List<OnlineComic> comics = new ArrayList<OnlineComic>();
    private boolean hasNext = false;
    /**
     * Despite the name, true means a next-page load may start: updateResults sets it after a delay
     * and the scroll listener clears it when a load begins. It is saved under the key
     * "allowLoadMoreLock".
     */
    private boolean loadMoreLocked = false;

    /**
     * Marks the tapped comic as an ONLINE source with the current time, then passes it under
     * "onlineComic" to the NETBOOKINFO page.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            OnlineComic comic = (OnlineComic) parent.getAdapter().getItem(position);
            if (comic != null) {
                Bundle bundle = new Bundle();
                comic.sourceType = SourceType.ONLINE;
                comic.timestamp = AppUtils.getCurrentTime();
                bundle.putSerializable("onlineComic", comic);
                mainActivity.addPage(PageType.NETBOOKINFO.getCode(), bundle);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_search_result, container, false);
        bindViews(view);
        Bundle args = getArguments();
        // A fresh instance reads its mode from the arguments; applyArguments returns false for an
        // unknown mode after leaving the page, so no request is made.
        if (savedInstanceState == null) {
            if (applyArguments(getArguments())) {
                loadFirstPage();
            }
        } else {
            // On recreation the saved state is preferred; the arguments are used only if the saved
            // state holds no list, and nothing is fetched in either case.
            comics = (List<OnlineComic>) savedInstanceState.getSerializable("onlineComics");
            if (comics != null) {
                mode = savedInstanceState.getInt("mode");
                filter = savedInstanceState.getString("filter");
                category = savedInstanceState.getString("cat");
                hasNext = savedInstanceState.getBoolean("hasNext");
                loadMoreLocked = savedInstanceState.getBoolean("allowLoadMoreLock");
                currentPage = savedInstanceState.getInt("currentPage");
                pageCount = savedInstanceState.getInt("pageCount");
            } else if (args != null) {
                comics = (List<OnlineComic>) args.getSerializable("onlineComics");
                mode = args.getInt("mode");
                filter = args.getString("filter");
                category = args.getString("cat");
                hasNext = args.getBoolean("hasNext");
                loadMoreLocked = args.getBoolean("allowLoadMoreLock");
                currentPage = args.getInt("currentPage");
                pageCount = args.getInt("pageCount");
            }
            // The adapter is rebuilt here because restored state bypasses updateResults, which
            // otherwise creates it.
            adapter = new OnlineComicAdapter(
                    ComicKongApp.getInstance(), comics);
            resultList.setAdapter(adapter);
        }
        return view;
    }

    /**
     * Must run before any load starts, because the load callbacks and updateResults use the views
     * found here.
     */
    private void bindViews(View view) {
        progressBar = (ProgressBarItem) view.findViewById(R.id.progress_loading);
        resultList = (ListView) view.findViewById(R.id.activity_result_lv_content);
        resultList.setOnItemClickListener(itemClickListener);
        footerView = view.findViewById(R.id.activity_result_footer_view);
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Kept up to date by onScroll and read when the scroll state changes.
            private boolean atBottom = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // All four must hold: loads are allowed, the end of the list is in view, the
                // server reported more pages, and scrolling has stopped. The lock is cleared
                // before the call, so further idle events cannot start a second request before
                // updateResults re-arms it.
                if (loadMoreLocked && atBottom && hasNext && scrollState == SCROLL_STATE_IDLE) {
                    loadMoreLocked = false;
                    loadNextPage();
                }
                if (adapter != null) {
                    // During a fling getView skips cover requests; on idle, notifyDataSetChanged
                    // rebinds the visible rows so their covers load.
                    switch (scrollState) {
                    case SCROLL_STATE_FLING:
                        adapter.loading = true;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        adapter.loading = false;
                        break;
                    case SCROLL_STATE_IDLE:
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts as bottom once the next-to-last item is on screen: with 20 items, first
                // visible 12 and 7 visible, 12 + 7 = 19 >= 19, so atBottom is true.
                atBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1);
            }

        });
        pageTipView = (PageTipView) view.findViewById(R.id.page_tip_view);
    }

    /**
     * Asks for currentPage + 1 and shows the footer spinner while it loads; in any mode other than
     * 1 or 2 it does nothing.
     */
    private void loadNextPage() {
        if (currentPage < pageCount) {
            switch (mode) {
            case 1:
                footerView.setVisibility(View.VISIBLE);
                searchComics(filter, currentPage + 1);
                break;
            case 2:
                footerView.setVisibility(View.VISIBLE);
                loadCategory(category, currentPage + 1);
                break;
            }
        }
    }

    /**
     * If the bundle has no "mode", the current value is kept. The page title comes from the filter
     * in search mode or from the category name.
     */
    private boolean applyArguments(Bundle args) {
        mode = args.getInt("mode", mode);
        switch (mode) {
        case 1:
            filter = args.getString("filter");
            mainActivity.setTitle(getString(R.string.title_search_content,
                    filter));
            break;
        case 2:
            category = args.getString("cat");
            mainActivity.setTitle(category);
            break;
        default:
            handleBackPress();
            return false;
        }
        return true;
    }

    /**
     * Called on first creation and by the retry button that updateResults shows after a failed
     * first page.
     */
    private void loadFirstPage() {
        switch (mode) {
        case 1:
            searchComics(filter, 1);
            break;
        case 2:
            loadCategory(category, 1);
            break;
        }
    }

    /**
     * The guard drops a request for a page already loaded, for example page 2 when currentPage is
     * 3. A failed page 1 leaves currentPage at 0, so a retry still goes through. Only page 1 shows
     * the full-screen progress bar; later pages rely on the footer.
     */
    private void searchComics(String filter, final int page) {
        if (currentPage < page) {
            if (page == 1) {
                showProgress();
            }
            ComicApi.searchComics(filter, page, new ComicApi.StringCallback() {

                @Override
                public void onSuccess(String result) {
                    JSONObject json;
                    try {
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        updateResults(page, 2, null);
                        return;
                    }
                    // Updated even when the reply holds no comics.
                    pageCount = json.optInt("page_count");
                    JSONArray comicsArray = json.optJSONArray("comics");
                    // A missing or empty "comics" array reports 5 (no result), while bad JSON and
                    // network errors report 2.
                    if (comicsArray != null && comicsArray.length() > 0) {
                        List<OnlineComic> onlineComics = new ArrayList<OnlineComic>();
                        int length = comicsArray.length();
                        for (int i = 0; i < length; i++) {
                            OnlineComic comic = OnlineComic.fromJson(comicsArray.optJSONObject(i));
                            onlineComics.add(comic);
                        }
                        // currentPage only advances on a non-empty reply, so a page that failed
                        // can be requested again by the next scroll.
                        currentPage = page;
                        hasNext = currentPage < pageCount;
                        updateResults(page, -1,
                                onlineComics);
                    } else {
                        updateResults(page, 5, null);
                    }
                }

                @Override
                public void onError(String error) {
                    updateResults(page, 2, null);
                }
            });
        }
    }

    /**
     * Unlike searchComics there is no check against currentPage. The comics are expected under
     * index.books[0], in an array keyed by the category name itself.
     */
    private void loadCategory(final String cat, final int page) {
        if (page == 1) {
            showProgress();
        }
        ComicApi.loadCategoryResult(RefreshableListFragment.RankType.Category, cat, page, new ComicApi.StringCallback() {

            @Override
            public void onSuccess(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateResults(page, 2, null);
                    return;
                }
                pageCount = json.optInt("page_count");
                JSONObject index = json.optJSONObject("index");
                JSONArray categoryArray = index != null ? index.optJSONArray("books") : null;
                if (categoryArray != null && categoryArray.length() > 0) {
                    JSONObject categoryObj = categoryArray.optJSONObject(0);
                    JSONArray comicArray = categoryObj.optJSONArray(cat);
                    if (comicArray != null && comicArray.length() > 0) {
                        List<OnlineComic> comics = new ArrayList<OnlineComic>();
                        int length = comicArray.length();
                        for (int i = 0; i < length; i++) {
                            OnlineComic comic = OnlineComic.fromJson(comicArray.optJSONObject(i));
                            // leave out titles rated 18 and above
                            if (comic.rating >= 18) {
                                continue;
                            }
                            comics.add(comic);
                        }
                        // Paging advances even if the rating filter removed every item; the empty
                        // list then still counts as success.
                        currentPage = page;
                        hasNext = currentPage < pageCount;
                        updateResults(page, -1, comics);
                    } else {
                        updateResults(page, 5, null);
                    }
                } else {
                    // A reply without index.books is treated as a failure (2), while an empty
                    // category array means no result (5).
                    updateResults(page, 2, null);
                }
            }

            @Override
            public void onError(String error) {
                updateResults(page, 2, null);
            }
        });
    }

    // errorCode: 2 = request failed, 5 = no result, anything else = success
    private void updateResults(int page, int errorCode, List<OnlineComic> newAdd) {
        // Only the first page drives the progress bar and the tip view; for later pages an error
        // just hides the footer. The retry button hides the tip and starts page 1 again.
        if (page == 1) {
            hideProgress();
            switch (errorCode) {
            default:
                pageTipView.setVisibility(View.GONE);
                break;
            case 5:
                pageTipView.setVisibility(View.VISIBLE);
                pageTipView.setTipText(R.string.prompt_no_search_result);
                pageTipView.hideButton();
                break;
            case 2:
                pageTipView.setVisibility(View.VISIBLE);
                pageTipView.setTipText(R.string.prompt_connect_fail);
                pageTipView.setButton(R.string.click_refresh, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pageTipView.setVisibility(View.GONE);
                        loadFirstPage();
                    }
                });
                break;
            }
        }
        // Page 1 replaces the list and the adapter, so a retry does not append to stale rows.
        // Later pages add to the same list that ArrayAdapter wraps and then notify it.
        if (newAdd != null) {
            if (page == 1) {
                comics = newAdd;
                adapter = new OnlineComicAdapter(ComicKongApp.getInstance(),
                        comics);
                resultList.setAdapter(adapter);
            } else {
                comics.addAll(newAdd);
                adapter.notifyDataSetChanged();
            }
        }
        // For every outcome, including failures, the footer is hidden and loading more stays off
        // for 500 ms before loadMoreLocked is set again.
        footerView.setVisibility(View.GONE);
        footerView.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadMoreLocked = true;
            }
        }, 500);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Writes the same keys as onSaveInstanceState, because onCreateView reads either source with
     * one set of key names.
     */
    @Override
    public Bundle buildArguments() {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("filter", filter);
        args.putString("cat", category);
        args.putSerializable("onlineComics", (ArrayList<OnlineComic>) comics);
        args.putBoolean("hasNext", hasNext);
        args.putBoolean("allowLoadMoreLock", loadMoreLocked);
        args.putInt("currentPage", currentPage);
        args.putInt("pageCount", pageCount);
        return args;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
        outState.putString("filter", filter);
        outState.putString("cat", category);
        outState.putSerializable("onlineComics", (ArrayList<OnlineComic>) comics);
        outState.putBoolean("hasNext", hasNext);
        outState.putBoolean("allowLoadMoreLock", loadMoreLocked);
        outState.putInt("currentPage", currentPage);
        outState.putInt("pageCount", pageCount);
    }

    @Override
    public void onResumeFragment() {
    }

    /**
     * Binds each row through a cached ViewHolder; covers load through Volley's NetworkImageView
     * unless a fling is in progress.
     */
    private class OnlineComicAdapter extends ArrayAdapter<OnlineComic> {
        // true while the list flings; cover images are not loaded then
        private boolean loading = false;

        public OnlineComicAdapter(Context context, List<OnlineComic> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their views cached in the tag; recycled rows reuse
            // the holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result_list, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.iconView = (NetworkImageView) convertView.findViewById(R.id.icon);
                holder.authorView = (TextView) convertView.findViewById(R.id.author);
                holder.resourceCountView = (TextView) convertView.findViewById(R.id.resource_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            OnlineComic comic = getItem(position);
            // Missing values are set to an empty string so a recycled row does not keep the
            // previous comic's text.
            if (!AppUtils.isNullOrNotAvailable(comic.name)) {
                holder.nameView.setText(comic.name);
            } else {
                holder.nameView.setText("");
            }
            if (!AppUtils.isNullOrNotAvailable(comic.author)) {
                holder.authorView.setText(comic.author);
            } else {
                holder.authorView.setText("");
            }
            // A negative count hides the badge by clearing its text and using a transparent
            // background.
            if (comic.unauthorizedResourceCount >= 0) {
                holder.resourceCountView.setText("" + comic.unauthorizedResourceCount);
                holder.resourceCountView.setBackgroundResource(R.drawable.bg_resource_count_text);
            } else {
                holder.resourceCountView.setText("");
                holder.resourceCountView.setBackgroundResource(R.drawable.reader_transparent);
            }
            // While flinging, the old image is dropped and its drawable callback detached instead
            // of starting a request; the idle refresh later sets the URL.
            if (!loading) {
                holder.iconView.setImageUrl(comic.cover, ComicKongApp.getInstance().getImageLoader());
            } else {
                Drawable drawable = holder.iconView.getDrawable();
                holder.iconView.setImageBitmap(null);
                if (drawable != null) {
                    drawable.setCallback(null);
                }
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public NetworkImageView iconView;
            public TextView authorView;
            public TextView resourceCountView;
        }
    }

}
