/*
 * Wraps one database cursor and reads it as entities of a requested type. Each call builds a new
 * EntityCursor over the same cursor with that type's converter.
 */
package com.prinevia;

import android.database.Cursor;

import java.util.List;

/**
 * Wrapping around database cursors with return type set to entities
 */
public class CursorSelector extends BaseDao {

    private final Cursor cursor;

    protected CursorSelector(DatabaseManager mgr, Cursor cursor) {
        super(mgr);
        this.cursor = cursor;
    }

    /**
     * getFirst and getList both go through cursorOf, so every result reads the same underlying
     * cursor.
     */
    public <T> T getFirst(Class<T> type) {
        return cursorOf(type).firstItem(false);
    }

    public <T> EntityCursor<T> cursorOf(Class<T> type) {
        EntityConverter<T> dao = getDao(type);
        EntityCursor<T> ret = new EntityCursor<>(cursor, dao);
        return ret;
    }

    public <T> List<T> getList(Class<T> type) {
        return cursorOf(type).toList(false);
    }

}
