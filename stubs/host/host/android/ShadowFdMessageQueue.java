/*
 * Host stand-in (Robolectric shadow of android.os.MessageQueue): Robolectric's queue has no native
 * looper, so file descriptor listeners never fire. Here each listener gets a watcher thread that
 * waits (java.nio Selector) until the descriptor's channel (see HostDescriptors) has input or has
 * ended, then runs the listener on the queue's looper thread, as the platform does; the listener's
 * answer keeps it (non-zero) or removes it (0). Only EVENT_INPUT is watched. Everything else is
 * Robolectric's own queue.
 */
package host.android;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@Implements(value = MessageQueue.class, isInAndroidSdk = false)
public class ShadowFdMessageQueue extends ShadowPausedMessageQueue {

    private static final long SELECT_MS = 50;

    @RealObject
    private MessageQueue queue;

    private final Map<FileDescriptor, Watcher> watchers = new IdentityHashMap<>();

    @Implementation
    protected void addOnFileDescriptorEventListener(FileDescriptor fd, int events,
                                                    MessageQueue.OnFileDescriptorEventListener listener) {
        if (fd == null || listener == null) {
            throw new IllegalArgumentException("fd and listener must not be null");
        }
        removeOnFileDescriptorEventListener(fd);
        if ((events & MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT) == 0) {
            return;
        }
        SelectableChannel channel = HostDescriptors.channelOf(fd);
        if (channel == null) {
            throw new IllegalArgumentException("no host channel behind " + fd);
        }
        if (channel.isBlocking()) {
            throw new IllegalStateException("the host can watch non-blocking descriptors only: " + channel);
        }
        Watcher watcher = new Watcher(fd, channel, listener, new Handler(looper()));
        synchronized (watchers) {
            watchers.put(fd, watcher);
        }
        watcher.start();
    }

    @Implementation
    protected void removeOnFileDescriptorEventListener(FileDescriptor fd) {
        Watcher watcher;
        synchronized (watchers) {
            watcher = watchers.remove(fd);
        }
        if (watcher != null) {
            watcher.stopped = true;
        }
    }

    private Looper looper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getQueue() == queue) {
                return looper;
            }
        }
        throw new IllegalStateException("no looper for " + queue);
    }

    private final class Watcher extends Thread {
        private final FileDescriptor fd;
        private final SelectableChannel channel;
        private final MessageQueue.OnFileDescriptorEventListener listener;
        private final Handler handler;
        volatile boolean stopped;

        Watcher(FileDescriptor fd, SelectableChannel channel, MessageQueue.OnFileDescriptorEventListener listener,
                Handler handler) {
            super("fd-watcher-" + HostDescriptors.intOf(fd));
            setDaemon(true);
            this.fd = fd;
            this.channel = channel;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            try (Selector selector = Selector.open()) {
                channel.register(selector, SelectionKey.OP_READ);
                while (!stopped && channel.isOpen() && HostDescriptors.intOf(fd) >= 0) {
                    if (selector.select(SELECT_MS) == 0) {
                        continue;
                    }
                    selector.selectedKeys().clear();
                    Semaphore done = new Semaphore(0);
                    boolean posted = handler.post(() -> {
                        try {
                            if (!stopped && listener.onFileDescriptorEvents(fd,
                                    MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT) == 0) {
                                synchronized (watchers) {
                                    if (watchers.get(fd) == this) {
                                        watchers.remove(fd);
                                    }
                                }
                                stopped = true;
                            }
                        } finally {
                            done.release();
                        }
                    });
                    if (!posted) {
                        return;
                    }
                    while (!stopped && !done.tryAcquire(SELECT_MS, TimeUnit.MILLISECONDS)) {
                        if (ReflectionHelpers.<Boolean>getField(queue, "mQuitting")) {
                            return;
                        }
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // the channel or the looper has gone; the listener goes with it
            }
        }
    }
}
