/*
 * Stand-in for the outside SSL-pinning network library: thrown by the trust check when a chain is
 * refused (and the user did not accept it); carries the refused chain.
 */
package com.yandex.network.pinning;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PinningException extends CertificateException {
    private final X509Certificate[] certificates;

    public PinningException(String message, X509Certificate[] certificates) {
        super(message);
        this.certificates = certificates;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }
}
