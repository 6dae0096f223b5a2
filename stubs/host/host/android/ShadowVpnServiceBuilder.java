/*
 * Host stand-in (Robolectric shadow of android.net.VpnService.Builder): the JVM has no tun device.
 * The builder's own setters run as written (they keep and check the settings); establish() makes a
 * TunInterface from those settings over a local stream socket pair and returns a
 * ParcelFileDescriptor over the app's end. Like the platform it returns null while the app is not
 * prepared (VpnService.prepare answers an Intent). The String forms of addAddress, addRoute and
 * addDnsServer parse the numeric address with the JVM (the platform's parser is Android's own) and
 * go on as the InetAddress forms; an allowed or disallowed app is looked up in the package manager
 * the run has (the platform asks its package service directly). A run reads the interfaces made, last one last.
 */
package host.android;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnknownHostException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final List<TunInterface> INTERFACES = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    private static InetAddress numeric(String address) {
        if (address == null || address.isEmpty() || !address.matches("[0-9A-Fa-f:.]+")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        List<LinkAddress> addresses = ReflectionHelpers.getField(builder, "mAddresses");
        List<RouteInfo> routes = ReflectionHelpers.getField(builder, "mRoutes");
        try {
            Path path = Files.createTempFile("tun", ".sock");
            Files.delete(path);
            SocketChannel appSide;
            SocketChannel deviceSide;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                appSide = SocketChannel.open(UnixDomainSocketAddress.of(path));
                deviceSide = server.accept();
            } finally {
                Files.deleteIfExists(path);
            }
            appSide.configureBlocking(config.blocking);
            deviceSide.configureBlocking(false);
            TunInterface tun = new TunInterface(config, addresses, routes, appSide, deviceSide);
            synchronized (INTERFACES) {
                INTERFACES.add(tun);
            }
            // closed through the descriptor object, which all its users share, so that no later
            // close reaches a descriptor number the system has handed out again
            FileDescriptor appFd = HostDescriptors.of(appSide);
            return ShadowHostParcelFileDescriptor.wrap(appSide, () -> new FileOutputStream(appFd).close());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every interface established so far, oldest first. */
    public static List<TunInterface> interfaces() {
        synchronized (INTERFACES) {
            return new ArrayList<>(INTERFACES);
        }
    }

    /** The interface established last, or null. */
    public static TunInterface lastInterface() {
        synchronized (INTERFACES) {
            return INTERFACES.isEmpty() ? null : INTERFACES.get(INTERFACES.size() - 1);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (INTERFACES) {
            for (TunInterface tun : INTERFACES) {
                try {
                    tun.close();
                } catch (IOException e) {
                    // already gone
                }
            }
            INTERFACES.clear();
        }
    }
}
