/*
 * Handles a successful bind-by-token request by taking that request's encoded body and opening a
 * web view that sends the same URL and body for login confirmation. The result comes back to the
 * flow as request code 4.
 */
package com.yandex.auth.social;

import android.content.Intent;

import com.android.volley.Response;
import com.yandex.auth.WebViewActivity;
import com.yandex.auth.authenticator.request.NetworkResponseRequest;

final class BindResponseListener implements Response.Listener {
    private SocialAuthFlow flow;
    private NetworkResponseRequest req;
    
    BindResponseListener(SocialAuthFlow flow, NetworkResponseRequest req) {
        this.flow = flow;
        this.req = req;
    }


    @Override
    public final void onResponse(Object response) {
        byte[] bytes = null;
        try {
            // An AuthFailureError here is reported to the flow with a null title, and no web view
            // is opened.
            bytes = req.getBody();
        } catch (com.android.volley.AuthFailureError e) {
            new StringBuilder().append(flow.clientId).append(" getBody error");

            flow.notifyError(null, e);
            return;
        }

        Intent intent = WebViewActivity.createConfirmLoginIntent(flow.host.getContext(), req.getUrl(), bytes);
        flow.host.startActivityForResult(intent, 4);
    }
}
