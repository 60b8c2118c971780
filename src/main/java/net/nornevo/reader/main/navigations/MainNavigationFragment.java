/*
 * Builds the home navigation page: four horizontally scrolling comic rows, two ranking cards,
 * three category lines and a category grid, all sized from the screen width. Data arrives in two
 * waves: cached JSON (or a bundled default) is parsed when the fragment is first created, then
 * network responses from loadNavigations are stored back under a name plus cacheKeySuffix before
 * they are parsed. Parsed lists live in the fragment's fields, which the inner adapters read
 * directly, so an adapter shows new data only after setLoaded calls notifyDataSetChanged. The
 * ranking list supplies the names that drive the two top rows and cards, and the category list is
 * split by its sid values among the lines and the grid. onSaveInstanceState and buildArguments
 * write the same seven keys, and onCreateView reads them back.
 */
package net.nornevo.reader.main.navigations;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.RefreshableListFragment;
import net.nornevo.reader.main.more.CategoryListFragment;
import net.nornevo.reader.model.ComicCategoryModel;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AnalyticsEvents;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainNavigationFragment extends RefreshableListFragment {

    /**
     * Appended to CATALOG_KEY, RANK_KEY and each section's enum name to form the keys passed to
     * ComicKongApp putString2 and getString2, e.g. "rank_comicFIRSTPAGE" for the ranking list and
     * "Hot_comicFIRSTPAGE" for the hot row.
     */
    protected final String cacheKeySuffix = "_comicFIRSTPAGE";
    private TextView moreHotText;
    private TextView moreLastUpdateText;

    /**
     * TYPE_KEY is the Bundle key for the list type handed to the FREECOMICLIST page by the two
     * "more" links; RANK_KEY and CATALOG_KEY serve only as cache key prefixes.
     */
    public static final String TYPE_KEY = "type";
    public static final String RANK_KEY = "rank";
    public static final String CATALOG_KEY = "catalog";

    private RecyclerView hotRecycler;
    private LinearLayoutManager hotLayoutManager;
    private ComicListAdapter hotAdapter;
    private List<OnlineComic> hotComics = null;

    private RecyclerView topWeekRecycler;
    private LinearLayoutManager topWeekLayoutManager;
    private ComicListAdapter topWeekAdapter;
    private List<OnlineComic> topWeekComics = null;
    private ComicCategoryModel topWeekCategory;

    private RecyclerView topMonthRecycler;
    private LinearLayoutManager topMonthLayoutManager;
    private ComicListAdapter topMonthAdapter;
    private List<OnlineComic> topMonthComics = null;
    private ComicCategoryModel topMonthCategory;

    private RecyclerView lastUpdateRecycler;
    private LinearLayoutManager lastUpdateLayoutManager;
    private ComicListAdapter lastUpdateAdapter;
    private List<OnlineComic> lastUpdateComics = null;

    private RecyclerView catalogsRecycler;
    private LinearLayoutManager catalogsLayoutManager;
    private CatalogGridAdapter catalogAdapter;
    private List<ComicCategoryModel> categories = null;

    private View topOneView;
    private View topTwoView;

    private RecyclerView line1Recycler;
    private LinearLayoutManager line1LayoutManager;
    private CategoryLineAdapter line1Adapter;
    private RecyclerView line2Recycler;
    private LinearLayoutManager line2LayoutManager;
    private CategoryLineAdapter line2Adapter;
    private RecyclerView line3Recycler;
    private LinearLayoutManager line3LayoutManager;
    private CategoryLineAdapter line3Adapter;
    private View line1Title;

    /**
     * Sizes in pixels, filled by computeLayoutSizes before any view is bound. columnCount is a
     * whole number plus 0.5, so each row card is that fraction of the usable width, e.g. 3.5 cards
     * per screen.
     */
    private float horizontalPadding;
    private float columnCount;
    private float itemWidth;
    private float itemHeight;
    private float wideItemWidth;
    private float catalogItemHeight;

    // details of grid
    private float imageWidth;
    /**
     * Cover sizes inside the row cards (imageWidth, imageHeight) and inside the grid cards
     * (wideImageWidth, wideImageHeight).
     */
    private float imageHeight;
    private float wideImageWidth;
    private float wideImageHeight;

    /**
     * Height-to-width multipliers for covers: lineRatio becomes phoneRatio or padRatio for line
     * two, squareRatio serves lines one and three, and aspectRatio (4/3) sets row cover height and
     * picks top-card icons. CategoryLineAdapter compares its ratio with these fields using ==, so
     * the values passed to it must be these exact fields.
     */
    private float phoneRatio = 0.35521236f;
    private float padRatio = 0.33200532f;
    private float squareRatio = 0.502008f;
    private float aspectRatio = 4/3.0f;
    /**
     * Each four-slot array holds card width, card height, cover width and cover height for a
     * category line, in that order; line1Sizes also serves line three.
     */
    private float[] line2Sizes = new float[4];
    private float[] line1Sizes = new float[4];
    /**
     * line1Columns also caps and aligns line three.
     */
    private int line1Columns;
    private int line2Columns;
    private float lineRatio;

    private float density;

    private boolean firstLoad = true;
    public static final int VIEW_TYPE_ONE = 1;
    public static final int VIEW_TYPE_TWO = 2;

    public static final int ALIGN_RIGHT = 1;

    /**
     * On a fresh start it binds cached data at once; when restored it takes the lists from the
     * saved state, or from the fragment arguments when the saved "hots" entry is null, and rebinds
     * without requesting any list data. density must be set before bindViews, since
     * computeLayoutSizes scales item heights by it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        density = getResources().getDisplayMetrics().density;
        View rootView = inflater.inflate(R.layout.fragment_main_page_comic_navigation, container, false);
        bindViews(rootView);

        // Parsing the cached ranking list inside loadCachedData also starts the network loads for
        // both ranking rows, because parseRankings calls loadFromUrl. resetNavStates runs only
        // when mainActivity.handleGoogleFree returns false.
        if (savedInstanceState == null) {
            loadCachedData();

            // once loadCachedData, reset the nav view states
            if (!mainActivity.handleGoogleFree((MainPageFragment)getParentFragment()))
                resetNavStates();
        } else {
            Bundle args = getArguments();
            hotComics = (ArrayList<OnlineComic>)savedInstanceState.getSerializable("hots");
            topWeekComics = (ArrayList<OnlineComic>)savedInstanceState.getSerializable("topweeks");
            topMonthComics = (ArrayList<OnlineComic>)savedInstanceState.getSerializable("topmonths");
            lastUpdateComics = (ArrayList<OnlineComic>)savedInstanceState.getSerializable("lastupdates");
            categories = (ArrayList<ComicCategoryModel>)savedInstanceState.getSerializable("catalogs");
            topWeekCategory = (ComicCategoryModel)savedInstanceState.getSerializable("topWeek_comicCategory");
            topMonthCategory = (ComicCategoryModel)savedInstanceState.getSerializable("topMonth_comicCategory");

            // A saved state without the lists falls back to the arguments written by
            // buildArguments; both writers use the same seven keys read here.
            if(hotComics == null) {
                hotComics = (ArrayList<OnlineComic>)args.getSerializable("hots");
                topWeekComics = (ArrayList<OnlineComic>)args.getSerializable("topweeks");
                topMonthComics = (ArrayList<OnlineComic>)args.getSerializable("topmonths");
                lastUpdateComics = (ArrayList<OnlineComic>)args.getSerializable("lastupdates");
                categories = (ArrayList<ComicCategoryModel>)args.getSerializable("catalogs");
                topWeekCategory = (ComicCategoryModel)args.getSerializable("topWeek_comicCategory");
                topMonthCategory = (ComicCategoryModel)args.getSerializable("topMonth_comicCategory");
            }

            // The adapters read the restored fields directly; setLoaded(true) calls
            // notifyDataSetChanged so the rows redraw with them.
            hotAdapter.setLoaded(true);
            topWeekAdapter.setLoaded(true);
            topMonthAdapter.setLoaded(true);
            lastUpdateAdapter.setLoaded(true);

            // A null categories list makes distributeCategories return at once, leaving the lines
            // and grid as inflated.
            showCategories(categories, true);

            // Only saved ranking categories are rebound; a null one leaves its card unfilled.
            if (topWeekCategory != null)
                bindTopCard(topOneView, topWeekCategory, RankType.Top_week, true);
            if (topMonthCategory != null)
                bindTopCard(topTwoView, topMonthCategory, RankType.Top_Month, true);
        }

        return rootView;
    }

    /**
     * Sizes must be computed first: the line adapters copy line1Columns, line2Columns and
     * lineRatio by value at construction, while the size arrays are passed by reference, so later
     * edits would reach the arrays but not the copied numbers.
     */
    private void bindViews(View rootView) {

        computeLayoutSizes();

        hotRecycler = (RecyclerView) rootView.findViewById(R.id.free_comics_hot);
        hotRecycler.setTag("free_comics_hot");
        // A one-span GridLayoutManager turned horizontal lays the cards out in a single scrolling
        // row; every row and category line below repeats this pattern.
        hotLayoutManager = new GridLayoutManager(mainActivity, 1);
        hotLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        hotRecycler.setLayoutManager(hotLayoutManager);
        hotAdapter = new ComicListAdapter(RankType.Hot);
        hotRecycler.setAdapter(hotAdapter);

        topWeekRecycler = (RecyclerView) rootView.findViewById(R.id.free_comics_top_week);
        topWeekRecycler.setTag("free_comics_top_week");
        topWeekLayoutManager = new GridLayoutManager(mainActivity, 1);
        topWeekLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topWeekRecycler.setLayoutManager(topWeekLayoutManager);
        topWeekAdapter = new ComicListAdapter(RankType.Top_week);
        topWeekRecycler.setAdapter(topWeekAdapter);

        topMonthRecycler = (RecyclerView) rootView.findViewById(R.id.free_comics_top_month);
        topMonthRecycler.setTag("free_comics_top_month");
        topMonthLayoutManager = new GridLayoutManager(mainActivity, 1);
        topMonthLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topMonthRecycler.setLayoutManager(topMonthLayoutManager);
        topMonthAdapter = new ComicListAdapter(RankType.Top_Month);
        topMonthRecycler.setAdapter(topMonthAdapter);

        lastUpdateRecycler = (RecyclerView) rootView.findViewById(R.id.free_comics_last_update);
        lastUpdateRecycler.setTag("free_comics_last_update");
        lastUpdateLayoutManager = new GridLayoutManager(mainActivity, 1);
        lastUpdateLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        lastUpdateRecycler.setLayoutManager(lastUpdateLayoutManager);
        lastUpdateAdapter = new ComicListAdapter(RankType.LastUpdate);
        lastUpdateRecycler.setAdapter(lastUpdateAdapter);

        catalogsRecycler = (RecyclerView) rootView.findViewById(R.id.free_comics_catalogs);
        catalogsRecycler.setTag("free_comics_catalogs");
        // Nested scrolling is turned off for the grid, and setCatalogHeight later sets its height
        // to hold every row, so all its items are laid out within the page.
        ViewCompat.setNestedScrollingEnabled(catalogsRecycler, false);
        // The span count truncates the fractional columnCount, e.g. 3.5 gives three grid columns.
        catalogsLayoutManager = new GridLayoutManager(mainActivity, (int) columnCount);
        catalogsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        catalogsRecycler.setLayoutManager(catalogsLayoutManager);
        catalogAdapter = new CatalogGridAdapter();
        catalogsRecycler.setAdapter(catalogAdapter);

        line1Title = rootView.findViewById(R.id.comics_line_1_title);
        line1Recycler = (RecyclerView) rootView.findViewById(R.id.comics_line_1);
        line1Recycler.setTag("comics_line_1");
        line1LayoutManager = new GridLayoutManager(mainActivity, 1);
        line1LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        line1Recycler.setLayoutManager(line1LayoutManager);
        // Lines one and three share line1Sizes, line1Columns and squareRatio; line two has its own
        // sizes and lineRatio, which also selects its item layout in onCreateViewHolder.
        line1Adapter = new CategoryLineAdapter(line1Sizes, line1Columns, squareRatio);
        line1Recycler.setAdapter(line1Adapter);

        line2Recycler = (RecyclerView) rootView.findViewById(R.id.comics_line_2);
        line2Recycler.setTag("comics_line_2");
        line2LayoutManager = new GridLayoutManager(mainActivity, 1);
        line2LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        line2Recycler.setLayoutManager(line2LayoutManager);
        line2Adapter = new CategoryLineAdapter(line2Sizes, line2Columns, lineRatio);
        line2Recycler.setAdapter(line2Adapter);

        line3Recycler = (RecyclerView) rootView.findViewById(R.id.comics_line_3);
        line3Recycler.setTag("comics_line_3");
        line3LayoutManager = new GridLayoutManager(mainActivity, 1);
        line3LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        line3Recycler.setLayoutManager(line3LayoutManager);
        line3Adapter = new CategoryLineAdapter(line1Sizes, line1Columns, squareRatio);
        line3Recycler.setAdapter(line3Adapter);

        topOneView = rootView.findViewById(R.id.top_1);
        topTwoView = rootView.findViewById(R.id.top_2);

        moreHotText = (TextView) rootView.findViewById(R.id.more_hot);
        moreLastUpdateText = (TextView) rootView.findViewById(R.id.more_last_update);

        // The two links open the free-comic list page; the int under TYPE_KEY matches the type
        // code requestPage sends for Hot (2) and for LastUpdate (1).
        moreHotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bd = new Bundle();
                bd.putInt(TYPE_KEY, 2);
                mainActivity.addPage(PageType.FREECOMICLIST.getCode(),
                        bd);

            }
        });

        moreLastUpdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bd = new Bundle();
                bd.putInt(TYPE_KEY, 1);
                mainActivity.addPage(PageType.FREECOMICLIST.getCode(),
                        bd);
            }
        });

        // Heights are applied only after every view has been found, because applyHeights touches
        // the four rows, the three lines and both top cards.
        applyHeights();

        return;
    }

    /**
     * Worked example: pageNum 3, screenWidth 1080 and padding 30 give columnCount 3.5, itemWidth
     * 1050 / 3.5 = 300 and wideItemWidth 1050 / 3 = 350.
     */
    private void computeLayoutSizes() {

        float imgCatalogWidth = getResources().getDimension(R.dimen.item_main_grid_img_width);

        horizontalPadding = getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding);

        columnCount = MainPageFragment.pageNum + 0.5f;
        itemWidth = (float)(AppConstants.screenWidth - horizontalPadding)/columnCount;
        wideItemWidth = (float)(AppConstants.screenWidth - horizontalPadding)/(columnCount-0.5f);
        // When a card would be narrower than the item_main_grid_img_width dimension, the count is
        // rebuilt from how many of those widths fit, plus a half: with that width at 400, 1050 /
        // 400 floors to 2, giving 2.5 columns and itemWidth 420.
        if (itemWidth < imgCatalogWidth) {
            columnCount = (float)(Math.floor((AppConstants.screenWidth - horizontalPadding)/imgCatalogWidth) + 0.5);
            itemWidth = (float)(AppConstants.screenWidth - horizontalPadding)/columnCount;
            wideItemWidth = (float)(AppConstants.screenWidth - horizontalPadding)/(columnCount-0.5f);
        }
        // Covers are the card width less the padding; the grid cover is further cut to three
        // fifths and made square. From the example: imageWidth 270, imageHeight 270 × 4/3 = 360,
        // wideImageWidth (350 − 30) × 3/5 = 192, wideImageHeight 192.
        imageWidth = itemWidth - horizontalPadding;
        wideImageWidth = wideItemWidth - horizontalPadding;
        wideImageWidth = 3.0f*wideImageWidth/5.0f;
        imageHeight = imageWidth * aspectRatio;
        wideImageHeight = wideImageWidth;
        // Cards add a fixed text area below the cover, 47 dp for rows and 57 dp for the grid,
        // scaled by density; at density 3 a row card is 360 + 141 = 501 px tall.
        itemHeight =  imageHeight + 47 * density;
        catalogItemHeight = wideImageHeight + 57 * density;

        // Line one (and line three) hold one more card than line two; a one-column line two takes
        // phoneRatio, any other count takes padRatio.
        line2Columns = MainPageFragment.lineNum;
        line1Columns = MainPageFragment.lineNum + 1;

        if (line2Columns == 1)
            lineRatio = phoneRatio;
        else
            lineRatio = padRatio;

        // Card height and cover height get the same value. With lineNum 1: line2Sizes is width
        // 1050, cover width 1020, both heights 1020 × lineRatio; line one with 2 columns gets
        // width 525, cover width 495, both heights 495 × squareRatio.
        line2Sizes[0] = (float)(AppConstants.screenWidth - horizontalPadding)/(float)line2Columns;
        line2Sizes[2] = line2Sizes[0] - horizontalPadding;
        line2Sizes[3] = line2Sizes[1] = line2Sizes[2]*lineRatio;

        line1Sizes[0] = (float)(AppConstants.screenWidth - horizontalPadding)/line1Columns;
        line1Sizes[2] = line1Sizes[0] - horizontalPadding;
        line1Sizes[3] = line1Sizes[1] = line1Sizes[2]*squareRatio;
    }

    /**
     * Row heights round to the nearest pixel by adding 0.5 before the int cast, so 501.4 becomes
     * 501; line heights come from the size arrays and are only truncated.
     */
    private void applyHeights() {

        int cont_height = (int) (1 * itemHeight + 0.5);

        hotRecycler.getLayoutParams().height = cont_height;
        topWeekRecycler.getLayoutParams().height = cont_height;
        topMonthRecycler.getLayoutParams().height = cont_height;
        lastUpdateRecycler.getLayoutParams().height = cont_height;

        // Top cards pass requireMargin true, so they are widened by horizontalPadding, unlike row
        // cards.
        applyCardSize(topOneView, topOneView.findViewById(R.id.img_item), true);
        applyCardSize(topTwoView, topTwoView.findViewById(R.id.img_item), true);

        line1Recycler.getLayoutParams().height = (int)line1Sizes[1];
        line2Recycler.getLayoutParams().height = (int)line2Sizes[1];
        line3Recycler.getLayoutParams().height = (int)line1Sizes[1];
    }

    /**
     * Synchronized, as is loadCachedData, so on one fragment the two never run at the same time.
     * Each request reports through updateNavState from its callback; a successful ranking request
     * starts the two top-row requests through parseRankings.
     */
    @Override
    public synchronized void loadNavigations() {
        requestCategories();  // this will refresh catalogs part and line part
        requestRankings();
        refreshHot();
        refreshLastUpdate();
    }

    /**
     * Reads the category list, the ranking list and each row's first-page JSON from the app's
     * string store; rows with no stored text fall back to the bundled default resource.
     */
    public synchronized void loadCachedData()
    {
        loadCachedCategories();
        loadCachedRankings();
        hotAdapter.loadFromCache();
        topWeekAdapter.loadFromCache();
        topMonthAdapter.loadFromCache();
        lastUpdateAdapter.loadFromCache();
    }

    /**
     * The raw response is stored under the catalog key before parsing, so loadCachedCategories
     * next reads the text exactly as received. On error, a non-empty message is passed to the
     * parent's setSearchKeyword and the category state becomes error; with no activity attached,
     * nothing is reported.
     */
    protected void requestCategories() {

        final String topicUrl = ComicApi.getSelectedListUrl();
        ComicApi.StringCallback callback = new ComicApi.StringCallback() {

            @Override
            public void onSuccess(String result) {
                ComicKongApp.getInstance().putString2(CATALOG_KEY + cacheKeySuffix, result);
                updateNavState(RankType.Category, parseCategories(result, false));
            }

            @Override
            public void onError(String errorMsg) {

                if (hasActivity()) {

                    MainPageFragment pFragment = (MainPageFragment)getParentFragment();
                    if (pFragment != null && !TextUtils.isEmpty(errorMsg))
                    {
                        pFragment.setSearchKeyword(errorMsg);
                    }

                    updateNavState(RankType.Category, LoadResult.error);
                }
            }
        };

        ComicApi.loadUrlCached(topicUrl, callback, "ComicCategory url", true);
    }

    /**
     * A successful response is reported here only when parsing fails; a successful parse leaves
     * reporting to the two loadFromUrl requests it starts. Both top states become error on a
     * failed request, and also on a list with fewer than two entries.
     */
    protected void requestRankings() {

        final String rankListUrl = ComicApi.getRankListUrl();

        ComicApi.StringCallback callback = new ComicApi.StringCallback() {

            @Override
            public void onSuccess(final String rankings) {

                ComicKongApp.getInstance().putString2(RANK_KEY + cacheKeySuffix, rankings);
                LoadResult rResult = parseRankings(rankings, false);
                if (rResult == LoadResult.error) {
                    updateNavState(RankType.Top_week, rResult);
                    updateNavState(RankType.Top_Month, rResult);
                }

            }

            @Override
            public void onError(String errorMsg) {
                if (hasActivity()) {

                    MainPageFragment pFragment = (MainPageFragment)getParentFragment();
                    if (pFragment != null && !TextUtils.isEmpty(errorMsg))
                    {
                        pFragment.setSearchKeyword(errorMsg);
                    }

                    updateNavState(RankType.Top_week, LoadResult.error);
                    updateNavState(RankType.Top_Month, LoadResult.error);
                }
            }

        };

        ComicApi.loadUrlCached(rankListUrl, callback, "ComicRank url", true);

    }

    /**
     * With null as the default, a missing entry reaches parseCategories as null, which returns
     * error without touching the views.
     */
    private void loadCachedCategories() {

        String categories = ComicKongApp.getInstance().getString2(CATALOG_KEY + cacheKeySuffix, null);
        parseCategories(categories, true);

    }

    private void loadCachedRankings() {
        String rankings = ComicKongApp.getInstance().getString2(RANK_KEY + cacheKeySuffix, null);
        parseRankings(rankings, true);

    }

    /**
     * Jackson reads the text as a list of ComicCategoryModel; the result replaces the categories
     * field, which is kept for saved state, and is distributed at once. Null or empty text,
     * malformed JSON, or any exception during distribution returns error. isCached is passed on to
     * each adapter's setLoaded.
     */
    private LoadResult parseCategories(String cateStr, boolean isCached) {

        if (TextUtils.isEmpty(cateStr)) {
            return LoadResult.error;
        }

        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        try {
            categories = mapper.readValue(cateStr, mapper.getTypeFactory()
                    .constructCollectionType(List.class, ComicCategoryModel.class));

            showCategories(categories, isCached);

        } catch (JsonParseException e) {
            e.printStackTrace();
            return LoadResult.error;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            return LoadResult.error;
        } catch (IOException e) {
            e.printStackTrace();
            return LoadResult.error;
        } catch (Exception e) {
            e.printStackTrace();
            return LoadResult.error;
        }

        return LoadResult.finished;

    }

    /**
     * Only the first two entries matter: index 0 feeds the weekly row and card, index 1 the
     * monthly ones, and a list with fewer than two entries is an error. Each category name serves
     * both as the request parameter for its row and as the JSON key parseComics reads that row
     * from.
     */
    private LoadResult parseRankings(String result, boolean isCached) {
        if (TextUtils.isEmpty(result)) {
            return LoadResult.error;
        }

        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        try {
            List<ComicCategoryModel> ranks = mapper.readValue(result,
                    mapper.getTypeFactory().constructCollectionType(
                            List.class, ComicCategoryModel.class));

            if (ranks == null || ranks.size() < 2) {
                return LoadResult.error;
            }

            topWeekCategory = ranks.get(0);
            topMonthCategory = ranks.get(1);

            // A null entry skips its row and card, yet the method still returns finished.
            if (topWeekCategory != null) {
                topWeekAdapter.loadFromUrl(topWeekCategory.getName());
                bindTopCard(topOneView, topWeekCategory, RankType.Top_week, isCached);
            }

            if (topMonthCategory != null) {
                topMonthAdapter.loadFromUrl(topMonthCategory.getName());
                bindTopCard(topTwoView, topMonthCategory, RankType.Top_Month, isCached);
            }

        } catch (JsonParseException e) {
            e.printStackTrace();
            return LoadResult.error;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            return LoadResult.error;
        } catch (IOException e) {
            e.printStackTrace();
            return LoadResult.error;
        } catch (Exception e) {
            e.printStackTrace();
            return LoadResult.error;
        }


        return LoadResult.finished;


    }

    private void showCategories(List<ComicCategoryModel> categories, boolean isCached) {
        distributeCategories(categories, isCached);
    }

    /**
     * A sid array of length two or more routes its category to a line by the first value (1 to
     * line one, 2 to line two, any other value to line three) and orders it there by the second;
     * null or shorter arrays send the category to the grid in input order. Example: sids {2,5},
     * {2,1}, {7,3} and {4} give line two {2,1} then {2,5}, line three {7,3} and grid {4}.
     */
    private void distributeCategories(List<ComicCategoryModel> catalogs, boolean isCached) {

        if (catalogs == null) {
            return;
        }

        List<ComicCategoryModel> linesCatalogs1 = new ArrayList<ComicCategoryModel>();
        List<ComicCategoryModel> linesCatalogs2 = new ArrayList<ComicCategoryModel>();
        List<ComicCategoryModel> linesCatalogs3 = new ArrayList<ComicCategoryModel>();
        List<ComicCategoryModel> normalCatalogs = new ArrayList<ComicCategoryModel>();

        for (ComicCategoryModel category : catalogs) {
            if (category == null)
                continue;

            int[] sids = category.getSid();
            if (sids == null || sids.length == 1 || sids.length == 0) {
                normalCatalogs.add(category);
                continue;
            }
            if (sids[0] == 1) {
                linesCatalogs1.add(category);
            } else if (sids[0] == 2) {
                linesCatalogs2.add(category);
            }
             else {
                linesCatalogs3.add(category);
            }

        }

        // Reading index 1 cannot go out of range, because only categories with at least two sids
        // reach the line lists; the subtraction sorts them in ascending order.
        Comparator<ComicCategoryModel> comparator = new Comparator<ComicCategoryModel>() {

            @Override
            public int compare(ComicCategoryModel lhs, ComicCategoryModel rhs) {
                return lhs.getSid()[1] - rhs.getSid()[1];
            }
        };

        // row one
        if (linesCatalogs1.isEmpty()) {
            // An empty line hides its recycler; line one also hides line1Title, the only line
            // title held here.
            line1Title.setVisibility(View.GONE);
            line1Recycler.setVisibility(View.GONE);
        } else {
            Collections.sort(linesCatalogs1, comparator);
            // Categories beyond the column count move from the line to the front of the grid
            // list. Each later line prepends again, so the grid begins with line three's
            // overflow, then line two's, then line one's.
            if (linesCatalogs1.size() > line1Columns) {
                normalCatalogs.addAll(0, linesCatalogs1.subList(line1Columns, linesCatalogs1.size()));
                linesCatalogs1.subList(line1Columns, linesCatalogs1.size()).clear();
            }
            line1Title.setVisibility(View.VISIBLE);
            line1Recycler.setVisibility(View.VISIBLE);
            line1Adapter.setCategories(linesCatalogs1);
            line1Adapter.setLoaded(isCached);
        }

        if (linesCatalogs2.isEmpty()) {
            line2Recycler.setVisibility(View.GONE);

        } else {
            Collections.sort(linesCatalogs2, comparator);
            // Line two is capped at line2Columns, while line three reuses line1Columns like line
            // one. With line2Columns 1, five line-two categories keep the first and send the other
            // four to the front of the grid list.
            if (linesCatalogs2.size() > line2Columns) {
                normalCatalogs.addAll(0, linesCatalogs2.subList(line2Columns, linesCatalogs2.size()));
                linesCatalogs2.subList(line2Columns, linesCatalogs2.size()).clear();
            }
            line2Recycler.setVisibility(View.VISIBLE);
            line2Adapter.setCategories(linesCatalogs2);
            line2Adapter.setLoaded(isCached);
        }

        if (linesCatalogs3.isEmpty()) {
            line3Recycler.setVisibility(View.GONE);
        } else {
            Collections.sort(linesCatalogs3, comparator);
            if (linesCatalogs3.size() > line1Columns) {
                normalCatalogs.addAll(0, linesCatalogs3.subList(line1Columns, linesCatalogs3.size()));
                linesCatalogs3.subList(line1Columns, linesCatalogs3.size()).clear();
            }
            line3Recycler.setVisibility(View.VISIBLE);
            line3Adapter.setCategories(linesCatalogs3);
            line3Adapter.setLoaded(isCached);
        }

        // The grid list is set before setCatalogHeight so that the height matches the content;
        // setLoaded then calls notifyDataSetChanged. Each line adapter likewise gets its new list
        // silently and redraws only on its setLoaded call.
        catalogAdapter.setCategories(normalCatalogs);
        setCatalogHeight(normalCatalogs.size());  // update catalog height
        catalogAdapter.setLoaded(isCached);
    }

    /**
     * Fills a ranking card from its category: the cover icon whose ratio is closest to
     * aspectRatio, the name, the count followed by 部, and a click that opens the category labelled
     * with the card's section.
     */
    private void bindTopCard(View rootView, final ComicCategoryModel category, final RankType sectionType, boolean isCached) {

        ComicSimpleDraweeView iconImg = (ComicSimpleDraweeView) rootView.findViewById(R.id.img_item);
        TextView titleText = (TextView) rootView.findViewById(R.id.top_title);
        TextView countText = (TextView) rootView.findViewById(R.id.top_num);

        Uri coverUri = UriUtil.parseUriOrNull(AppUtils.findClosestCatalogIconUrl(aspectRatio, category.getIcons()));
        iconImg.setImageURI(coverUri);

        titleText.setText(category.getName());
        countText.setText(category.getCount() + "部");
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategory(category, sectionType);
            }
        });

    }

    /**
     * Rows are the category count divided by the truncated column count, rounded up: 7 categories
     * over 3 columns give 2 plus 1 for the remainder, so 3 rows. Zero categories give height 0.
     * The height is rows × (catalogItemHeight + 0.5), truncated, and a bottom margin of one row's
     * height is added. The cast requires the grid's parent to use RelativeLayout parameters.
     */
    private void setCatalogHeight(int catalogsSize) {

        int line_num = catalogsSize / (int) columnCount;
        if ((catalogsSize % (int) columnCount) > 0) {
            line_num += 1;
        }

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) catalogsRecycler.getLayoutParams();
        p.height = (int) (line_num * (catalogItemHeight + 0.5));
        p.setMargins(0, 0, 0, (int) (catalogItemHeight + 0.5));


    }

    /**
     * The hot and last-update rows load by list type through requestPage, unlike the ranking rows,
     * which load by category name.
     */
    protected void refreshHot() {
        hotAdapter.requestPage();
    }

    protected void refreshLastUpdate() {
        lastUpdateAdapter.requestPage();
    }

    /**
     * Shows one category line. categories is whatever list setCategories last received, and the
     * view learns of a change only through setLoaded. Item ids are positions, so a stable id
     * belongs to a slot, not to a category.
     */
    public class CategoryLineAdapter extends RecyclerView.Adapter<ComicViewHolder> {

        private List<ComicCategoryModel> categories;
        private float[] cardSizes;
        /**
         * alignment holds the column count given to the constructor; text is right-aligned only
         * when it equals ALIGN_RIGHT, that is, for a one-column line.
         */
        private int alignment;
        private float cardRatio;  // height/width of the cover
        private boolean loaded = false;

        public void setLoaded(boolean lded) {
            loaded = lded;
            notifyDataSetChanged();
        }

        public CategoryLineAdapter(float[] sizes, int columns, float ratio) {
            setHasStableIds(true);
            this.cardSizes = sizes;
            alignment = columns;
            cardRatio = ratio;
        }

        @Override
        public ComicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView;
            // The item layout is chosen by exact float comparison with the fragment's ratio
            // fields, which works because the constructor received those same fields. squareRatio,
            // used by lines one and three, falls through to include_main_page_catalog_2.
            if (cardRatio == padRatio) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.include_main_page_catalog_1_pad, parent, false);
            } else if (cardRatio == phoneRatio) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.include_main_page_catalog_1_phone, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.include_main_page_catalog_2, parent, false);
            }

            final ComicViewHolder holder = new ComicViewHolder(itemView);
            holder.titleText = (TextView) itemView.findViewById(R.id.top_title);
            holder.numText = (TextView) itemView.findViewById(R.id.top_num);
            holder.coverImage = (ComicSimpleDraweeView) itemView.findViewById(R.id.img_item);
            holder.itemRoot = itemView;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clicks are dropped when holder.getAdapterPosition() is negative; otherwise it indexes the
                    // same list the adapter binds from.
                    if (holder.getAdapterPosition() >= 0) {
                        openCategory(categories.get(holder.getAdapterPosition()),
                                RankType.Category);
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ComicViewHolder holder, int position) {

            // Right padding separates neighbouring cards and is reapplied on every bind, since
            // holders are recycled.
            holder.itemRoot.setPadding(0, 0, (int) horizontalPadding, 0);

            ComicCategoryModel category = categories.get(position);

            // A null name shows as empty, and a zero count leaves the count text empty rather than
            // showing 0部.
            String categoryName = category.getName() == null ? "" : category.getName();
            holder.titleText.setText(categoryName);

            String numText = category.getCount() == 0 ? "" : category.getCount() + "部";
            holder.numText.setText(numText);

            // Card and cover sizes are read from the shared array in the order width, height,
            // cover width, cover height, each truncated to an int.
            ViewGroup.LayoutParams p = holder.itemRoot.getLayoutParams();
            p.width = (int) cardSizes[0];
            p.height = (int) cardSizes[1];

            ViewGroup.LayoutParams params = holder.coverImage.getLayoutParams();
            params.width = (int) cardSizes[2];
            params.height = (int) cardSizes[3];

          // set item layout (dimensions and margins)

            GridItemLayout.applyItemLayout(holder.itemRoot, position, getItemCount(), 1, alignment,
                    holder.itemRoot.getLayoutParams(), (int) (cardSizes[0] - horizontalPadding),
                    (int) horizontalPadding);

            // The cover icon is the one closest to this line's ratio, so line two and lines one
            // and three can pick different icons for the same category.
            Uri coverUri = UriUtil.parseUriOrNull(AppUtils.findClosestCatalogIconUrl(cardRatio, category.getIcons()));
            holder.coverImage.setImageURI(coverUri);

            // set title text info
            RelativeLayout.LayoutParams param_title = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
            RelativeLayout.LayoutParams param_num = (RelativeLayout.LayoutParams) holder.numText.getLayoutParams();

            // Margins come from dimension resources. A one-column line puts the title and count at
            // the parent's right with a right margin; any other line puts them at the left with a
            // left margin.
            if (alignment == ALIGN_RIGHT) // right align
            {
                param_title.setMargins(0, (int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), (int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), 0);
                param_title.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param_num.setMargins(0, (int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), (int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), 0);
                param_num.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                param_title.setMargins((int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), (int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), 0, 0);
                param_title.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param_num.setMargins((int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), (int)ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), 0, 0);
                param_num.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

        }

        @Override
        public int getItemCount() {

            // Zero until setCategories has been given a list.
            return categories == null ? 0 : categories.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setCategories(List<ComicCategoryModel> cls) {
            this.categories = cls;
        }
    }

    /**
     * Shared by the line and comic-row adapters, each of which fills only the views its item
     * layout holds; the line adapter leaves infoText and updateCountText null.
     */
    public static class ComicViewHolder extends RecyclerView.ViewHolder {
        public TextView infoText;
        public TextView updateCountText;
        public TextView titleText;
        public TextView numText;
        public ComicSimpleDraweeView coverImage;
        public View itemRoot;
        public ComicViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Sizes a row-style card and its cover from computeLayoutSizes. With requireMargin the card is
     * widened by horizontalPadding (300 becomes 330 in the example); row items pass false and keep
     * itemWidth.
     */
    private void applyCardSize(View card, View cover, boolean requireMargin) {

        ViewGroup.LayoutParams params = card.getLayoutParams();

        if (requireMargin) {
            params.width = (int)(itemWidth + horizontalPadding);
        }
        else {
            params.width = (int)(itemWidth);
        }

        params.height = (int)(itemHeight);

        params = cover.getLayoutParams();
        params.width = (int)imageWidth;
        params.height = (int)imageHeight;
    }

    private void applyDefaultCardSize(View card, View cover) {

        applyCardSize(card, cover, false);
    }

    /**
     * Grid cards use the wide sizes: in the example a 350 px card, 192 + 57 dp tall, around a 192
     * px square cover.
     */
    private void applyWideCardSize(View card, View cover) {

        ViewGroup.LayoutParams params = card.getLayoutParams();
        params.width = (int)wideItemWidth;
        params.height = (int)catalogItemHeight;

        params = cover.getLayoutParams();
        params.width = (int)wideImageWidth;
        params.height = (int)wideImageHeight;
    }


    /**
     * A category that is null, or whose name is empty or the text "null", opens nothing. Otherwise
     * the category result page opens with the name and the section's toString as its label.
     */
    private void openCategory(ComicCategoryModel category, RankType type) {

        if (category == null || TextUtils.isEmpty(category.getName())
                || category.getName().equals("null")) {
            return;
        }

        Bundle args = new Bundle();
        args.putString(CategoryListFragment.ARG_CATEGORY_NAME, category.getName());
        args.putString(CategoryListFragment.ARG_LABEL, type.toString());
        mainActivity.addPage(PageType.COMICCATEGORYRESULT.getCode(), args);
    }

    /**
     * One adapter class serves all four comic rows. section selects the fragment list it reads,
     * its cache key, and the JSON key parseComics extracts. Data comes from loadFromCache at
     * startup, from requestPage for Hot and LastUpdate, and from loadFromUrl for the two ranking
     * rows named by parseRankings.
     */
    public class ComicListAdapter extends RecyclerView.Adapter<ComicViewHolder> {

        private RankType section;
        private boolean loaded = false;

        public void setLoaded(boolean lded) {
            loaded = lded;
            notifyDataSetChanged();
        }

        public ComicListAdapter(RankType type) {
            this.section = type;
            setHasStableIds(true);
        }

        /**
         * With no stored text it reads the raw default_freecomics_firstpage resource and flags it
         * as default, so parseComics takes the last-update key from it whatever this section is.
         * The parse result here is not reported to updateNavState.
         */
        public void loadFromCache() {
            String cachedComics = ComicKongApp.getInstance().getString2(section.name() + cacheKeySuffix, null);
            boolean default_res = false;
            if (TextUtils.isEmpty(cachedComics)) {
                cachedComics = FileUtil.readRawResource(mainActivity,
                        R.raw.default_freecomics_firstpage);
                default_res = true;
            }

            parseComics(cachedComics, default_res, true);
        }

        /**
         * Requests page 1 of the category named topType for this section. A non-empty success
         * while the fragment is not being removed stores the raw text under the section's key,
         * parses it and reports the result; an empty success is ignored and no state is reported.
         */
        public void loadFromUrl(String topType) {

            ComicApi.loadCategoryResult(section, topType, 1, new ComicApi.StringCallback() {

                @Override
                public void onSuccess(String result) {
                    if (!isRemoving()) {
                        if (!TextUtils.isEmpty(result)) {
                            ComicKongApp.getInstance().putString2(section.name() + cacheKeySuffix, result);
                            updateNavState(section, parseComics(result, false, false));
                        }
                    }
                }

                @Override
                public void onError(String errorMsg) {

                    if (hasActivity()) {

                        MainPageFragment pFragment = (MainPageFragment) getParentFragment();
                        if (pFragment != null && !TextUtils.isEmpty(errorMsg)) {
                            pFragment.setSearchKeyword(errorMsg);
                        }

                        updateNavState(section, LoadResult.error);
                    }
                }
            });

        }

        public void requestPage() {

            int type;
            // Only Hot maps to type 2; LastUpdate and every other section send type 1, the same
            // codes the "more" links pass.
            switch (section) {
                case LastUpdate:
                    type = 1;
                    break; // 最近更新
                case Hot:
                    type = 2;
                    break;
                default:
                    type = 1;
                    break;
            }

            // Same success and error handling as loadFromUrl: cache the raw text, then parse and
            // report, skipping empty results or a fragment being removed.
            ComicApi.StringCallback callback = new ComicApi.StringCallback() {

                @Override
                public void onSuccess(String result) {
                    if (!isRemoving()) {
                        if (!TextUtils.isEmpty(result)) {
                            ComicKongApp.getInstance().putString2(section.name() + cacheKeySuffix, result);
                            updateNavState(section, parseComics(result, false, false));
                        }
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    if (hasActivity()) {
                        MainPageFragment pFragment = (MainPageFragment) getParentFragment();
                        if (pFragment != null && !TextUtils.isEmpty(errorMsg)) {
                            pFragment.setSearchKeyword(errorMsg);
                        }
                        updateNavState(section, LoadResult.error);
                    }
                }
            };

            ComicApi.loadDifferentFreeComics(type, 1, callback);

        }

        /**
         * Parses first page data.
         *
         * @param jsonStr   the JSON to parse
         * @param isDefault whether jsonStr is the bundled default resource
         * @param isCached  passed on to the adapter of this section
         * @return result
         */
        private LoadResult parseComics(String jsonStr, boolean isDefault, boolean isCached) {

            // The expected shape is an object whose "index" object holds a "books" array, whose
            // first element maps keys to comic arrays. A missing level, an empty array or a
            // non-object first element returns error and leaves the current list unchanged.
            if (TextUtils.isEmpty(jsonStr)) {
                return LoadResult.error;
            }
            JSONObject jsObj = null;
            try {
                jsObj = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return LoadResult.error;
            }
            List<OnlineComic> comicTmpList = new ArrayList<OnlineComic>();
            JSONObject indexObj;
            JSONArray array;
            JSONArray comicsArray;
            JSONObject obj;

            indexObj = jsObj.optJSONObject("index");
            if (indexObj == null) {
                return LoadResult.error;
            }

            array = indexObj.optJSONArray("books");
            if (array == null || array.length() == 0) {
                return LoadResult.error;
            }

            obj = array.optJSONObject(0);
            if (obj == null) {
                return LoadResult.error;
            }

            comicsArray = null;

            // Default text always uses the last-update key. Otherwise Hot and LastUpdate use fixed
            // keys, and the ranking rows use their category name, so before a ranking list has
            // been parsed those rows find no key and return error.
            if (isDefault) {
                comicsArray = obj.optJSONArray("最近更新");
            } else {
                switch (section) {
                    case Hot:
                        comicsArray = obj.optJSONArray("热门推荐");
                        break;
                    case LastUpdate:
                        comicsArray = obj.optJSONArray("最近更新");
                        break;
                    case Top_week:
                        if (topWeekCategory != null && !StringUtils.isEmptyValue(topWeekCategory.getName()))
                            comicsArray = obj.optJSONArray(topWeekCategory.getName());
                        break;
                    case Top_Month:
                        if (topMonthCategory != null && !StringUtils.isEmptyValue(topMonthCategory.getName()))
                            comicsArray = obj.optJSONArray(topMonthCategory.getName());
                        break;
                    default:
                        return LoadResult.error;
                }
            }
            if (comicsArray == null || comicsArray.length() == 0) {
                return LoadResult.error;
            }

            JSONObject comicObj = null;
            // Null array entries are skipped.
            for (int i = 0; i < comicsArray.length(); i++) {
                comicObj = comicsArray.optJSONObject(i);
                if (comicObj == null) {
                    continue;
                }
                OnlineComic comic = OnlineComic.fromJson(comicObj);
                // Comics rated 18 or above are dropped; if all are filtered out the list becomes
                // empty and finished is still returned.
                if (comic.rating < 18) {
                    comicTmpList.add(comic);
                }
            }

            // The fragment's list is cleared and refilled in place, created only on first use, and
            // setLoaded then notifies the view. The four adapters built in bindViews carry the
            // four named sections, so the throwing default is not reached from them.
            switch (section) {
                case Hot:
                    if (hotComics == null) {
                        hotComics = new ArrayList<OnlineComic>();
                    }
                    hotComics.clear();
                    hotComics.addAll(comicTmpList);
                    hotAdapter.setLoaded(isCached);
                    break;
                case LastUpdate:
                    if (lastUpdateComics == null) {
                        lastUpdateComics = new ArrayList<OnlineComic>();
                    }
                    lastUpdateComics.clear();
                    lastUpdateComics.addAll(comicTmpList);
                    lastUpdateAdapter.setLoaded(isCached);
                    break;
                case Top_week:
                    if (topWeekComics == null) {
                        topWeekComics = new ArrayList<OnlineComic>();
                    }
                    topWeekComics.clear();
                    topWeekComics.addAll(comicTmpList);
                    topWeekAdapter.setLoaded(isCached);
                    break;
                case Top_Month:
                    if (topMonthComics == null) {
                        topMonthComics = new ArrayList<OnlineComic>();
                    }
                    topMonthComics.clear();
                    topMonthComics.addAll(comicTmpList);
                    topMonthAdapter.setLoaded(isCached);

                    break;
                default:
                    throw new IllegalArgumentException("unknown type!");
            }

            return LoadResult.finished;
        }

        /**
         * Returns null for any section outside the four, but getItemCount is 0 for those, so
         * binding never asks for one.
         */
        public Object getItem(int position) {
            Object item = null;
            switch (section) {
                case Hot:
                    item = hotComics.get(position);
                    break;
                case LastUpdate:
                    item = lastUpdateComics.get(position);
                    break;
                case Top_week:
                    item = topWeekComics.get(position);
                    break;
                case Top_Month:
                    item = topMonthComics.get(position);
                    break;
            }
            return item;
        }

        @Override
        public ComicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView;

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_page_comic_grid_first_page, parent, false);

            final ComicViewHolder holder = new ComicViewHolder(itemView);
            holder.infoText = (TextView) itemView.findViewById(R.id.book_info);
            holder.updateCountText = (TextView) itemView.findViewById(R.id.book_update_num);
            holder.titleText = (TextView) itemView.findViewById(R.id.top_title);
            holder.numText = (TextView) itemView.findViewById(R.id.top_num);
            holder.coverImage = (ComicSimpleDraweeView) itemView.findViewById(R.id.img_item);
            holder.itemRoot = itemView;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    OnlineComic comic = null;

                    // A negative adapter position ignores the click. Hot clicks are tracked with
                    // their position before the lookup. A comic whose id is empty or "null" opens
                    // nothing; any other is marked online, stamped with the current time and given
                    // its cover as coverPath before it is passed to the book info page.
                    if (holder.getAdapterPosition() >= 0) {
                        switch (section) {
                            case Hot:
                                AnalyticsEvents.trackHotTypeClick(holder.getAdapterPosition(), true);
                                comic = hotComics.get(holder.getAdapterPosition());
                                break;
                            case LastUpdate:
                                comic = lastUpdateComics.get(holder.getAdapterPosition());
                                break;
                            case Top_week:
                                comic = topWeekComics.get(holder.getAdapterPosition());
                                break;
                            case Top_Month:
                                comic = topMonthComics.get(holder.getAdapterPosition());
                                break;
                        }
                        if (comic == null || TextUtils.isEmpty(comic.comicId)
                                || comic.comicId.equals("null")) {
                            return;
                        }
                        Bundle args = new Bundle();
                        comic.sourceType = SourceType.ONLINE;
                        comic.timestamp = AppUtils.getCurrentTime();
                        comic.coverPath = comic.cover;
                        args.putSerializable("onlineComic", comic);
                        mainActivity.addPage(PageType.NETBOOKINFO.getCode(), args);
                    }

                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ComicViewHolder holder, int position) {
            // The item layout is shared with other screens, so each bind hides the update count,
            // title and count views and shows the name in infoText, left empty for null or "null".
            holder.updateCountText.setVisibility(View.GONE);

            holder.itemRoot.setPadding(0, 0, (int) horizontalPadding, 0);

            holder.infoText.setText("");
            OnlineComic comic = (OnlineComic) getItem(position);

            holder.titleText.setVisibility(View.GONE);
            holder.numText.setVisibility(View.GONE);

            holder.infoText.setText(comic.name == null || comic.name
                    .equals("null") ? "" : comic.name);
            Uri coverUri = UriUtil.parseUriOrNull(comic.cover);
            holder.coverImage.setImageURI(coverUri);

            // The size is set first; then GridItemLayout.applyItemLayout receives the column count
            // plus one, truncated, e.g. 3.5 gives 4.
            applyDefaultCardSize(holder.itemRoot, holder.coverImage);

            GridItemLayout.applyItemLayout(holder.itemRoot, position, getItemCount(), 1, (int)(columnCount+1),
                    holder.itemRoot.getLayoutParams(), (int)(itemWidth - horizontalPadding),(int)horizontalPadding);

        }

        /**
         * Zero when the section's list is null or empty.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            switch (section) {
                case Hot:
                    if (hotComics != null && hotComics.size() != 0)
                        count = hotComics.size();
                    break;
                case LastUpdate:
                    if (lastUpdateComics != null && lastUpdateComics.size() != 0)
                        count = lastUpdateComics.size();
                    break;
                case Top_week:
                    if (topWeekComics != null && topWeekComics.size() != 0)
                        count = topWeekComics.size();
                    break;
                case Top_Month:
                    if (topMonthComics != null && topMonthComics.size() != 0)
                        count = topMonthComics.size();
                    break;
                default:
                    count = 0;

            }
            return count;
        }

        /**
         * Ids are positions, matching the other two adapters.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Shows the grid categories left over by distributeCategories; a click opens the category with
     * RankType.Category and is ignored at a negative position.
     */
    public class CatalogGridAdapter extends RecyclerView.Adapter<CatalogGridHolder> {
        private List<ComicCategoryModel> categories;
        private boolean loaded = false;

        public void setLoaded(boolean lded) {
            loaded = lded;
            notifyDataSetChanged();
        }

        public CatalogGridAdapter() {
            setHasStableIds(true);
        }

        @Override
        public CatalogGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView;

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_page_catalog_grid, parent, false);

            final CatalogGridHolder holder = new CatalogGridHolder(itemView);
            holder.infoText = (TextView) itemView.findViewById(R.id.book_info);
            holder.updateCountText = (TextView) itemView.findViewById(R.id.book_update_num);
            holder.coverImage = (ComicSimpleDraweeView) itemView.findViewById(R.id.img_item);
            holder.itemRoot = itemView;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (holder.getAdapterPosition() >= 0) {
                        openCategory(categories.get(holder.getAdapterPosition()),
                                RankType.Category);
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(CatalogGridHolder holder, int position) {

            ComicCategoryModel category = categories.get(position);

            String categoryName = category.getName() == null ? "" : category.getName();
            holder.infoText.setText(categoryName);

            // A zero count leaves the count empty, as in the category lines.
            String updateCount = category.getCount() == 0 ? "" : category.getCount() + "部";
            holder.updateCountText.setText(updateCount);

            // Grid covers take the icon closest to ratio 1.0, matching the square cover that
            // applyWideCardSize sets.
            Uri coverUri = UriUtil.parseUriOrNull(AppUtils.findClosestCatalogIconUrl(1.0f, category.getIcons()));
            holder.coverImage.setImageURI(coverUri);

            applyWideCardSize(holder.itemRoot, holder.coverImage);

        }

        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        public void setCategories(List<ComicCategoryModel> cls) {
            this.categories = cls;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }


    /**
     * Holds only the views of item_page_catalog_grid that the grid adapter fills.
     */
    public static class CatalogGridHolder extends RecyclerView.ViewHolder {
        public TextView infoText;
        public TextView updateCountText;
        public ComicSimpleDraweeView coverImage;
        public View itemRoot;

        public CatalogGridHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Packs the same seven entries as onSaveInstanceState under the same keys; onCreateView reads
     * them back when the saved state has no lists. Fields that were never loaded are stored as
     * null.
     */
    @Override
    public Bundle buildArguments() {
        Bundle args = new Bundle();

        args.putSerializable("hots", (ArrayList<OnlineComic>)(hotComics));
        args.putSerializable("topweeks", (ArrayList<OnlineComic>)(topWeekComics));
        args.putSerializable("topmonths", (ArrayList<OnlineComic>)(topMonthComics));
        args.putSerializable("lastupdates", (ArrayList<OnlineComic>)(lastUpdateComics));
        args.putSerializable("catalogs", (ArrayList<ComicCategoryModel>)(categories));
        args.putSerializable("topWeek_comicCategory", topWeekCategory);
        args.putSerializable("topMonth_comicCategory", topMonthCategory);

        return args;
    }



    /**
     * Saves the parsed lists and both ranking categories so that onCreateView can rebind without
     * loading again; these keys must stay in step with the ones it reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("hots", (ArrayList<OnlineComic>)(hotComics));
        outState.putSerializable("topweeks", (ArrayList<OnlineComic>)(topWeekComics));
        outState.putSerializable("topmonths", (ArrayList<OnlineComic>)(topMonthComics));
        outState.putSerializable("lastupdates", (ArrayList<OnlineComic>)(lastUpdateComics));
        outState.putSerializable("catalogs", (ArrayList<ComicCategoryModel>)(categories));
        outState.putSerializable("topWeek_comicCategory", topWeekCategory);
        outState.putSerializable("topMonth_comicCategory", topMonthCategory);

    }

}
