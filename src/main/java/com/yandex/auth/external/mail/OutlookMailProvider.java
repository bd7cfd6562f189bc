/*
 * Mail sign-in option that passes its service, the auth flow and fixed code "ms" to MailProvider;
 * getServiceUrl returns the webmail start page.
 */
package com.yandex.auth.external.mail;

import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.social.SocialAuthFlow;

public final class OutlookMailProvider extends MailProvider {

    public OutlookMailProvider(ExternalServiceInfo service, SocialAuthFlow authFlow) {
        super(service, authFlow, "ms");
    }

    @Override
    public final String getServiceUrl() {
        return "https://outlook.com/";
    }
}
