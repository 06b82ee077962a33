// Stand-in for ActiveAndroid (com.activeandroid.query.From), which no registry here serves.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A query of one model's table: its conditions and order, and the calls that run it. Values
 * given to {@link #where} are bound to the "?" placeholders, never written into the SQL text.
 */
public final class From {
    private final Class<? extends Model> type;
    private String where;
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /**
     * Adds a condition, e.g. {@code where("name = ? AND appVersion = ?", name, version)}; a second
     * call joins its condition with AND. A model argument stands for its id, a boolean for 1 or 0,
     * an enum for its name.
     */
    public From where(String clause, Object... args) {
        where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
        for (Object arg : args) {
            Object value = TableInfo.toSqlValue(arg);
            if (value == null) {
                throw new IllegalArgumentException("null can't be a value of where(); use IS NULL");
            }
            arguments.add(value.toString());
        }
        return this;
    }

    /** Orders the rows, e.g. {@code orderBy("timestamp DESC")}. */
    public From orderBy(String clause) {
        orderBy = clause;
        return this;
    }

    /** Gives the matching rows as models, in the query's order. */
    public <T extends Model> List<T> execute() {
        return tableInfo().query(toSql("*", null), arguments.toArray(new String[0]));
    }

    /** Gives the first matching row as a model, or null when none matches. */
    public <T extends Model> T executeSingle() {
        List<T> rows = tableInfo().query(toSql("*", 1), arguments.toArray(new String[0]));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Tells whether any row matches. */
    public boolean exists() {
        tableInfo();
        try (Cursor cursor = Cache.openDatabase().rawQuery(toSql("1", 1), arguments.toArray(new String[0]))) {
            return cursor.moveToFirst();
        }
    }

    private TableInfo tableInfo() {
        return Cache.getTableInfo(type);
    }

    private String toSql(String what, Integer limit) {
        StringBuilder sql = new StringBuilder("SELECT ").append(what).append(" FROM ")
                .append(TableInfo.quote(tableInfo().getTableName()));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
