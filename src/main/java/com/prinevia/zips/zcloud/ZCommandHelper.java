package com.prinevia.zips.zcloud;

import com.prinevia.Protocol.CommandEnvelope;

/**
 * Serialises command envelopes for the native side.
 */
public class ZCommandHelper {

    public static byte[] toByteArray(CommandEnvelope envelope) {
        return envelope.toByteArray();
    }
}
