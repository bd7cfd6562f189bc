/*
 * Serves the remote authentication binder interface by posting each incoming call as a task onto
 * the owning service's handler. The work runs on that handler's thread, and the binder call
 * returns before the task has run.
 */
package com.yandex.auth;

import com.yandex.auth.social.IRemoteSocialAuthentication;

final class RemoteAuthenticationBinder extends RemoteAuthenticationService.Stub {
    private AuthenticationService service;

    RemoteAuthenticationBinder(AuthenticationService service) {
        this.service = service;
    }

    @Override
    public final void startSocialAuth(String host, IRemoteSocialAuthentication callback) {
        service.handler.post(new SocialAuthTask(host, callback));
    }

    @Override
    public final void reportResult(String account, String token) {
        service.handler.post(new ReportResultTask(account, token));
    }

    @Override
    public final void reportError(String account, String errorCode) {
        service.handler.post(new ReportErrorTask(account, errorCode));
    }
}
