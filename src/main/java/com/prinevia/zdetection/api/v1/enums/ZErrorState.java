package com.prinevia.zdetection.api.v1.enums;

/**
 * Error part of the detection state. NO_ERROR while nothing has failed.
 */
public enum ZErrorState {
    NO_ERROR,
    CONNECTION_ERROR,
    AUTH_FAILED,
    LICENSE_EXPIRED,
    LICENSE_INVALID,
    LICENSE_LIMIT_EXCEEDED,
    LOGGED_OUT,
    LOGIN_CANCELLED,
    SIMULATOR
}
