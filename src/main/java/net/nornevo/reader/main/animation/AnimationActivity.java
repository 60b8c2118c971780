/*
 * Plays an animation's episodes in an embedded WebView, with detail and episode-list fragments
 * below it, top and bottom ads, and a full-screen mode driven by both the device sensor and a
 * scale button. onCreate takes the Animation from saved state or the intent, loadAnimation fetches
 * it again, setDataByAnimation picks the starting episode, and loadContent fetches that episode's
 * content and loads its URL. Later episode picks arrive as a local broadcast handled by
 * episodeReceiver. The orientation listener, onBackPressed, onClick and loadContent all share
 * screenOrientation, the entering and exiting flags and adHiddenForFullScreen, which together
 * decide the player size and whether the bottom ad shows. Each onPause records the current episode
 * as watch history, which setDataByAnimation reads back.
 */
package net.nornevo.reader.main.animation;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.AnimationContentResult;
import net.nornevo.reader.database2.AnimationTable;
import net.nornevo.reader.database2.ContentDb;
import net.nornevo.reader.database2.HistoryAnimationDao;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.Child;
import net.nornevo.reader.model.animation.Content;
import net.nornevo.reader.model.animation.HistoryAnimation;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.ui.ScrollviewListen;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NetworkUtils;
import net.nornevo.reader.utils.TimeUtils;

public class AnimationActivity extends ThemeActivity implements View.OnClickListener {

    private static final String TAG = AnimationActivity.class.getSimpleName();
    private FragmentManager fragmentManager;
    private WebView webView;
    private ImageButton backButton;
    private RelativeLayout progressLayout;
    private ProgressBarItem progressBar;

    private int screenWidth;// 屏幕的宽度
    private int screenHeight;// 屏幕的高度

    private Animation animation;// 从Intent中获取的改漫画的信息
    private Content content;// 获取video的连接地址
    /**
     * Used as both the length and the tick interval of adHideTimer, so the bottom ad stays up
     * about 3000 ms after each start before onFinish hides it.
     */
    private final int adDisplayMillis = 3000;
    /**
     * Holds the last parsed content list from loadContent; it is replaced on every successful
     * response and handed whole to ContentDb in the background.
     */
    private List<Content> contentList = new ArrayList<>();

    /**
     * Ad lists fetched by topAdTask and bottomAdTask. Null means the last fetch gave no candidate,
     * and showAds then skips that slot. Both lists are saved in onSaveInstanceState, so a
     * recreated activity shows ads without a new fetch.
     */
    private List<AdItem2> bottomAdItems = new ArrayList<>();
    private List<AdItem2> topAdItems = new ArrayList<>();

    private int selectedEpisode = 0;// 底部章节Fragment的选中项

    private AnimationDetailFragment detailFragment;
    private AnimationEpisodeFragment episodeFragment;
    /**
     * Enabled at the end of initOrientationListener and disabled in onDestroy, so sensor callbacks
     * stop with the activity.
     */
    private OrientationEventListener orientationListener;

    private boolean exitingFullScreen;// 是否是由全屏切换到竖屏
    private boolean enteringFullScreen;// 是否是由竖屏切换到全屏

    /**
     * 记录屏幕状态，0表示横屏，1表示竖屏，8表示反向横屏，9表示反向竖屏
     */
    private int screenOrientation = 1;

    // 观看历史记录视频，具体的观看的某一集的id
    private int currentChildId;
    /**
     * The box that is resized to webWidth by webHeight in portrait and to MATCH_PARENT in full
     * screen.
     */
    private RelativeLayout webViewLayout;
    /**
     * Height-to-width factor for the portrait player, set once in initWebViewSize and capped at
     * 0.58.
     */
    private double aspectRatio;
    private ImageButton scaleButton;
    private AdView bottomAdView;
    private ScrollviewListen scrollView;
    /**
     * Portrait player size, computed once in initWebViewSize; every return to portrait reuses
     * these values rather than measuring again.
     */
    private int webWidth;
    private int webHeight;
    // 底部广告是否因切换到全屏而被隐藏
    private boolean adHiddenForFullScreen;
    /**
     * Finishes once after adDisplayMillis. onFinish hides the bottom ad only if it is still
     * showing, and clears adHiddenForFullScreen so that a later return to portrait does not bring
     * back an ad that has timed out.
     */
    private CountDownTimer adHideTimer = new CountDownTimer(adDisplayMillis, adDisplayMillis) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (bottomAdView.getVisibility() == View.VISIBLE) {
                adHiddenForFullScreen = false;
                bottomAdView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Handles an episode pick. currentSelect is a zero-based index into animation.getChildren()
     * and is stored as the one-based selectedEpisode, so index 2 becomes 3. A missing extra gives
     * -1, and out-of-range indexes are ignored. The offline toast only warns; the load still runs.
     */
    private BroadcastReceiver episodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.nornevo.reader.ACTION_ANIMATION_EPISODE".equals(action)) {
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.comic_detail_dialog_msg),
                            Toast.LENGTH_LONG).show();
                }
                int currentSelect = intent.getIntExtra("currentSelect", -1);
                if (currentSelect != -1 && currentSelect < animation.getChildren().size()) {
                    AnimationActivity.this.selectedEpisode = currentSelect + 1;
                    // Passing true lets loadContent go full screen for mobview or webview content.
                    // pauseWebView runs after the request starts and halts the old episode until
                    // loadContent's success path resumes the WebView before loading the new URL.
                    loadContent(animation.getChildren().get(currentSelect).getId(), true);
                    pauseWebView();
                }

            }

        }

    };
    /**
     * Fetches bottom-slot ads sized to the screen width and getAdHeight. pickRandomAd is used only
     * to test that the list has a usable candidate; the whole list is kept and showAdItems picks
     * again, so the ad shown may differ. onEmpty leaves bottomAdItems as it was.
     */
    Runnable bottomAdTask = new Runnable() {
        @Override
        public void run() {

            ComicApi.loadAds("animation_detail_bottom", screenWidth, getAdHeight(), getScreenSizeInches(),
                    new ComicApi.AdCallback() {
                        @Override
                        public void onAdsLoaded(final List<AdItem2> ads) {
                            final AdItemToShow candidate = AdParser2.pickRandomAd(ads);
                            if (candidate != null) {
                                bottomAdItems = ads;
                            }else {
                                bottomAdItems = null;
                            }
                        }

                        @Override
                        public void onEmpty() {

                        }
                    });
        }
    };

    /**
     * Same fetch for the top slot, except that onEmpty also sets topAdItems to null.
     */
    Runnable topAdTask = new Runnable() {
        @Override
        public void run() {

            ComicApi.loadAds("animation_detail_top", screenWidth, getAdHeight(), getScreenSizeInches(),
                    new ComicApi.AdCallback() {
                        @Override
                        public void onAdsLoaded(final List<AdItem2> ads) {
                            final AdItemToShow candidate = AdParser2.pickRandomAd(ads);
                            if (candidate != null) {
                                topAdItems = ads;
                            }else {
                                topAdItems = null;
                            }
                        }

                        @Override
                        public void onEmpty() {
                            topAdItems = null;
                        }
                    });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("net.nornevo.reader.ACTION_ANIMATION_EPISODE");
        LocalBroadcastManager.getInstance(this).registerReceiver(episodeReceiver, localIntentFilter);
        setContentView(R.layout.activity_animation);
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.comic_detail_dialog_msg), Toast.LENGTH_LONG).show();
        }

        fragmentManager = getSupportFragmentManager();
        initScreenSize();
        initViews();
        initOrientationListener();

        // 判断是否有动画的存储的结果
        boolean restored;
        if (savedInstanceState != null) {
            restored = true;
            animation = (Animation) savedInstanceState.getSerializable("animation");
            bottomAdItems = (List<AdItem2>) savedInstanceState.getSerializable("bottomAdItems");
            topAdItems = (List<AdItem2>) savedInstanceState.getSerializable("topAdItems");
        } else {
            restored = false;
            animation = (Animation) getIntent().getExtras().getSerializable("animation");
        }
        loadAnimation();
        if (restored) {
            showAds();
        }else {
            loadAds();
        }


    }

    /**
     * Fetches the animation again by id. Unless the activity is finishing, the result replaces the
     * field and drives setDataByAnimation. A null animation leaves the screen on its progress
     * view.
     */
    private void loadAnimation() {
        if (animation != null) {
            requestAnimation(animation.getId(), new AnimationCallback() {

                @Override
                public void onAnimationLoaded(Animation loaded) {
                    if (!isFinishing()) {
                        AnimationActivity.this.animation = loaded;
                        AnimationActivity.this.setDataByAnimation(AnimationActivity.this.animation);
                    }
                }

            });
        }

    }

    /**
     * Chooses the first episode to play by one of three paths: the latest watch history for this
     * animation, an EPISODE-type item whose own id is the episode id, or else the first child.
     * Each path loads content with iShowLand false, so there is no automatic full screen, and sets
     * the one-based selectedEpisode before showFragments builds the episode list.
     */
    private void setDataByAnimation(final Animation data) {
        // 获取观看历史记录
        if (data != null) {
            HistoryAnimation history = HistoryAnimationDao.findLatest(AnimationActivity.this, data.getId());
            if (history != null && data.getChildren() != null) {
                // The history path needs a children list. If the saved child id is not in it,
                // playback still resumes that id, but selectedEpisode keeps its earlier value.
                loadContent(history.getChildrenId(), false);
                for (int i = 0; i < data.getChildren().size(); i++) {
                    if (history.getChildrenId() == data.getChildren().get(i).getId()) {
                        selectedEpisode = i + 1;
                        break;
                    }
                }
                showFragments();
            } else {
                // An EPISODE item carries the episode id in getId and its series in getParent. The
                // episode plays at once while the parent is fetched to build the episode list and
                // find the episode's position. A non-numeric id makes Integer.parseInt throw
                // NumberFormatException.
                if ("EPISODE".equalsIgnoreCase(data.getType())) {
                    if (!TextUtils.isEmpty(data.getId())) {
                        loadContent(Integer.parseInt(data.getId()), false);
                        requestAnimation(String.valueOf(data.getParent()), new AnimationCallback() {
                            @Override
                            public void onAnimationLoaded(final Animation loaded) {
                                Logger2.e("setDataByAnimation", "获取的animation的id:" + loaded.getId());
                                if (!isFinishing()) {
                                    // The parent replaces the episode item as animation, so later
                                    // history rows and fragments refer to the series.
                                    AnimationActivity.this.animation = loaded;
                                    final List<Child> children = loaded.getChildren();
                                    if (children != null && !children.isEmpty()) {
                                        for (int i = 0; i < children.size(); i++) {
                                            if (Integer.parseInt(data.getId()) == children.get(i).getId()) {
                                                selectedEpisode = i + 1;
                                                break;
                                            }
                                        }
                                        showFragments();
                                        // 保存对应的animation
                                        ComicKongApp.getInstance().postToBackground(new Runnable() {
                                            @Override
                                            public void run() {
                                                Animation stored = AnimationTable.queryAnimation(AnimationActivity.this,
                                                        loaded.getId());
                                                if (stored == null) {
                                                    AnimationTable.saveAnimation(AnimationActivity.this, loaded);
                                                }
                                            }
                                        });
                                    }
                                }

                            }
                        });

                    }

                } else {

                    // A series with no children, or with a null first child, loads nothing and
                    // never calls showFragments, so the progress view stays up.
                    if (data.getChildren() != null && !data.getChildren().isEmpty()
                            && data.getChildren().get(0) != null) {
                        loadContent(data.getChildren().get(0).getId(), false);
                        selectedEpisode = 1;
                        showFragments();
                        // 保存对应的animation
                        ComicKongApp.getInstance().postToBackground(new Runnable() {
                            @Override
                            public void run() {
                                Animation stored = AnimationTable.queryAnimation(AnimationActivity.this, data.getId());
                                if (stored == null) {
                                    AnimationTable.saveAnimation(AnimationActivity.this, data);
                                }
                            }
                        });

                    }
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        orientationListener.disable();
        LocalBroadcastManager.getInstance(AnimationActivity.this).unregisterReceiver(episodeReceiver);
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.pauseTimers();
            webView.destroy();
            webView = null;
        }

    }

    /**
     * Pixel size of the display in its current orientation. In portrait the width is the short
     * side, and it feeds the player width and the ad requests.
     */
    private void initScreenSize() {
        // 获取当前界面的宽高
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * initWebViewSize, called here, depends on screenWidth, so initScreenSize must run first. The
     * orientation listener and every load callback use the views found here.
     */
    private void initViews() {
        progressLayout = (RelativeLayout) findViewById(R.id.fragment_animation_detail_result_progress_layout);
        webViewLayout = (RelativeLayout) findViewById(R.id.animation_webview_layout);
        webView = (WebView) findViewById(R.id.animation_web_view);

        webView.setBackgroundColor(Color.TRANSPARENT); // 设置为透明
        initWebViewSize();// 设置wibebiew的布局大小
        initWebSettings();

        backButton = (ImageButton) findViewById(R.id.animation_detail_back);
        scaleButton = (ImageButton) findViewById(R.id.animation_detail_scale);
        bottomAdView = (AdView) findViewById(R.id.animation_bottom_ad);
        scrollView = (ScrollviewListen) findViewById(R.id.animation_detail_scroll);
        // Any touch on the scroll view hides a visible bottom ad early and clears
        // adHiddenForFullScreen, the same end state the timer leaves.
        scrollView.setListener(new ScrollviewListen.OnTouchDownListener() {
            @Override
            public void onTouchDown() {
                if (bottomAdView.getVisibility() == View.VISIBLE) {
                    adHiddenForFullScreen = false;
                    bottomAdView.setVisibility(View.GONE);
                }
            }
        });
        backButton.setOnClickListener(this);
        scaleButton.setOnClickListener(this);
    }

    /**
     * Before KitKat, images are held back while a page loads and switched on in onPageFinished, so
     * text is laid out first; from KitKat on they load at once.
     */
    private void initWebSettings() {
        WebSettings settings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {

            settings.setLoadsImagesAutomatically(false);
        }

        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (null != webView) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (scaleButton.getVisibility() == View.GONE) {
                    scaleButton.setVisibility(View.VISIBLE);
                }
                if (!settings.getLoadsImagesAutomatically()) {
                    settings.setLoadsImagesAutomatically(true);
                }
            }
        });
    }

    /**
     * Calls WebView.onPause by reflection. Any reflection failure is printed and ignored, leaving
     * the WebView running.
     */
    private void pauseWebView() {
        try {

            Method onPause = webView.getClass().getMethod("onPause");
            onPause.invoke(webView, (Object[]) null);

        } catch (IllegalAccessException e_) {
            e_.printStackTrace();
        } catch (IllegalArgumentException e_) {
            e_.printStackTrace();
        } catch (InvocationTargetException e_) {
            e_.printStackTrace();
        } catch (NoSuchMethodException e_) {
            e_.printStackTrace();
        }
    }

    /**
     * Derives the portrait player height from the window's width-to-height ratio, capped at 0.58.
     * On a 1080 by 1920 window the ratio is 0.5625, under 0.66, so webHeight is 0.5625 times 1080,
     * about 607 px. On 1200 by 1600 the ratio 0.75 is capped to 0.58, giving 696 px.
     */
    private void initWebViewSize() {
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        double percentage;
        // Before the window is laid out, the visible frame can be empty, so the full display size
        // is used in its place.
        if (outRect.bottom == 0 || outRect.right == 0) {
            percentage = screenWidth * 1.0 / screenHeight;
        } else {
            percentage = outRect.right * 1.0 / outRect.bottom;
        }
        if (percentage > 0.66) {
            aspectRatio = 0.58;
        } else {
            aspectRatio = percentage;
        }

        // The player takes the full screen width; the int cast truncates the height.
        webWidth = (int) (screenWidth);
        webHeight = (int) (aspectRatio * webWidth);
        Logger2.e("计算webview", "当前的web的宽度:" + webWidth + "   当前的web的高度:" + webHeight + "   屏幕的宽高比:" + aspectRatio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(webWidth, webHeight);
        webViewLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        try {
            Method onResume = webView.getClass().getMethod("onResume");
            onResume.invoke(webView, (Object[]) null);
            webView.resumeTimers();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        try {
            Method onPause = webView.getClass().getMethod("onPause");
            onPause.invoke(webView, (Object[]) null);
            webView.pauseTimers();
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Runs even if the pause calls failed, since their exceptions are caught above.
        saveHistory();

    }

    /**
     * Builds new detail and episode fragments on each call, replacing any earlier ones, and hides
     * the progress view. The episode fragment gets the child count, 0 when there are none, and the
     * one-based selectedEpisode. commitAllowingStateLoss lets this run from network callbacks that
     * may arrive after state has been saved.
     */
    private void showFragments() {
        progressLayout.setVisibility(View.GONE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        detailFragment = new AnimationDetailFragment();
        Bundle data = new Bundle();
        data.putSerializable("animation", animation);
        detailFragment.setArguments(data);
        transaction.replace(R.id.animation_detail_frame, detailFragment);
        episodeFragment = new AnimationEpisodeFragment();
        Bundle data2 = new Bundle();
        data2.putInt("size", (animation != null && animation.getChildren() != null && !animation.getChildren().isEmpty()) ? animation
                .getChildren().size() : 0);
        data2.putInt("currentSelect", selectedEpisode);
        episodeFragment.setArguments(data2);
        transaction.replace(R.id.animation_episode_frame, episodeFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Fetches the content entries for one child id and plays the best html/text one. An entry is
     * kept only if it is valid and has a non-empty edition. Entries are keyed by edition, so a
     * later entry with the same edition replaces an earlier one. Preference is default, then
     * mobview, then webview; only the last two set showOnLand, and full screen follows only when
     * iShowLand is true and the device is not a tablet.
     */
    private void loadContent(final int childId, final boolean iShowLand) {
        ComicApi.loadAnimationContents(childId, new ComicApi.StringCallback() {

            @Override
            public void onSuccess(String response) {
                if (!isFinishing()) {
                    AnimationContentResult mContentResult;
                    try {
                        Logger2.e("获取的content", response);
                        mContentResult = ComicKongApp.getInstance().getObjectMapper()
                                .readValue(response, AnimationContentResult.class);
                        if (mContentResult == null) {
                            Toast.makeText(getApplicationContext(), R.string.no_resource, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (contentList == null) {
                            contentList = new ArrayList<>();
                        }
                        contentList = mContentResult.getResults();
                        if (contentList != null && !contentList.isEmpty()) {
                            Map<String, Content> map = new HashMap<String, Content>();
                            for (int index = 0; index < contentList.size(); index++) {
                                if (contentList.get(index) != null && contentList.get(index).getEdition() != null
                                        && contentList.get(index).getMimetype() != null && contentList.get(index).isValid()
                                        && "html/text".equalsIgnoreCase(contentList.get(index).getMimetype().getMimetype())
                                        && !TextUtils.isEmpty(contentList.get(index).getEdition().getEdition())) {

                                    Logger2.e("mContentList",
                                            "当前的Edition:" + contentList.get(index).getEdition().getEdition());
                                    map.put(contentList.get(index).getEdition().getEdition(), contentList.get(index));
                                }
                            }
                            // When no entry passes the filter, or none has one of the three
                            // editions, the method returns without loading anything and without a
                            // message.
                            if (map.size() != 0) {
                                boolean showOnLand = false;
                                content = map.get("default");
                                if (content == null) {
                                    content = map.get("mobview");
                                    showOnLand = true;
                                }
                                if (content == null) {
                                    content = map.get("webview");
                                    showOnLand = true;
                                }
                                if (content != null) {
                                    // 记录选中的子集的id
                                    currentChildId = childId;
                                    // currentChildId changes only once a playable entry is found,
                                    // so history keeps pointing at the last episode that actually
                                    // loaded.
                                    Logger2.e("获取content", "获取到的链接：" + content.getUrl());
                                    String url = ComicApi.withAutoplay(content.getUrl());
                                    // The WebView is resumed before loading because the episode
                                    // receiver pauses it while a new episode is fetched.
                                    webView.onResume();
                                    webView.loadUrl(url);
                                    if (showOnLand && iShowLand && !AppUtils.isTablet(AnimationActivity.this)) {
                                        switchFullScreen(true);
                                        // switchFullScreen does not change the scale button
                                        // itself, so the button image is updated here to match.
                                        scaleButton.setBackgroundResource(R.drawable.detail_reduce);
                                    }
                                    // 保存相应的content
                                    ComicKongApp.getInstance().postToBackground(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    // The whole parsed list, not just the chosen entry,
                                                    // goes to ContentDb on a background thread; the
                                                    // field is read when the task runs.
                                                    ContentDb.saveAll(AnimationActivity.this,
                                                            contentList);
                                                }
                                            });

                                }
                                return;

                            }
                        } else {
                            // An empty or missing result list shows the no-resource message.
                            Toast.makeText(getApplicationContext(), R.string.no_resource, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    } catch (JsonParseException e) {
                        // All three parse failures end the same way: the trace is printed, the
                        // no-resource message is shown and nothing is loaded.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.no_resource, Toast.LENGTH_LONG).show();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.no_resource, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.no_resource, Toast.LENGTH_LONG).show();
                    }
                    return;

                }
            }

            @Override
            public void onError(String error) {
                // A failed request shows a message only while the activity is still alive.
                if (!isFinishing()) {
                    Toast.makeText(getApplicationContext(), R.string.no_resource, Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    @SuppressLint("NewApi")
    private void requestAnimation(final String animationId, final AnimationCallback callback) {
        ComicApi.loadAnimationById(animationId, new ComicApi.StringCallback() {
            @Override
            public void onSuccess(String response) {
                if (!isFinishing()) {
                    // An empty reply is dropped silently. Parse errors and request failures show a
                    // message, and the callback is not called.
                    if (TextUtils.isEmpty(response)) {
                        return;
                    }
                    Animation loaded;
                    try {
                        loaded = ComicKongApp.getInstance().getObjectMapper().readValue(response, Animation.class);
                        if (loaded != null) {
                            callback.onAnimationLoaded(loaded);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_LONG).show();
                        }
                        return;
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        showAnimationLoadError();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        showAnimationLoadError();
                    } catch (IOException e) {
                        e.printStackTrace();
                        showAnimationLoadError();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Goes through showAnimationLoadError, which checks isFinishing itself.
                showAnimationLoadError();
            }

        }, TAG);
    }

    /**
     * Hides the progress view so the screen is not left loading, then shows the no-data message;
     * both steps are skipped once the activity is finishing.
     */
    private void showAnimationLoadError() {
        if (!isFinishing()) {
            progressLayout.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes one history row only when both an animation and a played content exist, so nothing is
     * saved before the first episode loads. The row holds the user id, animation id, last loaded
     * child id, title, content id and a server-time stamp, and it is written on the calling
     * thread.
     */
    private void saveHistory() {
        if (animation == null || content == null) {
            return;
        } else {
            final HistoryAnimation history = new HistoryAnimation();
            history.setPeople_id(AccountUtils.getUserIdString());
            history.setId(animation.getId());
            history.setChildrenId(currentChildId);
            history.setTitle(animation.getTitle());
            history.setContentId(String.valueOf(content.getId()));
            history.setTimestamp(TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss"));
            HistoryAnimationDao.saveHistory(AnimationActivity.this, history);
        }
    }

    /**
     * Posts the top fetch, the bottom fetch and then showAds to the main thread, in that order.
     * showAds reads topAdItems and bottomAdItems as they stand when it runs, so it sees only
     * results that the ad callbacks have already stored.
     */
    private void loadAds() {
        Handler handler = new Handler();
        handler.post(topAdTask);
        handler.post(bottomAdTask);
        handler.post(new Runnable() {
            @Override
            public void run() {
                showAds();
            }
        });

    }

    /**
     * Ad slot height is 60 dp when getScreenSizeInches reports under 6.0 inches and 90 dp
     * otherwise; a 5.5-inch phone gets 60 dp.
     */
    private int getAdHeight() {
        return (getScreenSizeInches() < 6.0) ? AppUtils.dpToPx(this, 60.0F) : AppUtils.dpToPx(this, 90.0F);
    }

    /**
     * Shows at most one slot: the top ads whenever topAdItems is non-null, and the bottom ads only
     * when it is null. An empty but non-null top list still takes the top branch.
     */
    private void showAds() {
        if (topAdItems != null){
            showAdItems(topAdItems, true);
        }else {
            if (bottomAdItems != null) {
                showAdItems(bottomAdItems, false);
            }
        }
    }

    /**
     * Picks one random candidate from the list. A top ad is sent out as a local broadcast carrying
     * the candidate. A bottom ad is parsed from its payload file, bound to bottomAdView at full
     * screen size and shown, which starts the 3000 ms hide timer. A payload parse error leaves the
     * ad hidden.
     */
    private void showAdItems(List<AdItem2> ads, boolean top) {
        final AdItemToShow candidate = AdParser2.pickRandomAd(ads);
        if (candidate != null) {
            if (top) {
                Intent topAd = new Intent("net.nornevo.reader.ACTION_ANIMATION_TOP_AD");
                topAd.putExtra("net.nornevo.reader.ACTION_ANIMATION_TOP_AD", candidate);
                LocalBroadcastManager.getInstance(this).sendBroadcast(topAd);
            }else{
                PayloadParser.parseFromFile(this, candidate.payloadPath, new PayloadParser.PayloadParserListener() {
                    @Override
                    public void onParsed(Body body) {
                        bottomAdView.setVisibility(View.VISIBLE);
                        bottomAdView.bind(body, candidate.payloadPath, candidate.policy, screenWidth, screenHeight, false, true);
                        adHideTimer.start();
                    }

                    @Override
                    public void onError(String message) {

                    }
                });
            }
        }
    }

    /**
     * Maps sensor angles to four requested orientations, with gaps between the bands: 0 to 30 or
     * 330 and up is portrait, 240 to 300 landscape, 60 to 120 reverse landscape and 150 to 210
     * reverse portrait. Angles in a gap, and -1 when the device lies flat, change nothing, so the
     * layout does not flicker near a boundary. Each branch acts only when screenOrientation
     * differs, so repeated readings within one band do nothing.
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this) {

            private RelativeLayout.LayoutParams layoutParams;

            @Override
            public void onOrientationChanged(int orientation) {

                // enteringFullScreen, set by switchFullScreen(true), stops a device still held
                // upright from undoing a manual switch to landscape until the sensor first reports
                // a landscape band, which clears the flag. Reaching portrait here clears
                // exitingFullScreen.
                if (orientation >= 0 && orientation <= 30 || orientation >= 330) { // 竖屏
                    if (exitingFullScreen) {
                        exitingFullScreen = false;
                    }
                    if (!enteringFullScreen) {
                        if (screenOrientation != 1) {
                            // An ad that was hidden on entering full screen comes back with a
                            // fresh 3000 ms timer.
                            if (adHiddenForFullScreen) {
                                adHiddenForFullScreen = false;
                                bottomAdView.setVisibility(View.VISIBLE);
                                adHideTimer.start();
                            }
                            screenOrientation = 1;
                            setRequestedOrientation(screenOrientation);
                            layoutParams = new
                                    RelativeLayout.LayoutParams(webWidth, webHeight);
                            webViewLayout.setLayoutParams(layoutParams);
                            // A value of 0 clears the system UI flags set for full screen.
                            webViewLayout.setSystemUiVisibility(0);
                            scaleButton.setBackgroundResource(R.drawable.detail_enlarge);
                        }
                    }

                } else if (orientation >= 240 && orientation <= 300) { // 横屏
                    // exitingFullScreen, set by the back button or by leaving full screen, stops a
                    // device still held sideways from flipping back until it is turned to a
                    // portrait band.
                    if (!exitingFullScreen) {
                        if (enteringFullScreen) {
                            enteringFullScreen = false;
                        }
                        if (screenOrientation != 0) {
                            // A visible bottom ad is hidden and its timer cancelled, and
                            // adHiddenForFullScreen records that the ad should return on the way
                            // back to portrait.
                            if (bottomAdView.getVisibility() == View.VISIBLE) {
                                adHiddenForFullScreen = true;
                                bottomAdView.setVisibility(View.GONE);
                                adHideTimer.cancel();
                            }
                            screenOrientation = 0;
                            setRequestedOrientation(screenOrientation);
                            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                    .MATCH_PARENT, RelativeLayout.LayoutParams
                                    .MATCH_PARENT);
                            webViewLayout.setLayoutParams(layoutParams);
                            webViewLayout.setSystemUiVisibility(View.INVISIBLE);
                            scaleButton.setBackgroundResource
                                    (R.drawable.detail_reduce);
                        }
                    }

                } else if (orientation >= 60 && orientation <= 120) {// 反向横屏
                    if (!exitingFullScreen) {
                        if (enteringFullScreen) {
                            enteringFullScreen = false;
                        }
                        // Same as the landscape branch, but this one requests orientation 8.
                        if (screenOrientation != 8) {
                            if (bottomAdView.getVisibility() == View.VISIBLE) {
                                adHiddenForFullScreen = true;
                                bottomAdView.setVisibility(View.GONE);
                                adHideTimer.cancel();
                            }
                            screenOrientation = 8;
                            setRequestedOrientation(screenOrientation);
                            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT);
                            webViewLayout.setLayoutParams(layoutParams);
                            webViewLayout.setSystemUiVisibility(View.INVISIBLE);
                            scaleButton.setBackgroundResource(R.drawable.detail_reduce);
                        }
                    }

                } else if (orientation >= 150 && orientation <= 210) {// 反向竖屏
                    if (exitingFullScreen) {
                        exitingFullScreen = false;
                    }
                    if (!enteringFullScreen) {
                        // Same as the portrait branch, but this one requests orientation 9 and
                        // passes View.VISIBLE, which is 0 and so also clears the system UI flags.
                        if (screenOrientation != 9) {
                            if (adHiddenForFullScreen) {
                                adHiddenForFullScreen = false;
                                bottomAdView.setVisibility(View.VISIBLE);
                                adHideTimer.start();
                            }
                            screenOrientation = 9;
                            setRequestedOrientation(screenOrientation);
                            layoutParams = new RelativeLayout.LayoutParams(webWidth, webHeight);
                            webViewLayout.setLayoutParams(layoutParams);
                            webViewLayout.setSystemUiVisibility(View.VISIBLE);
                            scaleButton.setBackgroundResource(R.drawable.detail_enlarge);
                        }
                    }
                }
            }
        };
        // Sensor updates start only after initViews has set up every view the callback touches.
        orientationListener.enable();

    }

    @Override
    public void onBackPressed() {
        if (screenOrientation == 8 || screenOrientation == 0) {
            exitingFullScreen = true;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (webWidth, webHeight);
            webViewLayout.setLayoutParams(layoutParams);
            webViewLayout.setSystemUiVisibility(View.VISIBLE);
            screenOrientation = 1;
            setRequestedOrientation(screenOrientation);
            scaleButton.setBackgroundResource(R.drawable.detail_enlarge);
            if (adHiddenForFullScreen) {
                adHiddenForFullScreen = false;
                bottomAdView.setVisibility(View.VISIBLE);
                adHideTimer.start();
            }
        } else {
            finish();
        }

    }

    /**
     * Manual full-screen toggle. Entering always requests plain landscape (0) and sets
     * enteringFullScreen, so the sensor, which still reads portrait, does not switch back; leaving
     * requests portrait and sets exitingFullScreen for the opposite case. Callers set the scale
     * button image themselves.
     */
    private void switchFullScreen(boolean iShowLand) {
        if (iShowLand) {
            enteringFullScreen = true;
            if (bottomAdView.getVisibility() == View.VISIBLE) {
                adHiddenForFullScreen = true;
                bottomAdView.setVisibility(View.GONE);
                adHideTimer.cancel();
            }
            screenOrientation = 0;
            setRequestedOrientation(screenOrientation);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams
                    .MATCH_PARENT);
            webViewLayout.setLayoutParams(layoutParams);
            webViewLayout.setSystemUiVisibility(View.INVISIBLE);
        } else {
            exitingFullScreen = true;
            screenOrientation = 1;
            setRequestedOrientation(screenOrientation);
            RelativeLayout.LayoutParams layoutParams = new
                    RelativeLayout.LayoutParams(webWidth, webHeight);
            webViewLayout.setLayoutParams(layoutParams);
            webViewLayout.setSystemUiVisibility(View.VISIBLE);
            if (adHiddenForFullScreen) {
                adHiddenForFullScreen = false;
                bottomAdView.setVisibility(View.VISIBLE);
                adHideTimer.start();
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == scaleButton) {
            if (screenOrientation == 1 || screenOrientation == 9) {
                switchFullScreen(true);
                scaleButton.setBackgroundResource(R.drawable.detail_reduce);
            } else {
                switchFullScreen(false);
                scaleButton.setBackgroundResource(R.drawable.detail_enlarge);
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("animation", animation);
        outState.putSerializable("bottomAdItems", (ArrayList<AdItem2>) bottomAdItems);
        outState.putSerializable("topAdItems", (ArrayList<AdItem2>) topAdItems);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Receives a parsed Animation from requestAnimation; it is called only on success, never on
     * error.
     */
    public interface AnimationCallback {

        void onAnimationLoaded(Animation animation);
    }

}
