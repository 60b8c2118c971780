/*
 * Stores page bookmarks per source in the book_mark table, each with an autoincrement id, a page
 * index and a text timestamp. The query methods hand back open cursors that the caller owns and
 * must close; the delete methods remove rows by source, by source and page, or all at once.
 * Methods are synchronized on the class and do not catch database errors, so those reach the
 * caller.
 */
package net.nornevo.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class BookMarkDb {

    private static final String tableName = "book_mark";

    private static final String idColumn = "bookMarkID";

    public static final String sourceColumn = "source";

    public static final String pageIndexColumn = "pageIndex";

    public static final String timestampColumn = "timestamp";

    private static final String createTableSql = "create table if not exists "
            + tableName + "(" + idColumn
            + " integer primary key autoincrement," + sourceColumn
            + " text not null," + pageIndexColumn + " integer not null,"
            + timestampColumn + " text)";

    private BookMarkDb() {

    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    public static synchronized Cursor getSources(Context context) {
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        // A distinct query, so each source appears once; aliasing it to _id gives the column name
        // that Android's CursorAdapter requires.
        return db.query(true, tableName,
                new String[]{sourceColumn + " as " + "_id"}, null,
                null, null, null, null, null);
    }

    public static synchronized Cursor getBookMarks(Context context,
                                                   String source) {
        String[] projection = new String[]{idColumn + " as " + "_id",
                sourceColumn, pageIndexColumn, timestampColumn};
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        // The timestamp column is text, so descending order is string order; it puts the newest
        // first only when timestamps are written in a sortable form.
        return db.query(tableName, projection, sourceColumn + " = ? ",
                new String[]{source}, null, null, timestampColumn + " desc");
    }

    public static synchronized boolean deleteBySource(Context context,
                                                      String source) {
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        int result = db.delete(tableName, sourceColumn + " = ? ",
                new String[]{source});
        // True only when at least one row was removed.
        return result > 0;
    }

    public static synchronized boolean deleteBookMark(Context context,
                                                      String source, int pageIndex) {
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        String whereClause = sourceColumn + " = ?" + " AND " + pageIndexColumn
                + " = ?";
        // The page index is bound as a string; SQLite converts it to match the integer column
        // before comparing.
        int result = db.delete(tableName, whereClause, new String[]{source,
                String.valueOf(pageIndex)});
        // delete returns a row count, so this is true even when nothing matched.
        return result >= 0;
    }

    public static synchronized boolean deleteAll(Context context) {
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        int result = db.delete(tableName, null, null);
        return result >= 0;
    }

}
