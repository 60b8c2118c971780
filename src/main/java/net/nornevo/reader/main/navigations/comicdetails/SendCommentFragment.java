/*
 * Lets the signed-in user write a comment and give a one-to-five star rating for an online comic.
 * onCreateView reads the comic from the "onlineComic" argument and the current user, and wires up
 * the rating label and the character counter. On first creation it fetches the user's earlier
 * comment and score to pre-fill the form. Submitting checks that both a rating and text are
 * present, sends the grade, and builds a Comment that is saved locally and passed to
 * submitCommentAndCache. It then leaves the page. Requests are tagged with fragmentTag.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import net.nornevo.reader.R;
import net.nornevo.reader.api.CommentApi;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.database.CommentDao;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.ui.ProperRatingBar;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.StringUtils;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论发送
 */

public class SendCommentFragment extends SavedFragment {

    private OnlineComic comic;
    private UserInfo user;
    private Comment comment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comic_details_send, container, false);
        ButterKnife.bind(this, rootView);

        comic = (OnlineComic) getArguments().getSerializable("onlineComic");
        user = AccountUtils.getCurrentUser();

        // The label for three stars, index 2, stays until the user or the loaded score changes the
        // bar.
        comic_rating_tips.setText(ratingLabels[2]);
        setupViews(rootView);

        // Loading only on first creation keeps a restored form from being overwritten by server
        // data.
        if (savedInstanceState == null) {
            loadInitialData();
        }

        return rootView;
    }

    @Bind(R.id.comic_details_edit)
    EditText comic_details_edit;
    @Bind(R.id.comic_details_tips)
    TextView comic_details_tips;
    @Bind(R.id.comic_rating)
    ProperRatingBar comic_rating;
    @Bind(R.id.comic_rating_tips)
    TextView comic_rating_tips;

    /**
     * Used only by the counter label: the remaining count is 500 minus the text length, so 120
     * characters show 380.
     */
    private int maxLength = 500;            // 评论最大字数
    private String[] ratingLabels = new String[]{
            "很差", "较差", "一般", "不错", "很好"
    };

    private void setupViews(View rootView) {
        comic_details_tips.setText(String.format("剩余 %d 个字", maxLength));
        comic_rating.setOnRatingChangeListener(new ProperRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(ProperRatingBar properRatingBar) {
                comic_rating_tips.setText(ratingLabels[properRatingBar.getRating() - 1]);
            }
        });


    }

    private void loadInitialData() {
        loadComment();
        loadRating();
    }

    /**
     * 加载用户评论
     */
    private void loadComment() {
        CommentApi.getMyComments(comic.comicId, new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String content) {
                // When Comment.parse returns null, both the editor and this.comment stay
                // unchanged, so a later submit builds a comment without copying an id.
                comment = Comment.parse(content);
                if (comment != null) {
                    String oldComment = comic_details_edit.getText().toString();
                    // A loaded comment goes in front of whatever the user typed while the request
                    // was pending; for example, a stored "Good" and a typed "read" give
                    // "Goodread".
                    comic_details_edit.setText(comment.getComment() + (StringUtils.isEmptyValue(oldComment)?"":oldComment));
                }
            }

            @Override
            public void onComplete(UserApi.ApiResponse response) { }
        }, fragmentTag);
    }

    /**
     * 加载评分
     */
    private void loadRating() {
        CommentApi.getGrade(comic.comicId, new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String content) {
                if (hasActivity()) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int score = jsonObject.getInt("scoring");
                        comic_rating.setRating(score);
                        // Only scores 1 to 5 pick a label; a score of 0 leaves the default label
                        // while the bar still takes the score.
                        if (score > 0 && score < 6)
                            comic_rating_tips.setText(ratingLabels[score - 1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onComplete(UserApi.ApiResponse response) {
            }
        }, fragmentTag);
    }

    @Override
    public void onResumeFragment() {

    }

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @OnClick(R.id.comic_details_title_left)
    void clickLeft() {
        handleBackPress();
    }

    @OnClick(R.id.comic_details_title_right)
    void clickSubmit() {
        int rating = comic_rating.getRating();
        // The checks run in order: a missing rating stops with a toast before the text is checked.
        if (rating < 1) {
            mainActivity.showToast("主人,您还没评分");
            return;
        }
        String content = comic_details_edit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            mainActivity.showToast("回复内容不能为空");
            return;
        }
        // The grade is sent and the comment queued without waiting for either reply, and the page
        // closes at once. Only the grade's completion message is shown, and only if the fragment
        // still has an activity.
        submitRating(rating);
        CommentApi.submitCommentAndCache(user.id, comic.comicId, buildComment(content), "no cancel");
        handleBackPress();
    }

    /**
     * 提交评分信息
     *
     * @param rating
     */
    private void submitRating(int rating) {
        CommentApi.submitGrade(comic.comicId, rating, new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String content) {

            }

            @Override
            public void onComplete(UserApi.ApiResponse response) {
                if (hasActivity()) {
                    if (response != null && !TextUtils.isEmpty(response.message)) {
                        mainActivity.showToast(response.message);
                    }
                }

            }
        }, fragmentTag);
    }

    private Comment buildComment(String content) {
        Comment comment = new Comment();
        comment.setComment(content);
        comment.setUser_nickname(user.nickName);
        comment.setDt_updated(new DateTime().toString());
        comment.setContent_type("comikoncomicsbook");
        comment.setUser_id(user.id);
        comment.setUser_avatar(user.avatar);
        comment.setObject_title(comic.name);
        // Integer.valueOf throws NumberFormatException when comicId is not numeric.
        comment.setObject_id(Integer.valueOf(comic.comicId));
        comment.setSentStatus(1);
        // Reusing the id of the comment loaded in loadComment links the new text to that existing
        // comment.
        if (this.comment != null) {
            comment.setId(this.comment.getId());
        }
        // The comment is stored locally with sentStatus 1 before being handed to
        // submitCommentAndCache.
        CommentDao.saveComment(comment);
        return comment;
    }

    @OnTextChanged(value = R.id.comic_details_edit, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void afterTextChanged(Editable editable) {
        // Runs after every edit; an empty editor shows 500 remaining.
        comic_details_tips.setText(String.format("剩余 %d 个字", maxLength - editable.length()));
    }
}
