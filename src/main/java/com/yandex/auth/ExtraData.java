/*
 * String key-value store per account; put reports success as a boolean.
 */
package com.yandex.auth;

import java.util.Set;

public interface ExtraData {
    Set<String> getKeySet();

    String get(String key);

    boolean put(String key, String value);
}
