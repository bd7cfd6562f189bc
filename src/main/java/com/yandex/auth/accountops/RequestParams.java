/*
 * Collects request parameters as ordered name-value pairs, with a toString that leaves out entries
 * named password or x-token.
 */
package com.yandex.auth.accountops;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class RequestParams {
    public final List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
    private static final List<String> SENSITIVE_KEYS = Arrays.asList(new String[]{"password", "x-token"});

    /**
     * value must be non-null, since its toString is called; addIfNotNull is the variant that skips
     * null values.
     */
    public final void add(String key, Object value) {
        this.params.add(new BasicNameValuePair(key, value.toString()));
    }

    public final void addIfNotNull(String key, Object obj) {
        if (obj != null) {
            add(key, obj.toString());
        }
    }

    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{");
        // Each kept pair prints as key:value followed by a space, for example {login:a }, and
        // duplicate keys print once per entry.
        for (BasicNameValuePair param : this.params) {
            String key = param.getName();
            if (!SENSITIVE_KEYS.contains(key)) {
                result.append(key).append(":").append(param.getValue()).append(" ");
            }
        }
        result.append("}");
        return result.toString();
    }
}
