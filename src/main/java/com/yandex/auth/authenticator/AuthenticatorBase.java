package com.yandex.auth.authenticator;

import com.android.volley.VolleyError;
import com.yandex.auth.base.request.ApiResponse;
import com.yandex.auth.base.request.SuccessResponse;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

/**
 * Turns a failed blocking request into the result's status: the Volley error is classified by the
 * response object (which also parses an error body), and pinned certificates are kept.
 */
public abstract class AuthenticatorBase {

    protected final void handleError(AuthResult result, ApiResponse response, ExecutionException e) {
        final Throwable cause = e.getCause();
        if (cause instanceof VolleyError) {
            response.applyError((VolleyError) cause);
        }
        result.response = response;
        result.status = response.status;
        result.errorMessage = response.status;
        result.certificateData = encodeCertificates(response.pinnedCertificates);
    }

    protected final void handleError(AuthResult result, ExecutionException e) {
        // Error bodies are not parsed here, only the error class decides the status.
        handleError(result, new SuccessResponse(), e);
    }

    private static byte[] encodeCertificates(X509Certificate[] certificates) {
        if (certificates == null) {
            return null;
        }
        // DER encodings one after another, as CertificateFactory.generateCertificates reads them.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (X509Certificate certificate : certificates) {
                out.write(certificate.getEncoded());
            }
        } catch (CertificateEncodingException ex) {
            return null;
        } catch (java.io.IOException ex) {
            return null;
        }
        return out.toByteArray();
    }
}
