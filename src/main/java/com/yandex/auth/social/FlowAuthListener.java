/*
 * Receives the provider token from a social authentication and continues the flow on the server
 * side. In bind mode (1) it queues a bind_by_token request carrying both the provider token and
 * the flow's Yandex token. Otherwise it builds a native_start request body and hands it to a web
 * view for confirmation under request code 3. A failure is forwarded to the flow with the error
 * text as title.
 */
package com.yandex.auth.social;

import android.content.Intent;

import com.yandex.auth.SocialAuthentication;
import com.yandex.auth.WebViewActivity;
import com.yandex.auth.accountops.BrokerUrlBuilder;
import com.yandex.auth.accountops.ClientInfo;
import com.yandex.auth.authenticator.request.NetworkResponseRequest;
import com.yandex.auth.authenticator.request.ProviderTokenRequest;

import java.util.Map;

final class FlowAuthListener implements SocialAuthentication.AuthenticationListener {
    private SocialAuthFlow flow;
    
    FlowAuthListener(SocialAuthFlow flow) {
        this.flow = flow;
    }


    @Override
    public final void onSuccess(final String providerToken) {
        if (flow.mode == 1) {
            BrokerUrlBuilder builder = BrokerUrlBuilder.socialBrokerFor(flow.clientId, flow.config.getAffinity());
            String yandexToken = flow.token;
            Map<String, String> params = builder.getCommonParams();
            params.put("provider_token", providerToken);
            params.put("yandex_token", yandexToken);
            String uri = builder.buildUri("bind_by_token", params).toString();
            NetworkResponseRequest req = new NetworkResponseRequest(uri, new LogErrorListener(flow));
            // The response listener needs the request itself to read its body, so it is attached
            // after construction instead of being passed in.
            req.listener = new BindResponseListener(flow, req);
            ClientInfo.getRequestQueue().add(req);
        } else {
            String nativeStart = BrokerUrlBuilder.brokerFor(flow.clientId, flow.config.getAffinity()).buildUri("native_start").toString();
            // This request only supplies the URL and body for the web view and is never queued, so
            // its error listener does nothing.
            ProviderTokenRequest body = new ProviderTokenRequest(nativeStart, flow.config, providerToken, NoOpErrorListener.getInstance());
            byte[] bytes = null;
            try {
                bytes = body.getBody();
            } catch (com.android.volley.AuthFailureError e) {
                new StringBuilder().append(flow.clientId).append(" getBody error");
                flow.notifyError(null, e);
                return;
            }

            Intent i = WebViewActivity.createConfirmLoginIntentWithoutAuth(flow.host.getContext(), body.getUrl(), bytes);
            flow.host.startActivityForResult(i, 3);
        }
    }

    @Override
    public final void onFailure(final String error) {
        flow.notifyError(error, null);
    }
}
