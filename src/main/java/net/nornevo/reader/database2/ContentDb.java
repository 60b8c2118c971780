/*
 * Persists Content rows into the SQLite "content" table and reads them back by owning animation,
 * using the database handle that ComicQueries supplies. createTable must run on a database before
 * the save or query methods can touch the table. Writes go through toContentValues, which flattens
 * a Content into one row, and then through an update-then-insert step keyed on the id column.
 * saveAll does that step for a whole list inside one transaction. queryByAnimation builds fresh
 * Content, ContentSource and Edition objects from a subset of the stored columns.
 */
package net.nornevo.reader.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.database.ComicQueries;
import net.nornevo.reader.model.animation.Content;
import net.nornevo.reader.model.animation.ContentSource;
import net.nornevo.reader.model.animation.Edition;
import net.nornevo.reader.utils.Logger2;

/**
 * Only static members; every public method except createTable is static synchronized, so they lock
 * on this class object and run one at a time.
 */
public class ContentDb {
    /**
     * Throws even if reached by reflection, so no instance of this helper can exist.
     */
    private ContentDb() {
        throw new AssertionError("can't instantiate!");
    }

    public static final String TABLE_NAME = "content";
    // content表的字段
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SOURCE_NAME = "source_name";
    public static final String COLUMN_SOURCE_URL = "source_url";
    public static final String COLUMN_MIMETYPE = "mimetype";
    public static final String COLUMN_IMAGES = "images";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_EDITION = "edition";
    public static final String COLUMN_LENGTH = "length";
    /**
     * Defaults to 0 when an insert leaves it out; toContentValues always supplies it, so the
     * default matters only for rows written elsewhere.
     */
    public static final String COLUMN_SID = "sid";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_FILE = "file";
    public static final String COLUMN_IS_ENABLED = "is_enabled";
    public static final String COLUMN_IS_DELETED = "is_deleted";
    public static final String COLUMN_DT_CREATED = "dt_created";
    public static final String COLUMN_DT_UPDATED = "dt_updated";
    // 表示所属的动画
    public static final String COLUMN_ANIMATION = "animation";
    /**
     * id has no primary key or unique constraint, so uniqueness per id depends entirely on save
     * and saveAll updating before inserting; animation defaults to -1 when no owner is given.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "(" +
            COLUMN_ID + " integer ," +
            COLUMN_SOURCE_NAME + " text ," +
            COLUMN_SOURCE_URL + " text ," +
            COLUMN_MIMETYPE + " text ," +
            COLUMN_IMAGES + " text ," +
            COLUMN_TITLE + " text ," +
            COLUMN_EDITION + " text ," +
            COLUMN_LENGTH + " real ," +
            COLUMN_SID + " integer default 0," +
            COLUMN_URL + " text ," +
            COLUMN_FILE + " text ," +
            COLUMN_IS_ENABLED + " integer ," +
            COLUMN_IS_DELETED + " integer ," +
            COLUMN_DT_CREATED + " text ," +
            COLUMN_DT_UPDATED + " text ," +
            COLUMN_ANIMATION + " integer default -1" + ")";

    /**
     * "if not exists" makes this safe to call on every database open; it never alters an existing
     * table, so new columns need a separate upgrade step.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }
    /**
     * 更新 or 插入，更新的时候根据COLUMN_ID更新，没有更新到就插入
     */
    public synchronized static boolean save(Context context, Content content) {
        // Stays false for a null content, a null value map, a failed insert or any caught
        // exception. Example: for id 7 already stored, update reports 1 row and returns true with
        // no insert; for id 7 absent, update reports 0 rows and insert is tried;
        // SQLiteDatabase.insert returns -1 on failure, which leaves the result false.
        boolean result = false;
        if (content != null) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);

                String selection = COLUMN_ID + " = ? ";
                ContentValues values = toContentValues(content);
                if (values != null) {
                    int row = db.update(TABLE_NAME, values, selection, new String[]{String.valueOf(content.getId())});
                    if (row > 0) {
                        result = true;
                    } else {
                        long rowId = db.insert(TABLE_NAME, null, values);
                        if (rowId >= 0) {
                            result = true;
                        }
                    }
                }
            } catch (SQLiteFullException e) {
                // Disk-full and I/O errors show a user-facing toast through the application
                // instance rather than the passed context; every other exception is only printed.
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
     * 批量更新或插入，更新的时候根据COLUMN_ID更新，没有更新到就插入
     */
    public synchronized static boolean saveAll(Context context, List<Content> contents) {
        // The whole list is written in one transaction, so on a thrown exception endTransaction
        // rolls back every row of this call and the method returns false.
        boolean result = false;
        if (contents == null) {
            return false;
        }
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            ContentValues values = null;
            int row = 0;
            String selection = COLUMN_ID + " = ? ";
            db.beginTransaction();
            try {
            for (Content content : contents) {
                // Logs each element's animation id at error level before it is written.
                Logger2.e("插入数据", "当前插入的content数据" + content.getAnimation());
                values = toContentValues(content);
                if (values != null) {
                    row = db.update(TABLE_NAME, values, selection, new String[]{String.valueOf(content.getId())});
                    // A zero update count means no row has this id yet, so the row is inserted;
                    // the insert's return value is not checked here.
                    if (row <= 0) {
                        db.insert(TABLE_NAME, null, values);
                    }
                } else {
                    // A null map from toContentValues ends the loop; the rows already written
                    // before it are still committed and the method still returns true.
                    break;
                }
            }
            db.setTransactionSuccessful();
            } finally {
                // Runs on success and on failure; without setTransactionSuccessful before it,
                // SQLite discards the transaction's changes.
                db.endTransaction();
            }
            result = true;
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
        return result;
    }

    /**
     * 将Content内容转成ContentValuse
     */
    private static ContentValues toContentValues(Content content) {
        // Returns null only for a null content; otherwise each column of the table is filled from
        // the matching getter.
        ContentValues values = null;

        if (content != null) {
            // The application's shared ObjectMapper serializes the images list to JSON text, so
            // reading that column back needs the same mapper configuration.
            ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
            try {
                values = new ContentValues();
                // Only JsonProcessingException is caught in this method; any other exception
                // thrown while reading content reaches the catch blocks of the calling save
                // method.
                values.put(COLUMN_ID, content.getId());
                ContentSource contentSource = content.getSource();
                values.put(COLUMN_SOURCE_NAME, contentSource.getName());
                values.put(COLUMN_SOURCE_URL, contentSource.getUrl());
                values.put(COLUMN_MIMETYPE, content.getMimetype().getMimetype());
                values.put(COLUMN_IMAGES, mapper.writeValueAsString(content.getImages()));
                values.put(COLUMN_TITLE, content.getTitle());
                values.put(COLUMN_EDITION, content.getEdition().getEdition());
                values.put(COLUMN_LENGTH, content.getLength());
                values.put(COLUMN_SID, content.getSid());
                values.put(COLUMN_URL, content.getUrl());
                values.put(COLUMN_FILE, content.getFile());
                // Booleans are stored as 1 or 0; queryByAnimation reads them back by comparing
                // with 1.
                values.put(COLUMN_IS_ENABLED, content.isEnabled() ? 1 : 0);
                values.put(COLUMN_IS_DELETED, content.isDeleted() ? 1 : 0);
                values.put(COLUMN_DT_CREATED, content.getDt_created());
                values.put(COLUMN_DT_UPDATED, content.getDt_updated());
                values.put(COLUMN_ANIMATION, content.getAnimation());
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or matches no rows. Only ten
     * columns are selected, so the returned objects lack mimetype, images, sid, file and the two
     * date columns.
     */
    public synchronized static List<Content> queryByAnimation(Context context, int animationId) {
        // Content返回值
        List<Content> result = null;
        // 查询
        String[] columns = { COLUMN_ID, COLUMN_SOURCE_NAME, COLUMN_SOURCE_URL
                , COLUMN_TITLE, COLUMN_EDITION, COLUMN_LENGTH, COLUMN_URL
                , COLUMN_IS_ENABLED, COLUMN_IS_DELETED, COLUMN_ANIMATION};
        String selection = new StringBuilder().append(COLUMN_ANIMATION).append("= ?").toString();
        String[] selectionArgs = new String[]{String.valueOf(animationId)};
        Cursor cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, columns, selection, selectionArgs , null, null, null);
        if(cursor != null && cursor.getCount() != 0){
            // Column indexes are looked up once before the loop because they are the same for
            // every row of the cursor.
            int indexId = cursor.getColumnIndex(COLUMN_ID);
            int indexSourceName = cursor.getColumnIndex(COLUMN_SOURCE_NAME);
            int indexSourceUrl = cursor.getColumnIndex(COLUMN_SOURCE_URL);
            int indexTitle = cursor.getColumnIndex(COLUMN_TITLE);
            int indexEdition = cursor.getColumnIndex(COLUMN_EDITION);
            int indexLegth = cursor.getColumnIndex(COLUMN_LENGTH);
            int indexUrl = cursor.getColumnIndex(COLUMN_URL);
            int indexEnabled = cursor.getColumnIndex(COLUMN_IS_ENABLED);
            int indexDeleted = cursor.getColumnIndex(COLUMN_IS_DELETED);
            int indexAnimation = cursor.getColumnIndex(COLUMN_ANIMATION);
            result = new ArrayList<>();
            Content newContent;
            ContentSource source;
            Edition edition;
            while(cursor.moveToNext()){
                newContent = new Content();
                source = new ContentSource();
                edition = new Edition();
                newContent.setId(cursor.getInt(indexId));
                source.setName(cursor.getString(indexSourceName));
                source.setUrl(cursor.getString(indexSourceUrl));
                edition.setEdition(cursor.getString(indexEdition));
                newContent.setSource(source);
                newContent.setTitle(cursor.getString(indexTitle));
                newContent.setEdition(edition);
                // length is a real column, so it is read back as a float.
                newContent.setLength(cursor.getFloat(indexLegth));
                newContent.setUrl(cursor.getString(indexUrl));
                newContent.setIs_enabled(cursor.getInt(indexEnabled) == 1);
                newContent.setIs_deleted(cursor.getInt(indexDeleted) == 1);
                newContent.setAnimation(cursor.getInt(indexAnimation));
                result.add(newContent);
            }
        }
        // Closes the cursor on both the empty and the filled path.
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return result;
    }
}
