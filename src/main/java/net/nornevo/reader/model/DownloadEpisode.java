/*
 * Extends Episode with the progress and pause state of a download task. The copy constructor
 * builds a task from an Episode plus a creation time. The two nested enums map statuses to the
 * ints 1 to 5 and 1 to 2 and back. toContentValues flattens the task into column and value pairs
 * and stores each enum as its int.
 */
package net.nornevo.reader.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * 下载的部分模型类
 */
public class DownloadEpisode extends Episode implements Serializable {

    /** serial version uid */
    private static final long serialVersionUID = 1L;

    /** 已经下载了多少张图 */
    public int currLength;

    /** 暂停标识：1 未暂停，2 暂停 */
    public DownloadInterrupt interrupt;

    /** 位置字段 */
    public int position2;

    /** 如果是新任务的时间戳 */
    public String taskCreateTime;

    /** 下载失败的图片数 */
    public int faultNum;

    /**
     * 构造函数
     */
    public DownloadEpisode() {
    }

    /**
     * 构造函数
     * 
     * @param episode 数据对象
     * @param taskCreateTime 创建任务的时间
     */
    public DownloadEpisode(Episode episode, String taskCreateTime) {
        // Copies the Episode fields one by one, but extra, siteName and position are not copied.
        // currLength, position2 and faultNum stay 0, and interrupt stays null.
        episodeName = episode.episodeName;
        sid = episode.sid;
        url = episode.url;
        episodeId = episode.episodeId;
        pageCount = episode.pageCount;
        endFlag = episode.endFlag;
        resId = episode.resId;
        cartoonId = episode.cartoonId;
        downloadStatus = episode.downloadStatus;
        localPath = episode.localPath;
        currentPage = episode.currentPage;
        localUrl = episode.localUrl;
        this.taskCreateTime = taskCreateTime;
    }

    /**
     * 下载状态类型
     */
    public static enum DownloadStatus {
        /**
         * Each status carries a fixed int used for storage; fromValue and toContentValues both
         * depend on these numbers.
         */
        DOWNING(1),
        STOP(2),
        WAIT(3),
        DONE(4),
        REFRESH(5);

        private int value = -1;

        DownloadStatus(int value) {
            this.value = value;
        }

        /**
         * 
         * @return Status 类型的 int 值
         */
        public int getValue() {
            return value;
        }

        /**
         * 
         * @param value int类型数值
         * @return Status 类型
         */
        public static DownloadStatus fromValue(int value) {
            // Unknown numbers such as 0 or 6 fall to default and return null, so callers must
            // check the result.
            DownloadStatus status = null;

            switch (value) {
                case 1:
                    status = DOWNING;
                    break;
                case 2:
                    status = STOP;
                    break;
                case 3:
                    status = WAIT;
                    break;
                case 4:
                    status = DONE;
                    break;
                case 5:
                    status = REFRESH;
                    break;
                default:
                    break;
            }

            return status;
        }

        @Override
        public String toString() {
            // Prints the stored number, so STOP prints "2" rather than its name.
            return String.valueOf(value);
        }

    }

    /**
     * 漫画的暂停下载标志
     */
    public static enum DownloadInterrupt {
        UN_INTERRUPT(1),
        INTERRUPT(2);

        private int value = -1;

        DownloadInterrupt(int value) {
            this.value = value;
        }

        /**
         * 
         * @return value 具体值
         */
        public int getValue() {
            return value;
        }

        /**
         * Maps 1 and 2 back to their constants; any other value returns null.
         */
        public static DownloadInterrupt fromValue(int value) {
            DownloadInterrupt inter = null;

            switch (value) {
                case 1:
                    inter = UN_INTERRUPT;
                    break;
                case 2:
                    inter = INTERRUPT;
                    break;
                default:
                    break;
            }

            return inter;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * 获取数据保存的contentvalues
     * 
     * @return ContentValues 数据对象
     */
    public ContentValues toContentValues() {
        // downloadStatus and interrupt must both be non-null, since getValue is called on each.
        // Neither constructor sets interrupt, so it has to be assigned first. position2, faultNum,
        // localPath and localUrl are not written.
        ContentValues values = new ContentValues();
        values.put("cartoonId", cartoonId);// cartoonid
        values.put("sectionName", episodeName);// 部分的名字
        values.put("sectionTotalLength", pageCount);// 部分图片的总个数
        values.put("sectionCurrLength", currLength);// 部分图片的已下载的个数
        values.put("downStatus", downloadStatus.getValue());// 部分的下载状态
        values.put("sectionId", episodeId);// 部分的ID
        values.put("interrupt", interrupt.getValue());// 部分是否暂停的标志
        values.put("resId", resId);// 部分的来源ID
        values.put("taskCreateTime", taskCreateTime);
        return values;
    }
}
