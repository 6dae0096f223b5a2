package com.elrero.centaur.android;

import org.apache.commons.lang3.StringUtils;

/**
 *  This factory is used to create SocketTunnelInterface factories for use by the TunSocketHandler
 */
public final class TunnelSocketFactory {
    private TunnelSocketFactory() {}

    /**
     * Channel types are matched as exact, case-sensitive strings.
     */
    public static final String TCP_CHANNEL = "tcp";
    public static final String SSL_CHANNEL = "ssl";
    public static final String TUNNEL_CHANNEL = "tun";
    public static final String BUFFER_CHANNEL = "buf";
    public static final String UDP_CHANNEL = "udp";

    public static final String NIO_SSL_CHANNEL = "nio-ssl";
    public static final String MTD_CHANNEL = "mtd";

    /**
     * Passes a null tag. Some implementations, such as TunSocketImpl, substitute their own label
     * for it.
     */
    static SocketTunnelInterface getChannel(String channelType) {
        return getChannel( channelType, null );
    }


    /**
     * Creates and returns a new instance of a SocketTunnelInterface based on the channel type and tag
     * @param channelType  The String id of the channel type desired (SSL_CHANNEL, TCP_CHANNEL, etc.)
     * @param tag Any associated tag, for debugging.
     * @return  New SocketTunnelInterface instance
     */
    static SocketTunnelInterface getChannel( String channelType, Object tag ) {
        // StringUtils.equals is null-safe, so a null channelType matches no branch and falls
        // through to null.
        if( StringUtils.equals( channelType, TCP_CHANNEL ) ) {
            return new TcpTunnelSocketImpl(tag);
        } else if( StringUtils.equals( channelType, SSL_CHANNEL )) {
            return new SslTunnelSocketImpl(tag);
        } else if( StringUtils.equals( channelType, TUNNEL_CHANNEL )) {
            return new TunSocketImpl(tag);
        } else if( StringUtils.equals( channelType, BUFFER_CHANNEL )) {
            return new PipeSocketImpl(tag);
        } else if( StringUtils.equals( channelType, UDP_CHANNEL )) {
            return new UdpSplitSocketImpl(tag);
        } else if (StringUtils.equals(channelType, NIO_SSL_CHANNEL)) {
            return new NIOSslTunnelSocketImpl(tag);
        } else if( StringUtils.equals( channelType, MTD_CHANNEL )) {
            return new MtdTunnelSocketImpl(tag);
        }
        // An unknown type yields null rather than an exception, so callers must check the result.
        return null;
    }
}
