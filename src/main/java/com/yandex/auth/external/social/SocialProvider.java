package com.yandex.auth.external.social;

import com.yandex.auth.external.ExternalAuthTask;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.social.SocialAuthFlow;

/**
 * A social network offered for sign-in; choosing it starts the broker login (mode 0) for its
 * provider code.
 */
public class SocialProvider extends ExternalAuthTask {
    protected final SocialAuthFlow authFlow;
    protected final String subtype;

    public SocialProvider(ExternalServiceInfo info, SocialAuthFlow authFlow, String subtype) {
        super(info);
        this.authFlow = authFlow;
        this.subtype = subtype;
    }

    @Override
    public void onDeactivate() {
        authFlow.start(subtype, null, 0);
    }
}
