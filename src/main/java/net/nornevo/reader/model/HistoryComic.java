/*
 * Represents one reading-history entry for a comic as synced with a server. fromJson turns server
 * JSON into an entry and fills timestamp from the chosen update time. On the way it stores side
 * data: the comic's metadata through MetaComicDao and, when a site id is present, its resource and
 * site through ResBookTable and SiteTable. toJson builds the upload body and sends JSON null for
 * unset ids and page numbers, where pageIndex -1 means no page. Entries sort by timestamp, newest
 * first.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.database.ResBookTable;
import net.nornevo.reader.database.SiteTable;
import net.nornevo.reader.model.Comparable.TimeStampComp;
import net.nornevo.reader.utils.TimeUtils;
import net.nornevo.reader.utils.Logger2;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class HistoryComic extends Comic implements TimeStampComp {

    private static final long serialVersionUID = 4044705576843336619L;

    /**
     * 当前部分的名字
     */
    public String episodeName;

    /**
     * 当前部分的来源网站名字
     */
    public String siteName;

    /**
     * 历史记录中的部分的ID
     */
    public int episodeId;

    /**
     * sid
     */
    public int sid;

    /**
     * 历史记录中的阅读的页数
     */
    public int pageIndex = -1;

    /**
     * 历史记录中的来源的ID
     */
    public int resId;

    /**
     * 是否是删除的状态
     */
    public int isDeleted;

    /**
     * 是否是脏数据
     */
    public int isDirty;

    /**
     * 服务器更新时间
     */
    public DateTime dtUpdated;

    /**
     * 客户端创建时间
     */
    public DateTime clientDtCreated;

    /**
     * 客户端更新时间
     */
    public DateTime clientDtUpdated;

    /**
     * 人的ID
     */
    public int peopleId;

    /**
     * 服务器的ID
     */
    public int serverId;

    /**
     * Delegates to the override below, which orders entries by the timestamp string through
     * getDateTime.
     */
    @Override
    public int compareTo(TimeStampComp another) {
        return compareTimestamp(another);
    }

    public static HistoryComic fromJson(JSONObject json) {
        HistoryComic comic = new HistoryComic();
        String timeString2 = json.optString("client_dt_updated");
        String timeString1 = json.optString("dt_updated");
        // Picks the update time in this order: client_dt_updated, then dt_updated, then
        // TimeUtils.getServerTime(). Empty text or "null" counts as missing, and each branch sets
        // clientDtUpdated and timestamp from the same source.
        if (TextUtils.isEmpty(timeString2) || "null".equalsIgnoreCase(timeString2)) {
            if (TextUtils.isEmpty(timeString1) || "null".equalsIgnoreCase(timeString1)) {
                comic.clientDtUpdated = TimeUtils.getServerTime();
                comic.timestamp = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");
                Logger2.info("timestamp", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!server_time!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            } else {
                comic.clientDtUpdated = new DateTime(timeString1);
                // Renders the parsed time as yyyy-MM-dd HH:mm:ss in the DateTime's own zone, which
                // is the form getDateTime parses back; milliseconds are dropped.
                comic.timestamp = new DateTime(timeString1).toString("yyyy-MM-dd HH:mm:ss");
                Logger2.info("timestamp", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!dt_updated!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        } else {
            comic.clientDtUpdated = new DateTime(timeString2);
            comic.timestamp = new DateTime(timeString2).toString("yyyy-MM-dd HH:mm:ss");
        }
        String timeString3 = json.optString("client_dt_created");
        // clientDtCreated stays null when the key is absent, and toJson then sends JSON null for
        // it.
        if (!TextUtils.isEmpty(timeString3) && !"null".equalsIgnoreCase(timeString3)) {
            comic.clientDtCreated = new DateTime(timeString3);
        }
        if (!TextUtils.isEmpty(timeString1) && !"null".equalsIgnoreCase(timeString1)) {
            comic.dtUpdated = new DateTime(timeString1);
        }
        // Missing keys give 0 for both isDeleted and serverId.
        comic.isDeleted = json.optInt("is_deleted");
        comic.serverId = json.optInt("id");
        JSONObject temp = json.optJSONObject("comic");
        if (temp != null) {
            Comic cc = new Comic();
            cc.comicId = temp.optString("comic_id");
            comic.comicId = cc.comicId;
            cc.description = temp.optString("description");
            comic.description = cc.description;
            cc.author = temp.optString("comic_author");
            comic.author = cc.author;

            // resId and siteName are taken from whatever parts are present. Resource and site rows
            // are written only when a site object with a positive site_id exists.
            JSONObject temp2 = temp.optJSONObject("resource");
            if (temp2 != null) {
                comic.resId = temp2.optInt("resource_id");
                JSONObject temp3 = temp2.optJSONObject("site");
                if (temp3 != null) {
                    comic.siteName = temp3.optString("site_name");
                    int site_id = temp3.optInt("site_id");
                    if (site_id > 0) {
                        Resource resource = new Resource();
                        resource.siteId = site_id;
                        resource.comicId = comic.comicId;
                        resource.resourceId = comic.resId;
                        // site_url is read from the resource object, one level above site.
                        resource.siteUrl = temp2.optString("site_url");
                        resource.siteName = comic.siteName;
                        // saveResources and saveSites both take a list, so the single resource is
                        // wrapped in one.
                        List<Resource> list = new ArrayList<Resource>();
                        list.add(resource);
                        ResBookTable.saveResources(ComicKongApp.getInstance(), list);
                        SiteTable.saveSites(ComicKongApp.getInstance(), list);
                    }
                }
            }
            cc.coverPath = temp.optString("comic_cover");
            comic.coverPath = cc.coverPath;
            JSONObject temp4 = temp.optJSONObject("episode");
            if (temp4 != null) {
                int id = temp4.optInt("episode_id");
                // An episode object with no keys or a non-positive episode_id leaves episodeId at
                // 0, episodeName null and sid at 0.
                if (temp4.length() > 0 && id > 0) {
                    comic.episodeId = id;
                    comic.episodeName = temp4.optString("episode_name");
                    comic.sid = temp4.optInt("sid");
                    comic.pageIndex = temp4.optInt("page_number");
                } else {
                    // pageIndex -1 marks that no page is recorded, and toJson sends it as null.
                    comic.pageIndex = -1;
                }
            }
            cc.name = temp.optString("comic_name");
            comic.name = cc.name;
            // Saved as a plain Comic, so only id, name, author, description and cover reach
            // MetaComicDao.
            MetaComicDao.saveComic(ComicKongApp.getInstance(), cc);
        }
        return comic;
    }

    public static JSONObject toJson(HistoryComic comic) {
        JSONObject json = new JSONObject();
        try {
            json.put("comic_id", comic.comicId);// 漫画ID
            // Each optional field is sent only when positive, except pageIndex, which allows 0;
            // otherwise JSON null is sent. So resId 0 goes out as null while pageIndex 0 goes out
            // as 0.
            if (comic.resId > 0) {
                json.put("resource_id", comic.resId);// 漫画的来源ID，当前阅读的部分属于来源
            } else {
                json.put("resource_id", JSONObject.NULL);// 漫画的来源ID，当前阅读的部分属于来源
            }
            if (comic.pageIndex > -1) {
                json.put("page_number", comic.pageIndex);// 阅读页号
            } else {
                json.put("page_number", JSONObject.NULL);// 阅读页号
            }
            if (comic.sid > 0) {
                json.put("sid", comic.sid);
            } else {
                json.put("sid", JSONObject.NULL);
            }
            if (comic.episodeId > 0) {
                json.put("episode_id", comic.episodeId);// 部分的ID
            } else {
                json.put("episode_id", JSONObject.NULL);// 部分的ID
            }
            // Sends getMillis() divided by 1000 as a double, so 1500 becomes 1.5. A null time is sent as
            // JSON null.
            json.put("client_dt_created", comic.clientDtCreated == null ? JSONObject.NULL : Double.valueOf((double) comic.clientDtCreated
                    .getMillis() / 1000.0d));// 客户端创建时间
            // Converts the timestamp string to seconds, not clientDtUpdated. A timestamp that does
            // not match the pattern throws; the catch prints it, and the json returns with the
            // keys above but without this one.
            json.put("client_dt_updated", comic.timestamp == null ? JSONObject.NULL : Double.valueOf((double) DateTime.parse(comic.timestamp,
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).getMillis() / 1000.0d));// 客户端更新时间
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both lines log at error level on every call, including the full upload body.
        Logger2.error("+upload", "++++++++++++++" + json);
        Logger2.error("+timestamp", "++++++++++++++" + comic.timestamp);
        return json;
    }

    @Override
    public String toString() {
        return "HistoryComic [episodeName=" + episodeName + ", siteName=" + siteName + ", episodeId=" + episodeId + ", pageIndex="
                + pageIndex + ", resId=" + resId + ", is_deleted=" + isDeleted + ", dt_updated=" + dtUpdated + ", client_dt_created="
                + clientDtCreated + ", client_dt_updated=" + clientDtUpdated + ", people_id=" + peopleId + ", server_id=" + serverId
                + ", is_dirty=" + isDirty + ", sid=" + sid + "]";
    }

    @Override
    public DateTime getDateTime() {
        // Parses the same way as Comic.getDateTime: empty text, or a parse failure after its stack
        // trace prints, yields null.
        DateTime time = null;
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    /**
     * A null argument gives -1. An item with a missing or unparseable timestamp goes after a
     * dated one in an ascending sort, and two undated items compare as equal.
     */
    @Override
    public int compareTimestamp(TimeStampComp another) {
        int result = -1;
        if (another != null) {
            DateTime dt1 = getDateTime();
            DateTime dt2 = another.getDateTime();
            if (dt1 == null) {
                result = dt2 == null ? 0 : 1;
            } else if (dt2 == null) {
                result = -1;
            } else {
                // A later time returns -1, so an ascending sort lists the newest entry first:
                // 10:00 against 09:00 on the same day makes isAfter true and gives -1.
                if (dt1.isEqual(dt2)) {
                    result = 0;
                } else if (dt1.isAfter(dt2)) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
        }
        return result;
    }

}
