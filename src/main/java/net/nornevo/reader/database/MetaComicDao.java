/*
 * Reads and writes comic metadata in the meta_comic SQLite table, one row per comicID, which is
 * its primary key. Most methods fetch the database through ComicQueries.getDatabase, and most are
 * static synchronized, so they lock the class and do not overlap with each other. Writers build
 * their values with toContentValues, which copies only the fields that are present, and saveComic
 * and saveOnlineComic upsert by trying an update before an insert. Some queries limit rows to the
 * signed-in user through people_id, filled from AccountUtils, while others match on comicID or
 * source for every user. Most writers catch SQLite errors, show a toast for a full disk or a disk
 * I/O error, and return false.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.StorageUtils;

/**
 * Has no instance state; the private constructor keeps other classes from creating it, so callers
 * go through the static methods.
 */
public final class MetaComicDao {

    private MetaComicDao() {
    }

    /**
     * Log tag passed to Logger2 in searchComicsByName.
     */
    private static final String TAG = MetaComicDao.class.getSimpleName();

    /**
     * Column names used only inside this class; the non-private names below are package-visible,
     * so other classes in this package can name the same columns.
     */
    private static final String COLUMN_DESCRIPTION = "description";

    private static final String COLUMN_SOURCE = "source";

    private static final String COLUMN_SOURCE_TYPE = "sourceType";

    private static final String COLUMN_TIMESTAMP = "timestamp";

    public static final String TABLE_NAME = "meta_comic";
    /**
     * Primary key of the table. The update-then-insert writers in saveComic and saveOnlineComic
     * rely on it, because a second insert with the same id fails instead of adding a row.
     */
    static final String COLUMN_COMIC_ID = "comicID";
    /**
     * Stored as a real and defaults to 0; getOnlineComic reads it into OnlineComic.score.
     */
    static final String COLUMN_USER_RATING = "user_rating";
    static final String COLUMN_COMIC_NAME = "comicName";
    static final String COLUMN_COMIC_AUTHOR = "comicAuthor";
    static final String COLUMN_COMIC_COVER = "ComicCover";
    /**
     * Owner of a row. 0, the column default, marks a row that no user owns yet, which
     * hasUnownedLocalComics looks for and mergeComicsToCurrentUser reassigns. toContentValues
     * never sets it, so only saveComic, updateComicTimestamp and the merge write it.
     */
    static final String COLUMN_PEOPLE_ID = "people_id";

    /**
     * Because of "if not exists", the statement does nothing when the table is already there.
     * comicName is not null, so an insert whose values lack a name fails, since toContentValues
     * drops missing names; SQLiteDatabase.insert reports that as -1 rather than throwing.
     */
    public static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "(" + COLUMN_COMIC_ID
            + " text primary key," + COLUMN_USER_RATING + " real default 0," + COLUMN_COMIC_NAME + " text not null,"
            + COLUMN_COMIC_AUTHOR + " text," + COLUMN_DESCRIPTION + " text," + COLUMN_COMIC_COVER + " text,"
            + COLUMN_SOURCE + " text," + COLUMN_SOURCE_TYPE + " integer," + COLUMN_PEOPLE_ID + " integer default 0,"
            + COLUMN_TIMESTAMP + " text)";

    /**
     * Executes CREATE_TABLE_SQL on the given database; repeat calls leave an existing table and
     * its rows as they are.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Returns the newest comics with source type 1, at most {@code limit} of them.
     * Returns null if the query fails.
     */
    public synchronized static List<LocalEpisode> loadLocalEpisodes(Context context, int limit) {
        // Stays null if getDatabase or the query throws. Once the query returns it becomes a list,
        // so an error while reading rows returns the episodes read so far.
        List<LocalEpisode> list = null;
        final String[] columns = new String[]{COLUMN_COMIC_ID, COLUMN_SOURCE_TYPE, COLUMN_COMIC_NAME,
                COLUMN_COMIC_COVER, COLUMN_SOURCE, COLUMN_TIMESTAMP};
        // Bound as text; because sourceType has integer affinity, SQLite converts the argument and
        // matches rows whose value is the number 1.
        final String argument = "1";
        String[] arguments = new String[]{argument};
        String order = COLUMN_TIMESTAMP + " desc";
        // LIMIT in "offset,count" form: a limit of 20 gives "0,20", the first 20 rows of the
        // timestamp-descending order. A limit of 0 returns no rows, and SQLite treats a negative
        // count as no limit.
        String limitClause = 0 + "," + limit;
        Cursor cursor = null;

        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, COLUMN_SOURCE_TYPE + " = ? ", arguments, null, null, order,
                    limitClause);
            list = new ArrayList<>();

            // Each row becomes one LocalEpisode. The stored integer source type is mapped back
            // through SourceType.fromValue, and the source column becomes the episode's localPath.
            while (cursor.moveToNext()) {
                LocalEpisode episode = new LocalEpisode();
                episode.cartoonId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
                int sourceTypeInDb = cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE));
                episode.sourceType = SourceType.fromValue(sourceTypeInDb);
                episode.displayName = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                episode.coverPath = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
                episode.localPath = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                episode.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                list.add(episode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Upserts a comic: it first updates the row with the same comicID and inserts only when that
     * update changed no row. For UPLOAD comics the row is also stamped with the current user's id,
     * and the update matches only that user's row. Since comicID is the primary key, the follow-up
     * insert then fails, and false is returned, when the id already belongs to another people_id.
     * Returns false for a null comic or on any error.
     */
    public synchronized static boolean saveComic(Context context, Comic comic) {
        if (comic == null) {
            return false;
        }
        boolean result = true;
        try {
            final ContentValues values = toContentValues(comic);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(COLUMN_COMIC_ID).append(" = ? ");
            String[] whereArgs = null;
            if (comic.sourceType == SourceType.UPLOAD) {
                values.put(COLUMN_PEOPLE_ID, AccountUtils.getUserIdString());
                // appendPeopleIdClause extends the where clause; the user id placed second in
                // whereArgs is bound to the condition it adds.
                AccountUtils.appendPeopleIdClause(whereClause);
                whereArgs = new String[]{comic.comicId, AccountUtils.getUserIdString()};
            } else {
                whereArgs = new String[]{comic.comicId};
            }
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            // update returns the number of changed rows, so 0 means no matching row existed and
            // the insert below is tried.
            result = database.update(TABLE_NAME, values, whereClause.toString(), whereArgs) > 0;
            if (!result) {
                // insert returns the new row id, or -1 when the insert fails, for example on a
                // missing name or a duplicate comicID.
                result = database.insert(TABLE_NAME, null, values) >= 0;
            }
        } catch (SQLiteFullException e) {
            // A full disk or a disk I/O error is also shown to the user as a short toast, while
            // any other exception only prints its stack trace. All three paths return false.
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            result = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes only the timestamp, and only to the current user's row for that comicID, whatever the
     * comic's source type. Returns true when at least one row changed, so a comic not yet saved
     * for this user gives false and nothing is inserted.
     */
    public synchronized static boolean updateComicTimestamp(Context context, Comic comic) {
        if (comic == null) {
            return false;
        }

        boolean result;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_TIMESTAMP, comic.timestamp);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(COLUMN_COMIC_ID).append(" = ? ");
            // people_id is set to the same user id the where clause requires, so the stored owner
            // does not change.
            values.put(COLUMN_PEOPLE_ID, AccountUtils.getUserIdString());
            AccountUtils.appendPeopleIdClause(whereClause);
            String[] whereArgs = {comic.comicId, AccountUtils.getUserIdString()};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            int updateResult = database.update(TABLE_NAME, values, whereClause.toString(), whereArgs);
            result = updateResult > 0;
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            result = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Upserts an OnlineComic the same way as saveComic, but it matches on comicID alone and never
     * writes people_id, so an inserted row keeps the default owner 0. The database is fetched
     * before the null checks, and a null database also returns false.
     */
    public synchronized static boolean saveOnlineComic(Context context, OnlineComic comic) {
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        if (comic == null || db == null) {
            return false;
        }
        boolean result = true;
        try {
            final ContentValues values = toContentValues(comic);
            final String whereClause = COLUMN_COMIC_ID + " = ? ";
            String[] whereArgs = new String[]{comic.comicId};
            result = db.update(TABLE_NAME, values, whereClause, whereArgs) > 0;
            if (!result) {
                result = db.insert(TABLE_NAME, null, values) >= 0;
            }
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            result = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Bulk insert into a database the caller already holds; it is not synchronized. All rows go
     * into one transaction. A row whose comicID already exists makes insert return -1 without
     * throwing, so that row is skipped and the remaining rows are still committed. A null list
     * does nothing.
     */
    public static void insertComics(SQLiteDatabase database, List<Comic> comics) {
        if (comics != null) {
            try {
                database.beginTransaction();
                for (final Comic comic : comics) {
                    database.insert(TABLE_NAME, null, toContentValues(comic));
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (SQLiteFullException e) {
                // 磁盘空间不足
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


    /**
     * Looks up the comic stored under a source path for the current user and returns a Comic
     * carrying only comicId, or null when nothing matches or the query fails. When several rows
     * share the source, the first row the query returns is used; with no ORDER BY, which row that
     * is is not fixed.
     */
    public synchronized static Comic getComicIdBySource(Context context, String sourceValue) {
        Comic comic = null;
        final String[] columns = new String[]{COLUMN_COMIC_ID};
        final StringBuilder whereClause = new StringBuilder().append(COLUMN_SOURCE).append(" = ?");
        AccountUtils.appendPeopleIdClause(whereClause);
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;

        Cursor cursor = null;
        try {
            // The second argument binds the people_id condition added by appendPeopleIdClause.
            final String[] whereArgs = new String[]{sourceValue, AccountUtils.getUserIdString()};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause.toString(), whereArgs, groupBy, having, orderBy);
            if (cursor.getCount() > 0) { // 至少应该返回一个comic
                cursor.moveToFirst();
                comic = new Comic();
                comic.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return comic;
    }


    /**
     * Sets the cover of every row with this comicID, with no people_id filter. update returns the
     * changed row count, so the >= 0 test is true even when no row matched: an unknown id returns
     * 0 and the method still returns true. Only an exception gives false.
     */
    public synchronized static boolean updateComicCover(Context context, String coverValue, String comicId) {
        boolean updateResult;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_COMIC_COVER, coverValue);
            final String whereClause = COLUMN_COMIC_ID + " = ? ";
            String whereArgs[] = {comicId};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            int result = database.update(TABLE_NAME, values, whereClause, whereArgs);
            updateResult = result >= 0;
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (Exception e) {
            updateResult = false;
            e.printStackTrace();
        }
        return updateResult;
    }

    /**
     * Same pattern as updateComicCover, for the author column: it returns true whenever the update
     * runs, even if 0 rows matched.
     */
    public synchronized static boolean updateComicAuthor(Context context, String authorValue, String comicId) {
        boolean updateResult;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_COMIC_AUTHOR, authorValue);
            final String whereClause = COLUMN_COMIC_ID + " = ? ";
            String whereArgs[] = {comicId};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            int result = database.update(TABLE_NAME, values, whereClause, whereArgs);
            updateResult = result >= 0;
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (Exception e) {
            updateResult = false;
            e.printStackTrace();
        }
        return updateResult;
    }

    /**
     * Like getComicIdBySource, but it writes the people_id condition inline and also returns
     * coverPath. Returns null when no row of the current user has this source or when the query
     * throws; the finally block still closes the cursor on the early returns.
     */
    public synchronized static Comic getComicBySource(Context context, String source) {
        final String[] columns = new String[]{COLUMN_COMIC_ID, COLUMN_COMIC_COVER};
        String whereClause = COLUMN_SOURCE + " = ? and " + COLUMN_PEOPLE_ID + " = ?";
        Cursor cursor = null;
        try {
            String whereArgs[] = {source, AccountUtils.getUserIdString()};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                Comic comic = new Comic();
                comic.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
                comic.coverPath = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
                return comic;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Looks up by source across all users, with no people_id filter, and fills only name, author
     * and sourceType; the other Comic fields keep their defaults.
     */
    public synchronized static Comic getComicInfoBySource(Context context, String source) {
        final String[] columns = new String[]{COLUMN_COMIC_NAME, COLUMN_COMIC_AUTHOR, COLUMN_SOURCE_TYPE};
        String whereClause = COLUMN_SOURCE + " = ? ";
        String whereArgs[] = {source};
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                Comic comic = new Comic();
                comic.name = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                comic.author = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_AUTHOR));
                int sourceInt = cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE));
                comic.sourceType = SourceType.fromValue(sourceInt);
                return comic;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Deletes by comicID for all users. There is no try block, so SQLite errors reach the caller.
     * delete returns the removed row count, so a missing id gives 0 and the method still returns
     * true.
     */
    public synchronized static boolean deleteComic(Context context, String comicId) {
        final String whereClause = COLUMN_COMIC_ID + " = ? ";
        String whereArgs[] = {comicId};
        SQLiteDatabase database = ComicQueries.getDatabase(context);
        int result = database.delete(TABLE_NAME, whereClause, whereArgs);
        return result >= 0;
    }

    /**
     * Returns the cover of the first row with this source, across all users, or null when none
     * matches or the query fails.
     */
    public synchronized static String getCoverBySource(Context context, String source) {
        final String[] columns = new String[]{COLUMN_COMIC_COVER};
        String whereClause = COLUMN_SOURCE + " = ? ";
        String whereArgs[] = {source};
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns an open cursor over every column of the rows whose name contains titlePart; the
     * caller must close it. The text goes into the SQL as a quoted literal, so escapeSql doubles
     * its single quotes: "Tom's" becomes comicName LIKE '%Tom''s%'. comicID is also exposed as
     * _id, the column name Android's CursorAdapter requires. % and _ inside titlePart still act as
     * LIKE wildcards. This is an instance method, synchronized on the instance rather than the
     * class.
     */
    public synchronized Cursor searchComicsByName(Context context, String titlePart) {
        java.lang.StringBuilder selection = new StringBuilder();
        selection.append(COLUMN_COMIC_NAME).append(" LIKE '%").append(escapeSql(titlePart)).append("%' ");
        Logger2.log(TAG, " in getTableBookCursorLikeName.selection is: " + selection.toString());
        String[] columns = new String[]{COLUMN_COMIC_ID + " as _id", "*"};
        SQLiteDatabase database = ComicQueries.getDatabase(context);
        return database.query(TABLE_NAME, columns, selection.toString(), null, null, null, null);
    }

    /**
     * Static variant that binds the pattern as a parameter instead of a literal: "abc" is sent as
     * "%abc%", so quotes need no escaping. It returns only _id and comicName, and the caller must
     * close the cursor.
     */
    public synchronized static Cursor searchComicCursorByName(Context context, String titlePart) {
        java.lang.StringBuilder selection = new StringBuilder();
        selection.append(COLUMN_COMIC_NAME).append(" LIKE ? ");

        String[] columns = new String[]{COLUMN_COMIC_ID + " as _id", COLUMN_COMIC_NAME};
        SQLiteDatabase database = ComicQueries.getDatabase(context);
        return database.query(TABLE_NAME, columns, selection.toString(), new String[]{"%" + titlePart + "%"}, null, null, null);
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal: O'Neil becomes
     * O''Neil. A null argument throws NullPointerException.
     */
    private static String escapeSql(String titlePart) {
        return titlePart.replace("'", "''");
    }

    /**
     * Reads one row by comicID into an OnlineComic, or returns null when the id is absent or the
     * query throws. On a new cursor, moveToNext moves to the first row, so it acts like
     * moveToFirst here. comicId is taken from the argument, and score reads user_rating, which is
     * 0 unless a positive score was saved.
     */
    public synchronized static OnlineComic getOnlineComic(Context context, String id) {
        String whereClause = COLUMN_COMIC_ID + "=?";
        String[] whereArgs = new String[]{id};
        String[] columns = new String[]{COLUMN_COMIC_NAME, COLUMN_COMIC_AUTHOR, COLUMN_COMIC_COVER, COLUMN_DESCRIPTION, COLUMN_USER_RATING};
        OnlineComic comic = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToNext()) {
                comic = new OnlineComic();
                comic.comicId = id;
                comic.name = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                comic.author = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_AUTHOR));
                comic.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
                comic.description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
                comic.score = cursor.getFloat(cursor.getColumnIndex(COLUMN_USER_RATING));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comic;
    }

    /**
     * Id-based counterpart of getComicInfoBySource: it fills name, author and sourceType with no
     * people_id filter, and returns null when nothing matches.
     */
    public synchronized static Comic getComicInfo(Context context, String comicId) {
        String whereClause = COLUMN_COMIC_ID + " = ?";
        String[] whereArgs = new String[]{comicId};
        String[] columns = new String[]{COLUMN_COMIC_NAME, COLUMN_COMIC_AUTHOR, COLUMN_SOURCE_TYPE};
        Comic comic = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                comic = new Comic();
                comic.name = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                comic.author = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_AUTHOR));
                int source = cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE));
                comic.sourceType = SourceType.fromValue(source);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comic;
    }

    /**
     * Writes source and sourceType together for every row with this comicID. update returns a
     * count rather than -1, so the != -1 test is true whenever no exception is thrown, including
     * when 0 rows matched.
     */
    public synchronized static boolean updateSourceAndType(Context context, String comicId, String sourceValue, int sourceTypeValue) {
        boolean updateResult;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SOURCE, sourceValue);
            values.put(COLUMN_SOURCE_TYPE, sourceTypeValue);
            final String whereClause = COLUMN_COMIC_ID + " = ?";
            String whereArgs[] = {comicId};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            int result = database.update(TABLE_NAME, values, whereClause, whereArgs);
            updateResult = result != -1;
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (Exception e) {
            updateResult = false;
            e.printStackTrace();
        }
        return updateResult;
    }

    /**
     * Same as updateSourceAndType, but it changes only the source column.
     */
    public synchronized static boolean updateSource(Context context, String comicId, String sourceValue) {
        boolean updateResult;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SOURCE, sourceValue);
            final String whereClause = COLUMN_COMIC_ID + " = ?";
            String whereArgs[] = {comicId};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            int result = database.update(TABLE_NAME, values, whereClause, whereArgs);
            updateResult = result != -1;
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (Exception e) {
            updateResult = false;
            e.printStackTrace();
        }
        return updateResult;
    }

    /**
     * The source type arrives as a String; with the column's integer affinity, SQLite stores
     * numeric text such as "2" as the integer 2. The result is handled as in updateSourceAndType.
     */
    public synchronized static boolean updateSourceType(Context context, String comicId, String sourceType) {
        boolean updateResult;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SOURCE_TYPE, sourceType);
            final String whereClause = COLUMN_COMIC_ID + " = ?";
            String whereArgs[] = {comicId};
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            int result = database.update(TABLE_NAME, values, whereClause, whereArgs);
            updateResult = result != -1;
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (Exception e) {
            updateResult = false;
            e.printStackTrace();
        }
        return updateResult;
    }

    /**
     * Returns the source column of the row with this comicID, or null when there is no such row or
     * the query throws.
     */
    public synchronized static String getComicSource(Context context, String comicId) {
        String whereClause = COLUMN_COMIC_ID + " = ? ";
        String[] whereArgs = new String[]{comicId};
        String[] columns = new String[]{COLUMN_SOURCE};
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the stored source type as a raw int, not mapped through SourceType, or -1 when there
     * is no row or the query fails.
     */
    public synchronized static int getComicSourceType(Context context, String comicId) {
        String whereClause = COLUMN_COMIC_ID + " = ?";
        String[] whereArgs = new String[]{comicId};
        String[] columns = new String[]{COLUMN_SOURCE_TYPE};
        Cursor c = null;
        try {
            c = ComicQueries.getDatabase(context).query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (c.moveToFirst()) {
                return c.getInt(c.getColumnIndex(COLUMN_SOURCE_TYPE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }


    /**
     * Returns the comics among {@code comicIds} that have a finished download task.
     *
     * @param limit <= 0 for all comics
     */
    public synchronized static List<LocalEpisode> getDownloadedEpisodes(Context context, List<String> comicIds, int limit) {
        // The database is taken outside the try, and the method has no catch: a null comicIds, a
        // getDatabase failure or an SQL error reaches the caller, while the finally block still
        // closes the cursor.
        SQLiteDatabase database = ComicQueries.getDatabase(context);
        Cursor cursor = null;
        List<LocalEpisode> resultList = null;
        StringBuilder whereClause = new StringBuilder();
        // Builds the IN list as quoted literals: ids a and b become 'a','b', with quotes doubled
        // by escapeSql. An empty list gives "in ()", which SQLite accepts and which matches
        // nothing, so the result is an empty list.
        int comicCount = comicIds.size();
        for (int i = 0; i < comicCount; i++) {
            whereClause.append("'").append(escapeSql(String.valueOf(comicIds.get(i)))).append("'");
            if (i != comicCount - 1) {
                whereClause.append(",");
            }
        }
        // Joins meta_comic (l) with task_download (d) on cartoonId, keeping tasks whose downStatus
        // equals 4 and whose cartoonId is in the list. distinct compares whole result rows, and
        // taskCreateTime is one of the columns, so a comic with two matching tasks created at
        // different times appears twice. No ORDER BY is given, so the row order is not fixed.
        StringBuilder sql = new StringBuilder()
                .append("select distinct l.")
                .append(COLUMN_COMIC_ID)
                .append(" as ")
                .append(COLUMN_COMIC_ID)
                .append(" ,l.")
                .append(COLUMN_SOURCE_TYPE)
                .append(" as ")
                .append(COLUMN_SOURCE_TYPE)
                .append(",l.")
                .append(COLUMN_COMIC_NAME)
                .append(" as ")
                .append(COLUMN_COMIC_NAME)
                .append(",l.")
                .append(COLUMN_COMIC_COVER)
                .append(" as ")
                .append(COLUMN_COMIC_COVER)
                .append(",l.")
                .append(COLUMN_SOURCE)
                .append(" as ")
                .append(COLUMN_SOURCE)
                .append(",d.")
                .append("taskCreateTime")
                .append(" from ")
                .append("task_download")
                .append(" d,")
                .append(MetaComicDao.TABLE_NAME)
                .append(" l where l.")
                .append(MetaComicDao.COLUMN_COMIC_ID)
                .append(" = d.")
                .append("cartoonId")
                .append(" and d.")
                .append("downStatus")
                .append(" = ")
                .append(4)
                .append(" and d.")
                .append("cartoonId")
                .append(" in (")
                .append(whereClause)
                .append(")");

        // The limit clause is added only for positive values; as in loadLocalEpisodes it is offset
        // 0 followed by a count, so 10 gives "limit 0,10".
        if (limit > 0) {
            sql.append(" limit ")
                    .append("0")
                    .append(",")
                    .append(limit);
        }

        try {
            cursor = database.rawQuery(sql.toString(), null);
            resultList = new ArrayList<LocalEpisode>();

            // Column positions are looked up once before the loop rather than for every row.
            final int comicIdColumnIndex = cursor.getColumnIndex(COLUMN_COMIC_ID);
            final int sourceTypeIndex = cursor.getColumnIndex(COLUMN_SOURCE_TYPE);
            final int comicNameColumnIndex = cursor.getColumnIndex(COLUMN_COMIC_NAME);
            final int sourceColumnIndex = cursor.getColumnIndex(COLUMN_SOURCE);
            final int coverIndex = cursor.getColumnIndex(COLUMN_COMIC_COVER);
            final int timestampIndex = cursor.getColumnIndex("taskCreateTime");

            while (cursor.moveToNext()) {
                LocalEpisode episode = new LocalEpisode();
                episode.cartoonId = cursor.getString(comicIdColumnIndex);
                episode.displayName = cursor.getString(comicNameColumnIndex);
                episode.coverPath = cursor.getString(coverIndex);
                episode.localPath = cursor.getString(sourceColumnIndex);
                int sourceTypeIndbValue = cursor.getInt(sourceTypeIndex);
                episode.sourceType = SourceType.fromValue(sourceTypeIndbValue);
                // The episode timestamp comes from the download task's taskCreateTime, not from
                // meta_comic.timestamp.
                episode.timestamp = cursor.getString(timestampIndex);
                resultList.add(episode);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }

    /**
     * Finds comics whose source type is UPLOAD and whose name contains theme, for all users. Both
     * values are written into the SQL text, the name through escapeSql. Unlike loadLocalEpisodes,
     * any exception resets the result to null, so callers get either every matching row or null.
     */
    public synchronized static List<LocalEpisode> searchUploadEpisodes(Context context, String theme) {
        Cursor cursor = null;
        List<LocalEpisode> episodes = null;
        String whereClause = COLUMN_SOURCE_TYPE
                + " = "
                + SourceType.UPLOAD.getValue()
                + " and "
                + COLUMN_COMIC_NAME
                + " LIKE '%"
                + escapeSql(theme)
                + "%' ";
        String[] columns = new String[]{COLUMN_COMIC_ID, COLUMN_COMIC_NAME, COLUMN_SOURCE, COLUMN_COMIC_COVER};
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, null, null, null, null);
            episodes = new ArrayList<LocalEpisode>();

            while (cursor.moveToNext()) {
                LocalEpisode ep = new LocalEpisode();
                ep.cartoonId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
                ep.displayName = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                ep.localPath = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                ep.coverPath = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
                // sourceType is not read from the row, because the where clause already limits
                // rows to UPLOAD.
                ep.sourceType = SourceType.UPLOAD;
                episodes.add(ep);
            }
        } catch (Exception e) {
            episodes = null;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return episodes;
    }

    /**
     * The largest number of ? parameters put into one delete; 999 is SQLite's long-standing
     * default limit on host parameters per statement.
     */
    private static final int SQLITE_IN_MAX = 999;

    /**
     * @return false if comicIds is null or empty, otherwise true
     */
    public synchronized static boolean deleteComics(Context context, List<String> comicIds) {
        // Runs every batch in one transaction. endTransaction in the finally block commits only if
        // deleteComicsBatch returned normally; otherwise it rolls back all batches and the
        // exception reaches the caller. Returns true whenever no exception is thrown, even when no
        // id matched.
        boolean result = false;
        if (comicIds != null && !comicIds.isEmpty()) {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            database.beginTransaction();
            try {
                deleteComicsBatch(database, comicIds);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result = true;
        }
        return result;
    }

    /**
     * Deletes the given comics, at most SQLITE_IN_MAX ids per delete statement.
     */
    private static void deleteComicsBatch(SQLiteDatabase database, List<String> comicIds) {
        String whereClause;
        String[] whereArgs;

        // Lists longer than SQLITE_IN_MAX are split: the tail is deleted by a recursive call
        // first, then this call goes on with the first 999 ids. For 2,500 ids the statements cover
        // 502, then 999, then 999 ids. subList returns views of the caller's list, so that list
        // must not be changed structurally during the call.
        if (comicIds.size() > SQLITE_IN_MAX) {
            final List<String> sub1 = comicIds.subList(0, SQLITE_IN_MAX);
            deleteComicsBatch(database, comicIds.subList(SQLITE_IN_MAX, comicIds.size()));
            comicIds = sub1;
        }

        final int size = comicIds.size();
        whereArgs = new String[size];
        // Builds one placeholder per id, so three ids give comicID in(?,?,?), and binds the ids in
        // the same order.
        whereClause = "comicID in(";
        for (int i = 0; i < size; i++) {
            whereArgs[i] = comicIds.get(i);
            whereClause = whereClause + "?";
            whereClause = (i == size - 1) ? whereClause + ")" : whereClause + ",";
        }

        database.delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Reads one comic by id, for any user, into a MyComic with id, name, author and cover; returns
     * null when the id is absent or on error.
     */
    public synchronized static MyComic getMyComic(Context context, String id) {
        String[] columns = new String[]{COLUMN_COMIC_ID, COLUMN_COMIC_NAME, COLUMN_COMIC_AUTHOR, COLUMN_COMIC_COVER};
        String whereClause = COLUMN_COMIC_ID + " = ?";
        String[] whereArgs = new String[]{id};
        Cursor cursor = null;
        MyComic comic = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                comic = new MyComic();
                comic.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
                comic.name = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                comic.author = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_AUTHOR));
                comic.coverPath = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comic;
    }

    /**
     * Returns all UPLOAD comics across users, newest first, or null (not an empty list) when there
     * are none or the query fails. timestamp is a text column, so the order is textual: in
     * descending order "9" comes before "10".
     */
    public synchronized static List<MyComic> getUploadComics(Context context) {
        String[] columns = new String[]{COLUMN_COMIC_ID, COLUMN_COMIC_NAME, COLUMN_COMIC_AUTHOR, COLUMN_COMIC_COVER,
                COLUMN_TIMESTAMP, COLUMN_SOURCE_TYPE};
        String whereClause = COLUMN_SOURCE_TYPE + " = ? ";
        List<MyComic> comicList = null;
        Cursor cursor = null;
        String[] whereArgs = new String[]{String.valueOf(SourceType.UPLOAD.getValue())};
        String orderBy = COLUMN_TIMESTAMP + " desc";

        try {
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, columns, whereClause, whereArgs, null, null,
                    orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                comicList = new ArrayList<MyComic>();
                while (cursor.moveToNext()) {
                    MyComic comic = new MyComic();
                    comic.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
                    comic.name = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                    comic.author = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_AUTHOR));
                    comic.coverPath = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
                    comic.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                    comic.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                    comicList.add(comic);
                }
                return comicList;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Also returns each comic's timestamp from history_book.
     */
    public static List<MyComic> getUploadComicsWithHistory(Context context) {
        // The left join keeps every UPLOAD comic of the current user even without a history row,
        // and historyTimestamp is then null. The join matches both bookID and people_id, so the
        // history of the comic's own owner is used, and more than one history row for the same
        // pair repeats the comic. The user id is written into the SQL text, not bound. Unlike most
        // readers here, the method is not synchronized.
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append("m.").append(COLUMN_COMIC_ID).append(", ").append("m.").append(COLUMN_COMIC_NAME)
                .append(", ").append("m.").append(COLUMN_COMIC_AUTHOR).append(", ").append("m.")
                .append(COLUMN_COMIC_COVER).append(", ").append("m.").append(COLUMN_TIMESTAMP).append(", ").append("m.")
                .append(COLUMN_SOURCE_TYPE).append(", ").append("h.").append("timestamp")
                .append(" as h").append("timestamp").append(" from ").append(TABLE_NAME)
                .append(" m ").append(" left join ").append("history_book").append(" h ").append("on m.")
                .append(COLUMN_COMIC_ID).append("= h.").append("bookID").append(" and ")
                .append(" m.").append(COLUMN_PEOPLE_ID).append("= h.").append("people_id")
                .append(" where m.").append(COLUMN_SOURCE_TYPE).append("=").append(SourceType.UPLOAD.getValue())
                .append(" and m.").append(COLUMN_PEOPLE_ID).append(" = ").append(AccountUtils.getUserIdString());

        Cursor cursor = null;
        List<MyComic> comicList = null;
        try {
            cursor = ComicQueries.getDatabase(context).rawQuery(sql.toString(), null);
            // Returns null rather than an empty list when nothing matches or the query fails.
            if (cursor != null && cursor.getCount() > 0) {
                comicList = new ArrayList<MyComic>();

                while (cursor.moveToNext()) {
                    MyComic comic = new MyComic();
                    comic.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
                    comic.name = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_NAME));
                    comic.author = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_AUTHOR));
                    comic.coverPath = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_COVER));
                    comic.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                    comic.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                    comic.historyTimestamp = cursor.getString(cursor.getColumnIndex("htimestamp"));
                    comicList.add(comic);
                }
                return comicList;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns the source of the row with this comicID, or null when the row is absent or on error;
     * the value is held in a local rather than returned from inside the try.
     */
    public synchronized static String getComicSourceOrNull(Context context, String comicId) {
        String[] columns = new String[]{MetaComicDao.COLUMN_SOURCE};
        String whereClause = MetaComicDao.COLUMN_COMIC_ID + " = ?";
        String[] whereArgs = new String[]{comicId};
        Cursor cursor = null;
        String result = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(MetaComicDao.TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(MetaComicDao.COLUMN_SOURCE));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Maps a Comic onto column values, leaving out each text field that
     * AppUtils.isNullOrNotAvailable flags and a null sourceType. A left-out column is untouched by
     * update and gets its default on insert: a Comic with only comicId and timestamp set updates
     * just the timestamp. people_id and user_rating are never set here, and comic must not be
     * null.
     */
    public static ContentValues toContentValues(Comic comic) {
        ContentValues values = new ContentValues();

        if (!AppUtils.isNullOrNotAvailable(comic.comicId)) {
            values.put(COLUMN_COMIC_ID, comic.comicId);
        }

        if (!AppUtils.isNullOrNotAvailable(comic.name)) {
            values.put(COLUMN_COMIC_NAME, comic.name);
        }

        if (!AppUtils.isNullOrNotAvailable(comic.author)) {
            values.put(COLUMN_COMIC_AUTHOR, comic.author);
        }

        if (!AppUtils.isNullOrNotAvailable(comic.description)) {
            values.put(COLUMN_DESCRIPTION, comic.description);
        }

        if (!AppUtils.isNullOrNotAvailable(comic.coverPath)) {
            values.put(COLUMN_COMIC_COVER, comic.coverPath);
        }

        if (comic.sourceType != null) {
            values.put(COLUMN_SOURCE_TYPE, comic.sourceType.getValue());
        }

        if (!AppUtils.isNullOrNotAvailable(comic.source)) {
            values.put(COLUMN_SOURCE, comic.source);
        }

        if (!AppUtils.isNullOrNotAvailable(comic.timestamp)) {
            values.put(COLUMN_TIMESTAMP, comic.timestamp);
        }

        return values;
    }

    /**
     * OnlineComic version of the same mapping; it reads cover instead of coverPath and can also
     * write user_rating.
     */
    public static ContentValues toContentValues(OnlineComic comic) {
        ContentValues values = new ContentValues();

        if (!AppUtils.isNullOrNotAvailable(comic.comicId))
            values.put(COLUMN_COMIC_ID, comic.comicId);

        if (!AppUtils.isNullOrNotAvailable(comic.name))
            values.put(COLUMN_COMIC_NAME, comic.name);

        if (!AppUtils.isNullOrNotAvailable(comic.author))
            values.put(COLUMN_COMIC_AUTHOR, comic.author);

        if (!AppUtils.isNullOrNotAvailable(comic.description))
            values.put(COLUMN_DESCRIPTION, comic.description);

        if (!AppUtils.isNullOrNotAvailable(comic.cover))
            values.put(COLUMN_COMIC_COVER, comic.cover);

        if (comic.sourceType != null) {
            values.put(COLUMN_SOURCE_TYPE, comic.sourceType.getValue());
        }

        if (!AppUtils.isNullOrNotAvailable(comic.source)) {
            values.put(COLUMN_SOURCE, comic.source);
        }

        if (!AppUtils.isNullOrNotAvailable(comic.timestamp)) {
            values.put(COLUMN_TIMESTAMP, comic.timestamp);
        }

        // Only a positive score is stored, so a score of 0 or below leaves the saved rating
        // unchanged on update and gives the default 0 on insert.
        if (comic.score > 0f) {
            values.put(COLUMN_USER_RATING, comic.score);
        }

        return values;
    }


    /**
     * Sets the description for every row with this comicID; like updateComicCover, it returns true
     * even when 0 rows matched.
     */
    public synchronized static boolean updateDescription(Context context, String description, String comicId) {

        boolean updateResult;

        try {

            ContentValues values = new ContentValues();
            values.put(COLUMN_DESCRIPTION, description);
            final String whereClause = COLUMN_COMIC_ID + " = ? ";
            String whereArgs[] = {comicId};

            SQLiteDatabase database = ComicQueries.getDatabase(context);
            int result = database.update(TABLE_NAME, values, whereClause, whereArgs);
            updateResult = (result >= 0);

        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            updateResult = false;
            e.printStackTrace();
        } catch (Exception e) {
            updateResult = false;
            e.printStackTrace();
        }
        return updateResult;
    }

    /**
     * Returns the description for this comicID, or null when there is no row, the column is NULL,
     * or the query fails.
     */
    public synchronized static String getDescription(Context context, String comicId) {
        String[] columns = new String[]{COLUMN_DESCRIPTION};
        String whereClause = MetaComicDao.COLUMN_COMIC_ID + " = ?";
        String[] whereArgs = new String[]{comicId};
        Cursor cursor = null;
        String result = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            cursor = database.query(MetaComicDao.TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 是否存在尚未归属用户（people_id 为 0）且 sourceType 为 1 的本地漫画
     */
    public synchronized static boolean hasUnownedLocalComics(Context context) {
        // Selects whole rows only to count them, with getCount running the query. Any error gives
        // false.
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ComicQueries.getDatabase(context);
            String sql = "select * from " + TABLE_NAME + " where " + COLUMN_PEOPLE_ID + " = 0 and "
                    + COLUMN_SOURCE_TYPE + " = 1";
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * 将 people_id 为 0 的记录归到当前用户，然后删除同一 source 下时间戳较旧的重复记录，保留新的数据。
     * 返回值只取决于归属更新是否成功。
     */
    public synchronized static boolean mergeComicsToCurrentUser(Context context) {
        // The reassignment runs before the try, so an error there reaches the caller without a
        // toast. Its >= 0 test is true whenever update returns, including when no row had
        // people_id 0, and later delete failures do not change the result.
        boolean result = false;
        Cursor cursor = null;
        StorageUtils.logDebug("metacomic merge start==========================================================");
        SQLiteDatabase database = ComicQueries.getDatabase(context);

        ContentValues values = new ContentValues();
        String currentUserId = AccountUtils.getUserIdString();
        values.put(COLUMN_PEOPLE_ID, currentUserId);
        // Every row with people_id 0 becomes the current user's.
        result = database.update(TABLE_NAME, values, COLUMN_PEOPLE_ID + " = 0", null) >= 0;
        StorageUtils.logDebug("metacomic merge set people_id = 0 to current userid");

        try {

            // Selects each current-user row for which another row of the same user and source has
            // a greater timestamp, that is, every row except the newest for its source. Inside the
            // subquery, unqualified names refer to the inner row and f to the outer one. Example:
            // rows for source x with timestamps 1, 2 and 3 return 1 and 2. Timestamps are compared
            // as text, a row tied for the newest timestamp is never selected, and a NULL source or
            // timestamp never matches.
            String sql = "select * from " + TABLE_NAME + " f where " + COLUMN_PEOPLE_ID + " = ? and exists (select * from " + TABLE_NAME + " where " + COLUMN_PEOPLE_ID + " = ? and f." + COLUMN_SOURCE + " = " + COLUMN_SOURCE + " and f." + COLUMN_TIMESTAMP + " < " + COLUMN_TIMESTAMP + ")";
            cursor = database.rawQuery(sql, new String[]{currentUserId, currentUserId});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The deletes run in one transaction, committed only when the loop finishes.
                    database.beginTransaction();
                    try {
                        while (cursor.moveToNext()) {
                            // Deletes by source, owner and timestamp rather than by comicID, so
                            // every row with that exact triple is removed, including more than one
                            // row when they share the timestamp.
                            database.delete(TABLE_NAME, COLUMN_SOURCE + " = ? and " + COLUMN_PEOPLE_ID + " = ? and " + COLUMN_TIMESTAMP + " = ?", new String[]{cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE)), cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP))});
                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    StorageUtils.logDebug("metacomic merge delete all comics exists (select * from " + TABLE_NAME + " where " + COLUMN_PEOPLE_ID + " = ? and f." + COLUMN_SOURCE + " = " + COLUMN_SOURCE + " and f." + COLUMN_TIMESTAMP + " < " + COLUMN_TIMESTAMP + ")");
                }
            }
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        StorageUtils.logDebug("metacomic merge end==========================================================");
        return result;
    }


}
