/*
 * Unchecked exception for ZProtect failures; startVPN throws it when the app lacks VPN
 * authorization.
 */
package com.prinevia.zprotect;

public class ZProtectException extends RuntimeException {
    public ZProtectException(String message) {
        super(message);
    }

    public ZProtectException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
