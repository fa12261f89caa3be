/*
 * Checks that a database config without a name and a later lookup under "DaysMatter" end up with
 * one shared helper, even when a service query runs between them.
 */
package com.belberix.days.core.cache;

import static org.junit.Assert.assertSame;

import com.belberix.days.AppTestState;
import com.belberix.days.DaysApplication;
import com.belberix.days.core.dao.DaoSession;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteManagerTest {

    @Test
    public void aConfigWithoutANameOpensTheDefaultDatabaseAndLaterLookupsStillWork() {
        // reset() runs first so the database and its event table exist as they do on a fresh
        // install.
        AppTestState.reset();
        DaysEventService service = ServiceManager.getInstance().getDaysEventService();
        SQLiteManager.Config config = new SQLiteManager.Config();
        config.context = DaysApplication.appContext;
        config.schema = DaoSession.createSchemaCallback();
        SQLiteManager unnamed = SQLiteManager.getInstance(config);
        // The services' own lookup, by the default name, comes after it.
        service.listEvents(-1, 0);
        config.databaseName = "DaysMatter";
        // The same config object is reused with only the name filled in, so the name is the only
        // difference between the two lookups; comparing the helpers shows that both reach the same
        // open database.
        assertSame(SQLiteManager.getInstance(config).helper, unnamed.helper);
    }
}
