package com.prinevia.zips;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC encryption of stored values (WifiConnection rows). Key and iv come from PBKDF2
 * (HMAC-SHA1) over the passphrase and a salt, so aes_encrypt gives the same output for the same
 * input, which lets a row be looked up by its encrypted value. encrypt/decrypt use a fresh random
 * salt per value and carry it as text: Base64(salt followed by ciphertext).
 */
public class ZIAPAndroidInterface {
    private static final int ITERATIONS = 1000;
    private static final int KEY_BYTES = 16;
    private static final int IV_BYTES = 16;
    private static final int SALT_BYTES = 16;

    public static byte[] aes_encrypt(byte[] pass, int passLen, byte[] salt, byte[] data, int dataLen) {
        return aes(Cipher.ENCRYPT_MODE, pass, passLen, salt, data, dataLen);
    }

    public static byte[] aes_decrypt(byte[] pass, int passLen, byte[] salt, byte[] data, int dataLen) {
        return aes(Cipher.DECRYPT_MODE, pass, passLen, salt, data, dataLen);
    }

    public static String encrypt(byte[] data, String passphrase) {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        byte[] pass = passphrase.getBytes(StandardCharsets.UTF_8);
        byte[] cipherText = aes_encrypt(pass, pass.length, salt, data, data.length);
        byte[] out = Arrays.copyOf(salt, SALT_BYTES + cipherText.length);
        System.arraycopy(cipherText, 0, out, SALT_BYTES, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Takes the bytes of the text that encrypt returned.
     */
    public static byte[] decrypt(byte[] encrypted, String passphrase) {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        if (in.length <= SALT_BYTES) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        byte[] salt = Arrays.copyOf(in, SALT_BYTES);
        byte[] pass = passphrase.getBytes(StandardCharsets.UTF_8);
        return aes_decrypt(pass, pass.length, salt, Arrays.copyOfRange(in, SALT_BYTES, in.length), in.length - SALT_BYTES);
    }

    private static byte[] aes(int mode, byte[] pass, int passLen, byte[] salt, byte[] data, int dataLen) {
        try {
            char[] password = new String(pass, 0, passLen, StandardCharsets.UTF_8).toCharArray();
            PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, (KEY_BYTES + IV_BYTES) * 8);
            byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyAndIv, 0, KEY_BYTES, "AES"),
                    new IvParameterSpec(keyAndIv, KEY_BYTES, IV_BYTES));
            return cipher.doFinal(data, 0, dataLen);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
