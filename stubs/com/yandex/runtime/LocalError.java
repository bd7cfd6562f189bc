/*
 * Stand-in for the map runtime's local error (native engine, not served by a registry): an error
 * raised on the device rather than by a server.
 */
package com.yandex.runtime;

public interface LocalError extends Error {
}
