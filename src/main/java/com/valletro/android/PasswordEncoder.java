/*
 * Computes the hex answer to a login challenge by chained SHA-256 hashing that starts from a
 * secret.
 */
package com.valletro.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncoder {

    /** Answers a login challenge: {@code rounds} times, h = hex of SHA-256 over code + data + h, from h = secret. */
    public static String encode(String secret, String data, String code, int rounds) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String hash = secret;
            for (int i = 0; i < rounds; i++) {
                StringBuilder hex = new StringBuilder();
                // Each round hashes code, then data, then the previous hex string: rounds 2 gives
                // hex(SHA-256(code+data+hex(SHA-256(code+data+secret)))), and rounds 0 returns the
                // secret unchanged.
                for (byte b : digest.digest((code + data + hash).getBytes(StandardCharsets.UTF_8))) {
                    // Two lowercase digits per byte, so a negative byte such as -1 gives "ff" and
                    // every result after at least one round is 64 characters.
                    hex.append(String.format("%02x", b));
                }
                hash = hex.toString();
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
