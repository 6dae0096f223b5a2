package com.elrero.centaur.android;

import android.net.VpnService;

import com.elrero.common.MiLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tunnel socket backed by a java.nio Pipe. connect makes the pipe's source the input channel and
 * its sink the output channel.
 */
public class PipeSocketImpl extends TcpTunnelSocketImpl implements SocketTunnelInterface {
    protected String tag = "";
    protected Pipe pipe;
    /**
     * Tracks only the last operation, not the byte count. Any write marks it non-empty, and any
     * read or close marks it empty, even when bytes remain.
     */
    protected AtomicBoolean empty;

    public PipeSocketImpl (Object obj) {
        super(obj != null ? obj : "PipeSocketImpl", false);
        // If Pipe.open fails, the exception is reported, and pipe and empty stay null.
        try {
            pipe = Pipe.open();
            empty = new AtomicBoolean(true);
        } catch (IOException e) {
            MiLog.reportException(tag, e);
        }
    }

    @Override
    public void connect(VpnService vps, VpnConfiguration vpnCfg) throws IOException {
        // Needed to be consistent with other SocketImpl
        cin = pipe.source();
        cout = pipe.sink();
    }

    @Override
    public void configureBlocking(boolean block) throws IOException {
        // Needed to be consistent with other SocketImpl
        pipe.source().configureBlocking(block);
    }

    @Override
    public boolean isBlocking() {
        // Needed to be consistent with other SocketImpl
        return pipe.source().isBlocking();
    }

    /**
     * A pipe has no network socket to exclude from the VPN, so this always reports false.
     */
    @Override
    public boolean protect(VpnService vps) {
        // Pipe doesn't need to be protected
        return false;
    }

    @Override
    public void close() {
        super.close();
        empty.set(true);
        // The pipe is dropped here, so the object cannot be connected or reconfigured after close.
        pipe = null;
    }

    /**
     * Writes a sequence of bytes to this channel from the given buffer.
     */
    @Override
    public int write(ByteBuffer src, int port, int len) throws IOException {
        int rc = super.write(src, port, len);
        empty.set(false);
        return rc;
    }

    /**
     * Writes a sequence of bytes to this channel from the given buffer.
     */
    @Override
    public int write(ByteBuffer src) throws IOException {
        int rc = super.write(src);
        empty.set(false);
        return rc;
    }

    /**
     * Reads a sequence of bytes from this channel into the given buffer.
     */
    @Override
    public int read (ByteBuffer dst) throws IOException {
        int rc = super.read (dst);
        empty.set(true);
        return rc;
    }

    public boolean hasPackets() {
        return ! empty.get();
    }

    @Override
    public String getConnInfo() {
        return "PIPE";
    }

    @Override
    public FileDescriptor getFD() {
        return null;
    }
}
