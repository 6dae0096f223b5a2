/*
 * Computes SHA-256 digests of strings, streams and files, and renders byte arrays as hex text.
 * hash applies this to the file at an application's publicSourceDir and returns "N/A" when that
 * file cannot be opened. The digest methods catch their own errors and return an empty array
 * instead of throwing, so callers see an empty result, or an empty hex string, on failure.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Sha256 {

    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Emits two lowercase hex digits per byte, high nibble first, with zero padding: 0x0A
            // gives "0a" and 0xAB gives "ab". The do-while runs exactly twice, with two_halfs at 0
            // and then 1.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) :
                        (char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String convertToHexDropFirst0(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < data.length; i++) {
            // Integer.toHexString drops a leading zero, so 0x0A gives "a" while 0xAB gives "ab",
            // and the output length depends on the data.
            buf.append(Integer.toHexString(0xFF & data[i]));
        }

        return buf.toString();
    }

    public static String hash(Context context, ApplicationInfo applicationInfo) {
        FileInputStream is = null;
        try {
            File f = new File(applicationInfo.publicSourceDir);
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            return "N/A";
        }
        // The file was opened above, so is is not null. sha256 closes the stream; closing it
        // again here is harmless.
        try {
            // A read failure inside sha256 is caught there and produces an empty array, so in that
            // case this returns an empty string, not "N/A".
            return sha256hex(is);
        } catch (Exception e) {
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }
        }
        return "N/A";
    }

    public static final byte[] sha256(InputStream stream) {
        try {
            MessageDigest x = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[8192];

            int n;

            try {
                // Loops until read returns -1. The stream is closed in the finally block, so
                // callers cannot reuse it after this call.
                while ((n = stream.read(b)) >= 0) {

                    x.update(b, 0, n);
                }
            } finally {
                stream.close();
            }
            return x.digest();
        } catch (Exception e) {

        }
        return new byte[]{};
    }

    public static final String sha256hex(InputStream stream) {

        return convertToHex(sha256(stream));
    }

    public static final byte[] sha256(String message) {

        try {
            MessageDigest x = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so text with non-ASCII characters can
            // hash differently under different charset settings.
            byte[] bytes = message.getBytes();
            x.update(bytes, 0, bytes.length);

            return x.digest();

        } catch (Exception e) {

        }
        return new byte[]{};
    }

    public static byte[] sha256(File inFile) {

        try {
            // Returns an empty array without logging for a missing path or a directory; any other
            // failure is logged at DEBUG and also ends with an empty array.
            if (!inFile.exists() || inFile.isDirectory()) {
                return new byte[]{};
            }
            MessageDigest x = MessageDigest.getInstance("SHA-256");
            InputStream stream = new FileInputStream(inFile);
            try {
                byte[] b = new byte[8192];
                int n;
                while ((n = stream.read(b)) >= 0) {
                    x.update(b, 0, n);
                }
                return x.digest();
            } finally {
                stream.close();
            }


        } catch (Exception e) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error using sha256 on file " + inFile);
        }
        return new byte[]{};
    }
}
