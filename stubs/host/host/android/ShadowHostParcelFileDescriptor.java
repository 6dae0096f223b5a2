/*
 * Host stand-in (Robolectric shadow of android.os.ParcelFileDescriptor): Robolectric's own shadow
 * knows only file-backed descriptors. This one adds the descriptors of sockets (fromSocket,
 * fromDatagramSocket) and the tun descriptor that ShadowVpnServiceBuilder.establish() hands out,
 * each over the JDK channel behind it (see HostDescriptors). A socket's descriptor belongs to its
 * socket, so closing the ParcelFileDescriptor leaves it open; the tun descriptor closes with it.
 */
package host.android;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.channels.SelectableChannel;

@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {

    private FileDescriptor hostFd;
    private Closeable owner;

    /** A ParcelFileDescriptor over a channel's descriptor; owner (may be null) closes with it. */
    static ParcelFileDescriptor wrap(SelectableChannel channel, Closeable owner) {
        FileDescriptor fd = HostDescriptors.of(channel);
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(fd);
        ShadowHostParcelFileDescriptor shadow = Shadow.extract(pfd);
        shadow.hostFd = fd;
        shadow.owner = owner;
        return pfd;
    }

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) {
        return socket.getChannel() == null ? null : wrap(socket.getChannel(), null);
    }

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) {
        return socket.getChannel() == null ? null : wrap(socket.getChannel(), null);
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return hostFd != null ? hostFd : super.getFileDescriptor();
    }

    @Implementation
    @Override
    protected int getFd() {
        return hostFd != null ? HostDescriptors.intOf(hostFd) : super.getFd();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (hostFd == null) {
            super.close();
        } else if (owner != null) {
            owner.close();
        }
    }
}
