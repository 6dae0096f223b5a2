/*
 * Gathers the string keys, integer message and state codes and enums shared across the app; the
 * private constructor keeps it from being instantiated. No message code equals a state code:
 * messages use -1 to 18, 27 and 30, and states use 20 to 26 and 28.
 */
package com.elrero.centaur.android;

public final class Constants {
    /**
     * Each key's value is the same as its constant name.
     */
    public static final String USER_VPN_CONSENT = "USER_VPN_CONSENT";
    public static final String USER_CERTIFICATE_CONSENT = "USER_CERTIFICATE_CONSENT";
    public static final String UPDATE_CONFIGURATIONS = "UPDATE_CONFIGURATIONS";

    /*
     * Message codes
     */
    public static final int MSG_UNKNOWN = -1;
    /**
     * Message codes run from 0 to 18 with no gaps, and MSG_UNKNOWN is -1, outside that range.
     */
    public static final int MSG_CONNECT = 0;
    public static final int MSG_DISCONNECT = 1;
    public static final int MSG_TEXT = 2;
    public static final int MSG_CONNECTED = 3;
    public static final int MSG_CONNECT_ERROR = 4;
    public static final int MSG_USER_CONSENT = 5;
    public static final int MSG_UNBIND = 6;
    public static final int MSG_RETRYING = 7;
    public static final int MSG_UPDATE_CONFIG = 8;
    public static final int MSG_GET_CONFIG = 9;
    public static final int MSG_BIND = 10;
    public static final int MSG_CONNECT_SOCKET = 11;

    public static final int MSG_STARTED = 12;
    public static final int MSG_STOPPED = 13;
    public static final int MSG_UNINSTALLED = 14;

    public static final int MSG_KEY_NOT_EXIST = 15;
    public static final int MSG_FAIL_PRIVATE_KEY = 16;
    public static final int MSG_NORMAL_PRIVATE_KEY = 17;

    public static final int MSG_APP_TO_BACKGROUND = 18;

    /*
     * MTD messages
     */
    public static final int MSG_INIT_MTD = 30;
    /**
     * MTD messages sit apart from the main block: 27 falls between the state codes and 30 lies
     * above all of them.
     */
    public static final int MSG_UPDATE_MTD_STATUS = 27;

    /*
     * Connection status
     */
    public static final int STATE_STOPPED = 20;
    /**
     * States 20 to 26 are consecutive; STATE_CONNECTED_MTD is 28, since 27 is taken by a message
     * code.
     */
    public static final int STATE_STARTED = 21;
    public static final int STATE_CONNECTED = 22;
    public static final int STATE_DISCONNECTED = 23;
    public static final int STATE_RETRY = 24;
    public static final int STATE_GETING_CONF = 25;
    public static final int STATE_UNINSTALLED = 26;
    public static final int STATE_CONNECTED_MTD = 28;

    /**
     * Status of VPN config validation
     */
    public enum ValidationStatusCode {
        /**
         * Values start with PV_UNKNOWN, then the OK results, then the error results.
         */
        PV_UNKNOWN,
        PV_OK,
        PV_OK_WARNING,
        PV_DELETED,
        PV_ERR_INTERNAL_1,
        PV_ERR_INTERNAL_2,
        PV_ERR_INTERNAL_3,
        PV_ERR_WRONG_PROFILE,
        PV_ERR_INVALID,
        PV_ERR_NOT_FOUND,
        PV_ERR_JSON_FORMAT
    }

    /**
     * Connection state of the app tunnel and the device tunnel
     */
    public enum VpnState {
        /**
         * Each value pairs one tunnel, app or device, with one state, plus the two cases where
         * both tunnels agree.
         */
        BOTH_CONNECTED,
        BOTH_DISCONNECTED,
        APPTUNNEL_CONNECTED,
        APPTUNNEL_DISCONNECTED,
        DEVTUNNEL_CONNECTED,
        DEVTUNNEL_DISCONNECTED
    }

    /**
     * Private so the class serves only as a holder of constants.
     */
    private Constants(){ /* utility class */ }
}
