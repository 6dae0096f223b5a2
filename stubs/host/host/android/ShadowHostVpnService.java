/*
 * Host stand-in (Robolectric shadow of android.net.VpnService): protect() keeps a socket out of the
 * VPN on a device; the JVM has no VPN routing, so each protect call is recorded and succeeds.
 * Robolectric's own shadow covers protect(Socket) only and the datagram form reaches for Android's
 * socket internals, so all three forms are answered here. prepare() stays Robolectric's
 * (ShadowVpnService.setPrepareResult).
 */
package host.android;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {

    private static final List<Object> PROTECTED = new ArrayList<>();

    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        return record(socket);
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return record(socket);
    }

    @Implementation
    protected boolean protect(int socket) {
        return record(socket);
    }

    private static boolean record(Object socket) {
        synchronized (PROTECTED) {
            PROTECTED.add(socket);
        }
        return true;
    }

    /** The sockets (Socket, DatagramSocket or descriptor number) protected so far. */
    public static List<Object> protectedSockets() {
        synchronized (PROTECTED) {
            return new ArrayList<>(PROTECTED);
        }
    }

    @Resetter
    public static synchronized void reset() {
        ShadowVpnService.reset();
        synchronized (PROTECTED) {
            PROTECTED.clear();
        }
    }
}
