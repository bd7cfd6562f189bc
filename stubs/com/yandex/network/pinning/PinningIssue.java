/*
 * Stand-in for the outside SSL-pinning network library (the callers name it com.yandex.network.pinning;
 * the obfuscated spelling com.yandex.a.a.* and com.yandex.sslpinning.{trust,core} point here too).
 * A trust issue: a server chain the checks refused, waiting for the user's accept or reject.
 */
package com.yandex.network.pinning;

import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PinningIssue {
    private final String host;
    private final X509Certificate[] certificates;
    private final CountDownLatch resolved = new CountDownLatch(1);
    private volatile boolean accepted;

    public PinningIssue(String host, X509Certificate[] certificates) {
        this.host = host;
        this.certificates = certificates;
    }

    public String getHost() {
        return host;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    /** The first decision counts; later calls change nothing. */
    public synchronized void accept() {
        if (!isResolved()) {
            accepted = true;
            resolved.countDown();
        }
    }

    public synchronized void reject() {
        if (!isResolved()) {
            accepted = false;
            resolved.countDown();
        }
    }

    public boolean isResolved() {
        return resolved.getCount() == 0;
    }

    public boolean isAccepted() {
        return isResolved() && accepted;
    }

    /** Waits for the decision; no decision in time counts as a reject. */
    public boolean awaitDecision(long timeout, TimeUnit unit) {
        try {
            if (!resolved.await(timeout, unit)) {
                reject();
            }
        } catch (InterruptedException e) {
            reject();
        }
        return isAccepted();
    }
}
