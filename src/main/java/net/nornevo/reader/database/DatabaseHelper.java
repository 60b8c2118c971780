/*
 * Opens the app's SQLite database "nornevo" through one lazily created helper, and creates or
 * migrates its schema to DATABASE_VERSION. getDatabase caches a single writable handle and turns
 * on write-ahead logging unless a stored flag turns it off. onCreate creates the tables and then
 * the extra objects from HistoryViewQuery and DoneEpisodeQuery. onUpgrade applies steps keyed by
 * the old version, then runs table creation and the extra objects again.
 */
package net.nornevo.reader.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.database2.AnimationTable;
import net.nornevo.reader.database2.ContentDb;
import net.nornevo.reader.database2.FavoriteAnimationDb;
import net.nornevo.reader.database2.HistoryAnimationDao;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.StorageUtils;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the old number; each migration
     * step in onUpgrade checks oldVersion against the version that introduced it.
     */
    private static final int DATABASE_VERSION = 23;
    public static final String DATABASE_NAME = "nornevo";
    private static volatile SQLiteDatabase database;
    private static volatile DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The handle is opened once and reused. If opening fails, the exception is handled here and
     * null is returned, and the next call tries again. A can't-open error stores a flag so the
     * next attempt skips write-ahead logging; disk-IO and full-database errors show a long toast.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        synchronized (LOG_TAG) {
            if (database == null || instance == null) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
                try {
                    database = instance.getWritableDatabase();
                    ComicKongApp comicKongApp = ComicKongApp.getInstance();
                    if (comicKongApp
                            .getBoolean2("enableWriteAheadLogging", true)) {
                        database.enableWriteAheadLogging();
                    }
                } catch (SQLiteDiskIOException e) {
                    AppUtils.showLongToast("你的内存已满，请删除不常用程序");
                    e.printStackTrace();
                } catch (SQLiteCantOpenDatabaseException e) {
                    ComicKongApp comicKongApp = ComicKongApp.getInstance();
                    comicKongApp.putBoolean2("enableWriteAheadLogging", false);
                    e.printStackTrace();
                } catch (SQLiteFullException e) {
                    AppUtils.showLongToast("数据库已满，请清除应用数据");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return database;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StorageUtils.logDebug("数据库第一次创建");
        // Turns on foreign-key enforcement for this connection before any table is created.
        db.execSQL("PRAGMA foreign_keys=ON;");
        createTables(db);
        createExtraTables(db);
    }

    /**
     * Also runs on every upgrade, so each createTable call must succeed when its table already
     * exists.
     */
    private void createTables(SQLiteDatabase db) {
        BookMarkDb.createTable(db);
        SiteTable.createTable(db);
        ResBookTable.createTable(db);
        MetaComicDao.createTable(db);
        EpisodeTable.createTable(db);
        DownloadTaskDao.createTable(db);
        FavoriteDb.createTable(db);
        HistoryBookDao.createTable(db);
        AntiOrderDb.createTable(db);
        SearchHistoryTable.createTable(db);
        UserDao.createTable(db);
        UserSynDao.createTable(db);
        HostTable.createTable(db);
        DnsCacheDao.createTable(db);
        BlackIpDb.createTable(db);
        SlideDao.createTable(db);
        AnimationTable.createTable(db);
        ContentDb.createTable(db);
        HistoryAnimationDao.createTable(db);
        FavoriteAnimationDb.createTable(db);
        ComicCategoryDb.createTable(db);
        CommentDao.createTable(db);
        StorageUtils.logDebug("数据库表创建(如果已经创建SKIP)");
    }

    private void createExtraTables(SQLiteDatabase db) {
        HistoryViewQuery.createHistoryView(db);
        DoneEpisodeQuery.createDoneEpisodeView(db);
    }

    /**
     * Used only when upgrading from version 7 or lower.
     */
    private void dropLegacyTables(SQLiteDatabase db) {
        // 删除旧表
        SiteTable.dropTable(db);
        ResBookTable.dropTable(db);
        EpisodeTable.dropTable(db);
        ServiceVersionTable.dropTable(db);
        db.execSQL("drop table if exists net_comic");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StorageUtils.logDebug("数据库升级");
        if (oldVersion <= 7) {
            // The old comics are read from MetaBookTable before meta_comic is created, then copied
            // into it when any exist.
            dropLegacyTables(db);
            List<Comic> comics = MetaBookTable.loadComics(db);
            MetaComicDao.createTable(db);
            if (comics != null && comics.size() > 0) {
                MetaComicDao.insertComics(db, comics);
            }
        }
        // Runs after the legacy step so that dropped tables and newer tables exist before the
        // column changes below.
        createTables(db);
        try {
            // Runs on every upgrade; if the column already exists SQLite throws, the error is
            // logged, and the upgrade goes on.
            db.execSQL("alter table history_book add column storeFlag integer default 1");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        db.execSQL("drop table if exists down_url");
        // All version-16 statements share one try block: if one statement fails, the rest are
        // skipped, including the final backfill of history_book.sid from res_episode.
        if (oldVersion < 16) {
            try {
                UserSynDao.createTable(db);
                // 阅读历史表
                db.execSQL("alter table history_book add column is_deleted integer default 0");
                db.execSQL("alter table history_book add column dt_updated text");
                db.execSQL("alter table history_book add column client_dt_created text");
                db.execSQL("alter table history_book add column client_dt_updated text");
                db.execSQL("alter table history_book add column people_id integer default 0");
                db.execSQL("alter table history_book add column server_id integer default 0");
                db.execSQL("alter table history_book add column is_dirty integer default 1");
                db.execSQL("alter table history_book add column sid integer");

                // 漫画收藏表
                db.execSQL("alter table favorite add column is_deleted integer default 0");
                db.execSQL("alter table favorite add column dt_updated text");
                db.execSQL("alter table favorite add column client_dt_created text");
                db.execSQL("alter table favorite add column client_dt_updated text");
                db.execSQL("alter table favorite add column people_id integer default 0");
                db.execSQL("alter table favorite add column server_id integer default 0");
                db.execSQL("alter table favorite add column is_dirty integer default 1");

                // 下载任务表
                db.execSQL("alter table task_download add column people_id integer default 0");
                // 元数据表
                db.execSQL("alter table meta_comic add column people_id integer default 0");

                // 更新阅读历史记录的sid字段
                db.execSQL("update history_book set sid = (select serialID from res_episode r where history_book.episodeID = r.episodeID) where exists (select * from res_episode r where history_book.episodeID = r.episodeID)");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
         // Each later step has its own try block, so a failure in one step does not stop the next.
         if (oldVersion < 20) {
                        try {
                            // 版本20
                            db.execSQL("alter table res_episode add column episodefirstpage text");
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
        if (oldVersion < 21) {
            try {
                // 搜索历史版本21
                db.execSQL("alter table search_history add column seach_type integer default 0");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 22) {
            try {
                // 版本22
                db.execSQL("alter table res_episode add column positionId integer default 0");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 23) {
            try {
                // 版本23
                db.execSQL("alter table meta_comic add column user_rating real default 0");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Runs last, once every table and column change above has been applied.
        createExtraTables(db);
        StorageUtils.logDebug("数据库升级完毕");
    }

}
