/*
 * Host stand-in (Robolectric shadow of libcore.io.IoUtils): setBlocking(fd, blocking) switches a
 * descriptor between blocking and non-blocking; on the JVM that is done on the JDK channel behind
 * the descriptor (see HostDescriptors).
 */
package host.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIoUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.SelectableChannel;

@Implements(className = "libcore.io.IoUtils", isInAndroidSdk = false)
public class ShadowHostIoUtils extends ShadowIoUtils {

    @Implementation
    protected static void setBlocking(FileDescriptor fd, boolean blocking) throws IOException {
        SelectableChannel channel = HostDescriptors.channelOf(fd);
        if (channel == null) {
            throw new IOException("no host channel behind " + fd);
        }
        channel.configureBlocking(blocking);
    }
}
