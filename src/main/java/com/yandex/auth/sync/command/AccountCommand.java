/*
 * Base class for commands that need both lookups. The context is taken from ContextHolder at
 * construction, and one lookup of each kind is built from it. findUri chooses where account data
 * is read from: the authenticator's package first, then the scored master.
 */
package com.yandex.auth.sync.command;

import android.content.Context;
import android.net.Uri;

import com.yandex.auth.sync.AuthenticatorProviderLookup;
import com.yandex.auth.sync.MasterProviderLookup;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

public abstract class AccountCommand extends Command {

    static {
        AndroidUtils.buildLogTag(AccountCommand.class);
    }

    protected Context context;
    protected AuthenticatorProviderLookup authenticatorLookup;
    protected MasterProviderLookup masterLookup;

    public AccountCommand(String name) {
        super(name);
        context = ContextHolder.getContext();

        authenticatorLookup = new AuthenticatorProviderLookup(context);
        masterLookup = new MasterProviderLookup(context);
    }

    /**
     * Returns null when authenticatorLookup reports active. Otherwise the order is: the
     * authenticator package's provider when that package is installed; else, if masterLookup
     * reports active, the best master other than this app; else the best master including this
     * app.
     */
    protected final Uri findUri(String resource) {
        Uri uri = null;
        if (!authenticatorLookup.isActive()) {
            if (authenticatorLookup.isAccountPackageInstalled()) {
                uri = authenticatorLookup.getAccountUri(resource);
            } else if (masterLookup.isActive()) {
                uri = masterLookup.getMasterExcludingSelfUri(resource);
            } else {
                uri = masterLookup.getMasterUri(resource);
            }
            new StringBuilder("Found uri is: ").append(uri);
        }
        return uri;
    }
}
