package com.prinevia.zips.zcloud;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.Protocol.ZipsEventEnvelope;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Reads an event envelope from the native side, and serialises the ones sent to it.
 */
public class ZEventHelper {

    private final ZipsEventEnvelope envelope;

    private ZEventHelper(ZipsEventEnvelope envelope) {
        this.envelope = envelope;
    }

    public static ZEventHelper getEventHelper(byte[] data) throws InvalidProtocolBufferException {
        return new ZEventHelper(ZipsEventEnvelope.parseFrom(data));
    }

    public ZipsInternal.zips_event_names getZipsInternalEvent() {
        if (!envelope.getHeader().hasInternalEventName()) throw new IllegalArgumentException("no event name");
        return envelope.getHeader().getInternalEventName();
    }

    public ZipsInternal.zIPSEvent getZipsInternalEventBody() {
        return envelope.getInternalBody();
    }

    public static byte[] toByteArray(ZipsEventEnvelope envelope) {
        return envelope.toByteArray();
    }
}
