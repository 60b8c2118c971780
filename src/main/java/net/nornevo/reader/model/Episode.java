/*
 * Describes one episode of a comic, built from server JSON by fromJson or filled field by field.
 * getSourceType classifies the episode from episodeId and the file system. A non-positive id means
 * an upload; otherwise localPath decides between downloaded and online.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * 漫画部分模型类
 */
public class Episode implements Serializable {

    private static final long serialVersionUID = 5433047038117454381L;

    /**
     * 部分的名字
     */
    public String episodeName = "";

    /**
     * sid
     */
    public int sid;

    /**
     * 部分的下载地址
     */
    public String url;

    /**
     * 部分的唯一id
     */
    public int episodeId = -1;

    /**
     * 部分的总页数
     */
    public int pageCount;

    /**
     * 部分的是否是最后一部分
     */
    public int endFlag;

    /**
     * 部分的来源ID
     */
    public int resId;

    /**
     * 部分所属的漫画的ID
     */
    public String cartoonId;

    /**
     * 下载的状态
     */
    public DownloadEpisode.DownloadStatus downloadStatus;

    /**
     * 下载保存的路径
     */
    public String localPath;

    /**
     * 部分 扩展字段
     */
    public String extra;

    /**
     * 提供图片的站点名
     */
    public String siteName;

    /**
     * 位置字段
     */
    public int position;

    /**
     * 最近一次阅读的页码
     */
    public int currentPage = 0;

    /**
     * 本地path <br>
     * 本地zip文件的解压缩后的缓存路径
     */
    public String localUrl;

    /**
     * 根据json对象建立数据对象。
     * 
     * @param json json对象
     * @return Episode数据对象
     */
    public static Episode fromJson(JSONObject json) {
        // Reads only the name, sid, url, id, page count and end flag; other fields keep their
        // defaults. Missing keys give "" for strings and 0 for ints.
        Episode episode = new Episode();
        episode.episodeName = json.optString("episode_name");
        episode.sid = json.optInt("sid");
        episode.url = json.optString("episode_url");
        episode.episodeId = json.optInt("episode_id");
        episode.pageCount = json.optInt("pagecount");
        episode.endFlag = json.optInt("end");
        String position = json.optString("position");
        if (position == null || "".equalsIgnoreCase(position)) {
            episode.position = 0;
        }
        return episode;
    }

    /**
     * 获取数据来源。同时会检测文件是否真的存在。
     * 
     * @return 数据来源
     */
    public SourceType getSourceType() {
        SourceType sourceType = null;
        // An id of 0 or less means UPLOAD whatever localPath holds. This covers the field's
        // default of -1 and the 0 that fromJson gives for a missing episode_id.
        if (this.episodeId <= 0) {
            sourceType = SourceType.UPLOAD;
        } else {
            if (!TextUtils.isEmpty(localPath)) {
                File zipFile = new File(localPath);
                if (zipFile.exists()) {
                    // A directory counts as downloaded only if listing it gives at least one
                    // entry. An empty folder, or a listFiles result of null, falls back to ONLINE.
                    if (zipFile.isDirectory()) {
                        File[] images = zipFile.listFiles();
                        if (images != null && images.length > 0) {
                            sourceType = SourceType.DOWN;
                        } else {
                            sourceType = SourceType.ONLINE;
                        }
                    } else {
                        // For a plain file the only check is whether the path text contains ".zip"
                        // anywhere, so "a.zip.tmp" also counts as DOWN.
                        if (localPath.contains(".zip")) {
                            sourceType = SourceType.DOWN;
                        } else {
                            sourceType = SourceType.ONLINE;
                        }
                    }
                } else {
                    sourceType = SourceType.ONLINE;
                }
            } else {
                sourceType = SourceType.ONLINE;
            }
        }
        return sourceType;
    }
}
