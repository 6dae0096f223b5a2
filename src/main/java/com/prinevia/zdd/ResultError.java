/*
 * Result carrying no value and a message that describes the failure.
 */
package com.prinevia.zdd;

public class ResultError extends Result {
    public final String msg;

    ResultError(String msg) {
        super(null);
        this.msg = msg;
    }
}
