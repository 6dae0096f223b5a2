package com.elrero.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.elrero.centaur.android.R;
import com.elrero.common.MiLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class UtilHelper {
    private static final int BUF_SIZE = 1024 * 8;
    public static final int IP_ADDR_LEN = 4;
    public static final int SEARCH_NOT_FOUND = -1;
    /**
     * IPv4/IPv6 place within first header field/byte. Place of first byte is significant.
     */
    public static final int P_VER_MASK = 0xF000;
    /**
     * The IP version is held in the top nibble of the first 16-bit word, so 6 << 12 = 0x6000 marks
     * IPv6.
     */
    public static final int P_VER_IPV_6 = 6 << 12;
    /*
     * IPV4-only constants follow.
     */
    public static final int IP_HDR_LEN = 20;
    public static final int IP_PROTO_ICMP = 1;
    public static final int IP_PROTO_TCP = 6;
    public static final int IP_PROTO_UDP = 17;
    /**
     * IHL place within first field/byte. Place of first byte is significant.
     */
    public static final int P_IHL_MASK = 0xF00;
    /**
     * how many bytes in IHL.
     */
    public static final int BYTES_IHL = 4;
    /**
     * how many bytes in an IPv4 header.
     */
    public static final int HDR_LEN = 20;
    /**
     * MAC header length, zero here.
     */
    public static final int MAC_HDR_LEN = 0;
    /**
     * how many bytes in a UDP header.
     */
    public static final int UDP_HDR_LEN = 8;
    public static final int DNS_PORT = 53;
    public static final int SHIFT_UDP_OFFSET = 8;
    public static final int OFFSET_DNS_HEADER = 8;
    /**
     * 0xFFFF, used to read 16-bit fields as unsigned values.
     */
    public static final int P_UNSIGNED = (1 << 16) - 1;
    /**
     * mask of the lower twelve bits.
     */
    public static final int P_TCP_FLAGS = ((1 << 12) - 1);

    private UtilHelper() {
    }

    /**
     * Copies the asset into the app's files directory and makes it readable by all. System.load
     * needs the absolute path of that copy.
     */
    public static void loadLib(Context context, String strLibraryName) {
        File libFile = copyFileFromAssets(context, strLibraryName);
        if (libFile != null) {
            libFile.setReadable(true, false);
            System.load(libFile.getAbsolutePath());
        } else {
            MiLog.e("Util", "Could not find asset : " + strLibraryName);
        }
    }

    /**
     * Line terminators are dropped and lines are joined with no separator, so "a\nb" becomes "ab".
     */
    public static String loadTextFileFromAssets(Context context, String assetName) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
            // read line by line until end of file
            StringBuilder contents = new StringBuilder();
            String mLine = reader.readLine();
            while (mLine != null) {
                contents.append(mLine);
                mLine = reader.readLine();
            }
            return contents.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private static File copyFileFromAssets(Context context, String strLibraryName) {
        InputStream inputStream;
        FileOutputStream fos = null;
        File outFile = null;
        try {
            context.getAssets();
            inputStream = context.getAssets().open(strLibraryName);
            outFile = new File(context.getFilesDir(), strLibraryName);

            // If file already exists, look at size
            if (outFile.exists() && outFile.length() == inputStream.available()) {
                inputStream.close();
                return outFile;
            }
            fos = new FileOutputStream(outFile);
            byte[] buf = new byte[BUF_SIZE];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }

        return outFile;
    }

    /**
     * Modifies destination or source IP address in incoming IP/UDP packet, updates
     * chesksum, and rewinds position to allow subsequent parsing.
     *
     * @param packetBuf         Packet from a given position to modify.
     * @param srcDestIpOverride
     * @param isDestination
     */
    public static void modifyIPv4UDPPacket(final ByteBuffer packetBuf, InetAddress srcDestIpOverride,
                                           boolean isDestination) {
        // The start of the IPv4 header; checksumming begins here, and the IPv6 path restores the
        // position to it.
        final int dpi = packetBuf.position(); // remind position for the last rewind call

        // probe by first two bytes of header (also position packet buffer)
        final int pVer = P_VER_MASK & packetBuf.getShort();
        if (pVer == P_VER_IPV_6) {
            // return buffer indicator to initial position
            packetBuf.position(dpi);
            return;
        }

        // Skips header bytes 2 to 8 to reach the protocol byte at offset 9.
        packetBuf.getShort(); // length
        packetBuf.getShort(); // identification
        packetBuf.getShort(); // flags + fragment offset
        packetBuf.get(); // ttl

        int protocol;
        /*
         * read 1-byte protocol
         */
        protocol = packetBuf.get() & 0xFF;

        // remember position of the header checksum
        int pIP4Offset = packetBuf.position();

        // Zeroes the checksum at offsets 10 to 11 before recomputing it, so the old value does not
        // enter the sum. The write also advances the position to the source address at offset 12.
        packetBuf.order(ByteOrder.BIG_ENDIAN).putShort((short) 0);

        // byte 12th, 13th, 14th, 15th
        if (isDestination) {
            // The source address is at bytes 12 to 15 and the destination at 16 to 19. Skipping
            // four bytes here makes the put below overwrite the destination.
            packetBuf.get(new byte[UtilHelper.IP_ADDR_LEN], 0, UtilHelper.IP_ADDR_LEN);
        }
        // The address must be 4 bytes long (IPv4), or the header layout that follows shifts.
        packetBuf.put(srcDestIpOverride.getAddress());

        if (!isDestination) {
            // skip the following four address bytes
            packetBuf.get(new byte[UtilHelper.IP_ADDR_LEN], 0, UtilHelper.IP_ADDR_LEN);
        }

        // Assumes a 20-byte header with no options, and requires a buffer backed by an accessible
        // array.
        short cs = UtilHelper.calculateSimpleChecksum(packetBuf.array(), dpi, IP_HDR_LEN);
        // The absolute put leaves the position at the start of the UDP header.
        packetBuf.order(ByteOrder.BIG_ENDIAN).putShort(pIP4Offset, cs);

        /*
         * extract UDP headers. these fields will follow IPv4 one immediately.
         */
        int offUdp = packetBuf.position();
        //skip source port
        int sp = P_UNSIGNED & packetBuf.order(ByteOrder.BIG_ENDIAN).getShort();
        //skip destination port
        int dp = P_UNSIGNED & packetBuf.order(ByteOrder.BIG_ENDIAN).getShort();
        //skip UDP length field
        int length = P_UNSIGNED & packetBuf.order(ByteOrder.BIG_ENDIAN).getShort();
        // The UDP checksum sits at offset 6 of the UDP header. In IPv4 a zero UDP checksum means
        // none was computed, so the rewritten addresses cannot cause it to fail.
        pIP4Offset = packetBuf.position();
        packetBuf.order(ByteOrder.BIG_ENDIAN).putShort((short) 0);

        // return buffer indicator to the start
        packetBuf.position(dpi);
    }

    /**
     * Get the battery level as a percentage value between 0 and 100, inclusive.
     * Values less than 0 indicate an error in reporting.
     * @param context
     * @return The battery percentage value, an int in the range [0,100], or
     * 		-1 if the battery percentage value cannot be determined.
     */
    public static int getBatteryLevelPercent(Context context) {
        // A failed query, for example a null sticky intent, is caught and leaves -1.
        int iResult = -1;
        try {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level != 0 && scale != 0) {
                // A level of 45 on a scale of 100 gives 45; a level of 3 on a scale of 4 gives 75.
                iResult = Math.round(((float) level / (float) scale) * 100.0f);
            }
        } catch (Exception e) {
            // Snap down to default value of battery level, -1.
        }

        return iResult;
    }

    /**
     * Calculate the ones' complement checksum over the whole buffer.
     *
     * @param buffer - buf
     * @return short
     */
    public static short calculateSimpleChecksum(byte[] buffer) {
        // A negative length means the checksum runs from the offset to the end of the array.
        return calculateSimpleChecksum(buffer, 0, -1);
    }

    public static short calculateSimpleChecksum(byte[] buffer, int fromOffset, int length) {
        if (length < 0) {
            length = buffer.length - fromOffset;
        }

        long sum = 0;
        while (length > 1) {
            // Reads big-endian 16-bit words. A carry out of bit 15 is folded back in: 0xFFFF +
            // 0x0001 = 0x10000 becomes 0x0001.
            int otherByte = (buffer[fromOffset] << 8 & 0xff00) | (buffer[fromOffset + 1] & 0xff);
            sum += otherByte;

            // take carry, if any
            if ((sum & 0xFFFF0000) > 0) {
                sum = sum & 0xFFFF;
                sum += 1;
            }

            fromOffset += 2;
            length -= 2;
        }

        // left last byte
        if (length > 0) {
            // An odd trailing byte is padded as the high byte of a word, with zero as the low
            // byte.
            int last = 0xff00 & ((buffer[fromOffset] << 8) & 0xff00);
            sum += last;
            if ((sum & 0xFFFF0000) > 0) {
                sum = sum & 0xFFFF;
                sum += 1;
            }
        }

        // Returns the ones' complement of the folded sum: a sum of 0x1234 gives 0xEDCB.
        return (short) (~(sum & 0xFFFF) & 0xFFFF);
    }

    public static void alertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setIcon(R.mipmap.ic_launcher).setMessage(
                message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // empty for IDEs sake
            }
        }).show();
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is unequal.
     */
    public static boolean areEqual(Object obj1, Object obj2) {

        if (obj1 == null){
            return obj2 == null;
        } 
        return obj1.equals(obj2);
    }
	
	/**
	 * Two null lists are equal and one null list is unequal. Otherwise the lists are compared
	 * element by element in order, and any exception during the comparison yields false.
	 */
	public static boolean areEqual(@SuppressWarnings("rawtypes") ArrayList list1, @SuppressWarnings("rawtypes") ArrayList list2) {
		
		if ((list1 == null) || (list2 == null)) {
			return list1 == list2;
		}
		
		try {
            if (list1.size() != list2.size()) {
                return false;
            }

            for (int index = 0; index < list1.size(); index++) {
                if (!areEqual(list1.get(index), list2.get(index))) {
                        return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
		
		return true;
	}
}
