/*
 * Key/value configuration row whose key is a ZConfigs text key and whose value is kept as a
 * string, with an int round trip.
 */
package com.prinevia.zdetection.db.model;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;

public class ZConfig {
    public Long _id;
    public String key;
    public String value;

    /**
     * A null or non-numeric value gives 0, e.g. "42" gives 42 but "4.2" gives 0.
     */
    public int getValueAsInt() {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    public ZConfig(ZConfigs config, String value) {
        this.key = config.getTextKey();
        this.value = value;
    }

    public ZConfig(ZConfigs config, int value) {
        this.key = config.getTextKey();
        this.value = Integer.toString(value);
    }

    public ZConfig() {
    }
}
