/*
 * Keeps sync bookkeeping in the user_syn table, one row per user_id and syn_type pair, holding a
 * number, a sync time and two last-time strings. saveUserSyn and updateLastTimes write a row from
 * a UserSyn by updating first and inserting only if nothing was updated. Each write sets only its
 * own columns, so the two can fill the same row without overwriting each other. The three getters
 * filter on the ID from AccountUtils.getUserIdString() and return null when no row matches or the
 * query fails. Methods are synchronized on the class, and exceptions are caught and printed, with
 * toasts for a full disk or an I/O error.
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
import net.nornevo.reader.model.UserSyn;
import net.nornevo.reader.utils.AccountUtils;

public class UserSynDao {
    public static final String TABLE_NAME = "user_syn";

    public static final String USER_ID = "user_id";
    public static final String SYN_TYPE = "syn_type";
    public static final String SYN_NUM = "syn_num";
    public static final String SYN_TIME = "syn_time";
    public static final String LAST_T1 = "last_t1";
    public static final String LAST_T2 = "last_t2";

    /**
     * The composite primary key (user_id, syn_type) means an insert for a pair that already exists
     * would conflict; the write methods avoid that by trying update first.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists "
            + TABLE_NAME
            + "(" + USER_ID + " integer" + " ," + SYN_TYPE + " integer" + " ," +
            SYN_NUM + " integer" + " ," + SYN_TIME + " text" + " , " + LAST_T1 + " text" + " , " + LAST_T2 + " text" + " , primary key " + "(" + USER_ID + "," + SYN_TYPE + ")" + ")";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * 保存同步信息到数据库，仅在新插入时返回true
     */
    public synchronized static boolean saveUserSyn(Context context, UserSyn userSyn) {
        // Becomes true only when a new row is inserted; updating an existing pair returns false.
        boolean result = false;
        if (userSyn != null) {
            try {
                ContentValues values = new ContentValues();
                // The user_id column is filled from userSyn.comicId, while the getters look rows
                // up by AccountUtils.getUserIdString(), so a saved row is found only when the two
                // carry the same ID.
                values.put(USER_ID, userSyn.comicId);
                values.put(SYN_TYPE, userSyn.synType.getType());
                values.put(SYN_NUM, userSyn.synStatus);
                // With no synTime, the sync time column is left out: an update keeps the stored
                // time, and an insert leaves it null.
                if (userSyn.synTime != null) {
                    // The fixed-width, zero-padded pattern makes text order match time order,
                    // which getLatestSynTime relies on when it takes max() of the strings.
                    values.put(SYN_TIME, userSyn.synTime.toString("yyyy-MM-dd HH:mm:ss"));
                }
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereCons = USER_ID + " = ? " + " and " + SYN_TYPE + " = ? ";
                if (db.update(TABLE_NAME, values, whereCons, new String[]{userSyn.comicId, userSyn.synType.getType()}) <= 0) {
                    if (db.insert(TABLE_NAME, null, values) >= 0) {
                        result = true;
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
            }
        }
        return result;
    }

    /**
     * 保存/更新 最近同步时间，仅在新插入时返回true
     */
    public synchronized static boolean updateLastTimes(Context context, UserSyn userSyn) {
        boolean result = false;
        if (userSyn != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(USER_ID, userSyn.comicId);
                values.put(SYN_TYPE, userSyn.synType.getType());
                // Only the key columns and the two last-time columns are written, so on update the
                // stored syn_num and syn_time are kept; on insert they stay null.
                values.put(LAST_T1, userSyn.comicName);
                values.put(LAST_T2, userSyn.comicCover);
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereCons = USER_ID + " = ? " + " and " + SYN_TYPE + " = ? ";
                // Uses the same key as saveUserSyn, so both methods update the same row for a
                // given user and type.
                if (db.update(TABLE_NAME, values, whereCons, new String[]{userSyn.comicId, userSyn.synType.getType()}) <= 0) {
                    if (db.insert(TABLE_NAME, null, values) >= 0) {
                        result = true;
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
            }
        }
        return result;
    }

    /**
     * 获取当前用户最新同步时间
     */
    public synchronized static String getLatestSynTime(Context context) {
        String result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            // Takes the latest syn_time across all sync types of the current user; the where
            // clause limits the query to one user, so grouping yields at most one row.
            cursor = db.rawQuery(
                    "select max(" + SYN_TIME + ") as " + SYN_TIME + " from " + TABLE_NAME
                            + " where " + USER_ID + " = ? group by " + USER_ID + " "
                    , new String[]{AccountUtils.getUserIdString()});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    String temp = cursor.getString(cursor.getColumnIndex(SYN_TIME));
                    // max() returns null when every syn_time for the user is null, and the result
                    // then stays null.
                    if (temp == null) {
                        return result;
                    }
                    // Parsing and reformatting with the same pattern returns a value in that exact
                    // format; a stored string that does not match throws, the catch prints it, and
                    // null is returned.
                    result = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(temp)
                            .toString("yyyy-MM-dd HH:mm:ss");
                }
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
     * 根据同步类型获取具体操作数
     *
     * @param synType 同步类型
     */
    public synchronized static String getSynNum(Context context, String synType) {
        String result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            cursor = db.rawQuery(
                    "select * from " + TABLE_NAME
                            + " where " + USER_ID + " = ? and " + SYN_TYPE + " = ? "
                    , new String[]{AccountUtils.getUserIdString(), synType});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    // syn_num is declared integer but read as a string; stays null when no row
                    // exists for this user and type.
                    result = cursor.getString(cursor.getColumnIndex(SYN_NUM));
                }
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
     * 根据同步类型获取最近同步时间
     *
     * @param synType 同步类型
     * @return 同步类型对应的两个最近同步时间
     */
    public synchronized static String[] getLastTimes(Context context, String synType) {
        // A result is returned only from inside the try; the finally block still closes the cursor
        // before that return completes.
        String[] result;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            cursor = db.rawQuery(
                    "select " + LAST_T1 + ", " + LAST_T2 + " from " + TABLE_NAME
                            + " where " + USER_ID + " = ? and " + SYN_TYPE + " = ? "
                    , new String[]{AccountUtils.getUserIdString(), synType});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    // Holds last_t1 at index 0 and last_t2 at index 1, and either entry may be
                    // null if updateLastTimes never set it.
                    result = new String[2];
                    result[0] = cursor.getString(cursor.getColumnIndex(LAST_T1));
                    result[1] = cursor.getString(cursor.getColumnIndex(LAST_T2));
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when there is no matching row or the query threw.
        return null;
    }

}
