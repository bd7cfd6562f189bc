/*
 * Stand-in for the Metrica analytics library's user info. Only the members the project calls.
 */
package com.yandex.metrica;

import java.util.HashMap;
import java.util.Map;

/**
 * setOptions keeps a copy of the given map, and null becomes empty.
 */
public class UserInfo {
    private String userId;
    private String type;
    private Map<String, String> options = new HashMap<String, String>();

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options == null ? new HashMap<String, String>() : new HashMap<String, String>(options);
    }

    @Override
    public String toString() {
        return "UserInfo{id=" + userId + ", type=" + type + ", options=" + options + "}";
    }
}
