/*
 * Stand-in for the startup-identifier service client: the bundle-based callback type, named in
 * the provider interface only.
 */
package com.yandex.android.startup.identifier;

public interface StartupClientIdentifierCallback {
}
