/*
 * Hashes a string's UTF-8 bytes with MD5 and hex-encodes the 16-byte digest through a lookup
 * table.
 */
package com.zenrilix.ileberryapk.utils.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
public class ILBMD5Util {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The high nibble is written first. The & 0x0f is needed because >> sign-extends
                // negative bytes: 0xA7 (-89) >> 4 gives -6, and masking yields 10, which is 'a'.
                // The low nibble 7 then gives "a7".
                hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this exception is
            // rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
