/*
 * Shows a user's comments in a scrolling list inside a parent user-details fragment, pages more in
 * as the list nears its end, and keeps the parent's collapsible header in step with scrolling.
 * onCreateView restores the comment list and pager from saved state or arguments and builds the
 * RecyclerView. Then loadInitialData either shows the restored comments or requests the first
 * page. Each response goes through handleCommentsResponse, which parses it and moves the pager on,
 * merges the results into the shared comments list, and clears the loading flag. The scroll
 * listener triggers later pages, and loadState drives the adapter's footer row.
 */
package net.nornevo.reader.account.userinfo;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.common.util.UriUtil;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.CommentApi;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.api.result.CommentsListResult;
import net.nornevo.reader.comicdetail.ObservableScrollView.ObservableScrollFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ResourcePager;
import net.nornevo.reader.main.more.LoadState;
import net.nornevo.reader.main.navigations.comicdetails.ComicConfirmFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.model.userdetails.UserCommon;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.TimeAgo;

public class UserInfoCommentsFragment extends ObservableScrollFragment<ObservableRecyclerView> {
	
	@Bind(R.id.user_info_comment_animator) ViewAnimator mViewAnimator;
	@Bind(R.id.fragment_root) LinearLayout fragment_root;
	@Bind(R.id.scroll) ObservableRecyclerView mRecyclerView;
	
	/**
	 * Kept so checkLoadMore can read the last visible adapter position.
	 */
	private LinearLayoutManager layoutManager;
	
	private UserDetailsFragment parentFragment;
	private CommentAdapter adapter;
	
	@Bind(R.id.user_info_comment_empty) View user_info_comment_empty;
	@Bind(R.id.user_info_comment_loading) View user_info_comment_loading;
	
	/**
	 * Read by the adapter when it binds the footer row. It changes through setLoadState, except
	 * once in the scroll listener's first state change.
	 */
	protected LoadState loadState = LoadState.Gone;
	/**
	 * True while a next-page request is in flight. checkLoadMore sets it and finishLoading clears
	 * it, so checkLoadMore starts no second next-page request while one is pending.
	 */
	protected boolean loading = false;
	/**
	 * One-shot flag. The first scroll-state change may switch the footer to Loading, then this is
	 * cleared.
	 */
	protected boolean initialLoadPending = true;
	
	/**
	 * Shared with the adapter, which reads it for the row count and row contents. It can become
	 * null when restored from a bundle without the list, and getItemCount and checkLoadMore treat
	 * null as empty.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Holds the last-page value, the next-page key and the current page. parseCommentsResponse
	 * advances it, and checkLoadMore and loadNextPage read it.
	 */
	public ResourcePager pager;
	private int topMargin;
	/**
	 * Last offset passed to updateScrollPosition. It is written into both bundles so
	 * restoreScrollPosition can reapply it.
	 */
	private int scrollY;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A parent of any other type fails this cast. The parent supplies the header height, the
		// user and the request tag used throughout.
		parentFragment = (UserDetailsFragment)getParentFragment();
		
		View v = inflater.inflate(R.layout.user_info_comment, container, false);
		ButterKnife.bind(this, v);
		
		// Read before setupRecyclerView, which applies it as the top margin of the empty and
		// loading views.
		topMargin = parentFragment.getFlexibleSpaceHeight();
		// Starts on child 2. applyComments later switches to child 0 once comments arrive, or to
		// child 1 when a first-page request ends with no results.
		mViewAnimator.setDisplayedChild(2);
		
		Bundle args = getArguments();
		// Saved state is tried first, then the fragment arguments, which may hold a bundle from
		// buildArguments. A fresh start keeps the empty list and begins the pager at page 1.
		if (savedInstanceState != null) {
			comments = (List<Comment>)savedInstanceState.get("commentList");
			if (comments != null) {
				pager = savedInstanceState.getParcelable("pager");
			} else {
				comments = (List<Comment>)args.get("commentList");
				pager = args.getParcelable("pager");
			}
			
		} else {
			pager = new ResourcePager(1);
		}
		
		// The adapter and layout manager must exist before loadInitialData, which may notify the
		// adapter or start a request.
		setupRecyclerView();
		loadInitialData(savedInstanceState);
		
		return v;
	}

	/* 
	 * Saves the comment list, scroll position and pager for the observable scroll view.
	 */
	@Override
	public Bundle buildArguments() {
		final Bundle args = new Bundle();
		args.putSerializable("commentList", (ArrayList<Comment>)comments);
		args.putInt("ARG_SCROLL_Y", scrollY);
		args.putParcelable("pager", pager);
		return args;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys as buildArguments, so either bundle can restore the fragment.
		outState.putSerializable("commentList",  (ArrayList<Comment>)comments);
		outState.putInt("ARG_SCROLL_Y", scrollY);
		outState.putParcelable("pager", pager);
	}

	RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		private boolean firstScroll = true; // checks for more on the first scroll callback
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Runs only on the first scroll-state change. A non-null pager key means a next page
			// is known, so the footer switches to Loading before any request starts.
			if (initialLoadPending) {
				initialLoadPending = false;
				if (loadState == LoadState.Gone) {
					// show the loading footer
					if(pager.getKey() != null){
						loadState = LoadState.Loading;
						refreshAdapter();
					}
				}
			}
			
			// check for more once scrolling has stopped
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				checkLoadMore();
			}
			
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Gives one check on the first scroll movement, before any scroll has settled to idle.
			if (firstScroll) {
				firstScroll = false;
				checkLoadMore();
			}
		}

		// Nothing happens without an activity, while a request is pending, or while the pager
		// still reports its first page. So later paging waits until a parsed response has moved
		// the pager on.
		private void checkLoadMore() {
			// load next page
			if (
				hasActivity() &&
				!loading && 
				!pager.isFirstPage()
			) {
				if (!pager.isHasMore()) {
					// setLoadState stores Finished as Gone, so this hides the footer.
					if (loadState != LoadState.Finished) {
						setLoadState(LoadState.Finished);
					}
				} else if (
					comments!=null && !comments.isEmpty() &&
					layoutManager.findLastVisibleItemPosition() >= comments.size() - 1
				) {
					boolean canLoadMore = pager.canLoadMore();
					// show or hide the footer view
					if (canLoadMore) {
						setLoadState(LoadState.Loading);
					} else {
						setLoadState(LoadState.Gone);
					}
					
					// request the next page
					if (canLoadMore) {
						// Set before the request, so later scroll callbacks skip this block until
						// finishLoading clears it.
						loading = true;
						loadNextPage();
					}
				}
			}
		}
	};

	private void setupRecyclerView() {
		// This view becomes the adapter's placeholder row at position 0, as tall as the parent's
		// flexible header. The first comment therefore starts below the header, and scrolling
		// moves the list up under it.
		View space = new View(getContext());  
		space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                parentFragment.getFlexibleSpaceHeight()));
		adapter = new CommentAdapter(space);
		
		layoutManager = new LinearLayoutManager(mainActivity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(adapter);
		mRecyclerView.addOnScrollListener(scrollListener);
		mRecyclerView.setTouchInterceptionViewGroup(fragment_root);
		// This fragment receives the list's scroll callbacks, while touch interception goes
		// through fragment_root.
		mRecyclerView.setScrollViewCallbacks(this);
		
		// The empty and loading views sit outside the list, so each gets the header height as its
		// top margin to stay visible below the header.
		ViewGroup.MarginLayoutParams commentEmptyLp = (ViewGroup.MarginLayoutParams) user_info_comment_empty.getLayoutParams();
		commentEmptyLp.setMargins(0, topMargin, 0, 0);
		
		commentEmptyLp = (ViewGroup.MarginLayoutParams) user_info_comment_loading.getLayoutParams();
		commentEmptyLp.setMargins(0, topMargin, 0, 0);
	}

	private void restoreScrollPosition(Bundle savedInstanceState) {
		// Picks the offset from saved state first, then from the arguments, and otherwise uses 0.
		// It applies the offset only after the next layout pass, then updateScrollPosition stores
		// it and passes it to the parent.
		parentFragment.getFlexibleSpaceHeight();

		Bundle arguments = getArguments();
		final int scrollY;
		if (savedInstanceState != null && savedInstanceState.containsKey("ARG_SCROLL_Y")) {
			scrollY = savedInstanceState.getInt("ARG_SCROLL_Y", 0);
		} else if (arguments != null && arguments.containsKey("ARG_SCROLL_Y")) {
			scrollY = arguments.getInt("ARG_SCROLL_Y", 0);
		} else {
			scrollY = 0;
		}
		ScrollUtils.addOnGlobalLayoutListener(mRecyclerView, new Runnable() {
			@Override
			public void run() {
				updateScrollPosition(scrollY, fragment_root);
			}
		});
	}

	protected void setLoadState(LoadState loadState) {
		// Finished is stored as Gone, so the footer hides rather than showing its finished child.
		// Every call rebinds all rows through refreshAdapter.
		this.loadState = loadState;
		if(this.loadState == LoadState.Finished){
			this.loadState = LoadState.Gone;
		}
		refreshAdapter();
	}
	
	@Override
	public void setUserVisible(boolean currentVisibility) {
		// currentVisibility is ignored. Each call with an activity and a known user requests the
		// first page again, and applyComments then replaces the list instead of appending to it.
		if(hasActivity()){
			UserCommon user = parentFragment.getUserCommon();
			if(user!=null){
				int userID = user.getId();
				fetchComments(userID);
			}
		}
	}

	private void loadInitialData(Bundle savedInstanceState) {
		// Runs only when the parent already has the user; otherwise no request is made here.
		// Restored comments are shown directly, without a request.
		UserCommon user = parentFragment.getUserCommon();
		if(user != null){
			restoreScrollPosition(savedInstanceState);	
			if(comments==null || comments.isEmpty()){
				fetchComments(user.getId());
			}else{
				adapter.notifyDataSetChanged();
				mViewAnimator.setDisplayedChild(0);
			}
		}
	}
	
	protected void loadNextPage(){
		// Fetches by the key stored from the previous response's next field. The listener is
		// marked page 2 so the results are appended, whatever the real page number.
		CommentApi.getComicCommentsByUrl(pager.getKey(), new CommentsListener(2), parentFragment.getFragmentTag());
	}
	
	private void fetchComments(int userId){
		// A user id of 0 sends no request and leaves the view as it is.
		if(userId != 0){
			CommentApi.getUserComments(userId, new CommentsListener(1), parentFragment.getFragmentTag());
		}
	}
	
	/**
	 * Carries a page marker to the handler: 1 replaces the list and 2 appends to it. onComplete
	 * passes no body, so its result is handled as empty and the footer is set to Error.
	 */
	private class CommentsListener implements UserApi.ResultCallback{

		private int page;
		
		public CommentsListener(int page){
			this.page = page;
		}
		
		@Override
		public void onSuccess(String response) {
			Logger2.log(fragmentTag, ", response = " + response);
			handleCommentsResponse(response, page, true);
		}

		@Override
		public void onComplete(UserApi.ApiResponse response) {
			Logger2.log(fragmentTag, "" + response);
			handleCommentsResponse(null, page, false);
		}
		
	}
	
	private void handleCommentsResponse(String response, int page, boolean rightResponse){
		// Does nothing once there is no activity. Parsing comes first because it updates the
		// pager, and the loading flag is cleared last.
		if(hasActivity()){
			CommentsListResult results = parseCommentsResponse(response);
			applyComments(results, page, rightResponse);
			finishLoading(response);
		}
	}
	
	private void finishLoading(String response) {
		// A non-empty body leaves loadState unchanged. An empty or missing body sets the Error
		// footer.
		loading = false;
		if(TextUtils.isEmpty(response)){
			setLoadState(LoadState.Error);
		}
	}
	private CommentsListResult parseCommentsResponse(String response) {
		// Returns null for an empty body or a parse failure. On success the pager takes the count
		// and next key, then moves to its next page, all before any comment is shown.
		CommentsListResult results = null;
		
		if(TextUtils.isEmpty(response)){
			return results;
		}
		
		try {
			results = ComicKongApp.getInstance().getObjectMapper().readValue(response, CommentsListResult.class);
			pager.setLastPage(results.getCount());
			pager.setKey(results.getNext());
			pager.nextPage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return results;
	}

	private boolean isEmptyResult(CommentsListResult result){
		// null covers both an empty body and a parse failure.
		return result==null || result.getResults() == null || result.getResults().isEmpty();
	}
	
	private void applyComments(CommentsListResult result, int page, boolean rightResponse) {
		if(isEmptyResult(result)){
			// An empty or failed first-page request switches the screen to the empty view. An
			// empty later page changes nothing.
			if(page == 1){
				mViewAnimator.setDisplayedChild(1);
			}
		}else{
			// Clearing on the first page keeps repeated first-page fetches from setUserVisible
			// from duplicating rows.
			if(page == 1){
				comments.clear();
			}
			
			comments.addAll(result.getResults());	
			refreshAdapter();
			mViewAnimator.setDisplayedChild(0);
		}
	}

	private void refreshAdapter(){
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollChanged(int scrollY, int oldScrollY){
		View view = getView();
		if (view == null) {
			return;
		}
		ObservableRecyclerView scrollView = (ObservableRecyclerView) view.findViewById(R.id.scroll);
		if (scrollView == null) {
			return;
		}

		View child = scrollView.getChildAt(0);
		int childPosition = 0;

		if (child != null) {
			if(oldScrollY < scrollY){
				int childHeight = child.getHeight();
				childPosition = scrollY / childHeight;
				scrollY = scrollY % childHeight;
			}
			// Move children to the new scroll position
			RecyclerView.LayoutManager layoutManager = scrollView.getLayoutManager();
			if(layoutManager != null && layoutManager instanceof LinearLayoutManager){
				LinearLayoutManager linearLayoutManager = ((LinearLayoutManager)layoutManager);
				linearLayoutManager.scrollToPositionWithOffset(childPosition, -scrollY);
			}
		}
	}
	
	@Override
	protected void updateScrollPosition(int scrollPosition, View contentView) {
		this.scrollY = scrollPosition;
		if(parentFragment != null){
			parentFragment.onScrollChanged(scrollPosition, (ObservableRecyclerView) contentView.findViewById(R.id.scroll));
		}
	}
	
	/**
	 * Rows are laid out as the placeholder at 0, comments at 1 to n, and the footer last. With no
	 * comments the count is 0, so neither the placeholder nor the footer appears.
	 */
	private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int VIEW_TYPE_ITEM = 0;
		private static final int VIEW_TYPE_FOOTER = 1;
		private static final int VIEW_TYPE_PLACEHOLDER = 2;
		private final LayoutInflater inflater;

		private View placeholderView;

		public CommentAdapter(View placeholderView) {
			this.inflater = LayoutInflater.from(getActivity());
			this.placeholderView = placeholderView;
			// getItemId returns the position, so a row's id follows its position, not its comment.
			setHasStableIds(true);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder vh;
			if (viewType == VIEW_TYPE_FOOTER) {
				View view = inflater.inflate(R.layout.list_comic_footer_view, parent, false);
				vh = new HolderFooter(view);
			} else if (viewType == VIEW_TYPE_ITEM) {
				View view = inflater.inflate(R.layout.comic_details_net_bookinfo_comment_item, parent, false);
				vh = new Holder(view);
			} else {
				// Every placeholder holder wraps the one space view passed to the constructor.
				vh = new PlaceholderHolder(placeholderView);
			}
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// getComment returns null for the placeholder and footer positions. The comment is
			// read only in the item branch.
			Comment comment = getComment(position);
			int itemViewType = getItemViewType(position);
			if (itemViewType == VIEW_TYPE_ITEM) {
				final Holder itemHolder = (Holder) holder;
				
				itemHolder.comment_item_avatar.setImageURI(UriUtil.parseUriOrNull(comment.getUser_avatar()));
				itemHolder.comment_item_username.setText(comment.getUser_nickname());
				itemHolder.comment_item_datetime.setText(TimeAgo.format(new org.joda.time.DateTime(comment.getDt_updated())));
				itemHolder.comment_item_content.setText(comment.getComment());
				itemHolder.comment_item_from.setVisibility(View.VISIBLE);
				itemHolder.comment_item_from_comic.setText(String.format("《%s》>", comment.getObject_title()));
				
				itemHolder.comment_item_function_like_num.setText("" + comment.getVotes());
				itemHolder.comment_item_function_comment_num.setText("" + comment.getReplies());
				// The star count is the rating cast to int, so any fraction is dropped, while the
				// grade text shows the full value. Ratings below 1 hide the stars and clear the
				// text.
				if(comment.getRating() >= 1){
					itemHolder.comment_item_function_stars.setVisibility(View.VISIBLE);
					itemHolder.comment_item_function_stars.setNumStars((int)comment.getRating());
					itemHolder.comment_item_function_grade.setText(comment.getRating() + "分");
				}else{
					itemHolder.comment_item_function_stars.setVisibility(View.GONE);
					itemHolder.comment_item_function_grade.setText(null);
				}
				
				// Hidden here, then bindCommentFunctions shows it again for sent comments, so that
				// call must come after this one.
				itemHolder.comment_item_more.setVisibility(View.GONE);	
				bindCommentFunctions(itemHolder, comment);
				attachListeners(itemHolder, comment);
				
			} else if (itemViewType == VIEW_TYPE_FOOTER) {
				final HolderFooter footerHolder = (HolderFooter)holder;
				ViewAnimator animator = footerHolder.list_footer;
				if (animator != null) {
					// loadState is read at bind time, so a state change only shows once
					// refreshAdapter has rebound the footer.
					switch (loadState) {
						case Loading:
							animator.setVisibility(View.VISIBLE);
							animator.setDisplayedChild(2);
							break;
						case Gone:
						case Refresh:
							animator.setVisibility(View.GONE);
							break;
						case Error:
							animator.setVisibility(View.VISIBLE);
							animator.setDisplayedChild(0);
							break;
						case Finished:
							animator.setVisibility(View.VISIBLE);
							animator.setDisplayedChild(1);
							break;
						default:
							break;
					}
				}
			}
		}

		private void bindCommentFunctions(final Holder itemHolder, final Comment comment) {
			// Any sentStatus other than 3 shows the like, reply and more controls. A status of 3
			// swaps them for the failed warning and the refresh and delete icons.
			boolean isCommentSent = comment.getSentStatus() != 3;
			if(isCommentSent){
				itemHolder.comment_item_function_like.setVisibility(View.VISIBLE);
				itemHolder.comment_item_function_like_num.setVisibility(View.VISIBLE);
				itemHolder.comment_item_function_comment.setVisibility(View.VISIBLE);
				itemHolder.comment_item_function_comment_num.setVisibility(View.VISIBLE);
				itemHolder.comment_item_failed_waring.setVisibility(View.GONE);
				itemHolder.comment_item_more.setVisibility(View.VISIBLE);	
				itemHolder.comment_item_refresh.setVisibility(View.GONE);
				itemHolder.comment_item_delete.setVisibility(View.GONE);
				// A zero count is made INVISIBLE rather than GONE, so its space is kept. The
				// highlighted icon appears only when there are votes and the comment is marked
				// voted.
				if(comment.getVotes() > 0){
					itemHolder.comment_item_function_like_num.setVisibility(View.VISIBLE);
					itemHolder.comment_item_function_like_num.setText("" + comment.getVotes());
					
					if(comment.isVoted()){
						itemHolder.comment_item_function_like.setImageResource(R.drawable.comment_like_highlighted_icon);
					}else{
						itemHolder.comment_item_function_like.setImageResource(R.drawable.comment_like_icon);
					}
					
				}else{
					itemHolder.comment_item_function_like_num.setVisibility(View.INVISIBLE);
					itemHolder.comment_item_function_like.setImageResource(R.drawable.comment_like_icon);
				}
				
				if(comment.getReplies() > 0){
					itemHolder.comment_item_function_comment_num.setVisibility(View.VISIBLE);
					itemHolder.comment_item_function_comment_num.setText("" + comment.getReplies());
				}else{
					itemHolder.comment_item_function_comment_num.setVisibility(View.INVISIBLE);
				}
				
			}else{
				itemHolder.comment_item_function_like.setVisibility(View.GONE);
				itemHolder.comment_item_function_like_num.setVisibility(View.GONE);
				itemHolder.comment_item_function_comment.setVisibility(View.GONE);
				itemHolder.comment_item_function_comment_num.setVisibility(View.GONE);
				itemHolder.comment_item_failed_waring.setVisibility(View.VISIBLE);
				itemHolder.comment_item_more.setVisibility(View.GONE);	
				itemHolder.comment_item_refresh.setVisibility(View.VISIBLE);
				itemHolder.comment_item_delete.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Runs on every bind and replaces the listeners from the row's previous comment, so each
		 * closure captures the comment bound now.
		 */
		private void attachListeners(final Holder itemHolder, final Comment comment) {
			itemHolder.comment_item_more.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					View contentView = LayoutInflater.from(getContext()).inflate(R.layout.comic_details_net_bookinfo_comment_item_menu, null);
					final PopupWindow popupWindow = new PopupWindow(contentView,
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Setting a background drawable lets outside touches dismiss the popup on
					// older platform versions. Being focusable lets it take key events such as
					// back.
					popupWindow.setOutsideTouchable(true); 
					popupWindow.setFocusable(true); 
					popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
					
					ImageView comment_item_icon = (ImageView)contentView.findViewById(R.id.comment_item_icon);
					comment_item_icon.setImageResource(R.drawable.comment_report_highlighted_icon);
					View.OnClickListener listener = new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							// A signed-out user gets the default confirm dialog, which leads to
							// login. A signed-in user confirms, then the report is sent, and both
							// report callbacks only log.
							if(AccountUtils.getCurrentUser() == null){
								CommentApi.showDefaultConfirmDialog(getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback(){
									@Override
									public void onConfirm(){
										AccountUtils.redirectToLogin(mainActivity);
									}
								});
							}else{
								CommentApi.showReportConfirmDialog(getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback(){
									@Override
									public void onConfirm(){
										CommentApi.reportComment(comment.getId(), new UserApi.ResultCallback(){
											@Override
											public void onSuccess(String response) {
												Logger2.log("sendCommentReport", "response = " + response);
											}

											@Override
											public void onComplete(UserApi.ApiResponse error) {
												Logger2.log("sendCommentReport", "userVolleyError = " + error);
											}
											
										}, fragmentTag);
									}
								});
							}
						}
					};
					View menuView = contentView.findViewById(R.id.comment_item_menu);
					menuView.setOnClickListener(listener);
					
					// 20 density-independent pixels, for example 60 pixels at density 3, shifting
					// the popup left and up from the more icon.
					int offset = (int)(DisplayUtils.getDensity() * 20);
					popupWindow.showAsDropDown(itemHolder.comment_item_more, -offset, -offset); 
				}
			});
			itemHolder.comment_item_avatar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putSerializable("comment", comment); 				
					// Opens the user info page with the whole comment as its argument.
					mainActivity.addPage(PageType.USERINFO.getCode(), args);
				}
			});

			itemHolder.comment_item_function_like.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Toggles the vote locally, then rebinds every row. A voted comment with 5
					// votes becomes 4 and unvoted; an unvoted one with 0 becomes 1 and voted. A
					// voted flag with 0 votes counts as unvoted, so it goes to 1 and stays voted.
					boolean isVoted = comment.isVoted();
					isVoted = isVoted && comment.getVotes() > 0;
					if(isVoted){
						comment.setVotes((comment.getVotes() - 1)<0 ? 0 : (comment.getVotes() - 1));
					}else{
						comment.setVotes(comment.getVotes() + 1);
					}
					comment.setIs_voted(!isVoted);
					notifyDataSetChanged();
				}
			});
			itemHolder.itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Comments with an id of 0 or below open no replies page.
					if(comment.getId() > 0){
						Bundle args = new Bundle();
						args.putSerializable("comment", comment); 				
						mainActivity.addPage(PageType.COMMENTREPLIES.getCode(), args);
					}
				}
			});
			
			itemHolder.comment_item_from_comic.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The comic page is opened with only the comic id filled in, as a string.
					if(comment.getObject_id() > 0){
						Bundle args = new Bundle();
						OnlineComic onlineComic = new OnlineComic();
						onlineComic.comicId = String.valueOf(comment.getObject_id());
						args.putSerializable("onlineComic", onlineComic);
						mainActivity.addPage(PageType.NETBOOKINFO.getCode(), args);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			// 3 comments give 5 rows: the placeholder, 3 comments and the footer. A null
			// placeholderView would drop the first of these.
			int count = 0;
			if(comments != null && !comments.isEmpty()){
				count = comments.size() + 1;
				if (placeholderView != null) {
					count++;
				}
			}
			return count;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public Comment getComment(int position) {
			// Positions shift by one to skip the placeholder, and the first and last positions
			// hold no comment.
			if(position == 0 || position == getItemCount() - 1){
				return null;
			}
			position--;
			return comments.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			int type = VIEW_TYPE_ITEM;
			if (position == getItemCount() - 1) {
				type = VIEW_TYPE_FOOTER;
			} else if (position == 0) {
				type = VIEW_TYPE_PLACEHOLDER;
			}
			return type;
		}
		
	}
	
	/**
	 * The constructor binds list_footer by id, and the adapter switches its children according to
	 * loadState.
	 */
	public class HolderFooter extends RecyclerView.ViewHolder {
		@Bind(R.id.list_footer) ViewAnimator list_footer;
		
		public HolderFooter(View v) {
			super(v);
			ButterKnife.bind(this, v);
		}
	}
	
	/**
	 * Only wraps the shared space view; nothing is bound.
	 */
	public class PlaceholderHolder extends RecyclerView.ViewHolder {
		
		public PlaceholderHolder(View v) {
			super(v);
		}
	}
	
	/**
	 * The constructor binds every field from the comment item layout, and each id is required.
	 */
	public class Holder extends RecyclerView.ViewHolder {
		@Bind(R.id.comment_item_avatar) ComicSimpleDraweeView comment_item_avatar;
		@Bind(R.id.comment_item_username) TextView comment_item_username;
		@Bind(R.id.comment_item_more) ImageView comment_item_more;
		@Bind(R.id.comment_item_datetime) TextView comment_item_datetime;
		@Bind(R.id.comment_item_content) TextView comment_item_content;
		@Bind(R.id.comment_item_function_stars) RatingBar comment_item_function_stars;
		@Bind(R.id.comment_item_function_grade) TextView comment_item_function_grade;
		@Bind(R.id.comment_item_function_like) ImageView comment_item_function_like;
		@Bind(R.id.comment_item_function_like_num) TextView comment_item_function_like_num;
		@Bind(R.id.comment_item_function_comment) ImageView comment_item_function_comment;
		@Bind(R.id.comment_item_function_comment_num) TextView comment_item_function_comment_num;
		@Bind(R.id.comment_item_refresh) ImageView comment_item_refresh;
		@Bind(R.id.comment_item_delete) ImageView comment_item_delete;
		@Bind(R.id.comment_item_failed_waring) ImageView comment_item_failed_waring;
		@Bind(R.id.comment_item_mine_del) ImageView comment_item_mine_del;
		@Bind(R.id.comment_item_from_comic) TextView comment_item_from_comic;
		@Bind(R.id.comment_item_from) View comment_item_from;
		
		public Holder(View v) {
			super(v);
			ButterKnife.bind(this, v);
		}
	}
	
}
