/*
 * Stand-in for the map runtime's error type (native engine, not served by a registry): the base
 * of every error the runtime's services (datasync) report to their listeners.
 */
package com.yandex.runtime;

public interface Error {
    boolean isValid();
}
