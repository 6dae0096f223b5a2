package com.prinevia;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Random strings for rule commands, such as the passphrase of a hidden Wi-Fi profile. It takes
 * its place in CommandRouter's list of registrars and registers no id of its own.
 */
public class RandomStrings extends BaseCommand {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public RandomStrings(Context context) {
        super(context);
    }

    /**
     * Uppercase letters and digits, as in the decoy network's passphrase.
     */
    public static String generate(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int x = 0; x < length; x++) {
            builder.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
        }
        return builder.toString();
    }
}
