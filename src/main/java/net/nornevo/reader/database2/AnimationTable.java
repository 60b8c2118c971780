/*
 * Owns the SQLite animation table: it defines the schema, writes Animation objects as rows and
 * reads one back by id. Both save methods go through toContentValues and then update the row whose
 * id matches, inserting only when nothing was updated, so id uniqueness depends on that order
 * rather than on the table. List-valued fields are stored as JSON from the app's ObjectMapper or
 * as text from StringUtils.joinNonEmpty, and queryAnimation hands those columns back as stored
 * text rather than parsing them. The save and query methods are synchronized on the class, and
 * disk-full or disk-I/O failures during a save show a short toast instead of throwing.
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

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.database.ComicQueries;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.Keyword;
import net.nornevo.reader.utils.StringUtils;

public class AnimationTable {

    /**
     * These names are both the SQL column names and the ContentValues keys used by toContentValues
     * and queryAnimation, so changing one constant renames the column everywhere in this class.
     */
    public static final String columnId = "id";
    public static final String columnTitles = "titles";
    public static final String columnCategories = "categories";
    public static final String columnSubjects = "subjects";
    public static final String columnTypeName = "type_name";
    public static final String columnRate = "rate";
    public static final String columnStaff = "staff";
    public static final String columnCharacters = "characters";
    public static final String columnAgents = "agents";
    public static final String columnKeywords = "keywords";
    public static final String columnAreas = "areas";
    public static final String columnImages = "images";
    public static final String columnLanguages = "languages";
    public static final String columnTags = "tags";
    public static final String columnRanks = "ranks";
    public static final String columnSources = "sources";
    public static final String columnChildren = "children";
    public static final String columnFavorites = "favorites";
    public static final String columnCommends = "commends";
    public static final String columnViews = "views";
    public static final String columnLength = "length";
    public static final String columnTitle = "title";
    public static final String columnSubtitle = "subtitle";
    public static final String columnDescription = "description";
    public static final String columnSid = "sid";
    public static final String columnSets = "sets";
    public static final String columnDatePublished = "date_published";
    public static final String columnDateUpdated = "date_updated";
    public static final String columnDateNext = "date_next";
    public static final String columnIsEnabled = "is_enabled";
    public static final String columnIsDeleted = "is_deleted";
    public static final String columnDtCreated = "dt_created";
    public static final String columnDtUpdated = "dt_updated";
    public static final String columnParent = "parent";
    public static final String tableName = "animation";
    /**
     * There is no primary key or unique constraint, and if not exists leaves an existing table
     * untouched, so a column added here does not reach a table already created. The sid default of
     * 0 and parent default of -1 apply only to inserts that leave those columns out, and
     * toContentValues always puts both.
     */
    private static final String createTableSql = "create table if not exists " + tableName + "("
            + columnId + " integer "
            + "," + columnTitles + " text "
            + "," + columnCategories + " text "
            + "," + columnSubjects + " text "
            + "," + columnTypeName + " text "
            + "," + columnRate + " text "
            + "," + columnStaff + " text "
            + "," + columnCharacters + " text "
            + "," + columnAgents + " text "
            + "," + columnKeywords + " text "
            + "," + columnAreas + " text "
            + "," + columnImages + " text "
            + "," + columnLanguages + " text "
            + "," + columnTags + " text "
            + "," + columnRanks + " text "
            + "," + columnSources + " text "
            + "," + columnChildren + " text "
            + "," + columnFavorites + " integer "
            + "," + columnCommends + " integer "
            + "," + columnViews + " integer "
            + "," + columnLength + " integer "
            + "," + columnTitle + " text "
            + "," + columnSubtitle + " text "
            + "," + columnDescription + " text "
            + "," + columnSid + " integer" + " default 0"
            + "," + columnSets + " integer "
            + "," + columnDatePublished + " text "
            + "," + columnDateUpdated + " text "
            + "," + columnDateNext + " text "
            + "," + columnIsEnabled + " integer "
            + "," + columnIsDeleted + " integer "
            + "," + columnDtCreated + " text "
            + "," + columnDtUpdated + " text "
            + "," + columnParent + " integer" + " default -1"
            + ")";

    /**
     * Throwing instead of staying empty also stops instantiation through reflection.
     */
    private AnimationTable() {
        throw new AssertionError("can't instantiate!");
    }

    /**
     * Calling it again leaves an existing table and its rows as they are.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    /**
     * Returns false for a null animation, for an update of an existing row and for any caught
     * failure; saving the same new animation twice gives true and then false.
     */
    public synchronized static boolean saveAnimation(Context context, final Animation animation) {
        boolean saved = false;
        if (animation != null) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereClause = new StringBuilder(columnId).append(" = ? ").toString();
                ContentValues contentValues = toContentValues(animation);

                // The id is bound as its String.valueOf text; rows is the number of rows the
                // update changed, zero when no row has this id.
                int rows = db.update(tableName, contentValues, whereClause, new String[]{String
                        .valueOf(animation.getId())});
                // only a freshly inserted row counts as saved
                if (rows <= 0) {
                    // insert returns -1 on failure, so only a non-negative row id sets saved.
                    long rowId = db.insert(tableName, null, contentValues);
                    if (rowId >= 0) {
                        saved = true;
                    }
                }
            } catch (SQLiteFullException e) {
                // A full disk surfaces as a short toast using the application context, and the
                // method then returns false.
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast
                        .LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (SQLiteDiskIOException e) {
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast
                        .LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saved;
    }


    /**
     * Writes the whole list in one transaction with the same update-then-insert step per item.
     * saved is set after the try/catch, so the result is true for every non-empty list even when
     * an exception rolled the writes back, and false only for null or empty input.
     */
    public synchronized static boolean saveAnimations(Context context, final List<Animation>
            animations) {
        boolean saved = false;
        if (animations != null && !animations.isEmpty()) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereClause = new StringBuilder(columnId).append(" = ? ").toString();

                // endTransaction in the finally rolls back unless setTransactionSuccessful was
                // reached, so an exception partway through keeps none of the list's writes.
                db.beginTransaction();
                try {
                for (Animation animation : animations) {
                    ContentValues contentValues = toContentValues(animation);
                    int rows = db.update(tableName, contentValues, whereClause,
                            new String[]{String.valueOf(animation.getId())});
                    if (rows <= 0) {
                        // The insert result is not checked, so an insert that returns -1 does not
                        // stop the transaction from committing the other rows.
                        db.insert(tableName, null, contentValues);
                    }
                }
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (SQLiteFullException e) {
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast
                        .LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (SQLiteDiskIOException e) {
                Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast
                        .LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            saved = true;
        }
        return saved;
    }

    /**
     * Returns null for an empty id or when no row matches. Unlike the save methods it has no
     * catch, so database errors reach the caller. With no unique constraint on id, the first row
     * the cursor gives is used.
     */
    public synchronized static Animation queryAnimation(Context context, final String animationId) {
        Animation animation = null;
        if (!StringUtils.isEmptyValue(animationId)) {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            // A null projection fetches every column, so each getColumnIndex below finds its name.
            Cursor cursor = db.query(tableName, null, columnId + "=?", new String[]{animationId},
                    null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                animation = new Animation();
                animation.setId(cursor.getString(cursor.getColumnIndex(columnId)));
                animation.setTitle(cursor.getString(cursor.getColumnIndex(columnTitle)));
                animation.setSubtitle(cursor.getString(cursor.getColumnIndex(columnSubtitle)));
                animation.setType(cursor.getString(cursor.getColumnIndex(columnTypeName)));
                animation.setRate(cursor.getString(cursor.getColumnIndex(columnRate)));
                animation.setLength(cursor.getInt(cursor.getColumnIndex(columnLength)));
                animation.setDescription(cursor.getString(cursor.getColumnIndex(columnDescription)));
                animation.setSid(cursor.getInt(cursor.getColumnIndex(columnSid)));
                animation.setSets(cursor.getInt(cursor.getColumnIndex(columnSets)));
                animation.setDate_published(cursor.getString(cursor.getColumnIndex(columnDatePublished)));
                animation.setDate_updated(cursor.getString(cursor.getColumnIndex(columnDateUpdated)));
                animation.setDate_next(cursor.getString(cursor.getColumnIndex(columnDateNext)));
                // Flags are written as 1 or 0 by toContentValues, so any other stored value reads
                // as false.
                animation.setIs_enabled(cursor.getInt(cursor.getColumnIndex(columnIsEnabled)) == 1);
                animation.setIs_deleted(cursor.getInt(cursor.getColumnIndex(columnIsDeleted)) == 1);
                animation.setDt_created(cursor.getString(cursor.getColumnIndex(columnDtCreated)));
                animation.setDt_updated(cursor.getString(cursor.getColumnIndex(columnDtUpdated)));
                animation.setParent(cursor.getInt(cursor.getColumnIndex(columnParent)));
                // These columns hold the JSON or joined text written by toContentValues and are
                // copied unparsed into public fields. favorites, commends and views are stored but
                // not read back here.
                animation.agents = cursor.getString(cursor.getColumnIndex(columnAgents));
                animation.areas = cursor.getString(cursor.getColumnIndex(columnAreas));
                animation.categories = cursor.getString(cursor.getColumnIndex(columnCategories));
                animation.characters = cursor.getString(cursor.getColumnIndex(columnCharacters));
                animation.children = cursor.getString(cursor.getColumnIndex(columnChildren));
                animation.images = cursor.getString(cursor.getColumnIndex(columnImages));
                animation.keywords = cursor.getString(cursor.getColumnIndex(columnKeywords));
                animation.languages = cursor.getString(cursor.getColumnIndex(columnLanguages));
                animation.ranks = cursor.getString(cursor.getColumnIndex(columnRanks));
                animation.sources = cursor.getString(cursor.getColumnIndex(columnSources));
                animation.staff = cursor.getString(cursor.getColumnIndex(columnStaff));
                animation.subjects = cursor.getString(cursor.getColumnIndex(columnSubjects));
                animation.tags = cursor.getString(cursor.getColumnIndex(columnTags));
                animation.titles = cursor.getString(cursor.getColumnIndex(columnTitles));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return animation;
    }

    /**
     * Returns null for a null animation. A JsonProcessingException stops the filling partway and
     * is only printed, and the values put before it are still returned, so a save then writes only
     * those columns.
     */
    private static ContentValues toContentValues(final Animation animation) {
        ContentValues values = null;
        if (animation != null) {

            try {
                // One shared mapper from the application instance serializes every JSON column.
                ObjectMapper objectMapper = ComicKongApp.getInstance().getObjectMapper();

                values = new ContentValues();
                values.put(columnId, animation.getId());
                // Jackson writes a null value as the text null, which is what such a column then
                // holds.
                values.put(columnTitles, objectMapper.writeValueAsString(animation.getTitles()));
                values.put(columnCategories, objectMapper.writeValueAsString(animation
                        .getCategories()));
                // Subjects, keywords, areas, languages and tags are flattened with
                // StringUtils.joinNonEmpty instead of JSON.
                values.put(columnSubjects, StringUtils.joinNonEmpty(animation
                        .getSubjects()));
                values.put(columnTypeName, animation.getType());
                values.put(columnRate, animation.getRate());
                values.put(columnStaff, objectMapper.writeValueAsString(animation.getStaff()));
                values.put(columnCharacters, objectMapper.writeValueAsString(animation
                        .getCharacters()));
                values.put(columnAgents, objectMapper.writeValueAsString(animation.getAgents()));
                // Only the keyword names are kept, so any other Keyword data is lost on a save and
                // read back.
                values.put(columnKeywords, StringUtils.joinNonEmpty(Keyword.getKeywordNames
                        (animation.getKeywords())));
                values.put(columnAreas, StringUtils.joinNonEmpty(animation.getAreas()));
                values.put(columnImages, objectMapper.writeValueAsString(animation.getImages()));
                values.put(columnLanguages, StringUtils.joinNonEmpty(animation.getLanguages()));
                values.put(columnTags, StringUtils.joinNonEmpty(animation.getTags()));
                values.put(columnRanks, objectMapper.writeValueAsString(animation.getRanks()));
                values.put(columnSources, objectMapper.writeValueAsString(animation.getSources()));
                values.put(columnChildren, objectMapper.writeValueAsString(animation
                        .getChildren()));
                values.put(columnFavorites, animation.getFavorites());
                values.put(columnCommends, animation.getCommends());
                values.put(columnViews, animation.getViews());
                values.put(columnLength, animation.getLength());
                values.put(columnTitle, animation.getTitle());
                values.put(columnSubtitle, animation.getSubtitle());
                values.put(columnDescription, animation.getDescription());
                values.put(columnSid, animation.getSid());
                values.put(columnSets, animation.getSets());
                values.put(columnDatePublished, animation.getDate_published());
                values.put(columnDateUpdated, animation.getDate_updated());
                values.put(columnDateNext, animation.getDate_next());
                values.put(columnIsEnabled, animation.isEnabled() ? 1 : 0);
                values.put(columnIsDeleted, animation.isDeleted() ? 1 : 0);
                values.put(columnDtCreated, animation.getDt_created());
                values.put(columnDtUpdated, animation.getDt_updated());
                values.put(columnParent, animation.getParent());
                values.put(columnLength, animation.getLength());
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
