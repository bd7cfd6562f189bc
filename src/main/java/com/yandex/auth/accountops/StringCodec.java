package com.yandex.auth.accountops;

/**
 * The point where the library's own encoded client credentials are read. No decoder is built in:
 * the value passes on as it is.
 */
public final class StringCodec {
    private StringCodec() {}

    public static String decode(String value) {
        return value;
    }
}
