/*
 * Holds the platform default SSLContext, fetched once at class load; if that lookup throws, the
 * field stays null.
 */
package com.prinevia.zdd;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SslDefaults {
    public static SSLContext defaultContext;

    static {
        try {
            defaultContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
