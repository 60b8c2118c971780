/*
 * Parses a JSON array string into a list of RecommendItem objects and reports the result through a
 * callback, not a return value. The listener gets exactly one call per parse: onParseError when
 * the input is empty or not a JSON array, otherwise onParseSuccess with the list. Each array
 * element is read key by key with the KEY_ constants, and missing keys fall back to org.json
 * defaults instead of failing the parse.
 */
package net.nornevo.reader.model.recommend;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendParser {
    /**
     * Receives exactly one of its two calls for each parseRecommendList call.
     */
    public static interface OnRecommendParseListener {
        public void onParseError(String message);

        public void onParseSuccess(List<RecommendItem> items);
    }

    /**
     * Names looked up in each element object; numeric ones are read with optInt and text ones with
     * optString.
     */
    public static final String KEY_STATUS = "status";
    public static final String KEY_COMIC_ID = "comic_id";
    public static final String KEY_RATING = "rating";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_COMIC_AUTHOR = "comic_author";
    public static final String KEY_COMIC_SCORE = "comic_score";
    public static final String KEY_COMIC_COVER = "comic_cover";
    public static final String KEY_AUTHORIZED_RESOURCE_COUNT = "authorized_resource_count";
    public static final String KEY_NEXT_UPDATE_DATE= "next_update_date";
    public static final String KEY_SOURCE_COVER= "source_cover";
    public static final String KEY_LAST_UPDATE_DATE = "last_update_date";
    public static final String KEY_COMIC_SCORE_VOTE = "comic_score_vote";
    public static final String KEY_COMIC_NAME = "comic_name";
    public static final String KEY_UNAUTHORIZED_RESOURCE_COUNT = "unauthorized_resource_count";

    /**
     * Runs on the caller's thread and calls the listener before returning, so the listener must be
     * non-null on every path.
     */
    public static void parseRecommendList(String jsonString,OnRecommendParseListener listener){
        if (AppUtils.isNullOrNotAvailable(jsonString)) {
            listener.onParseError("数据为空");
            return;
        }

        JSONArray jsonArray = null;
        try {
            // A top-level object or any text that is not an array throws here, so only array input
            // reaches the loop.
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onParseError("数据格式错误");
            return;
        }

        List<RecommendItem> recommendList = new ArrayList<RecommendItem>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject recommendObject = jsonArray.optJSONObject(i);

            // optJSONObject gives null for elements that are not objects, so an input like [{...},
            // 5] yields a one-item list rather than an error.
            if (recommendObject != null) {
                RecommendItem recommendItem = new RecommendItem();
                // optInt yields 0 when a key is absent or not numeric, and optString yields an
                // empty string when absent.
                recommendItem.status = recommendObject.optInt(KEY_STATUS);
                recommendItem.comicId =recommendObject.optInt(KEY_COMIC_ID);
                recommendItem.rating =recommendObject.optInt(KEY_RATING);
                recommendItem.description =recommendObject.optString(KEY_DESCRIPTION);
                recommendItem.comicAuthor =recommendObject.optString(KEY_COMIC_AUTHOR);
                recommendItem.comicScore =recommendObject.optInt(KEY_COMIC_SCORE);
                recommendItem.comicCover =recommendObject.optString(KEY_COMIC_COVER);
                recommendItem.authorizedResourceCount =recommendObject.optInt(KEY_AUTHORIZED_RESOURCE_COUNT);
                recommendItem.nextUpdateDate =recommendObject.optString(KEY_NEXT_UPDATE_DATE);
                recommendItem.sourceCover =recommendObject.optString(KEY_SOURCE_COVER);
                recommendItem.lastUpdateDate =recommendObject.optString(KEY_LAST_UPDATE_DATE);
                recommendItem.comicScoreVote =recommendObject.optInt(KEY_COMIC_SCORE_VOTE);
                recommendItem.comicName =recommendObject.optString(KEY_COMIC_NAME);
                recommendItem.unauthorizedResourceCount =recommendObject.optInt(KEY_UNAUTHORIZED_RESOURCE_COUNT);

                recommendList.add(recommendItem);
            }
        }

        // Reached even when every element was skipped; the listener then receives an empty list,
        // not an error.
        listener.onParseSuccess(recommendList);

    }

}
