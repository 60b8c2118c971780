/*
 * Represents a favorited comic as exchanged with a sync server. fromJson reads server JSON and
 * picks an update time from client_dt_updated, then dt_updated, then TimeUtils.getServerTime(). It
 * also saves the nested comic's metadata through MetaComicDao as a side effect. toJson builds the
 * upload body from the comic id and two times expressed in seconds.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.utils.TimeUtils;
import net.nornevo.reader.utils.Logger2;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class FavoriteComicSyn extends Comic {

    private static final long serialVersionUID = -207147307052796161L;

    public DateTime clientDtCreated;

    public DateTime clientDtUpdated;

    public DateTime dtUpdated;

    public int isDeleted;

    public int resourceId;

    public int serverId;

    public int pendingFlag;

    public int peopleId;

    public static FavoriteComicSyn fromJson(JSONObject json) {
        FavoriteComicSyn comic = new FavoriteComicSyn();
        String timeString1 = json.optString("dt_updated");
        String timeString2 = json.optString("client_dt_updated");
        // The text "null", in any case, is treated like a missing value, since optString may
        // return it for a JSON null.
        if (TextUtils.isEmpty(timeString2) || "null".equalsIgnoreCase(timeString2)) {
            if (TextUtils.isEmpty(timeString1) || "null".equalsIgnoreCase(timeString1)) {
                comic.clientDtUpdated = TimeUtils.getServerTime();
                Logger2.info("timestamp", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!server_time!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            } else {
                // new DateTime(String) expects ISO 8601 text. Anything else throws here without
                // being caught, so fromJson fails for the whole record.
                comic.clientDtUpdated = new DateTime(timeString1);
                Logger2.info("timestamp", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!dt_updated!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        } else {
            comic.clientDtUpdated = new DateTime(timeString2);
        }
        String timeString3 = json.optString("client_dt_created");
        if (!TextUtils.isEmpty(timeString3) && !"null".equalsIgnoreCase(timeString3)) {
            comic.clientDtCreated = new DateTime(timeString3);
        }
        // dtUpdated comes only from dt_updated, even when that value also supplied clientDtUpdated
        // above.
        if (!TextUtils.isEmpty(timeString1) && !"null".equalsIgnoreCase(timeString1)) {
            comic.dtUpdated = new DateTime(timeString1);
        }
        comic.isDeleted = json.optInt("is_deleted");
        comic.serverId = json.optInt("id");
        // The metadata fields are copied and a separate Comic is saved only when a nested comic
        // object exists; without one, comicId stays null.
        JSONObject temp = json.optJSONObject("comic");
        if (temp != null) {
            Comic cc = new Comic();
            cc.comicId = temp.optString("comic_id");
            comic.comicId = cc.comicId;
            cc.description = temp.optString("description");
            comic.description = cc.description;
            cc.author = temp.optString("comic_author");
            comic.author = cc.author;
            cc.coverPath = temp.optString("comic_cover");
            comic.coverPath = cc.coverPath;
            cc.name = temp.optString("comic_name");
            comic.name = cc.name;
            MetaComicDao.saveComic(ComicKongApp.getInstance(), cc);
        }
        return comic;
    }

    public static JSONObject toJson(FavoriteComicSyn comic) {
        JSONObject json = new JSONObject();
        try {
            json.put("comic_id", comic.comicId);// 漫画ID
            // Sends getMillis() divided by 1000 as a double, so 1500 becomes 1.5. A null time is sent as
            // JSON null.
            json.put("client_dt_created", comic.clientDtCreated == null ? JSONObject.NULL : Double.valueOf((double) comic.clientDtCreated
                    .getMillis() / 1000.0d));// 客户端收藏该漫画的时间
            // Reads the inherited timestamp string rather than clientDtUpdated, and fromJson never
            // sets timestamp, so a parsed record sent back unchanged yields null here. A timestamp
            // that does not match the pattern throws; the catch prints it, and the json returns
            // without this key.
            json.put("client_dt_updated", comic.timestamp == null ? JSONObject.NULL : Double.valueOf((double) DateTime.parse(comic.timestamp,
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis() / 1000.0d));// 客户端更新时间
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
