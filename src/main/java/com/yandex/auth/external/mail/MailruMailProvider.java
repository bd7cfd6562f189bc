/*
 * Mail sign-in option that passes its service, the auth flow and fixed code "mr" to MailProvider;
 * getServiceUrl returns the webmail start page.
 */
package com.yandex.auth.external.mail;

import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.social.SocialAuthFlow;

public final class MailruMailProvider extends MailProvider {

    public MailruMailProvider(ExternalServiceInfo service, SocialAuthFlow authFlow) {
        super(service, authFlow, "mr");
    }

    @Override
    public final String getServiceUrl() {
        return "https://e.mail.ru/";
    }
}
