/*
 * Holds one process-wide DatabaseManager, created when the class loads, so all callers share one
 * registry of entity classes.
 */
package com.prinevia;

public final class DatabaseHolder {

    private static DatabaseManager instance = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return instance;
    }
}
