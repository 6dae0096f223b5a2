/*
 * Maps entity objects to and from a ContentResolver. insert and the queries look up an
 * EntityConverter for the class through getDao; queries go through QueryBuilder to queryCursor and
 * come back as an EntityCursor that converts rows as they are iterated. update is a direct
 * pass-through that returns the provider's affected row count.
 */
package com.prinevia;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

/**
 * Reads and writes entity objects through a {@link ContentResolver}.
 */
public class ContentDao extends BaseDao {
    private final ContentResolver resolver;

    protected ContentDao(DatabaseManager manager, Context context) {
        super(manager);
        this.resolver = context.getContentResolver();
    }

    public<T> QueryBuilder<T> query(Uri uri, Class<T> type) {
        return new QueryBuilder<>(uri, type, this);
    }

    /**
     * first() closes the cursor after reading it and returns null when the query has no rows.
     */
    public<T> T queryOne(Uri uri, Class<T> type) {
        return query(uri, type).execute().first();
    }

    /**
     * Inserts an object. If the object's entity id is null, it is inserted at the given uri;
     * otherwise it is inserted at the uri with the id appended.
     */
    @SuppressWarnings("unchecked")
    public<T> Uri insert(Uri uri, T object) {
        // getClass() is the runtime class, so a subclass instance is converted with the subclass's
        // converter.
        Class<T> type = (Class<T>) object.getClass();
        EntityConverter<T> converter = getDao(type);

        // Sized to the converter's column count so the values map need not grow while being
        // filled.
        ContentValues values = new ContentValues(converter.getColumns().size());
        converter.toContentValues(object, values);

        Long id = converter.getEntityId(object);
        if (id == null) {
            return resolver.insert(uri, values);
        } else {
            // For id 42 the row goes to the given uri with /42 appended.
            return resolver.insert(ContentUris.withAppendedId(uri, id), values);
        }
    }

    public int update(Uri uri, ContentValues values, String where, String... whereArgs) {
        return resolver.update(uri, values, where, whereArgs);
    }

    // Query Builder

    public static class QueryBuilder<T> {
        private final Class<T> entityClass;
        private final ContentDao dao;
        private final Uri uri;
        private String[] columns;
        private String selection;
        private String sortOrder;
        private String[] selectionArgs;

        public QueryBuilder(Uri uri, Class<T> entityClass, ContentDao dao) {
            this.entityClass = entityClass;
            this.dao = dao;
            this.uri = uri;
        }

        public T first() {
            return execute().first();
        }

        public List<T> list() {
            return execute().toList();
        }

        /**
         * Each call runs a new query. Fields that are still null pass null to the resolver, which
         * for the projection means all columns.
         */
        public EntityCursor<T> execute() {
            return dao.queryCursor(uri, entityClass, columns, selection, selectionArgs, sortOrder);
        }
    }

    private<T> EntityCursor<T> queryCursor(Uri uri, Class<T> type, String[] columns,
                                           String where, String[] whereArgs, String orderBy) {
        EntityConverter<T> converter = getDao(type);
        Cursor cursor = this.resolver.query(uri, columns, where, whereArgs, orderBy);
        // A null cursor from the resolver becomes an empty one-column cursor, so callers get an
        // empty EntityCursor rather than null.
        if ( cursor == null ) {
            MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id"});
            cursor = matrixCursor;
        }
        return new EntityCursor<T>(cursor, converter);
    }

}
