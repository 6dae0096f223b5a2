/*
 * Host stand-in (Robolectric on the JVM only; not part of the app): the link between the Java
 * channels that stand in for the device's descriptors (the tun socket pair, the app's own socket
 * channels) and the raw java.io.FileDescriptor objects that the app's code hands to
 * ParcelFileDescriptor, libcore.io.IoUtils and MessageQueue. The JDK keeps a channel's descriptor
 * private, so it is read through sun.misc.Unsafe (module jdk.unsupported).
 */
package host.android;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.SelectableChannel;
import java.util.Map;
import java.util.WeakHashMap;

public final class HostDescriptors {

    private static final Map<FileDescriptor, SelectableChannel> CHANNELS = new WeakHashMap<>();

    private HostDescriptors() {
    }

    /** The descriptor of a JDK socket or datagram channel, remembered with its channel. */
    public static FileDescriptor of(SelectableChannel channel) {
        FileDescriptor fd = (FileDescriptor) readField(channel, "fd");
        synchronized (CHANNELS) {
            CHANNELS.put(fd, channel);
        }
        return fd;
    }

    /** The channel a descriptor came from, or null when it did not come from {@link #of}. */
    public static SelectableChannel channelOf(FileDescriptor fd) {
        synchronized (CHANNELS) {
            return CHANNELS.get(fd);
        }
    }

    /** The descriptor's number (-1 once it is closed). */
    public static int intOf(FileDescriptor fd) {
        return (Integer) readField(fd, "fd");
    }

    private static Object readField(Object owner, String name) {
        try {
            Field field = null;
            for (Class<?> c = owner.getClass(); c != null && field == null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            if (field == null) {
                throw new IllegalStateException("no field " + name + " in " + owner.getClass());
            }
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, field);
            Method get = field.getType() == int.class
                    ? unsafeClass.getMethod("getInt", Object.class, long.class)
                    : unsafeClass.getMethod("getObject", Object.class, long.class);
            return get.invoke(unsafe, owner, offset);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + name + " of " + owner.getClass(), e);
        }
    }
}
