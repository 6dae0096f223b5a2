package com.prinevia.zdetection.api.v1.enums;

/**
 * Keys of the detection settings kept in the ZConfig table of the detection provider. The text
 * key is the stored key and the last path segment of the setting's content URI.
 */
public enum ZConfigs {
    DETECTION_ENGINE_STATE("detection_engine_state"),
    DETECTION_MODIFIED_FROM("detection_modified_from"),
    LOCAL_EVENT_DETAIL("local_event_detail"),
    LOCAL_EVENT_SEVERITY("local_event_severity"),
    REMOTE_EVENT_SEVERITY("remote_event_severity"),
    POLLING_INTERVAL("polling_interval");

    private final String textKey;

    ZConfigs(final String textKey) {
        this.textKey = textKey;
    }

    public String getTextKey() {
        return textKey;
    }
}
