/*
 * Verifies and decrypts payloads read from a stream. EncryptedPayload reads three length-prefixed
 * byte fields (IV, MAC, ciphertext) through readNBytes. parseKeys turns Base64 "aesKey:hmacKey"
 * text into an AesHmacKeys pair. decrypt checks an HMAC-SHA256 over the IV followed by the
 * ciphertext and runs AES-CBC only when that MAC matches.
 */
package com.prinevia.zdd;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Crypto {
  /**
   * Reads up to numToRead bytes and stops early at end of stream, so the result can be shorter
   * than asked. Bytes are gathered in chunks of at most 8192; for example, 20000 bytes from a long
   * stream fill chunks of 8192, 8192 and 3616, which are joined at the end.
   */
  private static byte[] readNBytes(InputStream is, int numToRead) throws IOException {
    if (numToRead < 0)
      throw new IllegalArgumentException("len < 0");

    List<byte[]> bufs = null;
    byte[] result = null;
    int total = 0;
    int remaining = numToRead;
    int n;
    do {
      int bufSize = Math.min(remaining, 8192);
      byte[] metaDataBuffer = new byte[bufSize];
      // The inner loop ends when the chunk is full, because read is then asked for zero bytes and
      // returns 0. It also ends at end of stream, where read returns -1 and that stops the outer
      // loop too.
      int nread = 0;
      // read to EOF which may read more or less than buffer size
      while ((n = is.read(metaDataBuffer, nread,
          Math.min(metaDataBuffer.length - nread, remaining))) >
          0) {
        nread += n;
        remaining -= n;
      }

      if (nread > 0) {
        // Keeps the total just under Integer.MAX_VALUE so the joined array can be allocated; a
        // larger total throws OutOfMemoryError instead of overflowing.
        if (2147483639 - total < nread) {
          throw new OutOfMemoryError("Required array size too large");
        }
        total += nread;
        // The list is created only when a second chunk arrives, so a one-chunk read skips the
        // final copy.
        if (result == null) {
          result = metaDataBuffer;
        } else {
          if (bufs == null) {
            bufs = new ArrayList<>();
            bufs.add(result);
          }
          bufs.add(metaDataBuffer);
        }
      }
      // if the last call to read returned -1 or the number of bytes
      // requested have been read then break
    } while (n >= 0 && remaining > 0);

    // Reading nothing, including a numToRead of 0, gives an empty array. A single chunk is trimmed
    // only if the stream ended before it was full.
    if (bufs == null) {
      if (result == null) {
        return new byte[0];
      }
      return result.length == total ?
          result : Arrays.copyOf(result, total);
    }

    result = new byte[total];
    int offset = 0;
    remaining = total;
    for (byte[] b : bufs) {
      int count = Math.min(b.length, remaining);
      System.arraycopy(b, 0, result, offset, count);
      offset += count;
      remaining -= count;
    }

    return result;
  }

  /**
   * Needs exactly one colon. The first part must decode to 16 bytes and the second to 32 bytes, or
   * InvalidKeyException is thrown. Any other number of parts throws IllegalArgumentException.
   */
  public static AesHmacKeys parseKeys(String keys) throws InvalidKeyException {
    final String[] entries = keys.split(":");

    if (entries.length != 2) {
      throw new IllegalArgumentException("Cannot parse aesKey:hmacKey");
    }

    final byte[] rawAesKey = Base64.decode(entries[0], Base64.DEFAULT);
    if (rawAesKey.length != 16) {
      throw new InvalidKeyException("Base64 decoded key is not 128 bytes");
    }

    final byte[] rawHmacKey = Base64.decode(entries[1], Base64.DEFAULT);
    if (rawHmacKey.length != 32) {
      throw new InvalidKeyException("Base64 decoded key is not 256 bytes");
    }

    return new AesHmacKeys(new SecretKeySpec(rawAesKey, 0, rawAesKey.length, "AES"),
        new SecretKeySpec(rawHmacKey, "HmacSHA256"));
  }

  /**
   * The MAC is checked before decryption, and a mismatch throws, so altered bytes never reach the
   * cipher. The payload's own IV seeds CBC, and bad padding after decryption throws from doFinal.
   */
  public static byte[] decrypt(EncryptedPayload meta,
                               Crypto.AesHmacKeys hmacKeys)
      throws GeneralSecurityException {
    final byte[] blob = EncryptedPayload.concat(meta.getIv(), meta.getCiphertext());
    final byte[] mac = hmacSha256(blob, hmacKeys.getHmacKey());
    if (!constantTimeEquals(mac, meta.getMac())) {
      throw new GeneralSecurityException("MAC stored in civ does not match computed MAC.");
    }

    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, hmacKeys.getAesKey(),
        new IvParameterSpec(meta.getIv()));
    return cipher.doFinal(meta.getCiphertext());
  }

  public static byte[] hmacSha256(byte[] data, SecretKey hmacKey)
      throws InvalidKeyException, NoSuchAlgorithmException {
    final Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(hmacKey);
    return mac.doFinal(data);
  }

  /**
   * Unequal lengths return at once. For equal lengths every byte is visited, so the time taken
   * does not depend on where the first difference lies.
   */
  public static boolean constantTimeEquals(byte[] b1, byte[] b2) {
    if (b1.length != b2.length) {
      return false;
    }
    int result = 0;
    for (int i = 0; i < b1.length; i++) {
      // Accumulate differing bits; stays zero only if exactly the same.
      result |= b1[i] ^ b2[i];
    }
    return result == 0;
  }

  public static class EncryptedPayload {
    private final byte[] iv;
    private final byte[] mac;
    private final byte[] ciphertext;

    /**
     * Consumes and closes the given stream. Each field is a four-byte big-endian length from
     * readInt followed by that many bytes. A stream ending inside a length throws EOFException,
     * and a negative length throws IllegalArgumentException.
     */
    public EncryptedPayload(InputStream inputStream) throws IOException {
      try (DataInputStream in = new DataInputStream(inputStream)) {
        int ivSize = in.readInt();
        iv = readNBytes(in, ivSize);
        int macSize = in.readInt();
        mac = readNBytes(in, macSize);
        int ctSize = in.readInt();
        ciphertext = readNBytes(in, ctSize);
        if (ctSize != ciphertext.length)
          throw new RuntimeException("readNBytes failed expected:" + ctSize + " actual:" + ciphertext.length);
      }
    }

    public byte[] getCiphertext() {
      return ciphertext;
    }

    public byte[] getIv() {
      return iv;
    }

    public byte[] getMac() {
      return mac;
    }

    /**
     * Compares array contents, not references, so payloads parsed from identical bytes are equal;
     * hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      // Safe cast: classes are the same.
      EncryptedPayload other = (EncryptedPayload) obj;
      if (!Arrays.equals(ciphertext, other.ciphertext))
        return false;
      if (!Arrays.equals(iv, other.iv))
        return false;
      if (!Arrays.equals(mac, other.mac))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(ciphertext);
      result = prime * result + Arrays.hashCode(iv);
      result = prime * result + Arrays.hashCode(mac);
      return result;
    }

    /**
     * Gives IV, MAC and ciphertext in that order, which differs from their order in the stream.
     */
    @Override
    public String toString() {
      String encodedIv = Base64.encodeToString(iv, Base64.DEFAULT);
      String encodedPayload = Base64.encodeToString(ciphertext, Base64.DEFAULT);
      String encodedHmac = Base64.encodeToString(mac, Base64.DEFAULT);
      return encodedIv + ":" + encodedHmac + ":" + encodedPayload;
    }

    public static byte[] concat(byte[] a, byte[] b) {
      byte[] result = new byte[a.length + b.length];
      System.arraycopy(a, 0, result, 0, a.length);
      System.arraycopy(b, 0, result, a.length, b.length);
      return result;
    }
  }

  /**
   * toString gives the same aesKey:hmacKey Base64 layout that parseKeys reads.
   */
  public static class AesHmacKeys {
    private SecretKey aesKey;
    private SecretKey hmacKey;

    /**
     * Constructor that sets both keys.
     *
     * @param aesKey  - the AES key.
     * @param hmacKey - the HMAC key.
     */
    public AesHmacKeys(SecretKey aesKey, SecretKey hmacKey) {
      setAesKey(aesKey);
      setHmacKey(hmacKey);
    }

    public SecretKey getAesKey() {
      return aesKey;
    }

    public SecretKey getHmacKey() {
      return hmacKey;
    }

    /**
     * Returns true if this object equals the one specified.
     */
    @Override
    public boolean equals(Object obj) {
          if (this == obj)
            return true;
          if (obj == null)
            return false;
          if (getClass() != obj.getClass())
            return false;
          // Safe cast: the classes are the same.
          AesHmacKeys other = (AesHmacKeys) obj;
      if (!hmacKey.equals(other.hmacKey))
        return false;
      if (!aesKey.equals(other.aesKey))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
          final int prime = 31;
          int result = 1;
      result = prime * result + aesKey.hashCode();
      result = prime * result + hmacKey.hashCode();
      return result;
    }

    /**
     * @return the concatenation of both keys.
     */
    public String toString() {
      return Base64.encodeToString(getAesKey().getEncoded(), Base64.DEFAULT) +
          ":" +
          Base64.encodeToString(getHmacKey().getEncoded(), Base64.DEFAULT);
    }

    /**
     * @param aesKey The aes key.
     */
    public void setAesKey(SecretKey aesKey) {
      this.aesKey = aesKey;
    }

    /**
     * @param hmacKey The hmac key.
     */
    public void setHmacKey(SecretKey hmacKey) {
      this.hmacKey = hmacKey;
    }
  }
}
