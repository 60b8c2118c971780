/*
 * Keeps a list of blocked addresses in the black_ips table, where each row is either a single
 * address or a CIDR range written with a slash. addBlackIps stores a batch inside one transaction,
 * and isBlocked checks an address against every stored row. Both methods are synchronized on the
 * class, so a check never sees a half-written batch made through addBlackIps. Disk-full and I/O
 * errors while saving are shown as a toast; other failures are only logged.
 */
package net.nornevo.reader.database;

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

import org.apache.commons.net.util.SubnetUtils;

public class BlackIpDb {

    public static final String tableName = "black_ips";
    public static final String ipColumn = "ip";

    private static final String createTableSql = "create table if not exists "
            + tableName + "(" + ipColumn + " text primary key)";

    private BlackIpDb() {
        throw new AssertionError("can't instantiate!");
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    /**
     * Returns true on the first row that matches; a null or empty address, no match at all, or a
     * failed query gives false.
     */
    public static synchronized boolean isBlocked(Context context, String ip) {
        boolean result = false;

        if (ip == null || ip.isEmpty()) {
            return false;
        }

        Cursor c = null;

        try {
            // Loads the whole table because range rows cannot be matched by a SQL equality test,
            // so the cost of each check grows with the number of stored rows.
            c = ComicQueries.getDatabase(context).query(tableName, null, null, null,
                    null, null, null);
            while (c.moveToNext()) {
                String blackIp = c.getString(c.getColumnIndex(ipColumn));
                // entries containing "/" are CIDR ranges
                if (blackIp.contains("/")) {
                    // A malformed range, or an address that is not IPv4, throws here. That row is
                    // skipped and the scan goes on.
                    try {
                        SubnetUtils ips = new SubnetUtils(blackIp);
                        if (ips.getInfo().isInRange(ip)) {
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else if (ip.equals(blackIp)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Null or empty input is a no-op and opens no transaction.
     */
    public static synchronized void addBlackIps(Context context,
                                                List<String> blackIps) {
        if (blackIps == null || blackIps.isEmpty()) {
            return;
        }

        try {
            SQLiteDatabase db = ComicQueries.getDatabase(context);
            db.beginTransaction();
            try {
                for (String ip : blackIps) {
                    ContentValues values = new ContentValues();
                    values.put(ipColumn, ip);
                    // ip is the primary key, so an address already stored, or repeated within the
                    // same list, is updated in place rather than inserted twice.
                    int count = db.update(tableName, values, ipColumn + " = ?",
                            new String[]{ip});
                    if (count <= 0) {
                        db.insert(tableName, null, values);
                    }
                }
                // Any exception before this line skips it, so endTransaction rolls back the whole
                // batch and none of its addresses are kept.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteFullException e) {
            Toast.makeText(ComicKongApp.getInstance(),
                    R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            Toast.makeText(ComicKongApp.getInstance(),
                    R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
