/*
 * Keeps the signed-in account's favorite comics in a local SQLite table and tracks which rows
 * still have to be sent to the server. User actions (addComic, deleteComic, markDeleted) write
 * rows with is_dirty 1 and save a new sync version through FavoriteSync2 and UserSynDao. The sync
 * side reads pending rows with getDirtyFavorites, then stores server ids and clears the flag with
 * updateServerIds, clearDirtyFlags or clearDirtyFlag, while server records come in through upsert
 * and updateDeletedState. Queries are scoped to the current account by its user id string, and
 * people_id 0 holds favorites added while signed out until mergeLocalFavorites moves them to the
 * account. Times are stored as text in the yyyy-MM-dd HH:mm:ss pattern, whose fixed width lets SQL
 * compare and order them as plain strings.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.Comparable.TimeStampComp;
import net.nornevo.reader.model.FavoriteComicSyn;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.UserSyn;
import net.nornevo.reader.syn.AbstractSync;
import net.nornevo.reader.syn.FavoriteSync2;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.StorageUtils;
import net.nornevo.reader.utils.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and most methods are static synchronized, so those calls exclude each
 * other across threads on the class lock.
 */
public class FavoriteDb {
    static final String TABLE_NAME = "favorite";

    /**
     * These column names are package-private, so other classes in the same package can build
     * queries against this table; the two below are private.
     */
    static final String COLUMN_COMIC_ID = "comicID";
    /**
     * storeFlag is 1 while the comic is favorited and 0 after removal; getStoreFlag returns -1
     * when no row exists.
     */
    static final String COLUMN_STORE_FLAG = "storeFlag";
    /**
     * timestamp drives ordering and conflict checks: upsert, mergeLocalFavorites,
     * getDirtyFavorites and countFavorites compare it as a yyyy-MM-dd HH:mm:ss string, so values
     * written here must follow that pattern.
     */
    static final String COLUMN_TIMESTAMP = "timestamp";
    static final String COLUMN_IS_DELETED = "is_deleted";
    static final String COLUMN_DT_UPDATED = "dt_updated";
    static final String COLUMN_CLIENT_DT_CREATED = "client_dt_created";
    static final String COLUMN_CLIENT_DT_UPDATED = "client_dt_updated";
    /**
     * people_id holds the account's user id string; 0, the schema default, marks rows created
     * while signed out.
     */
    static final String COLUMN_PEOPLE_ID = "people_id";
    /**
     * server_id is the server's id for the record; clearDirtyFlag, clearDirtyFlags,
     * updateDeletedState and findByServerId match rows by it.
     */
    static final String COLUMN_SERVER_ID = "server_id";
    /**
     * is_dirty 1 means the row has local changes not yet sent; the schema default is 1, so a row
     * inserted without this column counts as pending.
     */
    static final String COLUMN_IS_DIRTY = "is_dirty";

    private static final String COLUMN_SOURCE_TYPE = "sourceType";
    private static final String COLUMN_SORT_ID = "sortId";
    // 建表语句
    private static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "("
                    + COLUMN_COMIC_ID               + " text not null,"
                    + COLUMN_STORE_FLAG             + " integer,"
                    + COLUMN_SOURCE_TYPE            + " integer,"
                    + COLUMN_SORT_ID                + " integer,"
                    + COLUMN_IS_DELETED             + " integer default 0,"
                    + COLUMN_DT_UPDATED             + " text,"
                    + COLUMN_CLIENT_DT_CREATED      + " text,"
                    + COLUMN_CLIENT_DT_UPDATED      + " text,"
                    + COLUMN_PEOPLE_ID              + " integer default 0,"
                    + COLUMN_SERVER_ID              + " integer default 0,"
                    + COLUMN_IS_DIRTY               + " integer default 1,"
                    + COLUMN_TIMESTAMP              + " text"
                    + ")";

    /**
     * The if-not-exists clause makes repeated calls leave an existing table and its rows
     * unchanged.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * 将一本漫画加入收藏夹
     */
    public synchronized static boolean addComic(Context cxt, OnlineComic comic) {
        // A null comic returns false without touching the database.
        if (null == comic) return false;
        boolean result = true;
        try {
            ContentValues values = new ContentValues();
            long now = System.currentTimeMillis();
            // The device time is shifted by the server offset before formatting; for example 1000
            // ms plus an offset of 250 gives 1250 ms.
            now += TimeUtils.getServerTimeOffset();
            DateTime dt = new DateTime(now);
            String dateStr = dt.toString("yyyy-MM-dd HH:mm:ss");

            values.put(COLUMN_COMIC_ID, comic.comicId); // 漫画id
            values.put(COLUMN_STORE_FLAG, "1"); // 将storeFlag置1表示已收藏
            values.put(COLUMN_TIMESTAMP, dateStr);
            values.put(COLUMN_PEOPLE_ID, AccountUtils.getUserIdString()); // 账号
            values.put(COLUMN_DT_UPDATED, dateStr);
            values.put(COLUMN_CLIENT_DT_UPDATED, dateStr);
            values.put(COLUMN_IS_DELETED, 0);
            values.put(COLUMN_IS_DIRTY, 1);

            SQLiteDatabase db = ComicQueries.getDatabase(cxt);

            // Updating first revives an existing row for this comic and account, including one
            // marked deleted, so this method adds no second row when one exists; only when nothing
            // matched is a new row inserted below.
            int rowAffected = db.update(TABLE_NAME, values, COLUMN_COMIC_ID
                            + " = ? and " + COLUMN_PEOPLE_ID + " = ?",
                    new String[] { comic.comicId, AccountUtils.getUserIdString() } );

            // The early return skips both the insert and the sync-version step further down, since
            // the version is saved right here.
            if (rowAffected > 0) {  // 收藏更新成功，说明本来已经有纪录，只是storeFlag为0；更新同步表的版本信息
                UserSyn us = FavoriteSync2.newUserSyn(cxt, TimeUtils.getServerTime());
                UserSynDao.saveUserSyn(cxt, us);
                return rowAffected > 0;
            }

            // client_dt_created is set only for a new row, so reviving an old row keeps its
            // original creation time.
            values.put(COLUMN_CLIENT_DT_CREATED, dateStr);

            long rowId = db.insert(TABLE_NAME, null, values);   // 没有任何记录，插入新纪录
            // insert returns -1 on failure, so result is false only in that case.
            result = rowId >= 0;
        } catch (SQLiteFullException e) {
            result = false;
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return result;
        } catch (SQLiteDiskIOException e) {
            result = false;
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            return result;
        }
        // Reached after the insert path whether insert gave a row id or -1; errors while saving
        // the sync version are shown or logged but do not change result.
        try {
            // 更新同步表的版本信息
            UserSyn us = FavoriteSync2.newUserSyn(cxt, TimeUtils.getServerTime());
            UserSynDao.saveUserSyn(cxt, us);
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将一条FavoriteComicSyn记录插入或更新至数据库中。
     */
    public synchronized static void upsert(Context cxt, FavoriteComicSyn fc_syn) {
        // Every exception below is caught and only printed or toasted, so callers get no signal of
        // failure.
        if (null == fc_syn) return;
        try {
            ContentValues values = toContentValues(fc_syn);
            // Looks up the current account's row for this comic; only its timestamp is used below.
            FavoriteComicSyn dbSyn = findByComicId(cxt, fc_syn.comicId);
            if (null == dbSyn) {    // 插入
                ComicQueries.getDatabase(cxt).insert(TABLE_NAME, null, values);
                return;
            }

            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            // A null or malformed stored timestamp throws here and the generic catch swallows it,
            // leaving the row unchanged.
            DateTime dbTime = formatter.parseDateTime(dbSyn.timestamp);
            // The incoming record overwrites unless the local timestamp is strictly later than its
            // clientDtUpdated: local 10:00:05 against incoming 10:00:05 is overwritten, local
            // 10:00:06 keeps its fields.
            if (!dbTime.isAfter(fc_syn.clientDtUpdated)) {
                ComicQueries.getDatabase(cxt).update(TABLE_NAME, values, COLUMN_COMIC_ID + " = ? and " + COLUMN_PEOPLE_ID + " = ?",
                        new String[]{fc_syn.comicId, AccountUtils.getUserIdString()});
            } else {    // 更新server id即可
                // Only server_id changes, so the newer local fields and their is_dirty value stay
                // as they were.
                updateServerId(cxt, fc_syn);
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

    /**
     * Builds the columns for a record that came from the server, so it is always marked favorited,
     * not deleted and not dirty; people_id comes from the current account, not from fc_syn, and a
     * null sourceType makes getValue throw.
     */
    public synchronized static ContentValues toContentValues(FavoriteComicSyn fc_syn) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COMIC_ID, fc_syn.comicId);
        values.put(COLUMN_SOURCE_TYPE, fc_syn.sourceType.getValue());
        values.put(COLUMN_PEOPLE_ID, AccountUtils.getUserIdString());

        if (null != fc_syn.dtUpdated)
            values.put(COLUMN_DT_UPDATED, fc_syn.dtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
        if (null != fc_syn.clientDtCreated)
            values.put(COLUMN_CLIENT_DT_CREATED, fc_syn.clientDtCreated.toString("yyyy-MM-dd HH:mm:ss"));
        // timestamp falls back in order to clientDtUpdated, then dtUpdated, then the current
        // server time. With clientDtUpdated null and dtUpdated set, timestamp equals dt_updated
        // and client_dt_updated is absent from values, so an update leaves that column as it was.
        if (null != fc_syn.clientDtUpdated) {
            values.put(COLUMN_CLIENT_DT_UPDATED, fc_syn.clientDtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
            values.put(COLUMN_TIMESTAMP, fc_syn.clientDtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
        } else {
            if (null != fc_syn.dtUpdated) {
                values.put(COLUMN_TIMESTAMP, fc_syn.dtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
            } else {
                DateTime dt = TimeUtils.getServerTime();
                values.put(COLUMN_TIMESTAMP, dt.toString("yyyy-MM-dd HH:mm:ss"));
            }
        }

        values.put(COLUMN_SERVER_ID, fc_syn.serverId);
        values.put(COLUMN_STORE_FLAG, 1);
        values.put(COLUMN_IS_DELETED, 0);
        // The string "0" is stored as the integer 0 because the column has integer affinity.
        values.put(COLUMN_IS_DIRTY, "0");
        return values;
    }

    /**
     * 按comicID更新server_id。
     * @param dbOpeSyn     提供comicID与server_id的记录。该syn中的其他字段不起作用。
     */
    public synchronized static boolean updateServerId(Context cxt, FavoriteComicSyn dbOpeSyn) {
        // Only comicId and serverId of dbOpeSyn are read; storage errors leave result false.
        if (null == dbOpeSyn) return false;

        boolean result = false;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_COMIC_ID);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);
            String[] whereArgs = new String[] { dbOpeSyn.comicId, AccountUtils.getUserIdString()};
            ContentValues values = new ContentValues();
            values.put(COLUMN_SERVER_ID, dbOpeSyn.serverId);
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            int rowAffected = db.update(TABLE_NAME, values, whereClause.toString(),
                    whereArgs);
            // update returns the number of changed rows, so any completed call counts as success,
            // including one that matched no row.
            result = (rowAffected >= 0);
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 按server_id更新记录及其已删除状态
     * @param fc_syn 提供server_id与已删除标志的记录
     */
    public synchronized static boolean updateDeletedState(Context cxt, FavoriteComicSyn fc_syn) {
        // Starts from toContentValues and then overrides the deletion columns, so every other
        // field from fc_syn is also written to the row matched by server id.
        if (null == fc_syn) return false;
        boolean result = false;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_SERVER_ID);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);
            String[] whereArgs = new String[] { Integer.toString(fc_syn.serverId), AccountUtils.getUserIdString()};
            ContentValues values = toContentValues(fc_syn);
            values.put(COLUMN_IS_DELETED, fc_syn.isDeleted);
            // The store flag is the inverse of is_deleted: isDeleted 1 gives storeFlag 0, any
            // other value gives 1.
            values.put(COLUMN_STORE_FLAG, (fc_syn.isDeleted == 1 ? 0 : 1));
            // The row now mirrors the server record, so it is marked not dirty.
            values.put(COLUMN_IS_DIRTY, 0);
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            // As in updateServerId, a completed update with zero matched rows still returns true.
            result = db.update(TABLE_NAME, values, whereClause.toString(), whereArgs) >= 0;
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将FavoriteComicSyn转换为OnlineComic
     */
    public static OnlineComic toOnlineComic(FavoriteComicSyn fc_syn) {
        // Copies display fields only; fc_syn must be non-null.
        OnlineComic ret = new OnlineComic();
        ret.author = fc_syn.author;
        ret.coverPath = fc_syn.coverPath;
        ret.description = fc_syn.description;
        ret.comicId = fc_syn.comicId;
        ret.name = fc_syn.name;
        ret.sourceType = fc_syn.sourceType;
        ret.timestamp = fc_syn.timestamp;
        return ret;
    }

    /**
     * Returns the newest row by timestamp for dbOpeSyn.serverId in the current account, or null
     * when there is none, dbOpeSyn is null or any step throws.
     */
    public synchronized static FavoriteComicSyn findByServerId(Context cxt,
                    FavoriteComicSyn dbOpeSyn) {
        if (null == dbOpeSyn) return null;

        FavoriteComicSyn ret = null;
        Cursor cursor = null;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_SERVER_ID);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);
            String[] whereArgs = new String[] { Integer.toString(dbOpeSyn.serverId), AccountUtils.getUserIdString()};
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            cursor = db.query(TABLE_NAME, null, whereClause.toString(), whereArgs,
                            null, null, COLUMN_TIMESTAMP + " desc");
            if (cursor.moveToNext()) {
                ret = new FavoriteComicSyn();

                ret.comicId = cursor.getString(cursor
                                .getColumnIndex(COLUMN_COMIC_ID));
                ret.sourceType = SourceType.fromValue(cursor
                                .getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                ret.isDeleted = cursor.getInt(cursor
                                .getColumnIndex(COLUMN_IS_DELETED));
                ret.serverId = cursor.getInt(cursor
                                .getColumnIndex(COLUMN_SERVER_ID));
                ret.peopleId = cursor.getInt(cursor
                                .getColumnIndex(COLUMN_PEOPLE_ID));
                ret.pendingFlag = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DIRTY));

                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                // clientDtUpdated is filled from the timestamp column, not from client_dt_updated;
                // a null or malformed timestamp throws and makes the method return null.
                ret.clientDtUpdated = formatter.parseDateTime(cursor.getString(cursor
                                .getColumnIndex(COLUMN_TIMESTAMP)));

                String str = cursor.getString(cursor
                                .getColumnIndex(COLUMN_DT_UPDATED));
                // dtUpdated stays unset when dt_updated is null or empty.
                if (!TextUtils.isEmpty(str))
                    ret.dtUpdated = formatter.parseDateTime(str);
            }
        } catch (Exception e) {
            ret = null;
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return ret;
    }

    /**
     * 返回本地已修改但未向服务端提交的收藏记录列表。
     */
    public synchronized static List<FavoriteComicSyn> getDirtyFavorites(Context cxt) {
        // Returns null, not an empty list, when no dirty rows exist or the query fails, so callers
        // must check for null.
        List<FavoriteComicSyn> fav_datas = null;
        Cursor cursor = null;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_IS_DIRTY);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);
            // The four arguments fill the placeholders of the raw SQL below in order: the outer
            // dirty flag and user id, then the same pair for the subquery.
            String[] whereArgs = new String[] { "1", AccountUtils.getUserIdString(), "1", AccountUtils.getUserIdString()};
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            // Inside the subquery the bare column names refer to the inner table, so a row h is
            // dropped when another dirty row of the same comic and account has a later timestamp.
            // Dirty rows for one comic at 10:00:00 and 10:05:00 yield only the 10:05:00 row; two
            // rows with identical timestamps are both returned.
            String sql = "select * from " + TABLE_NAME + " h where " +
                            COLUMN_IS_DIRTY + " = ? and " + COLUMN_PEOPLE_ID + " = ? and not exists " +
                            "(select * from " + TABLE_NAME + " where " +
                            COLUMN_IS_DIRTY + " = ? and " + COLUMN_PEOPLE_ID + " = ? and h." +
                            COLUMN_COMIC_ID + " = " + COLUMN_COMIC_ID + " and h." +
                            COLUMN_TIMESTAMP + " < " + COLUMN_TIMESTAMP + ")";
            cursor = db.rawQuery(sql, whereArgs);

            if (null != cursor && cursor.getCount() > 0) {
                fav_datas = new ArrayList<FavoriteComicSyn>();
                while (cursor.moveToNext()) {
                    // Only comicId, serverId, isDeleted and timestamp are filled.
                    FavoriteComicSyn item = new FavoriteComicSyn();
                    item.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_COMIC_ID));
                    item.serverId = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID));
                    item.isDeleted = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETED));
                    item.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                    fav_datas.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return fav_datas;
    }

    public synchronized static void updateServerIds(Context cxt,
                    JSONArray jaResp, AbstractSync.OperationType ope) {
        // A null or empty response returns at once.
        if (null == jaResp || jaResp.length() == 0) return;
        try {
            // Only an Insert response carries new server ids; any other operation type leaves the
            // table untouched.
            if (ope == AbstractSync.OperationType.Insert) {
                SQLiteDatabase db = ComicQueries.getDatabase(cxt);
                db.beginTransaction();
                try {

                // Each element should hold comic_id and id; a missing comic_id becomes an empty
                // string that matches no row, and a non-object element makes jo null, so the
                // exception ends the loop and the whole batch rolls back.
                for (int i = 0; i < jaResp.length(); i++) {
                    JSONObject jo = jaResp.optJSONObject(i);
                    String comic_id = jo.optString("comic_id");
                    StringBuilder whereClause = new StringBuilder(
                                    COLUMN_COMIC_ID);
                    whereClause.append(" = ?");
                    AccountUtils.appendPeopleIdClause(whereClause);
                    String[] whereArgs = new String[] { comic_id,
                                    AccountUtils.getUserIdString() };
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SERVER_ID, jo.optString("id"));
                    ComicQueries.getDatabase(cxt).update(TABLE_NAME, values,
                                    whereClause.toString(), whereArgs);
                }
                // Marked successful only after every element is applied, so endTransaction commits
                // all updates or none.
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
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

    /**
     * A null list does nothing; an empty list opens and commits an empty transaction.
     */
    public synchronized static void clearDirtyFlags(Context cxt, List<FavoriteComicSyn> ele_datas) {
        if (null != ele_datas) {
            try {
                // Rows are matched by server_id and account, so a row is cleared only when its
                // stored server id equals the one in the list.
                StringBuilder whereClause = new StringBuilder(COLUMN_SERVER_ID);
                whereClause.append(" = ?");
                AccountUtils.appendPeopleIdClause(whereClause);
                String whereStr = whereClause.toString();

                SQLiteDatabase db = ComicQueries.getDatabase(cxt);
                ContentValues values = new ContentValues();
                values.put(COLUMN_IS_DIRTY, 0);
                db.beginTransaction();
                // All updates share one transaction; an exception rolls them all back and is then
                // only reported.
                try {
                for (int i = 0; i < ele_datas.size(); i++) {
                    FavoriteComicSyn element = ele_datas.get(i);
                    String[] whereArgs = new String[] { String.valueOf(element.serverId),
                                    AccountUtils.getUserIdString() };
                    db.update(TABLE_NAME, values, whereStr, whereArgs);
                }
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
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
    }

    /**
     * 将一条记录置为已同步（is_dirty置0）
     */
    public synchronized static void clearDirtyFlag(Context cxt, FavoriteComicSyn syn) {
        // Single-row form of clearDirtyFlags with the same server_id and account match, without a
        // transaction.
        if (null != syn) {
            try {
                StringBuilder whereClause = new StringBuilder(COLUMN_SERVER_ID);
                whereClause.append(" = ?");
                AccountUtils.appendPeopleIdClause(whereClause);
                String whereStr = whereClause.toString();

                SQLiteDatabase db = ComicQueries.getDatabase(cxt);
                ContentValues values = new ContentValues();
                values.put(COLUMN_IS_DIRTY, 0);
                String whereArgs[] = new String[] { String.valueOf(syn.serverId), AccountUtils.getUserIdString() };
                db.update(TABLE_NAME, values, whereStr, whereArgs);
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
    }

    /**
     * 查询某漫画的storeFlag
     * @return    如果没有记录，返回-1；如果查询出错，返回-1；
     *             否则返回该漫画的storeFlag
     */
    public synchronized static int getStoreFlag(Context cxt, String comicId) {
        // Reads the first matching row only; any exception is printed and returns -1, the same
        // value as a missing row.
        Cursor cursor = null;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_COMIC_ID);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);
            String columns[] = new String[] { COLUMN_STORE_FLAG };
            String whereArgs[] = new String[] { comicId, AccountUtils.getUserIdString() };
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            cursor = db.query(TABLE_NAME, columns, whereClause.toString(), whereArgs, null, null, null);
            if (cursor.moveToFirst())
                return cursor.getInt(0);
            else
                return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (null != cursor)
                cursor.close();
        }
    }

    /**
     * 在数据库内查询某个漫画,只返回漫画id与时间戳
     */
    public synchronized static FavoriteComicSyn findByComicId(Context context, String comicId) {
        // upsert relies on this to choose between insert and update; null means no row for the
        // account or a failed query.
        Cursor c = null;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_COMIC_ID);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);

            String columns[] = new String[] {
                            COLUMN_COMIC_ID, COLUMN_DT_UPDATED, COLUMN_TIMESTAMP
            };
            String whereArgs[] = new String[] { comicId, AccountUtils.getUserIdString() };
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            c = db.query(TABLE_NAME, columns, whereClause.toString(), whereArgs, null, null, null);
            if (c.moveToFirst()) {
                FavoriteComicSyn ret = new FavoriteComicSyn();
                // Column indexes follow the columns array: 0 is comicID, 1 is dt_updated, 2 is
                // timestamp.
                ret.comicId = c.getString(0);
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                String dtStr = c.getString(1);
                // An empty dt_updated leaves dtUpdated null; a malformed one throws and the method
                // returns null.
                if (!TextUtils.isEmpty(dtStr))
                    ret.dtUpdated = DateTime.parse(dtStr, formatter);
                ret.timestamp = c.getString(2);
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != c)
                c.close();
        }
        return null;
    }

    /**
     * 将列表中的收藏置为已删除状态；列表为null时标记当前账号下的全部收藏
     * @return     操作是否成功
     */
    public static boolean markDeleted(Context cxt, List<TimeStampComp> favItems) {
        // One set of values is applied to every target: favorite flag 0, deleted, dirty, and all
        // three time columns set to the same server time string.
        boolean ret = false;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_COMIC_ID);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            ContentValues values = new ContentValues();
            values.put(COLUMN_STORE_FLAG, 0);
            values.put(COLUMN_IS_DELETED, 1);
            values.put(COLUMN_IS_DIRTY, 1);
            DateTime dt = TimeUtils.getServerTime();

            String dateStr = dt.toString("yyyy-MM-dd HH:mm:ss");
            values.put(COLUMN_DT_UPDATED, dateStr);
            values.put(COLUMN_TIMESTAMP, dateStr);
            values.put(COLUMN_CLIENT_DT_UPDATED, dateStr);
            // With a null list the update uses only the account clause, so every row of the
            // current account is marked, including rows already removed.
            if (null == favItems) {
                int rowAffected = db.update(TABLE_NAME, values, AccountUtils.getPeopleIdClause(), new String[] {AccountUtils.getUserIdString()});
                // rowAffected >= 0 makes ret true even when the account had no rows.
                ret = rowAffected >= 0;
                UserSyn us = FavoriteSync2.newUserSyn(cxt, TimeUtils.getServerTime());
                UserSynDao.saveUserSyn(cxt, us);
            } else {
                db.beginTransaction();
                try {
                // Each item is cast to OnlineComic to read its comicId; an item of another
                // TimeStampComp type throws, the transaction rolls back and false is returned.
                for (TimeStampComp item : favItems) {
                    String whereArgs[] = new String[] {
                            ((OnlineComic) item).comicId, AccountUtils.getUserIdString()
                    };
                    db.update(TABLE_NAME, values, whereClause.toString(), whereArgs);
                }
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // ret becomes true only after the sync version is saved; an exception while saving
                // leaves it false while the row changes stay committed.
                UserSyn us = FavoriteSync2.newUserSyn(cxt, TimeUtils.getServerTime());
                UserSynDao.saveUserSyn(cxt, us);
                ret = true;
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
        return ret;
    }

    /**
     * 只将一条收藏标记为已删除
     * @param comic_id 要标记的漫画id
     */
    public static boolean deleteComic(Context cxt, String comic_id) {
        // Soft-deletes one comic for the current account with the same column values as
        // markDeleted; the row stays so sync can send the deletion.
        boolean ret = true;
        try {
            StringBuilder whereClause = new StringBuilder(COLUMN_COMIC_ID);
            whereClause.append(" = ?");
            AccountUtils.appendPeopleIdClause(whereClause);
            String whereArgs[] = new String[] {
                    comic_id, AccountUtils.getUserIdString()
            };
            ContentValues values = new ContentValues();
            values.put(COLUMN_STORE_FLAG, "0");
            values.put(COLUMN_IS_DELETED, 1);
            values.put(COLUMN_IS_DIRTY, 1);
            DateTime dt = TimeUtils.getServerTime();

            String dateStr = dt.toString("yyyy-MM-dd HH:mm:ss");
            values.put(COLUMN_DT_UPDATED, dateStr);
            values.put(COLUMN_TIMESTAMP, dateStr);
            values.put(COLUMN_CLIENT_DT_UPDATED, dateStr);
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            int rowAffected = db.update(TABLE_NAME, values,
                            whereClause.toString(), whereArgs);
            // True only when a row matched; a comic this account never favorited gives false,
            // although the sync version below is still saved.
            ret = rowAffected > 0;
        } catch (SQLiteFullException e) {
            ret = false;
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return ret;
        } catch (SQLiteDiskIOException e) {
            ret = false;
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return ret;
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
            return ret;
        }
        // Errors while saving the sync version are reported but do not change the returned result.
        try {
            // 更新同步表的版本信息
            UserSyn us = FavoriteSync2.newUserSyn(cxt, TimeUtils.getServerTime());
            UserSynDao.saveUserSyn(cxt, us);
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 检查表中是否有未登录时添加的记录
     */
    public synchronized static boolean hasLocalOnlyFavorites(Context cxt) {
        // Signed-out rows still favorited are the ones mergeLocalFavorites would move; any such
        // row makes this true, and errors make it false.
        boolean ret = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            cursor = db.rawQuery("select * from " + TABLE_NAME
                    + " where " + COLUMN_PEOPLE_ID + " = 0 and "
                    + COLUMN_STORE_FLAG + " = 1", null);
            if (null != cursor) {
                ret = cursor.getCount() > 0;
            }
        } catch (Exception ex) {
            ret = false;
            ex.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * 登录后，将当前已添加至未登录名下的收藏记录并入该账号之下
     * @return 总是返回true；运行过程中出现异常时，不能保证完全合并到登录用户名下了。
     */
    public synchronized static boolean mergeLocalFavorites(Context cxt) {
        StorageUtils.logDebug("favorite merge start==========================================================");

        // All reads and writes below run in one transaction, committed only when local rows exist
        // and the loop and final delete finish; otherwise endTransaction in finally rolls
        // everything back.
        SQLiteDatabase db = ComicQueries.getDatabase(cxt);
        ContentValues values = new ContentValues();
        Cursor localBookCursor = null;
        Cursor serverBookCursor = null;
        String peopleId = AccountUtils.getUserIdString();

        db.beginTransaction();
        try {
            // Only signed-out rows still favorited are copied; removed signed-out rows are not
            // copied but are deleted at the end.
            localBookCursor = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_PEOPLE_ID + " = 0 and " + COLUMN_STORE_FLAG + " = 1", null);
            if (null != localBookCursor && localBookCursor.getCount() > 0) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                int tsIdx = localBookCursor.getColumnIndex(COLUMN_TIMESTAMP);
                // One server time string is shared by every local row whose timestamp is empty.
                String nsStr = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");

                while (localBookCursor.moveToNext()) {
                    // Every column is copied as a string into the shared values object; each row
                    // has the same columns, so every key is overwritten per row and nothing
                    // carries over from the previous row.
                    for (int i = 0; i < localBookCursor.getColumnCount(); i++) {
                        if (i == tsIdx) {
                            String tsStr = localBookCursor.getString(i);
                            if (TextUtils.isEmpty(tsStr)) { // 将当前时间作为时间戳
                                values.put(COLUMN_TIMESTAMP, nsStr);
                            } else if (AppUtils.isNumeric(tsStr)) { // 将tsStr转化为毫秒值，然后加上服务器时钟偏移值
                                long tsMillis = Long.valueOf(tsStr);
                                long offset = TimeUtils.getServerTimeOffset();
                                DateTime serverTS = new DateTime(tsMillis + offset);
                                String scTsStr = serverTS.toString("yyyy-MM-dd HH:mm:ss");
                                values.put(COLUMN_TIMESTAMP, scTsStr);
                            } else {    // 只有tsStr存在且不为数字时，才直接放至数据库
                                values.put(COLUMN_TIMESTAMP, tsStr);
                            }
                        } else {
                            values.put(localBookCursor.getColumnName(i), localBookCursor.getString(i));
                        }
                    }
                    // people_id is replaced after the copy, so the row is written under the
                    // signed-in account.
                    values.put(COLUMN_PEOPLE_ID, peopleId);
                    // The previous lookup cursor is closed before reopening it for this row's
                    // comic.
                    if (null != serverBookCursor)
                        serverBookCursor.close();
                    serverBookCursor = db.rawQuery("select * from " + TABLE_NAME
                                    + " where " + COLUMN_PEOPLE_ID + " = ? and " + COLUMN_COMIC_ID + " = ?",
                                    new String[] { peopleId, localBookCursor.getString(localBookCursor.getColumnIndex(COLUMN_COMIC_ID)) });
                    if (serverBookCursor.moveToNext()) {
                        // An existing account row is overwritten only when it is no longer
                        // favorited or its timestamp is earlier than the local one; otherwise the
                        // account's row is kept. A timestamp that fails to parse throws and rolls
                        // back the whole merge.
                        if (serverBookCursor.getInt(serverBookCursor.getColumnIndex(COLUMN_STORE_FLAG)) == 0
                                        || formatter.parseDateTime(serverBookCursor.getString(serverBookCursor.getColumnIndex(COLUMN_TIMESTAMP)))
                                        .isBefore(formatter.parseDateTime(values.getAsString(COLUMN_TIMESTAMP)))) {
                            db.update(TABLE_NAME, values,
                                            COLUMN_PEOPLE_ID + " = ? and " + COLUMN_COMIC_ID + " = ? ",
                                            new String[] { peopleId, localBookCursor.getString(localBookCursor.getColumnIndex(COLUMN_COMIC_ID)) });
                            StorageUtils.logDebug("favorite merge update:" + values);
                        }
                    } else {
                        // With no account row for this comic, the local row is inserted as a new
                        // account row, keeping its copied server id and dirty flag.
                        db.insert(TABLE_NAME, null, values);
                        StorageUtils.logDebug("favorite merge insert:" + values);
                    }
                }
                // Removing all people_id 0 rows, favorited or not, in the same transaction makes
                // the copies and the removal commit together.
                db.delete(TABLE_NAME, COLUMN_PEOPLE_ID + " = 0", null);
                db.setTransactionSuccessful();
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
            db.endTransaction();
            if (null != localBookCursor)
                localBookCursor.close();
            if (null != serverBookCursor)
                serverBookCursor.close();
        }
        StorageUtils.logDebug("favorite merge end==========================================================");
        return true;
    }

    /**
     * 统计本地已收藏的漫画数量，并写入同步表
     */
    public synchronized static int countFavorites(Context cxt) {
        // Returns 0 when the query fails; in that case nothing is written to the sync table.
        Cursor cursor = null;
        int ret = 0;
        try {
            String[] whereArgs = new String[] { "1", AccountUtils.getUserIdString(), "1", AccountUtils.getUserIdString()};
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            // The subquery keeps, per comic, favorited rows with no later favorited row, and group
            // by merges ties, so the result has one row per comic with any favorited row: comic A
            // at 10:00 and 10:05 plus comic B gives 2.
            String sql = "select * from " + TABLE_NAME + " h where " +
                COLUMN_STORE_FLAG + " = ? and " + COLUMN_PEOPLE_ID + " = ? and not exists " +
                "(select * from " + TABLE_NAME + " where " +
                COLUMN_STORE_FLAG + " = ? and " + COLUMN_PEOPLE_ID + " = ? and h." +
                COLUMN_COMIC_ID + " = " + COLUMN_COMIC_ID + " and h." +
                COLUMN_TIMESTAMP + " < " + COLUMN_TIMESTAMP +
                ") group by " + COLUMN_COMIC_ID;
            cursor = db.rawQuery(sql, whereArgs);
            ret = cursor.getCount();
            
            // The count is stored as a UserSyn of type Favorite whose comicId field carries the
            // user id and synStatus the count.
            UserSyn syn = new UserSyn();
            syn.comicId = AccountUtils.getUserIdString();
            syn.synType = UserSyn.SynType.Favorite;
            syn.synStatus = ret;
            UserSynDao.saveUserSyn(cxt, syn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * 请求本地收藏夹数据
     */
    public synchronized static List<OnlineComic> getFavoriteComics(Context cxt) {
        List<OnlineComic> books = null;
        Cursor cursor = null;
        StringBuilder sql = new StringBuilder();
        
        // The join with meta_comic leaves out favorites without a metadata row; the user id is
        // concatenated into the SQL text, and grouping yields one row per comic, ordered by
        // timestamp descending because the text format sorts chronologically.
        sql
        .append("select").append(" f.").append(COLUMN_COMIC_ID).append(",f.").append(COLUMN_TIMESTAMP)
        .append(",m.").append("comicName").append(",m.").append("ComicCover").append(",m.").append("comicAuthor")
        .append(" from ")
        .append(TABLE_NAME).append(" f,").append("meta_comic").append(" m")
        .append(" where")
        .append(" f.").append(COLUMN_STORE_FLAG).append(" = 1")
        .append(" and")
        .append(" f.").append(COLUMN_COMIC_ID).append(" = m.").append("comicID")
        .append(" and")
        .append(" f.").append(COLUMN_PEOPLE_ID).append(" = ").append(AccountUtils.getUserIdString())
        .append(" group by f.").append(COLUMN_COMIC_ID)
        .append(" order by f.").append(COLUMN_TIMESTAMP).append(" desc");
        
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(cxt);
            cursor = db.rawQuery(sql.toString(), null);
            
            // An empty list means no favorites; null means the query failed.
            books = new ArrayList<OnlineComic>();
            
            while (cursor.moveToNext()) {
            	// Logs once per row at error level.
            	Logger2.e("查询数据", "正在循环查询数据");
            	OnlineComic book = new OnlineComic();
            	// Indexes follow the select list: comicID, timestamp, comicName, ComicCover,
            	// comicAuthor.
            	book.comicId = cursor.getString(0);
            	book.timestamp = cursor.getString(1);
            	book.name = cursor.getString(2);
            	book.coverPath = cursor.getString(3);
            	book.author = cursor.getString(4);
            	books.add(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return books;
    }
}
