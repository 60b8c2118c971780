/*
 * Stores hostname-to-IP pairs in an SQLite table and hands back one of them when a hostname is
 * looked up. The table has no key or unique constraint, so one hostname can hold several IPs. The
 * save methods keep each pair from being stored twice by first updating on the exact hostname and
 * IP and inserting only when nothing matched. All methods are static and synchronized on the
 * class, so lookups and writes run one at a time within the process. Write failures are logged and
 * swallowed, with a short toast for a full disk or a disk I/O error.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.Host;

/**
 * 远程漫画服务器域名与IP对照表
 */
public class HostTable {

    public static final String tableName = "host_ip";
    public static final String hostnameColumn = "hostname";
    public static final String ipColumn = "ip";

    /**
     * Throwing here means even a reflective call cannot create an instance, so the class is used
     * only through its static members.
     */
    private HostTable() {
        throw new AssertionError("can't instantiate!");
    }

    private static final String createSql = "create table if not exists " + tableName + "(" +
            hostnameColumn + " text " +
            "," + ipColumn + " text " +
            ")";

    /**
     * Because of "if not exists", a repeat call leaves an existing table and its rows untouched.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    /**
     * 从域名对应的记录中随机返回一个，没有记录或出错时返回 null
     */
    public static synchronized Host findHost(Context ctx, String hostname) {
        Host host = null;
        String selection = hostnameColumn + " = ? ";
        String[] selectionArgs = new String[]{hostname};

        Cursor cursor = null;
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(ctx);
            // Passing null columns selects every column; no ordering is requested, so rows come
            // back in whatever order SQLite yields.
            cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);
            List<Host> hostList = new ArrayList<Host>();
            while (cursor.moveToNext()) {
                host = new Host();
                host.hostname = cursor.getString(cursor.getColumnIndex(hostnameColumn));
                host.ip = cursor.getString(cursor.getColumnIndex(ipColumn));
                hostList.add(host);
            }

            if (hostList.isEmpty()) {
                host = null;
            } else {
                //随机返回一个
                Random random = new Random();
                // nextInt(size) yields 0 to size-1, so with three stored IPs each of indices 0, 1
                // and 2 is equally likely, spreading repeated lookups across the recorded
                // addresses.
                host = hostList.get(random.nextInt(hostList.size()));
            }
        } catch (Exception e) {
            // Any failure, even one after some rows were read, gives null rather than a pick from
            // a partial list.
            host = null;
            e.printStackTrace();
        } finally {
            // The cursor is still null when getting the database or running the query threw.
            if (cursor != null) {
                cursor.close();
            }
        }

        return host;
    }

    /**
     * 添加域名与ip的对应信息
     */
    public static synchronized void saveHost(Context ctx, Host host) {
        // A null host is ignored without touching the database.
        if (host == null) {
            return;
        }
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(ctx);
            ContentValues values = new ContentValues();
            values.put(hostnameColumn, host.hostname);
            values.put(ipColumn, host.ip);

            // The update writes back the very values it matches on, so it changes nothing and only
            // counts rows already holding this pair. For example, with (h, x) stored the count is
            // 1 and nothing is inserted; with only (h, y) stored the count is 0 and (h, x) is
            // added as a second row for h.
            int affectRows = db.update(tableName, values,
                    hostnameColumn + " = ? and " + ipColumn + " = ?",
                    new String[]{host.hostname, host.ip});

            if (affectRows <= 0) {
                db.insert(tableName, null, values);
            }
        } catch (SQLiteFullException ex) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        } catch (SQLiteDiskIOException ex) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 批量添加域名与ip的对应关系
     */
    public static synchronized void saveHosts(Context ctx, Set<Host> hosts) {
        // A null or empty set returns before any transaction is opened.
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = ComicQueries.getDatabase(ctx);
            // The whole set is written in one transaction: if any update or insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every row of the
            // batch.
            db.beginTransaction();
            try {
            for (Host host : hosts) {
                ContentValues values = new ContentValues();
                values.put(hostnameColumn, host.hostname);
                values.put(ipColumn, host.ip);

                int affectRows = db.update(tableName, values,
                        hostnameColumn + " = ? and " + ipColumn + " = ?",
                        new String[]{host.hostname, host.ip});

                if (affectRows <= 0) {
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
            } finally {
                // The inner finally ends the transaction before the outer catch blocks log the
                // error or show a toast.
                db.endTransaction();
            }
        } catch (SQLiteFullException ex) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        } catch (SQLiteDiskIOException ex) {
            Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
