/*
 * Interface that picks a FieldConverter for a DatabaseManager and a reflected Type.
 */
package com.prinevia;

import java.lang.reflect.Type;

public interface ConverterFactory {

    FieldConverter<?> getConverter(DatabaseManager config, Type types);

}
