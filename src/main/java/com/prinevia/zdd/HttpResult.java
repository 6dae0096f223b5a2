/*
 * Outcome of one fetch: a success flag, the decoded body and two response headers.
 */
package com.prinevia.zdd;

class HttpResult {
    boolean success;
    byte[] downloadedBytes;
    String eTag;
    String lastModified;
}
