/*
 * Builds an animation page of stacked sections. The sections are a row of seven weekday buttons,
 * horizontal rows for coming, hot, weekly-top, monthly-top and last-update items, two billboard
 * tiles, and a category area made of two fixed lines above a vertical grid. onCreateView computes
 * every size first and then inflates the views. A fresh start fills each row from cached or
 * generated placeholder JSON; a restore reads the lists back from saved state or arguments.
 * loadNavigations starts the network requests, and each success callback stores the raw JSON under
 * its type name plus a suffix and parses it into the fragment's shared list fields, which the
 * adapters read for counts and binding. Category JSON is split by distributeCatalogs, which sorts
 * and caps the two lines and moves the overflow into the grid.
 */
package net.nornevo.reader.main.navigations;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.AnimationListResult;
import net.nornevo.reader.api.result.AnimationObject;
import net.nornevo.reader.api.result.AnimationOpusrank;
import net.nornevo.reader.api.result.AnimationOpusrankBillboardResult;
import net.nornevo.reader.api.result.AnimationWeeklyResult;
import net.nornevo.reader.api.result.CategoryListResult;
import net.nornevo.reader.api.result.ComingAnimationsWeeklyResult;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.RefreshableListFragment;
import net.nornevo.reader.main.more.AnimationListFragment;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.Category;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AnalyticsEvents;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.TimeUtils;

public class AnimationNavigationFragment extends RefreshableListFragment {

	/**
	 * Joined with cacheKeySuffix to form the store key under which category JSON is saved and read
	 * back.
	 */
	public static final String CATALOG_KEY = "catalog";
	public static final String TYPE_KEY = "type";

	public static final int STYLE_DEFAULT = 1;
	/**
	 * Span count for every horizontal row; a GridLayoutManager with one span and HORIZONTAL
	 * orientation lays its items in a single scrolling row.
	 */
	public static final int BASE_COLUMN_COUNT = 1;
	public static final int DOUBLE_COLUMN_COUNT = 2;

	private AnimationGridAdapter topMonthAdapter;
	private LinearLayoutManager topMonthLayoutManager;
	private RecyclerView lastUpdateRecycler;
	private AnimationGridAdapter lastUpdateAdapter;
	private LinearLayoutManager lastUpdateLayoutManager;
	private RecyclerView catalogRecycler;
	private CatalogGridAdapter catalogAdapter;
	private LinearLayoutManager catalogLayoutManager;
	private float lineRatio;
	private RecyclerView line1Recycler;
	private CatalogLineAdapter line1Adapter;
	private LinearLayoutManager line1LayoutManager;
	private RecyclerView line2Recycler;
	private CatalogLineAdapter line2Adapter;
	private LinearLayoutManager line2LayoutManager;
	private TextView moreHotView;
	private TextView moreLastUpdateView;
	private View top1View;
	private View top2View;
	/**
	 * Fractional number of tiles visible across a horizontal row, such as 3.5, so half a tile
	 * shows at the edge; its integer part is the span count of the category grid.
	 */
	private float columnCount;
	/**
	 * line2Columns is always one more than line1Columns; both cap how many sorted categories stay
	 * on their line before the rest move to the grid.
	 */
	private int line1Columns;
	private int line2Columns;
	private float itemWidth;
	private float itemHeight;
	private float catalogItemWidth;
	private float catalogItemHeight;
	private float imageWidth;
	private float imageHeight;
	private float catalogImageWidth;
	private float catalogImageHeight;
	private float density;
	private float horizonPadding;
	/**
	 * Index of today's weekday button; the server value 7 is stored as 0. It indexes dayLayouts
	 * and is the key looked up in newsByDay.
	 */
	private int selectedDay;
	/**
	 * Weekly schedule keyed by day index; comingList is whichever entry matches selectedDay.
	 */
	private HashMap<Integer, List<ComingAnimationsWeeklyResult>> newsByDay;
	private AnimationOpusrankBillboardResult topWeekBillboard;
	private AnimationOpusrankBillboardResult topMonthBillboard;
	private android.support.v7.widget.RecyclerView newRecycler;
	private AnimationGridAdapter newAdapter;
	private android.support.v7.widget.LinearLayoutManager newLayoutManager;
	/**
	 * Appended to a RankType name or CATALOG_KEY to form each cache key, so every row keeps its
	 * own cached JSON.
	 */
	protected final String cacheKeySuffix = "_animationFIRSTPAGE";
	/**
	 * Filled by initViews in icon order, so list index, day index and newsByDay key all line up.
	 */
	private final List<LinearLayout> dayLayouts = new ArrayList<LinearLayout>(7);
	/**
	 * onCreateView clears firstLoad this many milliseconds plus 166 after the view is created.
	 */
	private final int animationDelay = 500;
	/**
	 * Holds the selected day's schedule after a real parse, or a flat list of empty entries when
	 * the placeholder path runs.
	 */
	private List<ComingAnimationsWeeklyResult> comingList = null;
	private RecyclerView hotRecycler;
	private AnimationGridAdapter hotAdapter;
	private LinearLayoutManager hotLayoutManager;
	private List<Animation> hotList = null;
	private android.support.v7.widget.RecyclerView topWeekRecycler;
	private AnimationGridAdapter topWeekAdapter;
	private android.support.v7.widget.LinearLayoutManager topWeekLayoutManager;
	private List<AnimationOpusrank> topWeekList = null;
	private android.support.v7.widget.RecyclerView topMonthRecycler;
	private List<AnimationOpusrank> topMonthList = null;
	private List<Animation> lastUpdateList = null;
	private List<Category> catalogList = null;
	/**
	 * Line-1 image ratio when line1Columns is 1.
	 */
	private float phoneRatio = 0.35521236f;
	/**
	 * Line-1 image ratio when line1Columns is more than 1.
	 */
	private float padRatio = 0.33200532f;
	private float line2Ratio = 0.502008f;
	/**
	 * Height over width for row covers, so a cover 300 wide is 400 tall; billboard images are also
	 * chosen closest to this ratio.
	 */
	private float imageRatio = 4f / 3f;
	/**
	 * Index 0 is item width, 1 item height, 2 image width and 3 image height. CatalogLineAdapter
	 * keeps a reference to the array, so it must be filled before binding.
	 */
	private float[] line1Sizes = new float[4];
	private float[] line2Sizes = new float[4];
	private boolean firstLoad = true;

	public AnimationNavigationFragment() {}

	/**
	 * Sizes and views are set up first so that every later step can bind. Without saved state,
	 * cached content is shown straight away; otherwise all eight values are read back and each
	 * adapter is refreshed.
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		// Must be set before initViews, because computeLayoutSizes adds fixed dp offsets
		// multiplied by density.
		density = getResources().getDisplayMetrics().density;
		View view = inflater.inflate(R.layout.fragment_main_page_animation_navigation, container, false);
		initViews(view);
		if (savedInstanceState == null) {
			// Parses cached or placeholder JSON synchronously, so rows show content before any
			// network result arrives.
			reloadFromCache();
			if (!mainActivity.handleGoogleFree((MainPageFragment) getParentFragment()))
				resetNavStates();
		} else {
			// Saved state is tried first. Only hotList is tested, so if it is missing all eight
			// values are taken from the arguments bundle, with the same keys that buildArguments
			// writes.
			Bundle arguments = getArguments();
			hotList = (ArrayList<Animation>) savedInstanceState.getSerializable("hots");
			topWeekList = (ArrayList<AnimationOpusrank>) savedInstanceState.getSerializable("topweeks");
			topMonthList = (ArrayList<AnimationOpusrank>) savedInstanceState.getSerializable("topmonths");
			lastUpdateList = (ArrayList<Animation>) savedInstanceState.getSerializable("lastupdates");
			catalogList = (ArrayList<Category>) savedInstanceState.getSerializable("catalogs");
			topWeekBillboard = (AnimationOpusrankBillboardResult) savedInstanceState.getSerializable("topWeek_animationCategory");
			topMonthBillboard = (AnimationOpusrankBillboardResult) savedInstanceState.getSerializable("topMonth_animationCategory");
			newsByDay = (HashMap<Integer, List<ComingAnimationsWeeklyResult>>) savedInstanceState.getSerializable("news");
			if (hotList == null) {
				hotList = (ArrayList<Animation>) arguments.getSerializable("hots");
				topWeekList = (ArrayList<AnimationOpusrank>) arguments.getSerializable("topweeks");
				topMonthList = (ArrayList<AnimationOpusrank>) arguments.getSerializable("topmonths");
				lastUpdateList = (ArrayList<Animation>) arguments.getSerializable("lastupdates");
				catalogList = (ArrayList<Category>) arguments.getSerializable("catalogs");
				topWeekBillboard = (AnimationOpusrankBillboardResult) arguments.getSerializable("topWeek_animationCategory");
				topMonthBillboard = (AnimationOpusrankBillboardResult) arguments.getSerializable("topMonth_animationCategory");
				newsByDay = (HashMap<Integer, List<ComingAnimationsWeeklyResult>>) arguments.getSerializable("news");
			}
			// comingList is not saved itself, so it is derived again from the restored schedule
			// for the current day.
			if (newsByDay != null) {
				comingList = newsByDay.get(selectedDay);
			}
			// Needs dayLayouts filled by initViews; with a non-empty schedule it reads seven
			// entries.
			updateDayCounts();
			// refresh(true) only notifies the adapters; the data is already in the fields the
			// adapters read.
			newAdapter.refresh(true);
			hotAdapter.refresh(true);
			topWeekAdapter.refresh(true);
			topMonthAdapter.refresh(true);
			lastUpdateAdapter.refresh(true);
			// Reruns the whole category split, so lines, grid and grid height match the restored
			// list.
			showCatalogs(catalogList, true);
			// Billboards can be null if they were never loaded before saving, and bindTopItem
			// dereferences its billboard.
			if (topWeekBillboard != null) {
				bindTopItem(top1View, topWeekBillboard, RankType.Top_week, true);
			}
			if (topMonthBillboard != null) {
				bindTopItem(top2View, topMonthBillboard, RankType.Top_Month, true);
			}
		}
		// Runs on the looper of the thread that creates the Handler; with animationDelay 500 the
		// flag turns false after 666 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				firstLoad = false;
			}
		}, animationDelay + 166);
		return view;
	}

	/**
	 * computeLayoutSizes must run first, because the layout managers and adapters built here take
	 * columnCount and the line sizes. Each row then gets a manager and its adapter, and the
	 * weekday buttons are inflated last.
	 */
	private void initViews(View view) {
		computeLayoutSizes();

		newRecycler = (android.support.v7.widget.RecyclerView) view.findViewById(R.id.animations_new);
		newRecycler.setTag("animations_new");

		// One span and HORIZONTAL orientation give a single row that scrolls sideways.
		newLayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, BASE_COLUMN_COUNT);
		newLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		newRecycler.setLayoutManager(newLayoutManager);

		// Each AnimationGridAdapter reads the fragment list chosen by its RankType, so the five
		// rows share no data.
		newAdapter = new AnimationGridAdapter(RankType.Coming);
		newRecycler.setAdapter(newAdapter);

		hotRecycler = (RecyclerView) view.findViewById(R.id.animations_hot);
		hotRecycler.setTag("animations_hot");

		hotLayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, BASE_COLUMN_COUNT);
		hotLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		hotRecycler.setLayoutManager(hotLayoutManager);

		hotAdapter = new AnimationGridAdapter(RankType.Hot);
		hotRecycler.setAdapter(hotAdapter);

		topWeekRecycler = (RecyclerView) view.findViewById(R.id.animations_top_week);
		topWeekRecycler.setTag("animations_top_week");

		topWeekLayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, BASE_COLUMN_COUNT);
		topWeekLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		topWeekRecycler.setLayoutManager(topWeekLayoutManager);

		topWeekAdapter = new AnimationGridAdapter(RankType.Top_week);
		topWeekRecycler.setAdapter(topWeekAdapter);

		topMonthRecycler = (RecyclerView) view.findViewById(R.id.animations_top_month);
		topMonthRecycler.setTag("animations_top_month");

		topMonthLayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, BASE_COLUMN_COUNT);
		topMonthLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		topMonthRecycler.setLayoutManager(topMonthLayoutManager);

		topMonthAdapter = new AnimationGridAdapter(RankType.Top_Month);
		topMonthRecycler.setAdapter(topMonthAdapter);

		lastUpdateRecycler = (RecyclerView) view.findViewById(R.id.animations_last_update);
		lastUpdateRecycler.setTag("animations_last_update");

		lastUpdateLayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, BASE_COLUMN_COUNT);
		lastUpdateLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		lastUpdateRecycler.setLayoutManager(lastUpdateLayoutManager);

		lastUpdateAdapter = new AnimationGridAdapter(RankType.LastUpdate);
		lastUpdateRecycler.setAdapter(lastUpdateAdapter);

		catalogRecycler = (RecyclerView) view.findViewById(R.id.animations_catalogs);
		catalogRecycler.setTag("animations_catalogs");
		// The grid does not scroll itself; layoutCatalogHeight sets its height to fit all rows.
		ViewCompat.setNestedScrollingEnabled(catalogRecycler, false);

		// The cast truncates, so a columnCount of 3.5 gives a grid three columns wide.
		catalogLayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, (int) columnCount);
		catalogLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		catalogRecycler.setLayoutManager(catalogLayoutManager);

		catalogAdapter = new CatalogGridAdapter();
		catalogRecycler.setAdapter(catalogAdapter);

		line1Recycler = (android.support.v7.widget.RecyclerView) view.findViewById(R.id.animations_line_1);
		line1Recycler.setTag("animations_line_1");

		line1LayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, BASE_COLUMN_COUNT);
		line1LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		line1Recycler.setLayoutManager(line1LayoutManager);

		// The adapter keeps this array reference; computeLayoutSizes has already filled it above.
		line1Adapter = new CatalogLineAdapter(line1Sizes, line1Columns, lineRatio);
		line1Recycler.setAdapter(line1Adapter);

		line2Recycler = (android.support.v7.widget.RecyclerView) view.findViewById(R.id.animations_line_2);
		line2Recycler.setTag("animations_line_2");

		line2LayoutManager = new android.support.v7.widget.GridLayoutManager(mainActivity, BASE_COLUMN_COUNT);
		line2LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		line2Recycler.setLayoutManager(line2LayoutManager);

		line2Adapter = new CatalogLineAdapter(line2Sizes, line2Columns, line2Ratio);
		line2Recycler.setAdapter(line2Adapter);

		top1View = view.findViewById(R.id.top_1);
		top2View = view.findViewById(R.id.top_2);
		moreHotView = (TextView) view.findViewById(R.id.more_hot);
		moreLastUpdateView = (TextView) view.findViewById(R.id.more_last_update);

		moreHotView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The list page receives the RankType name as its label, so the label string must
				// match a RankType constant.
				bundle.putString(AnimationListFragment.KEY_LABEL, RankType.Hot.toString());
				mainActivity.addPage(PageType.ANIMATIONLIST.getCode(), bundle);
			}
		});

		moreLastUpdateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(AnimationListFragment.KEY_LABEL, RankType.LastUpdate.toString());
				mainActivity.addPage(PageType.ANIMATIONLIST.getCode(), bundle);
			}
		});

		// Needs every recycler and both billboard views found above, since it writes their layout
		// params.
		applyItemHeights();

		// 新番推荐
		LinearLayout commendContainer = (LinearLayout) view.findViewById(R.id.main_page_new_commend);
		LayoutInflater inflater = LayoutInflater.from(ComicKongApp.getInstance());

		// After this mapping day indices run 0 to 6; a server value of 7 becomes 0 and any other
		// value is kept.
		selectedDay = TimeUtils.getServerTime().getDayOfWeek();
		if (selectedDay == 7) selectedDay = 0;
		// The number of icon ids decides how many day buttons are created; updateDayCounts later
		// assumes at least seven.
		int[] commedDateRes = AppUtils.getWeekIconIds(getActivity());

		dayLayouts.clear();
		for (int i = 0; i < commedDateRes.length; i++) {

			// Final copy of the loop index so each click listener keeps its own day.
			final int dayIndex = i;
			LinearLayout dayLayout = (LinearLayout) inflater.inflate(R.layout.main_page_new_commend_item, commendContainer, false);
			dayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Nothing opens until a schedule with at least one day has loaded. The whole
					// map is passed along with the tapped day's index.
					if (newsByDay != null && !newsByDay.isEmpty()) {
						Bundle bundle = new Bundle();
						bundle.putInt("selday", dayIndex);
						bundle.putSerializable("weekanimations", newsByDay);
						mainActivity.addPage(PageType.WEEKANIMATION.getCode(), bundle);
					}
				}
			});

			// Inflating with the container as parent (but not attached) gives LinearLayout params;
			// weight 1 splits the width equally and -1 is MATCH_PARENT.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dayLayout.getLayoutParams();
			params.weight = 1;
			params.height = -1;
			commendContainer.addView(dayLayout);

			dayLayouts.add(dayLayout);

			TextView commend_date = (TextView) dayLayout.findViewById(R.id.commend_date);
			// Only today's button gets the highlight background and the themed text color on both
			// its labels.
			if (i == selectedDay) {
				dayLayout.setBackgroundColor(NightModeUtils.getThemeColor(
					mainActivity.getTheme(),
					R.attr.commend_date_bg_color));

				TextView commend_num = (TextView) dayLayout.findViewById(R.id.commend_num);
				int weekTextColor = NightModeUtils.getThemeColor(
					mainActivity.getTheme(), R.attr.commend_date_color);

				commend_date.setTextColor(weekTextColor);
				commend_num.setTextColor(weekTextColor);
			}

			commend_date.setText(getResources().getString(commedDateRes[i]));
		}
	}

	/**
	 * Writes the count badge on each day button. For the selected day it also hides the coming row
	 * when fewer than five entries exist: 4 hides it and 5 shows it. With no schedule all badges
	 * are cleared and the row's visibility is left unchanged.
	 */
	private void updateDayCounts() {
		if (newsByDay == null || newsByDay.size() == 0) {
			for (View dayLayout : dayLayouts) {
				setDayCount(dayLayout, 0);
			}
		} else {
			// Reads dayLayouts.get(0) to get(6), so seven buttons must exist; a day missing from
			// the map counts as 0.
			for (int day = 0; day < 7; day++) {
				LinearLayout layout = dayLayouts.get(day);
				List<ComingAnimationsWeeklyResult> animations = newsByDay.get(day);
				int animationCount = animations == null ? 0 : animations.size();
				setDayCount(layout, animationCount);

				if (selectedDay == day) {
					if (animationCount < 5) {
						newRecycler.setVisibility(View.GONE);
					} else {
						newRecycler.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * A null layout is skipped. A count of 0 hides the badge, and 12 shows "12部".
	 */
	private void setDayCount(View layout, int animationCount) {
		if (layout != null) {
			TextView commend_num = (TextView) layout.findViewById(R.id.commend_num);
			if (animationCount == 0) {
				commend_num.setVisibility(View.GONE);
			} else {
				commend_num.setVisibility(View.VISIBLE);
				commend_num.setText(animationCount + "部");
			}
		}
	}

	/**
	 * Fills every size field used for binding. columnCount is pageNum plus a half, so a half tile
	 * peeks at the edge. For example, with a screen width of 1080, padding 30 and pageNum 2, the
	 * available width is 1050 and columnCount is 2.5. That makes itemWidth 420, while
	 * catalogItemWidth is 1050 / 2 = 525.
	 */
	private void computeLayoutSizes() {
		float minWidth = getResources().getDimension(R.dimen.item_main_grid_img_width);
		horizonPadding = getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding);

		columnCount = MainPageFragment.pageNum + 0.5f;
		itemWidth = (AppConstants.screenWidth - horizonPadding) / columnCount;
		catalogItemWidth = (AppConstants.screenWidth - horizonPadding) / (columnCount - 0.5f);

		// If the half-column layout makes items narrower than minWidth, the count falls back to a
		// whole number of columns plus a half. For example, with minWidth 320: floor(1050 / 320) =
		// 3, columnCount 3.5, itemWidth becomes 300 and catalogItemWidth becomes 1050 / 3 = 350.
		if (itemWidth < minWidth) {
			columnCount = (float) (Math.floor((AppConstants.screenWidth - horizonPadding) / minWidth) + 0.5);
			itemWidth = (AppConstants.screenWidth - horizonPadding) / (columnCount);
			catalogItemWidth = (AppConstants.screenWidth - horizonPadding) / (columnCount - 0.5f);
		}

		// Continuing the example with density 3: the image is 420 - 30 = 390 wide and 390 × 4/3 =
		// 520 tall, and the item is 520 + 141 = 661 tall.
		imageWidth = itemWidth - horizonPadding;
		// Catalog image: (525 - 30) × 3/5 = 297, square; the item height is 297 + 57 × 3 = 468.
		catalogImageWidth = catalogItemWidth - horizonPadding;
		catalogImageWidth = catalogImageWidth * 3 / 5;

		imageHeight = imageWidth * imageRatio;
		catalogImageHeight = catalogImageWidth;

		itemHeight = imageHeight + 47 * density;
		catalogItemHeight = catalogImageHeight + 57 * density;

		line1Columns = MainPageFragment.lineNum;
		line2Columns = MainPageFragment.lineNum + 1;

		if (line1Columns == 1) {
			lineRatio = phoneRatio;
		} else {
			lineRatio = padRatio;
		}

		line1Sizes[0] = (AppConstants.screenWidth - horizonPadding) / line1Columns;//item_width
		line1Sizes[2] = line1Sizes[0] - horizonPadding;//imag_width
		// Item height equals image height, so each line tile is exactly as tall as its image.
		line1Sizes[3] = line1Sizes[1] = line1Sizes[2] * lineRatio;//imag_height&item_height
		line2Sizes[0] = (AppConstants.screenWidth - horizonPadding) / line2Columns;
		line2Sizes[2] = line2Sizes[0] - horizonPadding;
		// For the line-2 example: the image is 525 - 30 = 495 wide and about 248 tall.
		line2Sizes[3] = line2Sizes[1] = line2Sizes[2] * line2Ratio;
	}

	/**
	 * The five horizontal rows are one tile high, so each recycler height is the item height
	 * rounded to the nearest pixel: 661.4 gives 661 and 661.6 gives 662. The line heights are
	 * truncated instead.
	 */
	private void applyItemHeights() {
		int cHeight = (int) (itemHeight * 1.0 + 0.5);

		newRecycler.getLayoutParams().height = cHeight;
		hotRecycler.getLayoutParams().height = cHeight;
		topWeekRecycler.getLayoutParams().height = cHeight;
		topMonthRecycler.getLayoutParams().height = cHeight;
		lastUpdateRecycler.getLayoutParams().height = cHeight;

		applyItemSize(top1View, top1View.findViewById(R.id.img_item));
		applyItemSize(top2View, top2View.findViewById(R.id.img_item));

		line1Recycler.getLayoutParams().height = (int) line1Sizes[1];
		line2Recycler.getLayoutParams().height = (int) line2Sizes[1];
	}

	/**
	 * Sizes a row tile and its cover from the shared fields; the float values are truncated to
	 * int.
	 */
	private void applyItemSize(View item, View imgItem) {
		ViewGroup.LayoutParams itemLayoutParams = item.getLayoutParams();
		itemLayoutParams.width = (int) itemWidth;
		itemLayoutParams.height = (int) itemHeight;

		ViewGroup.LayoutParams imgItemLayoutParams = imgItem.getLayoutParams();
		imgItemLayoutParams.width = (int) imageWidth;
		imgItemLayoutParams.height = (int) imageHeight;
	}

	/**
	 * Starts six independent requests. Their callbacks can arrive in any order, and each one
	 * updates only its own section and its own state through updateNavState.
	 */
	@Override
	public synchronized void loadNavigations() {
		fetchCategories();
		newAdapter.fetchFirstPage();
		hotAdapter.fetchFirstPage();
		topWeekAdapter.fetchFirstPage();
		topMonthAdapter.fetchFirstPage();
		lastUpdateAdapter.fetchFirstPage();
	}

	/**
	 * Parses cached JSON for the categories and each row, or generated placeholders for rows with
	 * no cache, and marks the results as from cache.
	 */
	public synchronized void reloadFromCache() {
		loadCachedCategories();
		newAdapter.fillPlaceholder();
		hotAdapter.fillPlaceholder();
		topWeekAdapter.fillPlaceholder();
		topMonthAdapter.fillPlaceholder();
		lastUpdateAdapter.fillPlaceholder();
	}

	protected void fetchCategories() {
		// On success the raw response is stored before it is parsed, so the next cache load sees
		// it even if parsing fails here.
		ComicApi.loadUrlCached(ComicApi.getAnimationCategoryUrl(), new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String jsonString) {
				// Callbacks can arrive after the fragment is detached; nothing is stored or shown
				// then.
				if (isAdded()) {
					ComicKongApp.getInstance().putString2(CATALOG_KEY + cacheKeySuffix, jsonString);
					updateNavState(RankType.Category, parseCategories(jsonString, false));
				}
			}

			@Override
			public void onError(String jsonString) {
				if (hasActivity()) {
					MainPageFragment parentFragment = ((MainPageFragment) getParentFragment());
					// A non-empty error body is handed to the parent's setSearchKeyword before the
					// error state is reported.
					if (parentFragment != null && !TextUtils.isEmpty(jsonString)) {
						parentFragment.setSearchKeyword(jsonString);
					}
					updateNavState(RankType.Category, LoadResult.error);
				}
			}
		}, "ComicCategory url", true);
	}

	/**
	 * A missing key yields null, which parseCategories reports as an error; the result is ignored
	 * here, so nothing is drawn.
	 */
	private void loadCachedCategories() {
		String jsonString = ComicKongApp.getInstance().getString2(CATALOG_KEY + cacheKeySuffix, null);
		parseCategories(jsonString, true);
	}

	/**
	 * Empty input returns error without touching catalogList. Otherwise catalogList is replaced
	 * before showCatalogs runs, so an exception thrown while laying out still leaves the new list
	 * in place. Every exception, not only parse errors, is reported as error.
	 */
	private LoadResult parseCategories(String jsonString, boolean fromCache) {
		LoadResult newState;

		if (TextUtils.isEmpty(jsonString)) {
			newState = LoadResult.error;
		} else {
			ObjectMapper objectMapper = ComicKongApp.getInstance().getObjectMapper();
			try {
				catalogList = objectMapper.readValue(jsonString, CategoryListResult.class).getResults();
				showCatalogs(catalogList, fromCache);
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
			newState = LoadResult.finished;
		}

		return newState;
	}

	private void showCatalogs(List<Category> categories, boolean fromCache) {
		distributeCatalogs(categories, fromCache);
	}

	/**
	 * A null list leaves the current lines and grid as they are. A line with no categories is
	 * hidden, but its adapter keeps its old data.
	 */
	private void distributeCatalogs(List<Category> categories, boolean fromCache) {
		if (categories != null) {
			List<Category> catalog1 = new ArrayList<Category>();
			List<Category> catalog2 = new ArrayList<Category>();
			List<Category> catalog3 = new ArrayList<Category>();

			// sid[0] == 1 goes to line 1, other sids of two or more parts to line 2, the rest to the grid
			for (Category category : categories) {
				if (category != null) {
					int[] scids = category.getSid();
					if (scids != null && scids.length != 0 && scids.length != 1) {
						if (scids[0] == 1) {
							catalog1.add(category);
						} else {
							catalog2.add(category);
						}
					} else {
						catalog3.add(category);
					}
				}
			}

			// Reads sid[1], which is safe only because both lines hold categories whose sid has at
			// least two elements. Sorting is ascending by that value.
			Comparator<? super Category> comparator = new Comparator<Category>() {
				@Override
				public int compare(Category o1, Category o2) {
					return o1.getSid()[1] - o2.getSid()[1];
				}
			};

			if (catalog1.isEmpty()) {
				line1Recycler.setVisibility(View.GONE);
			} else {
				Collections.sort(catalog1, comparator);
				// Overflow goes to the front of the grid list. With line1Columns 1 and four line-1
				// categories sorted as A, B, C, D, A stays on the line, and B, C, D are placed
				// first in the grid ahead of the categories without a sid.
				if (catalog1.size() > line1Columns) {
					catalog3.addAll(0, catalog1.subList(line1Columns, catalog1.size()));
					// Clearing the subList view removes those entries from catalog1 itself.
					catalog1.subList(line1Columns, catalog1.size()).clear();
				}
				line1Recycler.setVisibility(View.VISIBLE);
				line1Adapter.setCategories(catalog1);
				line1Adapter.refresh(fromCache);
			}
			if (catalog2.isEmpty()) {
				line2Recycler.setVisibility(View.GONE);
			} else {
				Collections.sort(catalog2, comparator);
				if (catalog2.size() > line2Columns) {
					// Inserted at index 0 after the line-1 overflow, so line-2 overflow comes
					// first in the grid, then line-1 overflow, then the rest.
					catalog3.addAll(0, catalog2.subList(line2Columns, catalog2.size()));
					catalog2.subList(line2Columns, catalog2.size()).clear();
				}
				line2Recycler.setVisibility(View.VISIBLE);
				line2Adapter.setCategories(catalog2);
				line2Adapter.refresh(fromCache);
			}

			catalogAdapter.setCategories(catalog3);
			// The height is set before the grid refresh, because the grid does not scroll and must
			// hold every row.
			layoutCatalogHeight(catalog3.size());

			catalogAdapter.refresh(fromCache);
		}
	}

	/**
	 * The parameter shadows the top1View field, so the same method binds either billboard tile. A
	 * billboard with an empty title or no items shows a blank count and ignores clicks; with 12
	 * items the count reads "12部".
	 */
	private void bindTopItem(View top1View, final AnimationOpusrankBillboardResult billboard, final RankType animationType, final boolean fromCache) {
		ComicSimpleDraweeView imageView = (ComicSimpleDraweeView) top1View.findViewById(R.id.img_item);
		TextView titleView = (TextView) top1View.findViewById(R.id.top_title);
		TextView cntView = (TextView) top1View.findViewById(R.id.top_num);
		// Picks the billboard image whose ratio is closest to imageRatio, matching the row cover
		// shape.
		String imageUrl = AppUtils.findClosestRankImageUrl(imageRatio, billboard.getImages());
		imageView.setImageURI(UriUtil.parseUriOrNull(imageUrl));
		titleView.setText(billboard.getTitle());

		final boolean isEmpty = TextUtils.isEmpty(billboard.getTitle()) || billboard.getItems() == null || billboard.getItems().isEmpty();
		cntView.setText(isEmpty ? "" : (billboard.getItems().size() + "部"));

		top1View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEmpty) {
					Bundle bundle = new Bundle();
					bundle.putString("name", billboard.getTitle());
					bundle.putSerializable("animationRankCategories", billboard);
					mainActivity.addPage(PageType.ANIMATIONRANKLIST.getCode(), bundle);
				}
			}
		});
	}

	/**
	 * Row count is ceiling division: 7 categories in 3 columns gives 2 rows with 1 left over, so 3
	 * rows. With catalogItemHeight 468 the height is 3 × 468.5 = 1405.5, cast to 1405, plus a
	 * bottom margin of one tile. The integer part of columnCount must be at least 1.
	 */
	private void layoutCatalogHeight(int count) {
		int line = count / (int) columnCount;
		if ((count % (int) columnCount) > 0) {
			line += 1;
		}

		LinearLayout.LayoutParams gridWrapperLp = (LinearLayout.LayoutParams) catalogRecycler.getLayoutParams();
		gridWrapperLp.height = (int) ((line) * (catalogItemHeight + 0.5));
		gridWrapperLp.setMargins(0, 0, 0, (int) (catalogItemHeight + 0.5));
	}

	private void openCategory(String name, RankType type) {
		// Names that are empty or the literal text "null" open nothing.
		if (!TextUtils.isEmpty(name) && !name.equals("null")) {
			Bundle bundle = new Bundle();

			bundle.putString(AnimationListFragment.KEY_CATEGORY_NAME, name);
			bundle.putString(AnimationListFragment.KEY_LABEL, RankType.Category.toString());

			mainActivity.addPage(PageType.ANIMATIONLIST.getCode(), bundle);
		}
	}

	@Override
	public Bundle buildArguments() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("news", newsByDay);
		bundle.putSerializable("hots", (ArrayList<Animation>) hotList);
		bundle.putSerializable("topweeks", (ArrayList<AnimationOpusrank>) topWeekList);
		bundle.putSerializable("topmonths", (ArrayList<AnimationOpusrank>) topMonthList);
		bundle.putSerializable("lastupdates", (ArrayList<Animation>) lastUpdateList);
		bundle.putSerializable("catalogs", (ArrayList<Category>) catalogList);
		bundle.putSerializable("topWeek_animationCategory", topWeekBillboard);
		bundle.putSerializable("topMonth_animationCategory", topMonthBillboard);
		return bundle;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("news", newsByDay);
		outState.putSerializable("hots", (ArrayList<Animation>) hotList);
		outState.putSerializable("topweeks", (ArrayList<AnimationOpusrank>) topWeekList);
		outState.putSerializable("topmonths", (ArrayList<AnimationOpusrank>) topMonthList);
		outState.putSerializable("lastupdates", (ArrayList<Animation>) lastUpdateList);
		outState.putSerializable("catalogs", (ArrayList<Category>) catalogList);
		outState.putSerializable("topWeek_animationCategory", topWeekBillboard);
		outState.putSerializable("topMonth_animationCategory", topMonthBillboard);
	}

	/**
	 * One horizontal row of category tiles. sizes is a shared line-size array, direction holds the
	 * line's column count and also picks the text side, and ratio picks the layout and icon shape.
	 */
	public class CatalogLineAdapter extends android.support.v7.widget.RecyclerView.Adapter {
		private List<Category> categories;
		private float[] sizes;
		private int direction;
		private float ratio;

		@Override
		public AnimationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int i) {
			bindItem((AnimationViewHolder) viewHolder, i);
		}

		/**
		 * The ratio passed in must be one of the fragment's ratio fields, because createHolder
		 * compares by exact float equality.
		 */
		public CatalogLineAdapter(float[] IconSizes, int columns, float ratio) {
			sizes = IconSizes;
			direction = columns;
			this.ratio = ratio;
			setHasStableIds(true);
		}

		/**
		 * The flag is ignored; this only notifies the views.
		 */
		public void refresh(boolean fromCache) {
			notifyDataSetChanged();
		}

		public AnimationViewHolder createHolder(ViewGroup viewGroup, int position) {
			final View rootView;
			if (ratio == padRatio) {
				rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.include_main_page_catalog_1_pad, viewGroup, false);
			} else if (ratio == phoneRatio) {
				rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.include_main_page_catalog_1_phone, viewGroup, false);
			} else {
				rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.include_main_page_catalog_2, viewGroup, false);

			}

			final AnimationViewHolder holder = new AnimationViewHolder(rootView);
			holder.topTitleView = (TextView) rootView.findViewById(R.id.top_title);
			holder.topNumView = (TextView) rootView.findViewById(R.id.top_num);
			holder.coverView = (ComicSimpleDraweeView) rootView.findViewById(R.id.img_item);
			holder.rootView = rootView;
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition is negative while the holder has no valid position, such
					// as during a pending change; such clicks are ignored.
					if (holder.getAdapterPosition() >= 0) {
						openCategory(categories.get(holder.getAdapterPosition()).getName(), RankType.Category);
					}
				}
			});
			return holder;
		}

		/**
		 * Holders are recycled, so every size, margin and rule is set again on each bind. A zero
		 * count shows blank, and 8 shows "8部".
		 */
		public void bindItem(final AnimationViewHolder holder, final int position) {
			// The right padding forms the gap between tiles, which is why the content width passed
			// below is the item width minus horizonPadding.
			holder.rootView.setPadding(0, 0, (int) horizonPadding, 0);
			Category category = categories.get(position);
			String imageUrl = AppUtils.findClosestCatalogIconUrl(ratio, category.getIcons());
			holder.coverView.setImageURI(UriUtil.parseUriOrNull(imageUrl));

			holder.topTitleView.setText(category.getName() == null ? "" : category.getName());
			holder.topNumView.setText(category.getAnimation_count() == 0 ? "" : (category.getAnimation_count() + "部"));

			ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
			layoutParams.width = (int) sizes[0];
			layoutParams.height = (int) sizes[1];

			ViewGroup.LayoutParams imgLayoutParams = holder.coverView.getLayoutParams();
			imgLayoutParams.width = (int) sizes[2];
			imgLayoutParams.height = (int) sizes[3];

			GridItemLayout.applyItemLayout(holder.rootView, position, getItemCount(), 1, direction, holder.rootView.getLayoutParams(), (int) (sizes[0] - horizonPadding), (int) horizonPadding);

			RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) holder.topTitleView.getLayoutParams();
			RelativeLayout.LayoutParams numLayoutParams = (RelativeLayout.LayoutParams) holder.topNumView.getLayoutParams();

			// A single-column line puts title and count on the right side with a right margin;
			// wider lines put them on the left.
			if (direction == 1) {
				titleLayoutParams.setMargins(0, (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), 0);
				titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				numLayoutParams.setMargins(0, (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), 0);
				numLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				titleLayoutParams.setMargins((int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), 0, 0);
				titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				numLayoutParams.setMargins((int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_catalog_text_title_marginleft), (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_line_catalog_text_title_margintop), 0, 0);
				numLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		}

		@Override
		public int getItemCount() {
			return categories == null ? 0 : categories.size();
		}

		public void setCategories(List<Category> categories) {
			this.categories = categories;
		}

		/**
		 * Ids are positions, so they stay stable only while the list is unchanged between
		 * notifications.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Vertical grid of overflow categories. Each tile is sized from the catalog fields computed in
	 * computeLayoutSizes.
	 */
	public class CatalogGridAdapter extends android.support.v7.widget.RecyclerView.Adapter {
		private boolean loaded;
		private List<Category> categories;

		@Override
		public CatalogGridHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int i) {
			bindItem((CatalogGridHolder) viewHolder, i);
		}

		public CatalogGridAdapter() {
			setHasStableIds(true);
		}

		public void refresh(boolean loaded) {
			this.loaded = loaded;
			notifyDataSetChanged();
		}

		public CatalogGridHolder createHolder(ViewGroup viewGroup, int position) {
			final View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_page_catalog_grid, viewGroup, false);
			final CatalogGridHolder holder = new CatalogGridHolder(rootView);
			holder.infoView = (TextView) rootView.findViewById(R.id.book_info);
			holder.countView = (TextView) rootView.findViewById(R.id.book_update_num);
			holder.coverView = (ComicSimpleDraweeView) rootView.findViewById(R.id.img_item);
			holder.rootView = rootView;
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.getAdapterPosition() >= 0) {
						openCategory(categories.get(holder.getAdapterPosition()).getName(), RankType.Category);
					}
				}
			});

			return holder;
		}

		public void bindItem(final CatalogGridHolder holder, final int position) {
			Category category = categories.get(position);
			holder.infoView.setText(category.getName() == null ? "" : category.getName());
			holder.countView.setText(category.getAnimation_count() == 0 ? "" : (category.getAnimation_count() + "部"));

			// Asks for the icon closest to ratio 1, because the catalog image is square.
			holder.coverView.setImageURI(UriUtil.parseUriOrNull(AppUtils.findClosestCatalogIconUrl(1f,category.getIcons())));

			ViewGroup.LayoutParams rootLp = holder.rootView.getLayoutParams();
			rootLp.width = (int) catalogItemWidth;
			rootLp.height = (int) catalogItemHeight;

			ViewGroup.LayoutParams imgLp = holder.coverView.getLayoutParams();
			imgLp.width = (int) catalogImageWidth;
			imgLp.height = (int) catalogImageHeight;
		}

		@Override
		public int getItemCount() {
			return categories == null ? 0 : categories.size();
		}

		public void setCategories(List<Category> categories) {
			this.categories = categories;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * One adapter per RankType. Its data lives in the fragment field for that type, and its cache
	 * key is the type name plus cacheKeySuffix, so each row caches and parses on its own.
	 */
	public class AnimationGridAdapter extends android.support.v7.widget.RecyclerView.Adapter {
		private boolean loaded;
		private RankType animationType;

		@Override
		public AnimationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int i) {
			bindItem((AnimationViewHolder) viewHolder, i);
		}

		public AnimationGridAdapter(RankType animationType) {
			this.animationType = animationType;
			setHasStableIds(true);
		}

		public void refresh(boolean loaded) {
			this.loaded = loaded;
			notifyDataSetChanged();
		}

		/**
		 * Empty placeholders are serialized to JSON in the shape the parser expects, so the same
		 * parseResult path fills the row with blank tiles. If serialization throws, the string
		 * stays empty and parseResult returns error, leaving the row empty.
		 */
		public void fillPlaceholder() {
			String cachedJsonString = ComicKongApp.getInstance().getString2(animationType.name() + cacheKeySuffix, null);
			boolean parseWeekly = false;
			// no cached data yet: show 16 empty placeholder items
			if (TextUtils.isEmpty(cachedJsonString)) {
				// Placeholders here are a plain list, not the weekly schedule format, so
				// parseWeekly tells parseResult to read a flat list into comingList.
				if (animationType == RankType.Coming) {
					List<ComingAnimationsWeeklyResult> placeholders = new ArrayList<ComingAnimationsWeeklyResult>();
					for (int i = 16; i > 0; i--) {
						placeholders.add(new ComingAnimationsWeeklyResult());
					}
					try {
						cachedJsonString = ComicKongApp.getInstance().getObjectMapper().writeValueAsString(placeholders);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
					parseWeekly = true;
				} else if (animationType == RankType.Top_week || animationType == RankType.Top_Month) {
					AnimationOpusrankBillboardResult opusrankBillboardResult = new AnimationOpusrankBillboardResult();
					List<AnimationOpusrank> results = new ArrayList<AnimationOpusrank>();
					for (int i = 16; i > 0; i--) {
						results.add(new AnimationOpusrank());
					}
					opusrankBillboardResult.setItems(results);
					try {
						cachedJsonString = ComicKongApp.getInstance().getObjectMapper().writeValueAsString(opusrankBillboardResult);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				} else {
					AnimationListResult animationListResult = new AnimationListResult();
					List<Animation> results = new ArrayList<Animation>();
					for (int i = 16; i > 0; i--) {
						results.add(new Animation());
					}
					animationListResult.setResults(results);
					try {
						cachedJsonString = ComicKongApp.getInstance().getObjectMapper().writeValueAsString(animationListResult);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				}
			}
			parseResult(cachedJsonString, parseWeekly, true);
		}

		/**
		 * Loads page 1 of one category and stores it under the same key as fetchFirstPage, so the
		 * two overwrite each other's cache.
		 */
		public void fetchPage(String categoryName) {
			ComicApi.loadAnimationCategoryResult(categoryName, 1, new ComicApi.StringCallback() {
				@Override
				public void onSuccess(String response) {
					if (isAdded() && !TextUtils.isEmpty(response)) {
						ComicKongApp.getInstance().putString2(animationType.name() + cacheKeySuffix, response);
						updateNavState(animationType, parseResult(response, false, false));
					}
				}

				@Override
				public void onError(String jsonString) {
					if (hasActivity()) {
						MainPageFragment parentFragment = ((MainPageFragment) getParentFragment());
						if (parentFragment != null && !TextUtils.isEmpty(jsonString)) {
							parentFragment.setSearchKeyword(jsonString);
						}
						updateNavState(animationType, LoadResult.error);
					}
				}
			});
		}

		public void fetchFirstPage() {
			ComicApi.loadAnimations(animationType, new ComicApi.StringCallback() {
				@Override
				public void onSuccess(String response) {
					// An empty response is ignored entirely, so no state update is reported for
					// it.
					if (isAdded() && !TextUtils.isEmpty(response)) {
						ComicKongApp.getInstance().putString2(animationType.name() + cacheKeySuffix, response);
						updateNavState(animationType, parseResult(response, false, false));
					}
				}

				@Override
				public void onError(String jsonString) {
					if (hasActivity()) {
						MainPageFragment parentFragment = ((MainPageFragment) getParentFragment());
						if (parentFragment != null && !TextUtils.isEmpty(jsonString)) {
							parentFragment.setSearchKeyword(jsonString);
						}
						updateNavState(animationType, LoadResult.error);
					}
				}
			});
		}

		/**
		 * Empty input returns error without touching any list. The target fields depend on
		 * animationType: Coming, Top_week, Top_Month, Hot and LastUpdate are handled. Any other
		 * type throws IllegalArgumentException, which the IOException catches do not stop. A parse
		 * failure returns error.
		 */
		private LoadResult parseResult(String jsonString, boolean parseWeekly, boolean fromCache) {
			// Every branch refreshes only the adapter that owns the list it changed.
			LoadResult newState;

			if (TextUtils.isEmpty(jsonString)) {
				newState = LoadResult.error;
			} else {
				try {
					if (animationType == RankType.Coming) {
						// A real cached or network response always uses the schedule parser. A
						// null schedule leaves comingList as it was, but the counts and the
						// adapter are still refreshed.
						if (parseWeekly) {
							ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
							comingList = mapper.readValue(jsonString, mapper.getTypeFactory().constructCollectionType(List.class, ComingAnimationsWeeklyResult.class));
						} else {
							newsByDay = AppUtils.parseWeeklySchedule(jsonString);
							if (newsByDay != null)
								comingList = newsByDay.get(selectedDay);
						}
						newAdapter.refresh(fromCache);
						updateDayCounts();
					} else if (animationType == RankType.Top_week || animationType == RankType.Top_Month) {
						AnimationOpusrankBillboardResult opusrankBillboardResult =
								ComicKongApp.getInstance().getObjectMapper().readValue(jsonString, AnimationOpusrankBillboardResult.class);

						// A missing body or missing items returns error before any field changes.
						if (opusrankBillboardResult == null || (opusrankBillboardResult.getItems()) == null) {
							return LoadResult.error;
						}
						switch (animationType) {
							case Top_week:
								topWeekBillboard = opusrankBillboardResult;
								// The billboard tile is bound from the same result before the row
								// list is replaced.
								bindTopItem(top1View, topWeekBillboard, animationType, fromCache);
								// The list is created once and then cleared and refilled, so it
								// keeps the same object across loads.
								if (topWeekList == null) {
									topWeekList = new ArrayList<AnimationOpusrank>();
								}
								topWeekList.clear();
								topWeekList.addAll(opusrankBillboardResult.getItems());
								topWeekAdapter.refresh(fromCache);
								break;
							case Top_Month:
								topMonthBillboard = opusrankBillboardResult;
								bindTopItem(top2View, topMonthBillboard, animationType, fromCache);
								if (topMonthList == null) {
									topMonthList = new ArrayList<AnimationOpusrank>();
								}
								topMonthList.clear();
								topMonthList.addAll(opusrankBillboardResult.getItems());
								topMonthAdapter.refresh(fromCache);
								break;
							default:
								throw new IllegalArgumentException("unknown type!");
						}
					} else {
						AnimationListResult animationListResult =
								ComicKongApp.getInstance().getObjectMapper().readValue(jsonString, AnimationListResult.class);
						if (animationListResult == null || (animationListResult.getResults()) == null) {
							return LoadResult.error;
						}
						switch (animationType) {
							case Hot:
								if (hotList == null) {
									hotList = new ArrayList<Animation>();
								}
								hotList.clear();
								hotList.addAll(animationListResult.getResults());
								hotAdapter.refresh(fromCache);
								break;
							case LastUpdate:
								if (lastUpdateList == null) {
									lastUpdateList = new ArrayList<Animation>();
								}
								lastUpdateList.clear();
								lastUpdateList.addAll(animationListResult.getResults());
								lastUpdateAdapter.refresh(fromCache);
								break;
							default:
								throw new IllegalArgumentException("unknown type!");
						}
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
				}
				newState = LoadResult.finished;
			}

			return newState;
		}

		/**
		 * Returns the element of this type's list. It is only reached for positions below
		 * getItemCount, which reports 0 when the list is null, so a null list is never read.
		 */
		public Object getItem(int position) {
			switch (animationType) {
				case Top_week:
					return topWeekList.get(position);
				case Top_Month:
					return topMonthList.get(position);
				case Hot:
					return hotList.get(position);
				case LastUpdate:
					return lastUpdateList.get(position);
				case Coming:
					return comingList.get(position);
				default:
					return null;
			}
		}

		/**
		 * The click handler builds an id-only Animation for rank and coming items and passes hot
		 * and last-update items through as they are. Hot clicks are tracked with their position.
		 * An item whose id is empty or the literal "null" opens nothing.
		 */
		public AnimationViewHolder createHolder(ViewGroup viewGroup, int position) {
			final View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_page_comic_grid_first_page, viewGroup, false);
			final AnimationViewHolder holder = new AnimationViewHolder(rootView);
			holder.infoView = (TextView) rootView.findViewById(R.id.book_info);
			holder.updateView = (TextView) rootView.findViewById(R.id.book_update_num);
			holder.topTitleView = (TextView) rootView.findViewById(R.id.top_title);
			holder.topNumView = (TextView) rootView.findViewById(R.id.top_num);
			holder.coverView = (ComicSimpleDraweeView) rootView.findViewById(R.id.img_item);
			holder.rootView = rootView;

			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.getAdapterPosition() >= 0) {
						Animation animation = null;

						switch (animationType) {
							case Top_week: {
								AnimationOpusrank animationOpusrank = topWeekList.get(holder.getAdapterPosition());
								if (animationOpusrank.getObject() != null) {
									animation = new Animation();
									animation.setId(animationOpusrank.getObject().getId());
								}
								break;
							}
							case Top_Month: {
								AnimationOpusrank animationOpusrank = topMonthList.get(holder.getAdapterPosition());
								if (animationOpusrank.getObject() != null) {
									animation = new Animation();
									animation.setId(animationOpusrank.getObject().getId());
								}
								break;
							}
							case Hot:
								AnalyticsEvents.trackHotTypeClick(holder.getAdapterPosition(), false);
								animation = hotList.get(holder.getAdapterPosition());
								break;
							case LastUpdate:
								animation = lastUpdateList.get(holder.getAdapterPosition());
								break;
							case Coming:
								AnimationWeeklyResult animationWeekly = (comingList.get(holder.getAdapterPosition())).getAnimation();
								if (animationWeekly != null) {
									animation = new Animation();
									animation.setId(animationWeekly.getId());
								}
								break;
							default:
								return;
						}
						if (animation != null && !TextUtils.isEmpty(animation.getId()) && !animation.getId().equals("null")) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("animation", animation);
							mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), bundle);
						}
					}
				}
			});

			return holder;
		}

		/**
		 * Views are reset on every bind because holders are recycled: the update line is hidden
		 * and the text cleared, and only coming items show the update line again.
		 */
		public void bindItem(final AnimationViewHolder holder, int position) {
			String imgUrl = null;
			String infoText = null;
			holder.updateView.setVisibility(View.GONE);

			holder.rootView.setPadding(0, 0, (int) horizonPadding, 0);
			//设默认的文字
			holder.infoView.setText("");
			if (animationType == RankType.Coming) {
				holder.updateView.setVisibility(View.VISIBLE);
				AnimationWeeklyResult animationWeekly = ((ComingAnimationsWeeklyResult) getItem(position)).getAnimation();
				if (animationWeekly != null) {
					// An episode value of 0 leaves the number slot in the update text empty.
					holder.updateView.setText(String.format("更新至:%s话", (animationWeekly.getSid() == 0 ? "" : animationWeekly.getSid())));
					imgUrl = animationWeekly.getCover();
					infoText = animationWeekly.getTitle();
				}
			} else if (animationType == RankType.Top_week || animationType == RankType.Top_Month) {
				AnimationObject animation = ((AnimationOpusrank) getItem(position)).getObject();
				if (animation != null) {
					infoText = animation.getTitle();
					List<String> covers = animation.getCover();
					// Only the first cover of a rank entry is used; a null or empty list binds no
					// image.
					imgUrl = (covers == null || covers.isEmpty()) ? null : covers.get(0);
				}
			} else {
				Animation animation = (Animation) getItem(position);
				if (animation != null) {
					imgUrl = AppUtils.getCoverUrl(animation.getImages());
					infoText = animation.getTitle();
				}
			}

			// This adapter never shows the billboard title or count views, although its layout
			// contains them.
			holder.topTitleView.setVisibility(View.GONE);
			holder.topNumView.setVisibility(View.GONE);
			holder.infoView.setText(infoText == null || infoText.equals("null") ? "" : infoText);
			holder.coverView.setImageURI(UriUtil.parseUriOrNull(imgUrl));

			applyItemSize(holder.rootView, holder.coverView);
			// Passes the truncated column count plus one, so a columnCount of 3.5 gives 4,
			// counting the half-visible tile.
			GridItemLayout.applyItemLayout(holder.rootView, position, getItemCount(), 1, (int) columnCount + 1, holder.rootView.getLayoutParams(), (int) (itemWidth - horizonPadding), (int) horizonPadding);
		}

		@Override
		public int getItemCount() {
			// A null or empty list gives 0, which keeps getItem and bindItem from reading a
			// missing list.
			switch (animationType) {
				case Top_week:
					return (topWeekList == null || topWeekList.isEmpty()) ? 0 : topWeekList.size();
				case Top_Month:
					return (topMonthList == null || topMonthList.isEmpty()) ? 0 : topMonthList.size();
				case Hot:
					return (hotList == null || hotList.isEmpty()) ? 0 : hotList.size();
				case LastUpdate:
					return (lastUpdateList == null || lastUpdateList.isEmpty()) ? 0 : lastUpdateList.size();
				case Coming:
					return (comingList == null || comingList.isEmpty()) ? 0 : comingList.size();
				default:
					return 0;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Filled by CatalogGridAdapter.createHolder right after it inflates the item layout.
	 */
	public static class CatalogGridHolder extends RecyclerView.ViewHolder {
		public TextView countView;
		public View rootView;
		public TextView infoView;
		public ComicSimpleDraweeView coverView;

		public CatalogGridHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Shared by both adapter types, and each fills only the views its layout has.
	 * CatalogLineAdapter never sets infoView or updateView, so those stay null there.
	 */
	public static class AnimationViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
		public TextView updateView;
		public TextView topTitleView;
		public TextView topNumView;
		public View rootView;
		public TextView infoView;
		public ComicSimpleDraweeView coverView;

		public AnimationViewHolder(View itemView) {
			super(itemView);
		}
	}
}
