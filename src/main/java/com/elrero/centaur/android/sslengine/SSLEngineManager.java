package com.elrero.centaur.android.sslengine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Runs TLS through an SSLEngine over a non-blocking SocketChannel: writes take plain bytes and send
 * them encrypted, reads hand back the plain bytes that have arrived.
 * <p>
 * The first write (an empty buffer will do) runs the whole handshake before it returns and calls
 * the handshake callback when the handshake has finished. Reads and writes may run at the same
 * time on two threads; two reads or two writes may not.
 */
public class SSLEngineManager {

    /**
     * How long the handshake waits for the server before it gives up without finishing.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 30000L;

    /**
     * Pause between two tries of a channel that had nothing to read or no room to write.
     */
    private static final long POLL_INTERVAL_MS = 2L;

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    private final Runnable handshakeCallback;
    private final SocketChannel channel;

    private final ReentrantLock wrapLock = new ReentrantLock();
    private final Object unwrapLock = new Object();

    /** Encrypted bytes not yet written to the channel (in fill mode). Guarded by wrapLock. */
    private ByteBuffer netOut;
    /** Encrypted bytes read from the channel and not yet unwrapped (in fill mode). Guarded by unwrapLock. */
    private ByteBuffer netIn;
    /** Plain bytes unwrapped and not yet handed to a reader (in fill mode). Guarded by unwrapLock. */
    private ByteBuffer appIn;

    private volatile boolean handshakeDone;
    private boolean channelEof;
    private boolean inboundDone;

    public SSLEngineManager(SSLEngine engine, Runnable handshakeCallback, SocketChannel channel) {
        this.engine = engine;
        this.handshakeCallback = handshakeCallback;
        this.channel = channel;
        int packetSize = engine.getSession().getPacketBufferSize();
        this.netOut = ByteBuffer.allocate(packetSize);
        this.netIn = ByteBuffer.allocate(packetSize);
        this.appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    /**
     * Encrypts and sends all remaining bytes of src; runs the handshake first if it has not been
     * done.
     *
     * @return the number of plain bytes taken from src
     */
    public int write(ByteBuffer src) throws IOException {
        if (!handshakeDone) {
            doHandshake();
            if (!handshakeDone) {
                if (src.hasRemaining()) {
                    throw new SSLHandshakeException("TLS handshake did not complete");
                }
                return 0;
            }
        }
        int consumed = 0;
        wrapLock.lock();
        try {
            while (src.hasRemaining()) {
                SSLEngineResult result = wrapAndFlush(src);
                if (result.getStatus() == Status.CLOSED) {
                    throw new SSLException("TLS connection is closed");
                }
                consumed += result.bytesConsumed();
                if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    runDelegatedTasks();
                } else if (result.bytesConsumed() == 0) {
                    // the engine waits for the peer (a new handshake), the read side unwraps it
                    pause();
                }
            }
        } finally {
            wrapLock.unlock();
        }
        return consumed;
    }

    /**
     * Appends the plain bytes that have arrived to dst, at its position.
     *
     * @return the number of bytes added, 0 when none is ready, -1 at the end of the stream
     */
    public int read(ByteBuffer dst) throws IOException {
        synchronized (unwrapLock) {
            while (appIn.position() == 0) {
                if (inboundDone) {
                    return -1;
                }
                SSLEngineResult result = unwrapAvailable();
                switch (result.getStatus()) {
                    case CLOSED:
                        inboundDone = true;
                        break;
                    case BUFFER_UNDERFLOW:
                        if (!channelEof) {
                            return 0;
                        }
                        inboundDone = true;
                        closeInbound();
                        break;
                    default:
                        handlePostHandshake(result.getHandshakeStatus());
                        if (result.bytesConsumed() == 0 && result.bytesProduced() == 0) {
                            return 0;
                        }
                        break;
                }
            }
            appIn.flip();
            int count = Math.min(appIn.remaining(), dst.remaining());
            ByteBuffer part = appIn.duplicate();
            part.limit(part.position() + count);
            dst.put(part);
            appIn.position(appIn.position() + count);
            appIn.compact();
            return count;
        }
    }

    /**
     * Sends the TLS close message when the channel takes it; the channel itself stays open. A
     * write that is still waiting for the channel keeps the close message from being sent.
     */
    public void close() {
        engine.closeOutbound();
        if (wrapLock.tryLock()) {
            try {
                while (!engine.isOutboundDone()) {
                    SSLEngineResult result = engine.wrap(EMPTY, netOut);
                    if (result.getStatus() == Status.BUFFER_OVERFLOW || result.bytesProduced() == 0) {
                        break;
                    }
                }
                netOut.flip();
                channel.write(netOut);
            } catch (IOException e) {
                // the peer may be gone already; nothing is left to do
            } finally {
                netOut.clear();
                wrapLock.unlock();
            }
        }
    }

    private void doHandshake() throws IOException {
        long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
        engine.beginHandshake();
        HandshakeStatus status = engine.getHandshakeStatus();
        while (true) {
            switch (status) {
                case FINISHED:
                case NOT_HANDSHAKING:
                    handshakeDone = true;
                    if (handshakeCallback != null) {
                        handshakeCallback.run();
                    }
                    return;
                case NEED_TASK:
                    runDelegatedTasks();
                    status = engine.getHandshakeStatus();
                    break;
                case NEED_WRAP: {
                    SSLEngineResult result;
                    wrapLock.lock();
                    try {
                        result = wrapAndFlush(EMPTY);
                    } finally {
                        wrapLock.unlock();
                    }
                    if (result.getStatus() == Status.CLOSED) {
                        throw new SSLHandshakeException("TLS connection closed during the handshake");
                    }
                    status = result.getHandshakeStatus();
                    break;
                }
                default: { // NEED_UNWRAP, NEED_UNWRAP_AGAIN
                    SSLEngineResult result;
                    synchronized (unwrapLock) {
                        result = unwrapAvailable();
                    }
                    if (result.getStatus() == Status.CLOSED) {
                        throw new SSLHandshakeException("TLS connection closed during the handshake");
                    }
                    if (result.getStatus() == Status.BUFFER_UNDERFLOW
                            || (result.bytesConsumed() == 0 && result.getHandshakeStatus() == status)) {
                        if (channelEof) {
                            throw new EOFException("Connection closed during the TLS handshake");
                        }
                        if (System.currentTimeMillis() > deadline) {
                            return;
                        }
                        pause();
                        status = engine.getHandshakeStatus();
                    } else {
                        status = result.getHandshakeStatus();
                    }
                    break;
                }
            }
        }
    }

    /**
     * After the handshake the peer may still ask for an answer (a key update, a new handshake).
     */
    private void handlePostHandshake(HandshakeStatus status) throws IOException {
        if (status == HandshakeStatus.NEED_TASK) {
            runDelegatedTasks();
        } else if (status == HandshakeStatus.NEED_WRAP) {
            wrapLock.lock();
            try {
                wrapAndFlush(EMPTY);
            } finally {
                wrapLock.unlock();
            }
        }
    }

    /**
     * Wraps one record from src and writes it to the channel. Caller holds wrapLock.
     */
    private SSLEngineResult wrapAndFlush(ByteBuffer src) throws IOException {
        while (true) {
            SSLEngineResult result = engine.wrap(src, netOut);
            flush();
            if (result.getStatus() != Status.BUFFER_OVERFLOW) {
                return result;
            }
            netOut = ByteBuffer.allocate(Math.max(engine.getSession().getPacketBufferSize(), netOut.capacity() * 2));
        }
    }

    /**
     * Writes all of netOut to the non-blocking channel, waiting while it has no room.
     */
    private void flush() throws IOException {
        netOut.flip();
        try {
            while (netOut.hasRemaining()) {
                if (channel.write(netOut) == 0) {
                    pause();
                }
            }
        } finally {
            netOut.compact();
        }
    }

    /**
     * Reads what the channel has now and unwraps one record of it. Caller holds unwrapLock.
     * BUFFER_UNDERFLOW means more bytes must arrive first (see channelEof).
     */
    private SSLEngineResult unwrapAvailable() throws IOException {
        if (!channelEof) {
            if (!netIn.hasRemaining()) {
                netIn = enlarge(netIn, engine.getSession().getPacketBufferSize());
            }
            if (channel.read(netIn) < 0) {
                channelEof = true;
            }
        }
        netIn.flip();
        try {
            while (true) {
                SSLEngineResult result = engine.unwrap(netIn, appIn);
                if (result.getStatus() != Status.BUFFER_OVERFLOW) {
                    return result;
                }
                appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
            }
        } finally {
            netIn.compact();
        }
    }

    private void closeInbound() {
        try {
            engine.closeInbound();
        } catch (SSLException e) {
            // the peer closed without a TLS close message; the stream ends all the same
        }
    }

    private void runDelegatedTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /**
     * A copy of buffer (in fill mode) with room for extra more bytes.
     */
    private static ByteBuffer enlarge(ByteBuffer buffer, int extra) {
        ByteBuffer larger = ByteBuffer.allocate(buffer.position() + extra);
        buffer.flip();
        larger.put(buffer);
        return larger;
    }

    private static void pause() throws InterruptedIOException {
        try {
            Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the TLS channel");
        }
    }
}
