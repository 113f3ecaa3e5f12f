/*
 * Static helpers for decoding gateway text and reading the clock.
 */
package com.valletro.android;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CommonUtils {

    /** Undoes the percent-encoding (UTF-8) that the gateway gives a user name in. */
    public static String decodeText(String text) {
        try {
            // A '+' becomes a space and %XX escapes become UTF-8 characters, so "a+b%20c" gives "a
            // b c"; a malformed escape throws IllegalArgumentException.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getServerTime() {
        // Reads the device clock in epoch milliseconds; no server is asked.
        return System.currentTimeMillis();
    }
}
