/*
 * Runs a full-screen comic reader for one episode. Portrait orientations show it as a pager and
 * landscape orientations as a horizontally scrolling strip. loadEpisode picks a page source by the
 * episode's source type: slide metadata fetched over HTTP, file names listed from a downloaded
 * folder or zip, or entries read from an uploaded archive on background tasks. It then hands a
 * page count and start page to pageAdapter or scrollPageAdapter. Shared fields such as
 * currentPage, pageNames, payloadKey and slideMode link the pager callbacks, seek bars, menu
 * buttons and orientation listener, and mode switches rebuild the active adapter from them. A
 * background HandlerThread refreshes the status bar every two seconds, and onPause writes the
 * reading position to history.
 */
package net.nornevo.reader.comicviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.seldarex.arcfilemanager.entity.FileInfo;
import com.seldarex.unarchiver.P7Zip;
import com.seldarex.unarchiver.P7Zip.OnPasswordCheckListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.share.ShareHelper;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.SlideInfo;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.comicviewer.landscreen.LandScape;
import net.nornevo.reader.comicviewer.landscreen.PageLoader;
import net.nornevo.reader.comicviewer.landscreen.ShaderImageView;
import net.nornevo.reader.comicviewer.view.ComicPageViewPager;
import net.nornevo.reader.comicviewer.view.ComicViewerViewPager;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.file.EpisodeSearchThread;
import net.nornevo.reader.file.archive.ArchiveFile;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.model.ad.Payload.PayloadParser.PayloadParserListener;
import net.nornevo.reader.ui.NowifiTipsView;
import net.nornevo.reader.ui.TouchHorizontalScrollView;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.DialogUtils2.ConfirmListener;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NetworkUtils;
import net.nornevo.reader.utils.PagerPhotoUtils;
import net.nornevo.reader.utils.SignalUtils;
import net.nornevo.reader.utils.SortKeyComparator;
import net.nornevo.reader.utils.io.IoUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import uk.co.senab.photoview.PhotoView;

/**
 * 阅读Activity
 */
public class Reader extends ThemeActivity {

	public static final String CLASS_NAME = Reader.class.getName();
	
	private static final int BRIGHTNESS_OFFSET = 5; 				// 亮度值偏移
	private static final int MAX_BRIGHTNESS = 255; 					// 亮度值最大值
	private static final int REQUEST_CODE_EPISODE = 10001;			// 选集列表请求码
	
	private static final long MENU_HIDE_DELAY = 5000L; 				// 菜单自动隐藏延时
	
	private ShareHelper shareHelper;
	
	// 顶部菜单栏布局
	private View topBarLayout;
	// 后退
	private View backButton;
	// 保存照片
	private View savePhotoButton;
	// 分享
	private View shareButton;
	
	// 漫画阅读页布局
	private View containerView;
	/**
	 * Built once by initBrightnessPopup and toggled by the light button. Its seek bar changes only
	 * this window's brightness and a saved app value, never the system setting.
	 */
	private PopupWindow brightnessPopup;
	private SeekBar brightnessSeekBar;
	
	/**
	 * Usable screen size in pixels, read in onCreate. adjustOrientation swaps the two when the
	 * requested orientation no longer matches them, and loadAds sends them with the ad request.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Real display height minus usable height, i.e. the space the navigation bar takes.
	 * adjustOrientation moves it from one dimension to the other when it swaps width and height.
	 */
	private int navigationBarHeight;
	
	/**
	 * menuHideTimer hides the menu after a delay and is restarted by menu interactions. tapTimer
	 * defers the menu toggle after a tap in the middle half of the screen.
	 */
	private CountDownTimer menuHideTimer;
	private CountDownTimer tapTimer;
	
	/**
	 * Bound to the main thread. Status values computed on the background thread are posted here as
	 * view updates, and onDestroy drops anything still queued, including the delayed listener
	 * enable.
	 */
	private Handler mainHandler;
	
	// 图片适配器
	public net.nornevo.reader.comicviewer.loader.PageLoader pageAdapter;
	/**
	 * Adapter for the landscape strip; pageAdapter above serves the portrait pager. Each load or
	 * mode switch rebuilds only the one that isScrollMode selects.
	 */
	public PageLoader scrollPageAdapter;
	
	// 界面上的widget
	private TextView titleView;
	private LinearLayout rightButtonsLayout;
	private LinearLayout leftButtonsLayout;
	
	private Button screenRotateButton;
	private Button lightButton;
	private Button filterButton;
	private Button volumeButton;
	private Button handModeButton;
	private Button slideDirectionButton;
	private Button divideButton;
	
	private NowifiTipsView noWifiTips;
	
	/**
	 * Portrait display. Page views inside it are looked up by the tag "currentview" plus their
	 * pager position.
	 */
	public ComicViewerViewPager pager;
	public LinearLayout scrollContainer;
	/**
	 * Landscape display. Its pageSplitter holds the per-page layouts and the page count, and it
	 * can be null before a scroll-mode load, which is why most callers test it first.
	 */
	public LandScape landScapeView;
	public TouchHorizontalScrollView horizontalScrollView;
	
	// 底部进度条布局	
	private LinearLayout progressLayout;
	
	private LinearLayout leftHandProgressLayout;
	private LinearLayout rightHandProgressLayout;
	
	private SeekBar leftHandSeekBar;
	private SeekBar rightHandSeekBar;
	
	private TextView leftHandTotalView;
	private TextView leftHandIndexView;
	private TextView rightHandTotalView;
	private TextView rightHandIndexView;
	
	// 状态栏布局
	private ImageView wifiSignalView;
	private ImageView connectTypeView;
	private ImageView mobileSignalView;
	private TextView progressView;
	private ImageView batteryView;
	private TextView timeView;
	
	private Dialog saveDialog;
	private Dialog slidesFailDialog;
	/**
	 * Every dialog opened through the helpers below is added here, so dismissDialogs can cancel
	 * them all in one pass.
	 */
	private List<Dialog> dialogs = new ArrayList<Dialog>();
	
	// 广告负载
	public String payloadKey = null;
	public String payloadUrl;
	public Body payloadBody;
	
	// 广告列表
	public List<AdItem2> adItems = null;
	
	/**
	 * Follows the navigation-hint preference while the menu is hidden. showMenu clears it, and
	 * hideMenu reloads it from preferences.
	 */
	public boolean hintShown = false;
		
	/** 默认设置 */
	private AppSettings preferences;
	
	/**
	 * Slide metadata of an online episode, set by fetchSlides. Its page count is reused by the
	 * mode switches and by the retry button of the page-load dialog.
	 */
	public SlideInfo slideInfo;
	
	/**
	 * File names of a downloaded episode kept as a folder rather than a zip. It stays null for
	 * other sources, so the ".zip" checks in the mode switches must stay in step with loadEpisode.
	 */
	public String[] pictureNames;
	
	public Episode episode;
	public List<Episode> episodes;	
	
	/**
	 * loadArchivePages sets loadMode to 1 for zip or cbz and to 2 for rar or cbr. archiveType is 1
	 * on that path and 2 on the sub-package path.
	 */
	public int loadMode = 0;
	public int archiveType = 0;
	
	/**
	 * slideMode 1 shows the left-hand seek bar and 0 the right-hand one, and 0 also reverses
	 * numbering in updatePageIndicator. filterStyle indexes filterColors. divideMode cycles 0, 1,
	 * 2, and backgroundMode picks one of three container colours.
	 */
	private int slideMode;
	private boolean slideDirectionLeft;
	private int filterStyle = 0;
	private int backgroundMode;
	private int divideMode;
	
	/**
	 * Indexed by filterStyle (0 to 6) through getFilterColor, with style 0 mapping to 0. Adding a
	 * style needs a new entry here plus cases in applyPreferences and cycleFilterStyle, or
	 * getFilterColor would index past the end.
	 */
	private int[] filterColors = new int[] {
			0, 
			1342234975, 
			1358689024, 
			1358927737, 
			1357192220, 
			1342227659, 
			1350664577};
	
	/**
	 * One of the ActivityInfo orientation constants. isScrollMode reads only this field, so the
	 * landscape values mean scroll mode and the portrait values mean page mode everywhere.
	 */
	private int screenOrientation;
	private boolean volumeKeyFlip;
	/**
	 * When true, the orientation listener ignores device rotation. The menu button toggles it and
	 * saves it to preferences.
	 */
	private boolean orientationLocked = true;
	
	private boolean menuVisible = false;
	
	/**
	 * Reading position that onPause saves. loadEpisode builds a fresh one per episode and fills
	 * ids or the local path according to the source type.
	 */
	private HistoryComic historyRecord;
	
	/**
	 * Network generation (1, 2 and 3 pick the 2G, 3G and 4G icons) and signal bar level (0 to 4)
	 * for the mobile status icons. Other values fall back to the 2G and empty icons.
	 */
	private int mobileNetworkType;
	private int mobileSignalLevel;
	
	/**
	 * Percentage from the last battery broadcast, used to choose the battery icon.
	 */
	private int batteryLevel;
	
	/**
	 * Created by initOrientationListener but enabled only one second after pages load.
	 * loadNewEpisode disables it while another episode loads.
	 */
	private OrientationEventListener orientationListener;
	
	/** 滚动模式当前页 */
	private int landscapeIndex;
	
	/**
	 * Zoom reapplied to each newly selected PhotoView. setZoomScale keeps it within 1 to 3, and
	 * scaleLock guards it.
	 */
	private float zoomScale = 1.0F;
	private Object scaleLock = new Object();
	private ProgressDialog loadingDialog;
	/**
	 * Thread whose looper runs statusUpdater through backgroundHandler. onDestroy quits it.
	 */
	private HandlerThread handlerThread;
	private Handler backgroundHandler;
	/**
	 * Set once pages have been handed to an adapter. onPause saves history only when it is true,
	 * so an episode that never loaded writes nothing.
	 */
	private boolean isPageLoaded = false;
	/**
	 * Page index in data order, not pager position. The pager and scroll callbacks update it, and
	 * the save-photo task and mode switches read it.
	 */
	private int currentPage = 0;
	/**
	 * Entry names of zip or archive pages. loadEpisode clears it, and loadPicsWithSubPackage may
	 * replace the list object itself.
	 */
	public List<String> pageNames = new ArrayList<String>();
	/** 滚动模式载入状态 */
	public SparseBooleanArray loadedPages = new SparseBooleanArray();
	/** 正在请求的页图片 */
	public List<ImageLoader.ImageContainer> pendingRequests = new ArrayList<ImageLoader.ImageContainer>();
	
	public interface PageSelectListener {
		public void onPageSelected(int position);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A recreated instance (non-null saved state) calls finish. The setup below still runs,
		// because finish only schedules the teardown.
		if(savedInstanceState!=null){  
            finish();  
        }
		super.onCreate(savedInstanceState);
		shareHelper = ComicKongApp.getServiceLocator();
		shareHelper.init(Reader.this);
		// requestWindowFeature has to come before setContentView below, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		preferences = AppSettings.getInstance();
		volumeKeyFlip = preferences.isVolumeControl();
		orientationLocked = preferences.isScreenOrientationLock();
		screenOrientation = preferences.getScreenOrientation();
		// The saved orientation is requested before inflating. Through isScrollMode it also
		// decides which display initViews makes visible.
		setRequestedOrientation(screenOrientation);

		setContentView(R.layout.activity_reader);
		// Both managers must exist before initViews, because initStatusBar registers
		// signalListener on telephonyManager and reads its network type.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);				
        
		mainHandler = new Handler();
		// Status polling runs on this separate looper thread. Views are touched only through
		// mainHandler.
		handlerThread = new HandlerThread("ReaderBackHandlerThread");
		handlerThread.start();
		backgroundHandler = new Handler(handlerThread.getLooper());		
				
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);		
		
		// These sizes are the usable area. getRealScreenHeight supplies the full height, so the
		// difference is the navigation bar height; if the reflective call fails it returns 0 and
		// the difference becomes negative.
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();		
		navigationBarHeight = getRealScreenHeight() - screenHeight;
				
		// 此处实例化ViewPagerAdapter
		pageAdapter = new net.nornevo.reader.comicviewer.loader.PageLoader(this);
		// Both adapters are created before loadEpisode, which fills only the one matching
		// isScrollMode.
		scrollPageAdapter = new PageLoader(this);
				
		// The episode must be read before initViews, because initTopBar hides the share button
		// based on its source type.
		Intent intent = getIntent();
		episode = (Episode)intent.getSerializableExtra("episode");
		episodes = (List<Episode>)intent.getSerializableExtra("episodes");
		initViews();
		
		applyPreferences();
		
		initOrientationListener();

		// false keeps the episode just read from the launch intent. loadNewEpisode passes true to
		// take the episode from the result intent instead.
		loadEpisode(intent, false);
		
		// One receiver handles both connectivity and battery changes. The battery broadcast is
		// sticky, so the battery icon gets a value right after registration.
		IntentFilter connFilter = new IntentFilter();
		connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(connectivityReceiver, connFilter);
		
		// Sets the first network icons and the wifi tip, then starts the two-second status loop on
		// the background thread.
		updateNetworkState();
		backgroundHandler.post(statusUpdater);
		
	}
	
	// 方向监听事件
	private void initOrientationListener() {
		orientationListener = new OrientationEventListener(this) {
			
			// Maps the device angle to four bands: 0–30 or 330 and up is portrait, 240–300
			// landscape, 60–120 reverse landscape, 150–210 reverse portrait. Angles in the gaps,
			// such as 45 or -1 when the device lies flat, change nothing. A switch happens only
			// when unlocked and when the band differs from screenOrientation, so repeated
			// callbacks inside a band are ignored. For example 270 degrees from portrait hides
			// both displays, requests landscape, rebuilds the scroll strip and saves the choice.
			@Override
			public void onOrientationChanged(int orientation) {
				
				if (!orientationLocked) {				
					if(((orientation >= 0)&&(orientation <= 30) || (orientation >= 330))) { 
						// 竖屏
						if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { 
							if (landScapeView != null) {
								landScapeView.setVisibility(View.GONE);
							}
					        if (pager != null) {
					           pager.setVisibility(View.GONE);
					        }
					        // screenOrientation must be set before adjustOrientation, which
					        // requests it and swaps the stored size to match.
					        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							adjustOrientation();
							switchToPageMode();
					        preferences.setScreenOrientation(screenOrientation);
					    } 				    
					} else if (((orientation >= 240)&&(orientation <=300))) { 
						// 横屏
						if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { 
							if (landScapeView != null) {
								landScapeView.setVisibility(View.GONE);
							}
					        if (pager != null) {
					           pager.setVisibility(View.GONE);
					        }
					        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							adjustOrientation();
							switchToScrollMode();
					        preferences.setScreenOrientation(screenOrientation);
					    } 
					} else if((orientation >= 60)&&(orientation <=120)) { 
						// 反向横屏
						if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) { 
							if (landScapeView != null) {
								landScapeView.setVisibility(View.GONE);
							}
					        if (pager != null) {
					           pager.setVisibility(View.GONE);
					        }
					        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							adjustOrientation();
							switchToScrollMode();
					        preferences.setScreenOrientation(screenOrientation);
					    } 
					} else if((orientation >= 150)&&(orientation <=210)) { 
						// 反向竖屏
						if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) { 
							if (landScapeView != null) {
								landScapeView.setVisibility(View.GONE);
							}
					        if (pager != null) {
					           pager.setVisibility(View.GONE);
					        }
					        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							adjustOrientation();
							switchToPageMode();
					        preferences.setScreenOrientation(screenOrientation);
					    } 
					} 
				}
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback and message on the main handler, including
		// the delayed orientation-listener enable.
		mainHandler.removeCallbacksAndMessages(null);
		orientationListener.disable();
		unregisterReceiver(connectivityReceiver);
		
		loadingDialog = null;
		// Stops the self-reposting status loop before quitting its thread, so no new post lands on
		// a dead looper.
		backgroundHandler.removeCallbacks(statusUpdater);
		handlerThread.quit();
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
				
		pageAdapter = null;
		scrollPageAdapter = null;
		horizontalScrollView = null;
		scrollContainer = null;
		containerView = null;
		noWifiTips = null;
		
		if (pager.getAdapter() != null) {
			pager.setAdapter((PagerAdapter) null);
		}
		
		// The splitter owns the landscape page layouts, and release frees them before the view
		// reference is dropped.
		if (landScapeView.pageSplitter != null) {
			landScapeView.pageSplitter.release();
		}
		
		landScapeView = null;
		pager = null;
	}
	
	/**
	 * Walks the tree depth first, detaching each background drawable's callback. Groups then lose
	 * all their children, and leaf views lose their background. switchToScrollMode runs it on the
	 * pager before the strip takes over.
	 */
	private void recycleView(View v) {
		if (v != null) {
			if (v.getBackground() != null) {
				v.getBackground().setCallback(null);
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i< ((ViewGroup) v).getChildCount(); i++) {
					recycleView(((ViewGroup) v).getChildAt(i));
				}
				((ViewGroup) v).removeAllViews();
			} else {
				v.setBackgroundDrawable(null);
			}
		}
	}
	

	private void initViews() {
		containerView = findViewById(R.id.activity_reader_layout_container);
		// 未连接wifi无提示布局
		noWifiTips = (NowifiTipsView)findViewById(R.id.nowifiTipsView);
		// 状态栏控件
		this.initStatusBar();
		
		// 顶部按钮布局
		this.initTopBar();
				
		// 页面切换容器
		pager = (ComicViewerViewPager)findViewById(R.id.reader_viewpager);
		// Detects a drag past either end. Two consecutive onPageScrolled calls with identical
		// offsets mean the pager cannot move; that is the end if currentPage is the last page,
		// otherwise the first. When scrolling settles (state 0 is idle), the end case offers the
		// next episode and the other case shows the first-page toast.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private float lastPositionOffset = 0.0F;
			private float lastPixelOffset = 0.0F;
			private boolean endReached = false;
			private boolean firstReady = false;
			private int times = 0;
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// 0 表示滚动停止
				if (state == 0) {
					if (endReached) {
						// 打开下一章节
						openNextEpisode();
					} else if (firstReady) {
						showToast("已经是第一页");
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// For example, on the last of 12 pages (currentPage 11), a drag that reports
				// offset 0.0 and 0 pixels twice in a row sets endReached, and any movement clears
				// both flags.
				if (positionOffsetPixels == lastPixelOffset && lastPositionOffset == positionOffset) {
					if (currentPage == pageAdapter.pageCount - 1) {
						endReached = true;
					} else {
						firstReady = true;
					}
					
				} else {
					endReached = false;
					firstReady = false;
				}

				lastPositionOffset = positionOffset;
				lastPixelOffset = positionOffsetPixels;
				
				Logger2.debug("onPageScrolled", "currIndex = " + position + ", mFirstReady = " + firstReady + ", mEndReady = " + endReached + ", times = " + times + ", currIndex = " + position + ", movePercent = " + positionOffset + ", positionOffsetPixels = " + positionOffsetPixels);
			}
			
			@Override
			public void onPageSelected(int position) {
				// Pager positions can differ from data order, for instance with split pages or
				// reversed hand mode, so the position is converted with toDataIndex before it is
				// stored.
				currentPage = pageAdapter.toDataIndex(position);
				
				// For online episodes, a selected position not yet marked in loadedPages opens the
				// retry dialog for that page.
				if (episode.getSourceType() == SourceType.ONLINE && !loadedPages.get(position)) {
					showPageLoadFailDialog(position);
				}
				
				updateProgressBars(pageAdapter.pageCount, position);
				updatePageIndicator();
				
				// Reapplies the shared zoom to the newly selected PhotoView so the scale carries
				// across pages, then asks the pager to scroll that view to its top.
				View currentPageView = pager.findViewWithTag("currentview" + position);
				
				if (currentPageView != null && currentPageView instanceof PhotoView) {
					PhotoView view = (PhotoView)currentPageView;
					 
					if (view.getScale() != zoomScale) {
						view.setScale(zoomScale);
					}
					
					pager.moveToTop(view, currentPage);
				}
				
				// 当前页无效时重置到达末页标志
				if (currentPage < 0) {
					endReached = false;
				}
			}
		});
		
		landScapeView = (LandScape)findViewById(R.id.reader_scroll_view);
		horizontalScrollView = (TouchHorizontalScrollView)findViewById(R.id.horizontal_scroll_view);
		scrollContainer = (LinearLayout)findViewById(R.id.scroll_view_layout);
		
		landScapeView.setHorizontalScrollView(horizontalScrollView);
		landScapeView.setContent(scrollContainer);
		// The strip reports pages by index. currentPage and landscapeIndex are the same value
		// here, and the seek bars take their total from the splitter.
		landScapeView.setPageListener(new LandScape.PageChangeListener() {
			
			@Override
			public void onPageChanged(int page) {
				if (landScapeView != null && landScapeView.pageSplitter != null) {
					currentPage = page;
					landscapeIndex = page;
					updatePageIndicator();
					updateProgressBars(landScapeView.pageSplitter.getPageCount(), page);
				}
			}
		});
		
		// Only one display is visible at a time, chosen from the orientation restored in onCreate.
		if (isScrollMode()) {
			pager.setVisibility(View.GONE);
			landScapeView.setVisibility(View.VISIBLE);		
		} else {
			landScapeView.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * 打开下一章节
	 */
	public void openNextEpisode() {
		
		// Passes the hand mode, the episode and the list to NextEpisodeFragment. The list is cast
		// to ArrayList for the bundle, so episodes must be an ArrayList or null, otherwise the
		// cast throws.
		NextEpisodeFragment fragment = new NextEpisodeFragment();
		Bundle args = new Bundle();
		args.putInt("slideDirectionStatus", slideMode);
		args.putSerializable("episode", episode);
		args.putSerializable("episodes", (ArrayList<Episode>)episodes);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(), "next page");
	}
	
	/**
	 * 初始状态栏控件
	 */
	private void initStatusBar() {
		wifiSignalView = (ImageView)findViewById(R.id.activity_reader_statusbar_iv_wifi_signal);
		connectTypeView = (ImageView)findViewById(R.id.activity_reader_statusbar_iv_mobile_connect_type);
		mobileSignalView = (ImageView)findViewById(R.id.activity_reader_statusbar_iv_mobile_signal_strength);
		progressView = (TextView)findViewById(R.id.activity_reader_statusbar_tv_progress);
		batteryView = (ImageView)findViewById(R.id.activity_reader_statusbar_iv_battery);
		timeView = (TextView)findViewById(R.id.activity_reader_statusbar_tv_time);					
		
		// signalListener receives strength updates from here on, and onDestroy stops it with
		// LISTEN_NONE.
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		mobileNetworkType = SignalUtils.getNetworkGeneration(telephonyManager.getNetworkType());
	}
	
	/**
	 * 初始顶部按钮布局
	 */
	private void initTopBar() {
		topBarLayout = findViewById(R.id.activity_reader_top_bar_layout);
		backButton = findViewById(R.id.activity_reader_topbar_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		savePhotoButton = findViewById(R.id.activity_reader_topbar_save_photo);
		// Toggles the menu, then asks for confirmation. The actual save runs on the app executor
		// after confirmation.
		savePhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
				
				showSavePhotoDialog();
			}
		});
		
		shareButton = findViewById(R.id.activity_reader_topbar_share);
		// Fills the share helper from the stored online comic (name, description, cover) when one
		// exists. A non-empty built title then overrides the name, and the target link carries the
		// comic id.
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
				//友盟统计
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "shareInReader");
				// Without an episode or comic id there is nothing to share, so the click ends
				// after toggling the menu and logging.
				if (episode == null || TextUtils.isEmpty(episode.cartoonId))
					return;
			
				OnlineComic oc= MetaComicDao.getOnlineComic(
						Reader.this,
						episode.cartoonId);
				String title = buildTitle(episode);
				if (oc != null) {
					shareHelper.setTitle(oc.name);
					shareHelper.setShareContent(oc.description);
					shareHelper.setImageUrl(oc.cover);
				}
				
				if (!TextUtils.isEmpty(title)) {
					shareHelper.setTitle(title);
				}
				String targetUrl = "http://www.reader.example/open_with_app.html?comic_id=" + episode.cartoonId;
				shareHelper.setTargetUrl(targetUrl);
				
				
				shareHelper.prepareShareContents();
				
				// The conditional binds before the concatenation, so a null title shares a single
				// space; otherwise it shares the title, a space and the link.
				shareHelper.showShareDialog(title==null?" ":title + " " + targetUrl);
			}
		});
		// Uploaded archives have no comic id for a link, so the share button is hidden for them.
		if (episode.getSourceType() == SourceType.UPLOAD) {
			shareButton.setVisibility(View.GONE);
		}
		
		findViewById(R.id.activity_reader_topbar_episode_list)
			.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(ComicKongApp.getInstance(),"clickEpisodeSelectorInReader");
					openEpisodeList();
				}
			});
		
		titleView = (TextView)findViewById(R.id.activity_reader_topbar_tv_title);
		
		// 左边菜单栏
		leftButtonsLayout = (LinearLayout)findViewById(R.id.activity_reader_menu_line_function_btns_left);
		screenRotateButton = (Button)findViewById(R.id.activity_reader_menu_line_function_btn_screen_rotate_lock);
		screenRotateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "lockDirectionButton");
				// The lock only toggles while the menu is visible; otherwise the click does
				// nothing beyond the analytics event.
				if(menuVisible) {
					orientationLocked = !orientationLocked;
					preferences.setScreenOrientationLock(Boolean.valueOf(orientationLocked));
					screenRotateButton.setBackgroundResource(orientationLocked ? 
							R.drawable.reader_orientation_land
							: R.drawable.reader_orientation_portrait);
					
					showToast(orientationLocked ? getString(R.string.reader_screen_locked) : getString(R.string.reader_screen_unlocked));
				}
			}
		});
		
		lightButton = (Button)findViewById(R.id.activity_reader_menu_line_function_btn_light);
		lightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "lightSettingButton");
				// restartMenuTimer restarts only an existing timer, so each menu action keeps the
				// menu up for another full delay.
				restartMenuTimer();
				toggleBrightnessPopup();
			}
		});
		
		filterButton = (Button)findViewById(R.id.activity_reader_menu_line_function_btn_shadow);
		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cycleFilterStyle();
				restartMenuTimer();
			}
		});
		
		// 右边菜单栏
		rightButtonsLayout = (LinearLayout)findViewById(R.id.activity_reader_menu_line_function_btns_right);
		handModeButton = (Button)findViewById(R.id.activity_reader_menu_line_function_btn_left_right_mode);
		handModeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "rightleftHandSwitch");
				restartMenuTimer();
				toggleHandMode();
			}
		});
		
		slideDirectionButton = (Button)findViewById(R.id.activity_reader_menu_line_function_btn_order_switch);
		slideDirectionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "rightleftPageSwitch");
				restartMenuTimer();
				toggleSlideDirection();
			}
		});
		
		divideButton = (Button)findViewById(R.id.activity_reader_menu_line_function_btn_divide);
		divideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				restartMenuTimer();
				toggleDivideMode();
			}
		});
		
		volumeButton = (Button)findViewById(R.id.activity_reader_menu_line_function_volume);
		updateVolumeButton();
		volumeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read on every key event by dispatchKeyEvent, so the change takes
				// effect at once and is saved for later sessions.
				volumeKeyFlip = !volumeKeyFlip;
				preferences.setVolumeControl(volumeKeyFlip);
				
				updateVolumeButton();
				
				if (volumeKeyFlip) {
					MobclickAgent.onEvent(ComicKongApp.getInstance(), "volumeControl_open");
					Toast toast= Toast.makeText(Reader.this, "音量键翻页模式已打开", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else {
					MobclickAgent.onEvent(ComicKongApp.getInstance(), "volumeControl_close");
					Toast toast= Toast.makeText(Reader.this, "音量键翻页模式已关闭", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		
		progressLayout = (LinearLayout)findViewById(R.id.activity_reader_menu_rela_progress);				
		
		// 进度条
		leftHandProgressLayout = (LinearLayout)findViewById(R.id.activity_reader_menu_progress_line_lefthand_mode_layout);
		leftHandIndexView = (TextView)findViewById(R.id.activity_reader_menu_progress_tv_lefthand_mode_index);
		leftHandTotalView = (TextView)findViewById(R.id.activity_reader_menu_progress_tv_lefthand_mode_total);
		leftHandSeekBar = (SeekBar)findViewById(R.id.activity_reader_menu_progress_seekbar_lefthand_mode);
		// Seeking happens only on release: onStopTrackingTouch treats progress as a page index and
		// jumps there. Touch start cancels the hide timer so the menu stays up while dragging, and
		// release starts it again.
		leftHandSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isScrollMode()) {
					landScapeView.scrollToPage(seekBar.getProgress());
				} else {
					pageAdapter.goToPageInstant(seekBar.getProgress());
				}
				restartMenuTimer();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				cancelMenuTimer();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "dragSeekbarForLeftHand");
				if (isScrollMode()) {
					if (landScapeView.pageSplitter != null) {
						leftHandIndexView.setText(getString(R.string.current_page_index, progress + 1));
						leftHandTotalView.setText(getString(R.string.total_page, landScapeView.pageSplitter.getPageCount()));
						if ((progress + 1) == landScapeView.pageSplitter.getPageCount()) {
							MobclickAgent.onEvent(ComicKongApp.getInstance(), "dragSeekbarToLastForLeftHand");
						}
					}
				} else {
					leftHandIndexView.setText(getString(R.string.current_page_index, progress + 1));
					leftHandTotalView.setText(getString(R.string.total_page, pageAdapter.pageCount));
					
					if ((progress + 1) == pageAdapter.pageCount) {
						MobclickAgent.onEvent(ComicKongApp.getInstance(), "dragSeekbarToLastForLeftHand");
					}
				}
			}
		});
		
		// 右滑页模式布局
		rightHandProgressLayout = (LinearLayout)findViewById(R.id.activity_reader_menu_progress_line_righthand_mode_layout);
		rightHandIndexView = (TextView)findViewById(R.id.activity_reader_menu_progress_tv_righthand_mode_index);
		rightHandTotalView = (TextView)findViewById(R.id.activity_reader_menu_progress_tv_righthand_mode_total);
		rightHandSeekBar = (SeekBar)findViewById(R.id.activity_reader_menu_progress_seekbar_righthand_mode);
		// Same handling as the left bar, but the label counts from the other end.
		rightHandSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isScrollMode()) {
					landScapeView.scrollToPage(seekBar.getProgress());
				} else {
					pageAdapter.goToPageInstant(seekBar.getProgress());
				}
				restartMenuTimer();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				cancelMenuTimer();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "dragSeekbarForRightHand");
				if (isScrollMode()) {
					if (landScapeView.pageSplitter != null) {
						// With 20 pages, progress 0 reads page 20 and progress 19 reads page 1. A
						// result of 0 (progress equal to the count) is raised to 1.
						int currentPage = landScapeView.pageSplitter.getPageCount() - progress;
						if (currentPage == 0) {
							currentPage = 1;
						}
						
						rightHandIndexView.setText(getString(R.string.current_page_index, currentPage));
						rightHandTotalView.setText(getString(R.string.total_page, landScapeView.pageSplitter.getPageCount()));
						
						if (currentPage == landScapeView.pageSplitter.getPageCount()) {
							MobclickAgent.onEvent(ComicKongApp.getInstance(), "dragSeekbarToLastForRightHand");
						}
					}
				} else {
					int currentPage = pageAdapter.pageCount - progress;
					if (currentPage == 0) {
						currentPage = 1;
					}
					rightHandIndexView.setText(getString(R.string.current_page_index, currentPage));
					rightHandTotalView.setText(getString(R.string.total_page, pageAdapter.pageCount));
					
					if (currentPage == pageAdapter.pageCount) {
						MobclickAgent.onEvent(ComicKongApp.getInstance(), "dragSeekbarToLastForRightHand");
					}
				}
			}
		});
	}
	
	private void updateVolumeButton() {
		if (volumeKeyFlip) {
			volumeButton.setBackgroundResource(R.drawable.volume_open);
		}else {
			volumeButton.setBackgroundResource(R.drawable.volume_close);
		}
	}
	
	/**
	 * 根据偏好设置更新界面
	 */
	private void applyPreferences() {
		
		// Copies each saved reader setting into its field and sets the matching button image. It
		// touches views, so it must run after initViews. A stored value outside the switch cases
		// keeps the field but leaves the button image as inflated.
		hintShown = preferences.isNavigationChart();
		
		// 屏幕方向
		if(orientationLocked) {
			screenRotateButton.setBackgroundResource(R.drawable.reader_orientation_land);
		} else {
			screenRotateButton.setBackgroundResource(R.drawable.reader_orientation_portrait);
		}
		
		// 滤色模式
		filterStyle = preferences.getShadowColorStyle();
		switch(filterStyle) {
		case 0:
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_none);
			break;
		case 1:
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_one);
			break;
		case 2:
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_two);
			break;
		case 3:
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_three);
			break;
		case 4:
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_four);
			break;
		case 5:
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_five);
			break;
		case 6:
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_six);
			break;
		}
		
		// 左右手模式
		slideMode = preferences.getSlideDirectionMode();
		
		switch(slideMode) {
		case 0:
			handModeButton.setBackgroundResource(R.drawable.btn_left_mode_selector);
			break;
		case 1:
			handModeButton.setBackgroundResource(R.drawable.btn_right_mode_selector);
			break;
		}
		
		// 翻页方向
		slideDirectionLeft = preferences.isLeftNail();
		if(slideDirectionLeft) {
			slideDirectionButton.setBackgroundResource(R.drawable.btn_slide_direction_left);
		} else {
			slideDirectionButton.setBackgroundResource(R.drawable.btn_slide_direction_right);
		}
		
		// 分页模式
		divideMode = preferences.getBitmapDivideMode();
		
		switch(divideMode) {
		case 0:
			divideButton.setBackgroundResource(R.drawable.btn_no_div);
			break;
		case 1:
			divideButton.setBackgroundResource(R.drawable.btn_auto_div);
			break;
		case 2:
			divideButton.setBackgroundResource(R.drawable.btn_force_div);
			break;
		}
		
		// 设置进度条栏位置
		if(slideMode == 1) {
			rightHandProgressLayout.setVisibility(View.GONE);
			leftHandProgressLayout.setVisibility(View.VISIBLE);
		} else if(slideMode == 0) {
			rightHandProgressLayout.setVisibility(View.VISIBLE);
			leftHandProgressLayout.setVisibility(View.GONE);
		}
		
		// The popup is created here once so its saved brightness is applied at start, before the
		// light button is ever pressed.
		initBrightnessPopup();
		
		// 阅读背景主题色
		backgroundMode = preferences.getReaderBackground();
		
		// Each background sets the container colour plus matching pager text and progress colours.
		// An unknown value leaves the layout defaults.
		switch(backgroundMode) {
		case 0:
			containerView.setBackgroundColor(0xFFFFFFFF); // 白色
			pager.setTextColor(0xFF000000);
			pager.setProgressStyle(0xFFFFFFFF, 0xFF000000, 8);
			break;
		case 1:
			containerView.setBackgroundColor(0xFF000000); // 黑色
			pager.setTextColor(0xFFFFFFFF);
			pager.setProgressStyle(0xFF4D4D4D, 0xFFFFFFFF, 8);
			break;
		case 2:
			containerView.setBackgroundColor(0xFF808080); // 灰色
			pager.setTextColor(0xFFFFFFFF);
			pager.setProgressStyle(0xFF4D4D4D, 0xFFFFFFFF, 8);
			break;
		}
		
		
	}
	
	/**
	 * 初始化亮度弹出框布局
	 */
	@SuppressLint("InflateParams")
	private void initBrightnessPopup() {
		 // Created only on the first call. Later calls keep the existing popup and its listener.
		 if (brightnessPopup == null) {
			 View v = ((LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE))
	                .inflate(R.layout.popwin_brightness_setting, null);
			 
			 brightnessPopup = new PopupWindow(v, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 brightnessPopup.setFocusable(true);
			 brightnessPopup.setOutsideTouchable(true);
			 brightnessPopup.setBackgroundDrawable(new BitmapDrawable());
			 
			 brightnessSeekBar = (SeekBar)v.findViewById(R.id.seekbar_brightness);
			 
			 // 读取保存的亮度值, 如果无,则使用系统值
			 initBrightnessValue();
			 
			 brightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				 @Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				 @Override
				public void onStartTrackingTouch(SeekBar seekBar){}
				 
				 @Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					 // Progress p becomes brightness p + 5, so the lowest setting is 5 of 255.
					 // Each change is saved and applied to the window at once.
					 int value = progress + BRIGHTNESS_OFFSET;
					 ComicKongApp.getInstance().putInt2("brightness_num", value);
					 setWindowBrightness(Reader.this, value); 
				}
			});
		 }		 
	}
	
	private void initBrightnessValue() {
		// Starts from 127 when the system adjusts brightness automatically; otherwise it uses the
		// system value, with 127 when that setting is missing.
		int systemBrightness = 127;
		if (!isSystemBrightnessAuto()) {
			systemBrightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 127);
		}
		
		// 若已保存亮度值,则使用此值
		int wrtValue = ComicKongApp.getInstance().getInt2("brightness_num", -1);
		// Progress is the stored value minus the 5 offset, or the system value minus 5 when
		// nothing is stored. For example, a system value of 127 gives progress 122.
		int brightness = wrtValue == -1 ? systemBrightness - BRIGHTNESS_OFFSET : wrtValue - BRIGHTNESS_OFFSET;
		brightnessSeekBar.setProgress(brightness);
		
		// 判断进来时是否须设置亮度值
		if (wrtValue != -1) {
			int value = wrtValue != -1 ? wrtValue : systemBrightness;
			setWindowBrightness(this, value);
		}
	}
	
	/**
	 * 判断系统亮度是否自动调节
	 */
	private boolean isSystemBrightnessAuto() {
		try {
			int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			return mode== Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * 禁止系统亮度调整
	 */
	public void disableAutoBrightness() {
		ContentResolver cr =getContentResolver(); 
		// Switches the system-wide mode to manual, then notifies observers of the brightness
		// setting URI so listeners pick up the change.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		cr.notifyChange(uri, null);
	} 
	
	
	private void setWindowBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// screenBrightness is a fraction of full brightness and affects only this window; for
		// example, 132 gives 132/255 ≈ 0.52.
		params.screenBrightness = brightness / (float)MAX_BRIGHTNESS;
		activity.getWindow().setAttributes(params);
	}
	
	private void loadEpisode(final Intent intent, boolean seekPrev) {
		// loadAdsPayload picks from whatever adItems holds when it runs. A non-null payloadKey
		// adds one extra slot to every page count below.
		loadAds();
		loadAdsPayload();
				
		isPageLoaded = false;
		int sliderCount = 0;
		pageNames.clear();
		historyRecord = new HistoryComic();
		// When loading from the episode list, the new episode replaces the one from the launch
		// intent before anything else reads it.
		if (seekPrev) {
			episode = (Episode)intent.getSerializableExtra("episode");
		}
		
		// -1 is treated as unread and normalised to the first page, so the adapters always get a
		// start index of 0 or more.
		if (episode.currentPage == -1) {
			episode.currentPage = 0;
		}
		
		currentPage = episode.currentPage;
		
		// The old adapter is detached before any new pages are set.
		clearPager();

		if (episode.getSourceType() == SourceType.ONLINE) {				
			landScapeView.setVisibility(View.GONE);
		
			historyRecord.comicId = episode.cartoonId;
			historyRecord.episodeId = episode.episodeId;
			historyRecord.resId = episode.resId;
			historyRecord.episodeName = episode.episodeName;
			historyRecord.pageIndex = episode.currentPage;
			
			String comicName = buildTitle(episode);
			titleView.setText(comicName);
			// Builds the slides request from the API host and paths, the episode's resource id and
			// episode id, asking for JSON. fetchSlides then loads and applies it.
			StringBuffer buffer = new StringBuffer(ApiConfig.API_HOST);
			buffer.append(ApiConfig.API_RESOURCES_PATH)
					.append("/")
					.append(ApiConfig.GZIP_RESPONSE)
					.append("/resources/")
					.append(episode.resId)
					.append("/episodes/")
					.append(String.valueOf(episode.episodeId))
					.append("/slides/?format=json");
			
			fetchSlides(buffer.toString());
		} else if (episode.getSourceType() == SourceType.DOWN) {
			
			historyRecord.comicId = episode.cartoonId;
			historyRecord.episodeId = episode.episodeId;
			historyRecord.resId = episode.resId;
			historyRecord.episodeName = episode.episodeName;
			historyRecord.source = episode.localPath;
			historyRecord.pageIndex = episode.currentPage;
			
			// 设置窗口标题
			String comicName = buildTitle(episode);
			titleView.setText(comicName);
			
			// A downloaded episode whose file or folder has gone simply closes the reader.
			if (episode.localPath == null || !new File(episode.localPath).exists()) {
				finish();
				return;
			}
						
			// Any path containing ".zip", not only at the end, takes the zip branch. Directory and
			// symlink entries are skipped, so only file entries become pages.
			if (episode.localPath.contains(".zip")) {
				ZipFile zipFile = null;
        		try {
        			zipFile = new ZipFile(episode.localPath);
        			Enumeration<ZipArchiveEntry> zipEntries = zipFile.getEntries();
        			
        			while (zipEntries.hasMoreElements()) {
                		ZipArchiveEntry zipEntry = zipEntries.nextElement();
    	    			if (!zipEntry.isDirectory() && !zipEntry.isUnixSymlink()) {
    	    				pageNames.add(zipEntry.getName());               				
    	    			}
            		}
        		}catch (IOException e) {
        			e.printStackTrace();
        			
        			finish();
        			return;
        		} finally {
        			IoUtils.closeQuietly(zipFile);
        		}
        		
        		sliderCount = pageNames.size();
        		
        		if (sliderCount > 0) {
	        		// Entry order comes from the number in each name rather than plain string
	        		// order; the keys are described inside the comparator.
	        		Collections.sort(pageNames, new Comparator() {
	        			@Override
						public int compare(Object lhs, Object rhs) {
							return compareByNumber((String)lhs, (String)rhs);
						}
						
						public int compareByNumber(String s1, String s2) {
							// Orders entries by the first digit run at or after the last '[' in
							// each name, e.g. "p[2].jpg" before "p[10].jpg". Names with a number
							// come before names without one; two names without compare as 0.
							Pattern p1 = Pattern.compile("\\d+");
							Pattern p2 = Pattern.compile("\\d+");
							Matcher m1 = p1.matcher(s1);
							Matcher m2 = p2.matcher(s2);
							boolean n1 = m1.find(s1.lastIndexOf("[") + 1);
							boolean n2 = m2.find(s2.lastIndexOf("[") + 1);
							if (n1 && n2 
									&& m1.group() != null && m1.group().length() != 0 && m2.group() != null && m2.group().length() != 0) {
								return Integer.compare(Integer.parseInt(m1.group()), Integer.parseInt(m2.group()));
							}
							if (n1 != n2) {
								return n1 ? -1 : 1;
							}
							return 0;
						}
					});
        		}
				
			} else {
				// A folder episode gets its file list already sorted, stored in pictureNames
				// rather than pageNames.
				pictureNames = EpisodeSearchThread.listSortedEpisodes(episode.localPath);
				sliderCount = pictureNames.length;
			}
			
			// An episode with no pages closes the reader rather than showing an empty pager.
			if (sliderCount == 0) {
				finish();
				return;
			}
			
			if (payloadKey != null) {
				sliderCount += 1;
			}

			// In scroll mode the page count and current index are read back from landScapeView
			// after resetPages, rather than taken from the values passed in.
			if (isScrollMode()) {
				scrollPageAdapter.resetPages(sliderCount, episode.currentPage == -1?0 : episode.currentPage, this);
				updateProgressBars(landScapeView.pageSplitter.getPageCount(), landScapeView.currentIndex);
				landscapeIndex = landScapeView.currentIndex;
			} else {
				pageAdapter.resetPages(sliderCount, episode.currentPage != -1? episode.currentPage : 0, divideMode, slideDirectionLeft, slideMode);			
				updateProgressBars(pageAdapter.pageCount, pager.getCurrentItem());
			}
			
			updatePageIndicator();
			
			// The orientation listener is enabled one second after the pages are in place, so
			// rotation cannot rebuild the display while the first load is still being set up.
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					orientationListener.enable();
				}
			}, 1000);
			
			isPageLoaded = true;
		} else if (episode.getSourceType() == SourceType.UPLOAD) {
			// Uploaded archives are parsed off the main thread; the loading dialog stays up until
			// onParseResult finishes or a failure closes the reader.
			showLoading();
			
			historyRecord.source = episode.localPath;
			historyRecord.pageIndex = episode.currentPage;
			
			final File episodeFile = new File(episode.localPath);
			if (TextUtils.isEmpty(episode.localPath) || !episodeFile.exists()) {
				hideLoading();
				showToast(R.string.parse_failed);
				finish();
				return;
			}
			
			titleView.setText(buildTitle(episode));
			
			// Only zip files and the archive kinds known to AppConstants are accepted; any other
			// file closes the reader with a toast.
			if (!AppConstants.isZipFile(episode.localPath) && !AppConstants.isArchiveFile(episode.localPath)) {
				hideLoading();
				showToast("暂不支持该压缩包");
				finish();
				return;
			}
			
			updatePageIndicator();
			
			// 读取压缩包
			new AsyncTask<Void, Void, ParseResult>() {
				@Override
				protected ParseResult doInBackground(Void...param) {
					P7Zip p7zip = null;
					try {
						p7zip = new P7Zip(Reader.this, null, episodeFile);
						// All three callbacks load pages and finish in onParseResult. Both
						// encrypted cases go through the sub-package loader, and only the
						// unencrypted case uses loadArchivePages.
						p7zip.setOnPasswordCheckListener(new OnPasswordCheckListener() {
							
							@Override
							public void onFileNameEncrypt() {
								new AsyncTask<Void, Void, ParseResult>() {
									@Override
									protected ParseResult doInBackground(Void... params) {
										return loadPicsWithSubPackage();
									}
									
									@Override
									protected void onPostExecute(ParseResult result) {
										onParseResult(result);
									}
								}.executeOnExecutor(ComicKongApp.getInstance().getExecutorService());
							}
							
							@Override
							public void onFileEncrypt() {
								new AsyncTask<Void, Void, ParseResult>() {
									@Override
									protected ParseResult doInBackground(Void... params) {
										return loadPicsWithSubPackage();
									}
									
									@Override
									protected void onPostExecute(ParseResult result) {
										onParseResult(result);
									}
								}.executeOnExecutor(ComicKongApp.getInstance().getExecutorService());
							}
							
							@Override
							public void onNoEncrypt() {
								new AsyncTask<Void, Void, ParseResult>() {
									@Override
									protected ParseResult doInBackground(Void... params) {
										return loadArchivePages();
									}
									
									@Override
									protected void onPostExecute(ParseResult result) {
										onParseResult(result);
									}
								}.executeOnExecutor(ComicKongApp.getInstance().getExecutorService());
							}
						});
						
					} catch (IOException e) {
						e.printStackTrace();
						return ParseResult.Fail;
					}
					
					ParseResult result;
					
					// Sub-package archives (kinds the Java readers of loadArchivePages do not
					// read), whether known by name or by content, skip the password check and are
					// parsed right here.
					if (new ArchiveFile(episode.localPath).reader == null) {
						result = loadPicsWithSubPackage();
					} else {
						if (p7zip.containSubPack()) {
							result = loadPicsWithSubPackage();
						} else {
							ArrayList<FileInfo> fileEntries = p7zip.entries();
							// An archive with no entries reports failure on the main thread
							// itself. It then returns Password so onParseResult does not act a
							// second time.
							if (fileEntries == null || fileEntries.size() == 0) {
								ComicKongApp.getInstance().postToMainThread(new Runnable() {
									
									@Override
									public void run() {
										if (!isFinishing()) {
											hideLoading();
											showToast(R.string.parse_failed);
											finish();
										}
										
									}
								});
								
								result = ParseResult.Password;
							} else {
								// 解压第一个文件以触发密码检查
								p7zip.extractSingle(fileEntries.get(0).fileName);
								result = ParseResult.Password;
							}
						}
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(ParseResult result) {
					onParseResult(result);
				}
			}.executeOnExecutor(ComicKongApp.getInstance().getExecutorService());
			
		}
	}
	
	/**
	 * Password results are ignored, because the listener path delivers the real outcome. Fail, or
	 * an empty or null page list, closes the reader with a toast. Otherwise pageNames is sorted
	 * with SortKeyComparator on a background task, and the count (+1 with a payload) goes to the
	 * active adapter starting at episode.currentPage.
	 */
	private void onParseResult(ParseResult result) {
		if (isFinishing() || result == ParseResult.Password) {
			return;
		}
		
		if (result == ParseResult.Fail) {
			hideLoading();
			showToast(R.string.parse_failed);
			finish();
			return;
		}
		
		if (pageNames == null || pageNames.size() == 0) {
			hideLoading();
			showToast(R.string.parse_failed);
			finish();
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				
				// Sets the JDK property that selects the legacy merge sort before sorting the
				// names.
				System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
				long time = System.currentTimeMillis();
				Collections.sort(pageNames, new SortKeyComparator());
				Logger2.error("Collections sort", (System.currentTimeMillis()-time) + "ms=======================================================");
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The activity may have finished while the names were sorting; in that case
				// nothing is touched.
				if (isFinishing()) return;
				
				int sliderCount = pageNames.size();
				if (payloadKey != null) {
					sliderCount += 1;
				}
				
				if (isScrollMode()) {
					scrollPageAdapter.resetPages(sliderCount, episode.currentPage, Reader.this);
					updateProgressBars(landScapeView.pageSplitter.getPageCount(), landScapeView.currentIndex);
					landscapeIndex = landScapeView.currentIndex;
				} else {
					pageAdapter.resetPages(sliderCount, episode.currentPage, divideMode, slideDirectionLeft, slideMode);			
					updateProgressBars(pageAdapter.pageCount, pager.getCurrentItem());
				}
				
				updatePageIndicator();
				
				mainHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						orientationListener.enable();
					}
				}, 1000);
				
				isPageLoaded = true;
				
				hideLoading();
		
			}
		}.executeOnExecutor(ComicKongApp.getInstance().getExecutorService());
		
	
	}
	
	/**
	 * Replaces pageNames with P7Zip's list of pictures including nested packages. When
	 * episode.extra is set, only names containing it are kept: extra "vol2" keeps "vol2/001.jpg"
	 * and drops "vol1/001.jpg". pageNames becomes null if P7Zip returns null, which onParseResult
	 * treats as failure.
	 */
	private ParseResult loadPicsWithSubPackage() {
		archiveType = 2;
		try {
			P7Zip p7zip = new P7Zip(Reader.this, null, episode.localPath);			
			pageNames = p7zip.getPicsWithSubPackage2();
			if (!TextUtils.isEmpty(episode.extra) && pageNames != null) {
				List<String> children = new ArrayList<String>();
				for (int i= 0; i< pageNames.size(); i++) {
					String name = pageNames.get(i);
					if (name.contains(episode.extra)) {
						children.add(name);
					}
				}
				pageNames.clear();
				pageNames.addAll(children);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ParseResult.Fail;
		}
		
		return ParseResult.Success;
	}
	
	/**
	 * Chooses a reader by the end of the lowercased path: zip and cbz use commons-compress with
	 * UTF-8 names, and rar and cbr use ArchiveFile. Any other ending adds nothing yet returns
	 * Success, so onParseResult then fails on the empty list. Read failures set the activity
	 * result code to 1.
	 */
	private ParseResult loadArchivePages() {
    	archiveType = 1;
    	String path = episode.localPath;
    	// Holds the whole lowercased path, not just the extension; only its ending is tested.
    	String extension = path.toLowerCase(Locale.getDefault());
    	if (extension.endsWith("zip") || extension.endsWith("cbz")) {
    		loadMode = 1;
    		ZipFile zipFile = null;
    		try {
        		zipFile = new ZipFile(path, "UTF-8");
        		for (Enumeration<ZipArchiveEntry> zipEntries = zipFile.getEntries(); zipEntries.hasMoreElements();) {
            		ZipArchiveEntry zipEntry = zipEntries.nextElement();
            		String entryFileName = zipEntry.getName();
	    			// Hidden names and "__MACOSX" folders are skipped. Only image files and names
	    			// ending in "nornevo" count as pages.
	    			if (!zipEntry.isDirectory() 
	    				&& !entryFileName.startsWith(".") 
	    				&& !entryFileName.startsWith("__MACOSX")
	    				&& (AppConstants.isImageFile(entryFileName) 
	    				|| entryFileName.toLowerCase(Locale.getDefault()).endsWith("nornevo"))
	    				) {
	    				//Save the name of the file
	    				pageNames.add(entryFileName);
	    			}
        		}
        	}catch (IOException e) {
    			e.printStackTrace();
    			setResult(1);
    			
    			return ParseResult.Fail;
    		} finally {
    			if (zipFile != null) {
    				try {
    					zipFile.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	} else if (extension.endsWith("rar") || extension.endsWith("cbr")) {
    		loadMode = 2;
			// An unsupported rar or cbr returns Fail before any names are added.
			ArchiveFile archiveFile = new ArchiveFile(path);
			
			if (!archiveFile.isSupported()) {
				setResult(1);
				return ParseResult.Fail;
			}
			
			pageNames.addAll(archiveFile.getEntries());
    	}    	
    	
    	return ParseResult.Success;
	}
	
	/**
	 * Runs on the main thread, so the battery icon can be set directly.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				updateNetworkState();
			} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int rawLevel = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				
				// For example, level 45 on scale 50 gives 90, which shows the full-battery icon.
				batteryLevel = rawLevel * 100 / scale;
				updateBatteryIcon();
			}
		}
	};
	
	/*
	 * 网络连接: 0 移动网络, 1 wifi, -1 无网络
	 */
	private int networkType;
	private WifiManager wifiManager;
	private TelephonyManager telephonyManager;
	private int wifiLevel;
	

	/**
	 * networkType is shared with statusUpdater and the signal listener. Wifi sets its level right
	 * away; mobile leaves its icons to the next status tick; no network hides all signal icons.
	 */
	private void updateNetworkState() {
		networkType = NetworkUtils.getNetworkState(this);
		
		switch (networkType) {
		case 0:
			break;
		case 1:
			try {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int rssi = wifiInfo.getRssi();
				
				// RSSI above -50 dBm is three bars, below -70 one bar, and anything between two;
				// for example -60 gives 2.
				if (rssi > -50) {
					wifiLevel = 3;
				} else if (rssi < -70) {
					wifiLevel = 1;
				} else {
					wifiLevel = 2;
				}
				
				updateWifiIcon();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			break;
		default:
			hideStatusIcons();
			
			break;
		}
		
		// The tip appears only for online episodes when not on wifi and the reading-prompt setting
		// is on. Without any network it shows the no-link text, otherwise the mobile-data warning.
		if (noWifiTips != null) {
			if (episode.getSourceType() == SourceType.ONLINE) {
				// 判断当前网络是否为WIFI且是否提示
				if (networkType != 1 && AppSettings.getInstance().isPromptWhileReading()) {
					String showMsg = networkType == -1 ? getString(R.string.no_netlink) :
						getString(R.string.in_non_wifi_network_tips);
					noWifiTips.show("" + showMsg);
				} else {				
					noWifiTips.hide();
				}
			} else {
				noWifiTips.hide();
			}
		}
	}
	
	
	/*
	 * 缩放倍数
	 */
	
	public synchronized float getZoomScale() {
		// Both accessors lock the instance and scaleLock, so reads and writes from any thread see
		// a complete value.
		synchronized (scaleLock) {
			return zoomScale;
		}
	}
	
	public synchronized void setZoomScale(float zoomScale) {
		synchronized (scaleLock) {
			// Clamped to the range 1 to 3: 5 is stored as 3 and 0.5 as 1.
			this.zoomScale = zoomScale > 3f ? 3f : zoomScale;
			this.zoomScale = this.zoomScale < 1f ? 1f : this.zoomScale;
		}
	}

	private SignalStrengthListener signalListener = new SignalStrengthListener();
	
	/**
	 * Only records the level while on mobile data; the icon itself is redrawn by the next
	 * statusUpdater tick.
	 */
	protected class SignalStrengthListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			
			if (networkType == 0) {
				mobileSignalLevel = SignalUtils.getSignalLevel(signalStrength);
			}
		}
	}
	
	/*
	 * 定时刷新状态栏的网络与时间
	 */
	private Runnable statusUpdater = new Runnable() {
		
		// Runs on the background thread and reposts itself every 2000 ms until onDestroy removes
		// it. It only computes values, and each update call posts the view work to mainHandler.
		@Override
		public void run() {
			if (networkType == 1) {
				try {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int rssi = wifiInfo.getRssi();
					
					if (rssi > -50) {
						wifiLevel = 3;
					} else if (rssi < -70) {
						wifiLevel = 1;
					} else {
						wifiLevel = 2;
					}
					
					updateWifiIcon();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} else if (networkType == 0) {
				// Re-reads the network generation each tick, so a change from 3G to 4G shows
				// within two seconds.
				mobileNetworkType = SignalUtils.getNetworkGeneration(telephonyManager.getNetworkType());
				updateMobileIcon();
            } else {
            	hideStatusIcons();
            }
			
			updateClock();
			
			backgroundHandler.postDelayed(statusUpdater, 2000);
		}
	};
	
	private void updateWifiIcon() {
		// Shows only the wifi icon; any level outside 1 to 3 uses the three-bar image.
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				wifiSignalView.setVisibility(View.VISIBLE);
				connectTypeView.setVisibility(View.GONE);
				mobileSignalView.setVisibility(View.GONE);
				
				switch(wifiLevel) {
				case 1:
					wifiSignalView.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_1);
					break;
				case 2:
					wifiSignalView.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_2);
					break;
				case 3:
					wifiSignalView.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_3);
					break;
				default:
					wifiSignalView.setImageResource(R.drawable.activity_reader_statusbar_wifi_signal_3);
					break;
				}
			}
		});
	}
	
	private void updateMobileIcon() {
		// Shows the connection type and signal icons and hides wifi; unknown values fall back to
		// the 2G and empty-signal images.
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				wifiSignalView.setVisibility(View.GONE);
				connectTypeView.setVisibility(View.VISIBLE);
				mobileSignalView.setVisibility(View.VISIBLE);
				
				switch (mobileNetworkType) {
				case 1:
					connectTypeView.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_2g);
					break;
				case 2:
					connectTypeView.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_3g);
					break;
				case 3:
					connectTypeView.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_4g);
					break;
				default:
					connectTypeView.setImageResource(R.drawable.activity_reader_statusbar_mobile_connect_type_2g);
					break;
				}
				
				switch (mobileSignalLevel) {
				case 0:
					mobileSignalView.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_0);
					break;
				case 1:
					mobileSignalView.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_1);
					break;
				case 2:	
					mobileSignalView.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_2);
					break;
				case 3:
					mobileSignalView.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_3);
					break;
				case 4:
					mobileSignalView.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_4);
					break;
				default:
					mobileSignalView.setImageResource(R.drawable.activity_reader_statusbar_mobile_signal_strength_0);
					break;	
				}		
			}
		});
	}
	
	/**
	 * In page mode with slideMode 0 the count runs backwards: with 10 pages and pager item 2,
	 * nowPage becomes 7 and the text reads 8/10. Scroll mode uses landscapeIndex and the
	 * splitter's count and shows nothing until the splitter exists.
	 */
	public void updatePageIndicator() {
		if (progressView != null) {
			if (isScrollMode()) {
				if (landScapeView != null && landScapeView.pageSplitter != null) {
					progressView.setText(getComicName() + " " +(landscapeIndex + 1) + "/" + landScapeView.pageSplitter.getPageCount());
				}
			} else {
				int nowPage = pager.getCurrentItem();
				if (slideMode == 0) {
					nowPage = pageAdapter.pageCount - 1 - nowPage;
				}

				progressView.setText(getComicName() + " " +(nowPage + 1) + "/" + pageAdapter.pageCount);
			}
		}
	}
	
	private void updateBatteryIcon() {
		// Bands are below 5, 5–19, 20–39, 40–59, 60–89, and 90 and up; for example, 59 shows the
		// 60 percent icon.
		if (batteryLevel < 5) {
			batteryView.setImageResource(R.drawable.activity_reader_statusbar_battery_5_percent);
		} else if (batteryLevel >= 5 && batteryLevel < 20) {
			batteryView.setImageResource(R.drawable.activity_reader_statusbar_battery_20_percent);
		} else if (batteryLevel >= 20 && batteryLevel < 40) {
			batteryView.setImageResource(R.drawable.activity_reader_statusbar_battery_40_percent);
		} else if (batteryLevel >= 40 && batteryLevel < 60) {
			batteryView.setImageResource(R.drawable.activity_reader_statusbar_battery_60_percent);
		} else if (batteryLevel >= 60 && batteryLevel < 90) {
			batteryView.setImageResource(R.drawable.activity_reader_statusbar_battery_80_percent);
		} else {
			batteryView.setImageResource(R.drawable.activity_reader_statusbar_battery_100_percent);
		}
	}
	
	private void hideStatusIcons() {
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				wifiSignalView.setVisibility(View.GONE);
				connectTypeView.setVisibility(View.GONE);
				mobileSignalView.setVisibility(View.GONE);
			}
		});
	}
	
	protected void updateClock() {
        // The time is formatted on the calling background thread, and only the text update is
        // posted to the main thread.
        final String clock = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(timeView != null) {
					timeView.setText("" + clock);
				}
			}
		});
    }
	
	/**
	 * Runs on the app executor; any exception while saving counts as failure, and the toast is
	 * posted back to the UI thread.
	 */
	private Runnable savePhotoTask = new Runnable() {
		@Override
		public void run() {
			boolean result;
			try {
				result = saveBitmapToFile();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			
			final boolean savedResult = result;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (savedResult) {
						showToast(R.string.save_successed);
					} else {
						showToast(R.string.save_failed);
					}
				}
			});
		}
		
		// Finds the bitmap of the current page and writes it as a PNG under the cache directory's
		// photo folder. It returns false at each point where the view, drawable or bitmap is
		// missing or recycled.
		private boolean saveBitmapToFile() {
			// 存放当前页的绘图
			Bitmap drawncache = null;
			
			if (episode == null) {
				return false;
			}
			
			// 在滚动模式下获取当前页
			if (isScrollMode()) {
				// In scroll mode the page's FrameLayout is taken from the splitter by currentPage,
				// and its first child must be a ShaderImageView.
				FrameLayout currentLayout = landScapeView.pageSplitter.pageLayouts.get(currentPage);
				View child = currentLayout.getChildAt(0);
				if (!(child instanceof ShaderImageView)) {
					return false;
				}
				
				BitmapDrawable drawncache2 = (BitmapDrawable)((ShaderImageView)child).getDrawable();
				if (drawncache2 == null) {
					return false;
				}
				
				drawncache = drawncache2.getBitmap();
				if (drawncache == null || drawncache.isRecycled()) {
					return false;
				}
			} else {
				if (pager == null) {
					return false;
				}

				// In page mode the data index is converted back to a display position to find the
				// view tagged "currentview" plus that position.
				View currentPageView = pager.findViewWithTag("currentview" + pageAdapter.toDisplayIndex(currentPage));
				if (currentPageView == null) {
					return false;
				}
				
				if (currentPageView instanceof PhotoView) {
					drawncache = (Bitmap)currentPageView.getTag(R.id.photoview_bitmap);
				} else {
					// A page view that is not a PhotoView is treated as a nested
					// ComicPageViewPager. The bitmap is then read from its current child, tagged
					// "currentviewchild" plus that child's index.
					ComicPageViewPager pageViewPager = (ComicPageViewPager)currentPageView;
					if (pageViewPager.getAdapter() == null) {
						return false;
					}
					
					int index = pageViewPager.getCurrentItem();
					drawncache = (Bitmap)pageViewPager.findViewWithTag("currentviewchild" + index)
							.getTag(R.id.photoview_bitmap);
				}
			}
			
			if (drawncache == null || drawncache.isRecycled()) {
				return false;
			}
			
			StringBuilder builder = new StringBuilder(AppUtils.getCacheDir(Reader.this));
			if (TextUtils.isEmpty(builder)) {
				return false;
			}
			
			builder.append(File.separator).append("photo");
			File photoFile = new File(builder.toString());
			if (!photoFile.exists()) {
				photoFile.mkdirs();
			}
			
			// Names join the archive file name (for uploads) or episode id with the bitmap hash
			// code and page; for example, episode 42 page 3 gives "42-<hash>-page-3.png". An
			// upload with an empty path leaves only the photo folder path in the builder.
			if (episode.getSourceType() == SourceType.UPLOAD) {
				if (!TextUtils.isEmpty(episode.localPath)) {
					String fileName = episode.localPath.substring(episode.localPath.lastIndexOf("/") + 1);
					builder.append(File.separator)
						.append(fileName)
						.append("-")
						.append(drawncache.hashCode())
						.append("-page-")
						.append(currentPage)
						.append(".png");
				}
			} else {
				builder.append(File.separator)
					.append(episode.episodeId)
					.append("-")
					.append(drawncache.hashCode())
					.append("-page-")
					.append(currentPage)
					.append(".png");
			}

			if (drawncache == null || TextUtils.isEmpty(builder.toString())) {
				return false;
			}
			
			Logger2.debug("saveFile", builder.toString());
			FileUtil.saveBitmap(drawncache, new File(builder.toString()));
			
			return true;
		}
	};
	
	private void showSavePhotoDialog() {
		// The confirm callback runs savePhotoTask on the app executor; cancelling does nothing.
		saveDialog = DialogUtils2.showDeleteConfirm(Reader.this, getString(R.string.reader_save_photo_tip),
				new ConfirmListener() {						
					@Override
					public void onConfirm() {
						MobclickAgent.onEvent(ComicKongApp.getInstance(), "saveImageForReader");
						ComicKongApp.getInstance().getExecutorService().execute(savePhotoTask);
					}
					
					@Override
					public void onCancel() {							
					}
				});
		dialogs.add(saveDialog);
	}

	public void showConnectFailDialog(){
		Dialog dialog=DialogUtils2.showConnectFailDialog(this);
		dialogs.add(dialog);
	}
	
	public void showSlidesFailDialog(){
		// The only button closes the reader; the dialog is kept in both this field and the list so
		// dismissDialogs can bring it back.
		slidesFailDialog=DialogUtils2.showNetworkTip(this, 
				getString(R.string.comic_get_slides_fail_title), getString(R.string.comic_get_slides_fail_msg), 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		dialogs.add(slidesFailDialog);
	}

	@SuppressLint("InflateParams")
	public void showPageLoadFailDialog(int idx){
		// 页码从0开始，提示时加1
		if(!isScrollMode()){
			idx=pageAdapter.toDataIndex(idx);
		}
		final Dialog dialog =  new Dialog(this ,R.style.dialog_select_download_time);
		View view = LayoutInflater.from(this ).inflate(R.layout.activity_reader_connect_fail_dialog_layout, null);
		TextView tv_message=(TextView)view.findViewById(R.id.textView_delete_message);
		tv_message.setText("第"+(idx+1)+"页加载失败，请检查连接");
		final int finalIndex=idx;
		TextView ok_btn=(TextView)view.findViewById( R.id.delete_dailog_ok);
		ok_btn.setOnClickListener(new View.OnClickListener() {//重新加载
			
			@Override
			public void onClick(View arg0) {
				if(isScrollMode()){
					// Retry rebuilds the active adapter from slideInfo's page count (+1 with a
					// payload), starting at the failed page; it relies on slideInfo being set.
					scrollPageAdapter.resetPages(payloadKey == null ? slideInfo.getPage_count() : (slideInfo.getPage_count() + 1), finalIndex, Reader.this);
				}else{
					pageAdapter.resetPages(payloadKey == null ? slideInfo.getPage_count() : slideInfo.getPage_count() + 1, finalIndex, divideMode,slideDirectionLeft,slideMode);
				}
				dialog.dismiss();
			}
		});
		
		TextView no_btn=(TextView)view.findViewById(R.id.delete_dailog_cancel);
		no_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
        
		dialog.setContentView(view);
		
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		Window win = dialog.getWindow();
		LayoutParams lp = win.getAttributes();
		// The dialog takes 80 percent of the display width, e.g. 864 of 1080 pixels, and cannot be
		// dismissed with back.
		lp.width = (int) (displayWidth * 0.8);
		win.setAttributes(lp);
		dialog.setCancelable(false);
		if(!isFinishing()){
			dialog.show();
			dialogs.add(dialog);
		}
	}
	
	/**
	 * Notes whether the save and slides-fail dialogs were showing, cancels every tracked dialog
	 * and empties the list. It then reopens only those two, so they appear again as new instances.
	 */
	public void dismissDialogs(){
		
		boolean p_isShowing=saveDialog==null ? false :saveDialog.isShowing();
		boolean s_isShowing=slidesFailDialog==null ? false : slidesFailDialog.isShowing();
		
		for(int i=0;i<dialogs.size();i++){
			Dialog dialog=dialogs.get(i);
			if(dialog!=null && dialog.isShowing()){
				dialog.cancel();
			}
		}
		dialogs.clear();
		
		if(p_isShowing){
			showSavePhotoDialog();
		}
		
		if(s_isShowing){
			showSlidesFailDialog();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a confirmed result from the episode list loads a new episode; any other result
		// keeps the current one.
		if (requestCode == REQUEST_CODE_EPISODE && resultCode == RESULT_OK) {
			loadNewEpisode(data);
		}
	}
	
	public void loadNewEpisode(Intent intent) {
		// The listener is disabled during the reload; the load path enables it again one second
		// after the new pages are set.
		this.orientationListener.disable();
		
		loadEpisode(intent, true);	
		
		updateNetworkState();
	}
	
	private void fetchSlides(String url) {
		showLoading();
		// Success parses SlideInfo with the app's shared Jackson mapper; empty responses, parse
		// errors and request errors close the reader with a toast.
		ComicApi.loadUrl(url, new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String response) {
				// A response that arrives after the reader began finishing is dropped without
				// touching the views.
				if (isFinishing()) {
					return;
				}
				hideLoading();
				if (TextUtils.isEmpty(response)) {
					showToast(R.string.fetch_data_failed);
					finish();
					return;
				}
				try {
					slideInfo = ComicKongApp.getInstance().getObjectMapper().readValue(response, SlideInfo.class);
					// A parsed response without slides keeps the reader open behind a dialog whose
					// button closes it.
					if (slideInfo == null || slideInfo.getSlides() == null || slideInfo.getSlides().isEmpty()) {
						slidesFailDialog = DialogUtils2.showNetworkTip(Reader.this,
								getString(R.string.comic_get_slides_fail_title),
								getString(R.string.comic_get_slides_fail_msg),
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										finish();
									}
								});
						dialogs.add(slidesFailDialog);
						return;
					}
					int count;
					if (payloadKey != null) {
						count = slideInfo.getPage_count() + 1;
					} else {
						count = slideInfo.getPage_count();
					}
					if (isScrollMode()) {
						if (scrollPageAdapter == null) {
							return;
						}
						// Starts at the history record's page index, which loadEpisode copied from
						// the episode, falling back to 0 for -1.
						scrollPageAdapter.resetPages(count, historyRecord.pageIndex != -1 ? historyRecord.pageIndex : 0, Reader.this);
						updateProgressBars(landScapeView.pageSplitter.getPageCount(), landScapeView.currentIndex);
						landScapeView.setVisibility(View.VISIBLE);
						landscapeIndex = landScapeView.currentIndex;
					} else {
						if (pageAdapter == null) {
							return;
						}
						pageAdapter.resetPages(count, historyRecord.pageIndex != -1 ? historyRecord.pageIndex : 0, divideMode,
								slideDirectionLeft, slideMode);
						updateProgressBars(pageAdapter.pageCount, pager.getCurrentItem());
					}
					updatePageIndicator();
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							orientationListener.enable();
						}
					}, 1000);
					isPageLoaded = true;
				} catch (JsonParseException e) {
					e.printStackTrace();
					showToast(R.string.fetch_data_failed);
					finish();
				} catch (JsonMappingException e) {
					e.printStackTrace();
					showToast(R.string.fetch_data_failed);
					finish();
				} catch (IOException e) {
					e.printStackTrace();
					showToast(R.string.fetch_data_failed);
					finish();
				}
			}
			
			@Override
			public void onError(String error) {
				hideLoading();
				showToast(R.string.fetch_data_failed);
				finish();
			}
		}, "Episode url");
	}
	
	public void showLoading() throws RuntimeException {
		// Creates the dialog once and reuses it; the custom layout is set after show, when the
		// dialog window exists.
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(Reader.this, null, null);
			loadingDialog.setCancelable(true);
			loadingDialog.setContentView(R.layout.dialog_loading);
		}
		
        loadingDialog.show();
	}
	
	public void hideLoading() {
		// The exception is caught for a dialog whose window is no longer attached.
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	private void toggleBrightnessPopup() {
		if (brightnessPopup.isShowing()) {
			brightnessPopup.dismiss();
		} else {
			brightnessPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
		}
	}
	
	public void toggleMenu() {
		if (menuVisible) {
			hideMenu();
		} else {
			showMenu();
		}
	}
	
	public void requestMenuToggle() {
		toggleMenu();
	}
	
	public int getFilterColor() {
		return filterColors[filterStyle];
	}
	
	/**
	 * 点击左侧四分之一翻左页, 右侧四分之一翻右页, 中间切换菜单
	 */
	public void onTap(PointF pf) {
		// On a 1080-pixel-wide screen, x below 270 turns left, above 810 turns right, and between
		// them toggles the menu through tapTimer. A tap exactly on 270 or 810 does nothing.
		int leftLimit = getWindow().getWindowManager().getDefaultDisplay().getWidth() / 4;
		int rightLimit = getWindow().getWindowManager().getDefaultDisplay().getWidth() * 3 / 4;
				
		if (pf.x < leftLimit) {
			turnPageLeft();
		} else if (pf.x > rightLimit) {
			turnPageRight();
		} else if (pf.x > leftLimit && pf.x < rightLimit) {
			if (tapTimer == null) {
				tapTimer = new CountDownTimer(0, 300) {
					
					@Override
					public void onTick(long arg0) {
					}
					
					@Override
					public void onFinish() {
						toggleMenu();
					}
				};
			}
			tapTimer.start();
		}
	}
	
	private void turnPageLeft() {
		// canGoBack returns whether the pager moved. Only when it did not does the hand mode
		// decide between the next-episode dialog and the first-page toast.
		boolean moved = pageAdapter.canGoBack();

		if (slideMode == 0 && !moved) {
			openNextEpisode();
		} else if (slideMode == 1 && !moved) {
			showToast("已经是第一页");
		}
	}
	
	private void turnPageRight() {
		// Mirror of turnPageLeft: hand mode 1 offers the next episode when the pager cannot move
		// forward, and hand mode 0 shows the toast.
		boolean moved = pageAdapter.canGoForward();

		if (slideMode == 1 && !moved) {
			openNextEpisode();
		} else if (slideMode == 0 && !moved) {
			showToast("已经是第一页");
		}
	}
	
	private void cycleFilterStyle() {
		// Cycles through styles 0 to 6 and back to 0, updates the button and saves the choice. It
		// then applies the new colour to the views that exist: every splitter layout in scroll
		// mode, or the pages around the current pager item.
		switch (filterStyle) {
		case 0:
			filterStyle = 1;
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_one);
			break;
		case 1:
			filterStyle = 2;
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_two);
			break;
		case 2:
			filterStyle = 3;
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_three);
			break;
		case 3:
			filterStyle = 4;
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_four);
			break;
		case 4:
			filterStyle = 5;
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_five);
			break;
		case 5:
			filterStyle = 6;
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_six);
			break;
		case 6:
			filterStyle = 0;
			filterButton.setBackgroundResource(R.drawable.reader_btn_filtercolor_style_none);
			break;
		}
		
		preferences.setShadowColorStyle(filterStyle);
		
		// 过滤滚动模式
		if (isScrollMode()) {
			if (landScapeView == null || landScapeView.pageSplitter == null) {
				return;
			}
			
			ArrayList<FrameLayout> framelayouts = landScapeView.pageSplitter.pageLayouts;
			
			int filterColor = getFilterColor();
			for (FrameLayout layout : framelayouts) {
				View view = layout.getChildAt(0);
				if (view != null) {
					if (view instanceof ShaderImageView) {
						((ShaderImageView)view).setShaderColor(filterColor);
					}
				}
			}
		} else {
			if (pager == null) {
				return;
			}
			
			PagerPhotoUtils.applyToPages(pager, "currentview", 
					pager.getCurrentItem(), PagerPhotoUtils.ApplyMode.ShadeColor, this);
		}
	}
	
	private void toggleHandMode() {
		// Flips between the two hand modes and swaps which progress bar is visible. seekTo then
		// rebuilds the pager order so the same page stays on screen.
		switch(slideMode) {
		case 0:
			slideMode = 1;
			handModeButton.setBackgroundResource(R.drawable.btn_right_mode_selector);
			
			rightHandProgressLayout.setVisibility(View.GONE);
			leftHandProgressLayout.setVisibility(View.VISIBLE);
			
			showToast(R.string.prompt_change_to_left_mode);
			break;
		case 1:
			slideMode = 0;
			handModeButton.setBackgroundResource(R.drawable.btn_left_mode_selector);
			
			leftHandProgressLayout.setVisibility(View.GONE);
			rightHandProgressLayout.setVisibility(View.VISIBLE);
			
			showToast(R.string.prompt_change_to_right_mode);
			break;
		}
		
		preferences.setSlideDirectionMode(slideMode);
		
		pageAdapter.seekTo(slideMode, divideMode, slideDirectionLeft);
		updateProgressBars(pageAdapter.pageCount, pager.getCurrentItem());
	}
	
	private void toggleSlideDirection() {
		// Flips and saves the direction; goToPage then re-lays out the pager with the current
		// divide mode.
		if(slideDirectionLeft) {
			slideDirectionLeft = false;
			slideDirectionButton.setBackgroundResource(R.drawable.btn_slide_direction_right);
			showToast(R.string.prompt_change_to_right_nail);
		} else {
			slideDirectionLeft = true;
			slideDirectionButton.setBackgroundResource(R.drawable.btn_slide_direction_left);
			showToast(R.string.prompt_change_to_lef_nail);
		}
		
		preferences.setLeftNail(slideDirectionLeft);
		
		pageAdapter.goToPage(divideMode, slideDirectionLeft);
	}
	
	private void toggleDivideMode() {
		// Cycles the divide mode 0, 1, 2 and back to 0, saves it, and sets the static
		// smooth-scroll flag before goToPage rebuilds the pages.
		switch (divideMode) {
		case 0:
			divideMode = 1;
			divideButton.setBackgroundResource(R.drawable.btn_auto_div);
			showToast(R.string.prompt_auto_div_mode);
			break;
		case 1:
			divideMode = 2;
			divideButton.setBackgroundResource(R.drawable.btn_force_div);
			showToast(R.string.prompt_force_div_mode);
			break;
		case 2:
			MobclickAgent.onEvent(ComicKongApp.getInstance(), "forceCutPageButton");
			divideMode = 0;
			divideButton.setBackgroundResource(R.drawable.btn_no_div);
			showToast(R.string.prompt_no_div_mode);
			break;
		}
		
		preferences.setBitmapDivideMode(divideMode);
		
		AppConstants.isSmoothScroll = true;
		pageAdapter.goToPage(divideMode, slideDirectionLeft);
	}
	
	private void restartMenuTimer(long timeout) {
		// Replaces the timer with a new one for the given timeout, which hides the menu once when
		// it ends.
		if (menuHideTimer != null) {
			menuHideTimer.cancel();
		}
		menuHideTimer = new CountDownTimer(timeout, timeout) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				hideMenu();
			}
		};
		menuHideTimer.start();
	}
	
	private void restartMenuTimer() {
		// Restarts the existing timer from its full duration; before showMenu has created one,
		// this does nothing.
		if (menuHideTimer != null) {
			menuHideTimer.cancel();
			menuHideTimer.start();
			
		}
	}
	
	private void cancelMenuTimer() {
		if (menuHideTimer != null) {
			menuHideTimer.cancel();
		}
	}
	
	private void setFullscreenFlag() {
		// Status bar will not displayed after calling this.
	    final WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
	}
	
	private void showMenu() {
		// Starts the five-second auto-hide, slides in the bars and buttons, and refreshes both
		// seek bars from the active display. The right-hand button column holds pager-only
		// options, so it stays hidden in scroll mode.
		hintShown = false;
		if (menuVisible) {
			return;
		}
		restartMenuTimer(MENU_HIDE_DELAY);

		setFullscreenFlag();
		progressLayout.setVisibility(View.VISIBLE);
		progressLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_menu_show));
		topBarLayout.setVisibility(View.VISIBLE);
		topBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_menu_show));
		leftButtonsLayout.setVisibility(View.VISIBLE);
		leftButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_left_in));
		
		if (!isScrollMode()) {
			rightButtonsLayout.setVisibility(View.VISIBLE);
			rightButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_right_in));	
		} else {
			rightButtonsLayout.setVisibility(View.GONE);
		}
		menuVisible = true;
		
		if (isScrollMode()) {
			updateProgressBars(landScapeView.pageSplitter.getPageCount(), landScapeView.currentIndex);
		} else {
			updateProgressBars(pageAdapter.pageCount, pager.getCurrentItem());
		}
	}
	
	private void hideMenu() {
		// Stops the auto-hide timer and animates every part out. The menu buttons are unclickable
		// while the bottom animation runs and become clickable again when it ends.
		hintShown = preferences.isNavigationChart();
		if (!menuVisible) {
			return;
		}
		
		cancelMenuTimer();
		setFullscreenFlag();
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_hide);
		outAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				setMenuClickable(false);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				setMenuClickable(true);
			}
		});
		progressLayout.setVisibility(View.GONE);
		progressLayout.startAnimation(outAnimation);
		leftButtonsLayout.setVisibility(View.GONE);
		leftButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_left_out));
		rightButtonsLayout.setVisibility(View.GONE);
		rightButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_right_out));
		topBarLayout.setVisibility(View.GONE);
		topBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_menu_hide));
		menuVisible = false;
	}
	
	public boolean isMenuShowing() {
		return menuVisible;
	}
	
	private void setMenuClickable(boolean clickable) {
		backButton.setClickable(clickable);
		screenRotateButton.setClickable(clickable);
		lightButton.setClickable(clickable);
		filterButton.setClickable(clickable);
		handModeButton.setClickable(clickable);
		slideDirectionButton.setClickable(clickable);
		divideButton.setClickable(clickable);
		progressLayout.setClickable(clickable);
	}
	
	public void updateProgressBars(int total, int index) {
		// Both bars share the same progress; only the right-hand label counts from the end. With
		// total 10 and index 3, the left label reads 4 and the right reads 7, both over 10.
		leftHandSeekBar.setMax(total-1);
		leftHandSeekBar.setProgress(index);
		leftHandIndexView.setText(getString(R.string.current_page_index, index + 1));
		leftHandTotalView.setText(getString(R.string.total_page, total));
		
		rightHandSeekBar.setMax(total - 1);
		rightHandSeekBar.setProgress(index);
		rightHandIndexView.setText(getString(R.string.current_page_index, total - index));
		rightHandTotalView.setText(getString(R.string.total_page, total));
	}
	
	public void clearPager() {
		if (pager != null) {
			if (pager.getAdapter() != null) {
			}
			// Detaching the adapter lets the pager drop its page views before the next resetPages.
			pager.setAdapter((PagerAdapter) null);
		}
	}
	
	private String getComicName() {
		// Shows the episode name only for online episodes whose comic is stored locally; other
		// cases show nothing before the page numbers.
		return (episode.getSourceType() == SourceType.ONLINE && MetaComicDao.getComicInfo(this,episode.cartoonId) != null) ? episode.episodeName : "";
	}
	
	/**
	 * Uploads use the file name without its extension: "/sdcard/a/b.cbz" gives "b", while
	 * "/x/.cbz" gives ".cbz" because the dot is the first character of the name. Other sources use
	 * the stored comic name joined to the episode name by an underscore, or the default title when
	 * no comic is stored.
	 */
	private String buildTitle(Episode episode) {
		String title = "漫画控";
		if (SourceType.UPLOAD == episode.getSourceType()) {
			if (!TextUtils.isEmpty(episode.localPath)) {
				int index = episode.localPath.lastIndexOf(".");
				int startIndex = episode.localPath.lastIndexOf("/") + 1;
				
				if (index > episode.localPath.length()) {
					return title;
				}
				
				if (index == -1 || startIndex >= index) {
					title = episode.localPath.substring(startIndex);
				} else {
					title = episode.localPath.substring(startIndex, index);
				}
			}
		} else {
			Comic comicInfo = MetaComicDao.getComicInfo(this,episode.cartoonId);
			if (comicInfo == null) {
				return title;
			}
			
			if (!TextUtils.isEmpty(comicInfo.name)) {
				title = comicInfo.name + "_" + episode.episodeName;
			}
		} 
		
		return title;
	}
	
	public void openEpisodeList() {
		// No second list is opened when the current activity is already the episode list. The
		// chosen episode returns through onActivityResult.
		if (ComicKongApp.getInstance().getCurrentActivity() != null 
				&& ComicKongApp.getInstance().getCurrentActivity() instanceof EpisodeListActivity) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setClass(this, EpisodeListActivity.class);
		intent.putExtra("sliding_mode", slideMode);
		intent.putExtra("screen_orientation", screenOrientation);
		intent.putExtra("screen_orientation_lock", orientationLocked);
		intent.putExtra("episode", episode);
		intent.putExtra("episodes", (ArrayList<Episode>)episodes);
		startActivityForResult(intent, REQUEST_CODE_EPISODE);
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public boolean isScrollMode() {
		// Only the two landscape constants mean scroll mode; every other value, including
		// unspecified ones, means page mode.
		return screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
				|| screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	}
	
	public void adjustOrientation() {
		// Swaps the stored size when it no longer matches the orientation, shifting the navigation
		// bar height between the dimensions. For example, 1080×1794 with a 126-pixel bar becomes
		// 1920×954 in landscape. If either size is 0, both are read again from the display
		// instead.
		setRequestedOrientation(screenOrientation);
		
		if (screenWidth != 0 && screenHeight != 0) {
			int temp = screenWidth;
			
			if (((screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
					&& screenWidth < screenHeight) 
					|| ((screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					|| screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) 
					&& screenHeight < screenWidth)) { 
				screenWidth = screenHeight + navigationBarHeight;
				screenHeight = temp - navigationBarHeight; 
				
			}					
		} else {
			screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		}
	}
	
	/**
	 * Hides the menu, clears the pager's views, and rebuilds the strip at currentPage. The count
	 * comes from whichever source loadEpisode used for this episode type.
	 */
	private void switchToScrollMode() {		
		if (isFinishing()) {
			return;
		}

		progressLayout.setVisibility(View.GONE);
		leftButtonsLayout.setVisibility(View.GONE);
		rightButtonsLayout.setVisibility(View.GONE);
		topBarLayout.setVisibility(View.GONE);
		menuVisible = false;
		
		recycleView(pager);		
		
		int index = currentPage;
		
		if (rightHandProgressLayout.getVisibility() == View.VISIBLE 
				&& slideMode == 0) {
			rightHandProgressLayout.setVisibility(View.GONE);
			leftHandProgressLayout.setVisibility(View.VISIBLE);
		}
		
		int count;
		
		if (episode.getSourceType() == SourceType.ONLINE) {
			count = slideInfo.getPage_count();
		} else if (episode.getSourceType() == SourceType.DOWN) {
			if (episode.localPath.contains(".zip")) {
				count = pageNames.size();
			} else {
				count = pictureNames.length;
			}
		} else {
			count = pageNames.size();
		}
				
		this.clearPager();
		
		// The adapter gets the extra payload slot, while the progress bars use the count without
		// it.
		scrollPageAdapter.resetPages(payloadKey == null ? count : count + 1, index, Reader.this);
		
		landScapeView.setVisibility(View.VISIBLE);
		updateProgressBars(count, index);
		
		pager.setVisibility(View.GONE);
	}
	
	/**
	 * Counterpart of switchToScrollMode: frees the landscape splitter, then rebuilds the pager at
	 * currentPage with the payload slot included.
	 */
	private void switchToPageMode() {
		if (isFinishing()) {
			return;
		}
		progressLayout.setVisibility(View.GONE);
		leftButtonsLayout.setVisibility(View.GONE);
		rightButtonsLayout.setVisibility(View.GONE);
		topBarLayout.setVisibility(View.GONE);
		menuVisible = false;
		
		int index = currentPage;
		
		if (slideMode == 0 && rightHandProgressLayout.getVisibility() == View.GONE) {
			rightHandProgressLayout.setVisibility(View.VISIBLE);
			leftHandProgressLayout.setVisibility(View.GONE);
		}
		
		int count;
		
		if (episode.getSourceType() == SourceType.ONLINE) {
			count = slideInfo.getPage_count();
		} else if (episode.getSourceType() == SourceType.DOWN) {
			if (episode.localPath.contains(".zip")) {
				count = pageNames.size();
			} else {
				count = pictureNames.length;
			}
		} else {
			count = pageNames.size();
		}
		
		if (landScapeView.pageSplitter != null) {
			landScapeView.pageSplitter.release();
		}
		
		if (payloadKey != null) {
			count += 1;
		}

		pageAdapter.resetPages(count, index, divideMode, slideDirectionLeft, slideMode);

		pager.setVisibility(View.VISIBLE);
		landScapeView.setVisibility(View.GONE);
	}
	
	/**
	 * 解析已加载的广告并读取其负载
	 */
	private void loadAdsPayload() {
		// Without ads nothing is reset, so payload fields from an earlier episode are kept.
		// Otherwise one ad is picked and its payload file parsed; success stores the key, body and
		// file, and any failure clears all three.
		if (adItems == null) {
			return;
		}
		
		final AdItemToShow adPlus = AdParser2.pickRandomAd(adItems);
		if (adPlus != null) {
			PayloadParser.parseFromFile(this, adPlus.payloadPath, new PayloadParserListener() {
				@Override
				public void onParsed(Body body) {
					payloadKey = adPlus.payloadPath;
					payloadBody = body;
					payloadUrl = adPlus.payload.file;
				}
				
				@Override
				public void onError(String message) {
					payloadKey = null;
					payloadBody = null;
					payloadUrl = null;
				}
			});
		} else {
			payloadKey = null;
			payloadBody = null;
			payloadUrl = null;
		}
	}
	
	private void loadAds() {
		// Requests ads for the slide-end slot, sending the stored screen size and the screen
		// diagonal. The callbacks only replace or clear adItems, which loadAdsPayload reads.
		ComicApi.loadAds("slide_end", getScreenWidth(), getScreenHeight(), getScreenSizeInches(), new ComicApi.AdCallback() {
			@Override
			public void onAdsLoaded(List<AdItem2> adItems) {
				Reader.this.adItems = adItems; 
			}
			
			@Override
			public void onEmpty() {
				adItems = null;
			}
		});
	}
	
	/**
	 * Password means the outcome will arrive through a P7Zip password callback, so the current
	 * caller must not act on it.
	 */
	private enum ParseResult {
		Fail,
		Success,
		Password
	}
	
	private int getRealScreenHeight() {
		Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int realScreenHeight = 0;
        
        try {
        	// Calls getRealMetrics by reflection; any failure is logged and the method returns 0.
        	Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, metrics);
            realScreenHeight = metrics.heightPixels;
        } catch (Exception ignored) {
        	ignored.printStackTrace();
        } 		
        
        return realScreenHeight;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves only after pages were loaded, taking the data-order index from the active display,
		// and writes history on the executor.
		if (isPageLoaded) {
			if (isScrollMode()) {
				historyRecord.pageIndex = landScapeView.currentIndex;
			} else {
				historyRecord.pageIndex = pageAdapter.toDataIndex(pager.getCurrentItem());
			}
			Logger2.debug("insertFromReader", "阅读器");
			new HistorySaveTask(historyRecord)
				.executeOnExecutor(ComicKongApp.getInstance().getExecutorService());
		}
	}
	
	/**
	 * Writes one history row per pause from the record it was given, then broadcasts a history
	 * change when something was written.
	 */
	private class HistorySaveTask extends AsyncTask<Void, Void, Boolean>{
		private HistoryComic historyEntry;
		
		public HistorySaveTask(HistoryComic ph) {
			historyEntry = ph;
		}
		
		protected Boolean recordHistory(Void...params) {

			HistoryComic historyComic = new HistoryComic();
			
			// Online and downloaded episodes need a comic id. Uploads instead look up the stored
			// comic by file path, and nothing is written when the lookup finds none.
			if (episode.getSourceType() == SourceType.ONLINE || episode.getSourceType() == SourceType.DOWN) {
				if (TextUtils.isEmpty(historyEntry.comicId)) {
					return false;
				}
				
				historyComic.comicId = historyEntry.comicId;
				historyComic.resId = historyEntry.resId;
				historyComic.episodeId = historyEntry.episodeId;
				historyComic.episodeName = historyEntry.episodeName;
				historyComic.pageIndex = historyEntry.pageIndex;
				historyComic.timestamp = AppUtils.getCurrentTime();
				historyComic.sourceType = episode.getSourceType();
				historyComic.sid = episode.sid;
				historyComic.source = historyEntry.source;
				HistoryBookDao.insertComic(Reader.this, historyComic, HistoryBookDao.SaveMode.local);
			} else if (episode.getSourceType() == SourceType.UPLOAD) {
				if (TextUtils.isEmpty(historyEntry.source)) {
					return false;
				}
				
				// 根据文件路径查询漫画
				Comic c=MetaComicDao.getComicBySource(Reader.this, historyEntry.source);
				if(c==null){
					return false;
				}
				
				historyComic.comicId = c.comicId;
				historyComic.pageIndex = historyEntry.pageIndex;
				historyComic.timestamp = AppUtils.getCurrentTime();
				historyComic.sourceType = SourceType.UPLOAD;
				historyComic.source = historyEntry.source;
				HistoryBookDao.insertComic(Reader.this, historyComic, HistoryBookDao.SaveMode.local);
			}
			
			return true;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return recordHistory(params);
		}
		
		protected void onHistoryRecorded(Boolean result) {
			if (result) {
				// Sent only when a row was written.
				sendBroadcast(new Intent("net.nornevo.reader.ACTION_HISTORY_CHANGED"));
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onHistoryRecorded(result);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With volume flipping on, both volume keys are consumed on down and up so the system
		// volume does not change. The page turns only on key up, so one press turns one page.
		// Volume up goes to pageUp or turnPageRight and volume down to pageDown or turnPageLeft.
		if (volumeKeyFlip) {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (isScrollMode()) {
						if (landScapeView != null) {
							landScapeView.pageUp();
						}
					} else {
						turnPageRight();
					}
					
					MobclickAgent.onEvent(ComicKongApp.getInstance(), "volumeKeyUp");
				}
			
				return true;	
			case KeyEvent.KEYCODE_VOLUME_DOWN:
		    	if (event.getAction() == KeyEvent.ACTION_UP) {
		    		if (isScrollMode()) {
		    			landScapeView.pageDown();
		    		} else {
		    			turnPageLeft();
		    		}
		    		
		    		MobclickAgent.onEvent(ComicKongApp.getInstance(), "volumeKeyDown");
		    	}
		    	
		    	return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}	

}
