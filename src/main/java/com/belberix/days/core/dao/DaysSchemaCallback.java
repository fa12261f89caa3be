/*
 * Creates the days_event table with its column defaults and seeds two rows: one with top 1 and
 * category 0 at a fixed timestamp, and one with repeat_type 3 whose date is parsed from a string
 * resource. Both titles come from app string resources.
 */
package com.belberix.days.core.dao;

import android.database.sqlite.SQLiteDatabase;

import com.belberix.days.DaysApplication;
import com.belberix.days.R;
import com.belberix.days.core.cache.SchemaCreator;

public final class DaysSchemaCallback implements SchemaCreator {

    @Override
    public final void createSchema(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE days_event (_id INTEGER PRIMARY KEY, title VARCHAR,date LONG,calendar INTEGER default 1,category INTEGER default 2,top INTEGER default 0,repeat_type INTEGER default 0,memo VARCHAR default '')");
        database.execSQL("insert into days_event(title,date,category,top) values('" + DaysApplication.appContext.getString(R.string.db_init_days_matter_text) + "',1307203200000,0,1)");
        database.execSQL("insert into days_event(title,date,repeat_type) values('" + DaysApplication.appContext.getString(R.string.db_init_new_year_text) + "'," + Long.valueOf(DaysApplication.appContext.getString(R.string.db_init_new_year_date)) + ",3)");
    }
}
