/*
 * Builds a SQLite view of download tasks whose downStatus is 4, joined to their episode, reading
 * history, book site and comic metadata, and reads it for the account returned by
 * AccountUtils.getUserIdString(). createDoneEpisodeView has to run on the database before any of
 * the three queries, which all open it through ComicQueries.getDatabase. queryLatestDoneTime and
 * queryDownloadedComics close their cursors themselves, while queryDoneEpisodes hands an open
 * cursor to its caller. Each query prints any exception and then returns null, so null stands for
 * both no data and failure.
 */
package net.nornevo.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.bookshelf.DoneEpListFragment;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.AccountUtils;

public class DoneEpisodeQuery {

    /**
     * The left joins keep a task row even when it has no episode, history or site row, but the
     * where test on m.comicID drops tasks without comic metadata. History joins only for the same
     * people_id and a pageIndex of 0 or more, so htimestamp is null when the user has no such
     * history, and an episode with several matching history rows appears once per row. The select
     * order fixes the positions queryDownloadedComics reads: comicId 4, htimestamp 6, comicName 8,
     * comicAuthor 9, ComicCover 10, timestamp 11.
     */
    private static final String CREATE_VIEW_DONE_EPISODE_SQL =
            "CREATE VIEW view_done_episode AS SELECT t.sectionId as episodeId,e.episodeSource as source,"
                    + "e.episodeName,h.pageIndex,t.cartoonId as comicId,s.site_name,h.timestamp as htimestamp,"
                    + "t.resId,m.comicName,m.comicAuthor,m.ComicCover,m.timestamp,t.people_id  as people_id,"
                    + "e.episodefirstpage FROM task_download t"
                    + " left join res_episode e on t.sectionId = e.episodeID"
                    + " left join history_book h on h.episodeID = e.episodeID and h.pageIndex >= 0"
                    + " and h.people_id = t.people_id"
                    + " left join res_book b on t.resId = b.resID"
                    + " left join res_site s on b.siteID = s.siteID"
                    + " left join meta_comic m on m.comicID = t.cartoonId"
                    + " where t.downStatus = 4 and m.comicID is not null"
                    + " order by t.sectionId asc";
    private static final String DROP_VIEW_DONE_EPISODE_SQL =
            "drop view if exists view_done_episode";


    private static final String TABLE_VIEW_HISTORY = "view_done_episode";


    /**
     * Dropping first lets a changed definition replace the stored view, since a plain CREATE VIEW
     * fails when the view already exists.
     */
    public static void createDoneEpisodeView(SQLiteDatabase db) {
        db.execSQL(DROP_VIEW_DONE_EPISODE_SQL);
        db.execSQL(CREATE_VIEW_DONE_EPISODE_SQL);
    }

    /**
     * 返回看过该漫画所有打开过的章节的最近时间
     */
    public synchronized static String queryLatestDoneTime(final Context context,
                                                          final String comicId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            // The group by carried in the selection string gives at most one row: the latest
            // htimestamp over all of the comic's rows for this user. max skips null htimestamps,
            // so a comic whose episodes have no history still yields a row, holding null.
            cursor = db.query(TABLE_VIEW_HISTORY, new String[]{"max(htimestamp)"},
                    "comicId = ? and people_id = ? group by comicId",
                    new String[]{comicId, AccountUtils.getUserIdString()}, null, null, null);
            // With no matching rows there is no group and no row, and the method falls through to
            // return null.
            if (cursor.moveToNext()) {
                return cursor.getString(0);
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
     * Grouping by episodeId folds the duplicate rows the history join can produce into one per
     * episode, ordered by ascending episodeId. The cursor is returned open inside a
     * LocalEpisodeCursor, so the caller owns it and must close it; an exception yields null.
     */
    public synchronized static DoneEpListFragment.LocalEpisodeCursor queryDoneEpisodes(final Context context,
                                                                                       final
                                                                                       String comicId) {
        DoneEpListFragment.LocalEpisodeCursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            Cursor tempCursor = db.query(TABLE_VIEW_HISTORY, null,
                    "comicId = ? and people_id = ? group by episodeId",
                    new String[]{comicId, AccountUtils.getUserIdString()}, null, null,
                    "episodeId asc");
            cursor = new DoneEpListFragment.LocalEpisodeCursor(tempCursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public static List<MyComic> queryDownloadedComics(final Context context) {
        List<MyComic> comicList = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            // One row per episodeId, so a comic with three done episodes becomes three MyComic
            // entries; rows are sorted by the comic metadata timestamp, newest first.
            String sql = "select * from " + TABLE_VIEW_HISTORY
                    + " where people_id = ? group by episodeId order by timestamp desc";
            cursor = db.rawQuery(sql,
                    new String[] {AccountUtils.getUserIdString()});

            // The list is created only when rows exist, so an empty result returns null rather
            // than an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                comicList = new ArrayList<>();
                // columns are read by their position in view_done_episode
                while (cursor.moveToNext()) {
                    MyComic comic = new MyComic();
                    comic.comicId = cursor.getString(4);
                    comic.name = cursor.getString(8);
                    comic.author = cursor.getString(9);
                    comic.coverPath = cursor.getString(10);
                    comic.timestamp = cursor.getString(11);
                    comic.historyTimestamp = cursor.getString(6);
                    comic.sourceType = SourceType.DOWN;
                    comicList.add(comic);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comicList;
    }
}
