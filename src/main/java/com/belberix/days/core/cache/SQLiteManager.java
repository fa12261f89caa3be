/*
 * Runs insert, update, delete and raw select statements on the writable database of a shared
 * DatabaseHelper, with one manager cached per database name. A ReentrantReadWriteLock lets queries
 * run together while each write runs alone. Callers get a manager through getInstance with a
 * Config that carries the context, the name and the schema, and a blank name falls back to a
 * default database name. Each query copies its whole result into an in-memory ListCursor and
 * closes the SQLite cursor before the read lock is released. Any SQLiteException is logged with
 * the thread's name and id, then rethrown.
 */
package com.belberix.days.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * @Description: SQLite处理的管理类
 * 
 */
public final class SQLiteManager {
	/**
	 * Queries share the read lock. Insert, update, delete and DatabaseAccess.execSQL take the
	 * write lock, so a write excludes other writes and all reads on this manager. The write lock
	 * is public for execSQL.
	 */
	public final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
	public final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

	private static final Map<String, SQLiteManager> instances = Collections
			.synchronizedMap(new HashMap<String, SQLiteManager>());
	/**
	 * The application context is kept rather than the caller's context, so a short-lived context
	 * passed in Config is not held by the cached manager.
	 */
	private Context appContext;
	private SchemaCreator schema;
	public DatabaseHelper helper;
	private String databasePath;

	private SQLiteManager(Config config) {
		try {
			// The fields are set while holding the write lock, so any thread that later takes
			// either lock sees them fully assigned.
			writeLock.lock();
			appContext = config.context.getApplicationContext();
			schema = config.schema;
			databasePath = !TextUtils.isEmpty(config.databaseName) ? config.databaseName
					: "DaysMatter";
			helper = DatabaseHelper.getInstance(appContext, databasePath,
					schema);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * 用于记录错误日志
	 * 
	 * @param errorMsg
	 *            错误信息
	 * @param error
	 *            错误对象
	 */
	public static void logError(String errorMsg, Throwable error) {
		// The log message is prefixed with the thread, for example "Thread<main:1> insert error".
		Thread thread = Thread.currentThread();
		Log.e("SQLiteManager",
				String.format("Thread<%s:%d> ", thread.getName(), thread.getId()) + errorMsg,
				error);
	}

	public static SQLiteManager getInstance(Config config) {
		return getOrCreate(config);
	}

	/**
	 * Synchronized so two threads cannot build two managers for one name at once. Entries whose
	 * key differs from their databasePath are dropped first. That happens when databaseName was
	 * null or empty, because the manager then stores the default name. Such a manager is rebuilt
	 * on each call, while its DatabaseHelper stays shared through DatabaseHelper's own cache.
	 */
	private static synchronized SQLiteManager getOrCreate(Config config) {
		// The key is the raw databaseName and may be null or empty, which HashMap accepts as a
		// key.
		String key = config.databaseName;
		List<String> removes = new ArrayList<String>();
		for (Map.Entry<String, SQLiteManager> entry : instances.entrySet()) {
			// For example, a manager stored under "" has databasePath "DaysMatter", so the key and
			// the path differ and the entry is removed.
			if (!entry.getValue().databasePath.equals(entry.getKey())) {
				removes.add(entry.getKey());
			}
		}

		for (String rk : removes) {
			instances.remove(rk);
		}

		SQLiteManager instance = instances.get(key);
		if (instance == null) {
			instance = new SQLiteManager(config);

			instances.put(key, instance);
		}

		return instance;
	}

	public static final class Config {
		public Context context;
		public String databaseName;
		public SchemaCreator schema;
	}

	/**
	 * 执行insert语句
	 * 
	 * @param table
	 *            数据库表的名称
	 * @return 插入的id
	 */
	protected final long insert(String table,
			ContentValues contentValues) {
		try {
			// The lock is released in finally even when the insert throws. SQLiteDatabase.insert
			// reports a failed row with -1 instead of throwing.
			writeLock.lock();
			return helper.openDatabase().insert(table, null,
					contentValues);
		} catch (SQLiteException e) {
			logError("insert error", e);
			throw e;
		} finally {
			writeLock.unlock();
		}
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
	protected final int delete(String table, String whereClause,
			String[] whereArgs) {
		try {
			writeLock.lock();
			// SQLiteDatabase.delete returns the number of rows removed when a whereClause is
			// given. With a null whereClause it returns 0 even though every row is deleted.
			return helper.openDatabase().delete(table, whereClause, whereArgs);
		} catch (SQLiteException e) {
			logError("delete error", e);
			throw e;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * 执行update语句
	 * 
	 * @param table
	 *            数据库表的名称
	 * @param contentValues
	 *            数据库字段的名称与值
	 * @param whereClause
	 *            筛选条件
	 * @return 更新的总计数
	 */
	protected final int update(String table, ContentValues contentValues,
			String whereClause, String[] whereArgs) {
		try {
			writeLock.lock();
			return helper.openDatabase().update(table, contentValues,
					whereClause, whereArgs);
		} catch (SQLiteException e) {
			logError("update error", e);
			throw e;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * 执行select查询
	 * 
	 * @param sql
	 *            sql
	 * @return 查询的结果集
	 */
	protected final Cursor query(String sql) {
		Cursor result = null;
		ListCursor cursor;
		try {
			readLock.lock();
			// No bind arguments are passed, so the sql must be complete, with no ? placeholders.
			result = helper.openDatabase().rawQuery(sql, null);
			String[] columns = result.getColumnNames();
			int columnCount = columns.length;
			// getCount makes SQLite step through the result. Here it is used only to size the
			// ListCursor before any rows are copied.
			int rowCount = result.getCount();
			cursor = new ListCursor(columns, rowCount);
			// A windowed cursor allows a type check on each cell, so each value keeps its SQLite
			// storage type: blob becomes byte[], float becomes Double, integer becomes Long, null
			// stays null and text becomes String. Any other cursor is read with getString for
			// every column.
			if (result instanceof AbstractWindowedCursor) {
				AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) result;
				while (windowedCursor.moveToNext()) {
					Object[] values = new Object[columnCount];
					for (int i = 0; i < columnCount; ++i) {
						int columnIndex = windowedCursor
								.getColumnIndex(columns[i]);
						// The type tests exclude one another. A null cell fails the first three
						// tests and then matches isNull.
						if (windowedCursor.isBlob(columnIndex)) {// 如果是二进制大数据类型
							values[i] = windowedCursor.getBlob(columnIndex);
						} else if (windowedCursor.isFloat(columnIndex)) {// 如果是浮点数据
							values[i] = windowedCursor.getDouble(columnIndex);
						} else if (windowedCursor.isLong(columnIndex)) {// 如果是整型数据
							values[i] = windowedCursor.getLong(columnIndex);
						} else if (windowedCursor.isNull(columnIndex)) {// 如果是空
							values[i] = null;
						} else {// default string
							values[i] = windowedCursor.getString(columnIndex);
						}

					}
					cursor.addRow(values);
				}
			} else {
				while (result.moveToNext()) {
					Object[] values = new Object[columnCount];
					for (int i = 0; i < columnCount; ++i) {
						values[i] = result.getString(result
								.getColumnIndex(columns[i]));
					}
					cursor.addRow(values);
				}
			}
		} catch (SQLiteException e) {
			logError("rawQuery error", e);
			throw e;
		} finally {
			// The native cursor is closed before the read lock is released. The returned
			// ListCursor holds only plain objects and needs no open database.
			closeCursor(result);
			readLock.unlock();
		}
		return cursor;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SQLiteManager");
		sb.append(" [");
		sb.append("mDatabasePath=");
		sb.append(databasePath);
		sb.append(", ");
		sb.append("toString()=");
		sb.append(super.toString());
		sb.append("]");
		return sb.toString();
	}

	private static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * 
	 * @Description: 将查询结果保存在内存中的游标
	 * 
	 */
	private static final class ListCursor extends AbstractCursor {
		private final String[] columnNames;
		private final int columnCount;
		/**
		 * The cells are stored row by row in one flat array, so cell (row r, column c) sits at r *
		 * columnCount + c.
		 */
		private Object[] values;
		private int rowCount = 0;

		public ListCursor(String[] columnNames, int rowCount) {
			this.columnNames = columnNames;
			columnCount = columnNames.length;
			// For example, 3 columns with 10 rows gives 30 slots, and 3 columns with 0 rows still
			// gives 3 slots.
			int wantedSize = columnCount * (rowCount <= 0 ? 1 : rowCount);
			values = new Object[wantedSize];
		}

		private Object getValue(int column) {
			if (column < 0 || column >= columnCount) {
				throw new CursorIndexOutOfBoundsException("Requested column: "
						+ column + ", # of columns: " + columnCount);
			}
			// mPos is AbstractCursor's position, which starts at -1 until the first move.
			if (mPos < 0) {
				throw new CursorIndexOutOfBoundsException("Before first row.");
			}
			if (mPos >= rowCount) {
				throw new CursorIndexOutOfBoundsException("After last row.");
			}
			return values[mPos * columnCount + column];
		}

		public final void addRow(Object[] objects) {
			if (objects.length != columnCount) {
				throw new IllegalArgumentException("columnNames.length = "
						+ columnCount + ", columnValues.length = "
						+ objects.length);
			}
			// For example, with columnCount 3 and two rows already stored, wantedIdx is 6 and
			// minSize is 9. If the array holds 6 slots, it grows to 12.
			int wantedIdx = (rowCount++) * columnCount;
			int minSize = wantedIdx + columnCount;
			if (minSize > values.length) {
				Object[] oldValues = values;
				int newSize = values.length * 2;
				if (newSize < minSize) {
					newSize = minSize;
				}
				values = new Object[newSize];
				System.arraycopy(oldValues, 0, values, 0, oldValues.length);
			}
			// Only the references in the row are copied, so the caller's array itself is not kept.
			System.arraycopy(objects, 0, values, wantedIdx, columnCount);
		}

		@Override
		public final int getCount() {
			return rowCount;
		}

		@Override
		public final String[] getColumnNames() {
			return columnNames;
		}

		@Override
		public final String getString(int column) {
			Object object = getValue(column);
			if (object == null) {
				return null;
			}
			return object.toString();
		}

		/**
		 * A null cell gives 0 and a Number is narrowed. Text that Short rejects falls through to
		 * getLong, so "70000" is read as 70000 and cast to 4464. Text that is not a whole number
		 * throws NumberFormatException from Long.parseLong.
		 */
		@Override
		public final short getShort(int column) {
			Object object = getValue(column);
			if (object == null) {
				return 0;
			}
			if (object instanceof Number) {
				return ((Number) object).shortValue();
			}
			try {
				return Short.parseShort(object.toString());
			} catch (NumberFormatException e) {

			}
			return (short) getLong(column);
		}

		/**
		 * Same steps as getShort. For example, "3000000000" fails parseInt, getLong reads
		 * 3000000000, and the cast gives -1294967296.
		 */
		@Override
		public final int getInt(int column) {
			Object object = getValue(column);
			if (object == null) {
				return 0;
			}
			if (object instanceof Number) {
				return ((Number) object).intValue();
			}
			try {
				return Integer.parseInt(object.toString());
			} catch (NumberFormatException e) {

			}
			return (int) getLong(column);
		}

		@Override
		public final long getLong(int column) {
			Object object = getValue(column);
			if (object == null) {
				return 0;
			}
			if (object instanceof Number) {
				return ((Number) object).longValue();
			}
			// Text that is not a whole number, such as "1.5", throws NumberFormatException.
			return Long.parseLong(object.toString());
		}

		@Override
		public final float getFloat(int column) {
			Object object = getValue(column);
			if (object == null) {
				return 0.0f;
			}
			if (object instanceof Number) {
				return ((Number) object).floatValue();
			}
			try {
				return Float.parseFloat(object.toString());
			} catch (NumberFormatException e) {

			}

			// Text that Float rejects is passed on to getDouble, where Double.parseDouble throws
			// if it rejects the text as well.
			return (float) getDouble(column);
		}

		@Override
		public final double getDouble(int column) {
			Object object = getValue(column);
			if (object == null) {
				return 0;
			}
			if (object instanceof Number) {
				return ((Number) object).doubleValue();
			}
			return Double.parseDouble(object.toString());
		}

		@Override
		public final boolean isNull(int column) {
			// Only a stored null counts here; an empty string is not null.
			return getValue(column) == null;
		}

		@Override
		public final void close() {
			super.close();
			// The stored references are cleared, so the row data can be collected even while this
			// cursor object is still referenced.
			Arrays.fill(values, 0, values.length, null);
		}

	}
}
