/*
 * Receives the binding to the remote authentication service for SocialConnection and stores the
 * service and its package on the owner. It then asks the service to start social auth for the
 * target package, with this process's default stub as the callback.
 */
package com.yandex.auth.social;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.yandex.auth.RemoteAuthenticationService;

final class SocialServiceConnection implements ServiceConnection {
    private SocialConnection owner;
    
    SocialServiceConnection(SocialConnection connection) {
        owner = connection;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        RemoteAuthenticationService remoteService = RemoteAuthenticationService.Stub.asInterface(service);
        owner.remotePackage = owner.getPackageOf(name);
        new StringBuilder("connect to ").append(owner.remotePackage);
        try {
            owner.remoteService = remoteService;
            // A RemoteException from startSocialAuth is ignored, and the service stays recorded on
            // the owner.
            owner.remoteService.startSocialAuth(owner.targetPackage, SocialAuthenticationRegistry.getDefaultStub());                
        } catch (RemoteException ex) {}
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        new StringBuilder("disconnect from ").append(name.getPackageName()).append(", remoteServicePackage = ")
                .append(owner.remotePackage);
        // State is cleared only when the disconnect comes from the package currently recorded, so
        // a stale connection's disconnect leaves a newer binding intact.
        if (owner.getPackageOf(name).equals(owner.remotePackage)) {
            owner.remoteService = null;
            owner.remotePackage = null;
        }
    }
}
