package com.prinevia.zdetection.db.model;

/**
 * Table registered by DetectionDbHelper; nothing reads or writes its rows.
 */
public class SelfSignedCertAddress {
    public Long _id;
}
