/*
 * Keeps one SQLiteOpenHelper per database name in a process-wide synchronized map and hands out
 * its database in writable mode. When SQLite first creates the database file, table creation goes
 * to the SchemaCreator given with the first request for that name.
 */
package com.belberix.days.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @Description: 数据库CRUD的一些辅助类
 * 
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
	private static final Map<String, DatabaseHelper> instances = Collections
			.synchronizedMap(new HashMap<String, DatabaseHelper>());

	private SchemaCreator schema;

	private DatabaseHelper(Context context, String databaseName,
			SchemaCreator schema) {
		// The cursor factory is null, so default cursors are used, and the schema version is fixed
		// at 1.
		super(context, databaseName, null, 1);
		this.schema = schema;
	}

	/**
	 * A later call with an already cached name returns the existing helper and ignores its context
	 * and schemaCreator, so the first caller's schema is the one used.
	 */
	protected synchronized static DatabaseHelper getInstance(Context context,
			String databaseName, SchemaCreator schemaCreator) {
		DatabaseHelper instance = instances.get(databaseName);
		if (instance == null) {
			instance = new DatabaseHelper(context, databaseName, schemaCreator);
			instances.put(databaseName, instance);
		}

		return instance;
	}

	/**
	 * 开启数据库连接
	 * 
	 * @return SQLite数据库对象
	 */
	public synchronized final SQLiteDatabase openDatabase() {
		return this.getWritableDatabase();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		schema.createSchema(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {
	}

}
