package com.prinevia.config;

/**
 * Thrown when a licence key is refused. Unchecked: ZDetection.setLicenseKey passes it on to its
 * caller, and the login paths turn it into the LICENSE_INVALID error state.
 */
public class LicenseKeyException extends RuntimeException {
    public LicenseKeyException(String message) {
        super(message);
    }
}
