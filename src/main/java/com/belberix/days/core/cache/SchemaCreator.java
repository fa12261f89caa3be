package com.belberix.days.core.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * @Description: 数据库的表结构创建接口
 * 
 */
public interface SchemaCreator {
	/**
	 * 创建这个数据库的表
	 * 
	 * @param db
	 *            db
	 */
	public abstract void createSchema(SQLiteDatabase db);
}
