package com.prinevia.zips;

/**
 * The answer of ZIAPClientConnection.ziapHTTPSConnection; the native side reads its fields.
 * exception stays null unless the request failed.
 */
public class JniHTTPResponse {
    public int status;
    public String[] headers;
    public byte[] body;
    public String exception;
    public byte[] cert;
    public String hashCert;
    public boolean hasWhitelistCert;

    public String getException() {
        return exception;
    }
}
