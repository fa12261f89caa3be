package com.belberix.days.core.service;

import com.belberix.days.core.cache.SQLiteManager.Config;

/**
 * provide a valued Config instance
 *
 */
public interface ConfigProvider {
	
	/**
	 * Sessions and managers are keyed by the databaseName of the returned Config.
	 */
	public Config getConfig();

}
