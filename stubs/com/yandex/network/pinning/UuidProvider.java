/*
 * Stand-in for the outside SSL-pinning network library: where the library gets the uuid it sends
 * with its requests.
 */
package com.yandex.network.pinning;

public interface UuidProvider {
    String getUuid();
}
