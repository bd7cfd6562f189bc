/*
 * Stand-in for the outside SSL-pinning network library: what the built request queue checks.
 * Pins are SHA-256 hashes (base64) of a certificate's public key, per host; a host without pins
 * only needs a chain the platform trusts.
 */
package com.yandex.network.pinning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PinningConfiguration {
    final UuidProvider uuidProvider;
    final Map<String, Set<String>> pins = new HashMap<String, Set<String>>();
    boolean pinningEnabled = true;
    boolean userDecisionAllowed = true;

    public PinningConfiguration(UuidProvider uuidProvider) {
        this.uuidProvider = uuidProvider;
    }

    public PinningConfiguration setPinningEnabled(boolean enabled) {
        this.pinningEnabled = enabled;
        return this;
    }

    /** With false, a refused chain fails at once instead of being offered to the listeners. */
    public PinningConfiguration setUserDecisionAllowed(boolean allowed) {
        this.userDecisionAllowed = allowed;
        return this;
    }

    public PinningConfiguration addPin(String host, String sha256Base64) {
        Set<String> hostPins = pins.get(host);
        if (hostPins == null) {
            hostPins = new HashSet<String>();
            pins.put(host, hostPins);
        }
        hostPins.add(sha256Base64);
        return this;
    }
}
