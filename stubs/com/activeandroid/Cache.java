// Stand-in for ActiveAndroid, which no registry here serves: its database and loaded models.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open database, the table of each model class used so far and every model loaded or
 * saved, so that one row is one object in memory.
 */
public final class Cache {
    private static volatile DatabaseHelper databaseHelper;

    private static final Map<Class<? extends Model>, TableInfo> tables = new ConcurrentHashMap<>();

    /** Model classes whose table is known to be in the database. */
    private static final Set<Class<?>> created = ConcurrentHashMap.newKeySet();

    /** Models by class name and id. */
    private static final Map<String, Model> entities = new HashMap<>();

    private Cache() {
    }

    /**
     * Opens the database of the given context, closing one opened before, and forgets the
     * tables and models of that one.
     */
    static synchronized void initialize(Context context) {
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        created.clear();
        synchronized (entities) {
            entities.clear();
        }
        DatabaseHelper.upgradedFrom = -1;
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
        // Opened now, so that DatabaseHelper.upgradedFrom is known from the start.
        databaseHelper.getWritableDatabase();
    }

    /**
     * Gives the open database.
     *
     * @throws IllegalStateException when {@link ActiveAndroid#initialize} has not run
     */
    public static SQLiteDatabase openDatabase() {
        DatabaseHelper helper = databaseHelper;
        // ActiveAndroid fails here with a NullPointerException, not with this exception.
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(context) has not been called");
        }
        return helper.getWritableDatabase();
    }

    /** Gives the table of a model class, creating the table in the database on first use. */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tables.computeIfAbsent(type, TableInfo::new);
        if (!created.contains(type)) {
            // CREATE TABLE IF NOT EXISTS may run twice when two threads race; that is harmless.
            SQLiteDatabase db = openDatabase();
            db.execSQL(info.getCreateSql());
            // Inside a transaction the new table goes away if the transaction is rolled back, so
            // it is only taken as made once created outside one.
            if (!db.inTransaction()) {
                created.add(type);
            }
        }
        return info;
    }

    static Model getEntity(Class<?> type, long id) {
        synchronized (entities) {
            return entities.get(type.getName() + "@" + id);
        }
    }

    static void addEntity(Model model) {
        synchronized (entities) {
            // Models are never evicted here; ActiveAndroid keeps them in a bounded LRU cache.
            entities.put(model.getClass().getName() + "@" + model.getId(), model);
        }
    }

    static void removeEntity(Model model) {
        synchronized (entities) {
            entities.remove(model.getClass().getName() + "@" + model.getId());
        }
    }
}
