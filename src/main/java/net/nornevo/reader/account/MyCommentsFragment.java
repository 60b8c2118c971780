/*
 * Shows the signed-in user's own comments and replies in two tabs, loaded page by page from the
 * server. When an account with a positive id and non-empty token exists, requests carry a user
 * stamp parameter and a token Authorization header. parseItems reads each JSON page, moves the
 * selected tab's pager forward, and clears the list when the page has no previous link.
 * CommentAdapter fills each row, with a link to the comic for comic comments and a clickable
 * nickname prefix for replies. Its popup delete removes the row, deletes the local record through
 * CommentDao and calls the server; Holder fields are bound through findFlagView.
 */
package net.nornevo.reader.account;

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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.common.util.UriUtil;

import org.joda.time.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.CommentApi;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.api.result.CommentsListResult;
import net.nornevo.reader.database.CommentDao;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.ResourcePager;
import net.nornevo.reader.main.list.TabsListFragment;
import net.nornevo.reader.main.more.LoadState;
import net.nornevo.reader.main.navigations.comicdetails.ComicConfirmFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StringUtils;
import net.nornevo.reader.utils.TimeAgo;

/**
 * Each tab has its own ResourcePager, and the selected tab decides which URL, pager and empty-view
 * text are used.
 */
public class MyCommentsFragment extends TabsListFragment<Comment, MyCommentsFragment.Holder> {

    public MyCommentsFragment() {
        super();
        // Shows results as a plain list rather than another layout type of the base class.
        listType = ListType.List;
    }

    /**
     * The page needs no arguments; everything it loads comes from the current account.
     */
    @Override
    protected void readArguments(Bundle bundle) {

    }

    @Override
    protected List<String> getTabTitles() {
        // The titles come from a string array resource. Their order must match getTabTags, where
        // index 0 is comments and index 1 is replies.
        List<String> tabTitles = Arrays.asList(getResources().getStringArray(R.array.comments));
        return tabTitles;
    }

    @Override
    protected List<String> getTabTags() {
        // These tags are the type values passed to buildPageKey, so "comment" and "reply" select
        // the server endpoint for each tab.
        List<String> tab = new ArrayList<String>();
        tab.add("comment");
        tab.add("reply");
        return tab;
    }

    @Override
    protected String buildPageKey(String type, int page) {
        // The page number is not used; later pages are reached through the next link that
        // parseItems stores as the pager key.
        return CommentApi.getMemberCommentsUrl(type);
    }

    @Override
    protected Map<String, String> getRequestParams() {

        // Without a usable account the map stays empty and the request goes out with no userstamp.
        Map<String, String> params = new HashMap<>();
        UserInfo account = AccountUtils.getCurrentUser();
        if (account != null && !TextUtils.isEmpty(account.token) && account.id > 0) {
            // The stamp is built by StringUtils.makeKey from the user id as a string and the
            // token.
            String userStamp = StringUtils.makeKey(String.valueOf(account.id), account.token);
            params.put("userstamp", userStamp);
        }
        return params;
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        // The Authorization header is added to the user-agent headers under the same account check
        // as the userstamp parameter. Its value has the form "token " followed by the token.
        Map<String, String> headers = CommentApi.getUserAgentHeaders();
        UserInfo account = AccountUtils.getCurrentUser();
        if (account != null && !TextUtils.isEmpty(account.token) && account.id > 0) {
            headers.put("Authorization",
                    "token " + (TextUtils.isEmpty(account.token) ? AccountUtils.getToken() : account.token));
        }
        return headers;
    }

    @Override
    public ComicListFragment<Comment, Holder> setLoading(boolean loading) {
        // Only when the list is empty and a load starts is the empty view set up. It shows the
        // "nothing posted yet" text, naming comments for tab 0 and replies for any other tab, and
        // it is made non-clickable.
        if ((items == null || items.isEmpty()) && loading) {
            emptyView.setTipImage(R.drawable.frag_fav_null);
            emptyView.setTipText(String.format("主人~暂时还未发表过%s哦~", selectedTab == 0 ? "评论" : "回复"));
            emptyView.setClickable(false);
        }
        return super.setLoading(loading);
    }

    @Override
    protected String getRequestKey() {
        return "MyCommentsList url";
    }

    @Override
    protected int getPagingMode() {
        return 1;
    }

    @Override
    protected ResourcePager createPager() {
        // Returns the stored pager of the current tab, so switching tabs resumes that tab's own
        // paging state instead of creating a new one.
        return tabPages.get(selectedTab);
    }

    @Override
    protected List<Comment> loadItems() {
        // Nothing is loaded locally; all items come from the server through parseItems.
        return null;
    }

    @Override
    protected boolean hasAdapterItems() {
        return false;
    }

    @Override
    protected List<Comment> parseItems(String response, ResourcePager pager, boolean isRefresh) {
        // An empty response yields null without touching the pager.
        if (TextUtils.isEmpty(response)) return null;
        CommentsListResult result = null;
        try {
            // The response is read with the app's shared Jackson ObjectMapper. If that throws
            // IOException, the catch below leaves result null and the pager unchanged.
            result = ComicKongApp.getInstance().getObjectMapper().readValue(response, CommentsListResult.class);
            // Pager order matters: the last page is set from the result count, the next link
            // becomes the key for the following request, and the page counter is advanced.
            pager.setLastPage(result.getCount());
            pager.setKey(result.getNext());
            pager.nextPage();
            // A null previous link marks the first page. For example, a pull-to-refresh that
            // returns page one clears the old rows, while page two, which has a previous link,
            // keeps them.
            if (result.getPrevious() == null && items != null) {
                items.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a parse failure this is null, the same as for an empty response.
        return result == null ? null : result.getResults();
    }

    @Override
    protected boolean shouldLoadOnStart() {
        // Nothing is requested when the fragment first appears, so loading has to be started from
        // elsewhere.
        return false;
    }

    @Override
    protected void setListState(LoadState loadState) {
        // Finished is replaced by Gone before it reaches the base class. Every other state passes
        // through unchanged.
        if (loadState == LoadState.Finished) {
            loadState = LoadState.Gone;
        }
        super.setListState(loadState);
    }

    @Override
    protected BaseComicAdapter createAdapter() {
        return new CommentAdapter();
    }

    @Override
    public void onResumeFragment() {
        // The title text means "My comments" and is set again on each resume.
        mainActivity.setTitle("我的评论");
    }

    @Override
    public void onItemClick(View item, int position, Comment data) {
        //判断当前列表是评论列表还是回复列表，分开处理
        Bundle bundle = new Bundle();
        // A content type of "comikoncomicsbook" marks a comment on a comic, which needs a positive
        // comment id and is passed whole under "comment". Any other type is a reply, which needs a
        // positive object_id passed under "commentId". Both open the comment replies page; an id
        // of zero or less opens nothing.
        if ("comikoncomicsbook".equalsIgnoreCase(data.getContent_type())) {
            if (data.getId() <= 0) return;
            bundle.putSerializable("comment", data);
        } else {
            if (data.getObject_id() <= 0) return;
            bundle.putSerializable("commentId", data.getObject_id());
        }
        mainActivity.addPage(PageType.COMMENTREPLIES.getCode(), bundle);
    }

    /**
     * Binds the comment and reply rows. It keeps the current user id in userId for the local
     * deletes started from the popup menu.
     */
    public class CommentAdapter extends BaseComicAdapter {

        /**
         * Refreshed from AccountUtils on each getItemCount call and read by the delete handler
         * when it clears local CommentDao records.
         */
        private int userId;

        @Override
        protected Holder createHolder(View itemView) {
            return createHolder2(itemView);
        }

        /**
         * Left empty because all binding is done in bindItemAt, which also needs the row position.
         */
        @Override
        protected void bindItem(Holder holder, Comment comment) {
        }

        @Override
        protected void bindItemAt(Holder holder, final Comment comment, final int position) {
            //---user info---
            holder.comment_item_avatar.setImageURI(UriUtil.parseUriOrNull(comment.getUser_avatar()));
            holder.comment_item_username.setText(comment.getUser_nickname());
            // The relative time shown, such as a few minutes ago, is based on the comment's last
            // update time, not its creation.
            DateTime dt = new DateTime(comment.getDt_updated());
            holder.comment_item_datetime.setText(TimeAgo.format(dt));
            //---content---
            if ("comikoncomicsbook".equalsIgnoreCase(comment.getContent_type())) {
                holder.comment_item_content.setText(comment.getComment());
                holder.comment_item_from.setVisibility(View.VISIBLE);
                holder.comment_item_from_comic.setText(String.format("《%s》>", comment.getObject_title()));
            } else {
                final String reply = comment.getReply();
                // The nickname prefix is only added when the reply has a positive parent and a
                // non-empty parent nickname. For parent "Ann" and reply "hi" the text is
                // "@Ann:hi", and both spans cover indexes 0 to 5, the length of "@Ann:".
                if (comment.getParent() > 0 && !StringUtils.isEmptyValue(comment.getParent_user_nickname())) {
                    final String parentNickname = "@" + comment.getParent_user_nickname() + ":";
                    SpannableString spainnableReplyWithNickname = new SpannableString(parentNickname + reply);
                    ClickableSpan cs = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Opens the parent author's user page with a Comment that carries only
                            // that user id. A parent user id of zero or less does nothing.
                            if (comment.getParent_user_id() <= 0) return;
                            Bundle bundle = new Bundle();
                            Comment parentComment = new Comment();
                            parentComment.setUser_id(comment.getParent_user_id());
                            bundle.putSerializable("comment", parentComment);
                            mainActivity.addPage(PageType.USERINFO.getCode(), bundle);
                        }
                    };
                    spainnableReplyWithNickname.setSpan(cs, 0, parentNickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spainnableReplyWithNickname.setSpan(new ForegroundColorSpan(
                                    NightModeUtils.getThemeColor(mainActivity.getTheme(),
                                            R.attr.netBook_switch_title_chosen_color)),
                            0,
                            parentNickname.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.comment_item_content.setText(spainnableReplyWithNickname);
                    // Without LinkMovementMethod the ClickableSpan would not receive taps.
                    // Highlight color 0 keeps the tapped prefix from being shaded.
                    holder.comment_item_content.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.comment_item_content.setHighlightColor(0);
                } else {
                    // Replies without a usable parent show the plain reply text with no prefix or
                    // link.
                    holder.comment_item_content.setText(reply);
                }
                holder.comment_item_from.setVisibility(View.GONE);
            }
            // Ratings below 1 hide the stars and clear the grade. A rating of 4.5 shows four
            // stars, because setNumStars takes the value cut to an int, and the grade text "4.5分".
            if (comment.getRating() >= 1.0f) {
                holder.comment_item_function_stars.setVisibility(View.VISIBLE);
                holder.comment_item_function_stars.setNumStars((int) comment.getRating());
                holder.comment_item_function_grade.setText(comment.getRating() + "分");
            } else {
                holder.comment_item_function_stars.setVisibility(View.GONE);
                holder.comment_item_function_grade.setText(null);
            }
            bindFunctionButtons(holder, comment);
            bindClickListeners(holder, comment, position);
        }

        /**
         * Holders are reused, so every function view is first reset to a fixed state before the
         * per-comment choices below. Otherwise a row could keep visibility set for an earlier
         * comment.
         */
        private void bindFunctionButtons(Holder holder, final Comment comment) {
            holder.comment_item_function_like.setVisibility(View.VISIBLE);
            holder.comment_item_function_like_num.setVisibility(View.VISIBLE);
            holder.comment_item_function_comment.setVisibility(View.VISIBLE);
            holder.comment_item_function_comment_num.setVisibility(View.VISIBLE);

            holder.comment_item_failed_waring.setVisibility(View.GONE);
            holder.comment_item_more.setVisibility(View.VISIBLE);

            holder.comment_item_refresh.setVisibility(View.GONE);
            holder.comment_item_delete.setVisibility(View.GONE);
            // like
            if (comment.getVotes() > 0) {
                holder.comment_item_function_like_num.setVisibility(View.VISIBLE);
                holder.comment_item_function_like_num.setText(comment.getVotes() + "");
                holder.comment_item_function_like.setImageResource(comment.isVoted() ? R.drawable.comment_like_highlighted_icon : R.drawable.comment_like_icon);
            } else {
                holder.comment_item_function_like_num.setVisibility(View.INVISIBLE);
                holder.comment_item_function_like.setImageResource(R.drawable.comment_like_icon);
            }
            // reply amount
            if (comment.getReplies() > 0) {
                holder.comment_item_function_comment_num.setVisibility(View.VISIBLE);
                holder.comment_item_function_comment_num.setText(comment.getReplies() + "");
            } else {
                holder.comment_item_function_comment_num.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sets the row listeners for the delete popup, the comic link and the like button. Each
         * listener captures the comment bound to this row.
         */
        private void bindClickListeners(final Holder holder, final Comment comment, final int position) {

            holder.comment_item_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is inflated on each tap of the more button. Setting a background
                    // drawable together with outside-touchable and focusable lets a touch outside
                    // the popup dismiss it.
                    View popMenu = LayoutInflater.from(MyCommentsFragment.this.getContext())
                            .inflate(R.layout.comic_details_net_bookinfo_comment_item_menu, null);
                    final PopupWindow window = new PopupWindow(popMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setOutsideTouchable(true);
                    window.setFocusable(true);
                    window.setBackgroundDrawable(new BitmapDrawable());

                    ((ImageView) popMenu.findViewById(R.id.comment_item_icon)).setImageResource(R.drawable.comment_delete_highlighted_icon);

                    View.OnClickListener deleteListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is closed first, and the row is only deleted after the
                            // user accepts the confirm dialog.
                            window.dismiss();
                            CommentApi.showDefaultConfirmDialog(
                                    getChildFragmentManager(),
                                    new ComicConfirmFragment.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // The row is removed before the server call. The server
                                            // result is only logged, and a failure does not restore
                                            // the row.
                                            items.remove(comment);
                                            if ("comikoncomicsbook".equalsIgnoreCase(comment.getContent_type())) {
                                                // Comic comments are removed locally by the comic's
                                                // object id and the current user, then deleted on
                                                // the server by comment id.
                                                CommentDao.deleteComment(String.valueOf(comment.getObject_id()), userId, null);
                                                CommentApi.deleteComment(comment.getId(), new UserApi.ResultCallback() {
                                                    @Override
                                                    public void onSuccess(String response) {
                                                        Logger2.debug("delComment", "response = " + response);
                                                    }

                                                    @Override
                                                    public void onComplete(UserApi.ApiResponse error) {
                                                        Logger2.debug("delComment", "userVolleyError = " + error);
                                                    }
                                                }, "no cancel");
                                            } else {
                                                // Replies are removed locally by reply id, user and
                                                // update time, then deleted on the server through
                                                // deleteReply.
                                                CommentDao.deleteByUpdateTime(comment.getId(), userId, comment.getDt_updated());
                                                CommentApi.deleteReply(comment.getId(), new UserApi.ResultCallback() {
                                                    @Override
                                                    public void onSuccess(String response) {
                                                        Logger2.debug("delReply", "response = " + response);
                                                    }

                                                    @Override
                                                    public void onComplete(UserApi.ApiResponse error) {
                                                        Logger2.debug("delReply", "userVolleyError = " + error);
                                                    }
                                                }, "no cancel");
                                            }
                                            // Redraws the list so the removed row disappears
                                            // immediately.
                                            notifyAdapterChanged();
                                        }
                                    }
                            );
                        }
                    };
                    popMenu.findViewById(R.id.comment_item_menu).setOnClickListener(deleteListener);

                    // The offset is 20 dp in pixels. At density 3.0 that is 60 px, so the popup
                    // opens 60 px left of and above its usual drop-down spot under the more
                    // button.
                    int dp20 = (int) (DisplayUtils.getDensity() * 20);
                    window.showAsDropDown(holder.comment_item_more, -dp20, -dp20);
                }
            });

            holder.comment_item_from_comic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the comic details page with an OnlineComic that carries only the comic
                    // id, as a string of object_id. An id of zero or less does nothing.
                    if (comment.getObject_id() <= 0) return;
                    Bundle bundle = new Bundle();
                    final OnlineComic onlineComic = new OnlineComic();
                    onlineComic.comicId = String.valueOf(comment.getObject_id());
                    bundle.putSerializable("onlineComic", onlineComic);
                    mainActivity.addPage(PageType.NETBOOKINFO.getCode(), bundle);
                }
            });

            holder.comment_item_function_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the vote is only toggled locally
                    boolean op = (comment.isVoted() && comment.getVotes() > 0);
                    if (op) {
                        comment.setVotes(comment.getVotes() - 1 < 0 ? 0 : comment.getVotes() - 1);
                    } else {
                        comment.setVotes(comment.getVotes() + 1);
                    }
                    comment.setIs_voted(!op);
                    notifyAdapterChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // userId is updated here, before the base count, so the delete handler uses the
            // account that was current when the list last counted its rows.
            userId = AccountUtils.getUserId();
            return super.getItemCount();
        }

        @Override
        protected int getListItemLayout() {
            return R.layout.comic_details_net_bookinfo_comment_item;
        }

        protected Holder createHolder2(View itemView) {
            return new Holder(itemView);
        }

        /**
         * ButterKnife binding runs after the base class looks up its own views. bindItemAt depends
         * on every Holder field having been filled here.
         */
        @Override
        protected void findFlagView(Holder holder) {
            super.findFlagView(holder);
            ButterKnife.bind(holder, holder.itemView);
        }
    }

    public class Holder extends ComicListFragment.ComicViewHolder {
        @Bind(R.id.comment_item_avatar)
        ComicSimpleDraweeView comment_item_avatar;
        @Bind(R.id.comment_item_username)
        TextView comment_item_username;
        @Bind(R.id.comment_item_more)
        ImageView comment_item_more;
        @Bind(R.id.comment_item_datetime)
        TextView comment_item_datetime;
        @Bind(R.id.comment_item_content)
        TextView comment_item_content;

        @Bind(R.id.comment_item_function_stars)
        RatingBar comment_item_function_stars;
        @Bind(R.id.comment_item_function_grade)
        TextView comment_item_function_grade;
        @Bind(R.id.comment_item_function_like)
        ImageView comment_item_function_like;
        @Bind(R.id.comment_item_function_like_num)
        TextView comment_item_function_like_num;
        @Bind(R.id.comment_item_function_comment)
        ImageView comment_item_function_comment;
        @Bind(R.id.comment_item_function_comment_num)
        TextView comment_item_function_comment_num;
        @Bind(R.id.comment_item_refresh)
        ImageView comment_item_refresh;
        @Bind(R.id.comment_item_delete)
        ImageView comment_item_delete;
        @Bind(R.id.comment_item_failed_waring)
        ImageView comment_item_failed_waring;
        @Bind(R.id.comment_item_mine_del)
        ImageView comment_item_mine_del;
        @Bind(R.id.comment_item_from_comic)
        TextView comment_item_from_comic;
        @Bind(R.id.comment_item_from)
        View comment_item_from;

        public Holder(View itemView) {
            super(itemView);
        }
    }
}
