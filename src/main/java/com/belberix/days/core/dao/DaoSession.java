/*
 * Keeps one session per database name, each holding the Config it was first created with and a
 * string-keyed map of DAO objects that services fill and reuse. It also supplies the schema
 * callback that goes into each new Config.
 */
package com.belberix.days.core.dao;

import com.belberix.days.core.cache.SQLiteManager.Config;
import com.belberix.days.core.cache.SchemaCreator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches DAO instances for each database.
 *
 */
public final class DaoSession {
	
	private static final Map<String, DaoSession> sessions = Collections.synchronizedMap(new HashMap<String, DaoSession>());
	public Config config;
	public Map<String, Object> daos = Collections.synchronizedMap(new HashMap<String, Object>());
	
	private DaoSession(Config config){
		this.config = config;
	}
	
	public static DaoSession getSession(Config config){
		DaoSession session = sessions.get(config.databaseName);
		if(session == null){
			session = new DaoSession(config);
			sessions.put(config.databaseName, session);
		}
		return session;
	}
	
	public static SchemaCreator createSchemaCallback(){
		return new DaysSchemaCallback();
	}

}
