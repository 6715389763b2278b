package com.zenrilix.ileberryapk.utils.crypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard base64 (RFC 4648 alphabet, with padding).
 */
public class FastBase64 {

    private static final byte[] LINE_SEPARATOR = {'\r', '\n'};

    /**
     * With lineSep, "\r\n" follows every 76 characters except at the end.
     */
    public static String encodeToString(byte[] sArr, boolean lineSep) {
        Base64.Encoder encoder = lineSep
                ? Base64.getMimeEncoder(76, LINE_SEPARATOR)
                : Base64.getEncoder();
        return new String(encoder.encode(sArr), StandardCharsets.US_ASCII);
    }
}
