/*
 * Wraps the value returned by a dispatched Java function.
 */
package com.prinevia.zdd;

public class Result {
    final Object result;

    public Result(Object result) {
        this.result = result;
    }
}
