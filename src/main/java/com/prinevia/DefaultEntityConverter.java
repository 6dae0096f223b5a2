package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reflection mapper for an entity class. The table is named after the simple class name; the
 * columns are the public, non-static, non-transient fields not marked {@link DbIgnore}, named by
 * {@link ColumnName} or else by the field name. The id is the field {@code _id} (a Long).
 */
public class DefaultEntityConverter<T> implements EntityConverter<T> {

    private static final String ID_COLUMN = "_id";

    private final Class<T> type;
    private final String tableName;
    private final List<Field> fields = new ArrayList<>();
    private final List<FieldConverter<Object>> converters = new ArrayList<>();
    private final List<ColumnInfo> columns = new ArrayList<>();
    private Field idField;

    @SuppressWarnings("unchecked")
    public DefaultEntityConverter(DatabaseManager config, Class<T> type) {
        this.type = type;
        this.tableName = type.getSimpleName();

        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                    || field.isAnnotationPresent(DbIgnore.class)) {
                continue;
            }
            ColumnName columnName = field.getAnnotation(ColumnName.class);
            String name = columnName != null ? columnName.value() : field.getName();
            if (ID_COLUMN.equals(name)) {
                idField = field;
            }

            FieldConverter<Object> converter = (FieldConverter<Object>) config.getSchema(field.getGenericType());
            fields.add(field);
            converters.add(converter);
            columns.add(new ColumnInfo(name, converter.getTable(), field.getAnnotation(DbIndex.class)));
        }
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<ColumnInfo> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /**
     * Reads the current row; the cursor's columns are in {@link #getColumns()} order. A NULL column
     * leaves the field at its default.
     */
    @Override
    public T fromCursor(Cursor cursor) {
        T entity = newInstance();
        for (int i = 0; i < fields.size(); i++) {
            if (cursor.isNull(i)) {
                continue;
            }
            set(fields.get(i), entity, converters.get(i).readRow(cursor, i));
        }
        return entity;
    }

    @Override
    public Long getEntityId(T entity) {
        if (idField == null) {
            return null;
        }
        Object id = get(idField, entity);
        return id == null ? null : ((Number) id).longValue();
    }

    @Override
    public void setEntityId(Long id, T entity) {
        if (idField != null) {
            set(idField, entity, id);
        }
    }

    /**
     * A null field is written as NULL, except a null id, which is left out so that SQLite assigns it.
     */
    @Override
    public void toContentValues(T entity, ContentValues values) {
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String name = columns.get(i).name;
            Object value = get(field, entity);
            if (value == null) {
                if (field != idField) {
                    values.putNull(name);
                }
            } else {
                converters.get(i).writeValues(value, name, values);
            }
        }
    }

    private T newInstance() {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create entity " + type, e);
        }
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object entity, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
