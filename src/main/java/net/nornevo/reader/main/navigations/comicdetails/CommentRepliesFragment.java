/*
 * Shows one root comment and its replies, and lets the user post, retry, delete, like and report
 * entries. The root comes from the arguments or is fetched by id: loadReplies, then
 * onRepliesLoaded, then loadData. loadData puts the root at index 0 and asks the pager for reply
 * pages; parseItems decodes them and, on the first page, merges in the replies cached in
 * CommentDao. A new reply is shown and stored locally as pending before it is sent, and postReply
 * then swaps in the server's copy or marks the entry and its stored row as failed. Entries are
 * matched by id, user id and dt_updated, and onItemClick sets which entry the next reply answers.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.common.util.UriUtil;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.CommentApi;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.database.CommentDao;
import net.nornevo.reader.api.result.CommentsListResult;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ResourcePager;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.BaseListFragment;
import net.nornevo.reader.main.more.LoadState;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.StringUtils;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.TimeAgo;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.Logger2;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.ListUtils;

/**
 * items is the shown list, with the root always at index 0. replies holds the locally created and
 * cached replies, and new ones go to its front.
 */
public class CommentRepliesFragment extends BaseListFragment<Comment, CommentRepliesFragment.Holder> {

    /**
     * Root comment; it stays null until it arrives from the arguments, the saved state or
     * loadReplies. While it is null, the pager and the refresh use commentId instead.
     */
    private Comment comment;
    /**
     * Root id, used only while comment is null; readArguments treats 0 as no id given.
     */
    private int commentId;
    /**
     * Entry the next reply answers; null or the root itself means a direct reply to the root. It
     * is compared by reference, not by id.
     */
    private Comment replyToComment;

    @Bind(R.id.comic_details_comment_content) EditText comic_details_comment_content;
    /**
     * Replies made here or read from CommentDao, null until first needed. It is kept beside items
     * so that pending entries can be found again and updated.
     */
    private List<Comment> replies;

    public CommentRepliesFragment() {
        super();
        this.listType = ComicListFragment.ListType.List;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding must follow super.onCreateView, because the input field and the submit button
        // are looked up in the view it returns; the input field stays null before this.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        // On first creation only the arguments count. With no root and an id of 0 there is nothing
        // to show, so the page backs out.
        if (savedInstanceState == null) {
            comment = (Comment) arguments.getSerializable("comment");
            if (comment == null) {
                commentId = arguments.getInt("commentId");
                if (commentId == 0) {
                    handleBackPress();
                }
            }
        } else {
            // On a restore, the saved state wins when it holds a root; otherwise the arguments are
            // read again.
            comment = (Comment) savedInstanceState.getSerializable("comment");
            if (comment != null) {
                replyToComment = (Comment) savedInstanceState.getSerializable("replyToComment");
                commentId = savedInstanceState.getInt("commentId");
            } else {
                comment = (Comment) arguments.getSerializable("comment");
                replyToComment = (Comment) arguments.getSerializable("replyToComment");
                commentId = arguments.getInt("commentId");
            }
            // Puts locally stored replies back into items at once, so pending and failed replies
            // show before any page arrives. It does nothing while the root is still null.
            loadCachedReplies();
        }
    }

    @Override
    protected boolean shouldLoadOnStart() {
        return false;
    }

    @Override
    public void onItemClick(View v, int type, Comment comment) {
        // The test is by reference. Tapping the current target again keeps the typed text; tapping
        // another entry clears the input and retargets the reply. The book-type root gets a fixed
        // hint, and any other entry is addressed by its nickname.
        if (comment != replyToComment) {
            comic_details_comment_content.setText(null);
            if ("comikoncomicsbook".equalsIgnoreCase(comment.getContent_type())) {
                comic_details_comment_content.setHint("回复点评");
            } else {
                comic_details_comment_content.setHint("回复@" + comment.getUser_nickname());
            }
            replyToComment = comment;
        }
    }

    /**
     * If the root is known, the list is reset to just the root, shown at once, and the first page
     * of replies is requested (parseItems appends it after the root). Otherwise the root is
     * fetched by id, and onRepliesLoaded calls back here.
     */
    @Override
    protected void loadData() {
        // items is cleared and the pager reset before anything is added, so a reload never keeps
        // rows or paging state from an earlier load.
        if (items == null) {
            items = new ArrayList<>();
        }

        items.clear();
        pager.reset();
        if (comment != null) {
            items.add(comment);
            // The list holds only the root at this point, so onLoadFinished takes its single-item
            // branch and ends any pull-to-refresh.
            onLoadFinished(true);
            super.loadData();
        } else {
            // comment is null in this branch, so commentId is what gets sent.
            loadReplies(comment != null ? comment.getId() : commentId);
        }
    }

    @Override
    protected void setListState(LoadState newState) {
        // a finished list hides its footer; the stored state is passed on
        if (newState == LoadState.Finished) {
            newState = LoadState.Gone;
        }
        super.setListState(newState);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // A pull refresh always fetches the root again first. onRepliesLoaded then reruns
        // loadData, which rebuilds the list and asks for page one again.
        loadReplies(comment != null ? comment.getId() : commentId);
    }

    private void loadReplies(int commentId) {
        // onSuccess hands over the body. onComplete passes a null body, which leaves comment as it
        // was in onRepliesLoaded.
        CommentApi.getVisitorComment(commentId, new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                onRepliesLoaded(response, true);
            }

            @Override
            public void onComplete(UserApi.ApiResponse userVolleyError) {
                onRepliesLoaded(null, false);
            }
        }, fragmentTag);
    }

    private void onRepliesLoaded(String response, boolean success) {
        // A null or empty body skips parsing, and a body that fails to parse is printed; both
        // leave comment unchanged. A parsed root updates the title through onResumeFragment.
        if (!TextUtils.isEmpty(response)) {
            try {
                comment = ComicKongApp.getInstance().getObjectMapper().readValue(response, Comment.class);
                onResumeFragment();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // With a root, loadData takes its root-known branch, so this never loops back into
        // loadReplies. Without a root, the animator switches to its child 1.
        if (comment != null) {
            loadData();
        } else {
            animator.setDisplayedChild(1);
        }
    }

    @Override
    protected ResourcePager createPager() {
        // Each page request is keyed by the replies URL of the root id, or of commentId while no
        // root is known. After each page, parseItems sets the key to the response's next value.
        return new ResourcePager(1) {

            @Override
            protected void loadPage() {
                int id = comment == null ? commentId : comment.getId();
                setKey(CommentApi.getRepliesUrl(id));
            }
        };
    }

    @Override
    protected String getVolleyTag() {
        return "ComicDetailCommentsList url";
    }

    @Override
    protected View createFooterView(ViewGroup container) {
        // Inflated with the container only for layout parameters, because attachToRoot is false.
        return LayoutInflater.from(getContext()).inflate(R.layout.comic_reply, container, false);
    }

    @OnClick(R.id.comic_details_desc_comment_submit)
    void clickSubmit() {
        // The checks run in order: signed in, root loaded, allowed target, non-empty text. A reply
        // is refused only when the target is a reply, not the root, written by the current user.
        // For example, user 7 targeting a reply by user 7 gets the refusal toast, but user 7
        // answering their own root goes through.
        final UserInfo user = AccountUtils.getCurrentUser();
        if (user == null) {
            AccountUtils.redirectToLogin(mainActivity);
        } else if (comment == null) {
            mainActivity.showToast("未加载出相关信息");
        } else if (replyToComment == null || replyToComment == comment || user.id != replyToComment.getUser_id()) {
            String text = comic_details_comment_content.getText().toString();
            if (TextUtils.isEmpty(text)) {
                mainActivity.showToast("回复内容不能为空");
            } else {
                // The order matters. The entry is shown and stored as pending before the request,
                // so postReply's callbacks can find both the in-memory entry and the stored row by
                // object id, user id and dt_updated.
                final Comment newComment = buildReply(text, user);
                addLocalComment(newComment);
                CommentDao.insertComment(newComment);
                postReply(newComment);
                // The input is cleared right away, and onSuccess clears it again later.
                comic_details_comment_content.setText(null);
            }
        } else {
            mainActivity.showToast("不能对自己回复");
        }
    }

    /**
     * Precondition: items must already hold the root at index 0, since add(1, …) on an empty list
     * throws IndexOutOfBoundsException. The new reply goes just under the root in items and at the
     * front of replies.
     */
    private void addLocalComment(Comment comment) {
        if (replies == null) {
            replies = new ArrayList<>();
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(1, comment);
        replies.add(0, comment);
        notifyAdapterChanged();
    }

    /**
     * Cached rows are looked up by the root's id and the current user id. The list created
     * first is replaced by the DAO result, which may be null or empty.
     */
    private void loadCachedReplies() {
        if (comment != null) {
            if (replies == null) {
                replies = new ArrayList<>();
            }
            replies = CommentDao.listComments(comment.getId(), AccountUtils.getUserId());
            if (replies != null && !replies.isEmpty()) {
                if (items == null) {
                    items = new ArrayList<>();
                }
                // When items is empty, the root is added first so that the cached rows land at
                // index 1, below it. When items already has rows, the cached rows are still
                // inserted at index 1, right after whatever is at index 0.
                if (items.isEmpty()) {
                    items.add(comment);
                }
                items.addAll(1, replies);
            }
        }
    }

    /**
     * The reply takes the root's id, not an id of its own. Local replies are therefore told apart
     * only by user id and dt_updated. object_id is the root's id, the key of the cached rows; parent
     * fields are set only when replying to a reply other than the root.
     */
    private Comment buildReply(String text, UserInfo user) {
        Comment comment = new Comment();
        comment.setReply(text);
        comment.setUser_nickname(user.nickName);
        // This creation-time text is what sets the reply apart from other local replies by the
        // same user. It must stay unchanged until the request ends, because the DAO delete and the
        // failure mark look up the row by it.
        comment.setDt_updated(new org.joda.time.DateTime().toString());
        comment.setContent_type("comment");
        comment.setUser_id(user.id);
        comment.setUser_avatar(user.avatar);
        comment.setObject_title(this.comment.getObject_title());
        comment.setSentStatus(1);//pending
        comment.setId(this.comment.getId());
        comment.setObject_id(this.comment.getId());
        if (replyToComment != null && replyToComment != this.comment) {
            comment.setParent(replyToComment.getId());
            comment.setParent_user_id(replyToComment.getUser_id());
            comment.setParent_user_nickname(replyToComment.getUser_nickname());
        }
        return comment;
    }

    private void postReply(final Comment newComment) {
        // The request carries the root id, the parent taken from the entry, and the text. The same
        // method serves first sends and retries from the refresh button.
        CommentApi.submitReply(comment.getId(), newComment.getParent(), newComment.getReply(), new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // The fragment may have lost its activity before the response comes, so the view
                // is touched only when one is present. The list and DAO updates below run either
                // way.
                if (hasActivity()) {
                    comic_details_comment_content.setText(null);
                }
                Logger2.logDebug(fragmentTag, "type = " + fragmentType + ", response = " + response);
                Comment reply = Comment.parse(response);
                // When the body parses, the pending row is deleted by its identity triple and the
                // local entry is replaced by the server's copy. A body that does not parse leaves
                // both the entry and the row pending, with status 1.
                if (reply != null) {
                    CommentDao.deleteByUpdateTime(newComment.getObject_id(), newComment.getUser_id(), newComment.getDt_updated());
                    replaceComment(newComment, reply);
                }
            }

            @Override
            public void onComplete(UserApi.ApiResponse userVolleyError) {
                Logger2.logDebug(fragmentTag, "" + userVolleyError);
                // Both the stored row and the in-memory entry get status 3, which bindActions
                // shows with the retry and delete buttons.
                CommentDao.markSendFailedByUpdateTime(newComment.getObject_id(), newComment.getUser_id(), newComment.getDt_updated(), newComment);
                markSendFailed(newComment);

            }
        }, "no cancel");
    }

    /**
     * Writes the same three keys as onSaveInstanceState, and readArguments reads them back from
     * whichever Bundle it uses.
     */
    @Override
    public Bundle buildArguments() {
        Bundle arguments = super.buildArguments();
        arguments.putInt("commentId", commentId);
        arguments.putSerializable("comment", comment);
        arguments.putSerializable("replyToComment", replyToComment);
        return arguments;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These key names must match the ones readArguments reads.
        outState.putInt("commentId", commentId);
        outState.putSerializable("comment", comment);
        outState.putSerializable("replyToComment", replyToComment);
    }

    /**
     * Matches by indexOfComment, so the old entry is found even though its id equals the root's.
     * Each list is updated only if it holds the entry. A null replies list gives -1 from
     * ListUtils.indexOf and is skipped.
     */
    private void replaceComment(Comment oldComment, Comment newComment) {
        int index = indexOfComment(oldComment, replies);
        if (index >= 0) {
            replies.set(index, newComment);
        }

        index = indexOfComment(oldComment, items);
        if (index >= 0) {
            items.set(index, newComment);
        }

        notifyAdapterChanged();
    }

    /**
     * The status is set on the matched element in each list; when both lists hold the same object,
     * it is simply set twice.
     */
    private void markSendFailed(Comment comment) {
        int index = indexOfComment(comment, replies);
        if (index >= 0) {
            replies.get(index).setSentStatus(3);//send failed
        }
        index = indexOfComment(comment, items);
        if (index >= 0) {
            items.get(index).setSentStatus(3);//send failed
        }
        notifyAdapterChanged();
    }

    /**
     * Two comments are the same entry when they share id and user id and their dt_updated texts
     * are equal. Local replies all carry the root id, so for two replies by user 7 under root 42,
     * only dt_updated tells them apart. The searched comment's dt_updated must be non-null, since
     * equals is called on it.
     */
    private int indexOfComment(final Comment comment, List<Comment> items1) {
        return ListUtils.indexOf(items1, new Predicate<Comment>() {
            @Override
            public boolean evaluate(Comment c) {
                return comment.getId() == c.getId() && comment.getUser_id() == c.getUser_id()
                    && comment.getDt_updated().equals(c.getDt_updated());
            }
        });
    }

    @Override
    public void onResumeFragment() {
        super.onResumeFragment();
        // The title is the fixed prefix alone, or the prefix plus "-" and the root's object title
        // once a root with a non-empty title is loaded. onRepliesLoaded calls this again when a
        // fetched root arrives.
        mainActivity.setTitle("评论" + (comment != null && !StringUtils.isEmptyValue(comment.getObject_title())
                ? "-" + comment.getObject_title() : ""));
    }

    @Override
    protected boolean hasAdapterItems() {
        return false;
    }

    /**
     * Both branches set loading to true. The first branch, taken when a successful load leaves
     * only the root in the list, also ends the pull-to-refresh and hides the footer state.
     */
    protected void onLoadFinished(boolean success) {
        if (success && items != null && items.size() == 1) {
            refreshLayout.refreshComplete();
            setListState(LoadState.Gone);
            setLoading(true);
        } else {
            setLoading(true);
        }
    }

    @Override
    protected List<Comment> parseItems(String response, ResourcePager pager, boolean restart) {
        if (TextUtils.isEmpty(response)) return null;
        // firstPage is read before pager.nextPage advances the pager, so the cached-reply merge
        // runs only for the first page.
        boolean firstPage = pager.isFirstPage();
        CommentsListResult result = null;
        try {
            result = ComicKongApp.getInstance().getObjectMapper().readValue(response, CommentsListResult.class);
            // The paging state comes from the body: count becomes the last page and next becomes
            // the key for the following request. If parsing throws, the pager is left as it was
            // and null is returned.
            pager.setLastPage(result.getCount());
            pager.setKey(result.getNext());
            pager.nextPage();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (result == null) return null;
        List<Comment> list = result.getResults();
        // loadData cleared items, so on the first page the cached local replies are put back under
        // the root before the page's list is returned.
        if (firstPage) {
            loadCachedReplies();
        }
        return list;
    }

    @Override
    protected List<Comment> loadItems() {
        return null;
    }

    @Override
    protected ComicListFragment<Comment, Holder>.BaseComicAdapter createAdapter() {
        return new CommentAdapter();
    }

    /**
     * The row views are filled by the adapter's findFlagView and are null until then.
     */
    public class Holder extends ComicListFragment.ComicViewHolder {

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

        public Holder(View view) {
            super(view);
        }
    }

    public class CommentAdapter extends ComicListFragment<Comment, Holder>.BaseComicAdapter {

        /**
         * Current account id, refreshed on every getItemCount so that signing in or out shows on
         * the next bind. The menu treats 0 or less as signed out.
         */
        private int currentUserId;

        protected ComicListFragment.ComicViewHolder onCreateHolder(View view) {
            return createHolder(view);
        }

        protected Holder createHolder(View view) {

            return new Holder(view);
        }

        @Override
        protected void findFlagView(Holder holder) {
            // Fills the Holder's @Bind fields from the row view.
            ButterKnife.bind(holder, holder.itemView);
        }

        @Override
        protected void bindItemAt(final Holder holder, final Comment comment, final int position) {
            holder.comment_item_avatar.setImageURI(UriUtil.parseUriOrNull(comment.getUser_avatar()));
            holder.comment_item_username.setText(comment.getUser_nickname());
            // dt_updated is parsed by Joda's DateTime, where a null value means the current time.
            holder.comment_item_datetime.setText(TimeAgo.format(new org.joda.time.DateTime(comment.getDt_updated())));
            // The book-type entry shows its comment text in up to 99 lines. Every other entry
            // shows its reply text in at most 3 lines.
            if ("comikoncomicsbook".equalsIgnoreCase(comment.getContent_type())) {
                holder.comment_item_content.setText(comment.getComment());
                holder.comment_item_content.setMaxLines(99);
            } else {
                holder.comment_item_content.setMaxLines(3);
                String reply = comment.getReply();
                // A reply to another reply gets a tinted, tappable "@nickname:" prefix. For
                // example, the nickname Ann and the reply hi give "@Ann:hi", with both spans
                // covering characters 0 to 5.
                if (comment.getParent() > 0 && !StringUtils.isEmptyValue(comment.getParent_user_nickname())) {
                    String at = "@" + comment.getParent_user_nickname() + ":";
                    Spannable spannable = new SpannableString(at + reply);
                    spannable.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            // The user page gets a stub Comment holding only the parent user id;
                            // an id of 0 or less does nothing.
                            if (comment.getParent_user_id() > 0) {
                                Bundle param = new Bundle();

                                Comment magicCommnet = new Comment();
                                magicCommnet.setUser_id(comment.getParent_user_id());
                                param.putSerializable("comment", magicCommnet);

                                mainActivity.addPage(PageType.USERINFO.getCode(), param);
                            }
                        }
                    }, 0, at.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(NightModeUtils.getThemeColor(mainActivity.getTheme(),
                            R.attr.netBook_switch_title_chosen_color)), 0, at.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.comment_item_content.setText(spannable);
                    // LinkMovementMethod is what delivers taps to the ClickableSpan, and the
                    // transparent highlight avoids a colored flash on tap.
                    holder.comment_item_content.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.comment_item_content.setHighlightColor(Color.TRANSPARENT);
                } else {
                    holder.comment_item_content.setText(reply);
                }
            }

            // A rating below 1 hides the stars and clears the grade text. Otherwise the star count
            // is the rating cast to int, so any fraction is dropped, while the text shows the full
            // value followed by a fixed suffix.
            if (comment.getRating() >= 1) {
                holder.comment_item_function_stars.setVisibility(View.VISIBLE);
                holder.comment_item_function_stars.setNumStars((int) comment.getRating());
                holder.comment_item_function_grade.setText(comment.getRating() + "分");
            } else {
                holder.comment_item_function_stars.setVisibility(View.GONE);
                holder.comment_item_function_grade.setText(null);
            }

            // Row 0 is the root, so it gets its own background color.
            if (position == 0) {
                holder.itemView.setBackgroundColor(NightModeUtils.getThemeColor(mainActivity.getTheme(),
                        R.attr.main_text_color));
            } else {
                holder.itemView.setBackgroundColor(NightModeUtils.getThemeColor(mainActivity.getTheme(),
                        R.attr.comic_reply_bg));
            }

            bindActions(holder, comment);

            bindClickListeners(holder, comment, position);
        }

        /**
         * Left empty, because all binding happens in bindItemAt, which also gets the position.
         */
        @Override
        protected void bindItem(Holder holder, Comment comment) {

        }

        private void bindActions(final Holder holder, final Comment comment) {
            // Status 3 marks a failed send, as set by markSendFailed. Any other value, including
            // pending 1, shows as a normal row with like and reply counts.
            boolean normal = comment.getSentStatus() != 3;
            if (normal) {//normal
                holder.comment_item_function_like.setVisibility(View.VISIBLE);
                holder.comment_item_function_like_num.setVisibility(View.VISIBLE);
                holder.comment_item_function_comment.setVisibility(View.VISIBLE);
                holder.comment_item_function_comment_num.setVisibility(View.VISIBLE);

                holder.comment_item_failed_waring.setVisibility(View.GONE);
                // The more button is hidden only on the book-type root written by the current
                // user. A reply always shows it, even the user's own, whose menu then offers
                // delete.
                if ("comikoncomicsbook".equalsIgnoreCase(comment.getContent_type())) {
                    if (currentUserId == comment.getUser_id()) {
                        holder.comment_item_more.setVisibility(View.GONE);
                    } else {
                        holder.comment_item_more.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.comment_item_more.setVisibility(View.VISIBLE);
                }
                holder.comment_item_refresh.setVisibility(View.GONE);
                holder.comment_item_delete.setVisibility(View.GONE);

                // Zero votes make the count INVISIBLE rather than GONE, so the row layout does not
                // shift. The highlighted icon needs both votes above 0 and isVoted.
                if (comment.getVotes() > 0) {
                    holder.comment_item_function_like_num.setVisibility(View.VISIBLE);
                    holder.comment_item_function_like_num.setText("" + comment.getVotes());
                    if (comment.isVoted()) {
                        holder.comment_item_function_like.setImageResource(R.drawable.comment_like_highlighted_icon);
                    } else {
                        holder.comment_item_function_like.setImageResource(R.drawable.comment_like_icon);
                    }
                } else {
                    holder.comment_item_function_like_num.setVisibility(View.INVISIBLE);
                    holder.comment_item_function_like.setImageResource(R.drawable.comment_like_icon);
                }

                if (comment.getReplies() > 0) {
                    holder.comment_item_function_comment_num.setVisibility(View.VISIBLE);
                    holder.comment_item_function_comment_num.setText("" + comment.getReplies());
                } else {
                    holder.comment_item_function_comment_num.setVisibility(View.INVISIBLE);
                }
            } else {//failed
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

        private void bindClickListeners(final Holder holder, final Comment comment, final int position) {
            holder.comment_item_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on each tap. Its non-null background lets a touch
                    // outside dismiss it.
                    View layout = LayoutInflater.from(CommentRepliesFragment.this.getContext()).inflate(R.layout.comic_details_net_bookinfo_comment_item_menu, null);
                    final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setOutsideTouchable(true);
                    window.setFocusable(true);
                    window.setBackgroundDrawable(new BitmapDrawable());

                    ImageView icon = (ImageView) layout.findViewById(R.id.comment_item_icon);
                    View.OnClickListener onClickListener;

                    // Own entries, meaning signed in with the same user id, get a delete action;
                    // all others get a report action.
                    if (currentUserId > 0 && currentUserId == comment.getUser_id()) {
                        icon.setImageResource(R.drawable.comment_delete_highlighted_icon);
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                                CommentApi.showDefaultConfirmDialog(CommentRepliesFragment.this.getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // The row leaves items before the server is asked, and the
                                        // server's answer is only logged.
                                        items.remove(comment);

                                        // The book-type root is deleted by its object id through
                                        // the comment API. A reply is deleted by its id and
                                        // dt_updated through the reply API.
                                        if ("comikoncomicsbook".equalsIgnoreCase(comment.getContent_type())) {
                                            CommentDao.deleteComment(String.valueOf(comment.getObject_id()), currentUserId, null);
                                            CommentApi.deleteComment(comment.getId(), new UserApi.ResultCallback() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    Logger2.logDebug("delComment", "response = " + response);
                                                }

                                                @Override
                                                public void onComplete(UserApi.ApiResponse userVolleyError) {
                                                    Logger2.logDebug("delComment", "userVolleyError = " + userVolleyError);
                                                }
                                            }, "no cancel");
                                        } else {
                                            CommentDao.deleteByUpdateTime(comment.getId(), currentUserId, comment.getDt_updated());
                                            CommentApi.deleteReply(comment.getId(), new UserApi.ResultCallback() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    Logger2.logDebug("delReply", "response = " + response);
                                                }

                                                @Override
                                                public void onComplete(UserApi.ApiResponse userVolleyError) {
                                                    Logger2.logDebug("delReply", "userVolleyError = " + userVolleyError);
                                                }
                                            }, "no cancel");
                                        }
                                        notifyAdapterChanged();
                                    }
                                });
                            }
                        };

                    } else {
                        icon.setImageResource(R.drawable.comment_report_highlighted_icon);
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                                // Signed-out users still see the report dialog, but confirming
                                // leads to the login page instead of sending a report.
                                if (AccountUtils.getCurrentUser() == null) {
                                    CommentApi.showReportConfirmDialog(CommentRepliesFragment.this.getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            AccountUtils.redirectToLogin(mainActivity);
                                        }
                                    });
                                } else {
                                    CommentApi.showReportConfirmDialog(CommentRepliesFragment.this.getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            CommentApi.reportComment(comment.getId(), new UserApi.ResultCallback() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    Logger2.logDebug("sendCommentReport", "response = " + response);
                                                }

                                                @Override
                                                public void onComplete(UserApi.ApiResponse userVolleyError) {
                                                    Logger2.logDebug("sendCommentReport", "userVolleyError = " + userVolleyError);
                                                }
                                            }, fragmentTag);
                                        }
                                    });
                                }
                            }
                        };

                    }
                    layout.findViewById(R.id.comment_item_menu).setOnClickListener(onClickListener);

                    // The offset scales with screen density. At density 2.0, xoff is 40 px, so the
                    // popup sits 40 px left of and 40 px above its usual drop-down spot under the
                    // button.
                    int xoff = (int) (DisplayUtils.getDensity() * 20);
                    window.showAsDropDown(holder.comment_item_more, -xoff, -xoff);
                }
            });

            holder.comment_item_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle param = new Bundle();
                    param.putSerializable("comment", comment);
                    mainActivity.addPage(PageType.USERINFO.getCode(), param);
                }
            });

            holder.comment_item_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retry calls markSent on the stored rows for this root and user, then
                    // reposts the same entry. Its in-memory status stays 3 until postReply
                    // replaces it or marks it failed again.
                    CommentDao.markSent(String.valueOf(comment.getObject_id()), AccountUtils.getUserId());
                    postReply(comment);
                }
            });

            holder.comment_item_function_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Liking is local only here: votes and the voted flag change in memory and the
                    // list is redrawn. For example, voted with 3 votes goes to 2 and not voted;
                    // not voted with 0 goes to 1 and voted; a voted flag with 0 votes counts as
                    // not voted and goes to 1.
                    boolean isVoted = comment.isVoted() && comment.getVotes() > 0;

                    if (isVoted) {
                        int votes = comment.getVotes() - 1;
                        comment.setVotes(votes < 0 ? 0 : votes);
                    } else {
                        comment.setVotes(comment.getVotes() + 1);
                    }
                    comment.setIs_voted(!isVoted);
                    notifyAdapterChanged();
                }
            });

            holder.comment_item_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentApi.showDefaultConfirmDialog(CommentRepliesFragment.this.getChildFragmentManager(), new ComicConfirmFragment.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // Removes a failed local reply: its stored row first, then the entry
                            // from replies and items. Nothing is sent to the server.
                            CommentDao.deleteComment(String.valueOf(comment.getObject_id()), AccountUtils.getUserId(), comment);
                            if (replies != null) {
                                replies.remove(comment);
                            }

                            items.remove(comment);
                            notifyAdapterChanged();
                        }
                    });
                }
            });
        }

        @Override
        protected int getListItemLayout() {
            return R.layout.comic_details_net_bookinfo_comment_item;
        }

        @Override
        public int getItemCount() {
            // Refreshing currentUserId here makes it current before the rows are bound.
            currentUserId = AccountUtils.getUserId();
            return super.getItemCount();
        }
    }
}
