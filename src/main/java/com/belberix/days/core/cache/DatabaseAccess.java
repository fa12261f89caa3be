package com.belberix.days.core.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

/**
 * 
 * @Description: 数据库访问的基础类
 * 
 */
public abstract class DatabaseAccess {
	/**
	 * Only selects which SQLiteManager serves each call. The manager is looked up again on every
	 * call, keyed by the config's databaseName.
	 */
	protected SQLiteManager.Config config;

	public DatabaseAccess(SQLiteManager.Config config) {
		this.config = config;
	}

	/**
	 * 关闭一个给定的游标对象
	 * 
	 * @param cursor
	 *            游标
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * 执行一个insert语句
	 * 
	 * @param table
	 *            数据库表的名称
	 * @param contentValues
	 *            数据库字段的名称与值
	 * @return 插入的id
	 */
	public final long insert(String table, ContentValues contentValues) {
		// Writes go through the shared manager, which holds its write lock for the whole
		// statement.
		return SQLiteManager.getInstance(config).insert(table, contentValues);
	}

	/**
	 * 执行delete语句
	 * 
	 * @param table
	 *            数据库表的名称
	 * @param whereClause
	 *            筛选条件
	 * @return 移除的总计数
	 */
	public final int delete(String table, String whereClause, String[] whereArgs) {
		return SQLiteManager.getInstance(config).delete(table, whereClause,
				whereArgs);
	}

	/**
	 * 执行update语句
	 * 
	 * 
	 * @return 更新的总计数
	 */
	public final int update(String table, ContentValues contentValues,
			String whereClause, String[] whereArgs) {
		return SQLiteManager
				.getInstance(config).update(table, contentValues, whereClause,
						whereArgs);
	}

	/**
	 * 执行select查询
	 * 
	 * @param query
	 *            已经构建好的sql
	 * @return 查询的结果集
	 */
	public final Cursor query(String query) {
		return SQLiteManager.getInstance(config).query(query);
	}

	/**
	 * 执行无需返回结果的sql
	 * 
	 * @param sql
	 *            已经构建好的sql
	 */
	public final void execSQL(String sql) {
		// This bypasses the manager's own wrapped methods, so it takes the write lock itself. The
		// finally releases it even when the SQL fails, and the SQLiteException is logged and
		// rethrown.
		SQLiteManager manager = SQLiteManager.getInstance(config);
		try {
			manager.writeLock.lock();
			manager.helper.openDatabase().execSQL(sql);
		} catch (SQLiteException e) {
			SQLiteManager.logError("execSQL error", e);
			throw e;
		} finally {
			manager.writeLock.unlock();
		}
	}
}
