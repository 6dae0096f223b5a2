package com.prinevia;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates a database index for a single or composite attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityIndex {

    /**
     * Specifies database-specific name of the index
     */
    String indexName();

    /**
     * Specifies whether the index sort order ascending (true) ordering or
     * descending (false) ordering (default = true).
     */
    boolean ascending() default true;

    /**
     * Specifies the order in a composite index (where there is more than one
     * EntityIndex with the same name). 0 is the 1st in order, 1 is 2nd, etc.
     * (default = 0).
     */
    int order() default 0;
}
