/*
 * Stores source sites (id, url and name) in res_site and joins them with res_book to find which
 * sites carry a given comic. saveSites updates or inserts by site id inside one transaction.
 * querySitesByComicId runs a fixed join with the comic id as a bound argument and maps each row to
 * a Resource. Both methods are synchronized and get their database from ComicQueries.getDatabase.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.utils.AppUtils;

public class SiteTable {
	/** 表名 */
	public static final String TABLE_NAME = "res_site";
	
	private static final String COLUMN_SITE_URL = "site_url";
	
	
	
	
	/** 创建表SQL语句 */
	private static final String CREATE_TABLE_SQL = "create table if not exists "
			+ TABLE_NAME
			+ "("
			+ SiteTable.COLUMN_SITE_ID + " integer primary key,"
			+ COLUMN_SITE_URL + " text not null,"
			+ SiteTable.COLUMN_SITE_NAME + " text"
			+ ")";
	
	/** 删除表SQL语句 */
	private static final String DROP_TABLE_SQL = "drop table if exists " + TABLE_NAME;
	
	/**
	 * Declared after CREATE_TABLE_SQL, which reaches it through the class name. As a compile-time
	 * constant its value is inlined, so the SQL gets the real column name.
	 */
	static final String COLUMN_SITE_ID = "siteID";								// books所属源ID
	
	static final String COLUMN_SITE_NAME	= "site_name";					// books所属源名称
	
	/**
	 * 将源信息保存到数据库
	 * @param ctx 上下文
	 * @param lstSite 源数据集合
	 * @return 成功或失败标志
	 */
	public static synchronized boolean saveSites(Context ctx, List<Resource> lstSite) {
		// False for a null list, a null database, or when a write threw. Otherwise true.
		boolean isSuccessful = false;
		// A null list returns false. An empty list commits an empty transaction and returns true.
		if (null != lstSite )
		{
			SQLiteDatabase db = null;
			try {
				db = ComicQueries.getDatabase(ctx);
				if (null == db)
				{
					// The return runs before any transaction starts, so the finally block has
					// nothing to end.
					return isSuccessful;
				}
				
				//开启事务
				db.beginTransaction();
				ContentValues values = null;
				for (Resource site : lstSite) {
					values = new ContentValues();
					values.put(COLUMN_SITE_ID, site.siteId);
					values.put(COLUMN_SITE_URL, site.siteUrl);
					values.put(COLUMN_SITE_NAME, site.siteName);
					
					// An existing site id has its url and name overwritten, and a new id is
					// inserted. The insert result is not checked.
					int nRet = db.update(TABLE_NAME, values, COLUMN_SITE_ID+" = ? ",
							new String[]{site.siteId+ ""});
					if (nRet <= 0){
						db.insert(TABLE_NAME, null, values);
					}
				}
				
				//提交事务
				db.setTransactionSuccessful();
				
				//结束事务
				db.endTransaction();
				// Reached only after the commit. On an exception the finally block ends the
				// transaction without marking it successful, so the whole batch rolls back.
				isSuccessful = true;
			} catch (SQLiteFullException e1) {
				AppUtils.showShortToastById(R.string.prompt_disk_full);
				e1.printStackTrace();
			} catch (SQLiteDiskIOException e2){
				AppUtils.showShortToastById(R.string.prompt_disk_io_error);
				e2.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if (null != db && db.inTransaction()) {
					db.endTransaction();
				}
			}
			
			
		}
		return isSuccessful;
	}
	
	/**
	 * 删除源关系表
	 * @param db 数据库
	 */
	public static void	dropTable(SQLiteDatabase db)
	{
		db.execSQL(DROP_TABLE_SQL);
	}
	
	/**
	 * 创建源关系表
	 * @param db 数据库
	 */
	public	static void	createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * Joins on siteID and filters by comicID. The loop reads these four columns by position 0 to
	 * 3, so their order must stay in step with it.
	 */
	private static final String QUERY_SITE_BOOK_SQL =  "select s."+COLUMN_SITE_NAME
														+",b.comicID ,b.resID ,b.max_episode_name"
														+ " from "
														+ TABLE_NAME
														+ " s,res_book b where s."
														+ COLUMN_SITE_ID
														+ " = b."
														+ COLUMN_SITE_ID
														+ " and b.comicID = ?";

	public static synchronized ArrayList<Resource> querySitesByComicId(Context ctx,
																	String ComicID)
	{
		ArrayList<Resource>  list = null;
		SQLiteDatabase db = ComicQueries.getDatabase(ctx);
		// An empty comic id or a null database returns null without querying.
		if (TextUtils.isEmpty(ComicID) || (null == db))
		{
			return list;
		}
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(QUERY_SITE_BOOK_SQL, new String[]{ComicID});
			// No matching rows leave the result null rather than an empty list.
			if ((null != cursor) && (cursor.getCount() != 0))
			{
				list = new ArrayList<Resource>();
				while (cursor.moveToNext())
				{
					Resource res = new Resource();
					res.siteName = cursor.getString(0);
					res.comicId = cursor.getString(1);
					res.resourceId = cursor.getInt(2);
					res.maxEpisodeName = cursor.getString(3);
					
					list.add(res);
				}
				
			}
		} catch (SQLiteException e)
		{
			e.printStackTrace();
		} finally
		{
			if (null != cursor)
			{
				cursor.close();
			}
		}

		return list;		
	}
}
