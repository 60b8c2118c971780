/*
 * Persists a per-comic reading-direction flag in the anti_order table, keyed by a text id. save
 * writes a row through an update-then-insert pair, and findOrder, findById and isReverse read it
 * back into an AntiOrder. All public operations are synchronized on the class, so a read never
 * interleaves with a save made through these methods. Database and cursor failures are logged and
 * turned into a false or null result instead of being thrown.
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
import net.nornevo.reader.model.AntiOrder;

public class AntiOrderDb {
    static final String tableName = "anti_order";

    static final String comicIdColumn = "comicID";

    static final String resIdColumn = "resId";

    static final String isReverseColumn = "isReverse";

    static String idColumn = "_id";

    /**
     * Column order matters here: findById reads each row by position, so comicID must stay at
     * index 1, resId at 2 and isReverse at 3, after the _id key.
     */
    public static final String createTableSql = "create table if not exists "
            + tableName + "(" + idColumn + " text primary key," + comicIdColumn
            + " text not null," + resIdColumn + " integer not null,"
            + isReverseColumn + " integer default 0)";

    private AntiOrderDb() {

    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    /**
     * Upserts by primary key: the update touches the row whose _id equals order.getId(), and a new
     * row is inserted only when the update changes no row. Returns true for any non-null order,
     * even if the write failed; disk-full and I/O errors are reported to the user with a toast
     * instead.
     */
    public static synchronized boolean save(Context context, AntiOrder order) {
        if (order != null) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereClause = idColumn + " = ?";
                ContentValues values = new ContentValues();
                values.put(idColumn, order.getId());
                values.put(comicIdColumn, order.siteName);
                values.put(resIdColumn, order.resId);
                // The boolean is stored as 1 or 0 because SQLite has no boolean type; findById
                // maps exactly 1 back to true.
                values.put(isReverseColumn, order.reversed ? 1 : 0);
                int updateNum = db.update(tableName, values, whereClause,
                        new String[]{order.getId()});
                if (updateNum <= 0) {
                    db.insert(tableName, null, values);
                }
            } catch (SQLiteFullException e) {
                // disk is full
                Toast.makeText(ComicKongApp.getInstance(),
                        R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (SQLiteDiskIOException e) {
                Toast.makeText(ComicKongApp.getInstance(),
                        R.string.prompt_disk_io_error, Toast.LENGTH_SHORT)
                        .show();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * 是否 反转 阅读方式
     */
    public static synchronized boolean isReverse(Context context,
                                                 String comicId, int resId) {
        AntiOrder order = findOrder(context, comicId, resId);
        // A missing row, or a lookup that failed and returned null, reads as not reversed.
        return order != null && order.reversed;
    }

    /**
     * 查找 反转方式
     */
    public static synchronized AntiOrder findOrder(Context context,
                                                   String comicId, int resId) {
        // The key is plain string concatenation, e.g. comicId "abc" with resId 12 gives "abc12".
        String id = comicId + resId;
        AntiOrder result = findById(context, id);
        return result;
    }

    public static synchronized AntiOrder findById(Context context, String id) {
        Cursor c = null;
        try {
            String whereClause = idColumn + " = ?";
            c = ComicQueries.getDatabase(context).query(tableName, null,
                    whereClause, new String[]{id}, null, null, null);
            // _id is the primary key, so at most one row matches and only that first row is read.
            if (c.moveToNext()) {
                AntiOrder order = new AntiOrder();
                order.siteName = c.getString(1);
                order.resId = c.getInt(2);
                order.reversed = 1 == c.getInt(3);
                return order;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return null;
    }


}
