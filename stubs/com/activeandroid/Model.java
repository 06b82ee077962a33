// Stand-in for ActiveAndroid (com.activeandroid.Model), which no registry here serves.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A record stored as one row of its class's table (see {@link TableInfo}). A model has no id
 * until it is first saved.
 */
public abstract class Model {
    /** The row's id; null while the model is not saved. */
    Long id;

    public Model() {
    }

    /** The row's id, or null while the model is not saved. */
    public final Long getId() {
        return id;
    }

    /**
     * Writes the model's columns: inserts a new row (and gives the model its id) the first time,
     * updates the row after that. A column holding another model stores that model's id, so the
     * other model must be saved first to be linked.
     */
    public final void save() {
        TableInfo table = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        try {
            for (Map.Entry<String, Field> column : table.getColumns().entrySet()) {
                names.add(TableInfo.quote(column.getKey()));
                values.add(column.getValue().get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id != null) {
            if (names.isEmpty()) {
                return;
            }
            StringBuilder sql = new StringBuilder("UPDATE ").append(TableInfo.quote(table.getTableName())).append(" SET ");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
            }
            sql.append(" WHERE ").append(TableInfo.quote(TableInfo.ID)).append(" = ?");
            try (SQLiteStatement statement = db.compileStatement(sql.toString())) {
                for (int i = 0; i < values.size(); i++) {
                    TableInfo.bind(statement, i + 1, values.get(i));
                }
                statement.bindLong(values.size() + 1, id);
                // Unlike ActiveAndroid, which only updates a saved model, a missing row falls
                // through to an insert here.
                if (statement.executeUpdateDelete() > 0) {
                    return;
                }
            }
            // The row is gone (deleted, or its insert rolled back): it is written again under the same id.
            names.add(0, TableInfo.quote(TableInfo.ID));
            values.add(0, id);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(TableInfo.quote(table.getTableName()));
        if (names.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", names)).append(") VALUES (");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
        }
        try (SQLiteStatement statement = db.compileStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                TableInfo.bind(statement, i + 1, values.get(i));
            }
            long rowId = statement.executeInsert();
            // ActiveAndroid keeps -1 as the id after a failed insert; this stub throws instead.
            if (rowId == -1) {
                throw new IllegalStateException("Could not insert into " + table.getTableName());
            }
            id = rowId;
        }
        Cache.addEntity(this);
    }

    /** Deletes the model's row; the model loses its id, so saving it again inserts a new row. */
    public final void delete() {
        if (id == null) {
            return;
        }
        TableInfo table = Cache.getTableInfo(getClass());
        String sql = "DELETE FROM " + TableInfo.quote(table.getTableName()) + " WHERE " + TableInfo.quote(TableInfo.ID) + " = ?";
        try (SQLiteStatement statement = Cache.openDatabase().compileStatement(sql)) {
            statement.bindLong(1, id);
            statement.executeUpdateDelete();
        }
        Cache.removeEntity(this);
        id = null;
    }

    /**
     * Gives the stored models of the given class whose column foreignKey refers to this model;
     * an empty list while this model is not saved.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (id == null) {
            return new ArrayList<>();
        }
        return new Select().from(type).where(TableInfo.quote(foreignKey) + " = ?", id).execute();
    }
}
