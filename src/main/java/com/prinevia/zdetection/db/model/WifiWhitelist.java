package com.prinevia.zdetection.db.model;

/**
 * A whitelisted Wi-Fi network, keyed by BSSID (unique index unique_bssid).
 */
public class WifiWhitelist {
    public Long _id;
    public String bssid;
}
