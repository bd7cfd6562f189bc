/*
 * Process-wide static registry linking app packages to social authentication bindings. Each
 * package maps to an IRemoteSocialAuthentication, local or remote, used to ask whether a code can
 * be authenticated and to start it. The listener waiting on that package is stored until onSuccess
 * or onFailure removes and calls it. The local stub's calls land in canAuthenticate and
 * startAuthentication, which look up a SocialAuthentication by code and report through the default
 * forwarder.
 */
package com.yandex.auth.social;

import android.os.RemoteException;

import com.yandex.auth.SocialAuthentication;
import com.yandex.auth.SocialAuthenticationBundle;
import com.yandex.auth.util.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

public class SocialAuthenticationRegistry {
    @SuppressWarnings("unused")
    private final static String tag = AndroidUtils.buildLogTag(SocialAuthenticationRegistry.class);

    /**
     * A second bindStub or authenticate call for the same package replaces the earlier entry, so
     * there is at most one binding and one pending listener per package.
     */
    private static Map<String, IRemoteSocialAuthentication> bindings = new HashMap<String, IRemoteSocialAuthentication>();
    private static Map<String, SocialAuthentication.AuthenticationListener> listeners = new HashMap<String, SocialAuthentication.AuthenticationListener>();

    private static IRemoteSocialAuthentication.Stub defaultStub = new LocalSocialStub();
    private static SocialAuthentication.AuthenticationListener defaultListener = new ListenerForwarder();

    public static void register(String targetPackage) {
        bindStub(targetPackage, defaultStub);
    }

    public static IRemoteSocialAuthentication.Stub getDefaultStub() {
        return defaultStub;
    }

    public static void bindStub(String pkgName, IRemoteSocialAuthentication impl) {
        bindings.put(pkgName, impl);
    }

    private static IRemoteSocialAuthentication getBinding(String targetPackage) {
        return bindings.get(targetPackage);
    }

    public static boolean isAuthenticated(String targetPackage, String code) {
        boolean result = false;
        IRemoteSocialAuthentication stub = getBinding(targetPackage);

        // With no binding, or on a RemoteException, the answer is false.
        if (stub != null) {
            try {
                result = stub.canAuthenticate(code);
            } catch (RemoteException ex) {}
        }

        return result;
    }

    public static void authenticate(String targetPackage, String code, SocialAuthentication.AuthenticationListener listener) {
        IRemoteSocialAuthentication stub = getBinding(targetPackage);

        // With no binding for the package nothing happens, and the listener is never stored or
        // called.
        if (stub != null) {
            try {
                listeners.put(targetPackage, listener);
                stub.authenticate(code);
            } catch (RemoteException ex) {
                // The stored listener is told, so the flow does not wait for a result.
                onFailure(targetPackage, ex.getMessage());
            }
        }
    }

    public static void onSuccess(String targetPackage, String token) {
        // The listener is removed before it is called, so each pending listener gets at most one
        // result and later results for the package are dropped.
        SocialAuthentication.AuthenticationListener listener = removeListener(targetPackage);
        if (listener != null) {
            listener.onSuccess(token);
        }
    }

    public static void onFailure(String targetPackage, String error) {
        SocialAuthentication.AuthenticationListener listener = removeListener(targetPackage);
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    private static SocialAuthentication.AuthenticationListener removeListener(String targetPackage) {
        return listeners.remove(targetPackage);
    }

    // Called by the local stub.
    protected static boolean canAuthenticate(String code) {
        SocialAuthentication authentication = SocialAuthenticationBundle.getSocialAuthentication(code);
        boolean result = false;
        new StringBuilder("canAuthenticate authentication = ").append(authentication).append(", code = ")
                .append(code);
        // An unknown code yields false rather than an error.
        result = authentication == null ? false : authentication.canAuthenticate();
        return result;
    }

    // Called by the local stub.
    protected static void startAuthentication(String code) {
        SocialAuthentication authentication = SocialAuthenticationBundle.getSocialAuthentication(code);
        if (authentication != null) {
            // The result goes to ListenerForwarder, which reports to the remote service and then
            // to the listener stored by authenticate.
            authentication.authenticate(defaultListener);
        }
    }
}
