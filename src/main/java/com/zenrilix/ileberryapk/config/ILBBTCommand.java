package com.zenrilix.ileberryapk.config;

/**
 * Converts the hex command text into the bytes written to the device.
 */
public class ILBBTCommand {

    /**
     * "FE41" gives {0xFE, 0x41}; two hex digits make one byte, either case.
     */
    public static byte[] HexString2Bytes(String src) {
        byte[] ret = new byte[src.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }
}
