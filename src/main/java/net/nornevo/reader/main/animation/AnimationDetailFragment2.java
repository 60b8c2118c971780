/*
 * Shows the detail page of one animation: its cover, title, rating, metadata and tags, a paged
 * grid of episode buttons, a horizontal row of recommended titles, and a top and a bottom ad slot.
 * onCreateView takes the animation from the arguments or from saved state, fills its gaps from the
 * local table and binds it at once. On a fresh start it then fetches the full record, the
 * recommendations and the ads through ComicApi, and each callback stores its result in a field and
 * rebinds. The fields animation, recommendAnimations and the two ad lists are the shared state
 * written both to saved state and to buildArguments. Tapping an episode opens
 * AnimationPlayActivity, and onPause records the last played child in the history table, which the
 * next bind reads back to choose the highlighted episode.
 */
package net.nornevo.reader.main.animation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.common.util.UriUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.AnimationListResult;
import net.nornevo.reader.database2.AnimationTable;
import net.nornevo.reader.database2.FavoriteAnimationDb;
import net.nornevo.reader.database2.HistoryAnimationDao;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.navigations.GridItemLayout;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.Child;
import net.nornevo.reader.model.animation.FavoriteAnimation;
import net.nornevo.reader.model.animation.HistoryAnimation;
import net.nornevo.reader.model.animation.Rank;
import net.nornevo.reader.ui.FlowLayout;
import net.nornevo.reader.ui.GridViewInScroll;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.StringUtils;
import net.nornevo.reader.utils.TimeUtils;

/***
 * 动画详情
 */
public class AnimationDetailFragment2 extends SavedFragment implements AdapterView.OnItemClickListener{
	
    /**
     * Root of the inflated layout. Every view lookup in initViews goes through it, so it must be
     * inflated before initViews runs.
     */
    private View mParent;
    private ComicSimpleDraweeView coverImg;
    private ImageTextView favoriteButton;
    private TextView animationNameText;
    private TextView animationPublishDataText;
    private RatingBar starView;
    private PullToRefreshScrollView refreshScrollView;
    private GridViewInScroll episodeGrid;
    private ViewAnimator resultLayout;
    private ProgressBarItem loadingProgressArea;
    private AdView topAd, bottomAd;
    /**
     * Screen size in pixels, read once by readScreenSize. It sets the page-button width and is
     * passed to ad loading and ad binding.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * The animation on display. It starts as the one from the arguments or saved state, may be
     * patched by mergeLocalAnimation, and is replaced whole by the server copy in loadComic.
     */
    private Animation animation;
    /**
     * Time the bottom ad stays visible. It is both the total and the tick interval of hideAdTimer,
     * and since onTick does nothing, only onFinish has an effect.
     */
    private final int countdownMillis = 3000;
    /** 
     * 用来标记请求的TAG 
     */  
    private final String REQUEST_TAG = this.hashCode() + "";
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout episodeContainer;
    private LinearLayout descArea;
    private TextView descText;
    private View episodeDivider;
    /**
     * Zero-based index of the page of episode buttons that is shown and marked selected.
     * bindAnimationData derives it from currentEpisode.
     */
    private int currentPage;
    /**
     * Holds the total number of episodes (children), not a page count; buildEpisodePages divides
     * it by pageSize.
     */
    private int pageCount;
    private EpisodeAdapter episodeAdapter;
    private TextView firstPlayText;
    private TextView lengthText;
    private TextView languageText;
    private TextView areaText;
    private LinearLayout tagsArea;
    private FlowLayout tagsContainer;
    /**
     * Background colours for tag chips, taken in turn by tag index in addTagViews.
     */
    private final int[] tagColors = new int[] { 0xFFF4B169, 0xFFB09AFB, 0xFF6FDFE6, 0xFFF9E274, 0xFFDEA9F7,
            0xFF98E3C8, 0xFF989DE3, 0xFFF698B9, 0xFFC9E398, 0xFFFFA4A4, 0xFFE78E76, 0xFF6BB9F5 };
    /**
     * Episodes per page of the grid, so page p covers episodes p*50+1 to (p+1)*50.
     */
    private int pageSize = 50;
    /**
     * One fifth of the screen width, so about five page buttons fit across before the row has to
     * scroll.
     */
    private int pageButtonWidth;
	/**
	 * Id of the child last opened, or last read from history, and written to history in onPause.
	 * It stays 0 if neither has happened.
	 */
	private int playingChildId;
	/**
	 * The flag goes straight into FavoriteAnimation.is_deleted in saveFavorite, which is why 0
	 * means favourited and 1 means not.
	 */
	private int favorited = 1; // 1: 未收藏, 0: 已收藏
	/**
	 * One-based number of the highlighted episode. It stays 0 when none is set, which matches no
	 * button because button numbers start at 1.
	 */
	private int currentEpisode;
	private TextView animationUpdateNum;
	private LinearLayout recommendsLayout;

	/**
	 * Whole recommend columns, read from resources; calculateItemSize adds half a column to it.
	 */
	private int columns = 3;
	private float density;

	private RecyclerView recommendsList;

	private LinearLayoutManager layoutManager;

	private List<Animation> recommendAnimations = null;
	private RecommendAdapter recommendAdapter;

	private float coverWidth;

	private float coverHeight;

	//下面推荐的大小
	private float itemWidth;

	private float recommendHeight;

	/**
	 * Number of recommend items that fit across the screen. It is fractional (columns + 0.5)
	 * unless items would then be narrower than the minimum width.
	 */
	private float columnCount;

	/**
	 * Gap in pixels between recommend items. It is also subtracted from the item width to get the
	 * cover width, and becomes each item's right padding.
	 */
	private float horizontalPadding;

	/**
	 * Cover height over width, so a 300 px wide cover is 400 px tall.
	 */
	private float aspectRatio = 4/3f;

	/**
	 * Bottom ad candidates. The list is set to null when the last load offered no ad that could be
	 * picked, and showAds skips a null slot.
	 */
	private List<AdItem2> bottomAdItems = new ArrayList<>();

	private List<AdItem2> topAdItems = new ArrayList<>();

	private int renderedEpisodes;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobclickAgent.onEvent(ComicKongApp.getInstance(),"entryIntoAnimationDetailPage");
		
		// Density turns the 47 dp text area under each recommend cover into pixels in
		// calculateItemSize.
		density = getResources().getDisplayMetrics().density;
		columns = getResources().getInteger(R.integer.num);
        // Inflated with no parent and returned from onCreateView. initViews, binding and sizing
        // all reach into this tree.
        mParent = inflater.inflate(R.layout.activity_animation_details, null); 
        readScreenSize();
        // Uses screenWidth, so readScreenSize must run first.
        pageButtonWidth = screenWidth / 5;
        // initViews must come before applyCachedData, because binding writes into the views it
        // looks up and needs the sizes it computes.
        initViews();
        // On recreation the fields come from the saved bundle. If that bundle has no animation,
        // all four fields fall back to the arguments, which buildArguments fills under the same
        // keys.
        if (savedInstanceState != null) {
            animation = (Animation) savedInstanceState.getSerializable("animation");
            bottomAdItems = (List<AdItem2>) savedInstanceState.getSerializable("bottomAdItems");
            topAdItems    = (List<AdItem2>) savedInstanceState.getSerializable("topAdItems");
            recommendAnimations = (List<Animation>) savedInstanceState.getSerializable("recommendedAnimations");
            
            if(animation == null){
            	Bundle arguments = getArguments();
            	animation  = (Animation) arguments.getSerializable("animation");
            	bottomAdItems = (List<AdItem2>) arguments.getSerializable("bottomAdItems");
                topAdItems    = (List<AdItem2>) arguments.getSerializable("topAdItems");
                recommendAnimations = (List<Animation>)arguments.getSerializable("recommendedAnimations");
            }
        } else {
        	// On a fresh start only the animation comes from the arguments; the ads and
        	// recommendations are fetched below.
        	Bundle arguments = getArguments();
            animation  = (Animation) arguments.getSerializable("animation");
        }
        
        // Binds whatever is already known, so the page shows content before the network answers.
        applyCachedData();
        
        // Network loads run only on a fresh start. A restored page reuses its saved data and only
        // re-renders the saved ads. Child 1 of the ViewAnimator is the loading state until
        // hideLoading switches back to child 0.
        if(savedInstanceState == null){
            resultLayout.setDisplayedChild(1);
            loadingProgressArea.setVisibility(View.VISIBLE);
            // forceRefresh is false here, so a failed load shows the network dialog only if there
            // is no history for this animation.
            loadComic((animation.getId()),false);
            loadRecommends(animation.getId());
            loadAds();
        }else{
        	showAds();
        }
        return mParent;
    }

    private void applyCachedData() {
    	// Skips the merge and the binding when there is no animation or no id, since the local
    	// lookup is keyed by id.
    	if(animation == null || StringUtils.isEmptyValue(animation.getId())){
    		return;
    	}
    	
        mergeLocalAnimation();
        
        bindAnimationData();
        
        bindRecommends();
    }

    private void initViews() {
    	refreshScrollView = (PullToRefreshScrollView) mParent.findViewById(R.id.pull_refresh_scrollview);
    	// Pull-to-refresh reloads the animation with forceRefresh true, so a failure always shows
    	// the dialog, and reloads the ads; hideLoading ends the refresh gesture. Without an id the
    	// gesture is completed at once, so the spinner does not hang.
    	refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				boolean canRefresh = animation != null && !StringUtils.isEmptyValue(animation.getId());
				if(canRefresh){
					loadComic(animation.getId(),true);
					loadAds();
				}else{
					refreshScrollView.onRefreshComplete();
				}
			}
        });
    	
        coverImg = (ComicSimpleDraweeView) mParent.findViewById(R.id.animation_cover);
        favoriteButton = (ImageTextView) mParent.findViewById(R.id.btn_add_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Flips the favourite state, updates the button, then saves the new flag. Removing
            	// a favourite saves a record with is_deleted 1 rather than deleting one.
            	if(favorited == 0) {
            		MobclickAgent.onEvent(ComicKongApp.getInstance(),"favCancelButtonForAnimationDetailPage");
            		favorited = 1;
            		favoriteButton.setTextResource(R.string.favourite);
            		favoriteButton.setIconResource(R.drawable.comic_store_no);
            	} else {
            		MobclickAgent.onEvent(ComicKongApp.getInstance(),"favButtonForAnimationDetailPage");
            		favorited = 0;
            		favoriteButton.setTextResource(R.string.favourited);
            		favoriteButton.setIconResource(R.drawable.comic_store_yes);
            	}
            	saveFavorite(favorited);
            }
        });
        animationNameText = (TextView) mParent.findViewById(R.id.animation_name);
        animationUpdateNum = (TextView) mParent.findViewById(R.id.animation_update_episode);
        animationPublishDataText = (TextView) mParent.findViewById(R.id.animation_update_date);
        starView = (RatingBar) mParent.findViewById(R.id.item_rating);
        View backBtn = mParent.findViewById(R.id.animation_details_title_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        
        resultLayout = (ViewAnimator) mParent.findViewById(R.id.animation_content);
        loadingProgressArea = (ProgressBarItem) mParent.findViewById(R.id.fragment_animation_detail_result_progress);
        topAd = (AdView) mParent.findViewById(R.id.animation_top_ad);
        bottomAd = (AdView) mParent.findViewById(R.id.animation_bottom_ad);
        // Any touch on the scroll area hides the bottom ad. Returning false leaves the event
        // unconsumed, so the scroll view still scrolls and refreshes.
        refreshScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	if(AnimationDetailFragment2.this.bottomAd.getVisibility() == View.VISIBLE){
            		AnimationDetailFragment2.this.bottomAd.setVisibility(View.GONE);
            	}
				return false;
            }
        });
        
        //注册跳转到播放页面的点击事件
		episodeGrid = (GridViewInScroll) mParent.findViewById(R.id.grid_episode);
		// Episode taps go to this fragment's onItemClick.
		episodeGrid.setOnItemClickListener(this);
		episodeContainer = (LinearLayout) mParent.findViewById(R.id.ep_container);
		episodeDivider = mParent.findViewById(R.id.ep_divider);
		horizontalScrollView = (HorizontalScrollView) mParent.findViewById(R.id.horizontal_scrollview);
		episodeAdapter = new EpisodeAdapter(mainActivity);
		episodeGrid.setAdapter(episodeAdapter);
		
		areaText = (TextView) mParent.findViewById(R.id.animation_area);
		languageText = (TextView) mParent.findViewById(R.id.animation_language);
		firstPlayText = (TextView) mParent.findViewById(R.id.animation_first_play);
		lengthText = (TextView) mParent.findViewById(R.id.animation_play_time_length);
		descArea = (LinearLayout) mParent.findViewById(R.id.animation_desc_area);
		descText = (TextView) mParent.findViewById(R.id.animaiton_desc);
		tagsArea = (LinearLayout) mParent.findViewById(R.id.animation_tags_area);
		tagsContainer = (FlowLayout) mParent.findViewById(R.id.animation_tags_container);
		recommendsLayout = (LinearLayout) mParent.findViewById(R.id.animation_recommends_layout);
		
		recommendsList = (RecyclerView) mParent.findViewById(R.id.animation_recomends);
		// Must run before applyCoverSize and before any recommend item binds, because both read
		// the sizes it computes.
		calculateItemSize();
		
		recommendsList.setTag("animations_recommend");
		// Span count 1 with orientation 0 (horizontal) gives a single scrolling row of
		// recommendations.
		layoutManager = new GridLayoutManager(mainActivity, 1);
		layoutManager.setOrientation(0);
		recommendsList.setLayoutManager(layoutManager);
		
		recommendAdapter = new RecommendAdapter();
		recommendsList.setAdapter(recommendAdapter);
		
		//处理推荐项的大小
		applyCoverSize();
    }
    
    //简单的计算尺寸
	private void calculateItemSize() {
		// 列数中间部分为显示为半张图，避免显示太密集造成单调,所以增加 columns 为 columnCount,列数增加为 columns + 0.5.
		float dimen = getResources().getDimension(R.dimen.item_main_grid_img_width);
		horizontalPadding = getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding);
		columnCount = columns + 0.5f;
		// With a screen width of 1080, padding 20 and columns 3, columnCount is 3.5 and itemWidth
		// is 1060 / 3.5 ≈ 302.9 px. The width here comes from AppConstants, not from this
		// fragment's screenWidth.
		itemWidth = (AppConstants.screenWidth - horizontalPadding)/columnCount;
		// If itemWidth is below the minimum, say 320, columnCount falls to floor(1060 / 320) = 3
		// whole columns and itemWidth becomes about 353.3.
		if (itemWidth < dimen) {
			columnCount = (int) Math.floor((AppConstants.screenWidth - horizontalPadding)/dimen);
			itemWidth = (AppConstants.screenWidth - horizontalPadding)/columnCount;
		}
		// Continuing the first example, coverWidth = 302.9 − 20 = 282.9 and coverHeight = 282.9 ×
		// 4/3 ≈ 377.2. The row height adds 47 dp for the title under the cover.
		coverWidth = itemWidth - horizontalPadding;
		coverHeight = coverWidth * aspectRatio;
		recommendHeight = coverHeight + 47.0f * density;
	}

	private void applyCoverSize() {
		// Rounds the row height to the nearest pixel. The layout params are changed in place
		// during onCreateView, before the view is attached.
		recommendsList.getLayoutParams().height = (int) (recommendHeight + 0.5);
		ViewGroup.LayoutParams layoutParams = coverImg.getLayoutParams();
		// The header cover takes the same size as a recommend cover.
		layoutParams.width = (int) coverWidth;
		layoutParams.height = (int) coverHeight;
	}
	
	/**
	 * Builds a favourite record stamped with server time and the current user id, where 0 marks it
	 * favourited and 1 deleted. animation must be non-null here.
	 */
	private void saveFavorite(int favorite) {
    	FavoriteAnimation fa = new FavoriteAnimation();
    	fa.setId(animation.getId());
    	fa.setTimestamp(TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss"));
    	fa.setPeople_id(AccountUtils.getUserIdString());
    	fa.setIs_deleted(favorite);
    	FavoriteAnimationDb.save(getActivity(), fa);
    }
	
	/**
     * Use local data to fill in the missing field
     */
    private void mergeLocalAnimation() {
    	// Local copy of this animation, which loadComic saves. Each field below is copied only
    	// when the incoming animation lacks it, so incoming values always win.
    	Animation loca = AnimationTable.queryAnimation(ComicKongApp.getInstance(), animation.getId());
		if (loca != null) {
			
			if(animation.getImages() == null || animation.getImages().isEmpty()){
				animation.images = loca.images;
			}
			
			if(animation.getChildren() == null || animation.getChildren().isEmpty()){
				animation.children = loca.children;
			}
			
			if (animation.getTags() == null || animation.getTags().isEmpty()) {
				animation.tags = loca.tags;
			}
			
			if (animation.getAreas() == null || animation.getAreas().isEmpty()) {
				animation.areas = loca.areas;
			}
			
			if(animation.getLanguages() == null || animation.getLanguages().isEmpty()){
				animation.languages = loca.languages;
			}
			
			if(StringUtils.isEmptyValue(animation.getDate_published())){
				animation.setDate_published(loca.getDate_published());
			}
			
			// A length of 0 counts as missing.
			if(animation.getLength() == 0){
				animation.setLength(loca.getLength());
			}
			
			if(StringUtils.isEmptyValue(animation.getTitle())){
				animation.setTitle(loca.getTitle());
			}
			
			if(animation.getRanks() == null || animation.getRanks().isEmpty()){
				animation.ranks = loca.ranks;
			}
			
			if(animation.getSources() == null || animation.getSources().isEmpty()){
				animation.sources = loca.sources;
			}
			
			if(StringUtils.isEmptyValue(animation.getDt_updated())){
				animation.setDt_updated(loca.getDt_updated());
			}
			
			// Favourite state is looked up only when a local record exists; otherwise favorited
			// keeps its default of 1. A record that is found switches the button to favourited.
			FavoriteAnimation favorite = FavoriteAnimationDb.findByAnimationId(getActivity(), animation.getId());
	    	if (favorite != null) {
	    		favorited = 0;
	    		favoriteButton.setTextResource(R.string.favourited);
	    		favoriteButton.setIconResource(R.drawable.comic_store_yes);
	    	}
		}
    }
    
    private void bindAnimationData() {
    	// isAdded is checked because this also runs from network callbacks, which can arrive after
    	// the fragment is detached.
    	if(animation == null || !isAdded()){
    		return;
    	}
    	
        // Prefers the parsed image list and falls back to the raw images field, read as JSON.
        if((animation.getImages() != null && animation.getImages().size() > 0)){
        	coverImg.loadImage(UriUtil.parseUriOrNull(AppUtils.getCoverUrl(animation.getImages())), mParent, this);
        }else if(!StringUtils.isEmptyValue(animation.images)){
        	coverImg.loadImage(UriUtil.parseUriOrNull(AppUtils.getCoverUrlFromJson(animation.images)), mParent, this);
        }
        
        if(!StringUtils.isEmptyValue(animation.getTitle())){
        	animationNameText.setText(animation.getTitle());
        }
        
        // The episode count comes from the parsed children list, or else from parsing the raw
        // children field.
        if( animation.getChildren() != null && animation.getChildren().size() > 0){
        	animationUpdateNum.setText(String.format("更新至: %d 话", animation.getChildren().size()));
        }else if(!StringUtils.isEmptyValue(animation.children)){
        	List<Child> childs = AppUtils.parseChildren(animation.children);
        	if(childs != null && childs.size() > 0){
        		animationUpdateNum.setText(String.format("更新至: %d 话", childs.size()));
        	}
        }
        
        if(animation.getRanks() != null && animation.getRanks().size() > 0){
        	// averageRank returns the first rank, or 10 when there is none, and the bar gets half
        	// of it; a rank of 8 gives a rating of 4.
        	starView.setRating(averageRank(animation.getRanks()) / 2);
        }else if(!StringUtils.isEmptyValue(animation.ranks)){
        	List<Rank> ranks = AppUtils.parseRanks(animation.ranks);
        	if(ranks != null && ranks.size() > 0){
        		starView.setRating(averageRank(ranks) / 2);
        	}
        }
        
        if(!StringUtils.isEmptyValue(animation.getDt_updated())){
        	// Reformats the server timestamp from the yyyy-MM-dd'T'HH:mm:ss'Z' pattern to
        	// yyyy-MM-dd.
        	animationPublishDataText.setText("更新时间:" + TimeUtils.reformatDate(animation.getDt_updated(),"yyyy-MM-dd'T'HH:mm:ss'Z'","yyyy-MM-dd"));
        }

        pageCount = 0;
        
    	// Parses the raw children once and stores the list, so the history loop below and
    	// onItemClick can index into it.
    	if(animation.getChildren() == null && !StringUtils.isEmptyValue(animation.children)){
    		animation.setChildren(AppUtils.parseChildren(animation.children));
    	}
    	
    	// pageCount ends up as the episode count, or 0 when there are no children.
    	if(animation != null){
    		if(animation.getChildren() != null && !animation.getChildren().isEmpty()){
    			pageCount = animation.getChildren().size();
    		} else {
    			pageCount = 0;
    		}
    	}
    			
		//处理更新到集数。
		HistoryAnimation his = HistoryAnimationDao.findLatest(ComicKongApp.getInstance(), animation.getId());
    	// Finds the one-based position of the last-watched child. If that child is not in the
    	// list, currentEpisode keeps its earlier value.
    	if(animation.getChildren() != null && his != null){
			playingChildId = his.getChildrenId();
			for(int i = 0; i < animation.getChildren().size(); i++){
				if(his.getChildrenId() == animation.getChildren().get(i).getId()){
					currentEpisode = i+1;
					break;
				}
			}
		}
    	
    	// Page holding the current episode; episode 51 gives 51 / 50 = 1. An exact multiple
    	// belongs to the page before it: episode 100 gives 2, which is lowered to page 1 (51–100).
    	// Episode 0 stays on page 0.
    	currentPage = currentEpisode / pageSize;
        if(currentEpisode % pageSize == 0 && currentPage > 0){
            -- currentPage;
        }
        // Rebuilds the page buttons. It must follow the currentPage computation, because it marks
        // that page as selected.
        buildEpisodePages(pageCount);
        
        int renderADIndex = currentPage;
        // Button count for the current page: 120 episodes on page 2 give 20, so setRange(101, 20)
        // shows episodes 101–120.
        int rowcount = pageLength(pageCount,pageSize,renderADIndex);
        episodeAdapter.setRange(renderADIndex * pageSize + 1, rowcount);
        
        // A raw areas string is shown as is; otherwise the area list is joined with slashes.
        if(!StringUtils.isEmptyValue(animation.areas)) {
        	areaText.setVisibility(View.VISIBLE);
        	areaText.setText(String.format(ComicKongApp.getInstance().getString(R.string.animation_areas), animation.areas));
        }else if(animation.getAreas() != null && animation.getAreas().size() > 0){
        	areaText.setVisibility(View.VISIBLE);
        	areaText.setText(String.format(ComicKongApp.getInstance().getString(R.string.animation_areas), AppUtils.joinSortedWithSlash(animation.getAreas())));
        }else{
        	areaText.setVisibility(View.GONE);
        }

        if(!StringUtils.isEmptyValue(animation.languages)){
        	languageText.setVisibility(View.VISIBLE);
        	languageText.setText(String.format(ComicKongApp.getInstance().getString(R.string.animation_language), animation.languages));
        }else if(animation.getLanguages() != null && animation.getLanguages().size() > 0){
        	languageText.setVisibility(View.VISIBLE);
        	languageText.setText(String.format(ComicKongApp.getInstance().getString(R.string.animation_language), AppUtils.joinNonEmptyWithPipe(animation.getLanguages())));
        }else{
        	languageText.setVisibility(View.GONE);
        }

        if(!StringUtils.isEmptyValue(animation.getDate_published())){
        	firstPlayText.setVisibility(View.VISIBLE);
        	firstPlayText.setText(String.format(ComicKongApp.getInstance().getString(R.string.animation_date_publish), animation.getDate_published()));
        }else{
        	firstPlayText.setVisibility(View.GONE);
        }
        
        // Shown only when above 60, as length / 60 with integer division, so 1500 gives 25.
        if(animation.getLength() > 60){
        	lengthText.setVisibility(View.VISIBLE);
        	lengthText.setText(String.format(ComicKongApp.getInstance().getString(R.string.animation_time_length), animation.getLength() / 60));
        }else{
        	lengthText.setVisibility(View.GONE);
        }
        
        if(!StringUtils.isEmptyValue(animation.getDescription())){
        	descArea.setVisibility(View.VISIBLE);
        	// Two leading spaces indent the first line of the description.
        	descText.setText("  "+animation.getDescription());
        }else{
        	descArea.setVisibility(View.GONE);
        }
        
        // Same lazy parse as for children: the raw tags string becomes the list when no list is
        // set.
        if(animation.getTags() == null && !StringUtils.isEmptyValue(animation.tags)){
        	animation.setTags(AppUtils.parseTags(animation.tags));
        }
        
        if(animation.getTags() != null && animation.getTags().size() > 0){
            tagsArea.setVisibility(View.VISIBLE);
            addTagViews(animation.getTags());
        }else{
        	tagsArea.setVisibility(View.GONE);
        }	
    }
    
    private void bindRecommends(){
    	//处理不满足最低数量的时候
    	if(recommendAnimations != null && !recommendAnimations.isEmpty()){
			recommendsLayout.setVisibility(View.VISIBLE);
			recommendAdapter.setAnimations(recommendAnimations);
			recommendAdapter.notifyDataSetChanged();
		}else{
			recommendsLayout.setVisibility(View.GONE);
		}
    }
    
    /**
     * 取第一个评分，没有评分时为10
     */
    private float averageRank(List<Rank> ranks) {
    	return ranks != null && !ranks.isEmpty() ? ranks.get(0).getRank() : 10;
    }
    
    private void buildEpisodePages(final int size){
        // Page count rounded up, so 120 episodes give 3. With one page or none, the page bar and
        // its divider are hidden.
        final int pages = (int) Math.ceil((1.0 * size ) / pageSize);
        if(pages < 2){
            horizontalScrollView.setVisibility(View.GONE);
            episodeDivider.setVisibility(View.GONE);
        }else{
            horizontalScrollView.setVisibility(View.VISIBLE);
            episodeDivider.setVisibility(View.VISIBLE);
        }
        // Cleared first because bindAnimationData runs again after every successful load.
        episodeContainer.removeAllViews();
        for (int i = 0; i < pages; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pageButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            TextView textView = new TextView(mainActivity);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(5, 0, 5, 0);
            textView.setId(i);
            textView.setTextSize(16);
            textView.setTextColor(getResources().getColorStateList(R.color.episode_checked_selector));
            // The last label ends at the episode count, such as "101-120"; the others span a full
            // page, such as "1-50" and "51-100".
            if(i == pages - 1){
                textView.setText(pageSize * i +1+"-"+size);
            }else{
                textView.setText(pageSize * i +1+"-"+pageSize * (i + 1));
            }
            if(i == currentPage){
                textView.setSelected(true);
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Children alternate button, divider, button…, so the button for page p sits
                    // at index 2p and i / 2 recovers the page. Only the tapped child stays
                    // selected. The count is pageSize except on the last page, where it is the
                    // remainder, e.g. 120 − 2×50 = 20.
                    for (int i = 0; i < episodeContainer.getChildCount(); i++) {
                        View child = episodeContainer.getChildAt(i);
                        if (view == child) {
                            child.setSelected(true);
                            int page = i / 2;
                            episodeAdapter.setRange(pageSize * page + 1, (pages - 1) > page ? pageSize : (size - page * pageSize));
                        }else{
                        	child.setSelected(false);
                        }
                    }
                }
            });
            // Each button goes in at 2i and its divider at 2i+1, the order the click handler
            // relies on. No divider follows the last button.
            episodeContainer.addView(textView, i * 2, params);
            if (i < pages - 1) {
                params = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 10, 0, 10);
                TextView divider = new TextView(mainActivity);
                divider.setBackgroundColor(0xFFCFCFCF);
                divider.setGravity(Gravity.CENTER);
                episodeContainer.addView(divider, i * 2 + 1, params);
            }
        }
    }
    
    /**
     * Episode count on page currentPage. The whole list when it is shorter than a page, the
     * remainder on a partial last page, otherwise pageSize. Size 30 gives 30; size 120 gives 50 on
     * page 1 and 20 on page 2.
     */
    private int pageLength(int size, int pageSize, int currentPage){
        int length = pageSize;
        if(size < pageSize){
            length = size;
        }else if(size > pageSize && size < (currentPage + 1) * pageSize){
            length = size - pageSize * (currentPage); //最后一页
        }
        return length;
    }
    
    private void addTagViews(List<String> tags) {
    	if(tags == null || tags.isEmpty()){
    		return;
    	}
    	
    	// Old chips are removed because binding repeats after each load.
    	tagsContainer.removeAllViews();
        int colorSize = tagColors.length;
        for (int i = 0; i < tags.size(); i++) {
            if(TextUtils.isEmpty(tags.get(i))){
                continue;
            }
            String tag = tags.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            TextView textView = new TextView(tagsContainer.getContext());
            // The colour follows the tag's index, counting skipped empty tags too, so the 13th tag
            // (i = 12) wraps back to the first colour.
            textView.setBackgroundColor(tagColors[i % colorSize]);
            textView.setPadding(40, 15, 40, 15);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(14.0f);
            textView.setTextColor(ComicKongApp.getInstance().getResources().getColor(android.R.color.white));
            textView.setText(tag);
            tagsContainer.addView(textView, params);
        }
    }

    private void readScreenSize() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View item, int i, long l) {
    	MobclickAgent.onEvent(ComicKongApp.getInstance(),"entryIntoAnimationPlayPage"); //进入动画的播放页面。
    	// Button numbers are one-based (offset + position), so the child index is currentEpisode −
    	// 1, and the size check keeps it in range. notifyDataSetChanged moves the highlight to the
    	// tapped button.
    	currentEpisode = (int) episodeAdapter.getEpisodeNumber(i);
    	episodeAdapter.notifyDataSetChanged();
    	if(animation != null && animation.getChildren() != null && animation.getChildren().size() >= currentEpisode){
    		Child child = animation.getChildren().get(currentEpisode-1);
    		// Only a child with a positive id opens the player. Its id becomes playingChildId,
    		// which onPause then saves to history.
    		if(child != null && child.getId() > 0){
    			Intent it = new Intent(getActivity(),AnimationPlayActivity.class);
	    		playingChildId  = child.getId();
	    		it.putExtra("id", playingChildId);
	    		startActivity(it);
    		}
    	}
    }
    
    /**
     * Shows count consecutive episode numbers starting at offset. It holds no episode data, only
     * numbers, and reads the fragment's currentEpisode for highlighting.
     */
    public class EpisodeAdapter extends BaseAdapter{

        private Context context;
        private int offset;
        private int count;

		public EpisodeAdapter(Context context) {
			this.context = context;
		}

		/**
		 * offset is the first one-based episode number and count the number of buttons. The grid
		 * refreshes right away.
		 */
		public void setRange(int offset , int count) {
			this.offset = offset;
			this.count = count;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return getEpisodeNumber(position);
		}
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		public Integer getEpisodeNumber(int position) {
			return offset+position;
		}
		

		@Override
		public long getItemId(int position) {
			return (long)position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// 集数的按钮
			TextView number;
			// The number TextView is kept as the view's tag, so recycled views skip findViewById.
			if(view == null){
				view = LayoutInflater.from(context).inflate(R.layout.item_animation_episode, viewGroup,false);
				number = (TextView) view.findViewById(R.id.number);
				view.setTag(number);
			}else{
				number = (TextView) view.getTag();
			}
			
			number.setText(""+(offset + position));
			// The button matching the fragment's currentEpisode gets the dark style; all others
			// get the grey style.
			if(currentEpisode == (offset + position)){
				view.setBackgroundResource(R.drawable.shape_radius_dark_button);
				number.setTextColor(0xffffffff);
			}else{
				view.setBackgroundResource(R.drawable.shape_radius_gray_button);
				number.setTextColor(0xff7d7d7f);
			}
			
			return view;
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        MobclickAgent.onResume(mainActivity);
    }

    @Override
    public void onPause() {
    	super.onPause();
        MobclickAgent.onPause(mainActivity);
        // History is saved each time the page pauses, including when the player activity opens on
        // top of it.
        saveHistory();
    }
    
    @SuppressLint("NewApi")
    private void loadComic(String animationId, final boolean forceRefresh) {
        ComicApi.loadAnimationById(animationId,new ComicApi.StringCallback() {
            
            @Override
            public void onSuccess(String json) {
                // The callback may arrive after the fragment is detached; it then returns without
                // touching views.
                if(isAdded() == false){
                    return;
                }
                
                if(!TextUtils.isEmpty(json)){
                    try {
                        final Animation comic = ComicKongApp.getInstance().getObjectMapper().readValue(json, Animation.class);
                        if(comic != null){
                        	if(!isAdded() || comic == null || StringUtils.isEmptyValue(comic.getId())){
                        		return;
                        	}
                        	
                        	// The server copy replaces the animation whole. It is saved to the
                        	// local table off the main thread for later merges, then bound. If its
                        	// id is empty, the method returns before hideLoading runs.
                        	animation = comic;
                        	ComicKongApp.getInstance().postToBackground(new Runnable() {
								@Override
								public void run() {
									AnimationTable.saveAnimation(ComicKongApp.getInstance(), comic);
								}
							});
                        	bindAnimationData();
                        }else{
                            Toast.makeText(ComicKongApp.getInstance(), R.string.no_data, Toast.LENGTH_LONG).show();
                        }
                    } catch (JsonParseException e) {
                        hideLoading();
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        hideLoading();
                        e.printStackTrace();
                    } catch (IOException e) {
                        hideLoading();
                        e.printStackTrace();
                    }
                }
                // Loading ends on success and after parse failures; the catch blocks also call
                // hideLoading first.
                hideLoading();
            }
            
            @Override
            public void onError(String error) {
                hideLoading();
                // A failed load shows the dialog on a user refresh, or on a first load with no
                // history for this animation. With history, a failed first load stays silent.
                boolean needShowDialog = false;
                if(forceRefresh){
                	needShowDialog = true;
                }else{
                	HistoryAnimation his = HistoryAnimationDao.findLatest(ComicKongApp.getInstance(), animation.getId());
                	if(his == null){
                		needShowDialog = true;
                	}
                }
                if(needShowDialog && isAdded()){
                    DialogUtils2.showSimpleNetworkTip((Activity)mainActivity,
                            ComicKongApp.getInstance().getString(R.string.animation_detail_dialog_title), null);
                }
            }
        },REQUEST_TAG);
    }
    
    //加载下面的推荐
    private void loadRecommends(String animationId)
    {
    	ComicApi.loadCommendsFromAnimation(animationId,new ComicApi.StringCallback() {
            
            @Override
            public void onSuccess(String json) {
                // This callback also ends the loading view, so the spinner can go away when either
                // request succeeds. Errors from this request are ignored.
                hideLoading();
                if(!isAdded() || TextUtils.isEmpty(json)){
                    return;
                }
                
                try {
                	AnimationListResult comic = ComicKongApp.getInstance().getObjectMapper()
                			.readValue(json, AnimationListResult.class);
                	// An empty or null result keeps the earlier recommendations and leaves the row
                	// as it was.
                	if(comic != null && comic.getResults() != null && comic.getResults().size() > 0){
                		recommendAnimations = comic.getResults();
                		bindRecommends();
                	}
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onError(String error) {
            }
        },REQUEST_TAG);
    }
    
    private void hideLoading(){
        // After 500 ms it stops the refresh gesture and shows content child 0. isAdded is checked
        // when the delay ends, since the fragment may be gone by then.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if(isAdded()){
                	refreshScrollView.onRefreshComplete();
                    resultLayout.setDisplayedChild(0);
                    loadingProgressArea.setVisibility(View.GONE);
                }
            }
        }, 500);
    }
    
	/**
	 * Records the animation with playingChildId, the user id and server time. bindAnimationData
	 * reads the latest such record to pick currentEpisode.
	 */
	private void saveHistory() {
		if (animation != null) {
			HistoryAnimation him = new HistoryAnimation();
			him.setPeople_id(AccountUtils.getUserIdString());
			him.setId(animation.getId());
			him.setChildrenId(playingChildId);
			him.setTitle(animation.getTitle());
			him.setTimestamp(TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss"));
			HistoryAnimationDao.saveHistory(ComicKongApp.getInstance(), him);
		}
	}
	
	private void loadAds() {
        // Both requests are posted to the handler, so they start after the current call returns;
        // each one checks isAdded first.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() == false) {
                    return;
                }
            	
                ComicApi.loadAds("animation_detail_top",screenWidth,
                		getAdHeight(),mainActivity.getScreenSizeInches(), new ComicApi.AdCallback() {
					
					@Override
					public void onEmpty() {
						
					}
					
					@Override
					public void onAdsLoaded(List<AdItem2> ads) {
						// The list is kept only if an ad can be picked from it; otherwise the slot
						// becomes null and showAds skips it. Either way both slots are
						// re-rendered, so this callback can also re-show the bottom slot.
						if(AdParser2.pickRandomAd(ads) != null){
                            topAdItems = ads;
                        }else{
                        	topAdItems = null;
                        }

                        showAds();
                    }
				});
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() == false) {
                    return;
                }
                ComicApi.loadAds("animation_detail_bottom", screenWidth,
                		getAdHeight(),mainActivity.getScreenSizeInches(), new ComicApi.AdCallback() {
					
					@Override
					public void onEmpty() {
					}
					
					@Override
					public void onAdsLoaded(List<AdItem2> ads) {
						if(AdParser2.pickRandomAd(ads) != null){
                            bottomAdItems = ads;
                        }else{
                        	bottomAdItems = null;
                        }

                        showAds();
                    }
				});
            }
        });
    }
	
    private int getAdHeight(){
        // Ad height is 60 dp on screens under 6 inches and 90 dp otherwise.
        return mainActivity.getScreenSizeInches() < 6.0 ? AppUtils.dpToPx(ComicKongApp.getInstance(), 60.0f) : AppUtils.dpToPx(ComicKongApp.getInstance(), 90.0f);
    }
    
    private void showAds(){
    	// true selects the top slot and false the bottom slot in showAd.
    	if(topAdItems != null){
    		boolean flag = true;
    		showAd(topAdItems, flag);
    	}
    	
        if(bottomAdItems != null){
        	boolean flag = false;
        	showAd(bottomAdItems, flag);
        }
    }
    
    private void showAd(final List<AdItem2> ads, final boolean isTop) {
        // A random ad is picked from the list. Its payload file is parsed asynchronously, and the
        // slot is bound in the listener.
        final AdItemToShow adItem = AdParser2.pickRandomAd(ads);
        if (adItem == null || isAdded() == false) {
            return;
        }

        if (isTop) {
            PayloadParser.parseFromFile(mainActivity, adItem.payloadPath, new PayloadParser.PayloadParserListener() {
                @Override
                public void onParsed(Body payload) {
                    topAd.setVisibility(View.VISIBLE);
                    topAd.bind(payload, adItem.payloadPath,adItem.policy, screenWidth, screenHeight,false,true);
                }

                @Override
                public void onError(String s) {

                }
            });
        } else {
            PayloadParser.parseFromFile(mainActivity, adItem.payloadPath, new PayloadParser.PayloadParserListener() {
                @Override
                public void onParsed(Body payload) {
                    // The bottom ad appears only while the top ad is hidden, and hideAdTimer hides
                    // it again after countdownMillis.
                    if(topAd.getVisibility() != View.VISIBLE){
                    	bottomAd.setVisibility(AdView.VISIBLE);
                        bottomAd.bind(payload, adItem.payloadPath, adItem.policy,screenWidth, screenHeight, false, true);
                        hideAdTimer.start();
                    }
                }

                @Override
                public void onError(String s) {

                }
            });
        }
    }
    
    /**
     * Created once with the fragment. Each start() restarts the 3000 ms countdown, after which the
     * bottom ad is hidden if it is still visible.
     */
    private CountDownTimer hideAdTimer = new CountDownTimer(countdownMillis, countdownMillis) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if(bottomAd.getVisibility() == View.VISIBLE){
            	bottomAd.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public Bundle buildArguments() {
        Bundle args = new Bundle();
        args.putSerializable("animation", animation);
        args.putSerializable("bottomAdItems", (ArrayList<?>)bottomAdItems);
        args.putSerializable("topAdItems", (ArrayList<?>)topAdItems);
        args.putSerializable("recommendedAnimations", (ArrayList<?>)recommendAnimations);
        return args;
    }

    @Override
    public void onResumeFragment() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mirrors buildArguments, so restored state and arguments can be read the same way.
        outState.putSerializable("animation", animation);
        outState.putSerializable("bottomAdItems", (ArrayList<?>)bottomAdItems);
        outState.putSerializable("topAdItems", (ArrayList<?>)topAdItems);
        outState.putSerializable("recommendedAnimations", (ArrayList<?>)recommendAnimations);
    }
    
    //下面的推荐类型
    public static class RecommendViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Filled in by createItemHolder right after construction; the constructor leaves them
		 * null.
		 */
		public TextView infoText, updateNumText, topTitleText, topNumText;

		public ComicSimpleDraweeView coverImage;

		public View rootView;

		public RecommendViewHolder(View itemView) {
			super(itemView);
		}
	}
   
    
    //下面的推荐adapter
    public class RecommendAdapter extends RecyclerView.Adapter<RecommendViewHolder> {
		private List<Animation> animations;

		@Override
		public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemHolder(parent, viewType);
		} 

		@Override
		public void onBindViewHolder(RecommendViewHolder holder, int position) {
			bindItem(holder, position);
		}

		public RecommendViewHolder createItemHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_comic_grid, parent, false);
			final RecommendViewHolder holder = new RecommendViewHolder(view);
			holder.infoText = (TextView) view.findViewById(R.id.book_info);
			holder.updateNumText = (TextView) view.findViewById(R.id.book_update_num);
			holder.topTitleText = (TextView) view.findViewById(R.id.top_title);
			holder.topNumText = (TextView) view.findViewById(R.id.top_num);
			holder.coverImage = (ComicSimpleDraweeView) view.findViewById(R.id.img_item);
			holder.rootView = view;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getAdapterPosition is negative while the item has no current position, and
					// the tap is then ignored. Otherwise it opens another detail page with just
					// the tapped animation, which acts like a fresh start.
					if (holder.getAdapterPosition() >= 0) {
						Bundle args = new Bundle();
						args.putSerializable("animation", animations.get(holder.getAdapterPosition()));
						mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), args);
					}
				}
			});
			return holder;
		}
		public void bindItem(RecommendViewHolder holder, int position) {
			// 不显示更新数据
			holder.updateNumText.setVisibility(View.GONE); 
			
			// The right padding forms the gap between recommend items.
			holder.rootView.setPadding(0, 0, (int) horizontalPadding, 0);
			holder.infoText.setText("");
			Animation entity = getItem(position);
			String coverUrl = AppUtils.getCoverUrl(entity.getImages());
			String title = entity.getTitle();
			holder.topTitleText.setVisibility(View.GONE);
			holder.topNumText.setVisibility(View.GONE);
			// A title that is the literal string "null" is shown as empty.
			holder.infoText.setText(title == null || title.equals("null") ? "" : title + "");
			holder.coverImage.setImageURI(UriUtil.parseUriOrNull(coverUrl));
			// Applies the item and cover sizes from calculateItemSize to each recycled view.
			sizeViews(holder.rootView, holder.coverImage);
			GridItemLayout.applyItemLayout(holder.rootView, position, getItemCount(), 1, (int) (columnCount + 1), holder.rootView.getLayoutParams(),
					(int) (itemWidth - horizontalPadding), (int) horizontalPadding);
		}

		@Override
		public int getItemCount() {
			return animations == null ? 0 : animations.size();
		}

		/**
		 * Does not notify; bindRecommends calls notifyDataSetChanged after setting the list.
		 */
		public void setAnimations(List<Animation> animal) {
			animations = animal;
		}

		public Animation getItem(int position) {
			return animations.get(position);
		}

	}
    //重新设置下面推荐的大小
	private void sizeViews(View rootView, View coverImage) {
		ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
		layoutParams.width = (int) itemWidth;
		layoutParams.height = (int) recommendHeight;
		ViewGroup.LayoutParams layoutParamsImage = coverImage.getLayoutParams();
		layoutParamsImage.width = (int) coverWidth;
		layoutParamsImage.height = (int) coverHeight;
	}
	
    

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels this page's pending Volley requests by their tag, so their callbacks are not
		// delivered after destroy.
		ComicKongApp.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return REQUEST_TAG.equals(request.getTag());
			}
		});
	}
}
