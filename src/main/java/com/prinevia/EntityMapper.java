/*
 * Builds and caches converters between entity classes or field types and database rows, reading
 * from a Cursor and writing to ContentValues. getEntityConverter and getFieldConverter each check
 * a synchronized cache first, then ask the registered factories in order and cache the first
 * non-null result. While a converter is being built, a per-thread map holds a placeholder delegate
 * for its type. A factory that asks for the same type again gets the placeholder instead of
 * recursing without end, and the placeholder is wired to the real converter once the factory
 * returns.
 */
package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityMapper {


    /**
     * Passed to every factory, and consulted in getFieldConverter to tell whether a type is a
     * registered entity class.
     */
    private DatabaseManager config;
    /**
     * Factories are consulted in list order, so earlier ones win.
     */
    private List<ConverterFactory> fieldConverterFactories = new ArrayList<ConverterFactory>(256);
    private List<EntityConverterFactory> entityConverterFactories = new ArrayList<EntityConverterFactory>(64);

    /**
     * In-progress field converters for the current thread, keyed by type. The map exists only
     * while an outermost getFieldConverter call is running on that thread.
     */
    private final ThreadLocal<Map<Type, FieldConverterDelegate<?>>> pendingFieldConverters =
            new ThreadLocal<Map<Type, FieldConverterDelegate<?>>>();

    private final ThreadLocal<Map<Class<?>, EntityConverter<?>>> pendingEntityConverters =
            new ThreadLocal<Map<Class<?>, EntityConverter<?>>>();

    /**
     * Finished converters. The synchronized wrapper makes each single get or put consistent across
     * threads, but a lookup and the later put are not atomic together.
     */
    private Map<Class<?>, EntityConverter<?>> entityConverterCache = Collections.synchronizedMap(new HashMap<Class<?>, EntityConverter<?>>(128));
    private Map<Type, FieldConverter<?>> fieldConverterCache = Collections.synchronizedMap(new HashMap<Type, FieldConverter<?>>(128));

    public EntityMapper(DatabaseManager config) {
        this.config = config;
        registerDefaultEntityFactory();
        registerDefaultFieldFactories();
    }

    private void registerDefaultEntityFactory() {
        entityConverterFactories.add(new EntityConverterFactory() {

            @Override
            public <T> EntityConverter<T> getConverter(DatabaseManager config, Class<T> type) {
                return new DefaultEntityConverter<T>(config, type);
            }
        });
    }

    /**
     * A type is offered to the primitive factory, then the enum factory, then the entity factory,
     * and the first non-null converter is used.
     */
    private void registerDefaultFieldFactories() {
        fieldConverterFactories.add(new PrimitiveAdapterFactory());
        fieldConverterFactories.add(new EnumTypeAdapterFactory());
        fieldConverterFactories.add(new EntityAdapterFactory());

    }

    public <T> EntityConverter<T> getEntityConverter(Class<T> type) {
        EntityConverter<T> converter = (EntityConverter<T>) entityConverterCache.get(type);
        if (converter != null) {
            return converter;
        }
        //
        // Race conditions may occur below in threaded scenarios, particularly in the
        // final lines.  It may therefore take multiple accesses to converters before
        // the cache is filled and we stop creating copies.
        //

        boolean removeConverterDelegate = false;
        // The first call on a thread creates the pending map and marks itself as its owner. Only
        // that outermost call removes the ThreadLocal in the finally block; nested calls reuse the
        // map.
        Map<Class<?>, EntityConverter<?>> pendingConverters = pendingEntityConverters.get();
        if (pendingConverters == null) {
            removeConverterDelegate = true;
            pendingConverters = new HashMap<Class<?>, EntityConverter<?>>(16);
            pendingEntityConverters.set(pendingConverters);
        }

        // A hit means this type is already being built further up the same thread's call stack.
        // The delegate is returned and starts forwarding once setDelegate runs.
        EntityConverterDelegate<T> pendingConverter = (EntityConverterDelegate<T>) pendingConverters.get(type);
        if (pendingConverter != null) {
            return pendingConverter;
        }

        try {
            pendingConverter = new EntityConverterDelegate<T>();
            // The delegate is stored before any factory runs so that recursive lookups for the
            // same type can find it.
            pendingConverters.put(type, pendingConverter);
            for (EntityConverterFactory factory : entityConverterFactories) {
                converter = factory.getConverter(config, type);
                if (converter != null) {
                    pendingConverter.setDelegate(converter);
                    entityConverterCache.put(type, converter);
                    return converter;
                }
            }
        } finally {
            // Cleared whether a factory succeeded, every factory returned null, or one threw. A
            // failed build therefore leaves no stale placeholder for the next attempt on this
            // thread.
            pendingConverters.remove(type);
            if (removeConverterDelegate) {
                pendingEntityConverters.remove();
            }
        }
        // Reached only when every factory returned null.
        throw new IllegalArgumentException("Cannot convert entity of type " + type);
    }

    public <T> FieldConverter<T> getFieldConverter(Type type) {
        FieldConverter<T> fieldConverter = (FieldConverter<T>) fieldConverterCache.get(type);
        if (fieldConverter != null) {
            return fieldConverter;
        }

        boolean removeConverterDelegate = false;
        Map<Type, FieldConverterDelegate<?>> pendingConverters = pendingFieldConverters.get();
        if (pendingConverters == null) {
            removeConverterDelegate = true;
            pendingConverters = new HashMap<Type, FieldConverterDelegate<?>>(16);
            pendingFieldConverters.set(pendingConverters);
        }

        FieldConverterDelegate<T> pendingConverter = (FieldConverterDelegate<T>) pendingConverters.get(type);
        if (pendingConverter != null) {

            /*
            * A delegate for "type" is still being configured, so this is a recursive call.
            * The delegate is returned, unless "type" is a registered entity class whose
            * entity converter is being configured as well; in that case a new field
            * converter is looked up below.
            */

            Map<Class<?>, EntityConverter<?>> entities = pendingEntityConverters.get();
            // For example, if type is a registered entity class that is also in the pending entity
            // map, all three tests are false and execution falls through to build a new field
            // converter. A type that is not a Class returns the placeholder at once.
            if ((!(type instanceof Class) || !config.isRegistered((Class<?>) type)) || !entities.containsKey(type)) {
                return pendingConverter;
            }
        }

        try {
            pendingConverter = new FieldConverterDelegate<T>();
            pendingConverters.put(type, pendingConverter);
            for (ConverterFactory factory : fieldConverterFactories) {
                // The unchecked cast relies on the factory returning a converter for exactly this
                // type.
                fieldConverter = (FieldConverter<T>) factory.getConverter(config, type);
                if (fieldConverter != null) {
                    pendingConverter.setDelegate(fieldConverter);
                    fieldConverterCache.put(type, fieldConverter);
                    return fieldConverter;
                }
            }
        } finally {
            pendingConverters.remove(type);
            if (removeConverterDelegate) {
                pendingFieldConverters.remove();
            }
        }
        throw new IllegalArgumentException("Cannot convert field of type" + type);
    }


    /**
     * Placeholder handed out during recursive construction. Every method throws
     * IllegalStateException until setDelegate has run, so a holder may keep the reference but must
     * not call it before the outer lookup finishes.
     */
    private static class EntityConverterDelegate<T> implements EntityConverter<T> {
        private EntityConverter<T> delegate;

        @Override
        public T fromCursor(Cursor cursor) {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            return delegate.fromCursor(cursor);
        }

        @Override
        public List<ColumnInfo> getColumns() {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            return delegate.getColumns();
        }

        @Override
        public void toContentValues(T value, ContentValues values) {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            delegate.toContentValues(value, values);
        }

        @Override
        public void setEntityId(Long id, T entity) {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            delegate.setEntityId(id, entity);
        }

        @Override
        public Long getEntityId(T entity) {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            return delegate.getEntityId(entity);
        }

        @Override
        public String getTableName() {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            return delegate.getTableName();
        }

        /**
         * Called once, right after a factory returns a converter; a second call fails with
         * AssertionError.
         */
        void setDelegate(EntityConverter<T> converter) {
            if (delegate != null) {
                throw  new AssertionError();
            }
            delegate = converter;
        }
    }

    /**
     * Field counterpart of EntityConverterDelegate, with the same rule that it throws until its
     * delegate is set.
     */
    private static class FieldConverterDelegate<T> implements FieldConverter<T> {

        private FieldConverter<T> delegate;

        @Override
        public T readRow(Cursor cursor, int columnIndex) {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            return delegate.readRow(cursor, columnIndex);
        }

        @Override
        public void writeValues(T value, String key, ContentValues values) {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            delegate.writeValues(value, key, values);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            if (delegate == null) {
                throw new IllegalStateException();
            }
            return delegate.getTable();
        }

        void setDelegate(FieldConverter<T> converter) {
            if (delegate != null) {
                throw  new AssertionError();
            }
            delegate = converter;
        }
    }


}
