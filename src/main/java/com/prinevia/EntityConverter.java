/*
 * Contract for mapping an entity type to one database table: its table name and column
 * descriptions, reading an entity from a Cursor, writing one into ContentValues, and getting or
 * setting its Long id.
 */
package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

public interface EntityConverter<T> {

    enum ColumnType {
        TEXT,
        INTEGER,
        REAL,
        BLOB,
        JOIN,
    }

    class ColumnInfo {
        public final String name;
        public final ColumnType type;
        public final DbIndex index;

        public ColumnInfo(String name, ColumnType type, DbIndex index) {
            this.name = name;
            this.type = type;
            this.index = index;
        }

        /**
         * Two ColumnInfo objects are equal when their name and type match. A ColumnInfo also
         * equals a String holding its name, though that String does not equal it back.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ColumnInfo) {
                ColumnInfo info = (ColumnInfo) obj;
                return info.name.equals(name) && info.type == type;
            } else if (obj instanceof String) {
                return name.equals(obj);
            }
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            // The hash uses only the name, which keeps it consistent with equals, since every
            // equal pair has equal names.
            return 37 * name.hashCode();
        }
    }

    String getTableName();
    List<ColumnInfo> getColumns();
    T fromCursor(Cursor cursor);
    Long getEntityId(T entity);
    void setEntityId(Long id, T entity);
    void toContentValues(T entity, ContentValues values);

}
