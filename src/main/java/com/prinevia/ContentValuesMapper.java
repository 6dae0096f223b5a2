/*
 * Turns entities of one type into ContentValues, using the EntityConverter that getDao returns for
 * that type in the constructor.
 */
package com.prinevia;

import android.content.ContentValues;

/**
 * Used for mapping entities into the ContentValues map / object
 */
public class ContentValuesMapper<T> extends BaseDao {

    private final EntityConverter<T> descriptor;

    protected ContentValuesMapper(DatabaseManager dbm, Class<T> type) {
        super(dbm);
        this.descriptor = getDao(type);
    }

    public ContentValues toContentValues(T entity) {
        return toContentValues(entity, null);
    }

    public ContentValues toContentValues(T entity, ContentValues re) {
        // Passing a map lets the caller reuse it; a new map is sized to the converter's column
        // count.
        if (re == null) {
            re = new ContentValues(descriptor.getColumns().size());
        }
        descriptor.toContentValues(entity, re);
        return re;
    }

}
