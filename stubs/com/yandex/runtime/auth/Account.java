/*
 * Stand-in for the map runtime's account interface (native engine, not served by a registry):
 * the account the runtime's services (datasync) act for.
 */
package com.yandex.runtime.auth;

public interface Account {
    String uid();

    void requestToken(TokenListener listener);

    void invalidateToken(String token);
}
