/*
 * Adds local reading and download state to Comic so that comics already on the device can be
 * shown.
 */
package net.nornevo.reader.model;

import net.nornevo.reader.utils.AppUtils;

/**
 * 本地漫画对象类。 <br/>
 * 用于显示本地已有的漫画。
 */
public class MyComic extends Comic {

    private static final long serialVersionUID = 3906068909137992779L;

    /**
     * 上次阅读到第几页
     */
    public int lastPage = 0;

    /**
     * 保存地址
     */
    public String folderPath = "";

    /**
     * 远程地址
     */
    public String remoteUrl = "";

    /**
     * 下载的状态，使用DownloadEpisode的静态类中的设定
     */
    public DownloadEpisode.DownloadStatus downloadStatus;

    /**
     * 下载进度
     */
    public float downloadProgress;

    /**
     * 上次阅读的时间
     */
    public String historyTimestamp;

    @Override
    public String toString() {
        // Drops a four-character archive suffix, so "Tales.cbz" displays as "Tales". The match is
        // case-sensitive, so ".ZIP" stays. Otherwise name is returned as is.
        if (!AppUtils.isNullOrNotAvailable(name)) {
            if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".cbr") || name.endsWith(".cbz")) {
                return name.substring(0, name.length() - 4);
            }
        }
        return name;
    }

}
