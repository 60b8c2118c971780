/*
 * Remembers one category name per signed-in user in the comic_category table, keyed by the id
 * string from AccountUtils. saveCategory overwrites that user's rows or inserts the first one, and
 * getCategory reads the name back. Both methods are synchronized on the class and catch database
 * errors, answering false or an empty string instead of throwing; saving also shows a toast on
 * disk-full or I/O errors.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.utils.AccountUtils;

public class ComicCategoryDb {

    static final String tableName = "comic_category";

    static final String peopleIdColumn = "people_id";

    static final String categoryNameColumn = "category_name";

    /**
     * The table has no key or unique constraint, so keeping one row per user relies on
     * saveCategory updating before it inserts.
     */
    private static final String createTableSql = "create table if not exists "
            + tableName + "(" + peopleIdColumn + " integer default 0,"
            + categoryNameColumn + " text)";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    public static synchronized boolean saveCategory(Context context,
                                                    String categoryName) {
        try {
            ContentValues values = new ContentValues();
            values.put(peopleIdColumn, AccountUtils.getUserIdString());
            values.put(categoryNameColumn, categoryName);
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            // Updates every row belonging to the current user; a row is inserted only when none
            // exists yet.
            int update = db.update(tableName, values, peopleIdColumn + "=?",
                    new String[]{AccountUtils.getUserIdString()});
            if (update <= 0) {
                long insert = db.insert(tableName, null, values);
                // insert returns the new row id, or -1 on failure, so a positive value means the
                // row was written.
                if (insert > 0) {
                    return true;
                }
                return false;
            }
            return true;
        } catch (SQLiteFullException e) {
            // disk is full
            Toast.makeText(ComicKongApp.getInstance(),
                    R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(),
                    R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static synchronized String getCategory(Context context) {
        Cursor cursor = null;
        try {
            cursor = ComicQueries.getDatabase(context).query(tableName,
                    new String[]{categoryNameColumn}, peopleIdColumn + "=?",
                    new String[]{AccountUtils.getUserIdString()}, null, null,
                    null);
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToNext()) {
                String string = cursor.getString(cursor
                        .getColumnIndex(categoryNameColumn));
                return string;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Empty string both when the user has no saved category and when the query failed, so
        // callers cannot tell the two apart.
        return "";
    }

}
