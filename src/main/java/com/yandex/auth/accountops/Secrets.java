package com.yandex.auth.accountops;

/**
 * The point where the encoded client ids/secrets of a config are read. No decoder is built in:
 * the value passes on as it is.
 */
public final class Secrets {
    private Secrets() {}

    public static String unwrap(String value) {
        return value;
    }
}
