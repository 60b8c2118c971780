/*
 * Keeps each user's favorite animations in the favorite_animation table, scoped to the current
 * account by the people_id column. save updates or inserts one favorite matched by user and
 * animation id. findByAnimationId and loadAll read only rows whose is_deleted flag is 0.
 * markDeleted never removes rows; it sets is_deleted and is_dirty to 1 and stamps the time, so
 * those rows disappear from both reads. loadAll also left-joins the animation table so each
 * favorite carries the animation's own columns, and AccountUtils supplies the current user id used
 * by every method.
 */
package net.nornevo.reader.database2;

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
import net.nornevo.reader.database.ComicQueries;
import net.nornevo.reader.model.Comparable.TimeStampComp;
import net.nornevo.reader.model.animation.FavoriteAnimation;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.TimeUtils;

/**
 * 存了已经收藏的所有动漫
 */
public class FavoriteAnimationDb {
    /**
     * Throws even if reached by reflection, so no instance of this helper can exist.
     */
    private FavoriteAnimationDb() {
        throw new AssertionError("can't instantiate!");
    }

    /**
     * TABLE_NAME 是数据库表名
     */
    public static final String TABLE_NAME = "favorite_animation";
    /**
     * COLUMN_** 对应的是favorite_animation表字段名
     */
    public static final String COLUMN_ANIMATION_ID = "animationId";
    /**
     * Text timestamp; both reads order by it descending, and markDeleted overwrites it with the
     * deletion time.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_CLIENT_DT_CREATED = "client_dt_created";
    public static final String COLUMN_CLIENT_DT_UPDATED = "client_dt_updated";
    public static final String COLUMN_PEOPLE_ID = "people_id";
    public static final String COLUMN_SERVER_ID = "server_id";
    /**
     * Soft-delete flag: 0 for a live favorite and 1 once markDeleted has run; new rows default to
     * 0.
     */
    public static final String COLUMN_IS_DELETED = "is_deleted";
    /**
     * New rows default to 1, and markDeleted sets it back to 1 on every row it touches.
     */
    public static final String COLUMN_IS_DIRTY = "is_dirty";

    /**
     * 数据库建表语句
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "("
            + COLUMN_ANIMATION_ID + " text ,"
            + COLUMN_TIMESTAMP + " text ,"
            + COLUMN_CLIENT_DT_CREATED + " text ,"
            + COLUMN_CLIENT_DT_UPDATED + " text ,"
            + COLUMN_PEOPLE_ID + " integer ,"
            + COLUMN_SERVER_ID + " integer ,"
            + COLUMN_IS_DELETED + " integer default 0 ,"
            + COLUMN_IS_DIRTY + " integer default 1)";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * 更新 or 插入，更新的时候根据COLUMN_ANIMATION_ID以及COLUMN_PEOPLE_ID更新，没有更新到就插入。
     * 数据库格式对应关系：
     * value           insert              value
     * ---------------------------------------------
     * getID            ->         COLUMN_ANIMATION_ID
     * serverId         ->         COLUMN_SERVER_ID
     */
    public synchronized static boolean save(Context context, FavoriteAnimation favorite) {
        // Stays false unless a row is updated or an insert returns a row id of 0 or more;
        // exceptions are caught and also leave it false.
        boolean result = false;
        if (favorite != null) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);

                // The match key is the pair of user id and animation id, so the same animation
                // saved by two accounts keeps two separate rows.
                StringBuilder selection = new StringBuilder()
                        .append(COLUMN_PEOPLE_ID).append(" = ? ").append(" and ")
                        .append(COLUMN_ANIMATION_ID).append(" = ? ");

                ContentValues values = new ContentValues();
                values.put(COLUMN_ANIMATION_ID, favorite.getId());
                values.put(COLUMN_TIMESTAMP, favorite.getTimestamp());
                values.put(COLUMN_CLIENT_DT_CREATED, favorite.getClient_dt_created());
                values.put(COLUMN_CLIENT_DT_UPDATED, favorite.getClient_dt_updated());
                values.put(COLUMN_PEOPLE_ID, favorite.getPeople_id());
                values.put(COLUMN_SERVER_ID, favorite.getServer_id());
                values.put(COLUMN_IS_DELETED, favorite.getIs_deleted());
                values.put(COLUMN_IS_DIRTY, favorite.getIs_dirty());

                // The first argument comes from AccountUtils, not from the favorite's people_id,
                // so the match always uses the currently signed-in user while the stored people_id
                // column takes the object's own value.
                int row = db.update(TABLE_NAME, values, selection.toString(), new String[]{AccountUtils.getUserIdString(), favorite.getId()});
                result = row > 0;
                // With no matching row the full value map is inserted as a new row; an insert that
                // returns -1 leaves the result false.
                if (row <= 0) {
                    long rowId = db.insert(TABLE_NAME, null, values);
                    if (rowId >= 0) {
                        result = true;
                    }
                }
            } catch (SQLiteFullException e) {
                // Disk-full and I/O errors show a user-facing toast through the application
                // instance; every other exception is only printed.
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full,
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (SQLiteDiskIOException e) {
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error,
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 根据 animationId 查找对应的收藏动画
     */
    public synchronized static FavoriteAnimation findByAnimationId(Context context, String animationId) {
        // Returns null when no live row for the current user matches; only the favorite table's
        // own columns are filled, and none of the joined animation fields are set.
        FavoriteAnimation resultAni = null;

        StringBuilder selection = new StringBuilder()
                .append(COLUMN_PEOPLE_ID).append("=?").append(" and ")
                .append(COLUMN_ANIMATION_ID).append("=?").append(" and ")
                .append(COLUMN_IS_DELETED).append("=?");
        // The third argument "0" limits the match to rows not soft-deleted by markDeleted.
        String[] selectionArgs = new String[]{AccountUtils.getUserIdString(), animationId, "0"};
        SQLiteDatabase db = ComicQueries.getDatabase(context);// 获取数据库

        // Ordering by timestamp descending means that when several rows match, the first one read
        // is the most recently stamped.
        Cursor cursor = db.query(TABLE_NAME, null, selection.toString(), selectionArgs, null, null, "timestamp desc ");
        // Reads only the first row; when that row exists the cursor is closed here, and otherwise
        // it is closed in the else branch.
        if (cursor != null && cursor.moveToNext()) {
            resultAni = new FavoriteAnimation();
            resultAni.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ANIMATION_ID)));
            resultAni.setTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
            resultAni.setIs_deleted(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETED)));
            resultAni.setIs_dirty(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DIRTY)));
            resultAni.setPeople_id(cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_ID)));
            resultAni.setServer_id(cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_ID)));
            resultAni.setClient_dt_created(cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_DT_CREATED)));
            resultAni.setClient_dt_updated(cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_DT_UPDATED)));
            cursor.close();
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return resultAni;
    }

    /**
     * 获取所有收藏的动漫
     */
    public static synchronized List<FavoriteAnimation> loadAll(Context context) {
        // Returns an empty list, never null, when nothing matches or an exception is caught. Each
        // element is a FavoriteAnimation filled from the favorite row plus the joined animation
        // row.
        List<FavoriteAnimation> list = new ArrayList<FavoriteAnimation>();
        String sql;
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder();
            // Favorite columns carry the alias h and animation columns the alias a; the animation
            // is_deleted is renamed a_is_deleted so the cursor keeps it apart from the favorite's
            // is_deleted, which keeps its plain name.
            builder.append("select ").append(" h.").append(COLUMN_ANIMATION_ID)
                    .append(" , ").append(" h.").append(COLUMN_TIMESTAMP).append(" , ").append(" h.").append(COLUMN_CLIENT_DT_CREATED)
                    .append(" , ").append(" h.").append(COLUMN_CLIENT_DT_UPDATED).append(" , ").append(" h.").append(COLUMN_PEOPLE_ID)
                    .append(" , ").append(" h.").append(COLUMN_SERVER_ID).append(" , ").append(" h.").append(COLUMN_IS_DELETED)
                    .append(" , ").append(" h.").append(COLUMN_IS_DIRTY)
                    .append(" , ").append(" a.").append("agents").append(" , ").append(" a.").append("areas").append(" , ").append(" a.").append("categories")
                    .append(" , ").append(" a.").append("characters").append(" , ").append(" a.").append("children").append(" , ").append(" a.").append("commends")
                    .append(" , ").append(" a.").append("date_next").append(" , ").append(" a.").append("date_published").append(" , ").append(" a.").append("date_updated")
                    .append(" , ").append(" a.").append("description").append(" , ").append(" a.").append("dt_created").append(" , ").append(" a.").append("dt_updated")
                    .append(" , ").append(" a.").append("favorites").append(" , ").append(" a.").append("images").append(" , ").append(" a.").append("is_deleted").append(" as a_is_deleted")
                    .append(" , ").append(" a.").append("is_enabled").append(" , ").append(" a.").append("keywords").append(" , ").append(" a.").append("languages")
                    .append(" , ").append(" a.").append("parent").append(" , ").append(" a.").append("ranks").append(" , ").append(" a.").append("rate")
                    .append(" , ").append(" a.").append("length").append(" , ").append(" a.").append("title").append(" , ").append(" a.").append("sets")
                    .append(" , ").append(" a.").append("sid").append(" , ").append(" a.").append("sources").append(" , ").append(" a.").append("staff")
                    .append(" , ").append(" a.").append("subjects").append(" , ").append(" a.").append("subtitle").append(" , ").append(" a.").append("tags")
                    .append(" , ").append(" a.").append("titles").append(" , ").append(" a.").append("type_name").append(" , ").append(" a.").append("views")
                    .append(" from ").append(TABLE_NAME).append(" h ")
                    .append(" left join ").append("animation").append(" a ").append(" on ").append(" h.").append(COLUMN_ANIMATION_ID)
                    .append(" = ").append(" a.").append("id")
                    .append(" where h.is_deleted = 0 and h." + COLUMN_PEOPLE_ID + " = ? group by h." + COLUMN_ANIMATION_ID
                            + " order by h." + COLUMN_TIMESTAMP + " desc");

            sql = builder.toString();
            // The single placeholder in the where clause takes the current user's id.
            cursor = ComicQueries.getDatabase(context).rawQuery(sql, new String[]{AccountUtils.getUserIdString()});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FavoriteAnimation favorite = new FavoriteAnimation();
                    // These fields are assigned directly with no setter and hold the stored text
                    // as-is.
                    favorite.agents = cursor.getString(cursor.getColumnIndex("agents"));
                    favorite.areas = cursor.getString(cursor.getColumnIndex("areas"));
                    favorite.categories = cursor.getString(cursor.getColumnIndex("categories"));
                    favorite.characters = cursor.getString(cursor.getColumnIndex("characters"));
                    favorite.children = cursor.getString(cursor.getColumnIndex("children"));
                    favorite.images = cursor.getString(cursor.getColumnIndex("images"));
                    favorite.keywords = cursor.getString(cursor.getColumnIndex("keywords"));
                    favorite.languages = cursor.getString(cursor.getColumnIndex("languages"));
                    favorite.ranks = cursor.getString(cursor.getColumnIndex("ranks"));
                    favorite.sources = cursor.getString(cursor.getColumnIndex("sources"));
                    favorite.staff = cursor.getString(cursor.getColumnIndex("staff"));
                    favorite.subjects = cursor.getString(cursor.getColumnIndex("subjects"));
                    favorite.tags = cursor.getString(cursor.getColumnIndex("tags"));
                    favorite.titles = cursor.getString(cursor.getColumnIndex("titles"));

                    favorite.setClient_dt_created(cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_DT_CREATED)));
                    favorite.setClient_dt_updated(cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_DT_UPDATED)));
                    favorite.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ANIMATION_ID)));
                    // Reads the favorite's own flag, which is always 0 here because the query
                    // filters on it; the animation's flag is applied further down through the
                    // boolean setter.
                    favorite.setIs_deleted(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETED)));
                    favorite.setIs_dirty(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DIRTY)));
                    favorite.setPeople_id(cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_ID)));
                    favorite.setServer_id(cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_ID)));
                    favorite.setTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP)));

                    favorite.setCommends(cursor.getInt((cursor.getColumnIndex("commends"))));
                    favorite.setDate_next(cursor.getString((cursor.getColumnIndex("date_next"))));
                    favorite.setDate_published(cursor.getString(cursor.getColumnIndex("date_published")));
                    favorite.setDate_updated(cursor.getString(cursor.getColumnIndex("date_updated")));
                    favorite.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    favorite.setDt_created(cursor.getString(cursor.getColumnIndex("dt_created")));
                    favorite.setDt_updated(cursor.getString(cursor.getColumnIndex("dt_updated")));
                    favorite.setFavorites(cursor.getInt(cursor.getColumnIndex("favorites")));
                    // Values above 0 count as true; a null from a missing animation row does not
                    // count as true.
                    favorite.setIs_deleted(cursor.getInt(cursor.getColumnIndex("a_is_deleted")) > 0);
                    favorite.setIs_enabled(cursor.getInt(cursor.getColumnIndex("is_enabled")) > 0);
                    favorite.setParent(cursor.getInt(cursor.getColumnIndex("parent")));
                    favorite.setRate(cursor.getString((cursor.getColumnIndex("rate"))));
                    favorite.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    favorite.setSets(cursor.getInt(cursor.getColumnIndex("sets")));
                    favorite.setSid(cursor.getInt(cursor.getColumnIndex("sid")));
                    favorite.setType(cursor.getString(cursor.getColumnIndex("type_name")));
                    favorite.setViews(cursor.getInt(cursor.getColumnIndex("views")));
                    favorite.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                    list.add(favorite);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 设置某些 动画(animation)删除成功
     */
    public static void markDeleted(Context context, List<TimeStampComp> animations) {
        // Unlike the other methods of this class it is not synchronized. Errors are caught and
        // only reported with a toast or a printed stack trace, so callers get no success signal.
        try {
            StringBuilder selection = new StringBuilder();
            selection.append(COLUMN_ANIMATION_ID).append(" = ?");
            // AccountUtils adds the user condition to this selection; each per-item update passes
            // the animation id first and then the user id, in that order.
            AccountUtils.appendPeopleIdClause(selection);

            SQLiteDatabase db = ComicQueries.getDatabase(context);

            ContentValues values = new ContentValues();
            values.put(COLUMN_IS_DELETED, 1);
            values.put(COLUMN_IS_DIRTY, 1);

            // The deletion time comes from TimeUtils.getServerTime rather than the device clock,
            // and the same string goes into both the timestamp and client_dt_updated columns.
            String now = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");

            values.put(COLUMN_TIMESTAMP, now);
            values.put(COLUMN_CLIENT_DT_UPDATED, now);

            String[] selectionArgs;
            // A null list marks every favorite of the current user as deleted in a single update
            // without a transaction.
            if (animations == null) {
                db.update(TABLE_NAME, values, AccountUtils.getPeopleIdClause(), new String[]{AccountUtils.getUserIdString()});
            } else {
                // All per-item updates share one transaction, so an exception partway through,
                // such as an element that is not a FavoriteAnimation failing the cast, rolls back
                // every update made in this call.
                db.beginTransaction();
                try {
                    for (TimeStampComp animation : animations) {
                        // Each element is cast to FavoriteAnimation to get its animation id, so
                        // every element of the list must be a FavoriteAnimation.
                        selectionArgs = new String[]{((FavoriteAnimation) animation).getId(), AccountUtils.getUserIdString()};
                        db.update(TABLE_NAME, values, selection.toString(), selectionArgs);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (SQLiteFullException e) {
            // Disk-full and I/O errors show a user-facing toast through the application instance;
            // every other exception is only printed.
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full,
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error,
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
