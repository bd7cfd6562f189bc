/*
 * Mail provider that, on deactivation, copies its service entry's subtype onto the shared auth
 * flow and starts it with a null subtype argument and the value 3.
 */
package com.yandex.auth.external.mail;

import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.external.social.SocialProvider;
import com.yandex.auth.social.SocialAuthFlow;

public final class GenericMailProvider extends SocialProvider {
    public GenericMailProvider(ExternalServiceInfo ext, SocialAuthFlow authFlow) {
        super(ext, authFlow, null);
    }

    @Override
    public final void onDeactivate() {
        authFlow.subtype = info.subtype;
        authFlow.start(null, null, 3);
    }
}
