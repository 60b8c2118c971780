/*
 * Keeps a per-account reading history in the SQLite table history_book and reconciles it with a
 * sync service; a comic can own several rows, one per episode read. Rows written while reading or
 * browsing are marked dirty, rows taken from the server are marked clean, and deletions are soft:
 * is_deleted becomes 1 and storeFlag 0 while the row stays. toContentValues turns a HistoryComic
 * into column values according to a SaveMode, and syncComic and insertComic decide whether those
 * values update existing rows or add a new one. Most queries are limited to the current account
 * through AccountUtils, whose people-id clause takes the user id as the last bind argument. All
 * public methods except createTable and toOnlineComic are static synchronized, so they share the
 * class lock and nested calls between them reenter it.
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
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.UserSyn;
import net.nornevo.reader.syn.AbstractSync;
import net.nornevo.reader.syn.HistorySync2;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.StorageUtils;
import net.nornevo.reader.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operates on local history_book table, query or update history comic.
 */
public class HistoryBookDao {
    static final String TABLE_NAME = "history_book";

    /**
     * No primary key or unique constraint, so one comic can hold several rows, including rows with
     * episode id 0 or below, and every lookup by bookID touches all of them. New rows default to
     * is_dirty 1 and storeFlag 1, and every time column is stored as text.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists "
            + TABLE_NAME
            + "(bookID text not null,resID integer,episodeID integer,episodeName text,source text,"
            + "pageIndex integer,timestamp text,sourceType integer,"
            + "is_deleted integer default 0,dt_updated text,client_dt_created text,client_dt_updated text,people_id integer default 0,"
            + "server_id integer default 0,is_dirty integer default 1,sid integer,storeFlag integer default 1)";
    /**
     * These names serve both as ContentValues keys and as cursor lookups through getColumnIndex,
     * so each must match CREATE_TABLE_SQL exactly.
     */
    static final String COLUMN_BOOK_ID = "bookID";
    static final String COLUMN_RES_ID = "resID";
    static final String COLUMN_EPISODE_NAME = "episodeName";
    static final String COLUMN_TIMESTAMP = "timestamp";
    static final String COLUMN_SOURCE = "source";
    static final String COLUMN_SOURCE_TYPE = "sourceType";
    static final String COLUMN_IS_DELETED = "is_deleted";
    static final String COLUMN_DT_UPDATED = "dt_updated";
    static final String COLUMN_CLIENT_DT_CREATED = "client_dt_created";
    static final String COLUMN_CLIENT_DT_UPDATED = "client_dt_updated";
    static final String COLUMN_PEOPLE_ID = "people_id";
    static final String COLUMN_SERVER_ID = "server_id";
    static final String COLUMN_IS_DIRTY = "is_dirty";
    static final String COLUMN_SID = "sid";
    static final String COLUMN_STORE_FLAG = "storeFlag";
    private static final String COLUMN_EPISODE_ID = "episodeID";
    private static final String COLUMN_PAGE_INDEX = "pageIndex";

    /**
     * "create table if not exists" makes repeated calls harmless when the table is already there.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * SaveMode decides three things here: local stamps all four time columns with the current
     * server-adjusted time while Server and merge copy the times carried by the object; local
     * always writes episodeID while the others write it only when nonzero; and only Server marks
     * the row clean. people_id always comes from the logged-in account, never from the object,
     * which is how merged rows change owner.
     */
    private static ContentValues toContentValues(HistoryComic history, SaveMode mode) {
        ContentValues v = new ContentValues();
        long now = System.currentTimeMillis();
        v.put(COLUMN_BOOK_ID, history.comicId);
        v.put(COLUMN_RES_ID, history.resId);
        // Example: a Server record with episodeId 0 leaves episodeID out, so an update keeps the
        // stored episode while an insert stores NULL, since that column has no default.
        if ((SaveMode.local == mode) || (history.episodeId != 0)) {
            v.put(COLUMN_EPISODE_ID, history.episodeId);
        }
        v.put(COLUMN_EPISODE_NAME, history.episodeName);
        v.put(COLUMN_PAGE_INDEX, history.pageIndex);
        v.put(COLUMN_SOURCE_TYPE, history.sourceType.getValue());
        v.put(COLUMN_PEOPLE_ID, AccountUtils.getUserIdString());
        // In local mode the row is always live, storeFlag 1 and is_deleted 0, whatever the object
        // says.
        if (SaveMode.local == mode) {
            //new created data
            String nowTimeStamp = new org.joda.time.DateTime
                    (now + TimeUtils.getServerTimeOffset()).toString("yyyy-MM-dd HH:mm:ss");
            v.put(COLUMN_DT_UPDATED, nowTimeStamp);
            v.put(COLUMN_CLIENT_DT_CREATED, nowTimeStamp);
            v.put(COLUMN_CLIENT_DT_UPDATED, nowTimeStamp);
            v.put(COLUMN_TIMESTAMP, nowTimeStamp);
            v.put(COLUMN_STORE_FLAG, 1);
            v.put(COLUMN_IS_DELETED, 0);

        } else {
            // Each server-side time column is written only when the object carries it, so an
            // update leaves a missing one unchanged.
            if (null != history.dtUpdated) {
                v.put(COLUMN_DT_UPDATED, history.dtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
            }

            if (null != history.clientDtCreated) {
                v.put(COLUMN_CLIENT_DT_CREATED,
                        history.clientDtCreated.toString("yyyy-MM-dd HH:mm:ss"));
            }

            // timestamp, the column every "newest" query orders by, takes the client update time
            // first, then the server update time, and finally the current server time, so this
            // branch never leaves it unset.
            if (null != history.clientDtUpdated) {
                v.put(COLUMN_CLIENT_DT_UPDATED,
                    history.clientDtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
                v.put(COLUMN_TIMESTAMP,
                    history.clientDtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
            } else if (null != history.dtUpdated){
                v.put(COLUMN_TIMESTAMP,
                    history.dtUpdated.toString("yyyy-MM-dd HH:mm:ss"));
            } else {
                v.put(COLUMN_TIMESTAMP, TimeUtils.getServerTime().
                        toString("yyyy-MM-dd HH:mm:ss"));
            }

            // storeFlag is the inverse of the deletion flag: isDeleted 0 gives storeFlag 1 and any
            // other value gives 0.
            v.put(COLUMN_STORE_FLAG, history.isDeleted == 0 ? 1 : 0);
            v.put(COLUMN_IS_DELETED, history.isDeleted);

        }
        v.put(COLUMN_SERVER_ID, history.serverId);
        v.put(COLUMN_SID, history.sid);
        v.put(COLUMN_SOURCE, history.source);
        // Only server rows start clean; local and merge rows stay dirty so findDirtyComics reports
        // them as unsynced.
        if (SaveMode.Server == mode) {
            v.put(COLUMN_IS_DIRTY, 0);
        } else {
            v.put(COLUMN_IS_DIRTY, 1);
        }


        return v;
    }

    /**
     * Applies a server record and then writes its serverId onto every row of that comic for this
     * user. updateServerId runs even when syncComic returns early or fails, because syncComic
     * catches every Exception itself.
     */
    public synchronized static void saveComic(Context context, HistoryComic comic) {
        syncComic(context, comic, SaveMode.Server);
        updateServerId(context, comic);
    }

    /**
     * A deleted record soft-deletes every row of the comic; otherwise a matching episode row is
     * overwritten only when it is not newer than the record, and any other record goes through
     * insertComic. Full-disk and disk I/O errors show a toast, other exceptions are only printed,
     * and nothing is rethrown.
     */
    private synchronized static void syncComic(Context context, HistoryComic history, SaveMode mode) {

        try {
            // A deletion from here is written with is_dirty 0 directly, so findDirtyComics will
            // not report it back as unsynced.
            if (1 == history.isDeleted) {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_BOOK_ID).append(" = ?");
                AccountUtils.appendPeopleIdClause(sb);

                ContentValues values = new ContentValues();
                values.put(COLUMN_IS_DELETED, 1);
                values.put(COLUMN_STORE_FLAG, 0);
                values.put(COLUMN_IS_DIRTY, 0);
                values.put(COLUMN_SERVER_ID, history.serverId);

                // Bind order matters: bookID first, then the user id for the appended people-id
                // clause.
                ComicQueries.getDatabase(context).update(TABLE_NAME, values,
                    sb.toString(), new String[]{history.comicId, AccountUtils.getUserIdString()});
            } else {
                //已经存在，则更新值查询数据库中是否已经有这条记录
                HistoryComic historyComic = findByEpisodeId(context, history.episodeId);
                // The lookup matches episodeID for this user without checking bookID, and a record
                // with episodeId 0 or below falls to the book-level branch even when a row
                // matched.
                if (history.episodeId > 0 && historyComic != null) {
                    Logger2.log("拉取", "当前用户有相同的episode");
                    // The stored timestamp text is parsed and compared with the record's
                    // clientDtUpdated; on equal times the record still wins, because only a
                    // strictly later local time keeps the local row.
                    if (!org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(historyComic.timestamp).isAfter
                            (history.clientDtUpdated)) {
                        Logger2.log("拉取", "使用服务器的episode");
                        Logger2.log("拉取", "本地episode:::" + historyComic);
                        //服务端数据最新则使用服务器数据
                        ContentValues values = toContentValues(history, mode);

                        // A downloaded copy keeps its own source and sourceType, so server
                        // progress does not point the row back at the record's source.
                        if (historyComic.sourceType == SourceType.DOWN) {
                            values.remove(COLUMN_SOURCE_TYPE);
                            values.remove(COLUMN_SOURCE);
                        }

                        //已经存在，则更新值
                        StringBuilder sb = new StringBuilder();
                        sb.append(COLUMN_BOOK_ID).append(" = ?").append(" and ").
                                append(COLUMN_EPISODE_ID).append(" = ?");
                        AccountUtils.appendPeopleIdClause(sb);
                        // client_dt_created is dropped so the row keeps the creation time it was
                        // first stored with.
                        values.remove(COLUMN_CLIENT_DT_CREATED);
                        ComicQueries.getDatabase(context).update(TABLE_NAME, values,
                            sb.toString(), new String[]{history.comicId, String.valueOf(history.episodeId),
                                        AccountUtils.getUserIdString()});

                    } else {
                        Logger2.log("拉取", "保留本地脏数据");
                        //本地数据最新则不需要更新
                    }
                } else {
                    //查询是否有该书本数据的
                    HistoryComic localData = findLatestByBookId(context, history.comicId);
                    // Only one case skips writing: the newest local row has an episode above 0
                    // while the record has episodeId exactly 0. Example: newest local episode 12
                    // and record episode 0 returns without writing or marking clean; record
                    // episode -1 or 7 goes to insertComic.
                    if (localData == null || localData.episodeId <= 0 || history.episodeId
                            != 0) {
                        Logger2.log("拉取", "服务器和本地数据的episode不同");
                        //不同episode,则新增数据
                        insertComic(context, history, mode);
                    } else {
                        Logger2.log("拉取", "本地数据有episode,服务器来的数据确是详情页,更新本地数据无任何意义");
                        return;
                    }
                }

                // Only server records mark rows clean; markClean clears is_dirty on rows of the
                // comic at or before the record's timestamp field, so rows read later stay dirty.
                if (mode == SaveMode.Server) {
                    markClean(context, history);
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
     * Saves a reading or browsing event by looking first at the newest row of the comic. UPLOAD
     * comics, and comics whose newest row has no episode, are updated in place for every row of
     * the comic; an event with no episode only refreshes the newest episode's rows; a known
     * episode is updated and a new episode gets its own row. A null history does nothing, and
     * errors are caught and reported as in syncComic.
     */
    public synchronized static void insertComic(Context context, HistoryComic history,
            SaveMode saveMode) {
        if (null != history) {
            try {
                // values is built once before branching, and the update helpers change this same
                // object by adding server_id and dropping client_dt_created.
                ContentValues values = toContentValues(history, saveMode);
                Logger2.log("insert", "*********"+values);
                //已经存在，则更新值查询数据库中是否已经有这条记录
                HistoryComic historyComic = HistoryBookDao.findLatestByBookId(context, history.comicId);
                if (null != historyComic) {
                    // The newest row's server id is carried onto updated and inserted rows, so
                    // they keep the server id already stored for the comic.
                    int serverId = historyComic.serverId;
                    // UPLOAD comics are always written with server id 0.
                    if (history.sourceType == SourceType.UPLOAD) {
                        updateByBookId(context, values, history, 0);
                    } else {
                        Logger2.log("insert", "网络漫画");
                        // With no episode on the newest row, every row of the comic is overwritten
                        // with the new values, episode included.
                        if (historyComic.episodeId <= 0) {
                            Logger2.log("insert", "第一次是详情页，这是第二次");
                            //网络漫画，并且历史记录中的Episode id 为0，说明目前的历史记录中 只有一条
                            //详情页的浏览记录，所以直接更新即可
                            updateByBookId(context, values, history, serverId);
                        } else {
                            // Example: the newest row is episode 12 and the event has episode 0;
                            // only the time, deletion, dirty and server-id columns of episode 12's
                            // rows change, so the reading position stays on 12 while its timestamp
                            // becomes the event's.
                            if (history.episodeId <= 0) {
                                Logger2.log("insert", "当前的上一条记录是在阅读区插入,表示在漫画详情插入");
                                //如果服务器来的为0，本地数据有episode,另是处于详情页插入
                                ContentValues newValues = new ContentValues();

                                newValues.put(COLUMN_TIMESTAMP, history.timestamp);
                                newValues.put(COLUMN_CLIENT_DT_UPDATED, history.timestamp);
                                newValues.put(COLUMN_DT_UPDATED, history.timestamp);
                                newValues.put(COLUMN_STORE_FLAG, 1);
                                newValues.put(COLUMN_IS_DELETED, 0);
                                // In Server mode is_dirty is left as stored rather than set to 0.
                                if (SaveMode.Server != saveMode) {
                                    newValues.put(COLUMN_IS_DIRTY, 1);
                                }

                                Logger2.log("insert", ""+historyComic.episodeId);
                                Logger2.log("insert", ""+newValues);
                                updateByEpisodeId(context, newValues, historyComic, serverId);
                            } else {

                                // This lookup is by episode id for the user, regardless of which
                                // comic the row belongs to.
                                HistoryComic tmpComic = HistoryBookDao.findByEpisodeId(context,
                                    history.episodeId);
                                if (null != tmpComic) {
                                    Logger2.log("insert", "阅读器，仅更新本剧集");
                                    //阅读器中浏览，并且集数相同，则以最新时间为准
                                    updateByEpisodeId(context, values, history, serverId);

                                } else {
                                    Logger2.log("insert", "阅读器，新增");
                                    //阅读器中插入不同集数的画册
                                    values.put(COLUMN_SERVER_ID, serverId);

                                    // For server records, when the episode's download status is
                                    // DONE the new row points at the downloaded copy: source comes
                                    // from EpisodeTable and sourceType becomes DOWN.
                                    if (SaveMode.Server == saveMode) {
                                        DownloadEpisode.DownloadStatus downloadStatus =
                                                DownloadEpisode.DownloadStatus.fromValue(
                                                        DownloadTaskDao.getDownStatusBySectionId(context,
                                                                history.episodeId));
                                        if (DownloadEpisode.DownloadStatus.DONE == downloadStatus) {
                                            //下载完成，则以本地下载的资源帮助当前更新，否则不主动更新

                                            values.put(COLUMN_SOURCE, EpisodeTable.getEpisodeSource(
                                                    context, history.episodeId));
                                            values.put(COLUMN_SOURCE_TYPE,
                                                    SourceType.DOWN.getValue());
                                        }
                                    }
                                    ComicQueries.getDatabase(context).insert(TABLE_NAME, null,
                                            values);
                                }
                            }
                        }

                    }

                    // Reading a comic whose newest row was deleted saves a sync marker through
                    // UserSynDao, except for server records.
                    if (historyComic.isDeleted == 1 && SaveMode.Server != saveMode) {
                        UserSynDao.saveUserSyn(context, HistorySync2.newUserSyn(context, TimeUtils.getServerTime()));
                    }
                } else {
                    // No row exists yet for this comic and user, so the values are inserted as
                    // built.
                    Logger2.log("insert", "第一次是详情页");
                    ComicQueries.getDatabase(context).insert(TABLE_NAME, null, values);
                    // 需要保存同步记录
                    if (history.sourceType != null && history.sourceType != SourceType.UPLOAD && SaveMode.Server != saveMode) {
                        UserSynDao.saveUserSyn(context, HistorySync2.newUserSyn(context, TimeUtils.getServerTime()));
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
    }

    /**
     * Applies values to every row of the comic for this user after forcing server_id to the given
     * id and removing client_dt_created from the caller's object. update returns a count of zero
     * or more, so true means only that no exception was thrown; a null history gives false.
     */
    private synchronized static boolean updateByBookId(Context context, ContentValues values,
            HistoryComic history, int serverId) {

        boolean result = false;
        if (history != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_BOOK_ID).append(" = ?");
                AccountUtils.appendPeopleIdClause(sb);

                String clause[] = {history.comicId, AccountUtils.getUserIdString()};
                //update server_id;
                values.put(COLUMN_SERVER_ID, serverId);
                values.remove(COLUMN_CLIENT_DT_CREATED);
                //已经存在，则更新值
                int row = ComicQueries.getDatabase(context).update(TABLE_NAME, values,
                        sb.toString(), clause);
                result = row >= 0;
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
     * Same as updateByBookId, but rows are matched by episode id for this user, whichever comic
     * they belong to.
     */
    private synchronized static boolean updateByEpisodeId(Context context, ContentValues values,
            HistoryComic history, int serverId) {

        boolean result = false;
        if (history != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_EPISODE_ID).append(" = ?");
                AccountUtils.appendPeopleIdClause(sb);

                String clause[] = {String.valueOf(history.episodeId), AccountUtils.getUserIdString()};
                //update server_id;
                values.put(COLUMN_SERVER_ID, serverId);
                values.remove(COLUMN_CLIENT_DT_CREATED);
                //已经存在，则更新值
                int row = ComicQueries.getDatabase(context).update(TABLE_NAME, values,
                        sb.toString(), clause);
                result = row >= 0;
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
     * Returns the first row matching the episode id for this user with no ordering, so with
     * several matches any one may come back; null when none match or the query fails. Only
     * identity, position, source and timestamp are read; serverId, isDeleted and the dirty flag
     * are not.
     */
    public synchronized static HistoryComic findByEpisodeId(Context context, int episodeId) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(COLUMN_EPISODE_ID).append(" = ?");
            AccountUtils.appendPeopleIdClause(sb);
            String clause[] = {Integer.toString(episodeId), AccountUtils.getUserIdString()};
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null,
                    sb.toString(), clause, null, null, null);

            // The loop returns on its first pass, so it works as a single-row read.
            while (cursor.moveToNext()) {
                HistoryComic hc = new HistoryComic();
                hc.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                hc.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
                hc.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
                hc.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
                hc.pageIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_INDEX));
                hc.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                hc.source = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                hc.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                return hc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 获取本地最新的一条该书的浏览数据
     * @param context 上下文语句
     * @param bookId 漫画ID
     * @return HistoryComic
     */
    private static HistoryComic findLatestByBookId(Context context, String bookId) {
        // Not synchronized, but private and called only from syncComic and insertComic, which
        // already hold the class lock. Reads the newest row of the comic by timestamp text order.
        StringBuilder sb = new StringBuilder();
        sb.append(COLUMN_BOOK_ID).append(" = ?");
        AccountUtils.appendPeopleIdClause(sb);
        String clause[] = {bookId, AccountUtils.getUserIdString()};
        Cursor cursor = null;
        try {
            // This fixed projection order is what lets episode id, server id and deletion flag be
            // read by index 0, 1 and 2.
            String TARGET_COLUMNS[] = {COLUMN_EPISODE_ID, COLUMN_SERVER_ID, COLUMN_IS_DELETED,
                    COLUMN_DT_UPDATED, COLUMN_TIMESTAMP};
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, TARGET_COLUMNS,
                    sb.toString(), clause, null, null, COLUMN_TIMESTAMP + " desc");
            if (cursor.moveToFirst()) {
                HistoryComic hc = new HistoryComic();
                hc.episodeId = cursor.getInt(0);
                hc.serverId = cursor.getInt(1);
                hc.isDeleted = cursor.getInt(2);
                hc.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                String updatedTime = cursor.getString(cursor.getColumnIndex(COLUMN_DT_UPDATED));
                // dt_updated is parsed only when non-empty, so dtUpdated can stay null on the
                // result.
                if (!TextUtils.isEmpty(updatedTime)) {
                    hc.dtUpdated = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime
                            (updatedTime);
                }
                return hc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Soft-deletes every history row of the current user and marks them dirty so the deletions
     * show as unsynced; all time columns get the current server time.
     */
    public synchronized static boolean markAllDeleted(Context context) {
        boolean result = false;
        try {
            String clause[] = {AccountUtils.getUserIdString()};
            ContentValues values = new ContentValues();
            values.put(COLUMN_STORE_FLAG, 0);
            values.put(COLUMN_IS_DELETED, 1);
            values.put(COLUMN_IS_DIRTY, 1);

            String timeStamp = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");
            values.put(COLUMN_DT_UPDATED, timeStamp);
            values.put(COLUMN_TIMESTAMP, timeStamp);
            values.put(COLUMN_CLIENT_DT_UPDATED, timeStamp);
            int row = ComicQueries.getDatabase(context).update(TABLE_NAME, values,
                AccountUtils.getPeopleIdClause(), clause);
            // true only when at least one row changed, so an account with no history gives false.
            result = (row > 0);

            //保存同步记录,无论是否删除成功，都要更新时间戳
            UserSynDao.saveUserSyn(context, HistorySync2.newUserSyn(context, TimeUtils
                    .getServerTime()));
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
     * The same soft delete for one comic's rows, returning true when at least one row changed.
     */
    public synchronized static boolean markDeleted(Context context, HistoryComic history) {
        boolean result = false;
        if (null != history) {
            try {
                StringBuilder clause = new StringBuilder();
                clause.append(COLUMN_BOOK_ID).append(" = ? ");
                AccountUtils.appendPeopleIdClause(clause);
                String clauseValues[] = {history.comicId, AccountUtils.getUserIdString()};

                ContentValues values = new ContentValues();
                values.put(COLUMN_STORE_FLAG, 0);
                values.put(COLUMN_IS_DELETED, 1);
                values.put(COLUMN_IS_DIRTY, 1);

                String timeStamp = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");
                values.put(COLUMN_DT_UPDATED, timeStamp);
                values.put(COLUMN_TIMESTAMP, timeStamp);
                values.put(COLUMN_CLIENT_DT_UPDATED, timeStamp);
                int row = ComicQueries.getDatabase(context).update(TABLE_NAME, values,
                        clause.toString(), clauseValues);
                result = (row > 0);
                // The sync marker is skipped for UPLOAD comics and for a null source type.
                if (null != history.sourceType && history.sourceType != SourceType.UPLOAD) {
                    //保存同步记录,无论是否删除成功，都要更新时间戳
                    UserSynDao.saveUserSyn(context, HistorySync2.newUserSyn(context, TimeUtils
                            .getServerTime()));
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
     * Soft-deletes each listed comic inside one transaction, reusing the same values and where
     * clause and changing only the bind values. Each element is cast to HistoryComic; any
     * exception, including an element of another type, leaves the transaction unmarked so
     * endTransaction rolls back every update, and the method returns false without saving the sync
     * marker.
     */
    public synchronized static boolean markDeletedBatch(Context context, List<TimeStampComp> list) {
        boolean result = false;
        if (null != list) {
            try {
                StringBuilder clause = new StringBuilder();
                clause.append(COLUMN_BOOK_ID).append(" = ? ");
                AccountUtils.appendPeopleIdClause(clause);

                SQLiteDatabase db = ComicQueries.getDatabase(context);

                ContentValues values = new ContentValues();
                values.put(COLUMN_STORE_FLAG, 0);
                values.put(COLUMN_IS_DELETED, 1);
                values.put(COLUMN_IS_DIRTY, 1);

                String timeStamp = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");
                values.put(COLUMN_DT_UPDATED, timeStamp);
                values.put(COLUMN_TIMESTAMP, timeStamp);
                values.put(COLUMN_CLIENT_DT_UPDATED, timeStamp);
                if (null == list) {
                    int row = db.update(TABLE_NAME, values,
                        AccountUtils.getPeopleIdClause(), new String[]{AccountUtils.getUserIdString()});
                    result = (row >= 0);
                } else {
                    db.beginTransaction();
                    try {
                    for (TimeStampComp history : list) {
                        String clauseValues[] = {((HistoryComic) history).comicId,
                                AccountUtils.getUserIdString()};
                        db.update(TABLE_NAME, values, clause.toString(), clauseValues);
                    }
                    // Reached only when every element updated without throwing; without this call
                    // endTransaction would roll the batch back.
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // true once the transaction commits, even if no listed comic matched a row.
                    result = true;
                }
                //保存同步记录,无论是否删除成功，都要更新时间戳
                UserSynDao.saveUserSyn(context, HistorySync2.newUserSyn(context, TimeUtils
                        .getServerTime()));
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
     * Returns the newest row of the comic for this user, or null; timestamp, serverId and the
     * flags are not read.
     */
    public synchronized static HistoryComic findByBookId(Context context, String bookId) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(COLUMN_BOOK_ID).append(" = ?");
            AccountUtils.appendPeopleIdClause(sb);
            String clause[] = {bookId, AccountUtils.getUserIdString()};
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null,
                    sb.toString(), clause, null, null, COLUMN_TIMESTAMP + " desc");

            while (cursor.moveToNext()) {
                HistoryComic hc = new HistoryComic();
                hc.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                hc.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
                hc.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
                hc.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
                hc.pageIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_INDEX));
                hc.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                hc.source = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                return hc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Like findByEpisodeId but ordered by timestamp descending, so the newest match comes back;
     * the timestamp itself is not filled in.
     */
    public synchronized static HistoryComic findLatestByEpisodeId(Context context, int episodeId) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(COLUMN_EPISODE_ID).append(" = ?");
            AccountUtils.appendPeopleIdClause(sb);
            String clause[] = {String.valueOf(episodeId), AccountUtils.getUserIdString()};
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null,
                    sb.toString(), clause, null, null, COLUMN_TIMESTAMP + " desc");

            while (cursor.moveToNext()) {
                HistoryComic hc = new HistoryComic();
                hc.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                hc.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
                hc.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
                hc.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
                hc.pageIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_INDEX));
                hc.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                hc.source = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                return hc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;

    }

    /**
     * Newest row with the given resID for this user, filled with the same fields as findByBookId.
     */
    public synchronized static HistoryComic findByResId(Context context, int resId) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(COLUMN_RES_ID).append(" = ?");
            AccountUtils.appendPeopleIdClause(sb);
            String clause[] = {String.valueOf(resId), AccountUtils.getUserIdString()};
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null,
                    sb.toString(), clause, null, null, COLUMN_TIMESTAMP + " desc");

            while (cursor.moveToNext()) {
                HistoryComic hc = new HistoryComic();
                hc.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                hc.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
                hc.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
                hc.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
                hc.pageIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_INDEX));
                hc.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                hc.source = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                return hc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Looks up the newest row carrying the object's serverId and fills the full set of sync
     * fields; a null argument returns null at once.
     */
    public synchronized static HistoryComic findByServerId(Context context, HistoryComic history) {
        if (history == null)
            return null;
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(COLUMN_SERVER_ID).append(" = ?");
            AccountUtils.appendPeopleIdClause(sb);
            String clause[] = {Integer.toString(history.serverId), AccountUtils.getUserIdString()};
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null,
                    sb.toString(), clause, null, null, COLUMN_TIMESTAMP + " desc");

            while (cursor.moveToNext()) {
                HistoryComic hc = new HistoryComic();
                hc.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                hc.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
                hc.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
                hc.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
                hc.pageIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_INDEX));
                hc.sourceType = SourceType.fromValue(cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                hc.source = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                hc.isDeleted = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETED));
                org.joda.time.format.DateTimeFormatter df = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                // clientDtUpdated is taken from the timestamp column, while dtUpdated is parsed
                // only when dt_updated is non-empty; a parse failure is caught and the method
                // returns null.
                hc.clientDtUpdated = df.parseDateTime(cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
                hc.serverId = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID));
                hc.peopleId = cursor.getInt(cursor.getColumnIndex(COLUMN_PEOPLE_ID));
                hc.isDirty = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DIRTY));

                String updatedTime = cursor.getString(cursor.getColumnIndex(COLUMN_DT_UPDATED));
                if (!TextUtils.isEmpty(updatedTime)) {
                    hc.dtUpdated = df.parseDateTime(updatedTime);
                }
                return hc;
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
     * Applies a server record without the extra server-id pass that saveComic makes; null is
     * ignored.
     */
    public synchronized static void syncFromServer(Context context, HistoryComic history) {
        if (history != null)
            syncComic(context, history, SaveMode.Server);
    }

    /**
     * Writes the object's serverId onto every row of the comic for this user; returns true unless
     * history is null or an exception was thrown.
     */
    public synchronized static boolean updateServerId(Context context, HistoryComic history) {

        boolean result = false;
        if (history != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_BOOK_ID).append(" = ? ");
                AccountUtils.appendPeopleIdClause(sb);
                String clause[] = { history.comicId, AccountUtils.getUserIdString() };

                ContentValues v = new ContentValues();
                v.put(COLUMN_SERVER_ID, history.serverId);
                int row = ComicQueries.getDatabase(context).update(TABLE_NAME, v, sb.toString(),
                        clause);
                result = (row >= 0);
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
     * Clears is_dirty on rows of the comic whose timestamp is at or before the object's timestamp.
     * The comparison is on text, which follows time order because the "yyyy-MM-dd HH:mm:ss" form
     * is zero-padded with the largest unit first.
     */
    public synchronized static boolean markClean(Context context, HistoryComic history) {

        boolean result = false;
        if (history != null) {
            try {

                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_BOOK_ID).append(" = ? and ").
                        append(COLUMN_TIMESTAMP).append(" <= ? ");
                AccountUtils.appendPeopleIdClause(sb);

                String clause[] = { history.comicId, history.timestamp, AccountUtils.getUserIdString() };

                ContentValues v = new ContentValues();
                v.put(COLUMN_IS_DIRTY, 0);

                int row = ComicQueries.getDatabase(context).update(TABLE_NAME, v, sb.toString(),
                        clause);
                result = (row >= 0);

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
     * Returns an object holding only comicId and dtUpdated from the comic's newest row; an empty
     * dt_updated fails to parse, which is caught and gives null.
     */
    public synchronized static HistoryComic findUpdatedTime(Context context, HistoryComic comic) {
        if (null == comic)
            return null;
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(COLUMN_BOOK_ID).append(" = ?");
            AccountUtils.appendPeopleIdClause(sb);

            String clause[] = { comic.comicId, AccountUtils.getUserIdString() };
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null,
                    sb.toString(), clause, null, null, COLUMN_TIMESTAMP + " desc");

            while (cursor.moveToNext()) {
                HistoryComic hc = new HistoryComic();
                hc.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                String updatedTime = cursor.getString(cursor.getColumnIndex(COLUMN_DT_UPDATED));
                hc.dtUpdated = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(updatedTime);
                return hc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Stores server ids returned for uploaded records; only the Insert operation type does
     * anything, and a null or empty array returns at once. Each element's "comic" object supplies
     * the "comic_id" that selects the rows, and the element's own "id" becomes their server_id.
     */
    public synchronized static void updateServerIds(Context context, JSONArray array,
            AbstractSync.OperationType type) {
        if (array == null || array.length() == 0)
            return;

        if (type == AbstractSync.OperationType.Insert) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                db.beginTransaction();
                // All updates share one transaction, so an element without a "comic" object
                // throws, skips setTransactionSuccessful and rolls back the whole array.
                try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_BOOK_ID).append(" = ?");
                AccountUtils.appendPeopleIdClause(sb);
                for (int i=0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    JSONObject comicObj = object.optJSONObject("comic");
                    String clause[] = { comicObj.optString("comic_id"),  AccountUtils.getUserIdString()};
                    ContentValues v = new ContentValues();
                    // optString gives the id as text; SQLite's integer affinity on server_id
                    // stores a numeric string as an integer.
                    v.put(COLUMN_SERVER_ID, object.optString("id"));
                    ComicQueries.getDatabase(context).update(TABLE_NAME, v, sb.toString(),
                            clause);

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
     * Copies the display fields of a history entry into a new OnlineComic; episode, page and sync
     * fields are not carried over.
     */
    public static OnlineComic toOnlineComic(HistoryComic item) {
        OnlineComic comic = new OnlineComic();
        comic.author = item.author;
        comic.cover = item.coverPath;
        comic.description = item.description;
        comic.comicId = item.comicId;
        comic.name = item.name;
        comic.source = item.source;
        comic.sourceType = item.sourceType;
        comic.timestamp = item.timestamp;

        return comic;


    }


    /**
     * 查找未同步的数据，同一bookId只取timestamp最新的一条
     *
     * @param context 上下文语句
     * @return 未同步的历史记录，无数据时为null
     */
    public static synchronized List<HistoryComic> findDirtyComics(Context context) {
        List<HistoryComic> resultList = null;
        Cursor cursor = null;
        try {
            String bind[] = { AccountUtils.getUserIdString(),
                    "1",
                    AccountUtils.getUserIdString()};

            // Keeps, for this user, rows whose sourceType is not 1 and that have no newer row of
            // the same comic; group by bookID keeps one row when the newest time is shared. The
            // newness check ignores sourceType.
            cursor = ComicQueries.getDatabase(context).rawQuery(
                    "select * from "+ TABLE_NAME +" h where people_id = ? and sourceType != ? " +
                            "and not exists (select * from "+TABLE_NAME+" where people_id = ? " +
                            "and h.bookID = bookID and h.timestamp < timestamp)" +
                            " group by bookID",
                bind);

            // null when the query finds nothing, an empty list when it finds only clean rows.
            if (cursor != null && cursor.getCount() > 0) {
                resultList = new ArrayList<HistoryComic>();
                while (cursor.moveToNext()) {

                    int dirty = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DIRTY));
                    // The dirty check runs after the newest-row selection, so a comic whose newest
                    // row is clean is left out even if older rows are dirty.
                    if (dirty > 0) {
                        HistoryComic hisComic = new HistoryComic();
                        hisComic.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                        hisComic.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
                        hisComic.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
                        hisComic.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
                        hisComic.pageIndex =  cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_INDEX));
                        hisComic.serverId = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID));
                        hisComic.isDeleted = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETED));
                        hisComic.sid = cursor.getInt(cursor.getColumnIndex(COLUMN_SID));
                        hisComic.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));

                        resultList.add(hisComic);
                    }
                }
                if (resultList.size() > 0) {
                    Logger2.log("dirty", ""+resultList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * 查找未写入同步的本地数据数据
     * @param context 上下文语句
     * @return 是否存在未登录时保存的浏览记录
     */
    public static synchronized boolean hasUnsyncedComics(Context context) {
        boolean isSyncLocal =false;
        Cursor cursor = null;
        try {
            // Looks for people_id 0 rows with storeFlag 1 that are the newest of their comic among
            // people_id 0 rows. The newness check ignores storeFlag, so a comic whose newest row
            // is deleted is not counted even if an older row is live; any failure gives false.
            cursor = ComicQueries.getDatabase(context).rawQuery("select * from "+ TABLE_NAME +
                " h where people_id = 0 and storeFlag = 1 and not exists (select * from "+
                TABLE_NAME +" where people_id = 0 and h.bookID = bookID and h.timestamp < " +
                    "timestamp)", null);
            if (cursor != null && cursor.getCount() > 0) {
                isSyncLocal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSyncLocal;
    }


    /**
     * 合并用户登录之前的浏览记录
     *
     * @param context 上下文语句
     * @return boolean
     */
    public static synchronized boolean mergeLocalHistory(Context context) {
        // Moves every live people_id 0 row into the current account: each is replayed through
        // syncComic in merge mode, which writes people_id from the account and keeps the row
        // dirty, and then every people_id 0 row, live or deleted, is removed. Returns true even
        // when an exception stops the merge.
        StorageUtils.logDebug("historybook merge start==========================================================");
        Cursor cursor = null;
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        try {
            cursor = db.rawQuery("select * from "
                + TABLE_NAME + " h where people_id = 0 " +
                "and storeFlag = 1", null);

            while (cursor.moveToNext()) {
                HistoryComic historyComic = new HistoryComic();
                historyComic.comicId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
                historyComic.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
                historyComic.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
                historyComic.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
                historyComic.pageIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_INDEX));
                historyComic.serverId = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID));
                historyComic.isDeleted = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETED));
                historyComic.sid = cursor.getInt(cursor.getColumnIndex(COLUMN_SID));
                historyComic.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                // The timestamp column also fills clientDtUpdated, so merged rows keep their
                // original read time instead of the merge time.
                historyComic.clientDtUpdated = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                        .parseDateTime(cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
                historyComic.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));

                historyComic.sourceType = SourceType.fromValue(
                        cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_TYPE)));
                // Integer.valueOf throws NumberFormatException for a non-numeric account id, which
                // stops the merge before the delete and leaves all people_id 0 rows in place.
                historyComic.peopleId=Integer.valueOf(AccountUtils.getUserIdString());
                historyComic.sid = cursor.getInt(cursor.getColumnIndex(COLUMN_SID));
                historyComic.source = cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE));
                HistoryBookDao.syncComic(context, historyComic, SaveMode.merge);
                StorageUtils.logDebug("historybook merge handleSynchrodataToDB item:"+historyComic);
            }
            // 去除旧的同步记录
            db.delete(TABLE_NAME, COLUMN_PEOPLE_ID + " = 0", null);
            // After the delete, a sync marker stamped with the current server time is saved.
            UserSynDao.saveUserSyn(context, HistorySync2.newUserSyn(context, TimeUtils.getServerTime
                ()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        StorageUtils.logDebug("historybook merge end==========================================================");
        return true;

    }

    /**
     * 上报给同步未同步的历史纪录
     *
     * @param context 上下文语句
     * @return int
     */
    public static synchronized int reportUnsyncedCount(Context context) {
        // Counts comics of this user whose newest live row (storeFlag 1) is not of sourceType 1,
        // whether dirty or not. The count is stored as a UserSyn of type History whose comicId
        // field holds the user id and whose synStatus holds the count; a failed query returns 0.
        Cursor cursor = null;
        int count = 0;
        try {
            UserSyn userSyn = null;
            String bindTag[] = { "1",
                    AccountUtils.getUserIdString(),
                    "1",
                    "1",AccountUtils.getUserIdString()};
            cursor = ComicQueries.getDatabase(context).rawQuery("select * from "+ TABLE_NAME +" h " +
                    "where " +
                    "storeFlag = ? and people_id = ? and sourceType != ? " +
                    "and not exists (select * from "
                    + TABLE_NAME + " where storeFlag = ? and people_id " +
                    "= ? and h.bookID = bookID and h.timestamp < timestamp)" +
                    " group by bookID", bindTag);
            // group by bookID leaves one row per qualifying comic, so getCount is a count of
            // comics, not of rows.
            count = cursor.getCount();
            userSyn = new UserSyn();
            userSyn.comicId = AccountUtils.getUserIdString();
            userSyn.synType = UserSyn.SynType.History;
            userSyn.synStatus = count;
            UserSynDao.saveUserSyn(context, userSyn);
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return count;
    }



    /**
     * Clears is_dirty on rows matching each item's serverId for this user in one transaction,
     * which rolls back entirely if any update throws. Matching is by server id alone, so an item
     * whose serverId is 0 matches every row still holding the column's default of 0.
     */
    public static synchronized void markSynced(Context context, List<HistoryComic>list) {
        if (null != list) {

            try {
                StringBuilder whereClause = new StringBuilder();
                whereClause.append(COLUMN_SERVER_ID).append(" = ? ");
                AccountUtils.appendPeopleIdClause(whereClause);
                String where = whereClause.toString();
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                ContentValues tmp = new ContentValues();
                tmp.put(COLUMN_IS_DIRTY, 0);
                db.beginTransaction();
                try {

                for (int i = 0; i < list.size(); i++) {
                    db.update(TABLE_NAME, tmp, where,
                            new String[] { String.valueOf(list.get(i).serverId), AccountUtils.getUserIdString() });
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
     * Same as markSynced for a single item, without a transaction.
     */
    public static synchronized void markSyncedOne(Context context, HistoryComic comic) {
        if (null != comic) {

            try {
                StringBuilder whereClause = new StringBuilder();
                whereClause.append(COLUMN_SERVER_ID).append(" = ?");
                AccountUtils.appendPeopleIdClause(whereClause);
                String where = whereClause.toString();
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                ContentValues tmp = new ContentValues();
                tmp.put(COLUMN_IS_DIRTY, 0);

                db.update(TABLE_NAME,tmp, where, new String[]{String.valueOf(comic.serverId), AccountUtils.getUserIdString()});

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
     * The mode read by toContentValues: Server rows are written clean with the object's times,
     * local rows dirty with fresh times and always with an episode id, and merge rows dirty with
     * the object's times. syncComic calls markClean afterwards only in Server mode.
     */
    public static enum SaveMode {
        Server,//服务端拉取数据
        local, //本地阅读或者浏览时候保存记录
        merge, //登录后合并本地数据
    }
}
