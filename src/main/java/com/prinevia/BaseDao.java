/*
 * Base for data-access classes sharing one DatabaseManager, whose getDao throws for entity classes
 * it has not registered.
 */
package com.prinevia;

class BaseDao {
    protected final DatabaseManager manager;

    protected BaseDao(DatabaseManager manager) {
        this.manager = manager;
    }

    protected <T> EntityConverter<T> getDao(final Class<T> type) {
        return manager.getDao(type);
    }
}
