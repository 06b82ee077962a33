// Stand-in for ActiveAndroid, which no registry here serves: the table of one model class.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one model class: its name from {@link Table}, its columns from the {@link Column}
 * fields of the class and its superclasses, and the conversions between field values and SQLite
 * values. Every table also has an "Id" INTEGER PRIMARY KEY. A column whose type is a model holds
 * that model's id; an enum column holds the constant's name; a boolean column holds 1 or 0.
 */
public final class TableInfo {
    /** Name of the primary key column of every table. */
    public static final String ID = "Id";

    private final Class<? extends Model> type;
    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        this.tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !columns.containsKey(column.name())) {
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    /** Columns by name, in declaration order. */
    Map<String, Field> getColumns() {
        return Collections.unmodifiableMap(columns);
    }

    /** The CREATE TABLE IF NOT EXISTS statement of this table. */
    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName)).append(" (").append(quote(ID))
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            sql.append(", ").append(quote(column.getKey())).append(' ')
                    .append(sqlType(column.getValue()));
        }
        return sql.append(')').toString();
    }

    /**
     * Runs a query that selects whole rows of this table and gives them as models. A row already
     * in memory is given as that same object.
     *
     * @param arguments the values of the query's "?" placeholders
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> query(String sql, String[] arguments) {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql, arguments)) {
            int idIndex = cursor.getColumnIndexOrThrow(ID);
            while (cursor.moveToNext()) {
                models.add((T) load(cursor, cursor.getLong(idIndex)));
            }
        }
        return models;
    }

    /** Gives the model of this table with the given id, or null when there is no such row. */
    Model find(long id) {
        Model model = Cache.getEntity(type, id);
        if (model != null) {
            return model;
        }
        List<Model> rows = query("SELECT * FROM " + quote(tableName) + " WHERE " + quote(ID) + " = ?",
                new String[] {String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Model load(Cursor cursor, long id) {
        Model model = Cache.getEntity(type, id);
        if (model != null) {
            return model;
        }
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a constructor without arguments", e);
        }
        model.id = id;
        // Kept before its columns are read, so that a reference back to it finds this object.
        Cache.addEntity(model);
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                Field field = column.getValue();
                if (index < 0 || cursor.isNull(index)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                } else {
                    field.set(model, readValue(cursor, index, field.getType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return model;
    }

    /** Reads the field value of the given type from a cursor's column. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            return Cache.getTableInfo((Class<? extends Model>) type).find(cursor.getLong(index));
        }
        throw new IllegalArgumentException("No column type for " + type.getName());
    }

    /** The SQLite type of a column field. */
    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        // ActiveAndroid stores Date and some other types through type serializers; here such a
        // field throws.
        throw new IllegalArgumentException("No column type for " + field.getDeclaringClass().getName()
                + "." + field.getName() + " (" + type.getName() + ")");
    }

    /**
     * Gives the SQLite value of a field value: a Long, Double, String, byte[] or null. A model
     * gives its id (null while it is not saved).
     */
    public static Object toSqlValue(Object value) {
        if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** Binds a field value to a statement's placeholder (numbered from 1). */
    static void bind(SQLiteStatement statement, int index, Object value) {
        Object sqlValue = toSqlValue(value);
        if (sqlValue == null) {
            statement.bindNull(index);
        } else if (sqlValue instanceof Long) {
            statement.bindLong(index, (Long) sqlValue);
        } else if (sqlValue instanceof Double) {
            statement.bindDouble(index, (Double) sqlValue);
        } else if (sqlValue instanceof byte[]) {
            statement.bindBlob(index, (byte[]) sqlValue);
        } else {
            statement.bindString(index, sqlValue.toString());
        }
    }

    /** Quotes a table or column name for SQL text. */
    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
