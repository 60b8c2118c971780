/*
 * Shows the comment list of the comic held by the parent NetBookInfoFragment in an observable
 * RecyclerView: a spacer row sized to the parent's flexible header, then the rows in items, then a
 * load-state footer. A first load sends two requests, hot/pinned and latest, whose responses fill
 * hotItems and updateItems; these are merged into items only after both succeed. Later pages are
 * requested with the pager's next-page key when the list is scrolled near its end, and are
 * appended to items. The signed-in user's stored comment (myComment) is read from CommentDao and
 * placed right after the latest-comments header, and ACTION_COMMENT_STATE_UPDATE broadcasts copy
 * its send state back into it. Likes fetched for the user mark voted rows, and row menus delete
 * the user's own comments or report other comments. items, pager, scrollY and likesFetched go into
 * saved state and arguments, so a recreated view can show its list without a new first-page
 * request.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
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
import butterknife.OnClick;

import com.facebook.common.util.UriUtil;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.CommentApi;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.api.result.CommentsListResult;
import net.nornevo.reader.api.result.Like;
import net.nornevo.reader.api.result.LikesListResult;
import net.nornevo.reader.comicdetail.NetBookInfoFragment;
import net.nornevo.reader.comicdetail.ObservableScrollView.ObservableScrollFragment;
import net.nornevo.reader.database.CommentDao;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.ResourcePager;
import net.nornevo.reader.main.more.LoadState;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.model.comment.CommentCompat;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StringUtils;
import net.nornevo.reader.utils.TimeAgo;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.ListUtils;

public class CommentsComicDetailsFragment extends ObservableScrollFragment<ObservableRecyclerView> {

    /**
     * Local broadcast action that stateReceiver is registered for; the intent may carry a
     * serialized Comment in its "comment" extra.
     */
    public static final String ACTION_COMMENT_STATE_UPDATE="comment.state.update.action";
    /**
     * Request kinds passed to ResponseCallback and onPageLoaded: TYPE_UPDATE is the
     * latest-comments first page, TYPE_HOT the hot and pinned comments, and TYPE_MORE a following
     * page. Only the first two may reach addSection, which throws on any other value.
     */
    private static final int TYPE_UPDATE = 1;
    private static final int TYPE_HOT = 2;
    private static final int TYPE_MORE = 3;
    /**
     * Paging state shared by parseComments, the scroll listener and loadNextPage. Its key is the
     * next-page URL taken from the last non-hot response, and it travels in saved state as a
     * Parcelable.
     */
    public ResourcePager pager;
    @Bind(R.id.comic_details_comment_animator)
    ViewAnimator mViewAnimator;
    @Bind(R.id.fragment_root)
    LinearLayout fragment_root;
    @Bind(R.id.scroll)
    ObservableRecyclerView mRecyclerView;
    @Bind(R.id.comic_details_comment_empty)
    View comic_details_comment_empty;
    @Bind(R.id.comic_details_comment_loading)
    View comic_details_comment_loading;
    private LinearLayoutManager layoutManager;
    /**
     * The user's own stored comment for this comic, or null. insertMyComment wraps this same
     * object in a row, so the in-place edits made by applyComment appear on the next adapter
     * refresh.
     */
    private Comment myComment;
    /**
     * Set only after the likes request succeeds; a view restored with this flag false fetches the
     * likes again.
     */
    private boolean likesFetched;
    /**
     * Likes of the current user, keyed by Like.object_id and matched against Comment ids by
     * markVotedComments.
     */
    private HashMap<Integer, Like> likesByCommentId;
    private NetBookInfoFragment bookInfoFragment;
    private CommentAdapter adapter;
    /**
     * Bit set of first-page responses that arrived valid: 2 for TYPE_UPDATE and 1 for TYPE_HOT.
     * loadFirstPage resets it to 0, and items are rebuilt only when it equals 3.
     */
    private int loadMask;
    private int scrollY;
    /**
     * Footer state read when the footer row binds; setListState stores Finished as Gone.
     */
    protected LoadState loadState= LoadState.Gone;
    /**
     * True while a next-page request is out, from loadMoreIfNeeded until onLoadFinished, so
     * scrolling cannot start a second request.
     */
    protected boolean loadingMore=false;
    /**
     * Cleared on the first scroll-state change, which is the only change allowed to switch the
     * footer to Loading before any page check.
     */
    protected boolean firstScrollPending=true;
    /**
     * Drives paging from scroll events: a check for more pages runs on the first onScrolled call
     * and on every return to the idle state.
     */
    RecyclerView.OnScrollListener scrollListener=new RecyclerView.OnScrollListener() {
        private boolean firstScroll=true;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // On the first state change only, a hidden footer is switched to Loading when a
            // next-page key is already known.
            if(firstScrollPending){
                firstScrollPending=false;
                if(loadState==LoadState.Gone&&pager.getKey()!=null){
                    loadState=LoadState.Loading;
                    refreshAdapter();
                }
            }
            if(newState==RecyclerView.SCROLL_STATE_IDLE){
                loadMoreIfNeeded();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(firstScroll){
                firstScroll=false;
                loadMoreIfNeeded();
            }
        }
        // Requests the next page only when the fragment has an activity, no request is running and
        // the pager is past its first page. With no pages left, the footer is set to Finished,
        // which setListState turns into Gone.
        private void loadMoreIfNeeded(){
            if(hasActivity()&&!loadingMore&&!pager.isFirstPage()) {

                if (pager.isHasMore() == false) {
                    if(loadState!= LoadState.Finished)
                        setListState(LoadState.Finished);
                } else {
                    if (items != null && (!items.isEmpty())) {
                        // Adapter positions are shifted by the spacer at 0, so items[k] sits at
                        // position k+1. With 10 items the check passes once position 9, that is
                        // items[8], is visible, which is one row before the last comment.
                        if (layoutManager.findLastVisibleItemPosition() >= items.size() - 1) {
                            boolean canLoadMore = pager.canLoadMore();
                            // The footer shows Loading only when another request may be made;
                            // otherwise the footer is hidden and nothing is requested.
                            if (canLoadMore) {
                                setListState(LoadState.Loading);
                            } else {
                                setListState(LoadState.Gone);
                            }
                            if (canLoadMore) {
                                loadingMore = true;
                                loadNextPage();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Rows between the spacer and the footer, with headers and comments mixed. Adapter position p
     * shows items[p-1], and deletions and appends change this list directly.
     */
    private List<CommentCompat> items=new ArrayList<>();
    /**
     * Section buffers that addSection fills from the two first-page responses; onPageLoaded copies
     * hot first, then latest, into items.
     */
    private List<CommentCompat> updateItems=new ArrayList<>();
    private List<CommentCompat> hotItems=new ArrayList<>();
    /**
     * Updates the own comment after a send-state broadcast, and does nothing when myComment is
     * null. The stored copy from CommentDao wins; the intent's comment is used only when no stored
     * copy exists and its object_id matches.
     */
    private BroadcastReceiver stateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(myComment!=null) {
                Comment comment = findMyComment();
                if (comment == null) {
                    Comment c = (Comment) intent.getSerializableExtra("comment");
                    if ((myComment != null) && (c != null) && myComment.getObject_id() == c.getObject_id()) {
                        applyComment(c);
                        refreshAdapter();
                    }
                } else {
                    applyComment(comment);
                    refreshAdapter();
                }
            }
        }
    };

    /**
     * Copies send status, text and id into myComment in place, so the row object in items stays
     * the same.
     */
    private void applyComment(Comment c){
        myComment.setSentStatus(c.getSentStatus());
        myComment.setComment(c.getComment());
        myComment.setId(c.getId());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent must be a NetBookInfoFragment. It supplies the comic, the header height, the
        // request tag and scroll forwarding.
        bookInfoFragment= (NetBookInfoFragment) getParentFragment();
        // Registered here and unregistered in onDestroy, so broadcasts reach the fragment even
        // while its view is gone.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver,
                new IntentFilter(ACTION_COMMENT_STATE_UPDATE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater objects, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = objects.inflate(R.layout.comic_details_net_bookinfo_comment,
                container, false);
        ButterKnife.bind(this, root);
        // Child 2 stays displayed until initContent or onPageLoaded switches to child 0 (the list)
        // or child 1 (nothing to list).
        mViewAnimator.setDisplayedChild(2);
        Bundle arguments = getArguments();
        // On recreation the saved list wins. If it is missing, the list, pager and likes flag come
        // from the arguments that buildArguments writes under the same keys.
        if(savedInstanceState!=null){
            items = (List<CommentCompat>) savedInstanceState.get("commentCompatList");
            if(items!=null){
                pager = savedInstanceState.getParcelable("pager");
                likesFetched=savedInstanceState.getBoolean("isFetchLikes");
            }else {
                items = (List<CommentCompat>) arguments.get("commentCompatList");
                pager = (ResourcePager) arguments.getParcelable("pager");
                likesFetched = arguments.getBoolean("isFetchLikes");
            }
            // Re-reads the own comment from CommentDao and puts it after the latest-comments
            // header, dropping an older copy of that row.
            insertMyComment();
            if(!likesFetched)fetchLikes();

        }else {
            // A fresh view starts a new pager at page 1 and schedules the scroll stored in the
            // arguments.
            pager=new ResourcePager(1);
            restoreScroll(savedInstanceState);
        }
        setupRecycler(root);
        initContent(savedInstanceState);
        return root;
    }

    /**
     * Places the own comment right after the latest-comments header. For an empty or null list it
     * adds that header and then the comment. In a non-empty list without that header nothing is
     * inserted, although myComment stays set. Example: [hot header, h1, latest header, u1, mine,
     * u2] becomes [hot header, h1, latest header, mine, u1, u2].
     */
    private void insertMyComment() {
        myComment=findMyComment();
        if(myComment!=null){
            if(items==null)items=new ArrayList<>();
            CommentCompat myCommentCompat=new CommentCompat();
            myCommentCompat.setCommentType(CommentCompat.CommentType.Item);
            myCommentCompat.setComment(myComment);
            if(items.isEmpty()){
                CommentCompat anchor=new CommentCompat();
                anchor.setCommentType(CommentCompat.CommentType.TypeNameUpdate);
                items.add(anchor);
                items.add(myCommentCompat);
            }else {
                int anchorPositon=ListUtils.indexOf(items, new Predicate<CommentCompat>() {
                    @Override
                    public boolean evaluate(CommentCompat commentCompat) {
                        return commentCompat.getCommentType()== CommentCompat.CommentType.TypeNameUpdate;
                    }
                });
                if(anchorPositon!=-1){
                    removeDuplicateComment(anchorPositon);
                    items.add(anchorPositon+1,myCommentCompat);
                }
            }
        }
    }

    /**
     * Removes only the first row after the anchor whose comment id equals myComment's; rows
     * without a comment are skipped.
     */
    private void removeDuplicateComment(int anchorPosition) {
        if(myComment!=null)for(int i=anchorPosition+1;i<items.size();i++){
            Comment c=items.get(i).getComment();
            if(c!=null&&c.getId()==myComment.getId()) {
                items.remove(i);
                break;
            }
        }
    }

    /**
     * Returns null when the parent has no comic or no user is signed in. Otherwise it returns the
     * stored comment for this comic and user, which may also be null.
     */
    private Comment findMyComment() {
        Comment c=null;
        OnlineComic comic = bookInfoFragment.getComic();
        if(comic!=null) {
            UserInfo currentUser = AccountUtils.getCurrentUser();
            if(currentUser!=null)c= CommentDao.findCommentByObject(comic.comicId,currentUser.id);
        }

        return c;
    }

    /**
     * Writes the same four keys as onSaveInstanceState; onCreateView and restoreScroll read them
     * back from the arguments.
     */
    @Override
    public Bundle buildArguments() {
        Bundle outState = new Bundle();
        outState.putSerializable("commentCompatList",(ArrayList)items);
        outState.putParcelable("pager",pager);
        outState.putInt("ARG_SCROLL_Y",scrollY);
        outState.putBoolean("isFetchLikes",likesFetched);
        return outState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("commentCompatList",(ArrayList)items);
        outState.putParcelable("pager",pager);
        outState.putInt("ARG_SCROLL_Y",scrollY);
        outState.putBoolean("isFetchLikes",likesFetched);
    }
    private void setupRecycler(View root) {

        // A plain view as tall as the parent's flexible space fills adapter position 0, so the
        // first row starts below the parent's header. The empty and loading views get the same top
        // margin.
        View placeView = new View(getContext());
        int flexibleSpaceHeight = bookInfoFragment.getFlexibleSpaceHeight();
        placeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, flexibleSpaceHeight));
        adapter = new CommentAdapter(placeView);
        layoutManager=new LinearLayoutManager(mainActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        // scrollListener handles paging. This fragment is also the callback target for the
        // observable view's scroll events, with fragment_root as the touch interception group.
        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.setTouchInterceptionViewGroup(fragment_root);
        mRecyclerView.setScrollViewCallbacks(this);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) comic_details_comment_empty.getLayoutParams();
        layoutParams.setMargins(0,flexibleSpaceHeight,0,0);
        layoutParams = (ViewGroup.MarginLayoutParams) comic_details_comment_loading.getLayoutParams();
        layoutParams.setMargins(0,flexibleSpaceHeight,0,0);
    }


    /**
     * Saved state wins over arguments, and the default is 0. The scroll is applied after the next
     * global layout, because before layout there are no rows to position. The local scrollY
     * shadows the field that updateScrollPosition updates.
     */
    private void restoreScroll(Bundle savedInstanceState){
        int flexibleSpaceHeight = bookInfoFragment.getFlexibleSpaceHeight();
        Bundle b = getArguments();
        int scrollY=0;
        if (savedInstanceState != null && savedInstanceState.containsKey("ARG_SCROLL_Y")) {
            scrollY = savedInstanceState.getInt("ARG_SCROLL_Y", 0);
        } else if (b != null && b.containsKey("ARG_SCROLL_Y")) {
            scrollY = b.getInt("ARG_SCROLL_Y", 0);
        }
        final int targetScrollY = scrollY;
        ScrollUtils.addOnGlobalLayoutListener(mRecyclerView, new Runnable() {
            @Override
            public void run() {
                updateScrollPosition(targetScrollY, fragment_root);
            }
        });
    }

    /**
     * Finished is stored as Gone, so the footer is hidden once the pager has no more pages; every
     * call refreshes the whole adapter.
     */
    protected void setListState(LoadState state) {
        loadState=state;
        if(loadState== LoadState.Finished)loadState= LoadState.Gone;
        refreshAdapter();
    }

    /**
     * Each time the page becomes visible with a comic present, both first-page requests are sent
     * again.
     */
    @Override
    public void setUserVisible(boolean visible) {
        if(hasActivity()){
            OnlineComic comic= bookInfoFragment.getComic();
            if(comic!=null&&visible)loadFirstPage(comic.comicId);
        }

    }

    /**
     * Without a comic, child 1 is shown and nothing loads. A restored non-empty list is shown at
     * once; otherwise the first page is requested and child 2 remains until the responses arrive.
     */
    private void initContent(Bundle savedInstanceState) {
        OnlineComic comic= bookInfoFragment.getComic();
        if(comic==null){
            mViewAnimator.setDisplayedChild(1);
            return;
        }
        restoreScroll(savedInstanceState);
        if(items!=null&&(!items.isEmpty())){
            adapter.notifyDataSetChanged();
            mViewAnimator.setDisplayedChild(0);
        }else loadFirstPage(comic.comicId);


    }

    /**
     * Asks for the user's likes on this comic, and is skipped when there is no comic id or no
     * signed-in user. onComplete only writes a log line.
     */
    private void fetchLikes() {
        OnlineComic comic = bookInfoFragment.getComic();
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if(comic!=null&& !StringUtils.isEmptyValue(comic.comicId)&&userInfo!=null)
        CommentApi.getMyLikesForComic(comic.comicId,
                userInfo,
                new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Logger2.debug("getLikesForThisComic", "response = " + response);
                LikesListResult lists = LikesListResult.parse(response);
                applyLikes(lists);
                likesFetched=true;

            }

            @Override
            public void onComplete(UserApi.ApiResponse result) {
                Logger2.debug("getLikesForThisComic", "userVolleyError = " + result);
            }
        }, fragmentTag);
    }



    /**
     * Rebuilds the likes map from a non-empty result and then marks rows; a null or empty result
     * leaves the previous map and rows unchanged.
     */
    private void applyLikes(LikesListResult likes) {
        if(likes!=null&&likes.getResults()!=null&&!likes.getResults().isEmpty()){
            List<Like> likeList = likes.getResults();
            if(likesByCommentId==null) likesByCommentId=new HashMap<>();
            likesByCommentId.clear();
            for(Like like:likeList){
                likesByCommentId.put(like.getObject_id(),like);
            }
            markVotedComments();
        }
    }

    /**
     * Sets is_voted on each comment row that has a like, true when the like's voting is above 0,
     * and refreshes only if a row changed. Header rows are skipped.
     */
    private void markVotedComments() {
        boolean invalidate=false;
        if(likesByCommentId!=null&&!likesByCommentId.isEmpty()){
            if(items!=null&&!items.isEmpty()){
                for(CommentCompat compat:items){
                    if(compat.getCommentType()==CommentCompat.CommentType.Item){
                        Comment c=compat.getComment();
                        Like like = likesByCommentId.get(c.getId());
                        if(like!=null){
                            c.setIs_voted(like.getVoting()>0);
                            invalidate=true;
                        }
                    }
                }
                if(invalidate)refreshAdapter();
            }
        }
    }
    /**
     * Requests the page at the pager's next-page key; the response reaches onPageLoaded as
     * TYPE_MORE.
     */
    protected void loadNextPage(){
        CommentApi.getComicCommentsByUrl(pager.getKey(),new ResponseCallback(TYPE_MORE),bookInfoFragment.getFragmentTag());

    }
    /**
     * Clears loadMask and then starts both first-page requests in parallel; an empty comic id
     * sends nothing.
     */
    private void loadFirstPage(String comicId){
        if(!TextUtils.isEmpty(comicId)){
            loadMask=0;
            CommentApi.getComicComments(comicId,new ResponseCallback(TYPE_UPDATE),bookInfoFragment.getFragmentTag());
            // The hot request asks for hot and pinned comments, and parseComments leaves the pager
            // alone for its response.
            CommentApi.getComicCommentsForTarget(comicId,"hot,pin",new ResponseCallback(TYPE_HOT),bookInfoFragment.getFragmentTag());
        }

    }
    /**
     * Handles responses only while the fragment has an activity. A following page is appended and
     * ends the loading state even when invalid. A first-page response only records its bit; the
     * second valid one clears items and rebuilds them as the hot section, then the latest section,
     * then the own comment.
     */
    private void onPageLoaded(int pageType,String response,boolean valid){
        if(hasActivity()){
            if(pageType==TYPE_MORE){
                CommentsListResult commentsListResult = parseComments(response,pageType);
                appendComments(commentsListResult);
                onLoadFinished(response);
            }else {
                if(valid) {

                    if(pageType==TYPE_UPDATE){
                        loadMask|=2;
                    }else loadMask|=1;
                    CommentsListResult commentsListResult = parseComments(response,pageType);
                    addSection(pageType, commentsListResult);
                    // Example: latest arrives first and sets 2, then hot sets 1, giving 3. If
                    // either request fails, 3 is never reached and child 1 is shown instead.
                    if (loadMask == 3) {
                        items.clear();
                        // Likes are requested only when at least one section has rows.
                        if(updateItems.size()>0||hotItems.size()>0){
                            fetchLikes();
                            items.addAll(hotItems);
                            items.addAll(updateItems);
                        }
                        insertMyComment();
                        refreshAdapter();
                        // Child 1 when the merged list is still empty, child 0 otherwise; the own
                        // comment alone counts as content.
                        mViewAnimator.setDisplayedChild(items.isEmpty()?1:0);
                        // Receives the response body of the later of the two arrivals; an empty
                        // body sets the footer to Error.
                        onLoadFinished(response);
                    }
                }else {
                    mViewAnimator.setDisplayedChild(1);
                }

            }
        }
    }

    /**
     * key is the response body of the finished request. An empty or null body marks the footer as
     * Error; either way loadingMore is cleared.
     */
    private void onLoadFinished(String key) {
        loadingMore=false;
        if(TextUtils.isEmpty(key))setListState(LoadState.Error);
    }
    /**
     * Parses with the app's Jackson ObjectMapper. For every type except TYPE_HOT it records the
     * total count and the next-page key, then advances the pager, so paging follows the latest
     * list. An empty body or an IOException returns null and leaves the pager unchanged.
     */
    private CommentsListResult parseComments(String json,int type){
        CommentsListResult commentsListResult=null;
        if (!TextUtils.isEmpty(json)) {
            try {
                commentsListResult = ComicKongApp.getInstance().getObjectMapper().readValue(json, CommentsListResult.class);
                if(type!=TYPE_HOT) {
                    pager.setLastPage(commentsListResult.getCount());
                    pager.setKey(commentsListResult.getNext());
                    pager.nextPage();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return commentsListResult;
    }
    private boolean isEmptyResult(CommentsListResult result){
        return ((result==null)||(result.getResults()==null)||(result.getResults().isEmpty()));
    }
    /**
     * Replaces one section buffer with a header row plus the new comments. An empty result returns
     * before the clear, so the buffer keeps its earlier rows.
     */
    private void addSection(int sectionType,CommentsListResult commentsListResult){
        if(isEmptyResult(commentsListResult))return;
        List<Comment> list = commentsListResult.getResults();
        List<CommentCompat> category;
        CommentCompat title=new CommentCompat();
        switch (sectionType){
            case TYPE_UPDATE:{
                updateItems.clear();
                category=updateItems;
                title.setCommentType(CommentCompat.CommentType.TypeNameUpdate);
                break;
            }
            case TYPE_HOT:{
                hotItems.clear();
                category=hotItems;
                title.setCommentType(CommentCompat.CommentType.TypeNameHot);
                break;
            }
            default:{
                throw new IllegalArgumentException("wrong type in CommentCompat!");
            }
        }
        category.add(title);
        appendToList(list,category);
    }
    /**
     * Appends a following page to the end of items; because the latest section is merged last,
     * these comments continue it.
     */
    private void appendComments(CommentsListResult commentsListResult){
        if(isEmptyResult(commentsListResult))return;
        List<Comment> list = commentsListResult.getResults();
        appendToList(list,items);
        refreshAdapter();
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps each comment in an Item row, skipping the one whose id equals myComment's, so the own
     * comment appears only where insertMyComment puts it. A null target list adds nothing.
     */
    private void appendToList(List<Comment> list, List<CommentCompat> whichList) {
        if(whichList!=null)for(Comment c:list){
            if(myComment==null||myComment.getId()!=c.getId()){
                CommentCompat cc=new CommentCompat();
                cc.setCommentType(CommentCompat.CommentType.Item);
                cc.setComment(c);
                whichList.add(cc);
            }
        }
    }
    /**
     * A signed-in user with a comic that has an id opens the send-comment page with that comic; a
     * signed-out user is sent to login.
     */
    @OnClick(R.id.comic_details_desc_comment_submit)
    void clickSubmit(){
        if(AccountUtils.getCurrentUser()!=null){
            OnlineComic comic= bookInfoFragment.getComic();
            if(comic!=null&&!TextUtils.isEmpty(comic.comicId)){
                Bundle args = new Bundle();
                args.putSerializable("onlineComic", comic);
                mainActivity.addPage(PageType.SENDCOMMENT.getCode(), args);
            }
        }else {
            AccountUtils.redirectToLogin(mainActivity);
        }
    }
    @OnClick(R.id.comic_details_comment_content)
    void clickSend(){
        clickSubmit();
    }
    /**
     * Turns a scroll distance into a first row and an offset, using the top child's height as the
     * row height. Example: deltaX 450, deltaY 0 and a top child 200 high give row 2 with offset
     * 50, applied as scrollToPositionWithOffset(2, -50). When deltaY is not below deltaX, row 0 is
     * used at offset -deltaX.
     */
    @Override
    public void onScrollChanged(int deltaX, int deltaY) {
        View view = getView();
        if(view==null)return;
        ObservableRecyclerView listView = (ObservableRecyclerView) view.findViewById(R.id.scroll);
        if(listView==null)return;
        View topChild = listView.getChildAt(0);
        if(topChild==null)return;

        int scrollY=deltaX;
        int scrollX=deltaY;

        int scrollItemIndex=0;
        if(scrollX<scrollY){
            int height = topChild.getHeight();
            scrollItemIndex=scrollY/height;
            scrollY=scrollY%height;
        }

        // Positioning by offset needs a LinearLayoutManager; any other manager leaves the view as
        // it is.
        RecyclerView.LayoutManager layoutManager2 = listView.getLayoutManager();
        if(layoutManager2==null||(!(layoutManager2 instanceof LinearLayoutManager)))return;
        ((LinearLayoutManager)layoutManager2).scrollToPositionWithOffset(scrollItemIndex,-scrollY);
    }

    @Override
    protected void updateScrollPosition(int scrollY, View content) {
        // Stored so buildArguments and onSaveInstanceState keep the position; it is also forwarded
        // to the parent's header.
        this.scrollY=scrollY;
        if(bookInfoFragment!=null){
            bookInfoFragment.onScrollChanged(scrollY,(ObservableRecyclerView) content.findViewById(R.id.scroll));
        }
    }
    public class HolderText extends RecyclerView.ViewHolder{
        @Bind(R.id.comment_item_title)
        TextView comment_item_title;
        public HolderText(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }
    }
    public class HolderFooter extends RecyclerView.ViewHolder{
        @Bind(R.id.list_footer)
        ViewAnimator list_footer;
        public HolderFooter(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }
    }

    /**
     * Holder for a comment row, view type 0. Its fields are filled in onBindViewHolder and wired
     * in bindActions.
     */
    public static class Holder extends ComicListFragment.ComicViewHolder {
        @Bind(R.id.comment_item_avatar)
        public ComicSimpleDraweeView comment_item_avatar;
        @Bind(R.id.comment_item_username)
        public TextView comment_item_username;
        @Bind(R.id.comment_item_more)
        public ImageView comment_item_more;
        @Bind(R.id.comment_item_datetime)
        public TextView comment_item_datetime;
        @Bind(R.id.comment_item_content)
        public TextView comment_item_content;
        @Bind(R.id.comment_item_function_stars)
        public RatingBar comment_item_function_stars;
        @Bind(R.id.comment_item_function_grade)
        public TextView comment_item_function_grade;
        @Bind(R.id.comment_item_function_like)
        public ImageView comment_item_function_like;
        @Bind(R.id.comment_item_function_like_num)
        public TextView comment_item_function_like_num;
        @Bind(R.id.comment_item_function_comment)
        public ImageView comment_item_function_comment;
        @Bind(R.id.comment_item_function_comment_num)
        public TextView comment_item_function_comment_num;
        @Bind(R.id.comment_item_refresh)
        public ImageView comment_item_refresh;
        @Bind(R.id.comment_item_delete)
        public ImageView comment_item_delete;
        @Bind(R.id.comment_item_failed_waring)
        public ImageView comment_item_failed_waring;

        public Holder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }
    }

    /**
     * Holder for adapter position 0; it wraps the shared placeholder view instead of an inflated
     * layout.
     */
    public class SpacerHolder extends RecyclerView.ViewHolder{

        public SpacerHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Maps adapter positions to rows. Position 0 is the spacer (type 3), 1 to items.size() are
     * items (type 0 for comments, 1 for headers), and the last position is the footer (type 2).
     * With 3 items there are 5 positions: the spacer, three rows and the footer.
     */
    private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private final LayoutInflater inflater = LayoutInflater.from(getActivity());
        private View placeholderView;
        /**
         * Refreshed on every getItemCount call. It is compared with comment author ids to color
         * the user's own name and to choose delete over report.
         */
        private int currentUserId;

        public CommentAdapter(View placeHolder) {
            super();
            this.placeholderView=placeHolder;
            // Ids are positions (see getItemId), so an id follows the slot, not the comment.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RecyclerView.ViewHolder rvh;
            // View types come from getItemViewType: 2 is the footer, 0 a comment, 1 a header, and
            // any other value, that is 3, reuses the placeholder view.
            if(i==2) {
                View convertView=inflater.inflate(R.layout.list_comic_footer_view,viewGroup,false);
                rvh=new HolderFooter(convertView);
            }else if(i==0) {
                View convertView=inflater.inflate(R.layout.comic_details_net_bookinfo_comment_item,viewGroup,false);
                rvh=new Holder(convertView);
            }else if(i==1) {
                View convertView=inflater.inflate(R.layout.comic_details_net_bookinfo_comment_item_text,viewGroup,false);
                rvh=new HolderText(convertView);
            }else {
                rvh=new SpacerHolder(placeholderView);
            }
            return rvh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rvh, int i) {
            // getItem returns null for the spacer and the footer, so item is used only in the
            // comment and header branches.
            final CommentCompat item = getItem(i);
            int type=getItemViewType(i);
            if(type==0) {
                final Comment comment=item.getComment();
                Holder holder= (Holder) rvh;
                holder.comment_item_avatar.setImageURI(UriUtil.parseUriOrNull(comment.getUser_avatar()));
                holder.comment_item_username.setText(comment.getUser_nickname());
                // The signed-in user's own comments get a different theme color for the name.
                if(comment.getUser_id()==currentUserId) {
                    int themeColor = NightModeUtils.getThemeColor(mainActivity.getTheme(), R.attr.netBook_switch_title_chosen_color);
                    holder.comment_item_username.setTextColor(themeColor);
                }else {
                    int themeColor = NightModeUtils.getThemeColor(mainActivity.getTheme(), R.attr.main_page_title_text_color);
                    holder.comment_item_username.setTextColor(themeColor);
                }
                holder.comment_item_datetime.setText(TimeAgo.format(new org.joda.time.DateTime(comment.getDt_updated())));
                holder.comment_item_content.setText(comment.getComment());
                // A rating of 1 or more shows the stars, using the rating cast to int, and the
                // grade text; a lower rating hides the stars and clears the text.
                if(comment.getRating()>=1){
                    holder.comment_item_function_stars.setVisibility(View.VISIBLE);
                    holder.comment_item_function_stars.setNumStars((int) comment.getRating());
                    holder.comment_item_function_grade.setText(comment.getRating()+"分");
                } else {
                    holder.comment_item_function_stars.setVisibility(View.GONE);
                    holder.comment_item_function_grade.setText(null);
                }
                // Status is bound first, then the click handlers; bindActions captures this row's
                // comment and list entry.
                bindStatus(holder, comment);
                bindActions(holder, comment, item, i);
            } else if(type==1){
                ((HolderText)rvh).comment_item_title.setText(item.getCommentType().getTitle());
            }else if(type==2){
                ViewAnimator viewAnimator = ((HolderFooter) rvh).list_footer;
                if(viewAnimator!=null){
                    // Footer children: Loading shows child 2, Error child 0 and Finished child 1;
                    // Gone and Refresh hide the footer.
                    switch (loadState){
                        case Loading:
                            viewAnimator.setVisibility(View.VISIBLE);
                            viewAnimator.setDisplayedChild(2);
                            break;
                        case Gone:
                        case Refresh:
                            viewAnimator.setVisibility(View.GONE);
                            break;
                        case Error:
                            viewAnimator.setVisibility(View.VISIBLE);
                            viewAnimator.setDisplayedChild(0);
                            break;
                        case Finished:
                            viewAnimator.setVisibility(View.VISIBLE);
                            viewAnimator.setDisplayedChild(1);
                    }

                }
            }
        }

        /**
         * Shows either the normal like and reply controls or, for a failed send, the warning,
         * retry and delete icons. Each visibility is set on every bind because rows are reused for
         * other comments.
         */
        private void bindStatus(Holder holder, Comment comment){
            // sent status 3 marks a comment that failed to send
            boolean sent = comment.getSentStatus()!= 3;
            if(sent){
                holder.comment_item_function_like.setVisibility(View.VISIBLE);
                holder.comment_item_function_like_num.setVisibility(View.VISIBLE);
                holder.comment_item_function_comment.setVisibility(View.VISIBLE);
                holder.comment_item_function_comment_num.setVisibility(View.VISIBLE);
                holder.comment_item_failed_waring.setVisibility(View.GONE);
                holder.comment_item_more.setVisibility(View.VISIBLE);
                holder.comment_item_refresh.setVisibility(View.GONE);
                holder.comment_item_delete.setVisibility(View.GONE);
                // With votes, the count shows and the icon follows is_voted. With none, the count
                // is made invisible but keeps its space, and the plain icon is shown.
                if(comment.getVotes()>0){
                    holder.comment_item_function_like_num.setVisibility(View.VISIBLE);
                    holder.comment_item_function_like_num.setText(""+comment.getVotes());
                    if(comment.isVoted()){
                        holder.comment_item_function_like.setImageResource(R.drawable.comment_like_highlighted_icon);
                    }else {
                        holder.comment_item_function_like.setImageResource(R.drawable.comment_like_icon);
                    }
                }else {
                    holder.comment_item_function_like_num.setVisibility(View.INVISIBLE);
                    holder.comment_item_function_like.setImageResource(R.drawable.comment_like_icon);
                }
                if(comment.getReplies()>0){
                    holder.comment_item_function_comment_num.setVisibility(View.VISIBLE);
                    holder.comment_item_function_comment_num.setText(""+comment.getReplies());
                }else {
                    holder.comment_item_function_comment_num.setVisibility(View.INVISIBLE);
                }
            }else {
                holder.comment_item_function_like.setVisibility(View.GONE);
                holder.comment_item_function_like_num.setVisibility(View.GONE);
                holder.comment_item_function_comment.setVisibility(View.GONE);
                holder.comment_item_function_comment_num.setVisibility(View.GONE);
                holder.comment_item_failed_waring.setVisibility(View.VISIBLE);
                holder.comment_item_more.setVisibility(View.GONE);
                holder.comment_item_refresh.setVisibility(View.VISIBLE);
                holder.comment_item_delete.setVisibility(View.VISIBLE);
            }


        }
        /**
         * Installs every click handler of a comment row: the overflow menu, opening replies, the
         * avatar, retry, like and delete. All closures capture this bind's comment and row object.
         */
        private void bindActions(final Holder holder,final Comment comment,final CommentCompat compat, final int position) {
            holder.comment_item_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    View contentView = LayoutInflater.from(getContext()).inflate(
                            R.layout.comic_details_net_bookinfo_comment_item_menu, null);
                    // The popup is focusable and outside-touchable and has a background drawable,
                    // so a touch outside it dismisses it.
                    final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    View.OnClickListener mOnClick = null;
                    ImageView comment_item_icon = (ImageView) contentView.findViewById(R.id.comment_item_icon);
                    // Own comments (a signed-in id above 0 that equals the author id) get a delete
                    // entry; all other comments get a report entry.
                    if(currentUserId>0&&currentUserId==comment.getUser_id()){
                        comment_item_icon.setImageResource(R.drawable.comment_delete_highlighted_icon);
                        mOnClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupWindow.dismiss();
                                CommentApi.showDefaultConfirmDialog(getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        int removeAnchor;
                                        // The row's current index in items (rows may have moved
                                        // since binding). If the row is the last one and the row
                                        // before it is a header, that header is removed too. For
                                        // example, items [header, comment] give index 1, and both
                                        // rows are removed.
                                        int index = items.indexOf(compat);
                                        if(items.get(index-1).getCommentType()!= CommentCompat.CommentType.Item&&items.size()==index+1){
                                            removeAnchor=1;
                                        }else removeAnchor=0;

                                        items.remove(index);
                                        if(removeAnchor==1)items.remove(index-1);
                                        // myComment is cleared only when the deleted row is the
                                        // own comment. The stored copy is then dropped and the
                                        // list refreshed before the server request.
                                        if(myComment!=null&&myComment.getId()>0&&myComment.getId()==comment.getId())myComment=null;
                                        CommentDao.deleteComment(String.valueOf(comment.getObject_id()), currentUserId, null);
                                        notifyDataSetChanged();
                                        // After the next layout, if the last row is fully visible,
                                        // the stored scroll position and the parent header are
                                        // reset to 0, since the shorter list may no longer scroll.
                                        ScrollUtils.addOnGlobalLayoutListener(mRecyclerView, new Runnable() {
                                            @Override
                                            public void run() {
                                                if(layoutManager.findLastCompletelyVisibleItemPosition()>=getItemCount()-1)CommentsComicDetailsFragment.this.updateScrollPosition(0,fragment_root);
                                            }
                                        });
                                        // The row is removed locally first, and the server
                                        // delete's callbacks do nothing. Unlike the other
                                        // requests, this one is tagged with a fixed string instead
                                        // of fragmentTag.
                                        CommentApi.deleteComment(comment.getId(), new UserApi.ResultCallback() {
                                            @Override
                                            public void onSuccess(String response) {

                                            }

                                            @Override
                                            public void onComplete(UserApi.ApiResponse result) {

                                            }
                                        },"no cancel");
                                    }
                                });
                            }
                        };
                    }else {
                        comment_item_icon.setImageResource(R.drawable.comment_report_highlighted_icon);
                        mOnClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupWindow.dismiss();



                                // A signed-out user sees the same confirm dialog, but confirming
                                // leads to login instead of sending a report.
                                if(AccountUtils.getCurrentUser() == null) {
                                    CommentApi.showReportConfirmDialog(getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            AccountUtils.redirectToLogin(mainActivity);
                                        }
                                    });
                                }else {
                                    CommentApi.showReportConfirmDialog(getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            CommentApi.reportComment(comment.getId(), new UserApi.ResultCallback() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    Logger2.debug("sendCommentReport", "response = "+response);
                                                }

                                                @Override
                                                public void onComplete(UserApi.ApiResponse result) {
                                                    Logger2.debug("sendCommentReport", "userVolleyError = "+result);
                                                }
                                            },fragmentTag);
                                        }
                                    });
                                }

                            }
                        };
                    }

                    contentView.findViewById(R.id.comment_item_menu).setOnClickListener(mOnClick);

                    // The popup is shifted up and left by 20 density units; with a density of 2.0
                    // that is 40 pixels.
                    float density = DisplayUtils.getDensity();
                    int offset = (int)(density *20F);
                    popupWindow.showAsDropDown(holder.comment_item_more, -offset, -offset);

                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only comments with a positive id open the replies page.
                    if(comment.getId()>0){
                        Bundle commentArgs = new Bundle();
                        commentArgs.putSerializable("comment",comment);
                        mainActivity.addPage(PageType.COMMENTREPLIES.getCode(),commentArgs);
                    }
                }
            });
            holder.comment_item_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle commentArgs = new Bundle();
                    commentArgs.putSerializable("comment",comment);
                    mainActivity.addPage(PageType.USERINFO.getCode(),commentArgs);
                }
            });

            // Retry for a failed send: marks the stored copy as sent, then resubmits it; the row
            // is not refreshed here.
            holder.comment_item_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentDao.markSent(String.valueOf(comment.getObject_id()),AccountUtils.getUserId());
                    CommentApi.submitCommentAndCache(AccountUtils.getUserId(),String.valueOf(comment.getObject_id()),comment,fragmentTag);
                }
            });

            // A signed-out user is sent to login. Otherwise the like is toggled at once: the
            // request is sent, and the local count and flag change without waiting for the reply.
            holder.comment_item_function_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(AccountUtils.getCurrentUser()==null){
                        AccountUtils.redirectToLogin(mainActivity);
                    }else {
                        //取消点赞的表达
                        boolean remove = comment.isVoted()&&comment.getVotes()>0;
                        CommentApi.likeComment(remove?"-1":"1",comment.getId(),AccountUtils.getCurrentUser(),
                                new UserApi.ResultCallback() {
                            @Override
                            public void onSuccess(String response) {
                                Logger2.debug("change like","response = "+response);
                            }

                            @Override
                            public void onComplete(UserApi.ApiResponse result) {
                                Logger2.debug("change like","userVolleyError = "+result+result.message);
                            }
                        },fragmentTag);
                        // Example: 1 vote with voted set sends "-1" and leaves 0 votes, not voted.
                        // 0 votes with is_voted set counts as a new like, since remove needs votes
                        // above 0. The count is kept from dropping below 0.
                        if(remove){
                            comment.setVotes(comment.getVotes()-1<0?0:comment.getVotes()-1);
                        }else {
                            comment.setVotes(comment.getVotes()+1);
                        }
                        comment.setIs_voted(!remove);
                        notifyDataSetChanged();
                    }
                }
            });
            // Delete for a failed send: after confirming, the stored copy is removed along with
            // its row. No header is removed and no server request is made.
            holder.comment_item_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentApi.showDefaultConfirmDialog(getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            CommentDao.deleteComment(String.valueOf(comment.getObject_id()),AccountUtils.getUserId(),comment);
                            myComment=null;
                            items.remove(compat);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        /**
         * Also refreshes currentUserId. With a non-empty list, the count is the items plus the
         * footer plus the spacer; with an empty list it is only the spacer, so neither rows nor
         * the footer show.
         */
        @Override
        public int getItemCount() {
            currentUserId=AccountUtils.getUserId();
            int records;
            if(items!=null&&!items.isEmpty()){
                records=items.size()+1;
                if(placeholderView!=null)records+=1;
            }else if(placeholderView!=null)records=1;
            else records=0;
            return records;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Returns null for the first and last positions, which are the spacer and the footer.
         */
        public CommentCompat getItem(int position){
            if(position==0||position==getItemCount()-1)return null;
            else return items.get(position-1);
        }

        /**
         * Position 0 is tested first, so with an empty list the single row is the spacer, not the
         * footer.
         */
        @Override
        public int getItemViewType(int position){
            int type;
            if(position==0)type=3;
            else if(position==getItemCount()-1)type=2;
            else type=items.get(position-1).getCommentType()== CommentCompat.CommentType.Item?0:1;
            return type;
        }
    }
    /**
     * Routes a request's outcome to onPageLoaded, tagged with its request kind. onSuccess passes
     * the body as valid, and onComplete passes null as invalid.
     */
    private class ResponseCallback implements UserApi.ResultCallback{

        private int pageType;

        public ResponseCallback(int pageType){
            this.pageType=pageType;
        }
        @Override
        public void onSuccess(String response) {
            Logger2.debug(fragmentTag,"type = "+pageType+", response = " + response);
            onPageLoaded(pageType, response, true);
        }

        @Override
        public void onComplete(UserApi.ApiResponse result) {
            Logger2.debug(fragmentTag,""+result);
            onPageLoaded(pageType, null, false);
        }

    }
}
