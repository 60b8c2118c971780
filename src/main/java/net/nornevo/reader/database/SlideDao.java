/*
 * Stores and reads per-episode slide data in the slide_info table of the database returned by
 * ComicQueries.getDatabase. createTable builds the table, saveSlides writes a row by updating
 * first and inserting only if nothing was updated, getSlides reads one row for an episode, and the
 * two delete methods remove rows by episode ID. Every accessor is a synchronized static method, so
 * calls from different threads run one at a time on the SlideDao class lock. getSlides and the
 * delete methods catch failures and only print them, so callers never see an exception; saveSlides
 * does the same but also shows a toast for a full disk or an I/O error.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.Slides;

/**
 * Holder for static table helpers only; it is never instantiated.
 */
public class SlideDao {
    public static final String TABLE_NAME = "slide_info";
    public static final String COMIC_ID = "comicID";
    public static final String RES_ID = "resID";
    public static final String EPISODE_ID = "episodeID";
    public static final String SLIDES = "slides";
    /**
     * Declares no primary key or unique constraint, so the table itself allows duplicate episodeID
     * rows; keeping one row per episode relies on saveSlides trying update before insert. Because
     * of "if not exists", createTable can run on a database that already has the table without
     * error.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists "
            + TABLE_NAME
            + "(" + COMIC_ID + " integer" + " ," + RES_ID + " integer" + " ,"
            + EPISODE_ID + " integer" + " ," + SLIDES + " text" + " )";

    /**
     * Throwing here blocks instantiation even through reflection, which a private constructor
     * alone would not prevent.
     */
    private SlideDao() {
        throw new AssertionError("can't instantiate!");
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * 获取单个episode的页图信息
     */
    public synchronized static Slides getSlides(Context context, int episodeID) {
        // Stays null when no row matches or when the query throws, so callers cannot tell "not
        // stored" from "read failed".
        Slides slides = null;
        Cursor cursor = null;
        String whereCons = EPISODE_ID + " = ?";
        try {
            // Passing null as the column list selects every column, and the episode ID is bound as
            // a string argument rather than concatenated into the SQL.
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null, whereCons, new String[]{String.valueOf(episodeID)}, null, null, null);
            if (cursor != null) {
                // Reads only the first matching row; there is no orderBy, so if duplicates exist,
                // which one is returned is not fixed.
                if (cursor.moveToNext()) {
                    slides = new Slides();
                    // Columns are looked up by name, so this read does not depend on the column
                    // order in CREATE_TABLE_SQL; comicID is read as a string even though the
                    // column is declared integer.
                    slides.comicID = cursor.getString(cursor
                            .getColumnIndex(COMIC_ID));
                    slides.resID = cursor.getInt(cursor
                            .getColumnIndex(RES_ID));
                    slides.episodeID = cursor.getInt(cursor
                            .getColumnIndex(EPISODE_ID));
                    slides.slidesJson = cursor.getString(cursor
                            .getColumnIndex(SLIDES));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on both the normal and the exception
                // path.
                cursor.close();
            }
        }
        return slides;
    }

    /**
     * 删除单个episode的页图信息
     */
    public synchronized static void deleteSlides(Context context, int episodeID) {
        String whereCons = EPISODE_ID + " = ?";
        Cursor cursor = null;
        try {
            // Removes every row with this episodeID; matching zero rows is not treated as an
            // error.
            ComicQueries.getDatabase(context).delete(TABLE_NAME, whereCons, new String[]{String.valueOf(episodeID)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 删除多个episode的页图信息
     */
    public synchronized static void deleteAllSlides(Context context, List<Integer> episodeIDs) {
        // A null list is a no-op; an empty list opens and commits a transaction that deletes
        // nothing.
        if (episodeIDs == null) {
            return;
        }
        String whereCons = EPISODE_ID + " = ?";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            // Running all deletes in one transaction makes them all-or-nothing: if any delete
            // throws, setTransactionSuccessful is skipped and endTransaction rolls back the
            // earlier deletes.
            database.beginTransaction();
            try {
                for (Integer temp : episodeIDs) {
                    database.delete(TABLE_NAME, whereCons, new String[]{String.valueOf(temp)});
                }
                database.setTransactionSuccessful();
            } finally {
                // Ending the transaction in an inner finally closes it before the outer catch
                // prints the exception, so a failed batch does not leave the transaction open.
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 保存页图信息
     *
     * @param slides  页图信息
     */
    public synchronized static void saveSlides(Context context, Slides slides) {
        if (slides != null) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereCons = EPISODE_ID + " = ?";
                ContentValues values = new ContentValues();
                values.put(COMIC_ID, slides.comicID);
                values.put(RES_ID, slides.resID);
                values.put(EPISODE_ID, slides.episodeID);
                values.put(SLIDES, slides.slidesJson);
                // update returns the number of changed rows, so 0 means no row exists for this
                // episode. For example, the first save for episode 7 updates 0 rows and inserts,
                // and a second save updates 1 row and inserts nothing.
                if (db.update(TABLE_NAME, values, whereCons, new String[]{String.valueOf(slides.episodeID)}) <= 0) {
                    db.insert(TABLE_NAME, null, values);
                }
            } catch (SQLiteFullException e) {
                // The toast uses the application instance from ComicKongApp, not the caller's
                // context.
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (SQLiteDiskIOException e) {
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
