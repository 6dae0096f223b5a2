/*
 * Registers hashing and certificate commands. Codes 35 and 143 return the Base64 SHA-256 of
 * args[0], decoded from Base64 first when args[1] is true. Code 142 returns a Base64 fingerprint
 * of the public key in a Base64 X.509 certificate passed in args[0].
 */
package com.prinevia;

import android.content.Context;
import android.util.Base64;

import com.prinevia.zdd.Result;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

public class CryptoCommands extends BaseCommand {
    public CryptoCommands(Context context) {
        super(context);
    }

    private static Result hashArgs(Object[] args) throws NoSuchAlgorithmException {
        // A null args[1] counts as false, so the text is hashed as is.
        return BaseCommand.wrapResult(
            CryptoCommands.sha256Of(
                    toStringOrNull(args[0]),
                    toBoolean(args[1])
            )
        );
    }

    /**
     * Same computation as hashArgs, registered under code 143.
     */
    private static Result hashArgsAlt(Object[] args) throws NoSuchAlgorithmException {
        return BaseCommand.wrapResult(
            CryptoCommands.sha256Of(
                    toStringOrNull(args[0]),
                    toBoolean(args[1])
            )
        );
    }

    private Result publicKeyArg(Object[] args) throws NoSuchProviderException, CertificateException {
        return wrapResult(publicKeyFingerprint(toStringOrNull(args[0])));
    }

    void registerCommands(Map<Integer, CommandExecutor> handlers) {
        handlers.put(35, args ->hashArgs(args));
        handlers.put(143, args -> hashArgsAlt(args));
        handlers.put(142, args -> publicKeyArg(args));
    }

    public static String sha256Base64(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        digest.update(input, 0, input.length);
        input = digest.digest();

        // NO_WRAP keeps the output on one line: the 32 digest bytes always give 44 characters.
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }


    public static String sha256Of(String input, boolean isBase64Incoming) throws NoSuchAlgorithmException {
        if (isBase64Incoming) {
            return sha256Base64(Base64.decode(input, Base64.DEFAULT));
        } else {
            // getBytes uses the platform default charset.
            return sha256Base64(input.getBytes());
        }
    }

    private String publicKeyFingerprint(String certificateB64) throws NoSuchProviderException, CertificateException {
        byte[] certificate = Base64.decode(certificateB64, Base64.DEFAULT);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(certificate);
        PublicKey pubKey = null;
        try {
            // The first attempt uses the default provider; any failure, including a bad cast,
            // falls through to a retry.
            pubKey = ((X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(inputStream)).getPublicKey();
        } catch (Exception e) {
            try {
                // A fresh stream is needed because the first parse may have consumed part of the
                // original one. If the BC retry also fails, its exception is thrown with the first
                // failure attached as suppressed.
                pubKey = ((X509Certificate) CertificateFactory.getInstance("X509", "BC").generateCertificate(new ByteArrayInputStream(certificate))).getPublicKey();
            } catch (NoSuchProviderException | CertificateException | RuntimeException e2) {
                e2.addSuppressed(e);
                throw e2;
            }
        }
        byte[] publicKeyBytes;
        if (pubKey.getAlgorithm().equalsIgnoreCase("RSA")) {
            // BigInteger.toByteArray is two's complement, so a modulus with its top bit set gains
            // a leading zero byte, e.g. 257 bytes for a 2048-bit key.
            publicKeyBytes = ((RSAPublicKey) pubKey).getModulus().toByteArray();
        } else if (pubKey.getAlgorithm().equalsIgnoreCase("DSA")) {
            publicKeyBytes = ((DSAPublicKey) pubKey).getY().toByteArray();
        } else {
            // neither RSA nor DSA: use the encoded key
            publicKeyBytes = pubKey.getEncoded();
        }
        // Unlike sha256Base64, Base64.DEFAULT wraps long output across lines and ends it with a
        // newline.
        return Base64.encodeToString(publicKeyBytes, Base64.DEFAULT);
    }
}
