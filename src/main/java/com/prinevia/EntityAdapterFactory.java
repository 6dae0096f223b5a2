/*
 * Stores a field whose type is another registered entity as that entity's id in an INTEGER column.
 * getConverter accepts only plain classes that the DatabaseManager has registered, and wraps that
 * class's DAO in an EntityAdapter. On read, the adapter builds a bare instance that holds only the
 * id. On write, it stores the id the DAO reports for the value.
 */
package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Type;

public class EntityAdapterFactory implements ConverterFactory {
    @Override
    public FieldConverter<?> getConverter(DatabaseManager databaseManager, Type fromType) {
        // This is only valid for raw types.
        if (!(fromType instanceof Class<?>)) {
            return null;
        }

        // Find the converter based on the entity class.
        @SuppressWarnings("unchecked") Class<Object> entityClass = (Class<Object>)fromType;
        // Unregistered classes get null, as non-Class types do, so this factory offers no
        // converter for them.
        if (databaseManager.isRegistered(entityClass)) {
            EntityConverter<Object> converter = databaseManager.getDao(entityClass);
            return new EntityAdapter(entityClass, converter);
        }
        return null;
    }

    private static class EntityAdapter implements FieldConverter<Object> {
        private final EntityConverter<Object> converter;
        private final Class<Object> entityClass;

        public EntityAdapter(Class<Object> entityClass, EntityConverter<?> converter) {
            @SuppressWarnings("unchecked") EntityConverter<Object> convert = (EntityConverter<Object>)converter;
            this.converter = convert;
            this.entityClass = entityClass;
        }

        @Override
        public Object readRow(Cursor row, int index) {
            long id = row.getLong(index);
            Object entity;
            try {
                entity = this.entityClass.newInstance();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }

            this.converter.setEntityId(Long.valueOf(id), entity);
            return entity;
        }

        @Override
        public void writeValues(Object value, String columnName, ContentValues values) {
            values.put(columnName, this.converter.getEntityId(value));
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.INTEGER;
        }
    }
}
