/*
 * Opens HTTP GET connections and turns a response body into plain bytes according to an encoding
 * string. decodeBody chooses a path by the string's two-character prefix: a raw read, a Crypto
 * payload decryption, or an XOR with the rest of the string as key. Prefixes 2 and 4 add a native
 * bzip2 pass after that step. Both connection helpers install the SslDefaults socket factory on
 * HTTPS connections and send the bearer as the Authorization header when one is given.
 */
package com.prinevia.zdd;

import android.net.TrafficStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtil {

    /**
     * Reads until read returns 0 or -1; an empty stream gives an empty array.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        final byte[] buffer = new byte[4096];
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        while (true) {
            final int bytesRead = is.read(buffer);
            if (bytesRead <= 0)
                break;
            os.write(buffer, 0, bytesRead);
        }
        return os.toByteArray();
    }

    // encoding will look like this:
    // 0:                                                   (byte rules)
    // 1:aesKey:hmacKey                                     (crypted rules w/ secret key)
    // 2:aesKey:hmacKey                                     (bzip2 then crypted rules w/ secret key)
    // 3:x                                                  (byte rules xor encrypted)
    // 4:x                                                  (byte rules bzip2, xor encrypted)
    static byte[] decodeBody(InputStream is, String encoding) throws Exception {
        byte[] result = null;

        // A null, empty or literal "null" encoding is handled like prefix 0 and returns the body
        // unchanged.
        if (encoding == null || encoding.isEmpty() || encoding.equalsIgnoreCase("null") || encoding.startsWith("0:")) {
            // encoding is simple bytes
            result = readStream(is);
        } else if (encoding.startsWith("1:") || encoding.startsWith("2:")) {
            // decrypt
            final Crypto.EncryptedPayload payload = new Crypto.EncryptedPayload(is);
            long t1 = System.currentTimeMillis();
            // Dropping the two-character prefix leaves the aesKey:hmacKey text that parseKeys
            // splits.
            result = Crypto.decrypt(payload, Crypto.parseKeys(encoding.substring(2)));
            int len = payload.getCiphertext().length;
            long t2 = System.currentTimeMillis();

            // Decompression follows decryption, so under prefix 2 the decrypted plaintext must be
            // bzip2 data.
            if (encoding.startsWith("2:")) {
                // one bzip2 pass
                result = ZDD.bzip2Decompress(result);
                t1 = t2;
                t2 = System.currentTimeMillis();
                len = result.length;
            }
        } else if (encoding.startsWith("3:") || encoding.startsWith("4:")) {
            // unxor
            result = readStream(is);
            long t1 = System.currentTimeMillis();
            // The text after the prefix is the key, and it is applied in place to the whole body
            // before any decompression.
            XorCodec.xorInPlace(result, encoding.substring(2));
            int len = result.length;
            long t2 = System.currentTimeMillis();

            if (encoding.startsWith("4:")) {
                result = ZDD.bzip2Decompress(result);
                t1 = t2;
                t2 = System.currentTimeMillis();
                len = result.length;
            }
        } else {
            // Any other prefix fails instead of returning raw bytes.
            throw new Exception("Cannot handle decrypting encryption: "+encoding);
        }
        return result;
    }

    /**
     * Only builds and configures the connection; nothing is sent until a caller reads the
     * response. The read timeout is 30 seconds and the connect timeout 10 seconds. The bearer goes
     * out as given, so it must already carry any scheme prefix.
     */
    public static HttpURLConnection openConnection(String url, String bearer) throws IOException
    {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c instanceof HttpsURLConnection){
            final SSLSocketFactory sslSocketFactory = SslDefaults.defaultContext.getSocketFactory();
            final HttpsURLConnection newHttpsConnection = (HttpsURLConnection) c;
            newHttpsConnection.setSSLSocketFactory(sslSocketFactory);
        }

        c.setRequestMethod("GET");

        if (bearer != null)
            c.setRequestProperty("Authorization", bearer);

        c.setReadTimeout(30 * 1000);
        c.setConnectTimeout(10 * 1000);
        // Tags this thread's socket traffic for TrafficStats accounting, and the tag stays set on
        // the calling thread after return.
        TrafficStats.setThreadStatsTag(0x2397);
        return c;
    }

    /**
     * Unlike openConnection, this sets no timeouts. If-Modified-Since lets the server answer 304.
     */
    public static HttpURLConnection openConditionalConnection(String url, String bearer, String lastModified) throws IOException {
        final HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();

        if (c instanceof HttpsURLConnection){
            final SSLSocketFactory sslSocketFactory = SslDefaults.defaultContext.getSocketFactory();
            final HttpsURLConnection newHttpsConnection = (HttpsURLConnection) c;
            newHttpsConnection.setSSLSocketFactory(sslSocketFactory);
        }

        c.setRequestMethod("GET");

        if (bearer != null)
            c.setRequestProperty("Authorization", bearer);

        // Without lastModified the request is unconditional.
        if (lastModified != null)
            c.setRequestProperty("If-Modified-Since", lastModified);

        TrafficStats.setThreadStatsTag(0x2397);
        return c;
    }
}
