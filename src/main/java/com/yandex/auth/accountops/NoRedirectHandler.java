/*
 * Redirect handler with a per-request opt-out. When the no-redirect context attribute is Boolean
 * true, no redirect is followed. When it is absent or false, the default decision applies. Any
 * other type in that attribute makes the cast throw.
 */
package com.yandex.auth.accountops;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

final class NoRedirectHandler extends DefaultRedirectHandler {

    NoRedirectHandler() {
    }

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        boolean redirect;
        Object redirectInstance = context.getAttribute("yandex.no-redirect");
        if (redirectInstance == null || !((Boolean) redirectInstance).booleanValue()) {
            redirect = super.isRedirectRequested(response, context);
        }
        else {
            redirect = false;
        }
        return redirect;
    }
}
