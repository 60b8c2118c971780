/*
 * Static helpers on the app's shared SQLite database. One reads the current user's favorites
 * joined with comic metadata; the others allocate a new "m<n>" comic id from the meta_comic row of
 * sqlite_sequence. Every method is static synchronized, so all of them lock on the class object
 * and never run at the same time as each other.
 */
package net.nornevo.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.utils.AccountUtils;

public class ComicQueries {

    /**
     * Always hands DatabaseHelper the application instance as its context.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        return DatabaseHelper.getDatabase(ComicKongApp.getInstance());
    }

    public synchronized static List<OnlineComic> getFavoriteComics(
            Context context) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(context);
        StringBuilder sb = new StringBuilder();
        // Joins favorite rows that have storeFlag 1 and belong to the current user id with
        // meta_comic on comicID. It groups to one row per comic and sorts by newest timestamp
        // first. The columns are selected in the order read by index below.
        sb.append("select").append(" f.").append("comicID")
                .append(",m.").append("comicName").append(",m.")
                .append("ComicCover").append(",m.")
                .append("comicAuthor").append(" from ")
                .append("favorite").append(" f,")
                .append("meta_comic").append(" m")
                .append(" where").append(" f.").append("storeFlag")
                .append(" = 1").append(" and").append(" f.")
                .append("comicID").append(" = m.")
                .append("comicID").append(" and").append(" f.")
                .append("people_id").append(" = ")
                .append(AccountUtils.getUserIdString()).append(" group by f.")
                .append("comicID").append(" order by f.")
                .append("timestamp").append(" desc");

        try {
            cursor = db.rawQuery(sb.toString(), null);
            List<OnlineComic> compactComics = new ArrayList<OnlineComic>();
            while (cursor.moveToNext()) {
                OnlineComic compactComic = new OnlineComic();
                // Indexes 0 to 3 follow the select order; the cover column is stored in coverPath.
                compactComic.comicId = cursor.getString(0);
                compactComic.name = cursor.getString(1);
                compactComic.coverPath = cursor.getString(2);
                compactComic.author = cursor.getString(3);
                compactComics.add(compactComic);
            }
            return compactComics;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the query or the reading loop throws, so callers get null rather than
        // an empty list; the cursor is closed in both cases.
        return null;
    }

    public static synchronized String nextMetaComicId(Context context) {
        SQLiteDatabase db = getDatabase(context);

        return allocateComicId(db);
    }

    // Picks the next free "m<n>" id above the meta_comic sequence and stores it back.
    public static synchronized String allocateComicId(SQLiteDatabase db) {
        // If meta_comic has no sequence row, one is inserted with seq 0, so the update at the end
        // has a row to change.
        int maxId = 0;
        String comicId = "";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select seq from sqlite_sequence where name = 'meta_comic'", null);
            if (cursor.moveToNext()) {
                maxId = cursor.getInt(cursor.getColumnIndex("seq"));
            } else {
                db.execSQL("insert into sqlite_sequence (name, seq) values ('meta_comic',0)");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Probes upward until an id is absent from meta_comic. For example, with seq 5 and an
        // existing m6, it returns m7 and stores 7. If a probe throws, the last id tried is
        // returned and the sequence is left unchanged.
        while (true) {
            ++maxId;
            try {
                comicId = "m" + Integer.toString(maxId);
                cursor = db.rawQuery("select * from meta_comic where comicID = ?",
                        new String[] { comicId });
                boolean exist = cursor.getCount() > 0;
                cursor.close();
                if (!exist) {
                    break;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
                return comicId;
            }
        }

        try {
            // Stores the chosen number so that the next call starts probing above it.
            db.execSQL("update sqlite_sequence set seq = ? where name = 'meta_comic'",
                    new Object[] { maxId });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comicId;
    }

}
