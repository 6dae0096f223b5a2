package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Reads one field value from a cursor column and writes it into ContentValues under a column name.
 */
public interface FieldConverter<T> {

    T readRow(Cursor cursor, int columnIndex);

    void writeValues(T value, String columnName, ContentValues values);

    /**
     * SQLite type of the column that holds the value.
     */
    EntityConverter.ColumnType getTable();
}
