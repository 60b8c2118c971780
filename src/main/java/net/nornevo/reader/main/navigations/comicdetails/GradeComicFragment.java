/*
 * Shows a dialog without a title in which the user picks a one-to-five star score for an online
 * comic. onCreateView binds the views, reads the comic from the "onlineComic" argument and asks
 * the server for the user's existing score so the bar can be pre-filled. Every rating change
 * updates a text label taken from ratingLabels. Confirming passes the bar's value to the
 * registered RatingListener, if there is one, and dismisses; cancelling only dismisses.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.nornevo.reader.R;
import net.nornevo.reader.api.CommentApi;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.ui.ProperRatingBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评分页面
 */
public class GradeComicFragment extends DialogFragment {

    private OnlineComic comic;
    /**
     * Indexed by star count minus one, so index 0 means one star and index 4 means five; a score
     * of 3 shows ratingLabels[2].
     */
    private String[] ratingLabels = new String[]{
            "很差", "较差", "一般", "不错", "很好"
    };
    private RatingListener ratingListener;

    public void setRatingListener(RatingListener ratingListener) {
        this.ratingListener = ratingListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置样式
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.my_dialog_fragment_style);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comic_details_net_bookinfo_grade, container, false);
        ButterKnife.bind(this, rootView);

        // This must run before loadRating, which reads comic.comicId, so the argument bundle has
        // to hold an OnlineComic under this key.
        comic = (OnlineComic) getArguments().getSerializable("onlineComic");
        loadRating();
        // Label for the bar's current rating until the server score arrives; index is rating minus
        // one, so an empty bar (0) shows no label.
        if (comic_rating.getRating() > 0) comic_rating_tips.setText(ratingLabels[comic_rating.getRating() - 1]);
        comic_rating.setOnRatingChangeListener(new ProperRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(ProperRatingBar properRatingBar) {
                GradeComicFragment.this.comic_rating_tips.setText(ratingLabels[GradeComicFragment.this.comic_rating.getRating() - 1]);
            }
        });

        return rootView;
    }


    @Bind(R.id.comic_rating)
    ProperRatingBar comic_rating;
    @Bind(R.id.comic_rating_tips)
    TextView comic_rating_tips;

    @OnClick(R.id.comic_rating_dailog_ok)
    void clickConfirm() {
        // The listener is optional; without one the chosen score is dropped and the dialog just
        // closes.
        if (null != ratingListener) {
            ratingListener.onRatingSelected(comic_rating.getRating());
        }
        dismiss();
    }

    @OnClick(R.id.comic_rating_dailog_cancel)
    void clickCancel() {
        dismiss();
    }

    /**
     * 加载评分
     */
    private void loadRating() {
        CommentApi.getGrade(comic.comicId, new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String content) {
                // The reply can arrive after the dialog has been detached; when there is no
                // activity, the views are not touched.
                if (GradeComicFragment.this.getActivity() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // getInt throws JSONException when "scoring" is missing or not numeric,
                        // and in that case the bar keeps its current value.
                        int score = jsonObject.getInt("scoring");
                        comic_rating.setRating(score);
                        // Only scores 1 to 5 have a label; a value of 0 or one out of range still
                        // goes to the bar but leaves the label text as it was.
                        if (score > 0 && score < 6) {
                            comic_rating_tips.setText(ratingLabels[score - 1]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onComplete(UserApi.ApiResponse response) {
            }
        }, "rating");
    }

    public interface RatingListener {
        void onRatingSelected(int stars);
    }
}
