/*
 * Host stand-in (Robolectric shadow of android.net.Network): a device resolves names on a given
 * network through Android's own resolver calls, which the JVM lacks; here getByName and
 * getAllByName use the JVM's resolver (this machine's). Socket binding stays Robolectric's.
 */
package host.android;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
