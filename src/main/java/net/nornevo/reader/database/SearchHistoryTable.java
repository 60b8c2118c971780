/*
 * Keeps recent search keywords in search_history, split by a type column. saveSearchHistory
 * updates the row matching keyword and type, or inserts one, so repeating a search refreshes its
 * timestamp instead of adding a row. querySearchHistory returns the eight newest keywords of one
 * type, and deleteSearchHistory clears one type. Both of those map their boolean to type 0 or 1.
 * All three methods are synchronized on the class and get the database from
 * ComicQueries.getDatabase.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import java.util.ArrayList;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.model.SearchHistory;
import net.nornevo.reader.utils.Logger2;

public class SearchHistoryTable
{
	/** 表名 */
	static final String TABLE_NAME = "search_history";
	
	/**
	 * Autoincrement key. Nothing here reads it, since rows are matched on keyword and type.
	 */
	static final String COLUMN_ID = "seach_id";
	
	/** 搜索历史数据  */
	static final String COLUMN_NAME = "seach_name";
	
	/** 搜索历史类型  */
	static final String COLUMN_TYPE = "seach_type";
	
	/** 历史搜索时间 */
	static final String COLUMN_TIMESTAMP = "timestamp";

	/** 创建表SQL语句 */
	private static final String CREATE_TABLE_SQL = "create table if not exists "
			+ TABLE_NAME
			+ "("
			+ COLUMN_ID + " integer primary key autoincrement,"
			+ COLUMN_NAME	+ " text not null,"
			+ COLUMN_TYPE	+ " integer default 0,"
			+ COLUMN_TIMESTAMP+ " text"
			+ ")";
	
	/**
	 * 创建搜索历史表
	 * 
	 */
	public	static void	createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * 保存搜索历史数据
	 * 
	 */
	public static synchronized boolean saveSearchHistory(Context ctx, SearchHistory objSearch)
	{
		boolean isSuccessful	= false;
		// A null record fails without touching the database.
		if (null == objSearch) {
			return isSuccessful;
		}
		
		
		try {
			SQLiteDatabase db = ComicQueries.getDatabase(ctx);
			if (null == db)
			{
				return isSuccessful;
			}
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, objSearch.keyword);
			values.put(COLUMN_TIMESTAMP, objSearch.searchTime);
			values.put(COLUMN_TYPE, objSearch.searchType);
			// Matches on keyword plus type. For example, keyword "abc" with type 0 that is already
			// stored updates that row's timestamp and returns true.
			int nRet = db.update(TABLE_NAME, values, COLUMN_NAME+" = ? and "+COLUMN_TYPE+" =? ",
					new String[]{objSearch.keyword,objSearch.searchType+""});
			if (nRet <= 0){
				Logger2.e("history-insert","搜索历史数据直接插入到数据库:"+objSearch.keyword+"   type:"+objSearch.searchType);
				// Reached when no row matched. insert returns -1 on failure, so true means a row
				// was added.
				return db.insert(TABLE_NAME, null, values) >= 0;
			}
			isSuccessful = true;
		} catch (SQLiteFullException e1) {
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
		} catch (SQLiteDiskIOException e2){
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
			e2.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		return isSuccessful;
	}
	
	
	public static synchronized ArrayList<String> querySearchHistory(Context ctx, boolean isQuery)
	{
		ArrayList<String> alstHisData = null;
		SQLiteDatabase db = ComicQueries.getDatabase(ctx);
		if (null == db)
		{
			return null;
		}
		
		// true maps to type 0 and false to type 1. deleteSearchHistory uses the same mapping.
		int type = isQuery ? 0 : 1;
		//select * from 表名 where 字段=字段值 order by 字段 desc limit 开始,个数
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ")
		.append(SearchHistoryTable.TABLE_NAME)
		.append(" where ")
		.append(SearchHistoryTable.COLUMN_TYPE)
		.append(" = ")
		.append(String.valueOf(type))
		.append(" order by ")
		.append(SearchHistoryTable.COLUMN_TIMESTAMP)
		.append(" desc limit 0,8");//查询前八条
		
		Cursor cursor = null;
		try{
			cursor = db.rawQuery(sb.toString(), null);
			Logger2.e("querySearchHistory", "搜索的数据的长度："+cursor.getCount());
			// No rows yields null rather than an empty list, and the finally block still closes
			// the cursor.
			if (null == cursor || cursor.getCount() <= 0)
			{
				return null;
			}
			
			alstHisData = new ArrayList<String>();
			int index = cursor.getColumnIndex(SearchHistoryTable.COLUMN_NAME);
			while (cursor.moveToNext())
			{
				String strTemp = cursor.getString(index);
				Logger2.e("querySearchHistory", "取到的搜索数据:"+strTemp);
				alstHisData.add(strTemp);
			}
			
		}catch( Exception exp){
			exp.printStackTrace();
			// Any exception while reading also yields null.
			alstHisData = null;
		}finally{
			if (null != cursor)
			{
				cursor.close();
			}
		}
		
		return alstHisData;
	}
	
	public static synchronized boolean deleteSearchHistory(Context ctx,boolean isQuery)
	{
		int nRet = 0;
		try
		{
			
			int type = isQuery ? 0 : 1;
			// Returns true only when at least one row was deleted, so clearing a type that has no
			// rows gives false. Only SQLiteException is caught; other exceptions reach the caller.
			nRet = ComicQueries.getDatabase(ctx).delete(TABLE_NAME, 
					COLUMN_TYPE+"=?", 
					new String[]{String.valueOf(type)});
		}catch(SQLiteException exp){
			exp.printStackTrace();
		}
		
		return (nRet > 0);
	}

	


}
