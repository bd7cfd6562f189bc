/*
 * Chooses where account data lives: a SystemAccountManager over the Android AccountManager, or a
 * CachedAccountManager over a local account database. The choice comes from comparing the master
 * package reported by two provider lookups. It is then stored in static fields, so later create
 * calls skip the lookups until resetDecision clears the flag.
 */
package com.yandex.auth.accountops;

import android.content.Context;

import com.yandex.auth.AmConfig;
import com.yandex.auth.sync.AuthenticatorProviderLookup;
import com.yandex.auth.sync.MasterProviderLookup;
import com.yandex.auth.util.AndroidUtils;

public class AccountManagerFactory
{
    /**
     * True once shouldUseSystemMaster holds a computed answer; while false, the next create
     * repeats both lookups.
     */
    private static boolean isDecisionActual = false;
    private static boolean shouldUseSystemMaster = false;

    static
    {
        AndroidUtils.registerClass(AccountManagerFactory.class);
    }

    public static AccountStorage create(Context context, AmConfig config)
    {
        boolean useSystemMaster = false;
        new StringBuilder("isDecisionActual = ").append(isDecisionActual).append(", shouldUseSystemMaster = ").append(shouldUseSystemMaster);
        if (isDecisionActual)
        {
            useSystemMaster = shouldUseSystemMaster;
        }
        else
        {
            AuthenticatorProviderLookup systemLookup = new AuthenticatorProviderLookup(context);
            MasterProviderLookup masterLookup = new MasterProviderLookup(context);
            String suggestedMasterPkg = masterLookup.getMasterPackage();
            String systemMasterPkg = systemLookup.getMasterPackage();
            new StringBuilder("suggestedMasterPackage = ").append(suggestedMasterPkg).append(", systemMasterPackage = ").append(systemMasterPkg);
            shouldUseSystemMaster = false;
            // The system manager is chosen only when both lookups name a package and the names are
            // equal. For example, "x.y" and "x.y" gives the system manager, while "x.y" and null,
            // or two different names, gives the cached one.
            if ((suggestedMasterPkg != null) && (systemMasterPkg != null) && suggestedMasterPkg.equals(systemMasterPkg))
            {
                shouldUseSystemMaster = true;
            }
            // Set only after shouldUseSystemMaster is written, so the stored answer is in place
            // before it is marked reusable.
            isDecisionActual = true;
            useSystemMaster = shouldUseSystemMaster;
        }
        if (useSystemMaster)
        {
            return createSystemManager(context, config);
        }
        else
        {
            return new CachedAccountManager(config);
        }
    }

    public static AccountStorage createSystemManager(Context context, AmConfig config)
    {
        return new SystemAccountManager(config, new SystemAccountManager.AccountManagerWrapper(context));
    }

    /**
     * Leaves shouldUseSystemMaster as it is; the old value is ignored because the next create
     * recomputes it.
     */
    public static void resetDecision()
    {
        isDecisionActual = false;
    }
}
