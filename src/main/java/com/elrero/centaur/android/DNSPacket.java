/*
 * Holds the details of one DNS packet as a mutable, reusable record: update overwrites every field
 * at once and the getters read them back. A packet whose id is 0 counts as empty.
 */
package com.elrero.centaur.android;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Fields start at their defaults, so a new instance reports itself empty until update sets a
 * nonzero id.
 */
public class DNSPacket {
    private short id;
    private int totalIPLen;
    private String question;
    /**
     * Ports are stored as Java shorts, so port numbers above 32767 read back as negative values.
     */
    private short portSrc;
    private short portDst;

    private InetAddress ipNewDst;

    /**
     * The buffer and byte arrays are stored and returned by reference, so changes made through
     * them show up in this object.
     */
    private ByteBuffer buffer;
    private int offsetDNSPacket;
    private int lengthDNSPacket;
    private byte[] ipSrc;
    private byte[] ipOriginalDst;

    /**
     * Replaces all fields of this packet.
     */
    public void update(short id, int totalIPLen, String question, short portSrc, short portDst,
                       byte[] ipSrc, byte[] ipOriginalDst, InetAddress ipNewDst, ByteBuffer buffer,
                       int offsetDNSPacket, int lengthDNSPacket) {

        // No field is checked: the offset and length are kept as given, whatever the buffer's
        // size.
        this.id = id;
        this.totalIPLen = totalIPLen;
        this.question = question;
        this.portSrc = portSrc;
        this.portDst = portDst;
        this.ipNewDst = ipNewDst;
        this.buffer = buffer;
        this.offsetDNSPacket = offsetDNSPacket;
        this.lengthDNSPacket = lengthDNSPacket;
        this.ipSrc = ipSrc;
        this.ipOriginalDst = ipOriginalDst;

    }

    /**
     * An id of 0 always reads as empty, even when update set the other fields.
     */
    public boolean isEmpty() {
        if (id == 0)
            return true;
        return false;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public short getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public int getTotalIPLen() {
        return totalIPLen;
    }

    public byte[] getIpSrc() {
        return ipSrc;
    }

    public byte[] getIpOriginalDst() {
        return ipOriginalDst;
    }

    public short getPortDst() {
        return portDst;
    }

    public short getPortSrc() {
        return portSrc;
    }

    public InetAddress getIpNewDst() {
        return ipNewDst;
    }

    public int getOffsetDNSPacket() {
        return offsetDNSPacket;
    }

    public int getLengthDNSPacket() {
        return lengthDNSPacket;
    }
}
