/*
 * Wraps either a HistoryComic or a HistoryAnimation so one list can show and sort both. The
 * constructor records which kind it holds in type. Each getter branches on type, reading the
 * comic's fields directly or asking the animation or AppUtils for the matching value.
 */
package net.nornevo.reader.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import net.nornevo.reader.R;
import net.nornevo.reader.model.Comparable.TimeStampComp;
import net.nornevo.reader.model.animation.HistoryAnimation;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.AppUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class HistoryItem implements Serializable, TimeStampComp {

    private HistoryAnimation animation;

    private HistoryComic comic;

    /**
     * 1 means comic is set and 2 means animation is set; the other reference stays null.
     */
    private int type;

    /**
     * @param obj a HistoryAnimation object or a HistoryComic object.
     */
    public HistoryItem(TimeStampComp obj) {
        // Anything that is not a HistoryComic is cast to HistoryAnimation, so other TimeStampComp
        // types throw ClassCastException. A null argument also takes this branch and gives type 2
        // with a null animation.
        if (obj instanceof HistoryComic) {
            comic = (HistoryComic) obj;
            type = 1;
        } else {
            animation = (HistoryAnimation) obj;
            type = 2;
        }
    }

    public TimeStampComp getObject() {
        return type == 1 ? comic : animation;
    }

    public int getType() {
        return type;
    }

    /**
     * Changing type does not swap the stored object, so setting 1 on an animation item makes the
     * getters read a null comic.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getCoverUrl() {
        return type == 1 ? comic.coverPath : AppUtils.getCoverUrlFromJson(animation.images);
    }

    public String getAuthor() {
        return type == 1 ? comic.author : AppUtils.parseStaffNames(animation.staff);
    }

    public String getSiteName() {
        // Animation entries have no site, so type 2 returns null.
        return type == 1 ? comic.siteName : null;
    }

    public String getTimestamp() {
        return type == 1 ? comic.timestamp : animation.getTimestamp();
    }

    public String getName() {
        return type == 1 ? comic.name : animation.getTitle();
    }

    public int getIconRes(Context ctx) {
        return type == 1 ? NightModeUtils.getThemeResourceId(ctx.getTheme(), R.attr.icon_comic) : NightModeUtils.getThemeResourceId(ctx
                .getTheme(), R.attr.icon_animation);
    }

    /**
     * Reads the timestamp of whichever object is held and parses it like Comic.getDateTime; empty
     * text returns null before any parsing.
     */
    @Override
    public DateTime getDateTime() {
        String timestamp = type == 1 ? comic.timestamp : animation.getTimestamp();

        DateTime time = null;
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        } else {
            try {
                time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    @Override
    public int compareTo(TimeStampComp another) {
        return compareTimestamp(another);
    }

    /**
     * Same ordering as Comic: newer first, undated after dated, and -1 for a null argument.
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
