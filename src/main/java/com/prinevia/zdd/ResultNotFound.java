/*
 * Result carrying no value and no message, so its type alone is the signal.
 */
package com.prinevia.zdd;

public class ResultNotFound extends Result{
    public ResultNotFound() {
        super(null);
    }
}
