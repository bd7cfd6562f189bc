/*
 * Static holder for one ConfigBuilder: getBuilder returns null until setBuilder runs, and each
 * call replaces the previous builder.
 */
package com.yandex.maps.auth;

import com.yandex.auth.ConfigBuilder;

public class Config {
    public static ConfigBuilder getBuilder() {
        return staticBuilder;
    }
    public static void setBuilder(ConfigBuilder builder) {
        staticBuilder = builder;
    }
    private static ConfigBuilder staticBuilder;
}
