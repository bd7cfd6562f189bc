/*
 * Mail provider for Google: the deactivate hook in MailProvider sends the mail site URL as scopes
 * and force_prompt=1 as an extra parameter, with subtype gg. getExtraParams builds a new map on
 * each call.
 */
package com.yandex.auth.external.mail;

import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.social.SocialAuthFlow;

import java.util.HashMap;
import java.util.Map;

public final class GoogleMailProvider extends MailProvider {

    public GoogleMailProvider(ExternalServiceInfo service, SocialAuthFlow authFlow) {
        super(service, authFlow, "gg");
    }

    @Override
    public final String getServiceUrl() {
        return "https://mail.google.com/";
    }

    @Override
    public final Map<String, String> getExtraParams() {
        Map<String, String> params = new HashMap<>();
        params.put("force_prompt", "1");
        return params;
    }
}
