/*
 * Encrypts and decrypts strings with a secret key and a cipher transformation kept in encoded
 * form, and keeps per-name keys in private shared preferences. loadOrCreateKey supplies the key
 * that encrypt and decrypt take. encrypt produces a "v2m"-prefixed Base64 string. decrypt reads
 * the first 8 decoded bytes as the IV when that prefix is present, and uses an all-zero IV
 * otherwise.
 */
package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesStringCrypto {
    private static void log(String message) {
        ZLog.i("EncryptDecryptStringWithDES: " + message);
    }

    /**
     * Decoded once when the class loads; every encrypt and decrypt call asks for this same
     * transformation.
     */
    final private static String cipherTransform = xorDecode("EhY0QQwXEh4dHRA0Wx80NVUkODQ=", "VSgnOUQ1MS");
    
    public static String encrypt(SecretKey secretKey, String plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        try {
            Cipher cipher = Cipher.getInstance(cipherTransform);
            // A fresh random IV is made on each call, sized to the block size the cipher reports.
            IvParameterSpec iv = randomIv(cipher.getBlockSize());
            ByteArrayOutputStream ivAndPayload = new ByteArrayOutputStream();
            // Only the first 8 IV bytes are copied, so the block size must be at least 8. These
            // bytes go into the buffer that gets encrypted, ahead of the text.
            ivAndPayload.write(iv.getIV(), 0, 8); // 8 bytes
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            ivAndPayload.write(plainText.getBytes(), 0, plainText.getBytes().length);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            // The "v2m" prefix is the marker decrypt checks for. Base64.DEFAULT output can contain
            // line breaks.
            return "v2m" + Base64.encodeToString(cipher.doFinal(ivAndPayload.toByteArray()), Base64.DEFAULT);

        } catch (Exception e) {
            log("encrypt: " + e);
            // Logs and then rethrows, so callers still get the original checked exception.
            throw e;
        }
    }

    /**
     * Looks up a Base64 key stored under value in the "trm" preferences file. If none exists it
     * generates a DES key and stores it. Any exception gives null instead of a key.
     */
    public static SecretKey loadOrCreateKey(Context context, String value) {
        SecretKey key = null;
        try {
            SharedPreferences sd = context.getSharedPreferences("trm", Context.MODE_PRIVATE);
            String stringKey = sd.getString(value, "");
            if (TextUtils.isEmpty(stringKey)) {
                //  Create a new one and save it
                key = KeyGenerator.getInstance("DES").generateKey();
                String encodedKey = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
                // apply writes in the background; the new key is returned at once, without waiting
                // for the write.
                sd.edit().putString(value, encodedKey).apply();
                log("\tSaved key new key.");
            } else {
                //  Extract from the keys
                byte[] keyAsBytes = Base64.decode(stringKey, Base64.DEFAULT);
                // The stored bytes are wrapped as they are, with no length check here.
                key = new SecretKeySpec(keyAsBytes, "DES");
            }
        } catch (Exception e) {
            log("Exception: " + e);
            log("getSecretKey: " + "returning null for value " + value);
            return null;
        }
        return key;

    }

    private static IvParameterSpec randomIv(int blockSize) {
        byte[] iv = new byte[blockSize];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }
    /**
     * With containsLegacy 0 the result is an all-zero IV of defaultSize bytes. With 8 it is bytes
     * 0..7 of source. A source shorter than containsLegacy makes IvParameterSpec throw
     * IllegalArgumentException.
     */
    private static IvParameterSpec ivFrom(byte[] source, int containsLegacy, int defaultSize ) {
        if (containsLegacy <= 0) {
            return new IvParameterSpec(new byte[defaultSize]);
        }
        return new IvParameterSpec(source, 0, containsLegacy);

    }

    /**
     * decrypt String using DES secret key and supplied ciphertext
     */
    public static String decrypt(SecretKey secretKey, String encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        try {
            Cipher cipher = Cipher.getInstance(cipherTransform);
            // Based on the v2m the IV size is different
            int containsLegacy = 0;
            // For "v2mXYZ", the three prefix characters are dropped and 8 bytes are reserved for
            // the IV. Without the prefix, nothing is reserved.
            if (encrypted.startsWith("v2m")) {
                encrypted = encrypted.substring(3);
                containsLegacy = 8;
            }
            byte[] encryptedWithIv = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivFrom( encryptedWithIv, containsLegacy, cipher.getBlockSize()));
            // With containsLegacy 8 and a 24-byte decode, bytes 8..23 are decrypted. With 0, the
            // whole array is decrypted.
            byte[] payload = Arrays.copyOfRange(encryptedWithIv, containsLegacy, encryptedWithIv.length);
            // Decoded with the platform default charset.
            return (new String(cipher.doFinal(payload)));
        } catch (Exception ex) {
            log("decrypt exception: " + ex);
            throw ex;
        }

    }

    /**
     * Base64-decodes text and XORs each byte in place with a byte of key chosen by its index, then
     * builds a String from the result.
     */
    private static String xorDecode(String text, String key) {
        byte[] bt = Base64.decode(text, Base64.DEFAULT);
        byte[] kt = key.getBytes();
        for (int x = 0; x < bt.length; x++) {
            bt[x] ^= kt[x % (kt.length - 1)];
        }
        return new String(bt);
    }



}
