/*
 * Runs a search screen for comics and animations that has two views, a home view and a results
 * view, and the isSearchPage flag chooses which one is shown. The home view shows hot keywords,
 * the search history and a horizontal row of hot items. The results view shows a paged list for
 * the current mode. Typing requests autocomplete words into a suggestion list. Submitting a
 * keyword from the keyboard, the cancel button, a suggestion, a history entry or a hot keyword
 * calls search, which loads page 1 and saves the keyword to history on a background task. Both
 * modes share one set of paging fields (lastPage, loadingPage, pageCount, hasMore), and a scroll
 * listener asks for the next page near the end of the list. Hot keywords and recommendations show
 * cached JSON from preferences first and are then refreshed from the network. All lists and paging
 * values are written to a Bundle in onSaveInstanceState and buildArguments, and onActivityCreated
 * reads them back.
 */
package net.nornevo.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.common.util.UriUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nornevo.reader.database.SearchHistoryTable;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.AnimationListResult;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.navigations.GridItemLayout;
import net.nornevo.reader.model.HotKey.HotSearchKey;
import net.nornevo.reader.model.HotKey.HotSearchKeyItem;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SearchHistory;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.Image;
import net.nornevo.reader.model.animation.Staff;
import net.nornevo.reader.ui.FlowLayout;
import net.nornevo.reader.ui.GridViewInScroll;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AnalyticsEvents;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the item click listener for both the history grid and the suggestion list, and
 * onItemClick reads the keyword from whichever adapter sent the click.
 */
public class SearchFragment2 extends SavedFragment implements AdapterView.OnItemClickListener {

	/**
	 * Used as a JSON field name inside the first element of the "books" array when the comic
	 * recommendation response is parsed.
	 */
	public static final String HOT_RECOMMEND_KEY = "热门推荐";
	/**
	 * Keys under which the raw hot-keyword JSON is cached per mode, so the home view can show
	 * keywords before the network answers.
	 */
	public static final String COMIC_HOT_SEARCH_PREF_KEY = "comic_hot_search_key";
	public static final String ANIMATION_HOT_SEARCH_PREF_KEY = "animation_hot_search_key";

	/**
	 * Keys under which the raw recommendation JSON is cached per mode; loadComicRecommend and
	 * loadAnimationRecommend read them before each request.
	 */
	public static final String COMIC_HOT_RECOMMEND_PREF_KEY = "comic_hot_recommend";
	public static final String ANIMATION_HOT_RECOMMEND_PREF_KEY = "animation_hot_recommend";

	/**
	 * Bundle keys shared by onSaveInstanceState, buildArguments and onActivityCreated; the three
	 * must stay in sync or restored fields fall back to their defaults.
	 */
	private static final String COMIC_DATA_KEY = "comic_data";
	private static final String ANIMATION_DATA_KEY = "animation_data";
	private static final String IS_COMIC_KEY = "is_comic";
	private static final String LAST_PAGE_KEY = "last_page";
	private static final String PAGE_COUNT_KEY = "page_count";
	private static final String HOT_KEY_KEY = "hot_key";
	private static final String HOT_SEARCH_COMIC_KEY = "hot_search_comic";
	private static final String HOT_SEARCH_ANIMATION_KEY = "hot_search_animation";
	private static final String IS_SEARCH_PAGE_KEY = "is_search_page";
	/**
	 * Request tags used to cancel in-flight result searches, one mode at a time on a mode switch
	 * and both together in onDestroy.
	 */
	public static final String SEARCH_COMICS_TAG = "search_comics";
	public static final String SEARCH_ANIMATIONS_TAG = "search_animations";

	/**
	 * Background colors for the hot-keyword chips, picked by chip index modulo the array length,
	 * so any number of keywords cycles through them.
	 */
	private static final int[] HOT_TAG_COLORS = new int[]{
			-741015,
			-5203205,
			-9445402,
			-400780,
			-2184713,
			-6757432,
			-6775325,
			-616263,
			-3546216,
			-23388,
			-1601930,
			-9717259
	};

	/**
	 * Can hold a fractional value (pageNum + 0.5) so that half an item shows at the edge of the
	 * hot row; the narrow-screen fallback in updateItemSizes makes it a whole number.
	 */
	private float columnCount;
	private float horizontalPadding;
	private float itemWidth;
	private float coverWidth;
	private float coverHeight;
	private float gridHeight;
	private float screenDensity;

	// 搜索结果
	private ArrayList<OnlineComic> comicResults = new ArrayList<OnlineComic>();
	/**
	 * Result lists for each mode; page 1 replaces their contents and later pages append. Each
	 * adapter keeps its own copy, filled by setData.
	 */
	private ArrayList<Animation> animationResults = new ArrayList<Animation>();

	/**
	 * Hot items shown on the home view, filled by applyRecommend and kept across mode switches so
	 * refreshMode can show them without a request.
	 */
	private ArrayList<OnlineComic> hotSearchComics = new ArrayList<OnlineComic>();
	private ArrayList<Animation> hotSearchAnimations = new ArrayList<Animation>();

	/**
	 * Backing lists that the suggestion and history ArrayAdapters wrap directly, so they are
	 * changed in place and then the adapter is notified.
	 */
	private ArrayList<String> associateWords = new ArrayList<String>();
	private ArrayList<String> historyWords = new ArrayList<String>();

	private ArrayList<HotSearchKeyItem> hotSearchKeys = new ArrayList<HotSearchKeyItem>();

	// 当前搜索的是漫画还是动漫
	private boolean isComicMode = true;
	/**
	 * 搜索结果的分页情况
	 */
	private int pageCount = 0;
	/**
	 * lastPage is the last page loaded with results, and loadingPage is the page currently in
	 * flight (0 when none). Together they keep a page from being requested twice.
	 */
	private int lastPage = 0;
	private int loadingPage = 0;
	private boolean hasMore = false;
	/**
	 * Set by search just before it calls setText, so the text watcher skips the autocomplete
	 * request that the programmatic change would otherwise cause.
	 */
	private boolean ignoreNextTextChange = false;
	/**
	 * Set while state is restored so the first text change after the restore is swallowed in the
	 * same way as ignoreNextTextChange.
	 */
	private boolean restoringState = false;
	/**
	 * Size of the list the result adapter currently shows; the scroll listener compares the last
	 * visible position against it to decide when to load more.
	 */
	private int totalResultCount = 0;

	/**
	 * True while the results view is shown. handleBackPress, refreshMode and the mode switch
	 * listener all branch on it.
	 */
	private boolean isSearchPage = false;
	/**
	 * One-shot flag: when it is set, the next resetResults keeps the result lists instead of
	 * clearing them. After a restore this protects the restored results.
	 */
	private boolean keepResultsOnReset = false;

	/**
	 * 漫画选择radiobutton
	 */
	private RadioButton comicRadio;
	/**
	 * 动漫选择radiobutton
	 */
	private RadioButton animationRadio;
	/**
	 * 漫画和动漫radiobutton所在的radiogroup
	 */
	private RadioGroup typeGroup;

	/**
	 * 渲染和构建相关控件
	 */

	private FlowLayout hotKeysContainer; // 热门关键字的文字容器
	private TextView historyEmptyView; // 空布局视图
	private GridViewInScroll historyGrid; // 搜索历史用的网格
	private TextView clearHistoryButton; // 清除历史按钮
	private RecyclerView hotList; // 热门推荐和热门动漫的横向列表
	private View firstPageView; // 第一页的根视图
	private ProgressBarItem progressBar; // 页面透明的进度条
	private PageTipView pageTipView; // 页面未加载完之前用户看到的页面提示视图（包括网络错误、没有找到 资源等情况可以为用户看到的提示视图）
	private View resultLayout; // 搜索结果布局
	private LinearLayout resultContainer; // 底下显示搜索结果
	private RecyclerView resultList; // 搜索结果列表
	private View footerView; // 结果列表底部的加载视图

	private View shadowView; // 阴影布局
	private ListView associateList; // 关键字提示列表

	private AutoCompleteTextView searchEdit; // 搜索框
	private TextView cancelButton; // 取消搜索按钮
	private RelativeLayout backButton; // 标题栏返回

	private HotGridAdapter hotAdapter;
	private LinearLayoutManager hotLayoutManager;

	private LinearLayoutManager resultLayoutManager;
	private ArrayAdapter<String> historyAdapter;
	private ArrayAdapter<String> associateAdapter;
	private ResultAdapter resultAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Density turns the fixed 50dp title area of a hot item into pixels in updateItemSizes.
		screenDensity = getResources().getDisplayMetrics().density;
		Bundle bundle = getArguments();
		// The initial mode comes from the launch argument and defaults to comic when there are no
		// arguments.
		isComicMode = bundle == null ? true : bundle.getBoolean("is_comic_choose");
		View view = inflater.inflate(R.layout.fragment_search_main, container, false);
		bindViews(view);
		// Must run after bindViews, because it writes the height of hotList, which bindViews looks
		// up.
		updateItemSizes();
		return view;
	}

	/**
	 * 绑定控件并设置监听
	 */

	private void bindViews(View view) {

		comicRadio = (RadioButton) view.findViewById(R.id.fragment_search_radio_comic); // radiobutton组选择漫画
		animationRadio = (RadioButton) view.findViewById(R.id.fragment_search_radio_animation); // radiobutton组选择动漫
		typeGroup = (RadioGroup) view.findViewById(R.id.fragment_search_type_group); // radiobutton组

		hotKeysContainer = (FlowLayout) view.findViewById(R.id.search_hot_keys_container); // 热门搜索热词容器

		historyEmptyView = (TextView) view.findViewById(R.id.search_keys_history_null); // 空布局视图

		historyGrid = (GridViewInScroll) view.findViewById(R.id.search_keys_history); // 搜索记录显示
		// The adapter wraps historyWords directly, so LoadHistoryTask and ClearHistoryTask change
		// that list in place and then call notifyDataSetChanged.
		historyAdapter = new ArrayAdapter<String>(mainActivity,
				R.layout.item_search_history_list, R.id.search_history_item_text,
				historyWords);
		historyGrid.setAdapter(historyAdapter);
		historyGrid.setOnItemClickListener(SearchFragment2.this);

		hotList = (RecyclerView) view.findViewById(R.id.search_hot_list);//热门推荐和热门动漫的横向列表
		// A GridLayoutManager with one span and horizontal orientation lays the hot items out as a
		// single row that scrolls sideways.
		hotLayoutManager = new GridLayoutManager(mainActivity, 1);
		hotLayoutManager.setOrientation(0); // 横向
		hotList.setLayoutManager(hotLayoutManager);
		hotAdapter = new HotGridAdapter(mainActivity);
		hotList.setAdapter(hotAdapter);

		clearHistoryButton = (TextView) view.findViewById(R.id.search_history_clear); // 清除按钮
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new ClearHistoryTask().execute();
			}
		});

		progressBar = (ProgressBarItem) view.findViewById(R.id.fragment_search_progress); // 进度条
		pageTipView = (PageTipView) view.findViewById(R.id.search_page_tip_view); // 页面提示视图

		firstPageView = view.findViewById(R.id.search_first_page);
		resultLayout = view.findViewById(R.id.search_result_layout); // 结果布局


		resultContainer = (LinearLayout) view.findViewById(R.id.fragment_search_result); // 结果布局
		footerView = view.findViewById(R.id.fragment_search_footer_view); // 结果底部的脚视图
		resultList = (RecyclerView) view.findViewById(R.id.fragment_search_result_list); // 结果列表
		resultLayoutManager = new LinearLayoutManager(mainActivity);
		resultLayoutManager.setOrientation(1); // 纵向
		resultList.setLayoutManager(resultLayoutManager);
		// The listener pages in more results when scrolling stops near the end of the list (see
		// scrollListener).
		resultList.addOnScrollListener(scrollListener);

		associateList = (ListView) view.findViewById(R.id.search_associate_list);
		associateList.setOnItemClickListener(SearchFragment2.this);
		// Suggestions go into associateWords, which this adapter wraps; the fetch callbacks
		// replace its contents and notify.
		associateAdapter = new ArrayAdapter<String>(mainActivity, R.layout.item_search_list, associateWords);
		associateList.setAdapter(associateAdapter);

		cancelButton = (TextView) view.findViewById(R.id.fragment_search_cancel); // 取消按钮
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button submits the current text the same way the keyboard search action
				// does. With empty text, search does nothing after paging is reset, and no history
				// is saved.
				String keyword = searchEdit.getText().toString();
				hideSuggestions();
				resetResults();
				search(keyword);
				if (!TextUtils.isEmpty(keyword)) {
					new SaveHistoryTask(keyword, isComicMode).execute();
				}
			}
		});

		backButton = (RelativeLayout) view.findViewById(R.id.fragment_search_lay_back); // 标题栏 返回
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.hideKeyboard(mainActivity);
				// Returns to the home view when results are showing; otherwise the base class
				// handles the back press.
				handleBackPress();
			}
		});

		shadowView = view.findViewById(R.id.fragment_search_shadow_view);
		shadowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSuggestions();
			}
		});

		// isComicMode的值决定检索动漫还是检索漫画
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switches the shared mode flag. Later result requests, autocomplete, history
				// queries and adapter updates all read isComicMode at the time they run.
				if (checkedId == comicRadio.getId()) {
					MobclickAgent.onEvent(ComicKongApp.getInstance(), "switchComicInSearchPage");
					isComicMode = true;
				} else if (checkedId == animationRadio.getId()) {
					MobclickAgent.onEvent(ComicKongApp.getInstance(), "switchAnimationInSearchPage");
					isComicMode = false;
				}

				if (isComicMode) {
					// Cancels the other mode's in-flight search, so a late response for the old
					// mode cannot write into the shared paging fields or the result adapter after
					// the switch.
					ComicKongApp.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
						@Override
						public boolean apply(Request<?> request) {
							return SEARCH_ANIMATIONS_TAG.equals(request.getTag());
						}
					});
				} else {
					ComicKongApp.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
						@Override
						public boolean apply(Request<?> request) {
							return SEARCH_COMICS_TAG.equals(request.getTag());
						}
					});
				}

				// 要自动重新加载搜索结果和热门搜索关键字
				hideSuggestions();

				// On the results page, switching type re-runs the current text as a search in the
				// new mode. On the home page, that mode's hot keys, history and hot items are loaded.
				if (isSearchPage) {
					// Clearing the paging state first lets page 1 pass the guard in loadComicPage
					// or loadAnimationPage for the new mode.
					resetResults();
					search(searchEdit.getText().toString());
				} else {
					// Clears any pending keep-results flag so the next resetResults after a switch
					// on the home view clears the lists normally.
					keepResultsOnReset = false;
					refreshMode(isComicMode);
					loadHomeContent(isComicMode);
				}
			}
		});

		searchEdit = (AutoCompleteTextView) view.findViewById(R.id.fragment_search_edit_text); // 编辑框
		// 输入1个字符即开始提示
		searchEdit.setThreshold(1);
		searchEdit.addTextChangedListener(textWatcher); // 监听编辑框的变化
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView textView, int actionId,
			                              KeyEvent keyEvent) {
				boolean result = false;
				Logger2.e("onEditorAction", "actionId==" + actionId
						+ "   EditorInfo.IME_ACTION_SEARCH==" + EditorInfo.IME_ACTION_SEARCH);
				// Only the search action is consumed; other actions return false so the default
				// editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = searchEdit.getText().toString();

					hideSuggestions();

					resetResults();
					search(keyword);
					if (!TextUtils.isEmpty(keyword)) {
						// 保存搜索记录到数据库
						new SaveHistoryTask(keyword, isComicMode).execute();
					}
					result = true;
				}
				return result;
			}
		});
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					// History is reloaded every time the box gains focus, so words saved by
					// earlier searches appear without a screen refresh.
					new LoadHistoryTask().execute();
				}
			}
		});
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// search hides the cursor after it sets the text, and tapping the box shows it
				// again for editing.
				searchEdit.setCursorVisible(true);
			}
		});

		resultAdapter = new ResultAdapter(mainActivity);
		resultList.setAdapter(resultAdapter);

	}




    /* 加载首页内容：热门搜索、搜索记录和热门推荐 */

	private void loadHomeContent(boolean isComic) {
		// Starts three loads that do not depend on each other: hot keywords, history from the
		// database, and the recommendation row for the given mode.
		loadHotKeys(isComic); // 加载热门搜索
		// 加载搜索记录
		new LoadHistoryTask().execute();
		if (isComic) { // 加载热门推荐---漫画
			loadComicRecommend();
		} else { // 加载热门动漫---动漫
			loadAnimationRecommend();
		}
	}

	/**
	 * 为适配不同屏幕分辨率动态设置热门列表条目的尺寸。
	 */

	private void updateItemSizes() {
		// The dimension resources are in pixels; minWidth is the narrowest hot item allowed before
		// the layout drops to whole columns.
		float minWidth = ((float) (ComicKongApp.getInstance().getResources().getDimension(R.dimen.item_main_grid_img_width)));
		horizontalPadding = ((float) (ComicKongApp.getInstance().getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding)));
		columnCount = MainPageFragment.pageNum + 0.5f;

		// Worked example with AppConstants.screenWidth 1080, padding 20 and pageNum 3: itemWidth =
		// 1060 / 3.5 ≈ 302.9. If minWidth were 320, the fallback below gives floor(1060 / 320) = 3
		// columns and itemWidth = 1060 / 3 ≈ 353.3, a whole column count with no half item.
		itemWidth = (AppConstants.screenWidth - horizontalPadding) / columnCount;
		if (itemWidth < minWidth) {
			itemWidth = minWidth;
			columnCount = (int) Math.floor((AppConstants.screenWidth - horizontalPadding) / itemWidth);
			itemWidth = (AppConstants.screenWidth - horizontalPadding) / columnCount;
		}

		// Cover size comes from the item width: the width loses the padding, and the height is 4/3
		// of the full item width. Example: itemWidth 302.9 and padding 20 give cover 282.9 by
		// 403.9; at density 3 the row is 403.9 + 150 = 553.9, and adding 0.5 before the cast
		// rounds it to 554 pixels.
		coverWidth = itemWidth - horizontalPadding;
		coverHeight = itemWidth * 4f / 3f;
		gridHeight = coverHeight + 50f * screenDensity;

		ViewGroup.LayoutParams lps = hotList.getLayoutParams();
		lps.height = (int) (gridHeight + 0.5);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Two sources can be restored. The saved-state bundle is used when it holds an animation
		// list; otherwise the arguments bundle written by buildArguments is read. Either way,
		// refreshMode then shows the data without a new request.
		if (savedInstanceState != null) { // 获得保留的数据
			// Both flags are needed: restoringState swallows the text change caused by restoring
			// the edit box, and keepResultsOnReset keeps the next resetResults from clearing the
			// restored lists.
			restoringState = true;
			keepResultsOnReset = true;
			animationResults = (ArrayList<Animation>) savedInstanceState
					.getSerializable(ANIMATION_DATA_KEY);
			if (animationResults != null) {
				isComicMode = savedInstanceState.getBoolean(IS_COMIC_KEY, true);
				comicResults = (ArrayList<OnlineComic>) savedInstanceState
						.getSerializable(COMIC_DATA_KEY);
				lastPage = savedInstanceState.getInt(LAST_PAGE_KEY, 0);
				pageCount = savedInstanceState.getInt(PAGE_COUNT_KEY, 0);
				hotSearchKeys = (ArrayList<HotSearchKeyItem>) savedInstanceState.getSerializable(HOT_KEY_KEY);
				hotSearchAnimations = (ArrayList<Animation>) savedInstanceState
						.getSerializable(HOT_SEARCH_ANIMATION_KEY);
				hotSearchComics = (ArrayList<OnlineComic>) savedInstanceState
						.getSerializable(HOT_SEARCH_COMIC_KEY);
				isSearchPage = savedInstanceState.getBoolean(IS_SEARCH_PAGE_KEY,
						false);
			} else {
				Bundle bundle = getArguments();
				if (bundle != null) {
					isComicMode = bundle.getBoolean(IS_COMIC_KEY, true);
					animationResults = (ArrayList<Animation>) bundle
							.getSerializable(ANIMATION_DATA_KEY);
					comicResults = (ArrayList<OnlineComic>) bundle
							.getSerializable(COMIC_DATA_KEY);
					lastPage = bundle.getInt(LAST_PAGE_KEY, 0);
					pageCount = bundle.getInt(PAGE_COUNT_KEY, 0);
					hotSearchKeys = (ArrayList<HotSearchKeyItem>) bundle.getSerializable(HOT_KEY_KEY);
					hotSearchAnimations = (ArrayList<Animation>) bundle
							.getSerializable(HOT_SEARCH_ANIMATION_KEY);
					hotSearchComics = (ArrayList<OnlineComic>) bundle
							.getSerializable(HOT_SEARCH_COMIC_KEY);
					isSearchPage = bundle.getBoolean(IS_SEARCH_PAGE_KEY, false);
				}
			}
			refreshMode(isComicMode);
		} else { // 进行新数据的获得
			// On a fresh start the radio button matches the launch mode and the home content is
			// loaded from the cache and the network.
			if (isComicMode) {
				comicRadio.setChecked(true);
			} else {
				animationRadio.setChecked(true);
			}
			loadHomeContent(isComicMode);
		}
	}

	/**
	 * 初始化或重置。
	 */

	private void resetResults() {

		// Paging goes back to "nothing loaded", so the next request is page 1 and any
		// scroll-triggered loadMore is ignored until hasMore is set again.
		hasMore = false;
		pageCount = 0;
		lastPage = 0;
		loadingPage = 0;
		totalResultCount = 0;
		footerView.setVisibility(View.GONE);
		// The keep flag is honoured once and then cleared, so only the first reset after it was
		// set skips clearing.
		if (!keepResultsOnReset) {
			comicResults.clear();
			animationResults.clear();
		}
		keepResultsOnReset = false;

	}

	private void hideSuggestions() {
		// Hiding the keyboard, the dimming shadow and the suggestion list together returns the
		// screen to its plain state; the shadow's click handler calls this too.
		AppUtils.hideKeyboard(mainActivity);
		shadowView.setVisibility(View.GONE);
		associateList.setVisibility(View.GONE);
	}

	// 关键字推荐点击列表
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
	                        long id) {
		// Both the history grid and the suggestion list hold plain strings, so the clicked item is
		// read as a String from whichever adapter sent the event; empty entries are ignored.
		AnalyticsEvents.trackSearchResultClick(adapterView, isComicMode);
		String keyword = (String) adapterView.getAdapter().getItem(position);
		if (!TextUtils.isEmpty(keyword)) {
			hideSuggestions();

			resetResults();
			search(keyword);
			// 保存搜索记录到数据库
			new SaveHistoryTask(keyword, isComicMode).execute();
		}
	}

	/**
	 * Shows the current mode from in-memory lists without a network request, except that history
	 * is reloaded from the database on the home view. It does nothing while the fragment is
	 * detached.
	 */
	private void refreshMode(boolean isComic) {
		if (isAdded()) {
			setResultVisible(isSearchPage);
			if (isComic) {
				keepResultsOnReset = false;
				comicRadio.setChecked(true);
				if (isSearchPage) { // 重新进入的搜索页面的步骤
					pageTipView
							.setVisibility(comicResults == null || comicResults.size() == 0 ? View.VISIBLE : View.GONE);
					// Keeps the scroll listener's threshold in line with the list the adapter is
					// about to show.
					totalResultCount = comicResults != null ? comicResults.size() : 0;
					resultAdapter.setData(isComic, comicResults, null);
				} else {
					hotAdapter.setData(isComic, hotSearchComics, null);
					renderHotKeys(hotSearchKeys);
					// 加载搜索记录
					new LoadHistoryTask().execute();
				}
			} else {
				animationRadio.setChecked(true);

				if (isSearchPage) {
					pageTipView
							.setVisibility(animationResults == null || animationResults.size() == 0 ? View.VISIBLE : View.GONE);
					totalResultCount = animationResults != null ? animationResults.size() : 0;
					resultAdapter.setData(isComic, null, animationResults);
				} else {
					hotAdapter.setData(isComic, null, hotSearchAnimations);
					renderHotKeys(hotSearchKeys);
					// 加载搜索记录
					new LoadHistoryTask().execute();
				}
			}
		}
	}

	/**
	 * Shows one of the two root views and hides the other; each visibility is checked before it is
	 * set, so only actual changes are applied.
	 */
	private void setResultVisible(boolean isSearchPage) {
		if (isSearchPage) {
			if (firstPageView.getVisibility() == View.VISIBLE) {
				firstPageView.setVisibility(View.GONE);
			}
			if (resultLayout.getVisibility() == View.GONE) {
				resultLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (firstPageView.getVisibility() == View.GONE) {
				firstPageView.setVisibility(View.VISIBLE);
			}
			if (resultLayout.getVisibility() == View.VISIBLE) {
				resultLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 请求搜索分页数据
	 */
	private void requestSearchPage(boolean isComicMode) {
		// The keyword always comes from the edit box, not from the caller, and the page asked for
		// is always the one after lastPage; empty text sends no request.
		String keyword = searchEdit.getText().toString();
		if (!TextUtils.isEmpty(keyword)) {
			if (isComicMode) {
				loadComicPage(keyword, lastPage + 1);
			} else {
				loadAnimationPage(keyword, lastPage + 1);
			}
		}
	}

	/**
	 * 搜索
	 */
	private void search(String keyword) {

		if (!TextUtils.isEmpty(keyword)) {
			// The flag must be set before setText, because setText fires the text watcher
			// synchronously.
			ignoreNextTextChange = true;
			isSearchPage = true;
			searchEdit.setText(keyword);
			// Puts the cursor at the end of the placed keyword and hides it, so the box looks
			// submitted rather than being edited.
			searchEdit.setSelection(keyword == null ? 0 : keyword.length());
			searchEdit.setCursorVisible(false);

			setResultVisible(isSearchPage);

			// Uses whatever paging state is current; callers run resetResults first, so this
			// normally fetches page 1.
			requestSearchPage(isComicMode);
		}
	}

	/**
	 * 加载漫画分页数据
	 */
	private void loadComicPage(String word, final int page) {
		// A page is requested only if it is past the last loaded one and not already being
		// loaded, so a repeated scroll event cannot fetch the same page twice. resetResults sets
		// lastPage and loadingPage to 0, so page 1 always passes after a reset. Only page 1
		// swaps the result area for the full-screen progress bar; later pages rely on the footer
		// view.
		if (lastPage < page && loadingPage != page) {
			if (page == 1) {
				pageTipView.setVisibility(View.GONE);
				resultContainer.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
			// Marks the page as in flight; each callback clears it so a retry or the next page can
			// pass the guard.
			loadingPage = page;
			ComicApi.searchComicsFiltered(word, page, new ComicApi.StringCallback() {
				@Override
				public void onSuccess(String response) {
					loadingPage = 0;
					ArrayList<OnlineComic> comics = new ArrayList<OnlineComic>();

					JSONObject json;
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
						// Code 2 stands for a response that cannot be parsed as a JSON object; on
						// page 1 it becomes a connection-failure tip with a retry button.
						onComicResult(page, 2, null);
						return;
					}

					// A missing "page_count" field gives 0, which makes hasMore false once a page
					// is loaded.
					pageCount = json.optInt("page_count");
					JSONArray infoList = json.optJSONArray("comics");
					// infoList.length()为0表示没有搜索到结果
					if (infoList != null && infoList.length() > 0) {
						for (int i = 0; i < infoList.length(); i++) {
							OnlineComic comic = OnlineComic.fromJson(infoList.optJSONObject(i));
							comics.add(comic);
						}

						// Paging only moves forward when a page has results. Example: page 1 of
						// page_count 3 sets hasMore true; page 3 of 3 sets it false. An empty page
						// leaves lastPage and hasMore as they were.
						lastPage = page;
						hasMore = lastPage < pageCount;
						// Code -1 means success and takes the default branch in onComicResult.
						onComicResult(page, -1, comics);
					} else {
						// 没有找到结果
						onComicResult(page, 5, null);
					}
				}

				@Override
				public void onError(String message) {
					loadingPage = 0;
					// Network failures go to showSearchError, which always shows a toast and, for
					// page 1 only, a retry tip.
					showSearchError(page);
				}
			}, SEARCH_COMICS_TAG);
		}
	}

	/**
	 * Cache first, then network: a cached response is shown at once, and a non-empty network
	 * response overwrites the cache and is shown again. Errors are ignored, so the cached keywords
	 * stay on screen.
	 */
	private void loadHotKeys(final boolean isComic) {
		// 先本地缓存读取
		String cacheData = null;
		if (isComic) { // 漫画
			cacheData = ComicKongApp.getInstance().getString2(COMIC_HOT_SEARCH_PREF_KEY, null);
		} else { // 动漫
			cacheData = ComicKongApp.getInstance().getString2(ANIMATION_HOT_SEARCH_PREF_KEY, null);
		}

		if (!TextUtils.isEmpty(cacheData)) {
			applyHotKeys(cacheData);
		}

		// 数据请求
		ComicApi.loadHotSearchKeys(isComic, new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String response) {
				// 无数据时不更新
				if (!TextUtils.isEmpty(response)) {
					// 更新缓存
					if (isComic) {
						// isComic is the mode captured when the request was made, so the response
						// is cached under that mode even if the user switched modes meanwhile.
						ComicKongApp.getInstance().putString2(COMIC_HOT_SEARCH_PREF_KEY, response);
					} else {
						ComicKongApp.getInstance().putString2(ANIMATION_HOT_SEARCH_PREF_KEY, response);
					}

					// 应用数据
					applyHotKeys(response);
				}

			}

			@Override
			public void onError(String message) {

			}
		});
	}



    /* 热门推荐 */

	private void loadAnimationRecommend() {

		// Same cache-then-network pattern as loadHotKeys, for the hot animation row.
		String cacheData = ComicKongApp.getInstance().getString2(ANIMATION_HOT_RECOMMEND_PREF_KEY, null);
		if (!TextUtils.isEmpty(cacheData)) {
			applyRecommend(false, cacheData);
		}

		// Asks the API for 10 hot animations; parsing and display happen in applyRecommend.
		ComicApi.loadHotAnimations(10, new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String response) {
				// 无数据时不更新
				if (!TextUtils.isEmpty(response)) {
					// 更新缓存
					ComicKongApp.getInstance().putString2(ANIMATION_HOT_RECOMMEND_PREF_KEY, response);

					// 应用数据
					applyRecommend(false, response);
				}
			}

			@Override
			public void onError(String message) {
			}
		});
	}

	private void loadComicRecommend() {
		String value = ComicKongApp.getInstance().getString2(COMIC_HOT_RECOMMEND_PREF_KEY, null);

		if (!TextUtils.isEmpty(value)) {
			applyRecommend(true, value);
		}

		// Follows the same cache-then-network pattern for the comic row, passing 1 and 10 to the
		// free-comics request.
		ComicApi.loadFreeComicsBySize(1, 10, new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String response) {
				if (!TextUtils.isEmpty(response)) {
					ComicKongApp.getInstance().putString2(COMIC_HOT_RECOMMEND_PREF_KEY, response);
				}
				// Called even when the response is empty; applyRecommend returns early in that
				// case, so the cached row stays.
				applyRecommend(true, response);
			}

			@Override
			public void onError(String message) {

			}
		});
	}

	/**
	 * Does nothing for an empty response. For comics it walks index, then books[0], then the
	 * hot-recommend array, and any missing step returns and leaves the previous hotSearchComics
	 * unchanged. For animations it maps the whole response to AnimationListResult.
	 */
	private void applyRecommend(boolean isComic, String response) {
		if (!TextUtils.isEmpty(response)) {
			if (isComic) { // 漫画
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				JSONObject jsonObject_index = jObject.optJSONObject("index");
				if (jsonObject_index == null) {
					return;
				}
				JSONArray jArray_books = jsonObject_index.optJSONArray("books");
				if (jArray_books == null || jArray_books.length() == 0) {
					return;
				}
				JSONObject jsonObject_first = jArray_books.optJSONObject(0);
				if (jsonObject_first == null) {
					return;
				}

				JSONArray jArray_book2s = jsonObject_first
						.optJSONArray(HOT_RECOMMEND_KEY);
				if (jArray_book2s == null || jArray_book2s.length() == 0) {
					return;
				}

				// The old list is cleared only after the JSON path has been checked, so a
				// malformed response never empties the row.
				hotSearchComics.clear();
				for (int i = 0; i < jArray_book2s.length(); i++) {
					JSONObject jObject2 = jArray_book2s.optJSONObject(i);
					if (jObject2 == null) {
						continue;
					}

					OnlineComic onlineComic = OnlineComic.fromJson(jObject2);
					// A comic rated 17 is kept and one rated 18 or higher is dropped.
					if (onlineComic.rating < 18) { // 过滤18禁内容
						hotSearchComics.add(onlineComic);
					}
				}
				// The shared list is always updated, but the adapter is only refreshed when the
				// shown mode matches, so a late comic response does not replace the animation row.
				if (isComicMode) {
					hotAdapter.setData(isComicMode, hotSearchComics, null);
				}
			} else {
				try {
					AnimationListResult result = ComicKongApp.getInstance().getObjectMapper()
							.readValue(response, AnimationListResult.class);
					if (result == null || result.getResults() == null) {
						return;
					}

					// Replaces the animation list only when the mapped result has a non-null
					// result list; a mapping error is logged and the old list is kept.
					hotSearchAnimations.clear();
					hotSearchAnimations.addAll(result.getResults());
					if (!isComicMode) {
						hotAdapter.setData(isComicMode, null, hotSearchAnimations);
					}

				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 加载动画分页数据
	 */
	private void loadAnimationPage(final String word, final int page) {

		// Uses the same page guard as loadComicPage, and page 1 likewise swaps the result area for
		// the full-screen progress bar.
		if (lastPage < page && loadingPage != page) {
			if (page == 1) {
				pageTipView.setVisibility(View.GONE);
				resultContainer.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
			loadingPage = page;
			ComicApi.searchAnimations(word, page, new ComicApi.StringCallback() {
				@Override
				public void onSuccess(String response) {
					loadingPage = 0;
					// The progress bar is hidden on any successful response, before parsing, so a
					// parse failure that is passed on to onError does not leave it spinning.
					progressBar.setVisibility(View.GONE);
					try {
						AnimationListResult animationResult = ComicKongApp.getInstance().getObjectMapper()
								.readValue(response, AnimationListResult.class);
						if (animationResults == null) {
							animationResults = new ArrayList<Animation>();
						}
						// getCount() is the total item count; with 10 items a page (searchAnimations)
						// it gives the page count for the paging check. Page 1 replaces the shown
						// results and later pages append to them, as the comic path does.
						pageCount = (animationResult.getCount() + 9) / 10;
						// Example of the count formula above: a count of 23 gives (23 + 9) / 10 =
						// 3 pages, a count of 20 gives 2, and a count of 0 gives 0, which makes
						// hasMore false.
						if (page == 1) {
							animationResults.clear();
						}

						if (animationResult.getResults() != null) {
							animationResults.addAll(animationResult.getResults());
						}
						// An empty total after merging shows the "no animation" tip and records an
						// analytics event; on later pages the list is never empty here because
						// earlier pages remain.
						if (animationResults != null && !animationResults.isEmpty()) {
							Logger2.e("animation", "搜索的动画不是空的");
							pageTipView.setVisibility(View.GONE);
							resultContainer.setVisibility(View.VISIBLE);

						} else {
							Logger2.e("animation", "搜索的动画为空");
							resultContainer.setVisibility(View.GONE);

							pageTipView.setVisibility(View.VISIBLE);
							pageTipView.setTipText(R.string.search_no_animation);
							// 统计搜索动画结果为空的情况
							MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationResultIsNullForSearch");
						}

						// Unlike the comic path, lastPage advances even when the page came back
						// empty, so an empty page ends paging once lastPage reaches pageCount.
						lastPage = page;
						hasMore = lastPage < pageCount;
						footerView.setVisibility(View.GONE);
						totalResultCount = animationResults == null ? 0 : animationResults.size();
						resultAdapter.setData(false, null, animationResults);
					} catch (JsonParseException e) {
						e.printStackTrace();
						// Any parse or mapping failure is handled as a network error, with a toast
						// and, on page 1, a retry tip.
						onError(null);
					} catch (JsonMappingException e) {
						e.printStackTrace();
						onError(null);
					} catch (IOException e) {
						e.printStackTrace();
						onError(null);
					}
				}

				@Override
				public void onError(String message) {
					loadingPage = 0;
					footerView.setVisibility(View.GONE);
					Toast.makeText(mainActivity, R.string.prompt_connect_fail,
							Toast.LENGTH_SHORT).show();

					// Later pages only show the toast and hide the footer; the results already on
					// screen stay.
					if (page <= 1) {
						progressBar.setVisibility(View.GONE);
						resultContainer.setVisibility(View.GONE);

						pageTipView.setVisibility(View.VISIBLE);
						pageTipView.setTipText(R.string.prompt_connect_fail);
						pageTipView.setButton(R.string.click_refresh, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The retry reuses the keyword captured for this request rather
								// than re-reading the edit box.
								loadAnimationPage(word, 1);
							}
						});
					}
				}
			}, SEARCH_ANIMATIONS_TAG);
		}
	}

	/**
	 * Hides the footer first, so a failed next-page load stops showing its loading row.
	 */
	private void showSearchError(int page) {
		footerView.setVisibility(View.GONE);
		// A first-page failure shows the page tip with a retry button. Later pages get only the
		// toast.
		if (page == 1) {
			progressBar.setVisibility(View.GONE);
			resultContainer.setVisibility(View.GONE);
			pageTipView.setVisibility(View.VISIBLE);
			pageTipView.setTipText(R.string.prompt_connect_fail);
			pageTipView.setButton(R.string.click_refresh, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The comic retry re-reads the edit box, so it searches whatever text is there
					// when the button is tapped.
					loadComicPage(searchEdit.getText().toString(), 1);
				}
			});
		}

		Toast.makeText(mainActivity, R.string.prompt_connect_fail,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * 搜索漫画结果，code为2表示解析失败，5表示没有结果
	 */
	private void onComicResult(int page, int code, List<OnlineComic> comics) {
		// 漫画列表
		progressBar.setVisibility(View.GONE);
		// Only page 1 changes the tip view: code 2 gives a retry tip, code 5 gives a "no comic"
		// tip with no button, and anything else hides it.
		if (page == 1) {
			switch (code) {
				case 2:
					pageTipView.setVisibility(View.VISIBLE);
					pageTipView.setTipText(R.string.prompt_connect_fail);
					pageTipView.setButton(R.string.click_refresh, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Hides the tip before retrying so the full-screen progress bar for
							// page 1 is visible.
							pageTipView.setVisibility(View.GONE);
							loadComicPage(searchEdit.getText().toString(), 1);
						}
					});
					break;
				case 5:
					pageTipView.setVisibility(View.VISIBLE);
					pageTipView.setTipText(R.string.search_no_comic);

					pageTipView.hideButton();
					break;
				default:
					pageTipView.setVisibility(View.GONE);
					break;
			}
		}
		// comics is non-null only on success; page 1 replaces the shared list and later pages are
		// added to it.
		if (comics != null) {
			Logger2.e("comic", "获取的漫画不是空");
			// Page 1 replaces the list and later comic pages are appended, so the list grows page
			// by page.
			if (page == 1) {
				comicResults.clear();
			}
			comicResults.addAll(comics);
			pageTipView.setVisibility(View.GONE);
			resultContainer.setVisibility(View.VISIBLE);

		} else if (page == 1) {
			Logger2.e("comic", "获取的漫画是空的");
			resultContainer.setVisibility(View.GONE);

			pageTipView.setVisibility(View.VISIBLE);

			//漫画空资源
			MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicResultIsNullForSearch");
		}

		footerView.setVisibility(View.GONE);
		// The adapter gets a copy of the whole merged list each time, so the shown list grows with
		// every page.
		totalResultCount = comicResults == null ? 0 : comicResults.size();
		resultAdapter.setData(isComicMode, comicResults, null);
	}

	/**
	 * 解析热门搜索json
	 */

	private void applyHotKeys(String response) {
		// Only a parsed keyword list that is non-empty replaces hotSearchKeys and redraws the
		// chips; an empty list or an IO or mapping error leaves the current chips.
		Logger2.e("handleHotKeyJson", response);
		try {
			HotSearchKey bithHotkey = ComicKongApp.getInstance().getObjectMapper()
					.readValue(response, HotSearchKey.class);
			// 解析指定的key
			if (bithHotkey != null && bithHotkey.getItems()
					!= null && !bithHotkey.getItems().isEmpty()) {
				// 应用热门关键字
				hotSearchKeys.clear();
				hotSearchKeys.addAll(bithHotkey.getItems());
				renderHotKeys(hotSearchKeys);
			}
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (JsonMappingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Rebuilds every chip from scratch; a null or empty list leaves the existing chips as they
	 * are.
	 */
	private void renderHotKeys(ArrayList<HotSearchKeyItem> hotkeys) {
		if (hotkeys != null && !hotkeys.isEmpty()) {
			hotKeysContainer.removeAllViews();
			int colorLength = HOT_TAG_COLORS.length;
			for (int i = 0; i < hotkeys.size(); i++) {
				// Entries with empty content are skipped, but they still use up an index, so
				// colors and analytics tags follow the list position. Example: with 12 colors, the
				// item at index 13 uses color index 1.
				if (!TextUtils.isEmpty(hotkeys.get(i).getContent())) {
					final String content = hotkeys.get(i).getContent();
					// 设置TextView边距
					LinearLayout.LayoutParams layouLp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Margins and padding are raw pixel values, while setTextSize(14) is in scaled
					// pixels.
					layouLp.setMargins(10, 10, 10, 10);
					TextView textView = new TextView(hotKeysContainer.getContext());
					textView.setBackgroundColor(HOT_TAG_COLORS[i % colorLength]);
					textView.setPadding(40, 15, 40, 15);
					textView.setGravity(Gravity.CENTER);// 字体居中
					textView.setTextSize(14);
					textView.setTextColor(ComicKongApp.getInstance().getResources()
							.getColor(android.R.color.white));
					textView.setText(content);
					textView.setTag(i);
					// 设置按键的监听事件
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag holds the keyword's index in the list and is reported
							// together with the current mode.
							AnalyticsEvents.trackHotWordClick((Integer) v.getTag(), isComicMode);
							// A chip tap searches the chip's own text, and search then writes that
							// text into the edit box.
							search(content);
							// 保存搜索记录到数据库
							new SaveHistoryTask(content, isComicMode).execute();
						}
					});
					hotKeysContainer.addView(textView, layouLp);
				}
			}
		}
	}

	/**
	 * 加载下一页搜索结果
	 */
	private void loadMore() {
		// Does nothing once every page is loaded. The footer stays visible until the page's
		// callback hides it, and the page guard in the load methods stops repeat requests.
		if (lastPage < pageCount) {
			footerView.setVisibility(View.VISIBLE);
			requestSearchPage(isComicMode);
		}
	}

	/**
	 * 关键字联想
	 */

	private void requestAutocomplete(boolean isComic, String keyword) {
		// Sends the trimmed keyword to the autocomplete source for the given mode; both sources
		// fill the same suggestion list.
		if (isComic) {
			fetchComicAutocomplete(keyword);
		} else {
			fetchAnimationAutocomplete(keyword);
		}
	}

	/**
	 * 漫画关键字联想
	 */

	private void fetchComicAutocomplete(String keyword) {
		String enc;
		try {
			// The phrase is URL-encoded as UTF-8 so spaces and non-ASCII characters survive in the
			// query string; the catch only satisfies the checked exception.
			enc = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}

		// Builds a URL of the form base, API path and version followed by
		// /search/autocomplete/?keyphrase=<encoded>&format=json.
		StringBuffer sb = new StringBuffer();
		sb.append(ApiConfig.BASE_URL)
				.append(ApiConfig.API_PATH)
				.append("/")
				.append(ApiConfig.API_VERSION)
				.append("/")
				.append("search")
				.append("/")
				.append("autocomplete")
				.append("/")
				.append("?keyphrase=")
				.append(enc)
				.append("&format=json");

		// The request carries its own tag, so it is not among the requests cancelled by the mode
		// switch or by onDestroy.
		ComicApi.loadUrl(sb.toString(), new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String response) {
				if (TextUtils.isEmpty(response)) {
					Toast.makeText(ComicKongApp.getInstance(), ComicKongApp.getInstance().getString(R.string.no_find_key),
							Toast.LENGTH_SHORT).show();
				} else {

					ArrayList<String> strs = new ArrayList<String>();
					try {
						// Expects an array of objects, each with a "term" field. Any malformed
						// entry throws, shows the toast and keeps the previous suggestions, so it
						// is all or nothing.
						JSONArray array = new JSONArray(response);

						int l = array.length();
						for (int i = 0; i < l; i++) {
							JSONObject obj = array.getJSONObject(i);
							String str = obj.getString("term");
							strs.add(ApiConfig.formatTerm(str));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ComicKongApp.getInstance(), ComicKongApp.getInstance().getString(R.string.no_find_key),
								Toast.LENGTH_SHORT).show();
						return;
					}

					// The suggestion list is made visible before its data is replaced; the notify
					// call then redraws it.
					showSuggestions();
					associateWords.clear();
					associateWords.addAll(strs);
					associateAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onError(String message) {
				pageTipView.setVisibility(View.VISIBLE);
				pageTipView.setTipText(R.string.prompt_connect_fail);
			}
		}, "ComicAssociateKey url");
	}

	/**
	 * 动漫关键字联想
	 */

	private void fetchAnimationAutocomplete(String keyword) {
		ComicApi.loadAnimationAssociate(keyword, new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String response) {
				if (TextUtils.isEmpty(response)) {
					return;
				}

				ArrayList<String> strs = new ArrayList<String>();
				try {
					// Expects an array of strings and drops empty ones. On a parse error the words
					// collected before the failure are still shown.
					JSONArray arr = new JSONArray(response);
					int l = arr.length();
					for (int i = 0; i < l; i++) {
						String str = arr.getString(i);
						if (!TextUtils.isEmpty(str)) {
							strs.add(str);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				showSuggestions();
				associateWords.clear();
				associateWords.addAll(strs);
				associateAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(String message) {
				pageTipView.setVisibility(View.VISIBLE);
				pageTipView.setTipText(R.string.prompt_connect_fail);
			}
		});
	}

	/**
	 * Together with hideSuggestions, this keeps the dimming shadow and the suggestion list visible
	 * or hidden together.
	 */
	private void showSuggestions() {
		shadowView.setVisibility(View.VISIBLE);
		associateList.setVisibility(View.VISIBLE);
	}

	/**
	 * 检索编辑输入框状态改变的监听事件
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		                          int count) {

			// One change is swallowed after each programmatic setText or restore, and both flags
			// are then cleared. Example: search("abc") sets the flag, setText fires this once and
			// takes the else branch, and the next keystroke requests suggestions for the trimmed
			// text. Text that is blank after trimming requests nothing.
			if (!ignoreNextTextChange && !restoringState) {
				String keyword = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(keyword)) {
					// 联想输入
					if (!ignoreNextTextChange) {
						requestAutocomplete(isComicMode, keyword);
					}
					ignoreNextTextChange = false;
				}
			} else {
				ignoreNextTextChange = false;
				restoringState = false;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * 结果列表滑动监听
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// 0：滚动停止
			if (newState == 0 && hasMore && resultLayoutManager.findLastVisibleItemPosition()
					>= totalResultCount - 2) {
				loadMore();
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}
	};

	@Override
	public void onResumeFragment() {

	}

	@Override
	public boolean handleBackPress() {
		boolean handled;
		if (isSearchPage) { // 重置搜索结果
			isSearchPage = false;
			resetResults();
			setResultVisible(isSearchPage);
			refreshMode(isComicMode);
			handled = true;
		} else {
			handled = super.handleBackPress();
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the mode, the view flag, paging and all lists so onActivityCreated can rebuild
		// either view without a network request.
		super.onSaveInstanceState(outState);

		outState.putBoolean(IS_COMIC_KEY, isComicMode);
		outState.putBoolean(IS_SEARCH_PAGE_KEY, isSearchPage);
		outState.putInt(LAST_PAGE_KEY, lastPage);
		outState.putInt(PAGE_COUNT_KEY, pageCount);
		outState.putSerializable(COMIC_DATA_KEY, comicResults);
		outState.putSerializable(ANIMATION_DATA_KEY, animationResults);

		outState.putSerializable(HOT_KEY_KEY, hotSearchKeys);
		outState.putSerializable(HOT_SEARCH_ANIMATION_KEY,
				hotSearchAnimations);
		outState.putSerializable(HOT_SEARCH_COMIC_KEY, hotSearchComics);
	}

	@Override
	public Bundle buildArguments() {
		Bundle bundle = new Bundle();

		bundle.putBoolean(IS_COMIC_KEY, isComicMode);
		bundle.putBoolean(IS_SEARCH_PAGE_KEY, isSearchPage);
		bundle.putInt(LAST_PAGE_KEY, lastPage);
		bundle.putInt(PAGE_COUNT_KEY, pageCount);
		bundle.putSerializable(COMIC_DATA_KEY, comicResults);
		bundle.putSerializable(ANIMATION_DATA_KEY, animationResults);

		bundle.putSerializable(HOT_KEY_KEY, hotSearchKeys);
		bundle.putSerializable(HOT_SEARCH_ANIMATION_KEY,
				hotSearchAnimations);
		bundle.putSerializable(HOT_SEARCH_COMIC_KEY, hotSearchComics);
		return bundle;
	}

	@Override
	public void onDestroy() {
		// 取消网络请求
		super.onDestroy();
		// Cancels only requests tagged as comic or animation result searches; both tags are
		// cancelled together because the fragment is going away.
		ComicKongApp.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return SEARCH_ANIMATIONS_TAG.equals(request.getTag())
						|| SEARCH_COMICS_TAG.equals(request.getTag());
			}
		});
	}

	/**
	 * 保存搜索记录
	 */

	private class SaveHistoryTask extends AsyncTask<Void, Void, Void> {
		private String keyword;
		private boolean isComic;

		public SaveHistoryTask(String keyword, boolean isComic) {
			this.keyword = keyword;
			this.isComic = isComic;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!TextUtils.isEmpty(keyword)) {
				SearchHistory history = new SearchHistory();
				history.keyword = keyword;
				// 0：漫画，1：动漫
				history.searchType = isComic ? 0 : 1;
				history.searchTime = AppUtils.getCurrentTime();
				SearchHistoryTable.saveSearchHistory(mainActivity,
						history);
			}
			return null;
		}
	}

	/**
	 * 读取搜索记录
	 */

	private class LoadHistoryTask extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			return SearchHistoryTable.querySearchHistory(mainActivity,
					isComicMode);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			showHistory(result);
		}

		/**
		 * A null or empty result shows the empty view over a cleared grid; otherwise the rows
		 * replace the old history.
		 */
		private void showHistory(ArrayList<String> result) {
			historyWords.clear();
			if (result != null && result.size() > 0) {
				historyEmptyView.setVisibility(View.GONE);
				historyWords.addAll(result);
			} else {
				historyEmptyView.setVisibility(View.VISIBLE);
			}
			historyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 清除搜索记录
	 */

	private class ClearHistoryTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			AnalyticsEvents.trackHistoryCleanClick(isComicMode);
			return SearchHistoryTable.deleteSearchHistory(mainActivity,
					isComicMode);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onCleared(result);
		}

		private void onCleared(Boolean result) {
			historyWords.clear();
			historyAdapter.notifyDataSetChanged();
			historyEmptyView.setVisibility(View.VISIBLE);
		}
	}

	//hotList
	public class HotGridAdapter extends RecyclerView.Adapter {

		private Context context;
		//动漫或漫画
		private boolean isComicMode;

		@Override
		public int getItemCount() {
			if (isComicMode) {
				return (comicItems == null ? 0 : comicItems.size());
			} else {
				return (animationItems == null ? 0 : animationItems.size());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((HotGridHolder) holder, position);
		}

		// 热门推荐 漫画数据
		private ArrayList<OnlineComic> comicItems = new ArrayList<OnlineComic>();
		// 热门动漫 数据
		private ArrayList<Animation> animationItems = new ArrayList<Animation>();

		public HotGridAdapter(Context context) {
			this.context = context;
			isComicMode = true;
		}

		/**
		 * Replaces only the list for the given mode and keeps the other one, then switches the
		 * shown mode and redraws.
		 */
		public void setData(boolean isComic, ArrayList<OnlineComic> comics, ArrayList<Animation> animations) {
			isComicMode = isComic;
			if (isComic) {
				comicItems.clear();
				if (comics != null) {
					comicItems.addAll(comics);
					Logger2.e("setData+mItemIsComic", "数据的长度:" + comicItems.size());
				}
			} else {
				animationItems.clear();
				if (animations != null) {
					animationItems.addAll(animations);
					Logger2.e("setData+mItemIsanimation", "数据的长度:" + animationItems.size());
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Returns the item from the list of the adapter's current mode; a position outside that
		 * list makes ArrayList.get throw.
		 */
		public Object getItem2(int position) {
			Object result = null;
			if (isComicMode) {
				if (comicItems != null) {
					result = comicItems.get(position);
				}
			} else {
				if (animationItems != null) {
					result = animationItems.get(position);
				}
			}
			return result;
		}

		/**
		 * Every item is sized from the fields set by updateItemSizes, so that method must have run
		 * before the first holder is created.
		 */
		public HotGridHolder createHolder(ViewGroup parent, int viewType) {
			View convertView = LayoutInflater.from(context).inflate(
					R.layout.item_page_comic_grid, parent, false);
			HotGridHolder holder = new HotGridHolder(convertView);
			holder.cover = (ComicSimpleDraweeView) convertView
					.findViewById(R.id.img_item);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.book_info);
			holder.updateBadge = (TextView) convertView
					.findViewById(R.id.book_update_num);
			holder.topTitle = (TextView) convertView
					.findViewById(R.id.top_title);
			holder.topNum = (TextView) convertView.findViewById(R.id.top_num);

			holder.rootView = convertView;

			//设置控件自适应
			ViewGroup.LayoutParams lps = holder.rootView.getLayoutParams();
			lps.width = (int) itemWidth;
			lps.height = (int) gridHeight;
			lps = holder.cover.getLayoutParams();
			lps.width = (int) coverWidth;
			lps.height = (int) coverHeight;

			return holder;
		}

		public void bindItem(HotGridHolder holder, final int position) {
			bindClickListener(holder, position);
			// Passes the position, the item count, one row, columnCount + 1 cut to an int (3.5
			// gives 4), the item width plus padding and the padding to
			// GridItemLayout.applyItemLayout.
			GridItemLayout.applyItemLayout(holder.rootView, position, getItemCount(), 1,
					(int) (columnCount + 1),
					holder.rootView.getLayoutParams(),
					(int) (itemWidth + horizontalPadding),
					(int) horizontalPadding);

			// Right padding equal to horizontalPadding leaves a gap between items in the row.
			holder.rootView.setPadding(0, 0, (int) horizontalPadding, 0);

			// 隐藏不需要的控件
			holder.updateBadge.setVisibility(View.GONE);
			holder.topTitle.setVisibility(View.GONE);
			holder.topNum.setVisibility(View.GONE);
			if (isComicMode) { // 漫画热门推荐

				OnlineComic o = (OnlineComic) getItem2(position);
				if (o != null) { // 漫画封面
					holder.cover.setImageURI(UriUtil.parseUriOrNull(o.cover));
					holder.titleText.setText(o.name); // 漫画名
				}
			} else {
				Animation animation = (Animation) getItem2(position);
				if (animation != null) {
					String cover = getCoverUrl(animation.getImages());
					holder.cover.setImageURI(UriUtil.parseUriOrNull(cover));
					holder.titleText.setText(animation.getTitle());
				}
			}
		}

		public void bindClickListener(HotGridHolder holder, final int position) {
			if (holder != null) {
				holder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						if (isComicMode) {
							MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicRecommendClickedForSearch");
							// The adapter's own mode chooses the detail page, but the
							// empty-results analytics check reads the fragment's result lists.
							if (comicResults == null || comicResults.isEmpty()) {
								MobclickAgent.onEvent(ComicKongApp.getInstance(), "ComicResultIsNullRecommemdClickForSearch");
							}
							// 打开漫画详情
							bundle.putSerializable("onlineComic", (OnlineComic) getItem2(position));
							mainActivity.addPage(PageType.NETBOOKINFO.getCode(), bundle);
						} else {
							MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationRecommendClickedForSearch");
							if (animationResults == null || animationResults.isEmpty()) {
								MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationResultIsNullRecommemdClickForSearch");
							}
							// 打开动漫详情
							bundle.putSerializable("animation", (Animation) getItem2(position));
							mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), bundle);
						}
					}
				});
			}
		}
	}

	public class HotGridHolder extends RecyclerView.ViewHolder {
		public ComicSimpleDraweeView cover;
		public TextView titleText;
		public TextView updateBadge;
		public TextView topTitle;
		public TextView topNum;
		public View rootView;

		public HotGridHolder(View itemView) {
			super(itemView);
		}
	}

	//resultList
	public class ResultAdapter extends
			RecyclerView.Adapter {
		private Context context;
		private boolean isComicMode;

		@Override
		public int getItemCount() {
			if (isComicMode) {
				return (comicItems == null ? 0 : comicItems.size());
			} else {
				return (animationItems == null ? 0 : animationItems.size());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ResultHolder) holder, position);
		}

		private ArrayList<OnlineComic> comicItems = new ArrayList<OnlineComic>();
		private ArrayList<Animation> animationItems = new ArrayList<Animation>();

		private ResultAdapter(Context context) {
			this.context = context;
			isComicMode = true;
		}

		public void setData(boolean isComic,
		                    ArrayList<OnlineComic> comics, ArrayList<Animation> animations) {
			// Only the list for the given mode is replaced; refreshMode and the page callbacks
			// call this with the fragment's full list after every change.
			isComicMode = isComic;
			Logger2.e("adapter", "重新setData");
			if (isComicMode) {
				comicItems.clear();
				if (comics != null) {
					Logger2.e("adapter", "数据的长度：" + comics.size());
					comicItems.addAll(comics);
				}
			} else {
				animationItems.clear();
				if (animations != null) {
					Logger2.e("adapter", "数据的长度：" + animations.size());
					animationItems.addAll(animations);
				}
			}
			Logger2.e("searchdebug", "set data and notifyDataSetChanged==========");
			notifyDataSetChanged();
		}

		public Object getItem3(int position) {
			Object result = null;
			if (isComicMode) {
				if (comicItems != null) {
					result = comicItems.get(position);
				}
			} else {
				if (animationItems != null) {
					result = animationItems.get(position);
				}
			}
			return result;
		}

		public ResultHolder createHolder(ViewGroup parent, int viewType) {
			View convertView = LayoutInflater.from(context).inflate(
					R.layout.item_recycler_comic, parent, false);
			ResultHolder holder = new ResultHolder(convertView);
			holder.cover = (ComicSimpleDraweeView) convertView
					.findViewById(R.id.img_item);
			holder.flagImage = (ImageView) convertView
					.findViewById(R.id.image_flag);
			holder.bookInfo = (TextView) convertView
					.findViewById(R.id.book_info);
			holder.authorText = (TextView) convertView.findViewById(R.id.comic_author);
			holder.maxEpisodeText = (TextView) convertView
					.findViewById(R.id.resource_site_maxepisode);
			holder.resourceCountText = (TextView) convertView
					.findViewById(R.id.resource_count);
			holder.updateTimeText = (TextView) convertView
					.findViewById(R.id.resource_updatetime);
			return holder;
		}

		public void bindItem(ResultHolder holder, final int position) {
			bindClickListener(holder, position);
			// 默认隐藏标记图标
			holder.flagImage.setVisibility(View.GONE);

			if (isComicMode) {
				OnlineComic onlineComic = (OnlineComic) getItem3(position);

				if (onlineComic != null) {
					holder.bookInfo
							.setText(AppUtils.isNullOrNotAvailable(onlineComic.name) ? ""
									: onlineComic.name);
					holder.authorText.setText(AppUtils.isNullOrNotAvailable(onlineComic.author) ? ""
							: onlineComic.author);
					holder.cover.setImageURI(UriUtil.parseUriOrNull(onlineComic.cover));
					// 暂不显示最大集数
					holder.maxEpisodeText.setText("");
					// The resource count is shown for comics and hidden for animations; each
					// branch sets visibility explicitly because a recycled holder may come from
					// the other mode.
					if (holder.resourceCountText.getVisibility() == View.GONE) {
						holder.resourceCountText.setVisibility(View.VISIBLE);
					}

					holder.resourceCountText.setText(onlineComic.unauthorizedResourceCount + "");

					if (onlineComic.status == 1) {
						holder.flagImage.setVisibility(View.VISIBLE);
					}
					Logger2.e("searchdebug", onlineComic.unauthorizedResourceCount + "");
					// 更新时间
					holder.updateTimeText
							.setText(AppUtils.isNullOrNotAvailable(onlineComic.lastUpdateDate) ? "" :
									ComicKongApp.getInstance().getResources().
											getString(R.string.update_date, onlineComic.lastUpdateDate));

				}
			} else {
				Animation animation = (Animation) getItem3(position);
				if (animation != null) {

					String coverUrl = getCoverUrl(animation.getImages());
					// getStaffNames returns null when there is no staff; the joined string is then
					// checked, and an empty author line is shown when it is null or not available.
					String staffName = AppUtils.joinWithPipe(getStaffNames(animation.getStaff()));
					holder.bookInfo.setText(AppUtils.isNullOrNotAvailable(animation.getTitle()) ? "" : animation.getTitle());
					holder.authorText.setText(AppUtils.isNullOrNotAvailable(staffName) ? "" : staffName);
					holder.cover.setImageURI(UriUtil.parseUriOrNull(coverUrl));

					holder.maxEpisodeText.setText("");

					if (holder.resourceCountText.getVisibility() == View.VISIBLE) {
						holder.resourceCountText.setVisibility(View.GONE);
					}

					holder.updateTimeText.setText(AppUtils.isNullOrNotAvailable(animation.getDate_updated()) ? "" :
							ComicKongApp.getInstance().getResources().getString(R.string.update_date,
									animation.getDate_updated()));
				}
			}
		}

		public void bindClickListener(ResultHolder holder, final int position) {
			if (holder != null) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						if (isComicMode) {
							// 打开漫画详情
							bundle.putSerializable("onlineComic", (OnlineComic) getItem3(position));
							mainActivity.addPage(PageType.NETBOOKINFO.getCode(), bundle);
						} else {
							bundle.putSerializable("animation", (Animation) getItem3(position));
							mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), bundle);
						}
					}
				});
			}

		}
	}

	public class ResultHolder extends RecyclerView.ViewHolder {
		public TextView bookInfo;
		public TextView authorText;
		public TextView maxEpisodeText;
		public TextView resourceCountText;
		public TextView updateTimeText;
		public ComicSimpleDraweeView cover;
		public ImageView flagImage;

		public ResultHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * 获取对应名称的集合
	 */
	public List<String> getStaffNames(List<Staff> staffs) {
		if (staffs == null || staffs.isEmpty()) {
			return null;
		}
		List<String> staffNames = new ArrayList<String>();
		for (int i = 0; i < staffs.size(); i++) {
			staffNames.add(staffs.get(i).getName());
		}
		return staffNames;
	}


	/**
	 * 从图片集合中取排序后的最后一张封面图片
	 *
	 * @param images 图片集合
	 * @return 封面图片的url。如果没有封面图片，返回空字符串。
	 */
	public String getCoverUrl(List<Image> images) {
		if (images == null || images.isEmpty()) {
			return "";
		}

		// 把所有的封面图片加入到集合里
		ArrayList<Image> coverImages = new ArrayList<Image>();
		for (int i = 0; i < images.size(); i++) {
			Image image = images.get(i);
			if ("COVER".equalsIgnoreCase(image.getType())) {
				coverImages.add(image);
			}
		}

		if (coverImages == null || coverImages.isEmpty()) {
			return "";
		}

		Collections.sort(coverImages);
		String url = coverImages.get(coverImages.size() - 1).getUrl();

		return url;
	}

}
