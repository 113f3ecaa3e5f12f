package com.valletro.android;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CommonUtils {

    /** Undoes the percent-encoding (UTF-8) that the gateway gives a user name in. */
    public static String decodeText(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public static long getServerTime() {
        return System.currentTimeMillis();
    }
}
