package com.belberix.days;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.belberix.days.core.cache.SQLiteManager;
import com.belberix.days.core.dao.DaoSession;
import com.belberix.days.core.event.EventBus;
import com.belberix.days.ui.DaysFragmentActivity;
import com.belberix.days.util.BackupUtils;
import com.belberix.days.util.PreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps the app's classes, and so their static state, from one test to the next,
 * while each test gets a new Application and data folder. The app's statics (preferences, the open
 * database, the backup folders) stay bound to the first test's folders; reset() puts what they
 * hold back to a fresh install's.
 */
public final class AppTestState {

    public static void reset() {
        EventBus.listeners.clear();
        preferences().edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(DaysApplication.appContext).edit().clear().commit();
        SQLiteDatabase db = SQLiteManager.getInstance(config()).helper.openDatabase();
        db.execSQL("DROP TABLE IF EXISTS days_event");
        DaoSession.createSchemaCallback().createSchema(db);
        deleteTree(new File(BackupUtils.BACKUP_DIR).getParentFile());
        setStatic(com.belberix.days.ui.CalendarFragment.class, "monthOffset", 0);
    }

    private static SharedPreferences preferences() {
        return (SharedPreferences) getStatic(PreferenceUtils.class, "prefs");
    }

    private static SQLiteManager.Config config() {
        SQLiteManager.Config config = new SQLiteManager.Config();
        config.context = DaysApplication.appContext;
        config.databaseName = "DaysMatter";
        config.schema = DaoSession.createSchemaCallback();
        return config;
    }

    /**
     * Runs the main looper until the condition holds, giving background tasks time to finish.
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * AppCompat 23.2.1 wraps an activity's Resources with the JVM's class loader, which under
     * Robolectric cannot make framework drawables (a ProgressDialog's spinner): give them the
     * sandbox's, as a device gives its own.
     */
    public static void useSandboxClassLoader(Activity activity) {
        ReflectionHelpers.setField(activity.getResources(), "mClassLoader", Drawable.class.getClassLoader());
        ReflectionHelpers.setField(activity.getResources(), "mDrawableInflater", null);
    }

    /**
     * Opens the settings page and taps the entry with this key in its list, as a user does.
     */
    public static DaysFragmentActivity openSettingsEntry(String key) {
        Intent intent = new Intent().putExtra("fragment", "settings");
        DaysFragmentActivity activity = Robolectric.buildActivity(DaysFragmentActivity.class, intent).setup().get();
        useSandboxClassLoader(activity);
        tapSettingsEntry(activity, key);
        return activity;
    }

    /** Taps the entry with this key on the settings page that the activity shows. */
    public static void tapSettingsEntry(Activity activity, String key) {
        ListView rows = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
                rows.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
