/*
 * Relays the outcome of a social authentication. It reports the token or error to the bound remote
 * authentication service, if there is one. It then completes the registry's pending listener for
 * the target package.
 */
package com.yandex.auth.social;

import android.os.RemoteException;
import android.util.Log;

import com.yandex.auth.RemoteAuthenticationService;
import com.yandex.auth.SocialAuthentication;

final class ListenerForwarder implements SocialAuthentication.AuthenticationListener {
    @Override
    public final void onSuccess(String authToken) {
        SocialConnection connection = SocialConnection.getInstance();
        RemoteAuthenticationService remoteService = connection.remoteService;
        
        try {
            if (remoteService != null) {
                // A RemoteException here is swallowed, so the local registry below is still
                // notified.
                remoteService.reportResult(connection.targetPackage, authToken);
            } else {
                Log.w(SocialConnection.tag, "Is not bound to remote service");
            }
        } catch (RemoteException ex) {}

        // Runs whether or not the remote report succeeded, so a listener waiting in this process
        // is reached even with no remote service bound.
        SocialAuthenticationRegistry.onSuccess(connection.targetPackage, authToken);
    }

    @Override
    public final void onFailure(String error) {
        SocialConnection connection = SocialConnection.getInstance();
        RemoteAuthenticationService remoteService = connection.remoteService;
        
        try {
            if (remoteService != null) {
                remoteService.reportError(connection.targetPackage, error);
            } else {
                Log.w(SocialConnection.tag, "Is not bound to remote service");
            }
        } catch (RemoteException ex) {}
        
        SocialAuthenticationRegistry.onFailure(connection.targetPackage, error);
    }
}
