/*
 * Creates, reads, updates and deletes DaysEvent rows. Reads go straight to the shared DAO. Each
 * write runs inside BaseService's locked transaction, marks it successful and posts its EventType,
 * and endTransaction sits in a finally block, so an exception thrown before the success mark rolls
 * the write back.
 */
package com.belberix.days.core.service;

import android.content.ContentValues;

import com.belberix.days.core.dao.DaoSession;
import com.belberix.days.core.dao.DaysEventDao;
import com.belberix.days.core.event.EventType;
import com.belberix.days.core.modul.DaysEvent;

import java.util.List;

public final class DaysEventService extends BaseService {
	
	public DaysEventDao dao;

	public DaysEventService(ConfigProvider provider) {
		super(provider);
		// The DAO is cached in the DaoSession under "daysEventDao", so services for one database
		// name share one instance built from the session's first Config.
		DaoSession session = DaoSession.getSession(provider.getConfig());
		DaysEventDao sessionDao = (DaysEventDao)session.daos.get("daysEventDao");
		if(sessionDao == null){
			sessionDao = new DaysEventDao(session.config);
			session.daos.put("daysEventDao", sessionDao);
		}
		this.dao = sessionDao;
	}
	
	/**
	 * Returns null when no row has that id.
	 */
	public final DaysEvent getEvent(int eventId) {
		String sql = "select * from days_event where _id=" + eventId;
		return this.dao.queryFirst(sql);
	}

	public final List<DaysEvent> listEvents(int category, int sortBy) {
		return dao.queryByCategory(category, sortBy);
	}
	
	public final boolean addEvent(DaysEvent event) {
		boolean result = true;
		try {
			beginTransaction();
			// The flags are cleared in the same transaction, so the new row is the only one with
			// top set when the transaction commits.
			if(event.top == 1){
				dao.clearTopFlags();
			}
			ContentValues values = new ContentValues(6);
	        values.put("title", event.title);
	        values.put("date", event.date);
	        values.put("calendar", event.calendar);
	        values.put("category", event.category);
	        values.put("top", event.top);
	        values.put("repeat_type", event.repeatType);
	        values.put("memo", event.memo);
	        long insertId = dao.insert("days_event", values);
	        // An insert result of -1 is reported only through the return value; the transaction is
	        // still committed and the event still posted.
	        if(insertId == -1){
	        	result = false;
			}
			setTransactionSuccessful();
			// Posted before endTransaction, but listeners run only later on the main thread.
			postEvent(EventType.ADD_EVNET);
		} finally {
			endTransaction();
		}
		return result;
	}
	
	public final Boolean updateEvent(DaysEvent event, boolean ignoreTop) {
		try {
			beginTransaction();
			int eventId = event.id;
			// With ignoreTop, every top flag is cleared first, so afterward only this row can
			// carry top, and only if event.top is 1.
			if(ignoreTop){
				dao.clearTopFlags();
			}
			Boolean result;
			ContentValues values = new ContentValues();
			values.put("title", event.title);
	        values.put("date", event.date);
	        values.put("calendar", event.calendar);
	        values.put("category", event.category);
	        values.put("top", event.top);
	        values.put("repeat_type", event.repeatType);
	        values.put("memo", event.memo);
	        int row = dao.update("days_event", values, "_id=?", new String[]{String.valueOf(eventId)});
	        if(row > 0){
	        	result = true;
			} else {
				result = false;
			}
			setTransactionSuccessful();
			postEvent(EventType.UPDATE_EVNET);
			return result;
		} finally {
			endTransaction();
		}
	}
	
	public final boolean deleteEvent(int eventId) {
		boolean result = true;
		try {
			beginTransaction();
			int delCount = dao.delete("days_event", "_id=?", new String[]{String.valueOf(eventId)});
			if(delCount <= 0){
				result = false;
			}
			setTransactionSuccessful();
			postEvent(EventType.DELETE_EVNET);
		} finally {
			endTransaction();
		}
        return result;
	}

}
