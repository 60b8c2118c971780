/*
 * Builds the home page: a pull-to-refresh layout holding a looping banner carousel and a
 * comic/animation RadioGroup that swaps the navigation fragment in a child container. Banners load
 * from a JSON cache, then from a network list whose images are requested one at a time; only
 * banners that got an image replace the shown list and refresh the cache. A Handler advances the
 * carousel every four seconds while input and lifecycle calls restart or stop it. Tab switches
 * save the outgoing fragment's state in savedStates by tab index, and onSaveInstanceState and
 * buildArguments write the keys onCreateView reads back.
 */
package net.nornevo.reader.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.ComicApi.StringCallback;
import net.nornevo.reader.api.result.BannerImageListResult;
import net.nornevo.reader.api.result.CommendAnimationResult;
import net.nornevo.reader.api.result.object.CommendAnimation;
import net.nornevo.reader.main.MainActivity.ComicSavedState;
import net.nornevo.reader.main.animation.BannerFragment;
import net.nornevo.reader.main.animation.BannerFragment.BannerLinkType;
import net.nornevo.reader.main.base.NavigationType;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.RefreshableListFragment;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.navigations.CircleIndicator;
import net.nornevo.reader.main.navigations.LoopViewPager;
import net.nornevo.reader.model.banner.CommendAnimationBanner;
import net.nornevo.reader.ui.RentalsSunHeaderView;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class MainPageFragment extends SavedFragment implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = MainPageFragment.class.getName();
    /**
     * Passed to the search page: true when the comic tab was current as search was opened.
     */
    public static final String IS_COMIC_CHOOSE_KEY = "is_comic_choose";
    /**
     * Preference key under which the last banner list that had images is stored as JSON.
     */
    public static final String BANNERS_CACHE_KEY = "navigations_banners";
    private static final int AUTO_SCROLL_MESSAGE = 0x21;
    /**
     * Serves both as the carousel period and as the idle pause after a swipe, a menu tap or a
     * resume.
     */
    private static final int AUTO_SCROLL_DELAY_MS = 4000;
    public static final int COMIC_TAB_INDEX = 0;
    /**
     * Static defaults, overwritten from resources on every onCreateView, so all instances share
     * the last values read.
     */
    public static int pageNum = 3;
    public static int lineNum = 2;
    private boolean isPad;// 是否是平板
    /**
     * Pixel height set by updateBannerHeight and sent as the requested height for banner images,
     * so it must be set before any image request.
     */
    private int bannerHeight;

    private FragmentManager childFragmentManager = null;
    /**
     * Begun lazily; each use commits it and sets it back to null, except that onCheckedChanged
     * leaves one begun when the activity is finishing, and the next caller reuses it.
     */
    private FragmentTransaction pendingTransaction = null;

    private PtrFrameLayout refreshLayout;

    private RadioGroup tabGroup;
    private RadioButton comicRadio;
    private RadioButton animationRadio;
    private RelativeLayout bannerContainer;
    private LoopViewPager bannerPager;
    private BannerPagerAdapter bannerAdapter;
    private CircleIndicator bannerIndicator;
    private View menuLeftView;
    private View menuSearchView;

    /**
     * State of the navigation fragment last shown under each tab, keyed by tab index, 0 for comic
     * and 1 for animation.
     */
    private SparseArray<ComicSavedState> savedStates = new SparseArray<ComicSavedState>();

    /**
     * Tab whose navigation fragment is in the container; it changes only after the switch in
     * onCheckedChanged or on restore.
     */
    private int navigationIndex = COMIC_TAB_INDEX;
    /**
     * List the carousel shows. After refreshBannerPager the adapter holds this same list, so
     * persistBanners edits it in place with clear and addAll; loadCachedBanners and the restore
     * path assign a new list and then refresh the pager.
     */
    private List<CommendAnimationBanner> banners;
    /**
     * Staging list for a network fetch; it is copied into banners only after every image request
     * has answered and the banners without an image are removed.
     */
    private List<CommendAnimationBanner> fetchedBanners = new ArrayList<CommendAnimationBanner>();
    private String searchKeyword;
    /** 自动轮播 */
    private Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
            } else {
                synchronized (MainPageFragment.this) {
                    if (getFragmentManager() == null) {
                        autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
                        return;
                    }
                    // With no banners the step is skipped but the timer keeps running.
                    if (bannerAdapter != null && bannerAdapter.getCount() > 0) {
                        bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
                    }
                }
                // 4s一次
                autoScrollHandler.sendEmptyMessageDelayed(AUTO_SCROLL_MESSAGE, AUTO_SCROLL_DELAY_MS);
            }
        };
    };

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        childFragmentManager = getChildFragmentManager();

        pageNum = getResources().getInteger(R.integer.main_page_num);
        lineNum = getResources().getInteger(R.integer.linenum);
        refreshLayout = (PtrFrameLayout) inflater.inflate(R.layout.fragment_main_new_page, container, false);
        // Horizontal drags, such as swiping the banner carousel, do not start a pull.
        refreshLayout.disableWhenHorizontalMove(true);
        final RentalsSunHeaderView header = AppUtils.createSunHeaderView(getActivity(), refreshLayout);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);

        setupViews(refreshLayout);

        // Must follow setupViews, which assigns bannerContainer, and precede loadBanners, whose
        // image requests use bannerHeight.
        updateBannerHeight();

        // Fresh start: empty list, then cache and network. Restored start: banners, savedStates
        // and navigationIndex come from the saved-state bundle, or from the arguments bundle built
        // by buildArguments when the saved bundle has no banner list.
        if (savedInstanceState == null) {
            banners = new ArrayList<CommendAnimationBanner>();
            loadBanners();

            // The child manager may already hold a fragment in the container; only an empty
            // container gets the default FREECOMIC navigation fragment.
            if (childFragmentManager.findFragmentById(R.id.fragment_main_page_navigation_content) == null) {
                if (pendingTransaction == null) {
                    pendingTransaction = childFragmentManager.beginTransaction();
                }
                NavigationType navigationType = NavigationType.FREECOMIC;
                ComicSavedState savedState = new ComicSavedState(navigationType.getCode());
                pendingTransaction.add(R.id.fragment_main_page_navigation_content,
                        NavigationType.restoreFragment(savedState), navigationType.getLabel());
                pendingTransaction.commitAllowingStateLoss();
                pendingTransaction = null;
            }
        } else {
            Bundle argBundle = this.getArguments();
            banners = (List<CommendAnimationBanner>) savedInstanceState.getSerializable("bannerList");
            if (banners != null) {
                savedStates = savedInstanceState.getSparseParcelableArray("lines");
                navigationIndex = savedInstanceState.getInt("navigationIndex");
            } else {
                banners = (List<CommendAnimationBanner>) argBundle.getSerializable("bannerList");
                savedStates = argBundle.getSparseParcelableArray("lines");
                navigationIndex = argBundle.getInt("navigationIndex");
            }

            if (banners != null && banners.size() > 0) {
                refreshBannerPager();
            }
            // navigationIndex already holds the restored tab, so the check listener fired here
            // finds no change and no fragment switch happens; only the radio state is updated.
            if (navigationIndex == COMIC_TAB_INDEX) {
                comicRadio.setChecked(true);
            } else {
                animationRadio.setChecked(true);
            }
        }

        return refreshLayout;
    }

    private void setupViews(View contentView) {
        ((PtrFrameLayout) contentView).setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull drops any pending search keyword.
                searchKeyword = null;

                // If handleGoogleFree returns true the pull ends at once without reloading;
                // otherwise banners are fetched again and the current navigation fragment resets
                // its states.
                if (mainActivity.handleGoogleFree(MainPageFragment.this)) {
                    refreshLayout.refreshComplete(); // 立即回弹
                } else {
                    fetchBanners();
                    refreshNavigationFragment();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        menuLeftView = contentView.findViewById(R.id.menu_left);
        menuLeftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restarting the timer delays the next automatic advance by four seconds while the
                // drawer opens.
                autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
                autoScrollHandler.sendEmptyMessageDelayed(AUTO_SCROLL_MESSAGE, AUTO_SCROLL_DELAY_MS);

                mainActivity.openDrawer();
            }
        });
        menuSearchView = contentView.findViewById(R.id.menu_search);
        menuSearchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putBoolean(IS_COMIC_CHOOSE_KEY, navigationIndex == COMIC_TAB_INDEX);
                ((MainActivity) getActivity()).addPage(PageType.SEARCH.getCode(), params);
            }
        });
        tabGroup = (RadioGroup) contentView.findViewById(R.id.fragment_main_page_group);
        comicRadio = (RadioButton) contentView.findViewById(R.id.fragment_main_page_radio_comic);
        animationRadio = (RadioButton) contentView.findViewById(R.id.fragment_main_page_radio_animation);
        bannerContainer = (RelativeLayout) contentView.findViewById(R.id.fragment_main_page_viewpager_container);
        bannerPager = (LoopViewPager) contentView.findViewById(R.id.fragment_main_page_viewpager);
        bannerIndicator = (CircleIndicator) contentView.findViewById(R.id.fragment_main_page_indicator);
        bannerAdapter = new BannerPagerAdapter(getChildFragmentManager());
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.setInfiniteLoop(true);

        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
                // Every scroll frame, including the handler's own smooth scroll, pushes the next
                // advance four seconds out, so a user swipe pauses the carousel until it has been
                // idle that long.
                autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
                autoScrollHandler.sendEmptyMessageDelayed(AUTO_SCROLL_MESSAGE, AUTO_SCROLL_DELAY_MS);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });

        tabGroup.setOnCheckedChangeListener(this);
    }

    public void refreshNavigationFragment() {
        RefreshableListFragment navFrg = (RefreshableListFragment) childFragmentManager.findFragmentById(R.id.fragment_main_page_navigation_content);
        // Only a fragment present in the container and attached is reset; the cast expects a
        // RefreshableListFragment there.
        if (navFrg != null && navFrg.isAdded()) {
            navFrg.resetNavStates();
        }
    }

    private void updateBannerHeight() {
        final ViewGroup.LayoutParams viewParams = bannerContainer.getLayoutParams();
        isPad = AppUtils.isTablet(mainActivity);
        if (isPad) {
            // Multiplication comes before integer division: for a width of 1080, a tablet gets
            // 1080 * 1 / 3 = 360 and a phone 1080 * 5 / 9 = 600.
            bannerHeight = viewParams.height = AppConstants.screenWidth * 1 / 3;
            bannerContainer.setBackgroundResource(R.drawable.banner_pad);
        } else {
            bannerHeight = viewParams.height = AppConstants.screenWidth * 5 / 9;
            bannerContainer.setBackgroundResource(R.drawable.banner_phone);
        }
    }

    private void loadBanners() {
        // Cached banners show at once while the network fetch runs; the fetch replaces them only
        // when it yields at least one banner with an image.
        loadCachedBanners();
        fetchBanners();
    }

    private void loadCachedBanners() {

        String bannersCache = ComicKongApp.getInstance().getString2(BANNERS_CACHE_KEY, null);
        if (!TextUtils.isEmpty(bannersCache)) {
            ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
            try {
                // If parsing throws, the exception is printed and banners keeps its previous
                // value, since the assignment never happens.
                banners = mapper.readValue(
                        bannersCache,
                        mapper.getTypeFactory().constructCollectionType(List.class, CommendAnimationBanner.class));

                if (banners != null && banners.size() > 0) {
                    refreshBannerPager();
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

    public void fetchBanners() {
        // persistBanners clears and refills banners, so the list must exist before the fetch chain
        // completes.
        if (banners == null) {
            banners = new ArrayList<CommendAnimationBanner>();
        }

        ComicApi.loadCommendAnimations(new StringCallback() {

            @Override
            public void onError(String errorInfo) {
            }

            @Override
            public void onSuccess(String response) {
                // A reply arriving after the fragment left its activity is dropped and the
                // carousel timer stopped.
                if(!isAdded()){
                    autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
                    return;
                }
                try {
                    if (!TextUtils.isEmpty(response)) {
                        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
                        CommendAnimationResult commendAnimationResult = mapper.readValue(response, CommendAnimationResult.class);

                        Logger2.info("commendAnimationResult", "****************************************************************");
                        Logger2.info("commendAnimationResult", commendAnimationResult + "");
                        Logger2.info("commendAnimationResult", "****************************************************************");

                        List<CommendAnimation> animations = commendAnimationResult.getResults();
                        // An empty or missing result leaves fetchedBanners and the display
                        // unchanged.
                        if (animations != null && !animations.isEmpty()) {
                            // 对返回的banner数据进行排序
                            Collections.sort(animations);

                            // Each fetch rebuilds the staging list with new banner objects, one
                            // per animation in sorted order.
                            fetchedBanners.clear();
                            for (CommendAnimation animation : animations) {
                                CommendAnimationBanner banner = new CommendAnimationBanner();
                                banner.setmCommendAnimation(animation);
                                fetchedBanners.add(banner);
                                Logger2.error("getCommendAnimations", "获取banner数据");
                            }
                            fetchBannerImages();
                        }
                    }

                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests run one at a time: the loop finds the first banner not yet returned, issues its
     * request and returns, and each callback marks that banner returned and calls back in. With
     * three banners that is three chained requests, then one persistBanners call once none is
     * left.
     */
    private void fetchBannerImages() {
        if(fetchedBanners == null || !isAdded()){
            autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
            return;
        }
        // 依次请求每个banner的图片，全部返回后再保存
        for (final CommendAnimationBanner banner : fetchedBanners) {
            if (!banner.isReturned()) {
                ComicApi.loadCommendAnimationDetail(banner.getmCommendAnimation().getImage_set_id(), AppConstants.screenWidth, bannerHeight, new StringCallback() {

                    @Override
                    public void onError(String errorInfo) {
                        // A failed request still counts as returned, so the chain moves on to the
                        // next banner.
                        banner.setReturned(true);
                        fetchBannerImages();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // When detached, the banner is left unreturned and the chain stops here.
                        if(!isAdded()) {
                            autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
                            return;
                        }
                        banner.setReturned(true);
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
                                BannerImageListResult bannerImageResult = mapper.readValue(response, BannerImageListResult.class);
                                Logger2.info("animationBannerImageResult", "****************************************************************");
                                Logger2.info("animationBannerImageResult", bannerImageResult + "");
                                Logger2.info("animationBannerImageResult", "****************************************************************");
                                // The ratios are the height-to-width ratios used in
                                // updateBannerHeight, 1/3 on tablets and 5/9 on phones, passed
                                // with the returned image set to findClosestBannerImage.
                                banner.setmBannerImage(AppUtils.findClosestBannerImage(isPad ? .33333334f : .5555556f, bannerImageResult.getImageset()));
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The next banner is requested whatever this reply held.
                        fetchBannerImages();
                    }
                });
                // Only one request is in flight; its callback resumes the loop.
                return;
            }
        }
        // Reached only when every staged banner has returned.
        persistBanners();
    }

    private synchronized void persistBanners() {
    	if(fetchedBanners == null || !isAdded()){
    	    autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
            return;
        }
    	
        // Removes in place every banner that did not receive an image.
        CollectionUtils.
                filter(fetchedBanners, new Predicate<CommendAnimationBanner>() {

                    @Override
                    public boolean evaluate(CommendAnimationBanner item) {
                        return item.getmBannerImage() != null;
                    }
                });

        Logger2.info("responseList", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        Logger2.info("responseList", fetchedBanners + "");
        Logger2.info("responseList", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

        // If no banner kept an image, the shown list and the cache stay untouched.
        if (!fetchedBanners.isEmpty()) {
            banners.clear();
            banners.addAll(fetchedBanners);

            refreshBannerPager();

            try {
                // The cache holds the whole list as JSON, read back by loadCachedBanners on the
                // next fresh start.
                ComicKongApp.getInstance().putString2(BANNERS_CACHE_KEY, ComicKongApp.getInstance().getObjectMapper().writeValueAsString(banners));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the fragment, the same lock the auto-scroll handler takes, so a carousel
     * step does not run while the adapter's data is being swapped.
     */
    private synchronized void refreshBannerPager() {
        if (!isAdded()){
            autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
            return;
        }
        autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
        autoScrollHandler.sendEmptyMessageDelayed(AUTO_SCROLL_MESSAGE, AUTO_SCROLL_DELAY_MS);
        // The adapter receives the banners list itself; notifying the loop adapter and jumping to
        // item 0 without animation restarts the carousel, and the indicator is bound again after
        // the data change.
        bannerAdapter.setBanners(banners);// 刷新banners
        bannerPager.getLoopAdapter().notifyDataSetChanged();
        bannerPager.setCurrentItem(0, false);
        bannerIndicator.setViewPager(bannerPager);
    }


    public void stopRefresh() {
        refreshLayout.refreshComplete();
    }

    public void startSearch() {
        // Shows the keyword only when one is set; a pull-to-refresh clears it.
        if(!TextUtils.isEmpty(searchKeyword)){
            mainActivity.showMessage(searchKeyword);
        }
    }

    @Override
    public void onResumeFragment() {}

    public void switchNavigation(RefreshableListFragment fragment, boolean animate, boolean forward) {
        if (pendingTransaction == null) {
            pendingTransaction = childFragmentManager.beginTransaction();
        }
        if (animate) {
            // forward selects the right-enter and left-exit pair, otherwise the mirrored pair.
            pendingTransaction.setCustomAnimations(forward ?
                            R.anim.transition_right_enter : R.anim.transition_left_enter,
                    forward ? R.anim.transition_left_exit : R.anim.transition_right_exit);
        }
        pendingTransaction.replace(R.id.fragment_main_page_navigation_content, fragment,
                NavigationType.labelOf(fragment.getPageIndex()));
        // commitAllowingStateLoss lets the swap go through even after state was saved, and
        // executePendingTransactions runs it at once so a later findFragmentById sees the new
        // fragment; an IllegalStateException from that call is printed.
        pendingTransaction.commitAllowingStateLoss();
        pendingTransaction = null;
        try {
            childFragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onSaveInstanceState(Bundle outState) {
        // Stops the carousel before state is captured; onResume starts it again.
        autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
        super.onSaveInstanceState(outState);

        // Same three keys that buildArguments writes and onCreateView reads.
        outState.putSparseParcelableArray("lines", savedStates);
        outState.putInt("navigationIndex", navigationIndex);
        outState.putSerializable("bannerList", (ArrayList<CommendAnimationBanner>) banners);
    }

    @Override
    public synchronized Bundle buildArguments() {
        // Stops the carousel and captures the same three keys as onSaveInstanceState, for the
        // arguments path read in onCreateView.
        autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
        Bundle result = new Bundle();
        result.putSparseParcelableArray("lines", savedStates);
        result.putInt("navigationIndex", navigationIndex);
        result.putSerializable("bannerList", (ArrayList<CommendAnimationBanner>) banners);
        return result;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the comic radio's maps to tab 1.
        int pageIndex = checkedId == comicRadio.getId() ? COMIC_TAB_INDEX : 1;
        // Checking the tab that is already current does nothing.
        if (navigationIndex != pageIndex) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.refreshComplete();
            }
            if (pendingTransaction == null) {
                pendingTransaction = childFragmentManager.beginTransaction();
            }
            if (!mainActivity.isFinishing()) {
                RefreshableListFragment currentNavFrg = (RefreshableListFragment) childFragmentManager.findFragmentById(R.id.fragment_main_page_navigation_content);
                if (currentNavFrg != null) {
                    // Example: moving from comic (0) to animation (1) stores the comic fragment's
                    // state under 0, then looks up 1; on the first visit nothing is stored, so a
                    // fresh ComicSavedState(1) builds the animation fragment, and returning to 0
                    // later restores the stored comic state.
                    ComicSavedState savedState = new ComicSavedState(childFragmentManager.saveFragmentInstanceState(currentNavFrg),
                            currentNavFrg.buildArguments(),
                            currentNavFrg.getPageIndex());
                    savedStates.put(navigationIndex, savedState);
                }
                ComicSavedState savedState = savedStates.get(pageIndex);
                switchNavigation(NavigationType.restoreFragment(savedState == null ? new ComicSavedState(pageIndex) : savedState),
                        false, false);
                // Updated only after the switch, so the save above filed the outgoing state under
                // the old index.
                navigationIndex = pageIndex;
            }
        }
    }

    /**
     * Banner data handed to BannerFragment; it extends Serializable.
     */
    public static interface BannerSource extends Serializable {

        public BannerLinkType getBannerType();
    }

    public static class BannerItem implements BannerSource {

        private static final long serialVersionUID = -7432191778621631991L;
        public CommendAnimationBanner banner;

        public BannerItem(CommendAnimationBanner banner) {
            this.banner = banner;
        }

        @Override
        public BannerLinkType getBannerType() {
            // The banner_type string must equal a BannerLinkType constant name exactly, as
            // Enum.valueOf requires.
            return BannerLinkType.valueOf(banner.getmCommendAnimation().getBanner_type());
        }
    }

    public class BannerPagerAdapter extends FragmentStatePagerAdapter {

        private List<CommendAnimationBanner> banners;

        public BannerPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void setBanners(List<CommendAnimationBanner> banners) {
            // Keeps the caller's list itself, so later edits to it appear after
            // notifyDataSetChanged.
            this.banners = banners;
        }

        @Override
        public int getCount() {
            // Zero until setBanners is given a list.
            return banners == null ? 0 : banners.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The last argument records whether the comic tab is current at the moment the page is
            // built.
            return BannerFragment.newInstance(new BannerItem(
                    banners.get(LoopViewPager.previousPosition(position, getCount()))), position,
                    navigationIndex == 0);
        }
    }

    // ------------------------------------以下是生命周期函数---------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Resuming restarts the carousel with a full four-second wait; onPause stops it.
        autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
        autoScrollHandler.sendEmptyMessageDelayed(AUTO_SCROLL_MESSAGE, AUTO_SCROLL_DELAY_MS);
    }

    @Override
    public void onPause() {
        autoScrollHandler.removeMessages(AUTO_SCROLL_MESSAGE);
        super.onPause();
    }
}
