/*
 * Stores comments in a local SQLite table and reads them back as Comment objects. Every write goes
 * through toContentValues and every read through cursorToComment, which keep the operations list
 * as JSON text and booleans as 1 or 0. Each query and write method is static synchronized, so
 * calls are serialized on the class lock. Each of them reaches the database through ComicQueries,
 * using the application context captured once at class load. Those methods catch their own
 * failures and return false or null, and the save paths show a short toast for disk-full and disk
 * I/O errors.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.StringUtils;

/**
 * 评论数据访问对象
 */

public class CommentDao {

    public static final String TABLE_NAME = "comment";

    public static final String COLUMN_COMMENT_ID = "comment_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_USER_AVATAR = "user_avatar";
    public static final String COLUMN_USER_NICKNAME = "user_nickname";
    public static final String COLUMN_OBJECT_ID = "object_id";
    public static final String COLUMN_CONTENT_TYPE = "content_type";
    public static final String COLUMN_RATING = "rating";
    /**
     * Used twice: as the name of the column holding the comment text (in the schema and both
     * mappers), and as the content_type value that listComments and deleteByUpdateTime filter on.
     */
    public static final String CONTENT_TYPE_COMMENT = "comment";    // 评论
    public static final String COLUMN_REPLIES = "replies";
    public static final String COLUMN_VOTES = "votes";
    public static final String COLUMN_IS_VOTED = "is_voted";
    public static final String COLUMN_OPERATIONS = "operations";
    public static final String COLUMN_IS_DELETED = "is_deleted";
    public static final String COLUMN_IS_REVIEWED = "is_reviewed";
    public static final String COLUMN_DT_CREATED = "dt_created";
    public static final String COLUMN_DT_UPDATED = "dt_updated";
    public static final String COLUMN_OBJECT_TITLE = "object_title";
    public static final String COLUMN_REPLY = "reply";
    public static final String COLUMN_SENT_STATUS = "sent_status";
    public static final String COLUMN_PARENT = "parent";
    public static final String COLUMN_PARENT_USER_ID = "parent_user_id";
    public static final String COLUMN_PARENT_USER_NICKNAME = "parent_user_nickname";

    /**
     * There is no primary key or unique constraint, so the schema itself allows two rows with the
     * same comment_id or the same user and object. Boolean fields are integer columns holding 1 or
     * 0, and the dates are plain text.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "(" +
            COLUMN_COMMENT_ID + " integer " +
            "," + COLUMN_USER_ID + " integer " +
            "," + COLUMN_USER_AVATAR + " text" +
            "," + COLUMN_USER_NICKNAME + " text" +
            "," + COLUMN_OBJECT_ID + " integer" +
            "," + COLUMN_CONTENT_TYPE + " text" +
            "," + COLUMN_RATING + " real" +
            "," + CONTENT_TYPE_COMMENT + " text" +
            "," + COLUMN_REPLIES + " integer" +
            "," + COLUMN_VOTES + " integer" +
            "," + COLUMN_IS_VOTED + " integer" +
            "," + COLUMN_OPERATIONS + " text" +
            "," + COLUMN_IS_DELETED + " integer" +
            "," + COLUMN_IS_REVIEWED + " integer" +
            "," + COLUMN_DT_CREATED + " text" +
            "," + COLUMN_DT_UPDATED + " text" +
            "," + COLUMN_OBJECT_TITLE + " text" +
            "," + COLUMN_REPLY + " text" +
            "," + COLUMN_SENT_STATUS + " integer" +
            "," + COLUMN_PARENT + " integer" +
            "," + COLUMN_PARENT_USER_ID + " integer" +
            "," + COLUMN_PARENT_USER_NICKNAME + " text" +
            ")";

    /**
     * Taken from the application once, when the class is first initialised; every database call
     * and broadcast in this class uses it instead of a caller's context.
     */
    private static final Context CONTEXT = ComicKongApp.getInstance();

    /**
     * Can run on every open because of "if not exists", but it never alters a table that already
     * exists, so a column added to the schema string won't reach a device that already has the
     * table.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Columns are filled by name, so this must stay in step with cursorToComment and
     * CREATE_TABLE_SQL whenever a field is added or renamed.
     */
    public static ContentValues toContentValues(Comment comment) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COMMENT_ID, comment.getId());
        values.put(COLUMN_USER_ID, comment.getUser_id());
        values.put(COLUMN_USER_AVATAR, comment.getUser_avatar());
        values.put(COLUMN_USER_NICKNAME, comment.getUser_nickname());
        values.put(COLUMN_OBJECT_ID, comment.getObject_id());
        values.put(COLUMN_CONTENT_TYPE, comment.getContent_type());
        values.put(COLUMN_RATING, comment.getRating());
        values.put(CONTENT_TYPE_COMMENT, comment.getComment());
        values.put(COLUMN_REPLIES, comment.getReplies());
        values.put(COLUMN_VOTES, comment.getVotes());
        // Booleans are written as 1 or 0; cursorToComment treats any value other than 1 as false.
        values.put(COLUMN_IS_VOTED, comment.isVoted() ? 1 : 0);
        String opStr = null;
        List<String> operations = comment.getOperations();
        // A null or empty list is stored as SQL NULL, so an empty list comes back from
        // cursorToComment as operations never set rather than as an empty list. Example: a list
        // holding "a" and "b" is stored as the text ["a","b"].
        if (null != operations && !operations.isEmpty()) {
            ObjectMapper objectMapper = ComicKongApp.getInstance().getObjectMapper();
            try {
                opStr = objectMapper.writeValueAsString(operations);
            } catch (JsonProcessingException e) {
                // If serialisation fails, opStr stays null and the row is still written, without
                // its operations.
                e.printStackTrace();
            }
        }
        values.put(COLUMN_OPERATIONS, opStr);
        values.put(COLUMN_IS_DELETED, comment.isDeleted() ? 1 : 0);
        values.put(COLUMN_IS_REVIEWED, comment.isReviewed() ? 1 : 0);
        values.put(COLUMN_DT_CREATED, comment.getDt_created());
        values.put(COLUMN_DT_UPDATED, comment.getDt_updated());
        values.put(COLUMN_OBJECT_TITLE, comment.getObject_title());
        values.put(COLUMN_REPLY, comment.getReply());
        values.put(COLUMN_SENT_STATUS, comment.getSentStatus());
        values.put(COLUMN_PARENT, comment.getParent());
        values.put(COLUMN_PARENT_USER_ID, comment.getParent_user_id());
        values.put(COLUMN_PARENT_USER_NICKNAME, comment.getParent_user_nickname());

        return values;
    }

    /**
     * Reads only the cursor's current row, so the caller must already have moved the cursor onto a
     * row. Columns are looked up by name, so the query must return every column read here, as the
     * null projections in this class do.
     */
    public static Comment cursorToComment(Cursor cursor) {
        Comment comment = new Comment();
        comment.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_COMMENT_ID)));
        comment.setUser_id(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
        comment.setUser_avatar(cursor.getString(cursor.getColumnIndex(COLUMN_USER_AVATAR)));
        comment.setUser_nickname(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NICKNAME)));
        comment.setObject_id(cursor.getInt(cursor.getColumnIndex(COLUMN_OBJECT_ID)));
        comment.setContent_type(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_TYPE)));
        comment.setRating(cursor.getFloat(cursor.getColumnIndex(COLUMN_RATING)));
        comment.setComment(cursor.getString(cursor.getColumnIndex(CONTENT_TYPE_COMMENT)));
        comment.setReplies(cursor.getInt(cursor.getColumnIndex(COLUMN_REPLIES)));
        comment.setVotes(cursor.getInt(cursor.getColumnIndex(COLUMN_VOTES)));
        comment.setIs_voted(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_VOTED)) == 1);
        String operationsStr = cursor.getString(cursor.getColumnIndex(COLUMN_OPERATIONS));
        // A NULL column leaves operations at the new Comment's default. Malformed JSON is printed
        // and also leaves it unset, and the rest of the mapping still goes ahead.
        if (null != operationsStr) {
            ObjectMapper objectMapper = ComicKongApp.getInstance().getObjectMapper();
            try {
                List<String> operations = objectMapper.readValue(operationsStr, objectMapper.getTypeFactory()
                        .constructCollectionType(List.class, String.class));
                comment.setOperations(operations);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        comment.setIs_deleted(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETED)) == 1);
        comment.setIs_reviewed(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_REVIEWED)) == 1);
        comment.setDt_created(cursor.getString(cursor.getColumnIndex(COLUMN_DT_CREATED)));
        comment.setDt_updated(cursor.getString(cursor.getColumnIndex(COLUMN_DT_UPDATED)));
        comment.setObject_title(cursor.getString(cursor.getColumnIndex(COLUMN_OBJECT_TITLE)));
        comment.setReply(cursor.getString(cursor.getColumnIndex(COLUMN_REPLY)));
        comment.setSentStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_SENT_STATUS)));
        comment.setParent(cursor.getInt(cursor.getColumnIndex(COLUMN_PARENT)));
        comment.setParent_user_id(cursor.getInt(cursor.getColumnIndex(COLUMN_PARENT_USER_ID)));
        comment.setParent_user_nickname(cursor.getString(cursor.getColumnIndex(COLUMN_PARENT_USER_NICKNAME)));

        return comment;
    }

    /**
     * 保存评论信息：先更新，无匹配记录时插入；仅插入成功时返回 true
     */
    public static synchronized boolean saveComment(Comment comment) {
        boolean success = false;
        if (null != comment) {
            try {
                ContentValues values = toContentValues(comment);
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                // Rows are matched on user and object, not on comment_id, so a newer comment from
                // the same user on the same object overwrites every column, comment_id included,
                // of every matching row.
                String whereClause = COLUMN_USER_ID + " = ? and " + COLUMN_OBJECT_ID + " = ?";
                String[] whereArgs = { String.valueOf(comment.getUser_id()), String.valueOf(comment.getObject_id()) };
                int res = db.update(TABLE_NAME, values, whereClause, whereArgs);
                // Zero rows updated means there was no match, so a new row is inserted. When the
                // update did change rows, success stays false even though the data was written.
                if (res <= 0) {
                    long newRowId = db.insert(TABLE_NAME, null, values);
                    // insert reports an error by returning -1 rather than throwing, and this check
                    // turns that into false.
                    success = newRowId >= 0;
                }
            } catch (SQLiteFullException e) {
                // Disk-full and disk I/O errors show a short toast through the application
                // context, while any other exception is only printed. All three leave success
                // false.
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (SQLiteDiskIOException e) {
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * 插入新评论数据
     */
    public static synchronized boolean insertComment(Comment comment) {
        boolean success = false;
        if (null != comment) {
            try {
                ContentValues values = toContentValues(comment);
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                // Appends without looking for an existing row. Because the schema has no unique
                // key, calling this for a comment already stored creates a second copy, unlike
                // saveComment.
                long newRowId = db.insert(TABLE_NAME, null, values);
                success = newRowId >= 0;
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
        return success;
    }

    /**
     * 根据类别查找评论信息
     */
    public static synchronized Comment findCommentByObject(String contentType, int objectId) {
        Comment comment = null;
        // A blank contentType or a non-positive objectId skips the query and returns null.
        if (!StringUtils.isEmptyValue(contentType) && objectId > 0) {
            Cursor cursor = null;
            try {
                StringBuilder selectionSb = new StringBuilder();
                selectionSb.append(COLUMN_OBJECT_ID).append(" = ? and ");
                selectionSb.append(COLUMN_CONTENT_TYPE).append(" = ?");
                // appendUserIdClause extends the selection. The argument array below carries one
                // more value than the two placeholders written here, and values bind to
                // placeholders strictly by position.
                AccountUtils.appendUserIdClause(selectionSb);

                String[] selectionArgs = { contentType, "comikoncomicsbook", String.valueOf(objectId) };
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                cursor = db.query(TABLE_NAME, null, selectionSb.toString(), selectionArgs, null, null, null);
                // Only the first row is used; no ordering is given, so when several rows match,
                // SQLite decides which one comes first.
                if (cursor.moveToFirst()) {
                    comment = cursorToComment(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the cursor on the exception path as well.
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return comment;
    }

    /**
     * 显示评论
     */
    public static synchronized List<Comment> listComments(int objectId, int timeToken) {
        List<Comment> comments = null;
        // Returns null, not an empty list, when either argument is not positive or when an
        // exception occurs before the list is created. A query with no matches gives an empty
        // list.
        if (objectId > 0 && timeToken > 0) {
            comments = null;
            Cursor cursor = null;
            try {
                StringBuilder whereClauseSb = new StringBuilder();
                whereClauseSb.append(COLUMN_OBJECT_ID).append(" = ? and ");
                whereClauseSb.append(COLUMN_CONTENT_TYPE).append(" = ?");
                AccountUtils.appendUserIdClause(whereClauseSb);
                // Bound by position: objectId to object_id, the literal "comment" to content_type,
                // and timeToken to the placeholder that appendUserIdClause appended.
                String[] whereArgs = { String.valueOf(objectId), CONTENT_TYPE_COMMENT, String.valueOf(timeToken) };
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                // dt_updated is a text column, so newest-first holds only as far as the stored
                // strings sort chronologically when compared as text.
                String orderBy = COLUMN_DT_UPDATED + " DESC";

                cursor = db.query(TABLE_NAME, null, whereClauseSb.toString(), whereArgs, null, null, orderBy);
                // Created only after the query succeeds, so an exception while reading rows
                // returns the rows collected up to that point.
                comments = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Comment comment = cursorToComment(cursor);
                    comments.add(comment);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return comments;
    }

    /**
     * 删除评论信息
     */
    public static synchronized boolean deleteComment(String contentType, int objectId, Comment comment) {
        boolean success = false;
        if (!StringUtils.isEmptyValue(contentType) && objectId > 0) {
            Cursor cursor = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_OBJECT_ID).append(" = ? and ");
                sb.append(COLUMN_CONTENT_TYPE).append(" = ?");
                AccountUtils.appendUserIdClause(sb);

                String[] whereArgs = { contentType, "comikoncomicsbook", String.valueOf(objectId) };

                // The broadcast goes out before the delete and whatever its outcome, so receivers
                // get it even when no row is removed or the delete throws. Passing a Comment to
                // putExtra requires Comment to be Serializable or Parcelable.
                if (null != comment) {
                    Intent intent = new Intent("comment.state.update.action");
                    intent.putExtra("comment", comment);
                    LocalBroadcastManager.getInstance(CONTEXT).sendBroadcast(intent);
                }

                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                int res = db.delete(TABLE_NAME, sb.toString(), whereArgs);
                // True if at least one row was removed; when several rows match, all of them are
                // deleted.
                success = res > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return success;
    }

    public static synchronized boolean markSent(String objectType, int userId) {
        boolean success = false;
        if (!StringUtils.isEmptyValue(objectType) && userId > 0) {
            Cursor cursor = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_OBJECT_ID).append(" = ?");
                AccountUtils.appendUserIdClause(sb);

                String[] whereArgs = { objectType, String.valueOf(userId) };
                ContentValues values = new ContentValues();
                // Sets sent_status to 1 on every matching row; markSendFailed follows the same
                // flow but writes 3.
                values.put(COLUMN_SENT_STATUS, 1);

                // This broadcast carries no extras and is sent before the update, whether or not
                // any row then changes.
                Intent intent = new Intent("comment.state.update.action");
                LocalBroadcastManager.getInstance(CONTEXT).sendBroadcast(intent);
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                int res = db.update(TABLE_NAME, values, sb.toString(), whereArgs);
                success = res > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return success;
    }

    public static synchronized boolean markSendFailed(String objectType, int userId) {
        boolean success = false;
        if (!StringUtils.isEmptyValue(objectType) && userId > 0) {
            Cursor cursor = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_OBJECT_ID).append(" = ?");
                AccountUtils.appendUserIdClause(sb);

                String[] whereArgs = { objectType, String.valueOf(userId) };
                ContentValues values = new ContentValues();
                // Same flow as markSent, with 3 in place of 1, including the broadcast sent before
                // the update.
                values.put(COLUMN_SENT_STATUS, 3);

                Intent intent = new Intent("comment.state.update.action");
                LocalBroadcastManager.getInstance(CONTEXT).sendBroadcast(intent);
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                int res = db.update(TABLE_NAME, values, sb.toString(), whereArgs);
                success = res > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return success;
    }

    public static synchronized boolean deleteByUpdateTime(int comicId, int comicTimeToken, String updateTime) {
        boolean success = false;
        // updateTime is not checked here. A null value can't be bound as a where argument, so it
        // ends in the catch below and the method returns false.
        if (comicId > 0 && comicTimeToken > 0) {
            Cursor cursor = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_OBJECT_ID).append(" = ? and ");
                sb.append(COLUMN_DT_UPDATED).append(" = ? and ");
                sb.append(COLUMN_CONTENT_TYPE).append(" = ?");
                AccountUtils.appendUserIdClause(sb);

                // Bound in order: comicId, updateTime, the literal "comment" for content_type,
                // then comicTimeToken for the clause that appendUserIdClause added.
                String[] whereArgs = { String.valueOf(comicId), updateTime, CONTENT_TYPE_COMMENT, String.valueOf(comicTimeToken) };
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                int res = db.delete(TABLE_NAME, sb.toString(), whereArgs);
                success = res > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return success;
    }

    public static synchronized boolean markSendFailedByUpdateTime(int comicId, int comicTimeToken, String updateTime, Comment comment) {
        boolean success = false;
        if (comicId > 0 && comicTimeToken > 0) {
            Cursor cursor = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(COLUMN_OBJECT_ID).append(" = ? and ");
                // There is no content_type filter here, so rows of any content type with this
                // object and update time get sent_status 3. Unlike markSendFailed, no broadcast is
                // sent.
                sb.append(COLUMN_DT_UPDATED).append(" = ?");
                AccountUtils.appendUserIdClause(sb);

                String[] whereArgs = { String.valueOf(comicId), updateTime, String.valueOf(comicTimeToken) };
                ContentValues values = new ContentValues();
                values.put(COLUMN_SENT_STATUS, 3);
                SQLiteDatabase db = ComicQueries.getDatabase(CONTEXT);
                int res = db.update(TABLE_NAME, values, sb.toString(), whereArgs);
                success = res > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return success;
    }
}
