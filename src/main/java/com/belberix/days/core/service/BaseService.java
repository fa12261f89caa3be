/*
 * Base for services that wrap database writes in a transaction guarded by the SQLiteManager write
 * lock for the provider's database. A caller runs beginTransaction, then setTransactionSuccessful,
 * then endTransaction in a finally block, all on one thread. postEvent hands a type to the shared
 * EventBus.
 */
package com.belberix.days.core.service;

import android.database.sqlite.SQLiteException;

import com.belberix.days.core.cache.SQLiteManager;
import com.belberix.days.core.event.EventBus;
import com.belberix.days.core.event.EventType;

public class BaseService {
	/**
	 * The provider is read on every call rather than once, so a provider reassigned by
	 * ServiceManager takes effect at once.
	 */
	protected ConfigProvider provider;
	
	public BaseService(ConfigProvider provider){
		this.provider = provider;
	}
	
	protected final void beginTransaction() {
	    SQLiteManager manager = SQLiteManager.getInstance(provider.getConfig());
        try {
            try {
                // The lock is taken before the open, so no other writer or file replacement can
                // run between opening and beginning.
                manager.writeLock.lock();
                manager.helper.openDatabase().beginTransaction();
            } catch(SQLiteException e){
                SQLiteManager.logError("beginTransaction error", e);
                throw e;
            }
        } catch (Throwable e){
            manager.writeLock.unlock();
            throw e;
        }
    }
	
	/**
	 * Valid only on the thread holding the write lock from beginTransaction; any other thread
	 * gets IllegalStateException.
	 */
	protected final void setTransactionSuccessful(){
		SQLiteManager manager = SQLiteManager.getInstance(provider.getConfig());
	    if(manager.rwLock.isWriteLockedByCurrentThread()){
	    	manager.helper.openDatabase().setTransactionSuccessful();
	    } else {
	        throw new IllegalStateException("no transaction pending");
	    }
    }
	
	/**
	 * Ends the transaction and releases the write lock even when endTransaction throws. Each call
	 * must pair with one beginTransaction.
	 */
	protected final void endTransaction(){
		SQLiteManager manager = SQLiteManager.getInstance(provider.getConfig());
	    if(manager.rwLock.isWriteLockedByCurrentThread()){
	        try {
	        	manager.helper.openDatabase().endTransaction();
	        } catch(SQLiteException e){
	            SQLiteManager.logError("endTransaction error", e);
	            throw e;
	        } finally {
	        	manager.writeLock.unlock();
	        }
	    } else {
	        throw new IllegalStateException("no transaction pending");
	    }
    }
	
	protected static void postEvent(EventType eventType) {
		EventBus.getInstance().dispatch(eventType);
	}
}
