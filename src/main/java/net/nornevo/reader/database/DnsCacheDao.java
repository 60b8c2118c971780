/*
 * Caches hostname-to-IP results in a SQLite table with one row per hostname. save writes a row by
 * trying an update first and inserting when nothing matched, and findByHostname reads the row back
 * into a DNSCache. dt_updated is written and parsed as text in the "yyyy-MM-dd HH:mm:ss" pattern
 * on both sides. Both methods are static synchronized on the class and reach the database through
 * ComicQueries with the caller's context.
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

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.DNSCache;

/**
 * Dns cache data access object
 */
public class DnsCacheDao {

    public static final String TABLE_NAME = "dns_cache";

    public static final String COLUMN_HOSTNAME = "hostname";
    public static final String COLUMN_IP = "ip";
    public static final String COLUMN_TTL = "ttl";
    public static final String COLUMN_DT_UPDATED = "dt_updated";

    /**
     * hostname is the primary key, so there is at most one row per host. dt_updated is not null,
     * and save always puts it.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "(" +
            COLUMN_HOSTNAME + " text primary key" +
            "," + COLUMN_IP + " text" +
            "," + COLUMN_TTL + " integer default 0" +
            "," + COLUMN_DT_UPDATED + " text not null" +
            ")";

    /**
     * Throws even when reached through reflection, so the class is only ever used through its
     * static methods.
     */
    private DnsCacheDao() {
        throw new AssertionError("can't instantiate!");
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    public static synchronized DNSCache findByHostname(Context context, String hostname) {
        Cursor cursor = null;
        DNSCache dnsCache = null;
        try {
            String selection = COLUMN_HOSTNAME + " = ? ";
            String[] selectionArgs = { hostname };
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                dnsCache = new DNSCache();
                dnsCache.hostname = cursor.getString(cursor.getColumnIndex(COLUMN_HOSTNAME));
                dnsCache.ip = cursor.getString(cursor.getColumnIndex(COLUMN_IP));
                dnsCache.ttl = cursor.getInt(cursor.getColumnIndex(COLUMN_TTL));
                String dtUpdatedStr = cursor.getString(cursor.getColumnIndex(COLUMN_DT_UPDATED));
                // A null or empty stored time leaves updateTime null. A string in any other
                // pattern makes parseDateTime throw, and the catch then returns null.
                if (!TextUtils.isEmpty(dtUpdatedStr)) {
                    dnsCache.updateTime = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(dtUpdatedStr);
                }
                // Returning from inside try still runs the finally block, so the cursor is closed
                // on this path too.
                if ("127.0.0.1".equals(dnsCache.ip))
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return dnsCache;
    }

    public static synchronized void save(Context context, DNSCache dnsCache) {
        if (null != dnsCache) {
            try {
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_HOSTNAME, dnsCache.hostname);
                // ip and ttl are put only when present. An update therefore keeps the stored
                // values for any that are missing, while a new insert gets a NULL ip and the
                // column default ttl of 0. Example: saving ttl 0 for an existing host stored with
                // ttl 300 leaves 300.
                if (!TextUtils.isEmpty(dnsCache.ip)) {
                    contentValues.put(COLUMN_IP, dnsCache.ip);
                }
                if (dnsCache.ttl > 0) {
                    contentValues.put(COLUMN_TTL, dnsCache.ttl);
                }
                // updateTime must be set. A null value throws here, the exception is caught below,
                // and nothing is saved.
                contentValues.put(COLUMN_DT_UPDATED, dnsCache.updateTime.toString("yyyy-MM-dd HH:mm:ss"));
                String whereClause = COLUMN_HOSTNAME + " = ?";
                String[] whereArgs = { dnsCache.hostname };
                // Zero rows changed means the host is new, so it is inserted; the primary key
                // keeps this to one row per hostname.
                int res = db.update(TABLE_NAME, contentValues, whereClause, whereArgs);
                if (res <= 0) {
                    db.insert(TABLE_NAME, null, contentValues);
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
}
