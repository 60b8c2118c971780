/*
 * Maps each resource ID to a comic ID, a site ID and the latest episode name, in an SQLite table
 * keyed by resource ID. saveResources upserts a list of resources inside one transaction, and two
 * lookups read single fields back: the site ID by comic ID, and the comic ID by resource ID. All
 * methods are static, and all but createTable and dropTable are synchronized on the class.
 * Failures are logged rather than thrown, and the lookups then fall back to -1 or null.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.utils.AppUtils;

/**
 * 漫画ID与资源ID对照信息表
 */
public class ResBookTable {

    public static final String tableName = "res_book";
    public static final String comicIdColumn = "comicID";
    static final String resIdColumn = "resID";
    static final String siteIdColumn = "siteID";
    public static final String maxEpisodeNameColumn = "max_episode_name";

    /**
     * resID as integer primary key allows at most one row per resource, while comicID is not
     * unique, so several resources may point at one comic.
     */
    private static final String createSql = "create table if not exists " + tableName + "(" +
            resIdColumn + " integer primary key" +
            "," + comicIdColumn + " text not null" +
            "," + siteIdColumn + " integer not null" +
            "," + maxEpisodeNameColumn + " text" +
            ")";
    private static final String dropSql = "drop table if exists " + tableName;

    /**
     * Returns false only for a null list or a null database; every other path returns true,
     * including one where an exception was caught and the batch rolled back.
     */
    public static synchronized Boolean saveResources(Context ctx, List<Resource> resources) {
        if (resources == null) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = ComicQueries.getDatabase(ctx);
            if (db == null) {
                return false;
            }
            db.beginTransaction();
            // Null entries in the list are skipped rather than failing the batch.
            for (Resource res : resources) {
                if (res == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(resIdColumn, res.resourceId);
                values.put(comicIdColumn, res.comicId);
                values.put(siteIdColumn, res.siteId);
                values.put(maxEpisodeNameColumn, res.maxEpisodeName);

                // The update keyed on resource ID overwrites the comic ID, site ID and episode
                // name of an existing row; an insert happens only when no row had that ID.
                int affectRows = db.update(tableName, values, resIdColumn + " = ?",
                        new String[] {"" + res.resourceId});

                if (affectRows <= 0) {
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLiteFullException ex) {
            AppUtils.showShortToastById(R.string.prompt_disk_full);
            ex.printStackTrace();
        } catch (SQLiteDiskIOException ex) {
            AppUtils.showShortToastById(R.string.prompt_disk_io_error);
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Without setTransactionSuccessful having run, endTransaction rolls back every row of
            // the batch; the inTransaction check skips it when beginTransaction never ran, as when
            // getting the database threw.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return true;
    }

    public static synchronized int getSiteId(Context ctx, String comicId) {
        String selection = comicIdColumn + " = ?";
        String[] selectionArgs = new String[] {comicId};
        String[] columns = new String[] {siteIdColumn};

        Cursor cursor = null;
        // -1 is returned when no row matches or the query fails.
        int siteId = -1;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(ctx);
            cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
            // Several resources can share a comic ID, and no ordering is given, so whichever
            // matching row the cursor yields first supplies the site ID.
            if (cursor.moveToFirst()) {
                siteId = cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return siteId;
    }

    public static synchronized String getComicId(Context ctx, int resourceId) {
        Cursor cursor = null;
        String comicId = null;
        String selection = resIdColumn + " = ? ";
        String[] selectionArgs = new String[] {String.valueOf(resourceId)};
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(ctx);
            cursor = db.query(tableName, new String[] {comicIdColumn}, selection, selectionArgs,
                    null, null, null);
            // resID is the primary key, so at most one row can match.
            if (cursor.moveToNext()) {
                comicId = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comicId;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    /**
     * "if exists" lets this run when the table is absent without raising an error.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(dropSql);
    }

}
