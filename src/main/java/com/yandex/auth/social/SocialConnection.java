package com.yandex.auth.social;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.yandex.auth.AuthenticationService;
import com.yandex.auth.RemoteAuthenticationService;
import com.yandex.auth.sync.AuthenticatorProviderLookup;
import com.yandex.auth.util.AndroidUtils;

/** Helper for binding remote social authentication service. */
public class SocialConnection {
    static final String tag = AndroidUtils.buildLogTag(SocialConnection.class);
    
    /**
     * volatile so the double-checked lazy creation publishes a fully constructed instance to other
     * threads.
     */
    private static volatile SocialConnection instance;
    private static Object lock = new Object();
    
    public static SocialConnection getInstance() {
        // Double-check idiom for lazy initialization of instance fields.
        if (instance == null) { // First check without locking
            synchronized (lock) {
                if (instance == null) { // Second check with locking
                    instance = new SocialConnection();
                }
            }
        }
        return instance;
    }
    
    private ServiceConnection connection;
    RemoteAuthenticationService remoteService;
    String remotePackage;
    String targetPackage;

    /**
     * Bind to remote authentication service.
     * @param context - The Context in which to interact with other components.
     * @param targetPkg - The name of a package, whose social authentication is processed. 
     * @return true, if already bound, if no binding is needed or if bind is successful.
     */
    public final boolean bind(Context context, String targetPkg) {
        boolean bound = false;
        // The local default stub is registered for targetPkg before any binding, even when binding
        // later fails.
        SocialAuthenticationRegistry.register(targetPkg);
        
        AuthenticatorProviderLookup lookup = new AuthenticatorProviderLookup(context);
        Intent intent = lookup.buildAccountIntent(context, "com.yandex.accounts.RemoteAuthenticationService");
        if (intent == null) {
            // Create an intent for the same package but different class name.
            intent = new Intent("com.yandex.accounts.RemoteAuthenticationService");
            // setComponent leaves the intent's package unset, so getPackage below returns null and
            // no service is bound.
            intent.setComponent(new ComponentName(context, AuthenticationService.class));
        }
        
        String remote = intent.getPackage();

        // An existing binding is reused only when it points at the same remote package.
        if (remoteService != null && remotePackage.equals(remote)) {
            return true;
        }
        
        // A binding to another package is released before a new one is made.
        if (remoteService != null) {
            if (connection != null) {
                context.unbindService(connection);
                remoteService = null;
                connection = null;
                remotePackage = null;
            }
        } 
        targetPackage = targetPkg;
        
        // A null remote, or a remote that is the target itself, needs no service connection, so
        // true is returned without binding.
        if (remote == null || remote.equals(targetPkg)) {
            bound = true;
        } else {
            try {
                connection = new SocialServiceConnection(this);
                // A SecurityException from bindService leaves bound as false.
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException ex) {}
        }
        
        return bound;
    }

    /**
     * Gets package name, from which remote service is bound.
     * @param name - The component started in order to host the remote service.
     * @return Package name of the remote service host, or the target package if it is unknown.
     */
    protected final String getPackageOf(ComponentName name) {
        // Falls back to the target package when the component or its package name is null.
        return name == null || name.getPackageName() == null ? targetPackage : name.getPackageName();
    }
}
