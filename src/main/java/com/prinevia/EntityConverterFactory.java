package com.prinevia;

/**
 * Builds the EntityConverter of an entity class, or returns null when it cannot.
 */
public interface EntityConverterFactory {

    <T> EntityConverter<T> getConverter(DatabaseManager config, Class<T> type);

}
