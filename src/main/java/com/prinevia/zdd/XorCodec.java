/*
 * XORs bytes in place with a repeating key taken from a string's bytes, and decodes Base64 text
 * that way into a string.
 */
package com.prinevia.zdd;

import android.util.Base64;

public class XorCodec {
  private static final int[] crcTable = new int[256];
  static {
    for (int i = 0; i < 256; i++) {
      int crc = i;
      for (int j = 0; j < 8; j++) {
        final int t = crc & 0x01;
        crc = crc >>> 1;
        if (t == 1)
          crc = crc ^ 0xedb88320;
      }
      crcTable[i] = crc;
    }
  }

  static void xorInPlace(byte[] data, String keyString) {
    final byte[] key = keyString.getBytes();

    for (int i = 0; i < data.length; i++) {
      // The key index cycles over key.length-1 bytes: a 4-byte key applies bytes 0,1,2,0,1,2...,
      // and a 1-byte key makes the modulus zero, which throws ArithmeticException.
      data[i] ^= key[(i%(key.length-1))];
    }
  }

  @SuppressWarnings("unused")
  public static String decodeString(String data, String key) {
    final byte[] bytes = Base64.decode(data, Base64.DEFAULT);
    xorInPlace(bytes, key);
    return new String(bytes);
  }
}
