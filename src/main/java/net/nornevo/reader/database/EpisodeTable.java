/*
 * Stores and reads chapter rows of the res_episode table, each keyed by episode id and linked to a
 * resource id. Writes update by id first and insert only when no row changed, so saving a chapter
 * again overwrites its row instead of adding one. Reads either fetch one column through
 * queryEpisodeColumn or build Episode and LocalEpisode objects from cursors. Every access gets its
 * database from ComicQueries.getDatabase, and most methods are synchronized on the class, but
 * saveEpisodes and listLocalEpisodes are not. Exceptions are caught and logged rather than thrown,
 * and the write methods show a toast for disk-full and disk I/O errors.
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
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.file.EpisodeSearchThread;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.SourceType;

/**
 * 抽象一张资源-章节 关系表类，主要负责存放资源和章节信息。
 * 
 */
public final class EpisodeTable {

	/** 表名 */
	public static final String TABLE_NAME = "res_episode";
	
	
	
	/**
	 * Integer primary key, so it is the row's identity, and every update and lookup below selects
	 * on it.
	 */
	private static final String COLUMN_EPISODE_ID = "episodeID";				    // 资源对应的章节ID
	private static final String COLUMN_RES_ID = "resID";				    		// 资源ID
	private static final String COLUMN_EPISODE_NAME = "episodeName";				// 章节名称
	private static final String COLUMN_SERIAL_ID = "serialID";							// 章节序号
	private static final String COLUMN_PAGE_COUNT = "pageCount";					// 章节页数
	private static final String COLUMN_STATUS = "status";									// 章节状态
	private static final String COLUMN_EPISODE_TYPE = "episodeType";			// 章节类型
	private static final String COLUMN_EPISODE_SOURCE = "episodeSource";	// 章节存放源
	private static final String COLUMN_EPISODE_FIRST_PAGE = "episodefirstpage";	// 章节第一页
	/**
	 * Sort key for listEpisodesByResId, which returns a resource's chapters in ascending order of
	 * this value.
	 */
	private static final String COLUMN_POSITION_ID = "positionId";						// 章节排序位置ID
	/**
	 * Still created in CREATE_TABLE_SQL, but no method in this class reads or writes it.
	 */
	@Deprecated
	private static final String COLUMN_TIMESTAMP = "timestamp";										// 章节时间戳
	
	
	/** 创建表SQL语句 */
	private static final String CREATE_TABLE_SQL = "create table if not exists "
			+ TABLE_NAME
			+ "("
			+ COLUMN_EPISODE_ID + " integer primary key,"
			+ COLUMN_RES_ID + " integer,"
			+ COLUMN_EPISODE_NAME + " text not null,"
			+ COLUMN_SERIAL_ID + " integer,"
			+ COLUMN_PAGE_COUNT + " integer,"
			+ COLUMN_STATUS + " integer,"
			+ COLUMN_EPISODE_TYPE + " text,"
			+ COLUMN_EPISODE_SOURCE + " text,"
			+ COLUMN_TIMESTAMP + " text,"
			+ COLUMN_EPISODE_FIRST_PAGE + " text,"  //章节首页
			+ COLUMN_POSITION_ID + " integer"
			+ ")";
	
	/** 删除表SQL语句 */
	private static final String DROP_TABLE_SQL = "drop table if exists " + TABLE_NAME;

	
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private EpisodeTable() {
		
	}

	
	/**
	 * 将章节数据保存到数据库，key为章节ID
	 * @param ctx 上下文
	 * @param lstEpisode 章节数据集合
	 * @return 成功或失败标志
	 */
	public static boolean saveEpisodes(Context ctx, List<Episode> lstEpisode) {
		// A null list fails without opening the database. An empty list commits an empty
		// transaction and returns true.
		if (null == lstEpisode) {
			return false;
		}
		
		SQLiteDatabase db = null;
		boolean saved = false;
		try {
			//获取可读写的SQLiteDatabase对象
			db = ComicQueries.getDatabase(ctx);
			
			//开启事务
			db.beginTransaction();
			ContentValues values = null;
			for (Episode ep : lstEpisode) {
				
				// The source and first-page columns are not put here, so updating an existing
				// chapter keeps the values stored by updateEpisodeSource and
				// updateEpisodeFirstPage.
				values = new ContentValues();
				values.put(COLUMN_EPISODE_NAME, ep.episodeName);
				values.put(COLUMN_SERIAL_ID,ep.sid );
				values.put(COLUMN_EPISODE_ID, ep.episodeId);
				values.put(COLUMN_PAGE_COUNT,  ep.pageCount);
				values.put(COLUMN_STATUS,  ep.downloadStatus == null ? null : ep.downloadStatus.getValue());
				values.put(COLUMN_RES_ID,  ep.resId);
				values.put(COLUMN_POSITION_ID, ep.position);
				
				// Update first and insert only when no row changed. For example, an episodeId of
				// 42 that is already stored gives nRet 1 and no insert, while a new id gives 0 and
				// an insert. The insert's result is not checked.
				int nRet = db.update(TABLE_NAME, values, COLUMN_EPISODE_ID+" = ? ",
						new String[]{String.valueOf(ep.episodeId)});
				if (nRet <= 0){
					db.insert(TABLE_NAME, null, values);
				}
			}
			//提交事务
			db.setTransactionSuccessful();
			
			//结束事务
			db.endTransaction();
			// Set only after the commit. An exception before this point leaves it false, and the
			// finally block ends the open transaction without success, which rolls back every row
			// of the batch.
			saved = true;
			
		} catch (SQLiteFullException e1) {
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
		} catch (SQLiteDiskIOException e2){
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
			e2.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// inTransaction is false after the normal path's endTransaction, so the transaction is
			// never ended twice.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
		// False when an exception was caught above.
		return saved;
	}
	
	/**
	 * 根据章节ID，更新章节源信息
	 * @param ctx 上下文
	 * @param episodeSource 章节源
	 * @param episodeId 章节ID
	 * @return 成功或失败标志
	 */
	public synchronized static boolean updateEpisodeSource(Context ctx, String episodeSource, int episodeId) {

		// Stays false when an exception is caught, after a toast for disk-full or disk I/O errors.
		boolean result = false;
		try {
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPISODE_SOURCE, episodeSource);
			String[] args = new String[]{String.valueOf(episodeId)};
			int ret = ComicQueries.getDatabase(ctx).update(TABLE_NAME,
					values, COLUMN_EPISODE_ID + " = ?", args);
			// update reports the number of rows changed; an id with no row gives 0, a failure.
			result = ret > 0;
		} catch (SQLiteFullException e1) {
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
		} catch (SQLiteDiskIOException e2){
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
			e2.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Writes only the first-page column and ignores the row count, so an id with no row changes
	 * nothing and the caller gets no signal.
	 */
	public synchronized static void updateEpisodeFirstPage(Context ctx, String firstPageUrl, int episodeId) {

		try {
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_EPISODE_FIRST_PAGE, firstPageUrl);
			String[] args = new String[]{String.valueOf(episodeId)};
			ComicQueries.getDatabase(ctx).update(TABLE_NAME,
					values, COLUMN_EPISODE_ID + " = ?", args);
		} catch (SQLiteFullException e1) {
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
		} catch (SQLiteDiskIOException e2){
			Toast.makeText(ComicKongApp.getInstance(),
					R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
			e2.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no row has this id, when the column is null, or on any exception. The
	 * finally block closes the cursor even after the return inside try.
	 */
	public synchronized static String getEpisodeFirstPage(Context ctx, int episodeId) {

		Cursor cursor = null;
		try {
			String[] args = new String[]{String.valueOf(episodeId)};
			cursor = ComicQueries.getDatabase(ctx).query(TABLE_NAME,
					new String[]{ COLUMN_EPISODE_FIRST_PAGE }, 
					COLUMN_EPISODE_ID + " = ?", args, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_FIRST_PAGE));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Reads the chapter's resID as text, parses it and returns what ResBookTable.getComicId gives
	 * for that id. An absent, empty or non-numeric resID yields null.
	 */
	public synchronized static String getResourceName(Context ctx, int episodeId) {
		
		String strResId = queryEpisodeColumn(ctx, episodeId, COLUMN_RES_ID);
		String strResName = null;
		if (!TextUtils.isEmpty(strResId)) {
			int resId;
			try {
				resId = Integer.parseInt(strResId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return strResName;
			}
			strResName = ResBookTable.getComicId(ctx, resId);
		}
		return strResName;
	}
	
	public synchronized static String getEpisodeSource(Context ctx, int episodeId) {
		
		return queryEpisodeColumn(ctx, episodeId, COLUMN_EPISODE_SOURCE);
	}
	
	/**
	 * Returns -1 when no row exists, because parseInt on the null from queryEpisodeColumn throws
	 * NumberFormatException, and also when the stored text is not a number.
	 */
	public synchronized static int getResId(Context ctx, int episodeId) {
		
		String strResId = queryEpisodeColumn(ctx, episodeId, COLUMN_RES_ID);
		int resId = -1;
		try {
			resId = Integer.parseInt(strResId);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return resId;
	}
	
	/**
	 * Shared single-column lookup by episode id. The value comes back as text, and callers that
	 * need a number parse it; null means no row or an exception. The column name goes into the
	 * projection, not the selection.
	 */
	private synchronized static String queryEpisodeColumn(Context ctx, int episodeId, String column) {

		Cursor cursor = null;
		try {
			String[] args = new String[]{String.valueOf(episodeId)};
			cursor = ComicQueries.getDatabase(ctx).query(TABLE_NAME,
					new String[]{ column }, 
					COLUMN_EPISODE_ID + " = ?", args, null, null, null);
			if (cursor.moveToFirst()) {
				String result = cursor.getString(cursor.getColumnIndex(column));
				return result;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * 根据资源ID，查询到其下的所有章节
	 * @param ctx 上下文
	 * @param resId 资源ID
	 * @return 章节数据集合
	 */
	public synchronized static List<Episode> listEpisodesByResId(Context ctx, int resId) {

		Cursor cursor = null;
		List<Episode> lstEpisode = null;
		try {
			// Fields are read below by position, so this order and the indices 0 to 5 must change
			// together.
			String[] columns = {
					COLUMN_EPISODE_ID,
					COLUMN_EPISODE_NAME,
					COLUMN_RES_ID,
					COLUMN_EPISODE_SOURCE,
					COLUMN_STATUS,
					COLUMN_PAGE_COUNT,
					COLUMN_SERIAL_ID
			};
			SQLiteDatabase db = ComicQueries.getDatabase(ctx);
			String selection = COLUMN_RES_ID + " = ? ";
			String selectionArgs[] = new String[]{String.valueOf(resId)};
			String groupBy = null;
			String having = null;
			// Ascending positionId gives the stored chapter order rather than id order.
			String orderBy = COLUMN_POSITION_ID + " ASC";
			cursor = db.query(TABLE_NAME, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			// No matching rows give an empty list, and an exception gives null.
			if (null != cursor) {
				lstEpisode = new ArrayList<Episode>();
				Episode episode = null;
				while (cursor.moveToNext()) {
					episode = new Episode();
					episode.episodeId = cursor.getInt(0);
					episode.episodeName = cursor.getString(1);
					episode.resId = cursor.getInt(2);
					// localPath is filled from the episodeSource column.
					episode.localPath = cursor.getString(3);
					episode.downloadStatus = DownloadEpisode.DownloadStatus.
								    fromValue(cursor.getInt(4));
					episode.pageCount = cursor.getInt(5);
					lstEpisode.add(episode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lstEpisode = null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return lstEpisode;
	}

	/**
	 * Selects all columns and finds them by name, but fills only id, name, source and resId.
	 * Returns null when the id has no row or the query fails.
	 */
	public synchronized static Episode getEpisode(Context ctx, int episodeId){
		
		Cursor cursor = null;
		Episode episode = null;
		try {
			String selections = COLUMN_EPISODE_ID + " = ?" ;
			String[] args = new String[]{String.valueOf(episodeId)};
			cursor = ComicQueries.getDatabase(ctx).query(TABLE_NAME,
					null,selections, args, null, null, null);
			if (cursor.moveToNext()) {
				episode = new Episode();
				episode.episodeId = cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_ID));
				episode.episodeName = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_NAME));
				episode.localPath = cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_SOURCE));
				episode.resId = cursor.getInt(cursor.getColumnIndex(COLUMN_RES_ID));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			episode = null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		return episode;	
	}
	
	public static List<LocalEpisode> listLocalEpisodes(Context ctx, List<Integer> lstEpisodeId) {
		
		// A null list returns null without querying.
		if (null == lstEpisodeId) {
			return null;
		}
			
		// Builds the IN list by joining the ids with commas. For example, [3, 5, 9] gives "3,5,9".
		int size = lstEpisodeId.size();
		String strEpisodeIds = ""; 
		for (int i = 0; i < size; i++) {
			strEpisodeIds += String.valueOf(lstEpisodeId.get(i));
			if (i < size - 1) {
				strEpisodeIds += ",";
			}
		}
		
		String sql = "select * from " + TABLE_NAME + " where " + COLUMN_EPISODE_ID
				 + " in (" + strEpisodeIds + ")" + " order by " + COLUMN_EPISODE_ID + " asc"; 
		Cursor cursor = null;
		List<LocalEpisode> lstEpisode = null;
		try {
			cursor = ComicQueries.getDatabase(ctx).rawQuery(sql, null);
			// The list exists before the loop, so an exception partway through returns the
			// episodes read so far. Only a failing rawQuery leaves the result null.
			lstEpisode = new ArrayList<LocalEpisode>();
			LocalEpisode ep = null;
			// Column indexes are looked up once, since select * gives every row the same columns.
			int nEpisodeIdIdx = cursor.getColumnIndex(COLUMN_EPISODE_ID);
			int nEpisodeSourceIdx = cursor.getColumnIndex(COLUMN_EPISODE_SOURCE);
			int nEpisodeNameIdx = cursor.getColumnIndex(COLUMN_EPISODE_NAME);
			while (cursor.moveToNext()) {
				ep = new LocalEpisode();
				ep.episodeId = cursor.getInt(nEpisodeIdIdx);
				ep.localPath = cursor.getString(nEpisodeSourceIdx);
				ep.episodeName = cursor.getString(nEpisodeNameIdx); 
				// 此处只需第一页图片的路径; an empty or missing folder, or a zip, leaves it unset
				String[] pages = EpisodeSearchThread.listSortedEpisodes(ep.localPath);
				if (pages != null && pages.length > 0) {
					ep.localPath2 = pages[0];
				}
				ep.sourceType = SourceType.DOWN;  // 下载章节都是这种类型
				lstEpisode.add(ep);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return lstEpisode;
	}
	
	/**
	 * 创建资源-章节关系表
	 * @param db 数据库
	 */
	public static void createTable(SQLiteDatabase db) {
		// The if not exists clause makes this a no-op when the table is already present.
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * 删除资源-章节关系表
	 * @param db 数据库
	 */
	public static void dropTable(SQLiteDatabase db) {
		// Removes the table together with all stored chapters.
		db.execSQL(DROP_TABLE_SQL);
	}
}
