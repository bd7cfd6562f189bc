/*
 * Base mail provider whose final onDeactivate fills the shared auth flow's scopes and extra
 * parameters from two overridable getters, then starts the flow with subtype and the value 2.
 */
package com.yandex.auth.external.mail;

import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.external.social.SocialProvider;
import com.yandex.auth.social.SocialAuthFlow;

import java.util.Map;

public class MailProvider extends SocialProvider {
    public MailProvider(ExternalServiceInfo ext, SocialAuthFlow authFlow, String subtype) {
        super(ext, authFlow, subtype);
    }

    @Override
    public final void onDeactivate() {
        String serviceUrl = getServiceUrl();
        Map<String, String> extraParams = getExtraParams();
        authFlow.scopes = serviceUrl;
        authFlow.extraParams = extraParams;
        authFlow.start(subtype, null, 2);
    }

    public String getServiceUrl() {
        // These defaults leave scopes empty and extra params null unless a subclass overrides
        // them.
        return "";
    }

    public Map<String, String> getExtraParams() {
        return null;
    }
}
