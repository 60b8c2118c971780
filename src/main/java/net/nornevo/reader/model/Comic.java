/*
 * Holds an online comic's metadata and orders comics by their timestamp string. getDateTime parses
 * that string with the pattern yyyy-MM-dd HH:mm:ss and returns null when the string is empty or
 * unparseable. compareTo and compareTimestamp work from that result for any TimeStampComp, so a
 * sort puts newer comics first and undated ones last.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

import java.io.Serializable;

import net.nornevo.reader.model.Comparable.TimeStampComp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * 远程在线漫画对象类。
 */
public class Comic implements Serializable, TimeStampComp {

    private static final long serialVersionUID = 475779554020212948L;

    /**
     * 漫画的id
     */
    public String comicId;

    /**
     * 漫画的名字
     */
    public String name;

    /**
     * 漫画的作者
     */
    public String author = "";

    /**
     * 漫画描述
     */
    public String description = "";

    /**
     * 封面
     */
    public String coverPath = "";

    /**
     * 数据来源
     */
    public String source;

    /**
     * Defaults to ONLINE unless it is assigned after construction.
     */
    public SourceType sourceType = SourceType.ONLINE;

    /**
     * Kept as text in yyyy-MM-dd HH:mm:ss form. getDateTime parses it again on every call and does
     * not cache a DateTime.
     */
    public String timestamp;

    @Override
    public int compareTo(TimeStampComp another) {
        return compareTimestamp(another);
    }

    /**
     * A null argument gives -1, and a missing or unparseable own timestamp gives 1 against a
     * dated item (0 against another undated one), so in an ascending sort this undated item
     * goes after a dated one.
     */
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
                // Later times win: 10:00 against 09:00 on the same day makes isAfter true and
                // gives -1, so an ascending sort puts the later one first.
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

    @Override
    public DateTime getDateTime() {
        DateTime time = null;
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                // A new formatter is built on every call. Text lacking the date part, such as
                // "12:00", fails to parse, and time is left null after the stack trace prints.
                time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    @Override
    public String toString() {
        return "Comic [id=" + comicId + ", name=" + name + ", author=" + author + ", description=" + description + ", coverPath="
                + coverPath + ", source=" + source + ", sourceType=" + sourceType + ", timestamp=" + timestamp + "]";
    }

}
