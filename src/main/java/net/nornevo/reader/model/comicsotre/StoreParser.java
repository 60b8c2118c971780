/*
 * Turns store JSON into lists of OnlineComic for two store sections, recent updates and this
 * week's ranking. Both methods follow the same path: reject null or unavailable input, parse the
 * text, take the "books" array under "index", read the named list from that array's first element,
 * map each entry with OnlineComic.fromJson, drop entries rated 18 or above, and pass the rest to
 * the listener. Results and errors go only through the listener callback; each exit path calls it
 * once and returns.
 */
package net.nornevo.reader.model.comicsotre;

import java.util.ArrayList;

import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreParser {
    /**
     * Callback for both parse methods; error messages are short user-facing Chinese strings
     * meaning empty data, bad format or no data.
     */
    public interface StoreDataParserListener {
        void onError(String msg);

        void onSuccess(ArrayList<OnlineComic> data);
    }

    /**
     * Reads the list stored under the key for recent updates.
     */
    public static void parseRecentUpdate(String json, StoreDataParserListener listener) {
        if (AppUtils.isNullOrNotAvailable(json)) {
            listener.onError("数据为空");
            return;
        }

        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError("数据格式有误");
            return;
        }

        // optJSONObject is called twice so a missing "index" object yields null books instead of a
        // NullPointerException.
        JSONArray books = obj.optJSONObject("index") == null ? null : obj.optJSONObject("index").optJSONArray("books");
        if (books == null || books.length() == 0) {
            listener.onError("没有数据");
            return;
        }
        // Only the first element of "books" is read; any further elements are ignored.
        JSONArray bookEntries = books.optJSONObject(0).optJSONArray("最近更新");

        if (bookEntries == null || bookEntries.length() == 0) {
            listener.onError("没有数据");
            return;
        }

        ArrayList<OnlineComic> comicList = new ArrayList<>();

        for (int i = 0; i < bookEntries.length(); i++) {
            // An entry with rating 17 is kept and one with 18 is dropped, so if every entry is
            // rated 18 or more, onSuccess still runs with an empty list.
            OnlineComic entry = OnlineComic.fromJson(bookEntries.optJSONObject(i));

            // filter out adult only comic
            if (entry.rating < 18)
                comicList.add(entry);
        }

        listener.onSuccess(comicList);
    }

    /**
     * Same steps as parseRecentUpdate, but reads the list stored under the key for this week's
     * ranking.
     */
    public static void parseWeeklyRanking(String json, StoreDataParserListener listener) {
        if (AppUtils.isNullOrNotAvailable(json)) {
            listener.onError("数据为空");
            return;
        }

        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError("数据格式有误");
            return;
        }

        JSONArray books = obj.optJSONObject("index") == null ? null : obj.optJSONObject("index").optJSONArray("books");
        if (books == null || books.length() == 0) {
            listener.onError("没有数据");
            return;
        }
        JSONArray bookEntries = books.optJSONObject(0).optJSONArray("本周排行");

        if (bookEntries == null || bookEntries.length() == 0) {
            listener.onError("没有数据");
            return;
        }

        ArrayList<OnlineComic> comicList = new ArrayList<>();

        for (int i = 0; i < bookEntries.length(); i++) {
            OnlineComic entry = OnlineComic.fromJson(bookEntries.optJSONObject(i));

            // filter out adult only comic
            if (entry.rating < 18)
                comicList.add(entry);
        }

        listener.onSuccess(comicList);
    }
}
