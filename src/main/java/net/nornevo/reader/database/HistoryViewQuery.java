/*
 * Defines a SQLite view over reading history that keeps only rows linked to known comic metadata,
 * and loads from it one entry per comic for a time window. createHistoryView must have run on the
 * database before loadHistoryItems queries it through ComicQueries.getDatabase. Rows are filtered
 * to the account from AccountUtils.getUserIdString() and appended to a list owned by the caller,
 * which is never cleared here. Exceptions are printed and swallowed, so a failed load looks like a
 * short or empty one.
 */
package net.nornevo.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.HistoryItem;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.AccountUtils;

import org.joda.time.DateTime;

public class HistoryViewQuery {

    /**
     * Putting storeFlag = 1 in the join condition and then requiring m.comicID to be non-null
     * means only history rows with storeFlag 1 whose bookID matches a comic survive; the site
     * joins may still leave site_name null.
     */
    private static final String CREATE_VIEW_HISTORY_SQL =
            "CREATE VIEW view_history AS SELECT h.episodeName,h.source,h.sourceType,h.timestamp,"
                    + "h.resID,m.comicID,m.comicName,m.comicAuthor,m.ComicCover,s.site_name,h.people_id"
                    + " FROM history_book h"
                    + " left join meta_comic m on h.bookID = m.comicID and h.storeFlag = 1"
                    + " left join res_book b on b.resID = h.resId"
                    + " left join res_site s on b.siteID = s.siteID"
                    + " where m.comicID is not null";
    private static final String DROP_VIEW_HISTORY_SQL =
            "drop view if exists view_history";

    /**
     * Drop and then create, so a changed definition replaces an existing view instead of failing
     * on it.
     */
    public static void createHistoryView(SQLiteDatabase db) {
        db.execSQL(DROP_VIEW_HISTORY_SQL);
        db.execSQL(CREATE_VIEW_HISTORY_SQL);
    }

    private static final String TABLE_VIEW_HISTORY = "view_history";

    /**
     * Note the parameter order, end before start; the window includes start and excludes end.
     */
    public synchronized static void loadHistoryItems(Context context,
                                                     DateTime end,
                                                     DateTime start,
                                                     List<HistoryItem> historyItemList) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            // The bounds are bound as zero-padded yyyy-MM-dd HH:mm:ss text and compared as
            // strings, which sorts in time order only while stored timestamps use the same layout,
            // e.g. an hour of 09 sorts before 10. With a single max() aggregate, SQLite takes the
            // other bare columns from the row holding the max, so each comic's row carries its
            // latest episode name and source; comics come out newest first.
            String selection = "select episodeName, source, sourceType, resID, comicID, comicName,"
                    + " ComicCover, comicAuthor, site_name, max(timestamp) as timestamp from "
                    + TABLE_VIEW_HISTORY
                    + " where people_id = ? and timestamp >= ? and timestamp < ?"
                    + " group by comicID order by timestamp desc";
            cursor = db.rawQuery(selection,
                    new String[] {
                            AccountUtils.getUserIdString(),
                            start.toString("yyyy-MM-dd HH:mm:ss"),
                            end.toString("yyyy-MM-dd HH:mm:ss")
                    });
            if (cursor != null && cursor.getCount() > 0) {
                // parseDateTime accepts only this exact pattern and rejects a null or differently
                // shaped timestamp.
                org.joda.time.format.DateTimeFormatter inFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                while (cursor.moveToNext()) {
                    HistoryComic historyComic = new HistoryComic();
                    historyComic.episodeName = cursor.getString(cursor.getColumnIndex("episodeName"));
                    historyComic.source = cursor.getString(cursor.getColumnIndex("source"));
                    historyComic.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex("sourceType")));
                    String timeStamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                    historyComic.comicId = cursor.getString(cursor.getColumnIndex("comicID"));
                    historyComic.name = cursor.getString(cursor.getColumnIndex("comicName"));
                    historyComic.author = cursor.getString(cursor.getColumnIndex("comicAuthor"));
                    historyComic.coverPath = cursor.getString(cursor.getColumnIndex("ComicCover"));
                    historyComic.siteName = cursor.getString(cursor.getColumnIndex("site_name"));
                    // The column value is already in server time, so it is only passed through
                    // inFormatter. An exception anywhere in the loop ends it, and items already
                    // appended stay in the list.
                    historyComic.timestamp = inFormatter.parseDateTime(timeStamp)
                            .toString("yyyy-MM-dd HH:mm:ss");
                    historyItemList.add(new HistoryItem(historyComic));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


}
