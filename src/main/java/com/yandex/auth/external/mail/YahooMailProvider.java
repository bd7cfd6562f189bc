/*
 * Mail sign-in option that passes its service, the auth flow and fixed code "yh" to MailProvider;
 * getServiceUrl returns the webmail start page.
 */
package com.yandex.auth.external.mail;

import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.social.SocialAuthFlow;

public final class YahooMailProvider extends MailProvider {

    public YahooMailProvider(ExternalServiceInfo service, SocialAuthFlow authFlow) {
        super(service, authFlow, "yh");
    }

    @Override
    public final String getServiceUrl() {
        return "https://mail.yahoo.com/";
    }
}
