package com.prinevia.zdeviceevents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a small JSON object in one expression: JSON.put("a", 1).put("b", "x").toString().
 */
public final class JSON {

    private JSON() {
    }

    public static Builder put(String name, Object value) {
        return new Builder().put(name, value);
    }

    public static final class Builder {
        private final JSONObject object = new JSONObject();

        public Builder put(String name, Object value) {
            try {
                object.put(name, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public JSONObject asObj() {
            return object;
        }

        @Override
        public String toString() {
            return object.toString();
        }
    }
}
