/*
 * Shows the detail page of an online comic: a header with cover, name, author, end flag and
 * rating, three tabs whose pages are child fragments, and top and bottom ad slots. onCreateView
 * takes the comic from the arguments or the saved state and sizes the header. On a fresh start it
 * then checks the cached copy in MetaComicDao, requests the comic's resources from the server and
 * loads four ad lists; on restore it only redraws. A JSON reply replaces the comic, redraws the
 * header and writes the comic and its resources back to the database in AsyncTasks. Tab switches
 * store the leaving page's state in pagerStates, and the shown page's scroll moves the header and
 * tabs.
 */
package net.nornevo.reader.comicdetail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.common.util.UriUtil;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.share.ShareHelper;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.CommentApi;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.comicdetail.ObservableScrollView.ObservableScrollFragment;
import net.nornevo.reader.comicdetail.ObservableScrollView.PtrFramelayoutDetails;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.database.ResBookTable;
import net.nornevo.reader.database.SiteTable;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.favorite.FavoriteFragment;
import net.nornevo.reader.main.base.ComicDetailsTabAlt;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.navigations.comicdetails.ComicDetailsPage;
import net.nornevo.reader.main.navigations.comicdetails.GradeComicFragment;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.StringUtils;
import net.nornevo.reader.utils.TimeUtils;

import org.json.JSONObject;

/**
 * 详情页(针对在线漫画)
 */
public class NetBookInfoFragment extends SavedFragment implements
		PtrHandler {

	/**
	 * Bundle key under which putScrollY stores a scroll offset.
	 */
	public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";

	/**
	 * Header block that applyScroll shifts up by the current scroll offset.
	 */
	@Bind(R.id.flexible_layout)
	View flexible_layout;

	@Bind(R.id.comic_details_list_tabs)
	TabLayout mTabLayout;

	@Bind(R.id.comic_details_bg)
	View comic_details_bg;

	@Bind(R.id.comic_details_empty)
	View comic_details_empty;

	@Bind(R.id.comic_details_loading)
	View comic_details_loading;

	@Bind(R.id.comic_details_img_cover)
	ComicSimpleDraweeView mCover;

	@Bind(R.id.image_flag)
	ImageView mEndFlag;

	@Bind(R.id.txt_name)
	TextView mComicName;

	@Bind(R.id.txt_author)
	TextView mComicAuthor;

	@Bind(R.id.btn_add_favorite)
	ImageTextView mComicFavorite;

	@Bind(R.id.btn_grade)
	ImageTextView mComicGrade;

	@Bind(R.id.btn_read)
	ImageTextView mComicReadMore;

	@Bind(R.id.item_rating)
	RatingBar mRating;

	@Bind(R.id.item_rating_num)
	TextView mRatingText;

	/**
	 * Pull-to-refresh container. This fragment is its PtrHandler, and onScrollChanged enables
	 * pulling only while the shown page is at scroll 0.
	 */
	@Bind(R.id.comic_details_ptr_frameLayout)
	PtrFramelayoutDetails mPtrFrameLayout;

	/**
	 * Children are chosen by index. onCreateView shows 2 while loading. updateViews shows 0 once a
	 * comic exists, and 1 when no comic is present on the first refresh.
	 */
	@Bind(R.id.comic_details_animator)
	ViewAnimator mViewAnimator;

	@Bind(R.id.comic_details_adview_top)
	AdView mAdViewTop;

	@Bind(R.id.comic_details_adview_bottom)
	AdView mAdViewBottom;

	private FragmentManager childFragmentManager = null;

	private ComicDetailsPage currentPager = null;

	/**
	 * A transaction being built. Each user begins one when this is null, commits it and resets it
	 * to null, so a committed transaction is never reused.
	 */
	private FragmentTransaction fragmentTransaction = null;

	private ShareHelper shareHelper;
	/**
	 * onResume, saveHistory, clickFavorite and clickReadMore read comic.comicId without a null
	 * check, so the comic must be set before the fragment resumes.
	 */
	private OnlineComic comic;

	/**
	 * Selected tab index, 1 by default. refreshAds uses the episode ad lists only when this is 1.
	 */
	private int currentTab = 1;
	/**
	 * Last capped tab offset, written by updateScroll.
	 */
	private int scrollY;
	/**
	 * Starts as the flexible_space_image_height dimension and grows by the cover height in
	 * updateLayoutSizes. The result is the top margin of the empty, loading and background views,
	 * and it bounds how far the tabs travel.
	 */
	private int flexibleSpaceHeight;
	private int tabHeight;
	private View rootView;

	// 记录当前选择用户状态
	private int favoriteState = -1;

	/**
	 * Replaced by the R.integer.num resource in onCreateView before updateLayoutSizes reads it.
	 */
	private int numColumns = 3;
	/**
	 * Height-to-width ratio of a cover: a 150px wide cover is drawn 200px high.
	 */
	private float coverRatio = 500f / 375;
	/**
	 * Rounds the decimal string of d rather than its binary value, so 2.45f at scale 1 with
	 * HALF_UP gives 2.5 instead of being pulled down by float error. NaN and infinities make
	 * BigDecimal throw NumberFormatException. In that case infinities are returned unchanged and
	 * NaN comes back as NaN.
	 */
	public static float roundToScale(float d, int scale, int round_mode) {
		try {
			BigDecimal bd = new BigDecimal(Float.toString(d));
			bd = bd.setScale(scale, round_mode);
			return bd.floatValue();
		} catch (NumberFormatException ex) {
			if (Double.isInfinite(d)) {
				return d;
			}
			return Float.NaN;
		}
	}

	/**
	 * 4舍5入
	 */
	public static float round(float d, int scale) {
		// bindComic uses this to show the score with one decimal; 3.76 becomes 3.8.
		return roundToScale(d, scale, BigDecimal.ROUND_HALF_UP);
	}

	// 存储pager的各种状态
	private SparseArray<MainActivity.ComicSavedState> pagerStates = new SparseArray<MainActivity.ComicSavedState>();

	/**
	 * Stays true until the first updateViews. Only then can a missing comic switch the animator to
	 * the empty child, so a later failed refresh keeps the current display.
	 */
	private boolean firstRefresh = true;

	/**
	 * Each slot keeps its whole list, so showAd can pick from it again on every refresh. Null
	 * means the slot has no ad. onSaveInstanceState and buildArguments cast these to ArrayList, so
	 * any list stored here must be an ArrayList or null.
	 */
	private List<AdItem2> detailTopAds;
	private List<AdItem2> detailBottomAds;
	private List<AdItem2> episodeTopAds;
	private List<AdItem2> episodeBottomAds;

	/**
	 * Pixel sizes computed by updateLayoutSizes and handed to pages through setListHeight,
	 * setCoverSize and the getters.
	 */
	private float itemWidth;
	private float listHeight;
	private float coverWidth;
	private float coverHeight;
	/**
	 * Holds numColumns plus a half, such as 3.5, or a whole count when the fractional one would
	 * make items narrower than the maximum width.
	 */
	private float columns;
	private float horizontalPadding;
	private float density;

	/**
	 * Container id of the tab pages. notifyPager and onScrollChanged use it to find the shown
	 * page.
	 */
	public final int pagersId = R.id.comic_details_pagers;

	public OnlineComic getComic() {
		return comic;
	}

	/**
	 * A negative offset is skipped, which leaves any earlier value in args.
	 */
	public void putScrollY(int scrollY, Bundle args) {
		if (scrollY < 0) {
			return;
		}

		args.putInt(ARG_SCROLL_Y, scrollY);
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}

	/**
	 * Runs before onCreateView, so shareHelper and childFragmentManager are ready when the views
	 * and tabs are built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		shareHelper = ComicKongApp.getServiceLocator();
		shareHelper.init(getActivity());

		childFragmentManager = getChildFragmentManager();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels this fragment's pending Volley requests so their callbacks are not delivered
		// after destroy.
		cancelRequests();
	}

	/**
	 * Matches requests whose tag equals fragmentTag. The resources load and the grade submit in
	 * this class both pass that tag.
	 */
	private void cancelRequests() {
		ComicKongApp.getInstance().getRequestQueue()
				.cancelAll(new RequestQueue.RequestFilter() {

					@Override
					public boolean apply(Request<?> request) {
						return fragmentTag.equals(request.getTag());
					}
				});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		long startTime = System.currentTimeMillis();

		rootView = inflater.inflate(R.layout.comic_details_net_bookinfo,
				container, false);

		// Fills the @Bind fields from rootView, so it must come before any field access below.
		ButterKnife.bind(this, rootView);
		// Read before initViews, because updateLayoutSizes adds the cover height to this value.
		flexibleSpaceHeight = getResources().getDimensionPixelSize(
				R.dimen.flexible_space_image_height);
		tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);

		density = getResources().getDisplayMetrics().density;

		numColumns = getResources().getInteger(R.integer.num);
		// Shows the loading child until a reply or a restore switches it.
		mViewAnimator.setDisplayedChild(2);

		Bundle intentExtras = getArguments();

		// On a fresh start only the comic comes from the arguments; tab, ad lists, firstRefresh
		// and page states keep their field defaults.
		if (savedInstanceState == null) {
			this.comic = (OnlineComic) intentExtras.get("onlineComic");

			ScrollUtils.addOnGlobalLayoutListener(mTabLayout,
					new Runnable() {
						@Override
						public void run() {
							applyScroll(0, false);
						}
					});
		} else {
			this.comic = (OnlineComic) savedInstanceState
					.get("onlineComic");

			// Saved state may lack the comic. In that case everything is read from the arguments,
			// which buildArguments fills under the same keys.
			if (this.comic != null) {
				this.currentTab = savedInstanceState.getInt("fragmentNum");
				this.detailTopAds = (List<AdItem2>) savedInstanceState.getSerializable("detailTopAdItems");
				this.detailBottomAds = (List<AdItem2>) savedInstanceState.getSerializable("detailBottomAdItems");
				this.episodeTopAds = (List<AdItem2>) savedInstanceState.getSerializable("episodeTopAdItems");
				this.episodeBottomAds = (List<AdItem2>) savedInstanceState.getSerializable("episodeBottomAdItems");
				this.firstRefresh =  savedInstanceState.getBoolean("isFirstRefresh");
				// Per-tab page states that the tab listener saved.
				this.pagerStates = savedInstanceState.getSparseParcelableArray("lines");
			} else {
				this.comic = (OnlineComic) intentExtras.get("onlineComic");
				this.currentTab = intentExtras.getInt("fragmentNum");
				this.detailTopAds = (List<AdItem2>) intentExtras.getSerializable("detailTopAdItems");
				this.detailBottomAds = (List<AdItem2>) intentExtras.getSerializable("detailBottomAdItems");
				this.episodeTopAds = (List<AdItem2>) intentExtras.getSerializable("episodeTopAdItems");
				this.episodeBottomAds = (List<AdItem2>) intentExtras.getSerializable("episodeBottomAdItems");
				this.firstRefresh = intentExtras.getBoolean("isFirstRefresh");
				this.pagerStates = intentExtras.getSparseParcelableArray("lines");
			}
		}

		initViews();

		if (comic != null) {
			// 漫画详情页统计
			MobclickAgent.onEvent(ComicKongApp.getInstance(),
					"enterComic", this.comic.comicId);
		}

		// A fresh start fetches data and ads and adds the first page. On restore, no page is added
		// here.
		if (savedInstanceState == null) {
			loadData(startTime);
			loadAds();
			this.addPagerFragment();
		} else {
			// 延迟加载
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// Posted, so the redraw runs after onCreateView returns. Passing false also
					// tells the shown page it is not user-visible and skips the database writes.
					updateViews(false);
				}
			});
		}

		return rootView;
	}

	/**
	 * Writes the same keys as buildArguments, so either bundle can feed onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putSerializable("onlineComic", comic);
		savedInstanceState.putInt("fragmentNum", currentTab);
		savedInstanceState.putSerializable("detailTopAdItems", (ArrayList<AdItem2>) detailTopAds);
		savedInstanceState.putSerializable("detailBottomAdItems", (ArrayList<AdItem2>) detailBottomAds);
		savedInstanceState.putSerializable("episodeTopAdItems", (ArrayList<AdItem2>) episodeTopAds);
		savedInstanceState.putSerializable("episodeBottomAdItems", (ArrayList<AdItem2>) episodeBottomAds);
		savedInstanceState.putBoolean("isFirstRefresh", firstRefresh);
		savedInstanceState.putSparseParcelableArray("lines", pagerStates);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reread on every resume so changes made elsewhere show up. Both -1 and 0 count as not
		// favorited, and in that case only the text is set; the icon is left as it was.
		favoriteState = FavoriteDb.getStoreFlag(
				mainActivity, this.comic.comicId);

		if (favoriteState == -1 || favoriteState == 0) {
			mComicFavorite.setTextResource(R.string.favourite);
		} else {
			mComicFavorite.setTextResource(R.string.favourited);
			mComicFavorite.setIconResource(R.drawable.comic_store_yes);
		}

		HistoryComic historyComic = HistoryBookDao.findByBookId(mainActivity, this.comic.comicId);

		// A history record with pageIndex -1 hides the continue button, just as a missing record
		// does.
		if (historyComic != null && historyComic.pageIndex != -1) {
			mComicReadMore.setVisibility(View.VISIBLE);
		} else {
			mComicReadMore.setVisibility(View.GONE);
		}

		// Ads are shown again on each resume, with a fresh pick from each list.
		refreshAds();
	}

	@Override
	public void onPause() {
		super.onPause();

		Logger2.debug("insertFromBookInfo", "详情页");

		// 记录历史阅读信息;
		this.saveHistory();
	}

	/**
	 * Stores a local history entry stamped with the server time; episode and page are not set
	 * here. Any exception is caught and returned as false, and onPause ignores the result.
	 */
	private boolean saveHistory() {
		boolean isSaved = true;

		try {
			HistoryComic record = new HistoryComic();

			record.comicId = this.comic.comicId;
			record.timestamp = TimeUtils.getServerTime().toString(
					"yyyy-MM-dd HH:mm:ss");
			record.sourceType = SourceType.ONLINE;

			HistoryBookDao.insertComic(mainActivity, record,
					HistoryBookDao.SaveMode.local);
		} catch (Exception e) {
			isSaved = false;

			e.printStackTrace();
		}

		return isSaved;
	}

	private void loadData(long startTime) {
		fetchComic(startTime);
		loadResources();
	}

	/**
	 * Checks the cache only to decide whether to save. The header is then drawn from this.comic as
	 * passed in, not from the cached copy.
	 */
	private void fetchComic(final long startTime) {
		OnlineComic onlineComic = MetaComicDao.getOnlineComic(
				mainActivity, this.comic.comicId);
		if (onlineComic == null
				|| AppUtils.isNullOrNotAvailable(onlineComic.name)) {
			// Runs in the background, so bindComic below does not wait for the save.
			new SaveComicTask(this.comic).execute();
		}

		bindComic(false);
	}

	private void loadResources() {
		// Without an id there is no URL to build, and the loading child stays shown.
		if (comic == null || AppUtils.isNullOrNotAvailable(comic.comicId)) {
			return;
		}

		// The URL is base, API path, version, then comics/{comicId}/resources, followed by the
		// query from ApiConfig.buildQuery.
		StringBuffer url = new StringBuffer(ApiConfig.baseUrl);
		url.append(ApiConfig.apiPath).append("/")
				.append(ApiConfig.apiVersion).append("/comics/")
				.append(comic.comicId).append("/resources")
				.append(ApiConfig.buildQuery());

		ComicApi.loadDetailJson(url.toString(),
				new ComicApi.JsonCallback() {
					@Override
					public void onJson(JSONObject response) {
						// Called first so the pull indicator stops even when the fragment has lost
						// its activity.
						mPtrFrameLayout.refreshComplete();

						if (!hasActivity()) {
							return;
						}

						// The parsed reply becomes the comic for every later handler, save and
						// share.
						comic = OnlineComic.fromJson(response);

						updateViews(true);
					}

					@Override
					public void onText(String text) {
						// A non-JSON reply keeps the current comic and redraws it. If there is no
						// comic on the first refresh, the empty child shows.
						mPtrFrameLayout.refreshComplete();

						updateViews(false);
					}
				}, "resources url", fragmentTag);
	}

	/**
	 * fetchFromNet is true only for a fresh JSON reply. It makes bindComic save to the database
	 * and marks the shown page as user-visible.
	 */
	private void updateViews(boolean fetchFromNet) {
		bindComic(fetchFromNet);
		notifyPager(fetchFromNet);

		// 添加空的提示
		if (comic == null) {
			if (firstRefresh) {
				mViewAnimator.setDisplayedChild(1);
			}
		} else {
			mViewAnimator.setDisplayedChild(0);
		}

		firstRefresh = false;
	}

	/**
	 * Each field that is missing or unavailable keeps its previous text, so a sparse reply does
	 * not blank the header.
	 */
	private void bindComic(boolean fetchFromNet) {
		long startTime = System.currentTimeMillis();

		if (comic == null
				|| AppUtils.isNullOrNotAvailable(comic.comicId)) {
			return;
		}

		if (!AppUtils.isNullOrNotAvailable(comic.author)){
			mComicAuthor.setText(comic.author + " >");
		}

		if (!AppUtils.isNullOrNotAvailable(comic.cover)) {
			mCover.loadImage(UriUtil.parseUriOrNull(comic.cover),
					rootView, this);
		}

		// 结束标志
		if (comic.status == 1) {
			mEndFlag.setVisibility(View.VISIBLE);
		} else {
			mEndFlag.setVisibility(View.GONE);
		}

		if (!AppUtils.isNullOrNotAvailable(comic.name)) {
			mComicName.setText(comic.name);
		}

		// The stars are set even for 0, but the number is written only for a positive score; 4.25
		// shows as (4.3).
		mRating.setRating(comic.score);
		if (comic.score > 0) {
			float rate = round(comic.score, 1);
			mRatingText.setText("(" + rate + ")");
		}

		// Only fresh server data is saved. The resource list is written twice: once through
		// SiteTable and once through ResBookTable.
		if (fetchFromNet) {
			// 保存在线漫画概要数值
			new SaveComicTask(comic).execute();

			// 保存在线漫画资源
			new SaveOfflineResourcesTask(comic.resources).execute();

			new SaveResourcesTask(comic.resources).execute();
		}
	}

	/**
	 * Requests four slots independently. Each callback keeps the whole list only if a random pick
	 * from it succeeds, then calls refreshAds so the current tab's slot updates whenever a list
	 * arrives. onEmpty leaves the earlier list in place.
	 */
	private void loadAds() {
		ComicApi.loadAds("episode_top", mainActivity.displayWidth, getAdWidth(),
				mainActivity.getScreenSizeInches(), new ComicApi.AdCallback() {
					@Override
					public void onAdsLoaded(List<AdItem2> adItems) {
						AdItemToShow pickedAd = AdParser2
								.pickRandomAd(adItems);
						if (pickedAd != null) {
							episodeTopAds = adItems;
							refreshAds();
						} else {
							episodeTopAds = null;
						}
					}

					@Override
					public void onEmpty() {
					}
				});

		ComicApi.loadAds("detail_top", mainActivity.displayWidth, getAdWidth(),
				mainActivity.getScreenSizeInches(), new ComicApi.AdCallback() {
					@Override
					public void onAdsLoaded(List<AdItem2> adItems) {
						AdItemToShow pickedAd = AdParser2
								.pickRandomAd(adItems);
						if (pickedAd != null) {
							detailTopAds = adItems;
							refreshAds();
						} else {
							detailTopAds = null;
						}
					}

					@Override
					public void onEmpty() {
					}
				});

		ComicApi.loadAds("episode_bottom", mainActivity.displayWidth, getAdWidth(),
				mainActivity.getScreenSizeInches(), new ComicApi.AdCallback() {
					@Override
					public void onAdsLoaded(List<AdItem2> adItems) {
						AdItemToShow pickedAd = AdParser2
								.pickRandomAd(adItems);
						if (pickedAd != null) {
							episodeBottomAds = adItems;
							refreshAds();
						} else {
							episodeBottomAds = null;
						}
					}

					@Override
					public void onEmpty() {

					}
				});

		ComicApi.loadAds("detail_bottom", mainActivity.displayWidth, getAdWidth(),
				mainActivity.getScreenSizeInches(), new ComicApi.AdCallback() {
					@Override
					public void onAdsLoaded(List<AdItem2> adItems) {
						AdItemToShow pickedAd = AdParser2
								.pickRandomAd(adItems);
						if (pickedAd != null) {
							detailBottomAds = adItems;
							refreshAds();
						} else {
							detailBottomAds = null;
						}
					}

					@Override
					public void onEmpty() {
					}
				});
	}

	/**
	 * 获取广告显示宽度, 该值受屏幕大小影响
	 *
	 * @return 广告宽度
	 */
	private int getAdWidth() {
		// Screens under 6 inches get 60dp and larger ones get 90dp, converted to pixels.
		return mainActivity.getScreenSizeInches() < 6 ?
				AppUtils.dpToPx(mainActivity, 60) : AppUtils.dpToPx(mainActivity, 90);
	}

	/**
	 * Tab 1 uses the episode lists, and tabs 0 and 2 use the detail lists. A top list wins, so at
	 * most one slot is visible, and the bottom slot shows only when that tab has no top list.
	 */
	private synchronized void refreshAds() {
		final boolean isResourceTab = currentTab == 1;
		if (isResourceTab) {
			if (episodeTopAds != null) {
				setAdVisibility(true, false);
				showAd(episodeTopAds, true);
			} else if (episodeBottomAds != null) {
				setAdVisibility(false, true);
				showAd(episodeBottomAds, false);
			} else {
				setAdVisibility(false, false);
			}
		} else {
			if (detailTopAds != null) {
				setAdVisibility(true, false);
				showAd(detailTopAds, true);
			} else if (detailBottomAds != null) {
				setAdVisibility(false, true);
				showAd(detailBottomAds, false);
			} else {
				setAdVisibility(false, false);
			}
		}
	}

	private void setAdVisibility(boolean showTop, boolean showBottom) {
		if (showTop) {
			mAdViewTop.setVisibility(View.VISIBLE);
		} else {
			mAdViewTop.setVisibility(View.GONE);
		}

		if (showBottom) {
			mAdViewBottom.setVisibility(View.VISIBLE);
		} else {
			mAdViewBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks again from the list, so each call may show a different item. The slot is already
	 * visible before parsing, and a parse error hides both slots, not only this one.
	 */
	private void showAd(List<AdItem2> ad, final boolean showTop) {
		final AdItemToShow adItem = AdParser2.pickRandomAd(ad);
		if (adItem == null) {
			setAdVisibility(false, false);
		} else {
			PayloadParser.parseFromFile(mainActivity,
					adItem.payloadPath, new PayloadParser.PayloadParserListener() {
						@Override
						public void onParsed(Body body) {
							if (showTop) {
								mAdViewTop.bind(body, adItem.payloadPath,
										adItem.policy, mainActivity.displayWidth,
										mainActivity.displayHeight, false, true);
							} else {
								mAdViewBottom.bind(body, adItem.payloadPath,
										adItem.policy, mainActivity.displayWidth,
										mainActivity.displayHeight, false, true);
							}
						}

						@Override
						public void onError(String message) {
							setAdVisibility(false, false);
						}
					});
		}
	}

	/**
	 * Adds the page for currentTab from an empty saved state, tagged with the tab's label.
	 * commitAllowingStateLoss lets this run even after state has been saved.
	 */
	private void addPagerFragment() {
		if (fragmentTransaction == null) {
			fragmentTransaction = childFragmentManager.beginTransaction();
		}

		currentPager = ComicDetailsTabAlt.restoreFragment(new MainActivity.ComicSavedState(currentTab));
		fragmentTransaction.add(R.id.comic_details_pagers, currentPager,
				ComicDetailsTabAlt.labelOf(currentTab));
		fragmentTransaction.commitAllowingStateLoss();
		fragmentTransaction = null;
	}

	/**
	 * When left is true, the right_enter/left_exit pair is used; otherwise left_enter/right_exit.
	 * executePendingTransactions applies the replace immediately, so findFragmentById returns the
	 * new page. An IllegalStateException from it is only printed.
	 */
	public void showPagerFragment(ComicDetailsPage page, boolean animated, boolean left) {
		if (fragmentTransaction == null) {
			fragmentTransaction = childFragmentManager
					.beginTransaction();
		}

		if (animated) {
			fragmentTransaction.setCustomAnimations(
					left ? R.anim.transition_right_enter : R.anim.transition_left_enter,
					left ? R.anim.transition_left_exit : R.anim.transition_right_exit);
		}

		fragmentTransaction.replace(R.id.comic_details_pagers,
				page, ComicDetailsTabAlt.labelOf(page.getPageIndex()));
		fragmentTransaction.commitAllowingStateLoss();
		fragmentTransaction = null;

		try {
			childFragmentManager.executePendingTransactions();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Casts the shown child to ObservableScrollFragment, so every page placed in the container
	 * must be one.
	 */
	private void notifyPager(boolean userVisible) {
		ObservableScrollFragment currentPager = (ObservableScrollFragment)
				childFragmentManager.findFragmentById(pagersId);
		if (currentPager != null) {
			currentPager.setUserVisible(userVisible);
		}
	}

	/**
	 * A step size of 0.1 lets the stars show fractional scores.
	 */
	private void initViews() {
		DisplayUtils.init(getActivity());

		mRating.setStepSize(0.1F);

		// Hides the bottom ad when a finger moves down more than 20px from where it first touched.
		// Returning false leaves the event unconsumed.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			private float lastTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						if (event.getY() - lastTouchY > 20) {
							if (mAdViewBottom != null) {
								mAdViewBottom.setVisibility(View.GONE);
							}
						}
						break;
				}
				return false;
			}
		});

		updateLayoutSizes();

		mPtrFrameLayout.setPtrHandler(this);

		mTabLayout.setSelectedTabIndicatorHeight(0);
		setupTabs();
	}

	public int getFlexibleSpaceHeight() {
		return flexibleSpaceHeight;
	}

	/**
	 * Example with screenWidth 1080, padding 20, numColumns 3 and a maximum width of 300: columns
	 * is 3.5 and itemWidth is 1060/3.5 = 302.86, which is kept. coverWidth is 282.86, coverHeight
	 * is 377.14, and at density 2 listHeight is 377.14 + 94 = 471.14. With a maximum of 320,
	 * columns becomes floor(1060/320) = 3 and itemWidth becomes 353.33.
	 */
	private void updateLayoutSizes() {
		float maxItemWidth = getResources().getDimension(R.dimen.item_main_grid_img_width);

		horizontalPadding = getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding);
		columns = numColumns + 0.5f;
		itemWidth = (AppConstants.screenWidth - horizontalPadding) / columns;
		if (itemWidth < maxItemWidth) {
			columns = (int) Math.floor((AppConstants.screenWidth - horizontalPadding) / maxItemWidth);
			itemWidth = (AppConstants.screenWidth - horizontalPadding) / columns;
		}
		coverWidth = itemWidth - horizontalPadding;
		coverHeight = coverWidth * coverRatio;
		listHeight = coverHeight + 47 * density;

		ViewGroup.LayoutParams lp = mCover.getLayoutParams();
		lp.width = (int) (coverWidth);
		lp.height = (int) (coverHeight);

		// Adds the cover height to the header height. This runs once per onCreateView, after the
		// dimension has been reread there.
		flexibleSpaceHeight += coverHeight;


		// update top margin
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
				comic_details_empty.getLayoutParams();
		params.setMargins(0, flexibleSpaceHeight, 0, 0);
		params = (ViewGroup.MarginLayoutParams)
				comic_details_loading.getLayoutParams();
		params.setMargins(0, flexibleSpaceHeight, 0, 0);
		params = (ViewGroup.MarginLayoutParams)
				comic_details_bg.getLayoutParams();
		params.setMargins(0, flexibleSpaceHeight, 0, 0);
	}

	public void setListHeight(RecyclerView view) {
		// Rounds to the nearest pixel, so 471.14 becomes 471 and 471.6 becomes 472.
		int h = (int) (listHeight + 0.5);
		view.getLayoutParams().height = h;
	}

	/**
	 * Truncates instead of rounding, so with 471.6 the holder gets 471 while setListHeight gives
	 * 472.
	 */
	public void setCoverSize(View holder, View cover) {
		ViewGroup.LayoutParams holderLp = holder.getLayoutParams();
		holderLp.width = (int) (itemWidth);
		holderLp.height = (int) (listHeight);
		ViewGroup.LayoutParams lp = cover.getLayoutParams();
		lp.width = (int) (coverWidth);
		lp.height = (int) (coverHeight);
	}

	public int getTabTop() {
		return mTabLayout.getTop();
	}

	public float getHorizontalPadding() {
		return horizontalPadding;
	}

	public int getColumnCount() {
		return numColumns;
	}

	public float getItemWidth() {
		return itemWidth;
	}

	private void setupTabs() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		List<String> tabNames = new ArrayList<>();
		tabNames.add("简介");
		tabNames.add("资源");
		tabNames.add("短评");
		// Index i is the page index given to ComicDetailsTabAlt and kept as currentTab: 0 简介, 1 资源, 2 短评.
		for (int i = 0; i < tabNames.size(); i++) {
			TabLayout.Tab tab = mTabLayout
					.newTab();
			View tabView = inflater.inflate(
					R.layout.comic_details_tabs_item, null);
			TextView tabText = (TextView) tabView
					.findViewById(R.id.tab_text);

			tabText.setText(tabNames.get(i));
			tab.setCustomView(tabView);
			tab.setTag(tabText);

			mTabLayout.addTab(tab);
			if (i == currentTab) { // 开始判断currentTab，初始default
				tab.select();
			}
		}

		// The listener is set after the tabs are added, so the initial select above does not
		// trigger it; on a fresh start the first page comes from addPagerFragment.
		mTabLayout
				.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						// Order matters: the leaving page is saved under the old currentTab before
						// currentTab becomes fragmentId.
						int fragmentId = tab.getPosition();
						if (fragmentTransaction == null) {
							fragmentTransaction = childFragmentManager
									.beginTransaction();
						}

						// While the activity is finishing, nothing is switched and currentTab
						// stays unchanged.
						if (!mainActivity.isFinishing()) {
							// 先保存当前pager的状态
							ComicDetailsPage currentPager = (ComicDetailsPage) childFragmentManager
									.findFragmentById(R.id.comic_details_pagers);

							if (currentPager != null) {
								Bundle bundle = currentPager.buildArguments();
								MainActivity.ComicSavedState savedState =
										new MainActivity.ComicSavedState(childFragmentManager
												.saveFragmentInstanceState(currentPager), bundle,
												currentPager.getPageIndex());
								pagerStates.put(currentTab, savedState);
							}

							// 再恢复要显示的目标pager
							MainActivity.ComicSavedState savedState = pagerStates.get(fragmentId);
							// On the first visit to a tab, start from an empty state for that
							// index.
							if (savedState == null) {
								savedState = new MainActivity.ComicSavedState(fragmentId);
							}
							if (savedState.args == null) {
								savedState.args = new Bundle();
							}

							NetBookInfoFragment.this.currentPager = ComicDetailsTabAlt.restoreFragment(savedState);

							showPagerFragment(NetBookInfoFragment.this.currentPager, false, false);

							currentTab = fragmentId;

							((TextView) tab.getTag()).setSelected(true);

							// Selecting tab 2 does not refresh ads, so the slots keep whatever the
							// previous tab showed.
							if (currentTab < 2) {
								refreshAds();
							}
						}

					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
						((TextView) tab.getTag())
								.setSelected(false);
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
					}
				});
	}

	/**
	 * Opens a search results page filtered by the comic's author, with mode 1 passed as it stands.
	 */
	@OnClick(R.id.txt_author)
	void clickAuthor() {
		MobclickAgent.onEvent(ComicKongApp.getInstance(),
				"authorClickedForComicDetailPage");

		// 同一个作者作品
		Bundle bundle = new Bundle();
		bundle.putSerializable("mode", 1);
		bundle.putSerializable("filter", comic.author);

		mainActivity.addPage(PageType.SEARCHRESULT.getCode(), bundle);
	}

	/**
	 * Toggles on favoriteState: anything other than 1 adds the comic. The stored copy gets the
	 * current millis as its timestamp, leaving this.comic unchanged. The broadcast goes out after
	 * both branches.
	 */
	@OnClick(R.id.btn_add_favorite)
	void clickFavorite() {
		if (favoriteState == 1) {
			MobclickAgent.onEvent(ComicKongApp.getInstance(),
					"favCancelButtonForComicDetailPage");

			// 收藏状态取消
			favoriteState = 0;
			mComicFavorite.setTextResource(R.string.favourite);
			mComicFavorite.setIconResource(R.drawable.comic_store_no);
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.cancel_favorite_tip, Toast.LENGTH_SHORT).show();

			FavoriteDb.deleteComic(ComicKongApp.getInstance(),
					comic.comicId);
		} else {
			MobclickAgent.onEvent(ComicKongApp.getInstance(),
					"favButtonForComicDetailPage");

			favoriteState = 1;
			mComicFavorite.setIconResource(R.drawable.comic_store_yes);
			mComicFavorite.setTextResource(R.string.favourited);
			Toast
					.makeText(ComicKongApp.getInstance(),
							R.string.add_favorite_tip,
							Toast.LENGTH_SHORT).show();

			OnlineComic copy = this.comic.copy();
			copy.timestamp = String.valueOf(System.currentTimeMillis());
			FavoriteDb.addComic(
					ComicKongApp.getInstance(), copy);
		}

		Intent favoriteChangedIntent = new Intent(
				FavoriteFragment.ACTION_FAVORITE_CHANGED);
		mainActivity.sendBroadcast(
				favoriteChangedIntent);
	}

	/**
	 * Logged-out users are sent to login. The grade dialog opens only when a comic with an id is
	 * loaded, and the reply message is shown only while the fragment still has its activity.
	 */
	@OnClick(R.id.btn_grade)
	void clickGrade() {
		if (AccountUtils.getCurrentUser() == null) {
			AccountUtils.redirectToLogin(mainActivity);
		} else {
			if (comic != null && !StringUtils.isEmptyValue(comic.comicId)) {
				GradeComicFragment gradeComicFragment = new GradeComicFragment();

				Bundle bundle = new Bundle();
				bundle.putSerializable("onlineComic", comic);
				gradeComicFragment.setArguments(bundle);

				gradeComicFragment.setRatingListener(new GradeComicFragment.RatingListener() {
					@Override
					public void onRatingSelected(int value) {
						CommentApi.submitGrade(comic.comicId,
								value, new UserApi.ResultCallback() {
									@Override
									public void onSuccess(String s) {
									}

									@Override
									public void onComplete(UserApi.ApiResponse response) {
										if (hasActivity()) {
											if (response != null && !TextUtils.isEmpty(response.message)) {
												mainActivity.showMessage(response.message);
											}
										}
									}
								}, fragmentTag);
					}
				});
				gradeComicFragment.show(getChildFragmentManager(), "rating");
			}
		}
	}

	// 续看漫画
	@OnClick(R.id.btn_read)
	void clickReadMore() {
		MobclickAgent.onEvent(ComicKongApp.getInstance(),
				"goonReadingForComicDetailPage");

		HistoryComic historyComic = HistoryBookDao.findByBookId(mainActivity, this.comic
				.comicId);

		// Without a history record nothing happens; onResume already hides the button in that
		// case.
		if (historyComic != null) {
			Intent intent = new Intent(mainActivity, Reader.class);
			Episode episode = new Episode();
			episode.episodeId = historyComic.episodeId;
			episode.resId = historyComic.resId;
			episode.episodeName = historyComic.episodeName;
			// A negative saved page starts the reader at page 0.
			episode.currentPage = historyComic.pageIndex < 0 ? 0 : historyComic.pageIndex;
			episode.cartoonId = historyComic.comicId;

			intent.putExtra("episode", episode);

			startActivity(intent);
		}
	}

	@OnClick(R.id.comic_details_title_left)
	void clickBack() {
		handleBackPress();
	}

	@OnClick(R.id.comic_details_title_right)
	void clickShare() {
		MobclickAgent.onEvent(ComicKongApp.getInstance(),
				"shareInNetbookFragment");

		// Sharing needs both a name and an id, because the target link is built from the id.
		if (comic != null && !TextUtils.isEmpty(comic.name)
				&& !TextUtils.isEmpty(comic.comicId)) {

			shareHelper.setTitle(comic.name);

			// 漫画简介
			shareHelper.setShareContent(comic.description);

			// 漫画大图地址
			shareHelper.setImageUrl(comic.cover);

			// 漫画详情页地址(打开漫画)
			String targetUrl = "http://www.comic-reader.example/open_with_app.html?comic_id=" + comic.comicId;
			shareHelper.setTargetUrl(targetUrl);

			shareHelper.prepareShareContents();
			shareHelper.showShareDialog(comic.name + " " + targetUrl);
		} else {
			mainActivity.showMessage("相关漫画资源未成功加载");
		}
	}

	/**
	 * Null arguments refuse the pull. Otherwise the library allows it only when the content cannot
	 * scroll up any further.
	 */
	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view,
			View view2) {
		if (ptrFrameLayout == null || view == null || view2 == null) {
			return false;
		}

		return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view2);
	}

	/**
	 * Cancels tagged requests still pending, so an older reply cannot overwrite the new one, then
	 * fetches again.
	 */
	@Override
	public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
		// 重新刷新
		cancelRequests();

		loadResources();
	}

	@Override
	public void onResumeFragment() {
	}

	/**
	 * Same keys and values as onSaveInstanceState. onCreateView reads them from the arguments when
	 * the saved state has no comic.
	 */
	@Override
	public Bundle buildArguments() {
		Bundle args = new Bundle();

		args.putSerializable("onlineComic", comic);
		args.putInt("fragmentNum", currentTab);
		args.putSerializable("detailTopAdItems", (ArrayList<AdItem2>) detailTopAds);
		args.putSerializable("detailBottomAdItems", (ArrayList<AdItem2>) detailBottomAds);
		args.putSerializable("episodeTopAdItems", (ArrayList<AdItem2>) episodeTopAds);
		args.putSerializable("episodeBottomAdItems", (ArrayList<AdItem2>) episodeBottomAds);
		args.putBoolean("isFirstRefresh", firstRefresh);
		args.putSparseParcelableArray("lines", pagerStates);

		return args;
	}

	/**
	 * The tab offset is capped at flexibleSpaceHeight - tabHeight. With 600 and 48, a scroll of
	 * 700 becomes 552, which pins the tabs at the top.
	 */
	public void onScrollChanged(int scrollY,
			Scrollable scrollable) {
		Logger2.debug("PtrFramelayoutDetails", "scrollY = " + scrollY);
		mPtrFrameLayout.setPullEnabled(scrollY == 0);

		// Only the scrollable of the currently shown pager moves the header and tabs
		ObservableScrollFragment currentPager = (ObservableScrollFragment)
				childFragmentManager.findFragmentById(pagersId);

		if (currentPager != null) {
			View currentView = currentPager.getView();

			if (currentView != null) {
				Scrollable currentScrollable =
						(Scrollable) currentView.findViewById(R.id.scroll);

				if (currentScrollable != null && currentScrollable == scrollable) {
					int tabScrollY = Math.min(scrollY, flexibleSpaceHeight - tabHeight);

					applyScroll(tabScrollY, false);

					updateScroll(tabScrollY);
				}
			}
		}
	}

	/**
	 * The header moves up by scrollY. The tabs sit at flexibleSpaceHeight - tabHeight and move up
	 * with it, clamped to [0, that value]. With 600 and 48, scroll 0 puts the tabs at 552 and
	 * scroll 552 puts them at 0.
	 */
	private void applyScroll(int scrollY, boolean animated) {
		com.nineoldandroids.view.ViewHelper.setTranslationY(flexible_layout, -scrollY);

		float targetY = -scrollY + flexibleSpaceHeight - tabHeight;
		float translationY = ScrollUtils
				.getFloat(targetY, 0, flexibleSpaceHeight - tabHeight);

		com.nineoldandroids.view.ViewHelper.setTranslationY(mTabLayout, translationY);
	}

	private void updateScroll(int scrollY) {
		setScrollY(scrollY);
	}

	/**
	 * Keeps its own reference to the comic given at construction, so a later replacement of the
	 * fragment's comic does not change what is saved. A null comic returns false without touching
	 * the database.
	 */
	private class SaveComicTask extends AsyncTask<Void, Void, Boolean> {
		private OnlineComic comic;

		public SaveComicTask(OnlineComic comic) {
			this.comic = comic;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return saveComic(params);
		}

		protected Boolean saveComic(Void... params) {
			return comic == null ? false
					: MetaComicDao.saveOnlineComic(ComicKongApp.getInstance(),
					comic);
		}

	}

	/**
	 * Writes the resource list through SiteTable; SaveResourcesTask writes the same list through
	 * ResBookTable.
	 */
	private class SaveOfflineResourcesTask extends AsyncTask<Void, Void, Boolean> {
		private List<Resource> resources;

		@Override
		protected Boolean doInBackground(Void... params) {
			return saveResources(params);
		}

		SaveOfflineResourcesTask(List<Resource> resources) {
			this.resources = resources;
		}

		protected Boolean saveResources(Void... params) {
			return SiteTable.saveSites(ComicKongApp.getInstance(), resources);
		}
	}

	private class SaveResourcesTask extends AsyncTask<Void, Void, Boolean> {
		private List<Resource> resources = null;

		public SaveResourcesTask(List<Resource> resources) {
			this.resources = resources;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return saveResources(params);
		}

		protected Boolean saveResources(Void... params) {
			return ResBookTable.saveResources(ComicKongApp.getInstance(), resources);
		}
	}
}
