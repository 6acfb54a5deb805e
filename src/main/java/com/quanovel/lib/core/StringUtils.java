/*
 * Hashes strings with SHA-1 and renders the digest as lower-case hex.
 */
package com.quanovel.lib.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * @return the SHA-1 of the UTF-8 bytes of s, as 40 lower-case hex characters
     */
    public static String sha1(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x formats a negative byte as its unsigned value, so (byte) -16 becomes "f0"
                // and 10 becomes "0a"; each of the 20 bytes gives exactly two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
