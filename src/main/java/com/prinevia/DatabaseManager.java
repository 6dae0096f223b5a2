/*
 * The manager keeps the set of registered entity classes and hands out query builders, cursor
 * readers, content helpers and value mappers, each built with a reference back to this manager.
 * Converter lookup goes to one EntityMapper that also holds this manager. A class must be passed
 * to registerModel before getDao is asked for it.
 */
package com.prinevia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Registry of entity classes plus factories for SQLite readers, writers and helpers. Only
 * registered classes can get an EntityConverter.
 */
public class DatabaseManager {

    /**
     * Registration order is not kept, and registering a class twice has no effect because this is
     * a HashSet.
     */
    private Set<Class<?>> mRegisteredClasses = new HashSet<>(128);
    private final EntityMapper typeMapper = new EntityMapper(this);
    private boolean initialized = false;


    public QueryBuilder forDatabase(SQLiteDatabase database) {
        return new QueryBuilder(this, database);
    }


    public boolean isInitialized() {
        return initialized;
    }

    public <T> void registerModel(Class<T> clazz) {
        mRegisteredClasses.add(clazz);
    }

    public <T> ContentValuesMapper<T> query(Class<T> clazz) {
        return new ContentValuesMapper<>(this, clazz);
    }

    public CursorSelector createReader(Cursor cursor) {
        return new CursorSelector(this, cursor);
    }

    public boolean isRegistered(Class<?> candidateClass) {
        return mRegisteredClasses.contains(candidateClass);
    }

    public ContentDao createHelper(Context context) {
        return new ContentDao(this, context);
    }

    /**
     * The returned view reflects later registrations but rejects changes made through it.
     */
    public Collection<Class<?>> getRegisteredClasses() {
        return Collections.unmodifiableSet(mRegisteredClasses);
    }

    /**
     * Unlike getDao, this does no registration check and accepts any reflective Type.
     */
    public FieldConverter<?> getSchema(Type clazz) {
        return typeMapper.getFieldConverter(clazz);
    }

    public <T> EntityConverter<T> getDao(Class<T> clazz) {
        if (isRegistered(clazz))
            return typeMapper.getEntityConverter(clazz);
        else
            throw new IllegalArgumentException("Entity is not registered: " + clazz);
    }
}
