/*
 * Finds which installed package registered the AccountManager authenticator for the account type
 * Authenticator currently reports. From that package it derives a content URI and an explicit
 * service intent. Each method calls getMasterPackage again, so every answer reflects the
 * authenticators registered at that moment.
 */
package com.yandex.auth.sync;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.util.AccountUtils;

import java.util.List;

/**
 * Resolves the master package from the authenticator registered
 * for the current account type.
 */
public final class AuthenticatorProviderLookup extends ProviderLookup {

    /**
     * Obtained once from the context passed to the constructor.
     */
    private AccountManager accountManager;

    public AuthenticatorProviderLookup(Context context) {
        super(context);
        accountManager = AccountManager.get(context);
    }

    @Override
    public final String getMasterPackage() {
        // The first authenticator whose type equals the current type wins, and null is returned
        // when none match. The current type is the receiver of equals, so it must not be null.
        String accountType = Authenticator.getCurrentAccountTypeInSystem();

        AuthenticatorDescription[] result = accountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription desc : result) {
            if (accountType.equals(desc.type)) {
                return desc.packageName;
            }
        }
        return null;
    }

    public final boolean isAccountPackageInstalled() {
        return getMasterPackage() != null;
    }

    /**
     * Needs both a master package and a provider in it with a non-null authority. The URI is built
     * from that authority and the resource path; otherwise the result is null.
     */
    public final Uri getAccountUri(String resource) {
        String masterPackage = getMasterPackage();
        if (masterPackage != null) {
            ProviderInfo info = AmDetector.getProviderInfo(packageManager, masterPackage);
            if (info != null && info.authority != null) {
                return AccountUtils.buildUri(info.authority, resource);
            }
        }
        return null;
    }

    /**
     * The intent is restricted to the master package before services are queried. Exactly one
     * matching service makes it explicit, and zero or several matches return null.
     */
    public final Intent buildAccountIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getMasterPackage());
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
        // Only a single matching service yields an explicit intent
        if (resolveInfos != null && resolveInfos.size() == 1) {
            ServiceInfo si = resolveInfos.get(0).serviceInfo;
            intent.setComponent(new ComponentName(si.packageName, si.name));
        } else {
            intent = null;
        }
        return intent;
    }
}
