package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes and reads the registered entities of a {@link DatabaseManager} in one SQLiteDatabase:
 * table creation and upgrade, inserts, updates, deletes and queries. Values always go in as
 * parameters.
 */
public class QueryBuilder {
    private static final String ID_COLUMN = "_id";

    private final DatabaseManager manager;
    private final SQLiteDatabase database;

    public QueryBuilder(DatabaseManager manager, SQLiteDatabase database) {
        this.manager = manager;
        this.database = database;
    }

    /**
     * Creates the table and indexes of every registered class that does not have them yet.
     */
    public void createTables() {
        for (Class<?> type : manager.getRegisteredClasses()) {
            EntityConverter<?> converter = manager.getDao(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(converter.getTableName()).append(" (");
            String separator = "";
            for (EntityConverter.ColumnInfo column : converter.getColumns()) {
                sql.append(separator).append(columnDefinition(column));
                separator = ", ";
            }
            database.execSQL(sql.append(")").toString());
            createIndexes(converter);
        }
    }

    /**
     * Creates missing tables and adds the columns that an existing table lacks.
     */
    public void upgradeTables() {
        for (Class<?> type : manager.getRegisteredClasses()) {
            EntityConverter<?> converter = manager.getDao(type);
            Set<String> existing = new HashSet<>();
            Cursor info = database.rawQuery("PRAGMA table_info(" + converter.getTableName() + ")", null);
            try {
                int nameIndex = info.getColumnIndexOrThrow("name");
                while (info.moveToNext()) {
                    existing.add(info.getString(nameIndex));
                }
            } finally {
                info.close();
            }
            if (existing.isEmpty()) {
                continue;
            }
            for (EntityConverter.ColumnInfo column : converter.getColumns()) {
                if (!existing.contains(column.name)) {
                    database.execSQL("ALTER TABLE " + converter.getTableName() + " ADD COLUMN "
                            + column.name + " " + sqlType(column.type));
                }
            }
        }
        createTables();
    }

    /**
     * Inserts the entity when its id is null (and stores the new id in it), otherwise updates the
     * row with that id, inserting it if there is none. Returns the id.
     */
    @SuppressWarnings("unchecked")
    public long save(Object entity) {
        EntityConverter<Object> converter = (EntityConverter<Object>) manager.getDao(entity.getClass());
        ContentValues values = new ContentValues();
        converter.toContentValues(entity, values);
        Long id = converter.getEntityId(entity);
        if (id != null && database.update(converter.getTableName(), values, ID_COLUMN + " = ?",
                new String[]{id.toString()}) > 0) {
            return id;
        }
        id = database.insertOrThrow(converter.getTableName(), null, values);
        converter.setEntityId(id, entity);
        return id;
    }

    /**
     * Throws SQLiteConstraintException when a constraint such as a unique index refuses the row.
     */
    public long insert(Class<?> type, ContentValues values) {
        return database.insertOrThrow(manager.getDao(type).getTableName(), null, values);
    }

    public int update(Class<?> type, ContentValues values, String where, String... whereArgs) {
        return database.update(manager.getDao(type).getTableName(), values, where, whereArgs);
    }

    public int deleteWhere(Class<?> type, String where, String... whereArgs) {
        return database.delete(manager.getDao(type).getTableName(), where, whereArgs);
    }

    public int deleteAll(Class<?> type) {
        return database.delete(manager.getDao(type).getTableName(), null, null);
    }

    /**
     * Deletes the row of the entity's id; an entity without id deletes nothing.
     */
    @SuppressWarnings("unchecked")
    public int delete(Object entity) {
        EntityConverter<Object> converter = (EntityConverter<Object>) manager.getDao(entity.getClass());
        Long id = converter.getEntityId(entity);
        if (id == null) {
            return 0;
        }
        return database.delete(converter.getTableName(), ID_COLUMN + " = ?", new String[]{id.toString()});
    }

    public <T> Query<T> query(Class<T> type) {
        return new Query<>(manager.getDao(type));
    }

    private void createIndexes(EntityConverter<?> converter) {
        String table = converter.getTableName();
        // index name -> (order -> "column ASC|DESC"), and whether the index is unique
        Map<String, TreeMap<Integer, String>> indexes = new LinkedHashMap<>();
        Set<String> unique = new HashSet<>();
        for (EntityConverter.ColumnInfo column : converter.getColumns()) {
            DbIndex index = column.index;
            if (index == null) {
                continue;
            }
            if (index.indexNames().length == 0 && index.uniqueNames().length == 0) {
                String name = table + "_" + column.name;
                addIndexColumn(indexes, name, 0, column.name + " ASC");
                if (index.unique()) {
                    unique.add(name);
                }
            }
            for (EntityIndex named : index.indexNames()) {
                addIndexColumn(indexes, named.indexName(), named.order(),
                        column.name + (named.ascending() ? " ASC" : " DESC"));
            }
            for (EntityIndex named : index.uniqueNames()) {
                addIndexColumn(indexes, named.indexName(), named.order(),
                        column.name + (named.ascending() ? " ASC" : " DESC"));
                unique.add(named.indexName());
            }
        }
        for (Map.Entry<String, TreeMap<Integer, String>> index : indexes.entrySet()) {
            database.execSQL("CREATE " + (unique.contains(index.getKey()) ? "UNIQUE " : "")
                    + "INDEX IF NOT EXISTS " + index.getKey() + " ON " + table + " ("
                    + String.join(", ", index.getValue().values()) + ")");
        }
    }

    private static void addIndexColumn(Map<String, TreeMap<Integer, String>> indexes, String name,
                                       int order, String column) {
        TreeMap<Integer, String> columns = indexes.get(name);
        if (columns == null) {
            columns = new TreeMap<>();
            indexes.put(name, columns);
        }
        columns.put(order, column);
    }

    private static String columnDefinition(EntityConverter.ColumnInfo column) {
        if (ID_COLUMN.equals(column.name)) {
            return ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT";
        }
        return column.name + " " + sqlType(column.type);
    }

    private static String sqlType(EntityConverter.ColumnType type) {
        // JOIN columns hold the id of the referenced entity.
        return type == EntityConverter.ColumnType.JOIN ? "INTEGER" : type.name();
    }

    /**
     * A SELECT over one entity's table; unset parts select all rows in table order.
     */
    public class Query<T> {
        private final EntityConverter<T> converter;
        private String selection;
        private String[] selectionArgs;
        private String orderBy;

        Query(EntityConverter<T> converter) {
            this.converter = converter;
        }

        public Query<T> where(String selection, String... selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            return this;
        }

        public Query<T> orderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Cursor getCursor() {
            List<String> columns = new ArrayList<>();
            for (EntityConverter.ColumnInfo column : converter.getColumns()) {
                columns.add(column.name);
            }
            return database.query(converter.getTableName(), columns.toArray(new String[0]), selection,
                    selectionArgs, null, null, orderBy);
        }

        public EntityCursor<T> iterate() {
            return new EntityCursor<>(getCursor(), converter);
        }
    }
}
