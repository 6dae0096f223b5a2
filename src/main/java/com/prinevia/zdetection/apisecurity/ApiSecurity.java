package com.prinevia.zdetection.apisecurity;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based message encryption: AES-128-CBC, then HMAC-SHA256 over iv and ciphertext. The two
 * keys come from PBKDF2 (HMAC-SHA1) over a password and salt. Messages travel as
 * "Base64(iv):Base64(mac):Base64(ciphertext)".
 */
public class ApiSecurity {
    private static final int ITERATIONS = 10000;
    private static final int AES_KEY_BYTES = 16;
    private static final int HMAC_KEY_BYTES = 32;
    private static final int IV_BYTES = 16;
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * Keys of one message channel: the AES key followed by the HMAC key.
     */
    public static class SocketKeys {
        private final byte[] keyBytes;

        SocketKeys(byte[] keyBytes) {
            this.keyBytes = keyBytes;
        }
    }

    public static class EncryptedMessage {
        private final byte[] iv;
        private final byte[] mac;
        private final byte[] cipherText;

        EncryptedMessage(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        /**
         * Parses the wire form; throws IllegalArgumentException when it is not one.
         */
        public EncryptedMessage(String message) {
            String[] parts = message.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Not an encrypted message");
            }
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static SocketKeys createSocketKeys(String keyName, byte[] salt) throws GeneralSecurityException {
        return new SocketKeys(deriveKey(keyName, salt));
    }

    /**
     * Returns the AES key followed by the HMAC key, derived from the password and the UTF-8 salt.
     */
    public static byte[] deriveKey(String password, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return deriveKey(password, salt.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, (AES_KEY_BYTES + HMAC_KEY_BYTES) * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    public static EncryptedMessage encrypt(String plainText, SocketKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(keys.keyBytes), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new EncryptedMessage(iv, mac(iv, cipherText, keys.keyBytes), cipherText);
    }

    public static String decrypt(EncryptedMessage message, SocketKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        return decryptMessage(message, keys.keyBytes);
    }

    /**
     * Checks the MAC before decrypting; a mismatch throws GeneralSecurityException.
     */
    public static String decryptMessage(EncryptedMessage message, byte[] keyBytes) throws UnsupportedEncodingException, GeneralSecurityException {
        if (!MessageDigest.isEqual(mac(message.iv, message.cipherText, keyBytes), message.mac)) {
            throw new GeneralSecurityException("Message authentication failed");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, aesKey(keyBytes), new IvParameterSpec(message.iv));
        return new String(cipher.doFinal(message.cipherText), "UTF-8");
    }

    private static SecretKeySpec aesKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, 0, AES_KEY_BYTES, "AES");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, byte[] keyBytes) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(Arrays.copyOfRange(keyBytes, AES_KEY_BYTES, AES_KEY_BYTES + HMAC_KEY_BYTES), HMAC_ALGORITHM));
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
