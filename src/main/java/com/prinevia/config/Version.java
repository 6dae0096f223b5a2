package com.prinevia.config;

/**
 * Build flags of the detection library.
 */
public class Version {
    /**
     * True for a release build: selects the release acceptor and turns off debug-only logging and
     * checks.
     */
    public static final Boolean IS_RELEASE_VER = Boolean.TRUE;

    private Version() {
    }
}
