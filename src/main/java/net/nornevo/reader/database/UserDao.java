/*
 * Keeps profiles of users who signed in on this device in the user table, one row per user_id.
 * saveUser writes a whole UserInfo by updating first and inserting only if nothing was updated,
 * the update methods change one or two columns of an existing row, and getAllUsers reads all rows
 * with the most recent last_login first. The remember-password flag and the stored password are
 * linked: turning the flag off clears the password, and updatePassword writes only while the flag
 * is above zero. Every method except deleteUser catches failures and reports them as false or
 * null; deleteUser lets database exceptions reach the caller.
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

import java.util.ArrayList;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.UserInfo;

/**
 * 用户表的存取
 */

public class UserDao {
    public static final String TABLE_NAME = "user";
    /***************************************************************************************************************************
     * 用户信息表
     ***************************************************************************************************************************/
    public static final String USER_ID = "user_id";
    public static final String USER_EMAIL = "user_email";
    public static final String NICK_NAME = "nick_name";
    public static final String USER_GENDER = "user_gender";
    public static final String INTRODUCTION = "introduction";
    public static final String AVATAR_URL = "avatar_url";
    public static final String AVATAR_PATH = "avatar_path";
    public static final String IS_ACTIVE = "is_active";
    public static final String LAST_LOGIN = "last_login";
    public static final String IS_VALID_EMAIL = "is_valid_email";
    public static final String MOBILE = "mobile";
    public static final String IS_REMEMBER_PWD = "is_remember_pwd";
    public static final String PASSWORD = "password";

    /**
     * user_id is an integer primary key, so a second row with the same ID cannot be inserted.
     * is_remember_pwd defaults to 1, so a row inserted without that value counts as remembering.
     * getAllUsers reads columns by index, so this column order matters; last_login comes after
     * mobile here (index 10), even though its constant is declared earlier.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists "
            + TABLE_NAME
            + "(" + USER_ID + " integer primary key" + "\t," + USER_EMAIL + " text" + "," + NICK_NAME + " text"
            + "," + USER_GENDER + " text" + "," + INTRODUCTION + " text" + "," + AVATAR_URL + " text"
            + "," + AVATAR_PATH + " text" + "," + IS_ACTIVE + " integer" + "," + IS_VALID_EMAIL + " integer,"
            + MOBILE + " text," + LAST_LOGIN + " text," + IS_REMEMBER_PWD + " integer default 1," + PASSWORD + " text" + ")";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * 保存UserInfo到数据库，仅在新插入时返回true
     */
    public synchronized static boolean saveUser(Context context, UserInfo userInfo) {
        // Becomes true only on the insert path; updating an existing user returns false even
        // though the write succeeded.
        boolean result = false;
        if (userInfo != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(USER_ID, userInfo.id);
                values.put(USER_EMAIL, userInfo.email);
                values.put(NICK_NAME, userInfo.nickName);
                values.put(USER_GENDER, userInfo.gender);
                values.put(INTRODUCTION, userInfo.introduction);
                values.put(AVATAR_URL, userInfo.avatar);
                values.put(AVATAR_PATH, userInfo.avatarPath);
                values.put(IS_ACTIVE, userInfo.isActive);
                values.put(IS_VALID_EMAIL, userInfo.isValidEmail);
                values.put(MOBILE, userInfo.mobile);
                values.put(LAST_LOGIN, userInfo.lastLogin);
                values.put(IS_REMEMBER_PWD, userInfo.isRememberPwd);
                values.put(PASSWORD, userInfo.password);
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereCons = USER_ID + " = ? ";
                // Update first and insert only when 0 rows changed, since inserting an existing
                // user_id would break the primary key. For example, the first save of user 42
                // updates nothing and inserts (true), and a later save updates 1 row (false).
                if (db.update(TABLE_NAME, values, whereCons, new String[]{String.valueOf(userInfo.id)}) <= 0) {
                    // insert returns -1 on failure and the new row ID otherwise, so any value of 0
                    // or more counts as inserted.
                    if (db.insert(TABLE_NAME, null, values) >= 0) {
                        result = true;
                    }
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
        return result;
    }

    /**
     * 保存用户头像的存储路径
     */
    public synchronized static boolean updateAvatarPath(Context context, UserInfo userInfo) {
        // Only the avatar_path column is written, so all other columns of the row are kept.
        boolean result = false;
        if (userInfo != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(AVATAR_PATH, userInfo.avatarPath);
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereCons = USER_ID + " = ? ";
                // No row for this ID means false; unlike saveUser, no row is inserted.
                if (db.update(TABLE_NAME, values, whereCons, new String[]{String.valueOf(userInfo.id)}) <= 0) {
                    return result;
                }
                // Reaching this line means at least one row was updated.
                result = true;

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
        return result;
    }

    /**
     * 保存用户头像路径
     */
    public synchronized static boolean updateAvatarUrl(Context context, UserInfo userInfo) {
        boolean result = false;
        if (userInfo != null) {
            try {
                ContentValues values = new ContentValues();
                // Only avatar_url is written; returns true only if a row with this user's ID
                // already exists, and never inserts.
                values.put(AVATAR_URL, userInfo.avatar);
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                String whereCons = USER_ID + " = ? ";
                if (db.update(TABLE_NAME, values, whereCons, new String[]{String.valueOf(userInfo.id)}) <= 0) {
                    return result;
                }
                result = true;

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
        return result;
    }

    /**
     * 是否记住密码
     */
    public synchronized static boolean updateRememberPwd(Context context, int isRemember, String account) {
        boolean result = false;
        // A null or empty account returns false without touching the database.
        if (!TextUtils.isEmpty(account)) {
            try {
                ContentValues values = new ContentValues();
                values.put(IS_REMEMBER_PWD, isRemember);
                // Turning remembering off also blanks the stored password in the same update;
                // turning it on leaves any stored password as it is.
                if (isRemember == 0) {
                    values.put(PASSWORD, "");
                }
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                // Rows are matched by email, not by user_id, and every row with this email is
                // updated.
                String whereCons = USER_EMAIL + " = ? ";
                if (db.update(TABLE_NAME, values, whereCons, new String[]{account}) <= 0) {
                    return result;
                }
                result = true;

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
        return result;
    }

    /**
     * 更新密码
     */
    public synchronized static boolean updatePassword(Context context, UserInfo userInfo) {
        boolean result = false;
        if (userInfo != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(PASSWORD, userInfo.password);
                SQLiteDatabase db = ComicQueries.getDatabase(context);
                // The extra condition means the password is written only for a user whose remember
                // flag is above zero. For example, after updateRememberPwd(..., 0, email), this
                // update matches 0 rows and returns false.
                String whereCons = USER_ID + " = ? and " + IS_REMEMBER_PWD + " > 0";
                if (db.update(TABLE_NAME, values, whereCons, new String[]{String.valueOf(userInfo.id)}) <= 0) {
                    return result;
                }
                result = true;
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
        return result;
    }

    /**
     * 根据userid删除用户
     */
    public synchronized static boolean deleteUser(Context context, String userid) {
        // There is no try/catch here, so any database exception reaches the caller, unlike the
        // other methods in this class.
        SQLiteDatabase db = ComicQueries.getDatabase(context);
        String whereCons = USER_ID + " = ? ";
        String[] whereArgs = {userid};
        // delete returns the number of removed rows; true only if at least one matched.
        long result = db.delete(TABLE_NAME, whereCons, whereArgs);
        return result > 0;
    }

    /**
     * 获取所用用户信息
     */
    public synchronized static ArrayList<UserInfo> getAllUsers(Context context) {
        // Stays null, not an empty list, when the table has no rows or the query fails, so callers
        // must check for null.
        ArrayList<UserInfo> userInfoArrayList = null;
        Cursor cursor = null;
        try {
            cursor = ComicQueries.getDatabase(context).query(TABLE_NAME, null,
                    null, null, null, null, LAST_LOGIN + " desc");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    userInfoArrayList = new ArrayList<>();
                    // 按建表时的列顺序读取
                    while (cursor.moveToNext()) {
                        UserInfo userInfo = new UserInfo();
                        // The null projection returns every column in table order, so these
                        // indexes follow CREATE_TABLE_SQL; adding or reordering columns there
                        // shifts every index below.
                        userInfo.id = cursor.getInt(0);
                        userInfo.email = cursor.getString(1);
                        userInfo.nickName = cursor.getString(2);
                        userInfo.gender = cursor.getString(3);
                        userInfo.introduction = cursor.getString(4);
                        userInfo.avatar = cursor.getString(5);
                        userInfo.avatarPath = cursor.getString(6);
                        userInfo.isActive = cursor.getInt(7);
                        userInfo.isValidEmail = cursor.getInt(8);
                        userInfo.mobile = cursor.getString(9);
                        userInfo.lastLogin = cursor.getString(10);
                        userInfo.isRememberPwd = cursor.getInt(11);
                        userInfo.password = cursor.getString(12);
                        userInfoArrayList.add(userInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userInfoArrayList;
    }

}
