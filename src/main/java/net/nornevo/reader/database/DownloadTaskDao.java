/*
 * Stores one row per chapter download task in SQLite and covers the whole task life cycle:
 * creating the table, inserting or reusing task rows, moving rows between download states, picking
 * the next task for the download service, deleting tasks, and summarising unfinished work per
 * comic. Most statements are narrowed to the current account through AccountUtils, so each user
 * sees only their own rows; rows whose people_id is 0 can be claimed by mergeTasksToCurrentUser.
 * Every method is static and most are synchronized on the class, so calls through those methods
 * run one at a time, and takeNextWaitingEpisode can read a row and mark it DOWNING before another
 * caller reads it. Writes announce themselves with a download-changed or episode-finished
 * broadcast, and some also stop and restart DownloadService. In the methods that catch them,
 * disk-full and disk I/O errors are shown as a toast and swallowed; other failures are logged and
 * turned into null, -1, false or a partial result.
 */
package net.nornevo.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.download.DownloadService;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadInterrupt;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.StorageUtils;

/**
 * 操作下载任务表(task_download)的相关方法
 */
public final class DownloadTaskDao {

	private DownloadTaskDao() {
		// disable instantiation
	}

	public static final String tableName = "task_download";

	public static final String sectionIdColumn = "sectionId";
	public static final String downStatusColumn = "downStatus";
	public static final String interruptColumn = "interrupt";

	/**
	 * The column order declared here fixes the cursor positions that readEpisode and the other
	 * full-row readers use: 0 cartoonId, 1 sectionName, 2 sectionTotalLength, 3 sectionCurrLength,
	 * 4 downStatus, 7 sectionId, 8 interrupt, 9 faultNum, 10 resId, 11 taskCreateTime. Inserting
	 * or moving a column shifts every one of those indices. Because of "if not exists", calling
	 * this again is harmless, but it never changes the layout of an existing table.
	 */
	public static void createTable(final SQLiteDatabase database) {

		// An insert whose sectionTotalLength is 0 or negative fails the check constraint. A NULL
		// value passes the check and reads back as 0 through getInt, and listMyComics tests for
		// that 0 before dividing by it.
		database.execSQL("create table if not exists " + tableName + "("
				+ "cartoonId text not null,"
				+ "sectionName text,"
				+ "sectionTotalLength integer check(sectionTotalLength>0),"
				+ "sectionCurrLength integer,"
				+ downStatusColumn + " integer,"

				+ sectionCurrSizeColumn + " integer DEFAULT 0,"
				+ sectionTotalSizeColumn + " integer DEFAULT 0,"
				+ sectionIdColumn + " integer,"
				+ interruptColumn + " integer DEFAULT 1,"
				+ faultNumColumn + " integer DEFAULT 0,"
				+ resIdColumn + " integer DEFAULT 0,"
				+ taskCreateTimeColumn + " text,"
				+ peopleIdColumn + " integer DEFAULT 0"
				+ ")");
	}

	public static final String cartoonIdColumn = "cartoonId";

	public static final String sectionNameColumn = "sectionName";
	public static final String sectionTotalLengthColumn = "sectionTotalLength";
	public static final String sectionCurrLengthColumn = "sectionCurrLength";

	/**
	 * Even though these two columns are deprecated, createTable still creates them, and they still
	 * take cursor positions 5 and 6, which every reader skips.
	 */
	@Deprecated
	public static final String sectionCurrSizeColumn = "sectionCurrSize";
	@Deprecated
	public static final String sectionTotalSizeColumn = "sectionTotalSize";
	public static final String faultNumColumn = "faultNum";
	public static final String resIdColumn = "resId";
	public static final String taskCreateTimeColumn = "taskCreateTime";
	/**
	 * Holds the owning account's id. The default of 0 marks rows that no user owns yet;
	 * hasUnownedTasks looks for such rows and mergeTasksToCurrentUser reassigns them.
	 */
	public static final String peopleIdColumn = "people_id";

	/**
	 * Holds exactly the same statement text that createTable builds, so the two must be changed
	 * together or the layouts will drift apart.
	 */
	public static final String createTableSql = "create table if not exists " + tableName + "("
			+ "cartoonId text not null,"
			+ "sectionName text,"
			+ "sectionTotalLength integer check(sectionTotalLength>0),"
			+ "sectionCurrLength integer,"
			+ downStatusColumn + " integer,"

			+ sectionCurrSizeColumn + " integer DEFAULT 0,"
			+ sectionTotalSizeColumn + " integer DEFAULT 0,"
			+ sectionIdColumn + " integer,"
			+ interruptColumn + " integer DEFAULT 1,"
			+ faultNumColumn + " integer DEFAULT 0,"
			+ resIdColumn + " integer DEFAULT 0,"
			+ taskCreateTimeColumn + " text,"
			+ peopleIdColumn + " integer DEFAULT 0"
			+ ")";

	/**
	 * 批量保存章节：已存在则更新，不存在则插入
	 */
	public static synchronized boolean saveEpisodes(Context ctx, List<DownloadEpisode> episodes) {
		// A null list returns false without opening the database. An empty list still runs an
		// empty transaction, sends the broadcast and returns true.
		boolean result = false;
		if (episodes != null) {
			SQLiteDatabase database = ComicQueries.getDatabase(ctx);
			database.beginTransaction();
			try {
				ContentValues values;
				StringBuilder clause = new StringBuilder();
				clause.append(sectionIdColumn).append(" = ?");
				// appendPeopleIdClause extends the where clause for the current account. In each
				// args array below, the user id that follows the section id goes with that extra
				// condition.
				AccountUtils.appendPeopleIdClause(clause);
				String peopleId = AccountUtils.getUserIdString();
				for (DownloadEpisode chapter : episodes) {
					values = new ContentValues();
					values.put(sectionIdColumn, chapter.episodeId);
					values.put(peopleIdColumn, peopleId);
					// The update writes back the same sectionId and people_id that it matches on,
					// so it changes no data. It only reports whether a row already exists for this
					// chapter and user. Existing rows keep their status and progress, and only a
					// chapter that is not yet in the table gets a full insert from
					// toContentValues.
					int ret = database.update(tableName, values, clause.toString(), new String[] { String.valueOf(chapter.episodeId), peopleId });
					if (ret <= 0) {
						values = chapter.toContentValues();
						values.put(peopleIdColumn, peopleId);
						database.insert(tableName, null, values);
					}
				}
				// The broadcast is sent only when the loop finishes without an exception, and it
				// is sent before endTransaction runs in the finally block.
				ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
				result = true;
			} catch (SQLiteFullException e) {
				Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (SQLiteDiskIOException e) {
				Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The transaction is marked successful in finally, so rows written before a caught
				// exception are still committed; result stays false after one.
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * 下载完成后更新章节的中断和下载状态值
	 */
	public static synchronized void markEpisodeDone(Context ctx, int sectionId) {
		// The two updates run as separate statements, each with its own broadcast, so listeners
		// get two change notifications and may query between them.
		updateColumn(ctx, sectionId, interruptColumn, DownloadInterrupt.UN_INTERRUPT.getValue());
		updateColumn(ctx, sectionId, downStatusColumn, DownloadStatus.DONE.getValue());
	}

	/**
	 * 中断下载时更新章节的中断和下载状态值
	 */
	public static synchronized void markEpisodeInterrupted(Context ctx, int sectionId) {
		// Ends with the same two-step pattern as markEpisodeDone: the interrupt column is written
		// first and downStatus second, each in its own statement.
		updateColumn(ctx, sectionId, interruptColumn, DownloadInterrupt.INTERRUPT.getValue());
		updateColumn(ctx, sectionId, downStatusColumn, DownloadStatus.REFRESH.getValue());
	}

	public static synchronized void setFaultNum(Context ctx, int sectionId, int faultNum) {
		updateColumn(ctx, sectionId, faultNumColumn, faultNum);
	}

	/**
	 * Each progress write is its own update statement and sends its own change broadcast.
	 */
	public static synchronized void setSectionCurrLength(Context ctx, int sectionId, int currLength) {
		updateColumn(ctx, sectionId, sectionCurrLengthColumn, currLength);
	}

	/**
	 * 更新任务表中某个字段值
	 */
	private static synchronized void updateColumn(Context ctx, int sectionId, String columnName, int value) {
		// Matching zero rows is not an error here: the broadcast still goes out. Database errors
		// are swallowed after the toast or log, so callers cannot tell whether the write happened.
		try {
			ContentValues values = new ContentValues();
			values.put(columnName, value);

			StringBuilder clause = new StringBuilder();
			// 按章节ID跟PeopleID更新
			clause.append(sectionIdColumn).append(" = ?");
			AccountUtils.appendPeopleIdClause(clause);
			String[] args = new String[] { String.valueOf(sectionId), AccountUtils.getUserIdString() };

			SQLiteDatabase database = ComicQueries.getDatabase(ctx);
			database.update(tableName, values, clause.toString(), args);
			ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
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

	/**
	 * 将指定漫画中状态为2或5的章节批量设置为等待下载状态
	 */
	public static synchronized void resetWaitingByCartoonIds(Context ctx, List<String> cartoonIds) {
		// With a null list nothing runs. An empty list runs an empty transaction. Unlike the stop
		// methods, this method sends no change broadcast and does not restart the service.
		if (cartoonIds != null) {
			try {
				ContentValues values = new ContentValues();
				values.put(downStatusColumn, DownloadStatus.WAIT.getValue());
				values.put(interruptColumn, DownloadInterrupt.UN_INTERRUPT.getValue());

				StringBuilder clause = new StringBuilder();
				// The literal codes 2 and 5 are compared directly with the stored downStatus
				// values, so they must stay in step with the DownloadStatus numbering.
				clause.append(cartoonIdColumn).append(" = ? and ")
						.append(downStatusColumn).append(" in(2,5)");
				AccountUtils.appendPeopleIdClause(clause);

				SQLiteDatabase database = ComicQueries.getDatabase(ctx);
				// The updates for all cartoon ids share one transaction. An exception skips
				// setTransactionSuccessful, so endTransaction rolls back every update made in the
				// loop before it reaches the outer catch.
				database.beginTransaction();
				try {
					for (String cartoonId : cartoonIds) {
						database.update(tableName, values, clause.toString(), new String[] {cartoonId, AccountUtils.getUserIdString() });
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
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

	/**
	 * 将指定章节中状态为2或5的章节批量设置为等待下载状态
	 */
	public static synchronized void resetWaitingBySectionIds(Context ctx, List<Integer> sectionIds) {
		if (sectionIds != null) {
			try {
				ContentValues values = new ContentValues();
				values.put(downStatusColumn, DownloadStatus.WAIT.getValue());
				values.put(interruptColumn, DownloadInterrupt.UN_INTERRUPT.getValue());

				StringBuilder clause = new StringBuilder();
				clause.append(sectionIdColumn).append(" = ? and ")
						.append(downStatusColumn).append(" in(2,5)");
				AccountUtils.appendPeopleIdClause(clause);

				SQLiteDatabase database = ComicQueries.getDatabase(ctx);
				// This is the same all-or-nothing transaction as in the cartoon-id variant. Here
				// each id is turned into a string by concatenation, and a null Integer in the list
				// becomes the text "null", which matches no row.
				database.beginTransaction();
				try {
					for (Integer sectionId : sectionIds) {
						database.update(tableName, values, clause.toString(), new String[] { "" + sectionId, AccountUtils.getUserIdString() });
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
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

	/**
	 * 将指定漫画中状态为1或3的章节批量设置为暂停下载状态，并重启下载服务
	 */
	public static synchronized void stopEpisodesByCartoonIds(Context ctx, List<String> cartoonIds) {
		if (cartoonIds != null) {
			try {
				ContentValues values = new ContentValues();
				values.put(downStatusColumn, DownloadStatus.STOP.getValue());
				values.put(interruptColumn, DownloadInterrupt.INTERRUPT.getValue());

				StringBuilder clause = new StringBuilder();
				// Only rows whose status code is 1 or 3 are switched to STOP with the interrupt
				// flag set. Rows in any other state, including finished ones, are left alone.
				clause.append(cartoonIdColumn).append(" = ? and ")
						.append(downStatusColumn).append(" in(1,3)");
				AccountUtils.appendPeopleIdClause(clause);

				SQLiteDatabase database = ComicQueries.getDatabase(ctx);
				database.beginTransaction();
				try {
					for (String cartoonId : cartoonIds) {
						database.update(tableName, values, clause.toString(), new String[] { cartoonId, AccountUtils.getUserIdString() });
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}

				// The service is restarted only after the transaction commits. An exception skips
				// the restart. Unlike the section-id variant, this method sends no change
				// broadcast.
				restartDownloadService(ctx);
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

	/**
	 * 将指定章节中状态为1或3的章节批量设置为暂停下载状态，并重启下载服务
	 */
	public static synchronized void stopEpisodesBySectionIds(Context ctx, List<Integer> sectionIds) {
		if (sectionIds != null) {
			Logger2.e("pauseEpisodes", "pause !!!!!!!!");
			try {
				ContentValues values = new ContentValues();
				values.put(downStatusColumn, DownloadStatus.STOP.getValue());
				values.put(interruptColumn, DownloadInterrupt.INTERRUPT.getValue());

				StringBuilder clause = new StringBuilder();
				clause.append(sectionIdColumn).append(" = ? and ")
						.append(downStatusColumn).append(" in(1,3)");
				AccountUtils.appendPeopleIdClause(clause);

				SQLiteDatabase database = ComicQueries.getDatabase(ctx);
				database.beginTransaction();
				try {
					for (Integer sectionId : sectionIds) {
						database.update(tableName, values, clause.toString(), new String[] { "" + sectionId, AccountUtils.getUserIdString() });
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				// The broadcast and the restart both come after the commit, so anything that
				// reacts to them reads the new STOP rows.
				ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
				restartDownloadService(ctx);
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

	/**
	 * Stopping before starting means a running instance is shut down and a new start is requested.
	 * Simply starting it again would only send another start command to the instance that is
	 * already running.
	 */
	private static synchronized void restartDownloadService(Context ctx) {
		ctx.stopService(new Intent(ctx, DownloadService.class));
		ctx.startService(new Intent(ctx, DownloadService.class));
	}

	/**
	 * 获取章节中断的类型
	 *
	 * {@link DownloadInterrupt#UN_INTERRUPT}, {@link DownloadInterrupt#INTERRUPT}
	 *
	 * @return -1为错误码
	 */
	public static synchronized int getInterrupt(Context ctx, int sectionId) {
		// Returns the stored interrupt code, or -1 when the chapter has no row for this user or
		// the query fails.
		return queryIntColumn(ctx, sectionId, interruptColumn);
	}

	/**
	 * 获取某一个章节的下载状态
	 *
	 * @note 返回值为-1时，表示发生错误
	 */
	public static synchronized int getDownStatus(Context ctx, int sectionId) {
		// Returns -1 for a missing row or a query error. That -1 cannot be told apart from a
		// stored -1.
		return queryIntColumn(ctx, sectionId, downStatusColumn);
	}

	/**
	 * 查询某个章节的整数字段的值
	 *
	 * @return 返回值为-1时，表示发生错误或没有该章节
	 */
	private static synchronized int queryIntColumn(Context ctx, int sectionId, String columnName) {
		Cursor cursor = null;
		StringBuilder clause = new StringBuilder();
		clause.append(sectionIdColumn).append(" = ?");
		AccountUtils.appendPeopleIdClause(clause);
		String[] args = new String[] { Integer.toString(sectionId), AccountUtils.getUserIdString() };
		try {
			SQLiteDatabase database = ComicQueries.getDatabase(ctx);
			cursor = database.query(tableName, new String[] { columnName }, clause.toString(), args, null, null, null);
			// Only the first row is read. If the same chapter has several rows for one user, the
			// value returned is whichever row SQLite yields first.
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else
				return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 获取第一个正在下载的章节
	 */
	public static synchronized DownloadEpisode getDownloadingEpisode(Context ctx) {
		DownloadEpisode episode = null;
		Cursor cursor = null;
		StringBuilder clause = new StringBuilder();
		clause.append(downStatusColumn).append(" = ?");
		AccountUtils.appendPeopleIdClause(clause);
		String[] args = new String[] { DownloadStatus.DOWNING.toString(), AccountUtils.getUserIdString() };
		try {
			SQLiteDatabase database = ComicQueries.getDatabase(ctx);
			// The query has no ORDER BY, so when several rows are DOWNING, this query does not
			// decide which one comes back.
			cursor = database.query(tableName, null, clause.toString(), args, null, null, null);
			episode = readEpisode(ctx, cursor);
		} catch (Exception e) {
			e.printStackTrace();
			episode = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return episode;
	}

	/**
	 * 读取cursor的下一条章节记录，没有时返回null
	 */
	private static DownloadEpisode readEpisode(Context ctx, Cursor cursor) {
		DownloadEpisode episode = null;
		// On a fresh cursor, moveToNext lands on the first row, so each call maps the next row, or
		// returns null once the rows run out. The indices below follow the column order in
		// createTable and skip the deprecated columns and people_id.
		if (hasNextRow(ctx, cursor)) {
			episode = new DownloadEpisode();
			episode.cartoonId = cursor.getString(0);
			episode.episodeName = cursor.getString(1);
			episode.pageCount = cursor.getInt(2);
			episode.currLength = cursor.getInt(3);
			episode.downloadStatus = DownloadStatus.fromValue(cursor.getInt(4));
			episode.episodeId = cursor.getInt(7);
			episode.interrupt = DownloadInterrupt.fromValue(cursor.getInt(8));
			episode.faultNum = cursor.getInt(9);
			episode.resId = cursor.getInt(10);
			episode.taskCreateTime = cursor.getString(11);
		}
		return episode;
	}

	/** cursor读取下一条记录 */
	private static boolean hasNextRow(Context ctx, Cursor c) {
		return c.moveToNext();
	}

	/**
	 * 获取第一个等待下载的章节
	 *
	 * @return 没有等待下载的章节或者数据库操作错误时返回null
	 */
	public static synchronized DownloadEpisode getWaitingEpisode(Context ctx) {
		DownloadEpisode episode;
		Cursor cursor = null;
		StringBuilder clause = new StringBuilder();
		clause.append(downStatusColumn).append(" = ?");
		AccountUtils.appendPeopleIdClause(clause);
		String[] args = new String[] { String.valueOf(DownloadStatus.WAIT), AccountUtils.getUserIdString() };
		try {
			// taskCreateTime is a text column, so the sort compares strings. When two tasks have
			// the same creation text, the smaller sectionId comes first. For example, rows (t1, 9)
			// and (t1, 4) return section 4.
			String orderBy = taskCreateTimeColumn + "," + sectionIdColumn;// NOTE 按创建任务的时间升序排列,索引小的排序前
			SQLiteDatabase database = ComicQueries.getDatabase(ctx);
			cursor = database.query(tableName, null, clause.toString(), args, null, null, orderBy);
			episode = readEpisode(ctx, cursor);
		} catch (Exception e) {
			e.printStackTrace();
			episode = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return episode;
	}

	/**
	 * take the next waiting episode of the target volume; the taken episode
	 * becomes <code>DOWNING</code>.<br/>
	 * if no waiting episode is left in the target volume, <code>null</code> is returned.<br/>
	 * The returned episode is <b>NOT</b> added to the download service queue.
	 *
	 * @param context
	 *            current runtime context
	 * @param cartoonId
	 *            id of the target volume
	 * @param descendOrder
	 *            order by sectionId descending if true, ascending otherwise
	 */
	public static synchronized DownloadEpisode takeNextWaitingEpisode(Context context,
			String cartoonId, final boolean descendOrder) {
		Cursor cursor = null;
		StringBuilder clause = new StringBuilder();
		clause.append(cartoonIdColumn).append(" = ?").append(" AND ")
				.append(downStatusColumn).append(" = ?");
		AccountUtils.appendPeopleIdClause(clause);

		String[] args = new String[] { cartoonId, String.valueOf(DownloadStatus.WAIT), AccountUtils.getUserIdString() };
		try {
			// With descendOrder true, the highest sectionId among the waiting rows is taken. For
			// ids 3, 5 and 8, the result is 8; with it false, the result is 3.
			String orderBy = sectionIdColumn + (descendOrder ? " DESC" : " ASC");
			cursor = ComicQueries.getDatabase(context).query(
					tableName, null, clause.toString(), args, null, null, orderBy);

			// The row is read and then marked DOWNING inside this class-wide synchronized method,
			// so no other method of this class runs between the read and the write. The returned
			// object keeps the status it had when read, WAIT, even though its row now says
			// DOWNING. updateColumn also sends the change broadcast.
			DownloadEpisode episode = readEpisode(context, cursor);
			if (episode != null)
				updateColumn(context, episode.episodeId, downStatusColumn, DownloadStatus.DOWNING.getValue());
			return episode;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * similar to {@link #takeNextWaitingEpisode(Context, String, boolean)}, NOTE
	 * that unlike
	 * <code>takeNextWaitingEpisode</code>,<br/>
	 * <code>peekNextWaitingEpisode</code> is a read-only action, which means the
	 * returned item's download status will remain the same, and still in <code>WAITING</code>
	 * STATUS
	 */
	public static synchronized DownloadEpisode peekNextWaitingEpisode(Context context,
			String cartoonId, final boolean descendOrder) {
		Cursor cursor = null;
		StringBuilder clause = new StringBuilder();
		clause.append(cartoonIdColumn).append(" = ?").append(" AND ")
				.append(downStatusColumn).append(" = ?");
		AccountUtils.appendPeopleIdClause(clause);

		String[] args = new String[] { cartoonId, String.valueOf(DownloadStatus.WAIT), AccountUtils.getUserIdString() };
		try {
			String orderBy = sectionIdColumn + (descendOrder ? " DESC" : " ASC");
			cursor = ComicQueries.getDatabase(context).query(
					tableName, null, clause.toString(), args, null, null, orderBy);
			// Uses the same query and order as takeNextWaitingEpisode, but does no write and sends
			// no broadcast.
			return readEpisode(context, cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 按下载状态和章节ID排序，获取某卷中第一个未完成的章节
	 */
	public static DownloadEpisode getUnfinishedEpisode(Context context, String cartoonId) {
		StringBuilder clause = new StringBuilder();
		clause.append(cartoonIdColumn).append(" = ? AND ")
				.append(downStatusColumn).append(" != ?");
		AccountUtils.appendPeopleIdClause(clause);
		String[] args = new String[] { cartoonId, DownloadStatus.DONE.getValue() + "", AccountUtils.getUserIdString() };
		Cursor cursor = null;
		try {
			SQLiteDatabase database = ComicQueries.getDatabase(context);
			// Rows are sorted by status code first and sectionId second. For example, rows (status
			// 3, id 10) and (status 1, id 20) return id 20. This method is not synchronized, and
			// it repeats readEpisode's column mapping inline.
			cursor = database.query(tableName, null, clause.toString(), args, null, null,
					downStatusColumn + "," + sectionIdColumn + " ASC");
			if (cursor.moveToNext()) {
				DownloadEpisode episode = new DownloadEpisode();
				episode.cartoonId = cursor.getString(0);
				episode.episodeName = cursor.getString(1);
				episode.pageCount = cursor.getInt(2);
				episode.currLength = cursor.getInt(3);
				episode.downloadStatus = DownloadStatus.fromValue(cursor.getInt(4));
				episode.episodeId = cursor.getInt(7);
				episode.interrupt = DownloadInterrupt.fromValue(cursor.getInt(8));
				episode.faultNum = cursor.getInt(9);
				episode.resId = cursor.getInt(10);
				episode.taskCreateTime = cursor.getString(11);
				return episode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * list unfinished episodes of the target cartoon(卷)
	 */
	public static synchronized List<DownloadEpisode> listUnfinishedEpisodes(Context context,
			String cartoonId, final boolean descendOrder) {
		// The result is null if the query itself throws, an empty list when no unfinished rows
		// exist, and a partial list if reading a row fails after some have been added.
		List<DownloadEpisode> episodes = null;
		StringBuilder clause = new StringBuilder();
		clause.append(cartoonIdColumn).append(" = ? AND ")
				.append(downStatusColumn).append(" != ?");
		AccountUtils.appendPeopleIdClause(clause);
		String[] args = new String[] { cartoonId, DownloadStatus.DONE.getValue() + "", AccountUtils.getUserIdString() };
		String orderBy = sectionIdColumn + (descendOrder ? " DESC" : " ASC");
		Cursor cursor = null;
		try {
			SQLiteDatabase database = ComicQueries.getDatabase(context);
			cursor = database.query(tableName, null, clause.toString(), args, null, null,
					orderBy);
			episodes = new ArrayList<DownloadEpisode>();
			while (cursor.moveToNext()) {
				DownloadEpisode episode = new DownloadEpisode();
				episode.cartoonId = cursor.getString(0);
				episode.episodeName = cursor.getString(1);
				episode.pageCount = cursor.getInt(2);
				episode.currLength = cursor.getInt(3);
				episode.downloadStatus = DownloadStatus.fromValue(cursor.getInt(4));
				episode.episodeId = cursor.getInt(7);
				episode.interrupt = DownloadInterrupt.fromValue(cursor.getInt(8));
				episode.faultNum = cursor.getInt(9);
				episode.resId = cursor.getInt(10);
				episode.taskCreateTime = cursor.getString(11);
				episodes.add(episode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return episodes;
	}

	/**
	 * list my comic book
	 */
	public static synchronized List<MyComic> listMyComics(Context context) {
		List<MyComic> myComics = null;
		Cursor cursor = null;
		try {
			myComics = new ArrayList<MyComic>();
			// This counts the current user's unfinished rows per cartoonId, and the count becomes
			// lastPage (the unfinished count). people_id is written straight into the SQL here instead of going
			// through appendPeopleIdClause.
			String sql = "select cartoonId,count(*) from " + tableName + " where "
					+ downStatusColumn + " != ? and " + peopleIdColumn + " = ? " + " group by " + cartoonIdColumn;
			cursor = ComicQueries.getDatabase(context)
					.rawQuery(sql,
							new String[] { String.valueOf(DownloadStatus.DONE.getValue()),
									AccountUtils.getUserIdString() });
			// The count per cartoonId ends up in lastPage. A cartoon with only finished rows gets
			// no entry in this list at all.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					MyComic comic = new MyComic();
					comic.comicId = cursor.getString(0);
					comic.lastPage = cursor.getInt(1);
					myComics.add(comic);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			myComics = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			// When no cartoon has unfinished rows, this block is skipped and the method returns
			// null rather than an empty list.
			if ((myComics != null) && (myComics.size() > 0)) {
				List<MyComic> removedComics = null;
				for (int i = 0; i < myComics.size(); i++) {
					MyComic comic = myComics.get(i);
					// For each cartoon, this picks one unfinished row: the lowest status code
					// first, then the earliest creation time, then the smallest sectionId. Its
					// current length, status, total length, name and creation time describe the
					// whole comic.
					cursor = ComicQueries.getDatabase(context).rawQuery(
							"select "
									+ sectionCurrLengthColumn
									+ ","
									+ downStatusColumn
									+ ","
									+ sectionTotalLengthColumn
									+ ","
									+ sectionNameColumn
									+ ","
									+ taskCreateTimeColumn
									+ ","
									+ cartoonIdColumn
									+ " from "
									+ tableName
									+ " where "
									+ downStatusColumn + " != ? and " + cartoonIdColumn
									+ " = ? and " + peopleIdColumn + " = ? order by "
									+ downStatusColumn + "," + taskCreateTimeColumn + ","
									+ sectionIdColumn + " limit 1",
							new String[] { String.valueOf(DownloadStatus.DONE.getValue()),
									comic.comicId, AccountUtils.getUserIdString() });

					if (cursor.moveToNext()) {
						if (removedComics == null)
							removedComics = new ArrayList<MyComic>();
						// A total length of 0, which can come from a NULL sectionTotalLength, sets
						// progress to 0 instead of dividing by zero.
						if (cursor.getInt(2) == 0) {
							comic.downloadProgress = 0;
						} else {
							// Progress is a percentage rounded to one decimal. For example,
							// current 7 and total 30 gives 23.333…, times 10 is 233.33, rounded to
							// 233, divided by 10 is 23.3.
							comic.downloadProgress = cursor.getInt(0) * 100f / cursor.getInt(2);
							comic.downloadProgress = Math.round(comic.downloadProgress * 10) / 10f;
						}
						comic.downloadStatus = DownloadStatus.fromValue(cursor.getInt(1));
						// folderPath receives the chapter's sectionName column, and timestamp
						// receives its taskCreateTime.
						comic.folderPath = cursor.getString(3);
						comic.timestamp = cursor.getString(4);
						if (comic.downloadStatus == DownloadStatus.STOP) {
							// 已暂停时改用第一个等待下载的章节的进度
							cursor.close();
							SQLiteDatabase database = ComicQueries.getDatabase(context);
							// This query looks for the earliest WAIT row of the same comic. If
							// none exists, the values already taken from the STOP row stay in
							// place.
							cursor = database.rawQuery("select "
									+ sectionCurrLengthColumn
									+ ","
									+ downStatusColumn
									+ ","
									+ sectionTotalLengthColumn
									+ ","
									+ sectionNameColumn
									+ ","
									+ taskCreateTimeColumn
									+ ","
									+ cartoonIdColumn
									+ " from "
									+ tableName
									+ " where "
									+ downStatusColumn + " = ? and " + cartoonIdColumn
									+ " = ? and " + peopleIdColumn + " = ? order by "
									+ taskCreateTimeColumn + "," + sectionIdColumn
									+ " limit 1", new String[] {
											String.valueOf(DownloadStatus.WAIT.getValue()),
											comic.comicId,
											AccountUtils.getUserIdString() });
							if (cursor.moveToNext()) {
								if (cursor.getInt(2) == 0) {
									comic.downloadProgress = 0;
								} else {
									comic.downloadProgress = cursor.getInt(0) * 100f / cursor.getInt(2);
									comic.downloadProgress = Math.round(comic.downloadProgress * 10) / 10f;
								}
								comic.downloadStatus = DownloadStatus.fromValue(cursor.getInt(1));
								comic.folderPath = cursor.getString(3);
								comic.timestamp = cursor.getString(4);
							}
							removedComics.add(comic);
						} else
							removedComics.add(comic);
					}
					if (cursor != null)
						cursor.close();
				}
				// The returned list holds only the comics for which the per-comic query found a
				// row. It is null if none did, and also null if any per-comic query throws.
				return removedComics;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * list all download comic ids
	 */
	public static synchronized List<String> listDownloadedCartoonIds(Context context) {

		String[] columns = new String[] { cartoonIdColumn };
		StringBuilder clause = new StringBuilder();
		clause.append(downStatusColumn).append(" = ?");
		AccountUtils.appendPeopleIdClause(clause);
		// Grouping by cartoonId turns the result into distinct ids of cartoons that have at least
		// one finished row for the current user.
		String[] args = new String[] { DownloadStatus.DONE + "", AccountUtils.getUserIdString() };
		String groupBy = cartoonIdColumn;
		Cursor cursor = null;
		List<String> cartoonIds = null;
		try {
			SQLiteDatabase database = ComicQueries.getDatabase(context);
			cursor = database.query(tableName, columns, clause.toString(), args, groupBy, null, null);
			cartoonIds = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String cartoonId = cursor.getString(0);
				cartoonIds.add(cartoonId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cartoonIds;
	}

	/**
	 * pause all active missions
	 */
	public static synchronized void stopAllActiveEpisodes(Context context) {
		StringBuilder clause = new StringBuilder();
		// A single update moves every DOWNING or WAIT row of the current user to STOP with the
		// interrupt flag set. It sends a broadcast but does not restart the service.
		clause.append(downStatusColumn).append(" in(").append("?,?").append(")");
		AccountUtils.appendPeopleIdClause(clause);
		String[] args = new String[] { DownloadStatus.DOWNING.toString(),
				DownloadStatus.WAIT.toString(), AccountUtils.getUserIdString() };
		ContentValues values = new ContentValues();
		values.put(interruptColumn, DownloadInterrupt.INTERRUPT.getValue());
		values.put(downStatusColumn, DownloadStatus.STOP.getValue());
		SQLiteDatabase database;
		try {
			database = ComicQueries.getDatabase(context);
			database.update(tableName, values, clause.toString(), args);
			context.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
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

	/**
	 * reset <code>DOWNING</code> missions to <code>WAITING</code>.
	 */
	public static synchronized void resetDowningToWaiting(Context context) {
		SQLiteDatabase database;
		try {
			StringBuilder clause = new StringBuilder();
			// This clause has no people_id condition, so DOWNING rows of every account are reset
			// to WAIT, and their interrupt flag is cleared.
			clause.append(downStatusColumn).append(" =? ");
			String[] args = new String[] { String.valueOf(DownloadStatus.DOWNING) };
			ContentValues values = new ContentValues();
			values.put(interruptColumn, DownloadInterrupt.UN_INTERRUPT.getValue());
			values.put(downStatusColumn, DownloadStatus.WAIT.getValue());
			database = ComicQueries.getDatabase(context);
			database.update(tableName, values, clause.toString(), args);
			context.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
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

	/**
	 * query UnFinished sectionIds of the volumes
	 *
	 * @param cartoonIds
	 *            cartoon IDs of the volumes picked
	 */
	public static List<Integer> queryUnfinishedSectionIds(Context context, List<String> cartoonIds) {
		List<Integer> unDoneSectionIds = null;
		if (cartoonIds != null) {
			unDoneSectionIds = new ArrayList<Integer>();
			String[] columns = new String[] { sectionIdColumn };
			StringBuilder clause = new StringBuilder();
			clause.append(cartoonIdColumn).append(" = ? and ")
					.append(downStatusColumn).append(" != ? ");
			AccountUtils.appendPeopleIdClause(clause);
			// One args array is reused for each cartoon, and all three slots are refilled before
			// every query.
			String[] args = new String[3];
			SQLiteDatabase database;
			Cursor cursor = null;
			for (String cartoonId : cartoonIds) {
				args[0] = cartoonId;
				args[1] = DownloadStatus.DONE.getValue() + "";
				args[2] = AccountUtils.getUserIdString();
				try {
					database = ComicQueries.getDatabase(context);
					cursor = database.query(tableName, columns, clause.toString(), args,
							null, null, null);
					while (cursor.moveToNext()) {
						// 某些章节未完成,加入未完成列表中
						unDoneSectionIds.add(cursor.getInt(0));
					}
				} catch (Exception e) {
					// A failed query for one cartoon is logged, and the loop moves on to the next
					// cartoon, so the result may cover only some of them.
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return unDoneSectionIds;
	}

	/**
	 * Mirrors queryUnfinishedSectionIds with "= DONE" instead of "!= DONE". It returns null for a
	 * null list, an empty list for an empty one, and keeps going past a cartoon whose query fails.
	 */
	public static List<Integer> queryFinishedSectionIds(Context context, List<String> cartoonIds) {
		List<Integer> doneSectionIds = null;
		if (cartoonIds != null) {
			doneSectionIds = new ArrayList<Integer>();
			String[] columns = new String[] { sectionIdColumn };
			StringBuilder clause = new StringBuilder();
			clause.append(cartoonIdColumn).append(" = ? and ")
					.append(downStatusColumn).append(" = ? ");
			AccountUtils.appendPeopleIdClause(clause);
			String[] args = new String[3];
			SQLiteDatabase database;
			Cursor cursor = null;
			for (String cartoonId : cartoonIds) {
				args[0] = cartoonId;
				args[1] = DownloadStatus.DONE.getValue() + "";
				args[2] = AccountUtils.getUserIdString();
				try {
					database = ComicQueries.getDatabase(context);
					cursor = database.query(tableName, columns, clause.toString(), args,
							null, null, null);
					while (cursor.moveToNext()) {
						doneSectionIds.add(cursor.getInt(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return doneSectionIds;
	}

	/**
	 * 删除映射值所对应章节的下载任务，并重启下载服务
	 *
	 * @param map
	 *            值为要删除的章节ID
	 */
	public static boolean updateStub(Context context, SparseIntArray map) {
		// Only the values of the map are used as section ids; the keys are ignored. A null or
		// empty map returns false without touching the database. There is no catch, so a delete
		// failure rolls back the transaction and propagates before the broadcast and the restart.
		boolean success = false;
		if (map == null || map.size() == 0) {
			return success;
		}
		SQLiteDatabase database;
		Integer sectionId;
		database = ComicQueries.getDatabase(context);
		database.beginTransaction();
		try {
			StringBuilder clause = new StringBuilder();
			clause.append(sectionIdColumn).append(" = ? ");
			AccountUtils.appendPeopleIdClause(clause);
			for (int index = 0; index < map.size(); index++) {
				sectionId = map.valueAt(index);
				database.delete(tableName, clause.toString(), new String[] { String.valueOf(sectionId), AccountUtils.getUserIdString() });
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// The finished broadcast and the service restart happen only after the deletes have
		// committed.
		context.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED"));
		restartDownloadService(context);

		success = true;
		return success;
	}

	/**
	 * 删除指定章节的下载任务，并重启下载服务
	 */
	public static boolean deleteEpisodesByIds(Context context, List<Integer> sectionIds) {
		boolean executed = false;
		// Follows the same rules as updateStub. An empty or null list returns false and does
		// nothing, and any exception from a delete rolls everything back and propagates. Neither
		// this method nor updateStub is synchronized.
		if (sectionIds == null || sectionIds.size() == 0) {
			executed = false;
		} else {
			SQLiteDatabase database;
			database = ComicQueries.getDatabase(context);
			database.beginTransaction();
			try {
				StringBuilder clause = new StringBuilder();
				clause.append(sectionIdColumn).append(" = ? ");
				AccountUtils.appendPeopleIdClause(clause);
				for (Integer sectionId : sectionIds) {
					database.delete(tableName, clause.toString(),
							new String[] { String.valueOf(sectionId), AccountUtils.getUserIdString() });
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			context.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED"));
			restartDownloadService(context);
			executed = true;
		}
		return executed;
	}

	public static synchronized int getDownStatusBySectionId(Context ctx, int sectionId) {
		// queryDownStatusByCartoonId matches on the sectionId column, so the id only needs to be
		// turned into its decimal string and passed through.
		return queryDownStatusByCartoonId(ctx, sectionId + "");
	}

	/** 若查询出错或没有该章节则返回-1。 */
	public static synchronized int queryDownStatusByCartoonId(Context context, String sectionId) {
		int status = -1;
		Cursor cursor = null;
		SQLiteDatabase database;
		String[] columns;
		StringBuilder clause;
		String[] args;
		clause = new StringBuilder();
		clause.append(sectionIdColumn).append(" = ? ");
		AccountUtils.appendPeopleIdClause(clause);
		args = new String[] { sectionId, AccountUtils.getUserIdString() };
		columns = new String[] { downStatusColumn };
		try {
			database = ComicQueries.getDatabase(context);
			cursor = database.query(tableName, columns, clause.toString(), args, null, null, null);
			// Only the first matching row is read. The status stays -1 when no row matches or the
			// query throws.
			if (cursor.moveToFirst()) {
				status = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	public static synchronized SparseIntArray querySectionStatusMap(Context context, String cartoonId) {
		SparseIntArray array = null;
		StringBuilder clause;
		clause = new StringBuilder();
		clause.append(cartoonIdColumn).append(" = ? ");
		AccountUtils.appendPeopleIdClause(clause);
		String[] args = new String[] { cartoonId, AccountUtils.getUserIdString() };
		String[] columns = new String[] { sectionIdColumn, downStatusColumn };
		SQLiteDatabase database;
		Cursor cursor = null;
		try {
			database = ComicQueries.getDatabase(context);
			cursor = database.query(tableName, columns, clause.toString(), args, null, null, null);
			// Each sectionId maps to its downStatus. If a section has several rows, the last one
			// read overwrites the earlier ones. The result is null if the query throws.
			array = new SparseIntArray(cursor.getCount());
			while (cursor.moveToNext()) {
				array.put(cursor.getInt(0), cursor.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return array;
	}

	/**
	 * 按漫画名关键字查询本地已下载的章节
	 */
	public synchronized static List<LocalEpisode> searchLocalEpisodes(Context context, String keywords) {
		List<LocalEpisode> episodes = null;
		ArrayList<Integer> sectionIds = null;

		// keywords must not be null, because replace runs before the try. Doubling single quotes
		// keeps the text inside the SQL string literal, but % and _ in the keywords still act as
		// LIKE wildcards. The code 4 is compared directly with stored downStatus values, and the
		// user id is put straight into the SQL.
		String sql = "select d.sectionId from " + tableName + " d," + "meta_comic l"
				+ " where d." + cartoonIdColumn + "=l.comicID" + " and "
				+ "d.downStatus" + "=4" + " and "
				+ "l.comicName like '%" + keywords.replace("'", "''") + "%'"
				+ " and d." + peopleIdColumn + " = " + AccountUtils.getUserIdString();
		Cursor cursor = null;
		try {
			cursor = ComicQueries.getDatabase(context).rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					sectionIds = new ArrayList<Integer>();
					// SQLite names the "d.sectionId" result column sectionId, so the index can be
					// looked up by the plain column name.
					int index = cursor.getColumnIndex(sectionIdColumn);
					while (cursor.moveToNext()) {
						sectionIds.add(cursor.getInt(index));
					}
				}
			}
			if (sectionIds != null && sectionIds.size() != 0) {
				// The method returns null when nothing matches; only ids that were found are
				// handed to EpisodeTable.
				episodes = EpisodeTable.listLocalEpisodes(context, sectionIds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return episodes;
	}

	public synchronized static boolean hasUnownedTasks(Context context) {

		Cursor cursor = null;
		boolean hasUnOwnedTask = false;
		try {
			// 存在PeopleID为0时 可能存在未合并到指定User的任务
			String sql = "select * from " + tableName + " where " + peopleIdColumn + " = 0";
			// This check ignores the current user and counts unowned rows from any source.
			cursor = ComicQueries.getDatabase(context).rawQuery(sql, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					hasUnOwnedTask = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return hasUnOwnedTask;
	}

	public synchronized static boolean mergeTasksToCurrentUser(Context context) {
		boolean mergeResult = false;
		StorageUtils.logDebug("taskdownload merge start==========================================================");
		SQLiteDatabase database = ComicQueries.getDatabase(context);
		ContentValues values = new ContentValues();
		String currentUserId = AccountUtils.getUserIdString();
		values.put(peopleIdColumn, currentUserId);
		// Rows with people_id 0 now belong to the current user. update returns a row count, so any
		// update that completes sets mergeResult to true, and an exception here propagates out
		// before the later steps run.
		int count = database.update(tableName, values, peopleIdColumn + " = 0", null);
		if (count >= 0) {
			mergeResult = true;
		} else {
			mergeResult = false;
		}
		// The stopAllActiveEpisodes call that follows sets every DOWNING or WAIT row of the
		// current user, including the ones just reassigned, to STOP with the interrupt flag before
		// duplicates are removed.
		StorageUtils.logDebug("taskdownload merge set people_id = 0 to current userid");

		// 先将当前所有激活的任务停止
		stopAllActiveEpisodes(context);
		StorageUtils.logDebug("taskdownload merge stop all download tasks");

		// 删除同一章节中创建时间较早的重复任务
		String sql = "select * from " + tableName
				+ " f where " + peopleIdColumn + " = ? and exists (select * from "
				+ tableName
				+ " where " + peopleIdColumn + " = ? and f." + sectionIdColumn + " = "
				+ sectionIdColumn + " and f." + taskCreateTimeColumn + " < " + taskCreateTimeColumn
				+ ")";
		// The query selects each row that has another row of the same user and section with a
		// later taskCreateTime, so only the newest task per section survives. For example, section
		// 42 with times A<B<C loses A and B. Rows with equal times are not less than each other,
		// so they all stay.
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, new String[] { currentUserId, currentUserId });
			if (cursor != null && cursor.getCount() > 0) {
				database.beginTransaction();
				try {
					while (cursor.moveToNext()) {
						// The delete matches on section, user and creation time, so every row
						// sharing all three values is removed together.
						database.delete(tableName, sectionIdColumn + " = ? and " + peopleIdColumn
								+ " = ? and " + taskCreateTimeColumn + " = ?", new String[] {
								cursor.getString(cursor.getColumnIndex(sectionIdColumn)),
								cursor.getString(cursor.getColumnIndex(peopleIdColumn)),
								cursor.getString(cursor.getColumnIndex(taskCreateTimeColumn)) });
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}

				StorageUtils
						.logDebug("taskdownload merge delete all download tasks exists (select * from "
								+ tableName
								+ " where " + peopleIdColumn + " = ? and f." + sectionIdColumn + " = "
								+ sectionIdColumn + " and f." + taskCreateTimeColumn + " < " + taskCreateTimeColumn
								+ ")");
			}
		} catch (SQLiteFullException e) {
			Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_full, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (SQLiteDiskIOException e) {
			Toast.makeText(ComicKongApp.getInstance(), R.string.prompt_disk_io_error, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		StorageUtils.logDebug("taskdownload merge end==========================================================");
		// The result reflects only the reassignment step. Failures in the duplicate cleanup are
		// swallowed and do not change it.
		return mergeResult;
	}

	public synchronized static boolean hasDowningTasks(Context context) {
		Cursor cursor = null;
		boolean hasDowningTask = false;
		try {
			// The DOWNING code and the user id are put straight into the SQL text instead of being
			// bound as arguments.
			String sql = "select * from " + tableName + " where downStatus=" + DownloadStatus.DOWNING.getValue() + " and "
					+ peopleIdColumn + " = " + AccountUtils.getUserIdString();
			SQLiteDatabase database = ComicQueries.getDatabase(context);
			cursor = database.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0) {
				hasDowningTask = true;
			} else {
				hasDowningTask = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return hasDowningTask;
	}

	public synchronized static boolean hasDownloadedProgress(Context context) {
		Cursor cursor = null;
		boolean hasDownloadProgress = false;
		try {
			// True when any row of the current user has a positive sectionCurrLength, whatever its
			// download status is, including finished rows.
			String sql = "select * from " + tableName + " where sectionCurrLength>0" + " and "
					+ peopleIdColumn + " = " + AccountUtils.getUserIdString();
			SQLiteDatabase database = ComicQueries.getDatabase(context);
			cursor = database.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0) {
				hasDownloadProgress = true;
			} else {
				hasDownloadProgress = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return hasDownloadProgress;
	}
}
