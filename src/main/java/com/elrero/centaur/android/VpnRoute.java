package com.elrero.centaur.android;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * To store and convert IP addresses/routes
 * 
 */
public class VpnRoute implements Serializable {
    public static final String SLASH = "/";

    protected static final int BITS = Byte.SIZE;
    protected static final byte[] MASKS = new byte[BITS + 1]; // MASKS[x] where
                                                              // x is prefix
                                                              // length, means
                                                              // the prefix is
                                                              // x '1's, for
                                                              // example:
                                                              // MASKS[1] is {1
                                                              // 0 0 0 0 0 0 0}
    static {
        for (int i = 0; i <= BITS; ++i) {
            // Shifting -1 left by (8 - i) leaves the top i bits set: i = 3 gives 0xE0, i = 8 gives
            // (byte) 0xFF, which is -1, and i = 0 gives 0.
            MASKS[i] = (byte) (0x00FF & (-1 << (BITS - i)));
        }
    }
    public static Collection<VpnRoute> defaultRoutes;
    public static Collection<VpnRoute> tetherRoutes;
    public static VpnRoute allNet;
    static {
        try {
            defaultRoutes = new ArrayList<VpnRoute>();
            tetherRoutes = new ArrayList<VpnRoute>();
            allNet = new VpnRoute("0.0.0.0/0");
            defaultRoutes.add(allNet);
            tetherRoutes.add(new VpnRoute("192.168.42.0/23"));
            tetherRoutes.add(new VpnRoute("192.168.44.0/22"));
            tetherRoutes.add(new VpnRoute("192.168.48.0/23"));
        } catch (IllegalArgumentException e) {
            tetherRoutes.clear();
        } catch (UnknownHostException e) {
            tetherRoutes.clear();
        }
    }

    public InetAddress destination;
    public int prefixLength;

    // 192.168.1.0/24
    public VpnRoute(String dstPrefix) throws IllegalArgumentException, UnknownHostException {
        if (dstPrefix.length() == 0) {
            throw new IllegalArgumentException("Empty Route");
        }

        String[] params = dstPrefix.split(SLASH);
        if (params.length != 2) {
            throw new IllegalArgumentException("Missing prefix: " + dstPrefix);
        }
        this.destination = InetAddress.getByName(params[0]);
        // A non-numeric prefix throws NumberFormatException, which is itself an
        // IllegalArgumentException; the value is not range-checked.
        this.prefixLength = Integer.parseInt(params[1]);
    }

    public VpnRoute(InetAddress dstAddr, int prefixLen) {
        this.destination = dstAddr;
        this.prefixLength = prefixLen;
    }

    public VpnRoute(String range, int prefixLength) throws UnknownHostException {
        this.destination = InetAddress.getByName(range.split(SLASH)[0]);
        this.prefixLength = prefixLength;
    }

    @Override
    public int hashCode() {
        return 31 * destination.hashCode() + prefixLength;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VpnRoute)) {
            return false;
        }
        VpnRoute other = (VpnRoute) obj;
        if (!destination.equals(other.destination)) {
            return false;
        }

        if (prefixLength != other.prefixLength) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return destination.getHostAddress() + SLASH + prefixLength;
    }

    public static InetAddress increase(InetAddress addr) {
        try {
            byte[] bb = addr.getAddress();
            int i = bb.length;
            while (i > 0 && ++bb[--i] == MASKS[0]) {
            }
            return InetAddress.getByAddress(bb);
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    public static InetAddress decrease(InetAddress addr) {
        try {
            byte[] bb = addr.getAddress();
            int i = bb.length;
            while (i > 0 && --bb[--i] == MASKS[BITS]) {
            }
            return InetAddress.getByAddress(bb);
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    public InetAddress baseAddress() {
        try {
            byte[] bb = destination.getAddress();
            int h = prefixLength / BITS;
            int t = prefixLength % BITS;
            for (int i = h; i < bb.length; ++i) {
                bb[i] &= (i > h ? MASKS[0] : MASKS[t]);
            }
            return InetAddress.getByAddress(bb);
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    public InetAddress endAddress() {
        try {
            byte[] bb = destination.getAddress();
            int h = prefixLength / BITS;
            int t = prefixLength % BITS;
            for (int i = h; i < bb.length; ++i) {
                bb[i] |= ~(i > h ? MASKS[0] : MASKS[t]);
            }
            return InetAddress.getByAddress(bb);
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    public VpnRoute nextSibling() {
        return new VpnRoute(increase(this.endAddress()), prefixLength);
    }

    public VpnRoute prevSibling() {
        return new VpnRoute(decrease(this.baseAddress()), prefixLength);
    }

    public VpnRoute lowerHalf() {
        return new VpnRoute(this.baseAddress(), prefixLength + 1);
    }

    public VpnRoute higherHalf() {
        return new VpnRoute(this.endAddress(), prefixLength + 1);
    }

    public boolean contains(InetAddress addr) {
        return contains(addr.getAddress());
    }

    public boolean contains(VpnRoute subset) {
        // Prefix blocks are aligned, so holding both the first and the last address of subset
        // means holding all of it.
        return contains(subset.baseAddress()) && contains(subset.endAddress());
    }

    public boolean contains(byte[] addr) {
        try {
            int h = prefixLength / BITS;
            int t = prefixLength % BITS;
            // Masks the passed array in place with this route's prefix and compares the result to
            // this route's base address.
            for (int i = h; i < addr.length; ++i) {
                addr[i] &= (i > h ? MASKS[0] : MASKS[t]);
            }
            return baseAddress().equals(InetAddress.getByAddress(addr));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Adds to allowed the parts of r that no denied route covers. Two prefix blocks are either
     * disjoint or nested, so each denied route either covers r (drop r), lies inside r (split r),
     * or is disjoint (ignore it).
     */
    public static void allowedRoutes(Collection<VpnRoute> allowed, VpnRoute r, Collection<VpnRoute> denied) {
        boolean hasIntersection = false;
        for (VpnRoute rd : denied) {
            if (r.equals(rd)) {
                return; // denied
            } else {
                if (rd.contains(r)) {
                    return; // denied
                } else {
                    if (r.contains(rd)) {
                        hasIntersection = true;
                        break;
                    }
                }
            }
        }

        if (hasIntersection) {
            // split into both halves and check each one
            VpnRoute l = r.lowerHalf();
            allowedRoutes(allowed, l, denied);
            allowedRoutes(allowed, l.nextSibling(), denied);
        } else {
            allowed.add(r); // allowed
        }
    }
}
