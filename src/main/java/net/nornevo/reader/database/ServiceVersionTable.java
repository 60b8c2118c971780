/*
 * Holds only the name of the service_version table and a helper that drops it; no code here
 * creates, reads or writes the table.
 */
package net.nornevo.reader.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 服务器版本表类。
 * 
 */
public final class ServiceVersionTable {

	/** 表名 */
	public static final String TABLE_NAME = "service_version";
	
	/** 删除表SQL语句 */
	private static final String DROP_TABLE_SQL = "drop table if exists " + TABLE_NAME;

	/**
	 * 删除服务器版本表
	 * @param db 数据库
	 */
	public static void	dropTable(SQLiteDatabase db)
	{
		db.execSQL(DROP_TABLE_SQL);
	}
}
