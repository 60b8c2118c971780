/*
 * Stores and reads each user's animation viewing history in the SQLite table history_animation,
 * obtaining the database from ComicQueries and scoping every query and update to the current
 * account's user id from AccountUtils. saveHistory writes a row by trying an update first and
 * inserting only when nothing matched, and findLatest reads back the newest non-deleted row for
 * one animation. loadHistoryItems joins history with the animation and content tables over a time
 * window and appends the results to a caller's list. Rows are never removed here: markDeleted and
 * markAllDeleted set is_deleted and is_dirty and restamp the times. Every method except
 * createTable is static synchronized, so they run one at a time on the class lock.
 */
package net.nornevo.reader.database2;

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
import net.nornevo.reader.database.ComicQueries;
import net.nornevo.reader.model.HistoryItem;
import net.nornevo.reader.model.animation.HistoryAnimation;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.TimeUtils;

/**
 * Holds only static members, so callers use it without an instance.
 */
public class HistoryAnimationDao {
    /**
     * 表的名称
     */
    public static final String TABLE_NAME = "history_animation";

    /**
     * 字段（列）
     */
    public static final String ANIMATION_ID = "animationId";
    public static final String CHILDREN_ID = "childrenId";
    public static final String CONTENT_ID = "contentId";
    public static final String TIMESTAMP = "timestamp";
    /**
     * Client-side creation and update times stored as text; the mark methods write them in the
     * "yyyy-MM-dd HH:mm:ss" pattern.
     */
    public static final String CLIENT_DT_CREATED = "client_dt_created";
    public static final String CLIENT_DT_UPDATED = "client_dt_updated";
    /**
     * User id of the row's owner; each read and write in this class filters on it with the current
     * account's id.
     */
    public static final String PEOPLE_ID = "people_id";
    public static final String SERVER_ID = "server_id";
    /**
     * Soft-delete flag, 0 by default; reads skip rows where it is not 0, and the mark methods set
     * it to 1 instead of deleting.
     */
    public static final String IS_DELETED = "is_deleted";
    /**
     * Defaults to 1 on insert, and both mark methods set it back to 1 when they soft-delete a row.
     */
    public static final String IS_DIRTY = "is_dirty";

    /**
     * 创建表
     */
    private static final String CREATE_TABLE_SQL =
            "create table if not exists "
                    + TABLE_NAME + "("
                    + ANIMATION_ID + " text ,"
                    + CHILDREN_ID + " integer ,"
                    + CONTENT_ID + " text ,"
                    + TIMESTAMP + " text ,"
                    + CLIENT_DT_CREATED + " text ,"
                    + CLIENT_DT_UPDATED + " text ,"
                    + PEOPLE_ID + " integer ,"
                    + SERVER_ID + " integer ,"
                    + IS_DELETED + " integer default 0 ,"
                    + IS_DIRTY + " integer default 1"
                    + ")";

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private HistoryAnimationDao() {
        throw new AssertionError("can't instantiate!");
    }

    /**
     * "if not exists" makes repeated calls harmless, but a table that already exists keeps its old
     * columns unchanged.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Updates the existing row or inserts a new one; returns true only when a new row was inserted.
     */
    public static synchronized boolean saveHistory(Context context, HistoryAnimation ha) {
        // The result is true when the update matched at least one row or the insert returned a row
        // id; null input and any caught exception fall through to the final false.
        if (ha != null) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                // The match uses the current account's id, not ha's own people_id, paired with the
                // animation id.
                String selection = PEOPLE_ID + " = ? " + " and " + ANIMATION_ID + " = ? ";
                // Logged at error level on every call, before anything is written.
                Logger2.error("insert history", "动画的阅读历史:" + ha.getContentId() + "    动画的childrenId:" + ha.getChildrenId());
                ContentValues values = new ContentValues();
                values.put(ANIMATION_ID, ha.getId());
                values.put(CHILDREN_ID, ha.getChildrenId());
                values.put(CONTENT_ID, ha.getContentId());
                values.put(TIMESTAMP, ha.getTimestamp());
                values.put(CLIENT_DT_CREATED, ha.getClient_dt_created());
                values.put(CLIENT_DT_UPDATED, ha.getClient_dt_updated());
                values.put(PEOPLE_ID, ha.getPeople_id());
                values.put(SERVER_ID, ha.getServer_id());
                values.put(IS_DELETED, ha.getIs_deleted());
                values.put(IS_DIRTY, ha.getIs_dirty());
                // Arguments follow the placeholder order: user id first, then animation id. Since
                // inserts happen only when nothing matched, this method creates at most one row
                // per user and animation; if several already exist, the update rewrites all of
                // them.
                int update = db.update(TABLE_NAME, values, selection, new String[]{AccountUtils.getUserIdString(), ha.getId()});
                // Example: a first save for an animation updates 0 rows, so the same values are
                // inserted; a later save finds that row and returns 1 here.
                if (update <= 0) {
                    long insert = db.insert(TABLE_NAME, null, values);
                    // SQLiteDatabase.insert returns -1 on failure, so any non-negative row id
                    // counts as a new row.
                    if (insert >= 0) {
                        return true;
                    }
                    return false;
                }
                return true;
            } catch (SQLiteFullException e) {
                // After the toast the method still returns false, because the catch blocks do not
                // return.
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
        return false;
    }

    /**
     * Returns the non-deleted row with the greatest timestamp for this user and animation, or null
     * when there is none. The ordering compares timestamps as text.
     */
    public static synchronized HistoryAnimation findLatest(Context context, String animationId) {
        StringBuilder selection = new StringBuilder();
        selection.append(PEOPLE_ID)
                .append("=?")
                .append(" and ")
                .append(ANIMATION_ID)
                .append("=?")
                .append(" and ")
                .append(IS_DELETED)
                .append("=?");

        // The "0" is bound as text; SQLite applies the column's integer affinity when comparing,
        // so it matches a stored 0.
        String[] selectionArgs = {AccountUtils.getUserIdString(), animationId, "0"};
        String orderBy = TIMESTAMP + " desc ";

        SQLiteDatabase db = ComicQueries.getDatabase(context);
        Cursor cursor = db.query(TABLE_NAME, null, selection.toString(), selectionArgs,
                null, null, orderBy);

        HistoryAnimation ha = null;
        // A fresh cursor starts before the first row, so moveToNext lands on the newest row; later
        // rows are ignored.
        if (cursor != null && cursor.moveToNext()) {
            ha = new HistoryAnimation();
            ha.setId(cursor.getString(cursor.getColumnIndex(ANIMATION_ID)));
            ha.setChildrenId(cursor.getInt(cursor.getColumnIndex(CHILDREN_ID)));
            ha.setContentId(cursor.getString(cursor.getColumnIndex(CONTENT_ID)));
            ha.setTimestamp(cursor.getString(cursor.getColumnIndex(TIMESTAMP)));
            ha.setIs_deleted(cursor.getInt(cursor.getColumnIndex(IS_DELETED)));
            ha.setIs_dirty(cursor.getInt(cursor.getColumnIndex(IS_DIRTY)));
            // people_id and server_id are integer columns read as strings, so a stored 5 comes
            // back as "5".
            ha.setPeople_id(cursor.getString(cursor.getColumnIndex(PEOPLE_ID)));
            ha.setServer_id(cursor.getString(cursor.getColumnIndex(SERVER_ID)));
            ha.setClient_dt_created(cursor.getString(cursor.getColumnIndex(CLIENT_DT_CREATED)));
            ha.setClient_dt_updated(cursor.getString(cursor.getColumnIndex(CLIENT_DT_UPDATED)));
            // The cursor is closed here when a row was found and in the else branch when none was.
            cursor.close();

        } else if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ha;
    }

    /**
     * The parameters arrive as end then start, but the query binds start first; the window is
     * start inclusive and end exclusive. Results are appended to items, which is not cleared.
     */
    public static synchronized void loadHistoryItems(Context context, org.joda.time.DateTime endTime, org.joda.time.DateTime startTime, List<HistoryItem> items) {
        Cursor cursor = null;
        try {
            // Left joins keep history rows that have no matching animation or content row; their
            // joined columns are null, so getString returns null and getInt returns 0.
            // a.is_deleted gets the alias a_is_deleted so it does not clash with h.is_deleted when
            // columns are looked up by name. With group by and no aggregate, SQLite returns one
            // row per animation id, taking the other columns from one row of each group.
            StringBuilder sql = new StringBuilder();
            sql.append("select ")
                    .append(" h.").append(ANIMATION_ID).append(" , ")
                    .append(" h.").append(CONTENT_ID).append(" , ")
                    .append(" h.").append(TIMESTAMP).append(" , ")
                    .append(" h.").append(CLIENT_DT_CREATED).append(" , ")
                    .append(" h.").append(CLIENT_DT_UPDATED).append(" , ")
                    .append(" h.").append(PEOPLE_ID).append(" , ")
                    .append(" h.").append(SERVER_ID).append(" , ")
                    .append(" h.").append(IS_DELETED).append(" , ")
                    .append(" h.").append(IS_DIRTY).append(" , ")
                    .append(" a.").append("title").append(" , ")
                    .append(" a.").append("agents").append(" , ")
                    .append(" a.").append("areas").append(" , ")
                    .append(" a.").append("categories").append(" , ")
                    .append(" a.").append("characters").append(" , ")
                    .append(" a.").append("children").append(" , ")
                    .append(" a.").append("commends").append(" , ")
                    .append(" a.").append("date_next").append(" , ")
                    .append(" a.").append("date_published").append(" , ")
                    .append(" a.").append("date_updated").append(" , ")
                    .append(" a.").append("description").append(" , ")
                    .append(" a.").append("dt_created").append(" , ")
                    .append(" a.").append("dt_updated").append(" , ")
                    .append(" a.").append("favorites").append(" , ")
                    .append(" a.").append("images").append(" , ")
                    .append(" a.").append("is_deleted").append(" as a_is_deleted , ")
                    .append(" a.").append("is_enabled").append(" , ")
                    .append(" a.").append("keywords").append(" , ")
                    .append(" a.").append("languages").append(" , ")
                    .append(" a.").append("parent").append(" , ")
                    .append(" a.").append("ranks").append(" , ")
                    .append(" a.").append("rate").append(" , ")
                    .append(" a.").append("sets").append(" , ")
                    .append(" a.").append("sid").append(" , ")
                    .append(" a.").append("sources").append(" , ")
                    .append(" a.").append("staff").append(" , ")
                    .append(" a.").append("subjects").append(" , ")
                    .append(" a.").append("length").append(" , ")
                    .append(" a.").append("subtitle").append(" , ")
                    .append(" a.").append("tags").append(" , ")
                    .append(" a.").append("titles").append(" , ")
                    .append(" a.").append("type_name").append(" , ")
                    .append(" a.").append("views").append(" , ")
                    .append(" b.").append("source_name").append(" , ")
                    .append(" b.").append("source_url").append(" , ")
                    .append(" b.").append("edition")
                    .append(" from ")
                    .append(TABLE_NAME).append(" h ")
                    .append(" left join ")
                    .append("animation").append(" a ")
                    .append(" on ")
                    .append(" h.").append(ANIMATION_ID).append(" = ")
                    .append(" a.").append("id")
                    .append(" left join ")
                    .append("content").append(" b ")
                    .append(" on ")
                    .append(" h.").append(CONTENT_ID).append(" = ")
                    .append(" b.").append("id")
                    .append(" where h.is_deleted = 0 and h.people_id = ? and h.timestamp >= ? and h.timestamp < ? ")
                    .append("group by h.animationId ")
                    .append("order by h.timestamp desc");

            // The database is fetched only after the SQL string is built; both steps sit inside
            // the try, so a failure in either is caught below.
            SQLiteDatabase db = ComicQueries.getDatabase(context);


            // Both bounds are formatted like the stored timestamps, so the text comparison works
            // only when stored values share this fixed-width pattern.
            cursor = db.rawQuery(sql.toString(),
                    new String[]{AccountUtils.getUserIdString(), startTime.toString("yyyy-MM-dd HH:mm:ss"), endTime.toString("yyyy-MM-dd HH:mm:ss")});
            // An empty result leaves items untouched.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    HistoryAnimation ha = new HistoryAnimation();
                    // The plain-text fields of the animation are assigned directly; the rest go
                    // through setters.
                    ha.agents = cursor.getString(cursor.getColumnIndex("agents"));
                    ha.areas = cursor.getString(cursor.getColumnIndex("areas"));
                    ha.categories = cursor.getString(cursor.getColumnIndex("categories"));
                    ha.characters = cursor.getString(cursor.getColumnIndex("characters"));
                    ha.children = cursor.getString(cursor.getColumnIndex("children"));
                    ha.images = cursor.getString(cursor.getColumnIndex("images"));
                    ha.keywords = cursor.getString(cursor.getColumnIndex("keywords"));
                    ha.languages = cursor.getString(cursor.getColumnIndex("languages"));
                    ha.ranks = cursor.getString(cursor.getColumnIndex("ranks"));
                    ha.sources = cursor.getString(cursor.getColumnIndex("sources"));
                    ha.staff = cursor.getString(cursor.getColumnIndex("staff"));
                    ha.subjects = cursor.getString(cursor.getColumnIndex("subjects"));
                    ha.tags = cursor.getString(cursor.getColumnIndex("tags"));
                    ha.titles = cursor.getString(cursor.getColumnIndex("titles"));

                    ha.setClient_dt_created(cursor.getString(cursor.getColumnIndex(CLIENT_DT_CREATED)));
                    ha.setClient_dt_updated(cursor.getString(cursor.getColumnIndex(CLIENT_DT_UPDATED)));
                    ha.setId(cursor.getString(cursor.getColumnIndex(ANIMATION_ID)));
                    // This is the history row's own deletion flag, read as an int.
                    ha.setIs_deleted(cursor.getInt(cursor. getColumnIndex(IS_DELETED)));
                    ha.setIs_dirty(cursor.getInt(cursor.getColumnIndex(IS_DIRTY)));
                    ha.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    ha.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                    ha.setPeople_id(cursor.getString(cursor.getColumnIndex(PEOPLE_ID)));
                    ha.setServer_id(cursor.getString(cursor.getColumnIndex(SERVER_ID)));
                    ha.setTimestamp(cursor.getString(cursor.getColumnIndex(TIMESTAMP)));
                    ha.setCommends(cursor.getInt(cursor.getColumnIndex("commends")));
                    ha.setDate_next(cursor.getString(cursor.getColumnIndex("date_next")));
                    ha.setDate_published(cursor.getString(cursor.getColumnIndex("date_published")));
                    ha.setDate_updated(cursor.getString(cursor.getColumnIndex("date_updated")));
                    ha.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    ha.setDt_created(cursor.getString(cursor.getColumnIndex("dt_created")));
                    ha.setDt_updated(cursor.getString(cursor.getColumnIndex("dt_updated")));
                    ha.setFavorites(cursor.getInt(cursor.getColumnIndex("favorites")));
                    // The animation table's flag is read under its alias and passed as a boolean,
                    // true for any positive value.
                    ha.setIs_deleted(cursor.getInt(cursor.getColumnIndex("a_is_deleted")) > 0);
                    // A missing animation row reads as 0 here, giving false.
                    ha.setIs_enabled(cursor.getInt(cursor.getColumnIndex("is_enabled")) > 0 ? true : false);
                    ha.setParent(cursor.getInt(cursor.getColumnIndex("parent")));
                    ha.setRate(cursor.getString(cursor.getColumnIndex("rate")));
                    ha.setSets(cursor.getInt(cursor.getColumnIndex("sets")));
                    ha.setSid(cursor.getInt(cursor.getColumnIndex("sid")));
                    ha.setType(cursor.getString(cursor.getColumnIndex("type_name")));
                    ha.setViews(cursor.getInt(cursor.getColumnIndex("views")));
                    // The content id comes from the history row, while edition and source come
                    // from the joined content row.
                    ha.setContentId(cursor.getString(cursor.getColumnIndex(CONTENT_ID)));
                    ha.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
                    ha.setSource_name(cursor.getString(cursor.getColumnIndex("source_name")));
                    ha.setSource_url(cursor.getString(cursor.getColumnIndex("source_url")));

                    // Items are appended in query order, newest timestamp first.
                    HistoryItem item = new HistoryItem(ha);
                    items.add(item);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finally closes the cursor whether the loop finished, the query returned nothing, or
            // an exception was caught.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Soft-deletes this user's rows for ha's animation id. Null input does nothing, and matching
     * no row leaves the table unchanged.
     */
    public static synchronized void markDeleted(Context context, HistoryAnimation ha) {
        if (ha != null) {
            try {
                StringBuilder selection = new StringBuilder(ANIMATION_ID);
                selection.append(" = ? ");
                // selectionArgs lists the animation id then the user id, so the appended clause
                // must add exactly one placeholder after the first.
                AccountUtils.appendPeopleIdClause(selection);
                String[] selectionArgs = {ha.getId(), AccountUtils.getUserIdString()};

                ContentValues values = new ContentValues();
                values.put(IS_DELETED, 1);
                values.put(IS_DIRTY, 1);
                // One formatted server time feeds both columns, so client_dt_updated and timestamp
                // end up equal.
                String time = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");
                values.put(CLIENT_DT_UPDATED, time);
                values.put(TIMESTAMP, time);
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                // The count of updated rows is discarded; callers get no signal of a miss or a
                // caught failure.
                db.update(TABLE_NAME, values, selection.toString(), selectionArgs);
            } catch (SQLiteFullException e) {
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

    /**
     * Soft-deletes every history row of the current user, using the same flags and server-time
     * stamping as markDeleted.
     */
    public static synchronized void markAllDeleted(Context context) {
        try {
            // The single argument assumes getPeopleIdClause holds exactly one placeholder.
            String[] selectionArgs = {AccountUtils.getUserIdString()};

            ContentValues values = new ContentValues();
            values.put(IS_DELETED, 1);
            values.put(IS_DIRTY, 1);
            String time = TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss");
            values.put(CLIENT_DT_UPDATED, time);
            values.put(TIMESTAMP, time);
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            // Rows of other users are untouched, because the where clause comes from the people id
            // clause alone.
            db.update(TABLE_NAME, values, AccountUtils.getPeopleIdClause(), selectionArgs);
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full,
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error,
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            // As in the other writers, a failure is printed and the method returns normally.
            e.printStackTrace();
        }
    }

}
