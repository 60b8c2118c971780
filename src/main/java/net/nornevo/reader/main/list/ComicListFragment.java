/*
 * A base fragment that shows a list of Serializable items in a RecyclerView, either as a vertical
 * list or as a grid, inside a pull-to-refresh layout and a ViewAnimator that switches between
 * content, empty and loading children. onCreateView restores the items, layout type and ad from
 * the saved state or the arguments and inflates the views, and onViewCreated wires refresh
 * handling, binds an adapter and starts the first load. The inner BaseComicAdapter maps adapter
 * positions onto the shared items list, with an optional ad row at position 1 and an optional
 * footer row at the end. The ad comes from ComicApi on each start and is kept in the body and
 * adItem fields, and any change to it triggers notifyAdapterChanged so the row count is
 * recomputed. Subclasses supply the adapter, the item loading, the argument reading and the
 * per-item binding.
 */
package net.nornevo.reader.main.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.main.list.callback.ListActionCallback;
import net.nornevo.reader.main.more.LoadState;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Action;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.ui.ComicLinearLayout;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.ImageUtils;

public abstract class ComicListFragment<E extends Serializable, VH extends ComicListFragment.ComicViewHolder> extends ViewHelperFragment
        implements PtrHandler, ListActionCallback<E> {
    /**
     * Backing list read by the adapter; it is replaced by refreshData and restored in
     * onCreateView, and it must be an ArrayList or null because saving casts it to ArrayList.
     */
    protected List<E> items;
    /**
     * Milliseconds finishRefresh waits before calling loadData.
     */
    protected int refreshDelay = 1111;
    protected ComicLinearLayout contentLayout;
    protected ViewAnimator animator;
    protected PtrClassicFrameLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected ProgressBarItem loadingBar;
    protected PageTipView emptyView;
    /**
     * Last loading flag applied by setLoadingState; setLoadingState compares against it to decide
     * whether the animator must switch.
     */
    protected boolean loading;
    /**
     * While true, clicks on the empty view do not reach onEmptyClick.
     */
    protected boolean clickLocked = false;
    protected boolean enabled = true;
    /**
     * Drives the footer row in updateFooter; only Finished and Gone are written to the saved
     * state, so any other state comes back as Loading.
     */
    protected LoadState listState = LoadState.Gone;
    protected ListType listType;

    /**
     * The ad row is shown only while both body and adItem are non-null; each failure path of
     * loadAd clears both together.
     */
    private Body body;
    private AdItemToShow adItem;

    //grid
    private boolean sizeInitialized;
    /**
     * Grid geometry, computed once by initGridSizes in pixels and applied to each grid cell by
     * applyGridSize; gridColumns stays 0 until the first grid setup.
     */
    private int gridColumns;
    private float itemWidth;
    private float itemHeight;
    private float imageWidth;
    private float imageHeight;
    private float density;

    /**
     * Fragments created without arguments start in grid mode.
     */
    public ComicListFragment() {
        this(ListType.Grid);
    }

    public ComicListFragment(ListType type) {
        listType = type;
    }

    public void setItems(List<E> items) {
        this.items = items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // On recreation the layout type and list state come from the saved state, defaulting to
        // List and Loading when the keys are absent.
        if (savedInstanceState != null) {
            Bundle arguments = getArguments();
            String tempType = savedInstanceState.getString("listType", ListType.List.name());

            if (tempType != null) {
                listState = LoadState.valueOf(savedInstanceState.getString("listState", LoadState.Loading.name()));
                listType = ListType.valueOf(tempType);
            } else if (arguments != null) {
                tempType = arguments.getString("listType", ListType.List.name());
                listState = LoadState.valueOf(arguments.getString("listState", LoadState.Loading.name()));
                listType = ListType.valueOf(tempType);
            }
        }

        // Items and ad are taken from the saved state; if the saved items are null the fragment
        // arguments, as written by buildArguments, are used instead.
        if (shouldRestoreItems() && savedInstanceState != null) {
            Bundle arguments = getArguments();
            items = (ArrayList<E>) savedInstanceState.getSerializable("items");
            if (items != null) {
                body = (Body) savedInstanceState.getSerializable("body");
                adItem = (AdItemToShow) savedInstanceState.getSerializable("adItemToShow");
            } else if (arguments != null){
                body = (Body) arguments.getSerializable("body");
                items = (ArrayList<E>) arguments.getSerializable("items");
                adItem = (AdItemToShow) arguments.getSerializable("adItemToShow");
            }

        }
        // Subclasses read their own arguments here, before any view exists.
        readArguments(savedInstanceState);
        contentLayout = (ComicLinearLayout) inflater.inflate(R.layout.list_layout, null);
        animator = (ViewAnimator) contentLayout.findViewById(R.id.list_animator);
        refreshLayout = (PtrClassicFrameLayout) contentLayout.findViewById(R.id.comic_list_refresh);
        recyclerView = (RecyclerView) contentLayout.findViewById(android.R.id.list);
        loadingBar = (ProgressBarItem) contentLayout.findViewById(R.id.pb_loading);
        emptyView = (PageTipView) contentLayout.findViewById(android.R.id.empty);

        // A header goes in at index 0 so it sits above the list content, while a footer is
        // appended after it.
        View header = createHeaderView(contentLayout);
        if (header != null) {
            contentLayout.addView(header, 0);
        }

        View footer = createFooterView(contentLayout);
        if (footer != null) {
            contentLayout.addView(footer);
        }

        return contentLayout;
    }

    /**
     * Returning false makes onViewCreated always start a fresh load, even after recreation.
     */
    protected boolean shouldRestoreItems() {
        return true;
    }

    /**
     * The method is called by onCreateView. The default implementation returns null. Override the method to add a view above the list.
     * @param parent The container view which will add the return value to
     * @return the view to add, or null
     */
    protected View createHeaderView(ViewGroup parent) {
        return null;
    }

    protected View createFooterView(ViewGroup parent) {
        return null;
    }

    public boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Even when enabled, pulling is further gated by checkCanDoRefresh.
        refreshLayout.setEnabled(isRefreshEnabled());
        PtrUIHandler refreshHeader = getRefreshHeader(refreshLayout.getContext());
        if (refreshHeader != null) {
            // The header must be both a View and a PtrUIHandler, as getRefreshHeader's type bounds
            // require, so this cast holds.
            refreshLayout.setHeaderView((View) refreshHeader);
            refreshLayout.addPtrUIHandler(refreshHeader);
        }
        refreshLayout.setPtrHandler(this);
        // Removing the item animator means notifyDataSetChanged rebinds rows without change
        // animations.
        recyclerView.setItemAnimator(null);
        onLoadState(savedInstanceState);

        int emptyRes = getEmptyMessageRes();
        // Zero or a negative value leaves the empty view's own text and image untouched.
        if (emptyRes > 0) {
            emptyView.setTipText(emptyRes);
        }
        emptyRes = getEmptyHintRes();
        if (emptyRes > 0) {
            emptyView.setTipImage(emptyRes);
        }

        if (isEmptyClickable()) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickLocked) {
                        onEmptyClick(v);
                    }
                }
            });
        }

        // The layout manager binds the adapter, so it must come before autoRefresh, which needs
        // the adapter to load items.
        setupLayoutManager();
        onAfterViewCreated();

        // A first creation always loads; a recreation loads only when items are not restored from
        // the saved state.
        if (savedInstanceState == null || !shouldRestoreItems()) {
            autoRefresh();
        }
    }

    protected void onLoadState(Bundle savedInstanceState) {
    }

    protected void onAfterViewCreated() {

    }

    protected String getTitle() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad is requested on every start, so it can change each time the fragment becomes
        // visible again.
        if (shouldLoadOnStart()) {
            loadAd();
        }
    }

    protected boolean isEmptyClickable() {
        return false;
    }

    protected boolean shouldLoadOnStart() {
        return true;
    }

    /**
     * The default empty-click action hides loading and schedules loadData through finishRefresh.
     */
    protected void onEmptyClick(View v) {
        finishRefresh();
    }

    protected int getEmptyMessageRes() {
        return 0;
    }

    protected int getEmptyHintRes() {
        return 0;
    }

    protected <T extends View & PtrUIHandler> T getRefreshHeader(Context context) {
        return null;
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pulling is allowed only when the empty view is clickable and the content is scrolled to
        // its top; with any null view or a non-clickable empty view the pull is refused.
        if (isEmptyClickable() && frame != null && content != null && header != null) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        } else {
            return false;
        }
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // The pull-to-refresh layout calls this when a refresh starts, whether by a user pull or
        // by showRefreshing.
        loadData();
    }

    protected void bindAdapter() {
        // A new adapter from createAdapter replaces the current one on every call, so each layout
        // switch rebinds all rows.
        recyclerView.setAdapter(createAdapter());
    }

    protected void setupLayoutManager() {
        // Without an activity nothing is set up, since the layout managers and resources need it.
        if (hasActivity()) {
            int position = 0;
            // The first visible position is remembered only when an adapter exists and the list is
            // scrolled away from the top, so the new layout can return to it.
            if (getAdapter() != null && PtrDefaultHandler.canChildScrollUp(recyclerView)) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    if (layoutManager instanceof LinearLayoutManager) {
                        position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    } else if (layoutManager instanceof GridLayoutManager) {
                        position = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    }
                }
            }

            // List mode uses a plain vertical LinearLayoutManager and drops the grid's left
            // padding.
            if (listType == ListType.List) {
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setPadding(0 , 0, 0, 0);
            } else {
                initGridSizes();

                GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), gridColumns);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {
                        // With a footer the last row spans all columns, so the footer fills a full
                        // grid row; every other cell takes one column.
                        if (position == getAdapter().getItemCount() - 1 && hasFooter()) {
                            return gridColumns;
                        } else {
                            return 1;
                        }
                    }
                });
                recyclerView.setLayoutManager(mLayoutManager);
                // Only the left padding is set; initGridSizes subtracts the same dimension from
                // the row width.
                int padding = (int) getResources().getDimension(getHorizontalPaddingRes());
                recyclerView.setPadding(padding, 0, 0, 0);
            }

            bindAdapter();
            // Scroll restoration happens only past the first row; for example with 3 columns a
            // remembered position of 2 stays at the top while 7 is scrolled back to. In list mode
            // gridColumns is 0 until a grid has been set up once.
            if (position > gridColumns - 1) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    private void initGridSizes() {
        // Computed once per fragment, so later layout switches reuse the first result.
        if (!sizeInitialized) {
            density = getResources().getDisplayMetrics().density;
            float minWidth = getResources().getDimension(getImageWidthRes());
            float padding = getResources().getDimension(getHorizontalPaddingRes());

            gridColumns = getResources().getInteger(R.integer.num);
            // A non-positive resource value falls back to 3 columns.
            if (gridColumns <= 0) {
                gridColumns = 3;
            }
            // The row width is AppConstants.screenWidth minus padding, split across the columns.
            // For example, 1080 - 30 over 3 columns gives 350. If that is below minWidth, say 400,
            // the columns become floor(1050 / 400) = 2 and the width becomes 525.
            itemWidth = (AppConstants.screenWidth - padding) / gridColumns;
            if (itemWidth < minWidth) {
                itemWidth = minWidth;
                gridColumns = (int) Math.floor((AppConstants.screenWidth - padding) / itemWidth);
                itemWidth = (AppConstants.screenWidth - padding) / gridColumns;
            }

            // Continuing the example with padding 30, an item spacing of 10 and density 3: the
            // image width is 350 - 30 - 10 = 310, its height 310 * 4 / 3 ≈ 413.3, and the cell
            // height 10 + 413.3 + 47 * 3 ≈ 564.3.
            float pt = DisplayUtils.getItemSpacing(getResources());
            imageWidth = itemWidth - padding - pt;
            imageHeight = imageWidth * getImageAspectRatio();
            itemHeight = pt + (imageHeight + getItemVerticalMargin() * density);
            sizeInitialized = true;
        }
    }

    /**
     * Height over width of the grid image.
     */
    protected float getImageAspectRatio() {
        return 4f / 3;
    }

    /**
     * Extra cell height in dp, multiplied by density in initGridSizes.
     */
    protected int getItemVerticalMargin() {
        return 47;
    }

    protected int getHorizontalPaddingRes() {
        return R.dimen.main_page_new_commend_horizon_padding;
    }

    protected int getImageWidthRes() {
        return R.dimen.item_main_grid_img_width;
    }

    protected void reloadData() {
        // Asks for the loading state without forcing, which shows the content child when items
        // exist and the empty child when they do not.
        setLoadingState(true, false);
    }

    protected void onLoadError(Exception e, int from) {

    }

    protected void showRefreshing() {
        refreshLayout.autoRefresh(true);
    }

    protected boolean hasAdapterItems() {
        // Besides checking, this loads items through the adapter's refreshData, which may replace
        // the items and change the displayed child.
        @SuppressWarnings("unchecked")
        BaseComicAdapter adapter = (BaseComicAdapter) recyclerView.getAdapter();
        return adapter != null ? adapter.refreshData() : false;
    }

    protected void autoRefresh() {
        // When loadItems returns data, the pull-to-refresh animation starts 200 ms later;
        // otherwise, including when no adapter is bound, loading is hidden and loadData runs after
        // refreshDelay.
        if (hasAdapterItems()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Starting the layout's refresh leads, through the PtrHandler set in
                    // onViewCreated, to onRefreshBegin and so to loadData.
                    showRefreshing();
                }
            }, 200);
        } else {
            finishRefresh();
        }
    }

    protected void finishRefresh() {
        // Setting loading to true first makes setLoading(false) count as a change, so the animator
        // always switches to child 2 before the delayed loadData.
        loading = true;
        setLoading(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, refreshDelay);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @SuppressWarnings("unchecked")
    protected BaseComicAdapter getAdapter() {
        // Returns null before the views exist or before an adapter is bound.
        return recyclerView != null ? (BaseComicAdapter) recyclerView.getAdapter() : null;
    }

    protected ComicListFragment<E, VH> notifyAdapterChanged() {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            // Recomputes getItemCount, which refreshes the adapter's header and footer flags.
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    protected ComicListFragment<E, VH> setAdapter(RecyclerView.Adapter adapter) {
        if (recyclerView != null && adapter != null) {
            // Stable ids are forced on, matching BaseComicAdapter, whose ids are the positions.
            adapter.setHasStableIds(true);

            recyclerView.setAdapter(adapter);
        }
        return this;
    }

    public ComicListFragment<E, VH> setLoading(boolean show) {
        return setLoadingState(show, false);
    }

    public ComicListFragment<E, VH> setLoadingState(boolean show, boolean force) {
        // Without an activity the call is ignored and the stored loading flag does not change.
        if (!hasActivity()) {
            return this;
        }

        // Children: 0 when items exist, 1 when the list is empty or null, 2 when loading is turned
        // off. Repeating show=true re-chooses between 0 and 1 as the items may have changed, while
        // repeating show=false does nothing; force is not read.
        if (show == loading) {
            if (show) {
                if (items != null && !items.isEmpty()) {
                    showChild(0);
                } else {
                    showChild(1);
                }
            }
        } else {
            loading = show;
            if (show) {
                if (items != null && !items.isEmpty()) {
                    showChild(0);
                } else {
                    showChild(1);
                }
            } else {
                showChild(2);
            }
        }

        return this;
    }

    private void showChild(int index) {
        // Avoids resetting the animator when the child is already shown.
        if (index != animator.getDisplayedChild()) {
            animator.setDisplayedChild(index);
        }
    }

    protected ComicListFragment<E, VH> setEmptyText(String text) {
        if (emptyView != null)
            emptyView.setTipText(text);
        return this;
    }

    protected ComicListFragment<E, VH> setEmptyTextRes(final int res) {
        if (emptyView != null)
            emptyView.setTipText(res);
        return this;
    }

    @Override
    public void onItemClick(View view, int position, E item) {

    }

    @Override
    public boolean onItemLongClick(View view, int position, E item) {
        return false;
    }

    protected boolean hasFooter() {
        return false;
    }

    protected void updateFooter(ComicViewHolder holder) {
        // Footer children: Loading shows child 2, Error child 0, Finished child 1, and Gone or
        // Refresh hide the footer.
        if (hasFooter()) {
            ViewAnimator footer = holder.footer;
            if (footer != null) {
                switch (listState) {
                    case Loading:
                        footer.setVisibility(View.VISIBLE);
                        footer.setDisplayedChild(2);
                        break;
                    case Gone:
                    case Refresh:
                        footer.setVisibility(View.GONE);
                        break;
                    case Error:
                        footer.setVisibility(View.VISIBLE);
                        footer.setDisplayedChild(0);
                        break;
                    case Finished:
                        footer.setVisibility(View.VISIBLE);
                        footer.setDisplayedChild(1);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Without a footer the holder's footer is hidden, so the holder must have a non-null
            // footer.
            holder.footer.setVisibility(View.GONE);
        }
    }

    protected void setListState(LoadState state) {
        listState = state;
        // Every state change rebinds the whole list so the footer row shows the new state.
        notifyAdapterChanged();
    }

    /**
     * Synchronous source used by the adapter's refreshData; returning null or an empty list keeps
     * the current items.
     */
    protected abstract List<E> loadItems();

    private void loadAd() {
        // The callbacks write body and adItem, then notify the adapter so the ad row is added or
        // removed.
        ComicApi.loadAds("category", 166, 222, mainActivity.getScreenSizeInches(), new ComicApi.AdCallback() {
            @Override
            public void onAdsLoaded(List<AdItem2> items) {
                // pickRandomAd may return null, which clears the ad just like an empty result.
                final AdItemToShow adToShow = AdParser2.pickRandomAd(items);
                if (adToShow == null) {
                    body = null;
                    adItem = null;
                    notifyAdapterChanged();
                } else {
                    // The chosen ad's payload file is parsed before anything is shown, so the ad
                    // row appears only once both the item and its parsed body are known.
                    PayloadParser.parseFromFile(mainActivity, adToShow.payloadPath, new PayloadParser.PayloadParserListener() {
                        @Override
                        public void onParsed(Body ad) {
                            body = ad;
                            adItem = adToShow;
                            // The notification makes getItemCount recompute hasHeader so that the
                            // ad row at position 1 appears. The other branches clear the ad
                            // and notify as well, so the ad row is removed.
                            notifyAdapterChanged();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            body = null;
                            adItem = null;
                            notifyAdapterChanged();
                        }
                    });
                }
            }

            @Override
            public void onEmpty() {
                body = null;
                adItem = null;
                notifyAdapterChanged();
            }
        });
    }

    @Override
    public Bundle buildArguments() {
        // Writes the same keys that onSaveInstanceState writes and onCreateView reads back as
        // arguments.
        Bundle out = new Bundle();
        out.putSerializable("body", body);
        out.putSerializable("items", (ArrayList<E>) items);
        out.putSerializable("adItemToShow", adItem);
        out.putString("listType", listType.toString());
        // Other list states are left out so a restore falls back to Loading.
        if (listState == LoadState.Finished || listState == LoadState.Gone) {
            out.putString("listState", listState.name());
        }

        return out;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keys must match those read in onCreateView.
        out.putSerializable("body", body);
        out.putSerializable("items", (ArrayList<E>) items);
        out.putSerializable("adItemToShow", adItem);
        out.putString("listType", listType.toString());
        if (listState == LoadState.Finished || listState == LoadState.Gone) {
            out.putString("listState", listState.name());
        }
    }

    @Override
    public void onResumeFragment() {
        // A null title leaves the activity's title unchanged.
        String title = getTitle();
        if (title != null) {
            mainActivity.setTitle(title);
        }
        setupListAction();
    }

    @Override
    public void setupListAction() {
        // The action icon names the layout the click switches to: list mode shows the grid icon
        // and grid mode the list icon.
        int commendResId = listType == ListType.List ? NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_grid) : NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_list);
        mainActivity.setTitleLeftAction(commendResId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLayout();
            }
        });
    }

    protected void toggleLayout() {
        //切换布局的
        if (listType == ListType.List) {
            listType = ListType.Grid;
            int commendResId = NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_list);
            mainActivity.setTitleTextRes(commendResId);
        } else if (listType == ListType.Grid) {
            listType = ListType.List;
            int commendResId = NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_grid);
            mainActivity.setTitleTextRes(commendResId);
        }
        setupLayoutManager();
    }

    /**
     * Maps adapter positions onto the fragment's items. With the ad present, items shift down by
     * one after position 0; with a footer, one extra row follows the last item. For example 5
     * items with an ad and a footer give 7 rows: position 0 is item 0, position 1 the ad,
     * positions 2 to 5 items 1 to 4, and position 6 the footer.
     */
    public abstract class BaseComicAdapter extends RecyclerView.Adapter<VH> {
        /**
         * Tag key under which each grid cell view stores its image view for applyGridSize.
         */
        private final int gridImageTagKey = R.id.comic_grid_image;
        protected final LayoutInflater inflater;
        protected boolean hasHeader = false;
        protected boolean hasFooter = false;
        protected Bitmap placeholderBitmap = null;
        private String placeholderPath = null;

        public BaseComicAdapter() {
            inflater = LayoutInflater.from(getActivity());
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // A subclass using a custom count skips the ad and footer rows; getItem then uses
            // getItemAt.
            if (hasCustomItemCount()) {
                return getCustomItemCount();
            } else {
                // The header and footer flags are refreshed here on each count and read later by
                // getItem and getItemViewType.
                hasHeader = hasAd();
                hasFooter = hasFooter();

                // An empty or null list gives zero rows, so neither the ad nor the footer shows on
                // its own.
                if (items == null || items.size() == 0) {
                    return 0;
                } else {
                    int count = items.size();
                    if (hasHeader) {
                        count++;
                    }
                    if (hasFooter) {
                        count++;
                    }
                    return count;
                }
            }
        }

        public boolean hasAd() {
            return body != null && adItem != null;
        }

        public E getItem(int position) {
            E out = null;
            if (hasCustomItemCount()) {
                out = getItemAt(position);
            } else {
                // The footer and the ad row have no item and yield null.
                if (hasFooter && position == getItemCount() - 1) {
                    out = null;
                } else {
                    if (!hasHeader) {
                        out = items.get(position);
                    } else {
                        if (position == 0) {
                            out = items.get(position);
                        } else if (position == 1){
                            out = null;
                        } else {
                            out = items.get(position - 1);
                        }
                    }
                }
            }
            return out;
        }

        @Override
        public int getItemViewType(int position) {
            int out = 0;
            // Types: 2 for the footer, 1 for the ad row at position 1 when the ad is present, 0
            // for item rows. hasHeader is the value cached by the latest getItemCount.
            if (hasFooter() && position == getItemCount() - 1) {
                out = 2;
            } else if (hasHeader && position != 0) {
                if (position == 1) {
                    out = 1;
                } else {
                    out = 0;
                }
            }
            return out;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int position) {
            VH out = null;
            // The second argument receives the view type from getItemViewType, so 2 builds a
            // footer holder.
            if (position == 2) {
                out = createHolder(inflater.inflate(getFooterLayout(), parent, false));
                findFooterView(out);
            } else {
                // The row layout depends on the current list type; toggleLayout binds a fresh
                // adapter, so holders are never reused across types.
                int resId = listType == ListType.List ? getListItemLayout() : getGridItemLayout();
                View v = inflater.inflate(resId, parent, false);
                out = createHolder(v);
                if (listType == ListType.List) {
                    findFlagView(out);
                } else {
                    onItemViewCreated(v);
                    bindGridHolder(out);
                    // Stores the image view on the cell so applyGridSize can size it without
                    // knowing the holder type.
                    out.itemView.setTag(gridImageTagKey, getImageView(out));
                }
            }

            return out;
        }

        private void applyGridSize(View targetView, int position) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
            // The float sizes from initGridSizes are truncated to whole pixels, so 564.3 becomes
            // 564.
            int itemWidth_new = (int) itemWidth;
            int itemHeight_new= (int) itemHeight;

            lp.width = itemWidth_new;
            lp.height = itemHeight_new;

            View imageView = (View) targetView.getTag(gridImageTagKey);
            if (imageView != null) {
                lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                lp.width = (int) imageWidth;
                lp.height = (int) imageHeight;
            }
        }

        @Override
        public void onBindViewHolder(VH holder, final int position) {
            // Both click listeners capture the position and item as bound here, and a rebind
            // replaces them.
            int type = getItemViewType(position);

            if (type == 0) {
                final E item = getItem(position);
                if (listType == ListType.List) {
                    // The flag is hidden first because bindItemFlag only ever makes it visible; a
                    // recycled holder would otherwise keep a flag from an earlier item.
                    hideFlagHolder(holder);
                    bindListItem(holder, position);
                } else {
                    resetHolder(holder);
                    bindGridItem(holder, position);
                    applyGridSize(holder.itemView, position);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onItemClick(v, position, item);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return onItemLongClick(v, position, item);
                    }
                });
            } else if (type == 1){
                if (listType == ListType.List) {
                    hideFlagHolder(holder);
                } else {
                    resetHolder(holder);
                    applyGridSize(holder.itemView, position);
                }
                bindAdItem(holder, listType);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For each layer of the first layout, the actions are scanned for one
                        // whose id equals the layer's action id. An action lacking a behavior type
                        // ends the scan for that layer. A matching jump_web opens its link, and
                        // jump_comicreader opens the reader at page 0 on the first entry extracted
                        // from the ad's payload file.
                        for (int i = 0; i < body.layouts.get(0).layers.size(); i++) {
                            for (int j = 0; j < body.actions.size(); j++) {
                                Action action = body.actions.get(j);
                                if (action != null) {
                                    if (!TextUtils.isEmpty(action.id)) {
                                        if (action.behavior == null || TextUtils.isEmpty(action.behavior.type)) {
                                            break;
                                        }

                                        if (action.id.equals(body.layouts.get(0).layers.get(i).content.actionId)) {
                                            if (action.behavior.type.equals("jump_web")) {
                                                if (!TextUtils.isEmpty(action.behavior.jumpUrl)) {
                                                    Uri uri = Uri.parse(action.behavior.jumpUrl);
                                                    Intent it = new Intent(Intent.ACTION_VIEW,uri);
                                                    getContext().startActivity(it);
                                                }
                                                break;
                                            } else if (action.behavior.type.equals("jump_comicreader")) {
                                                Intent intent = new Intent(mainActivity, Reader.class);
                                                // A null path from the extraction means the reader
                                                // is not opened.
                                                String localPath = FileUtil.extractFirstZipEntry(adItem.payloadPath);
                                                if (localPath != null) {
                                                    Episode episode = new Episode();
                                                    episode.localPath = localPath;
                                                    episode.currentPage = 0;
                                                    intent.putExtra("episode", episode);
                                                    startActivity(intent);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                updateFooter(holder);
            }
        }

        protected void hideFlagHolder(VH holder) {
            // Delegates to the fragment so subclasses can change flag hiding in one place.
            ComicListFragment.this.hideFlag(holder);
        }

        protected void bindListItem(VH holder, int position) {
            E item = getItem(position);
            bindItemFlag(holder, item);
            // The item's index in items: rows after the ad row sit one position further down.
            bindItemAt(holder, item, hasHeader && position > 1 ? position - 1 : position);
        }

        protected abstract int getListItemLayout();

        protected void resetHolder(VH holder) {
            ComicListFragment.this.hideFlag(holder);
            // Grid cells are cleared before binding, since an ad binding may have left text in
            // them.
            if (holder.infoText != null) {
                holder.infoText.setText(null);
            }
            if (holder.updateText != null) {
                holder.updateText.setText(null);
            }
        }

        protected void bindGridItem(VH holder, int position) {
            E item = getItem(position);
            bindItemFlag(holder, item);
            // Grid items are bound without a position; only list items receive the index in items.
            bindItem(holder, item);
        }

        protected View getImageView(VH holder) {
            return holder.cover;
        }

        protected void bindAdItem(VH holder, ListType type) {
            // The placeholder bitmap is loaded once per ad and reused until it is recycled.
            if (placeholderBitmap == null || placeholderBitmap.isRecycled()
                    || !TextUtils.equals(placeholderPath, adItem.payloadPath)) {
                // Both the parsed body and the payload path are needed to load the bitmap.
                placeholderBitmap = PayloadParser.loadResourceBitmap(body, adItem.payloadPath);
                placeholderPath = adItem.payloadPath;
            }
            if (type == ListType.List) {
                bindAdListItem(holder, placeholderBitmap, adItem.name);
            } else {
                bindAdGridItem(holder, placeholderBitmap, adItem.name);
            }
        }

        protected void bindAdListItem(VH holder, Bitmap placeholderBitmap, String title) {
            if (shouldLoadOnStart()) {
                IllegalArgumentException exception = new IllegalArgumentException("you should override this method");
            }
        }

        protected void bindAdGridItem(VH holder, Bitmap placeholderBitmap, String title) {
            // Grid ad cells use the cover, info and update views found by bindGridHolder, so these
            // must exist in the grid layout.
            ImageUtils.showBitmap(holder.cover, placeholderBitmap);
            holder.infoText.setText(title);
            holder.updateText.setVisibility(View.GONE);
        }

        protected void findFooterView(VH holder) {
            // Footer layouts must contain a ViewAnimator with this id, which updateFooter
            // switches.
            holder.footer = (ViewAnimator) holder.itemView.findViewById(R.id.list_footer);
        }

        protected int getGridItemLayout() {
            return R.layout.item_comic_grid;
        }

        protected void findFlagView(VH holder) {
            holder.flagView = (ImageView) holder.itemView.findViewById(R.id.image_flag);
        }

        protected abstract void bindItemAt(VH holder, E item, int position);

        protected abstract VH createHolder(View contentView);

        /**
         * Grid holders get all four views; list holders only get flagView through findFlagView, so
         * list subclasses must find their own views.
         */
        protected void bindGridHolder(VH holder) {
            holder.cover = (ComicSimpleDraweeView) holder.itemView.findViewById(R.id.img_item);
            holder.infoText = (TextView) holder.itemView.findViewById(R.id.book_info);
            holder.updateText = (TextView) holder.itemView.findViewById(R.id.book_update_num);
            holder.flagView = (ImageView) holder.itemView.findViewById(R.id.image_flag);
            // Grid cells use this flag image, while list rows keep the one from their layout.
            holder.flagView.setImageResource(R.drawable.end_grid);
        }

        protected abstract void bindItem(VH holder, E item);

        protected int getFooterLayout() {
            return R.layout.list_footer_view;
        }

        public boolean refreshData() {
            // Empty or null results leave the current items, list state and displayed child as
            // they are.
            List<E> items = loadItems();
            if (items != null && !items.isEmpty()) {
                ComicListFragment.this.items = items;

                // On new data the footer is hidden, the rows are rebound and the loading state is
                // reapplied, which shows content child 0.
                setListState(LoadState.Gone);
                notifyDataSetChanged();

                reloadData();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the same id can refer to different items after the list
            // changes.
            return position;
        }
    }

    /**
     * Subclasses returning true must also override getCustomItemCount and getItemAt.
     */
    protected boolean hasCustomItemCount() {
        return false;
    }

    protected int getCustomItemCount() {
        return 0;
    }

    protected E getItemAt(int position) {
        return null;
    }

    /**
     * Holder fields are filled by the adapter: cover, infoText and updateText in grid mode,
     * flagView in both modes, and footer only for footer rows.
     */
    public static class ComicViewHolder extends RecyclerView.ViewHolder {
        public ComicSimpleDraweeView cover;
        public TextView infoText;
        public TextView updateText;
        ViewAnimator footer;
        public ImageView flagView;

        public ComicViewHolder(View view) {
            super(view);
        }
    }

    protected void onItemViewCreated(View layout) {

    }

    protected abstract ComicListFragment<E, VH>.BaseComicAdapter createAdapter();

    protected abstract void readArguments(Bundle savedInstanceState);

    protected abstract void loadData();

    protected void hideFlag(VH holder) {
        if (holder.flagView != null) {
            holder.flagView.setVisibility(View.GONE);
        }
    }

    protected void bindItemFlag(VH holder, E item) {
        // Only shows the flag; callers hide it first through hideFlag or resetHolder.
        if (shouldShowFlag(item)) {
            holder.flagView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean shouldShowFlag(E item) {
        return false;
    }

    public enum ListType {
        Grid,
        List
    }
}
