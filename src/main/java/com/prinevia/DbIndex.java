/*
 * Runtime-visible field annotation holding index settings: two EntityIndex arrays and a unique
 * flag, defaulting to empty arrays and false.
 */
package com.prinevia;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface DbIndex {
    EntityIndex[] indexNames() default {};
    boolean unique() default false;
    EntityIndex[] uniqueNames() default {};
}
