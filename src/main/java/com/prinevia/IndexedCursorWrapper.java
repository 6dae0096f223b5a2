/*
 * Presents a cursor whose column positions follow a fixed list of names, such as an
 * EntityConverter's columns, instead of the underlying cursor's order. The constructor resolves
 * each name once to an index in the wrapped cursor. Every typed getter translates the requested
 * position through that table; for names the cursor lacks, getters return null or 0 and isNull
 * returns true.
 */
package com.prinevia;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;
import java.util.List;

class IndexedCursorWrapper extends CursorWrapper {
    private String[] columnNames;

    /**
     * Entry i is the wrapped cursor's index for name i, or -1 when that name is missing. It keeps
     * its full length even when columnNames is trimmed.
     */
    private final int[] columnIndices;

    public IndexedCursorWrapper(Cursor cursor, List<EntityConverter.ColumnInfo> columns) {
        this(cursor, columnNamesOf(columns));
    }

    public IndexedCursorWrapper(Cursor cursor, String[] columns) {
        super(cursor);
        this.columnNames = columns;
        columnIndices = new int[columnNames.length];
        Arrays.fill(columnIndices, -1);

        // map columns to indices
        this.columnNames = mapColumns(cursor.getColumnNames(), columns);
    }

    private static String[] columnNamesOf(List<EntityConverter.ColumnInfo> infos) {
        int size = infos.size();
        String[] names = new String[size];
        for (int i = size - 1; i >= 0; i--) {
            names[i] = infos.get(i).name;
        }
        return names;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        // A position beyond the supplied names throws ArrayIndexOutOfBoundsException.
        int i = columnIndices[columnIndex];
        return i == -1 ? null : super.getBlob(i);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Name lookups are blocked so that callers read by the positions of the supplied list.
        throw new RuntimeException(BAD_COLUMN_MSG);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        throw new RuntimeException(BAD_COLUMN_MSG);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public double getDouble(int columnIndex) {
        int i = columnIndices[columnIndex];
        return i == -1 ? 0 : super.getDouble(i);
    }

    @Override
    public float getFloat(int columnIndex) {
        int i = columnIndices[columnIndex];
        return i == -1 ? 0 : super.getFloat(i);
    }

    @Override
    public int getInt(int columnIndex) {
        int i = columnIndices[columnIndex];
        return i == -1 ? 0 : super.getInt(i);
    }

    @Override
    public long getLong(int columnIndex) {
        int i = columnIndices[columnIndex];
        return i == -1 ? 0 : super.getLong(i);
    }

    @Override
    public short getShort(int columnIndex) {
        int i = columnIndices[columnIndex];
        return i == -1 ? 0 : super.getShort(i);
    }

    @Override
    public String getString(int columnIndex) {
        int i = columnIndices[columnIndex];
        return i == -1 ? null : super.getString(i);
    }

    @Override
    public boolean isNull(int columnIndex) {
        int i = columnIndices[columnIndex];
        return i == -1 || super.isNull(i);
    }

    private String[] mapColumns(String[] columns, String[] alias) {
        int lastInit = 0;
        for (int i = 0; i < alias.length; i++) {
            // super.getColumnIndex reaches the wrapped cursor, because this class's own override
            // throws.
            int index = super.getColumnIndex(alias[i]);
            columnIndices[i] = index;
            if (index != -1)
                lastInit = i;
        }

        // keep the columns up to the last one found in the cursor
        int count = lastInit + 1;
        // Example: names [_id, name, age] over a cursor with columns [name, _id] give indices [1,
        // 0, -1], lastInit 1 and columnNames [_id, name]. getColumnCount is then 2, while
        // getInt(2) still returns 0. If no name is found, lastInit stays 0 and one name is kept.
        if (count < alias.length) {
            String[] newAlias = new String[count];
            System.arraycopy(alias, 0, newAlias, 0, count);
            return newAlias;
        }
        return alias;
    }

    private static final String BAD_COLUMN_MSG = "Don't use getColumnIndex(), but use the indices supplied " +
            "in the constructor.\nFor use in an EntityConverter, the columns and indices are always " +
            "in the same order as returned from EntityConverter.getColumns()";
}
