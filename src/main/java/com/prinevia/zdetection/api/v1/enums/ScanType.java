package com.prinevia.zdetection.api.v1.enums;

/**
 * Where the patterns found by a manual malware scan are analysed.
 */
public enum ScanType {
    LOCAL,
    SERVER,
    LOCAL_AND_SERVER
}
