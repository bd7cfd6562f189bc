/*
 * Reads a retail token from another app's content provider and stores it in the registration
 * preferences. The authority is set on the package-private field by the creator. It is skipped
 * when it is this app's own authority, when it is null, or when no provider found by AmDetector
 * lists it. A null token leaves the preferences untouched.
 */
package com.yandex.auth.sync.command;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.sync.AmDetector;
import com.yandex.auth.sync.database.AccountsDatabase;
import com.yandex.auth.sync.database.TokenProviderReader;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

import java.util.Arrays;
import java.util.Collection;

public class RetailTokenCommand extends Command {

    static {
        AndroidUtils.buildLogTag(RetailTokenCommand.class);
    }

    String authority;

    public RetailTokenCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        // getSelfAuthority() is the receiver, so a null authority passes this check and is handled
        // below.
        if (AccountsDatabase.getSelfAuthority().equals(authority)) {
            return;
        }

        String retailToken = null;
        // Labeled block: each break skips the read and leaves retailToken null.
        definedBlock: {
            if (authority == null) {
                break definedBlock;
            }

            Context context = ContextHolder.getContext();
            if (!isKnownAuthority(context, authority)) {
                break definedBlock;
            }
            ContentResolver resolver = context.getContentResolver();
            TokenProviderReader tokenProviderReader = new TokenProviderReader(resolver);
            Uri uri = AccountUtils.buildUri(authority, "retail");
            retailToken = tokenProviderReader.readToken(uri);
        }

        if (retailToken != null) {
            new StringBuilder("Got retail token ").append(retailToken)
                    .append(" from authority ").append(authority);

            RegistrationManager.storeRetailToken(AuthHelper.getRegistrationPreferences(), retailToken);
        }
    }

    /**
     * A provider's authority string may hold several names separated by ';'. For example, "a;b"
     * accepts both "a" and "b", and only exact matches count.
     */
    private static boolean isKnownAuthority(Context context, String authority) {
        Collection<ProviderInfo> providers = AmDetector.findProviders(context.getPackageManager(), context.getPackageName());
        if (providers != null) {
            for (ProviderInfo info : providers) {
                if (info.authority != null && Arrays.asList(info.authority.split(";")).contains(authority)) {
                    return true;
                }
            }
        }
        return false;
    }
}
