/*
 * Declares a probe that runs as a Callable returning an Integer, recognises its packets in a
 * ByteBuffer, can be started or cancelled, and notifies registered listeners.
 */
package com.elrero.centaur.android;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public interface ProbeInterface extends Callable<Integer> {
    boolean matchProbePacket(ByteBuffer data);
    boolean shallProbe();
    void startProbe();
    void cancelProbe();
    void addListener(Listener l);
    void removeListener(Listener l);

    interface Listener {
        void onProbeStarted(Object probe);
        void onProbeFailed(Object probe);
        void onProbeCancelled(Object probe);
    }
}
