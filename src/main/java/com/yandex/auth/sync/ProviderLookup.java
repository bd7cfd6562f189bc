package com.yandex.auth.sync;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Decides which package is the account master; the lookups differ in how.
 */
public abstract class ProviderLookup {
    protected final Context context;
    protected final PackageManager packageManager;
    protected final String ownPackageName;

    public ProviderLookup(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.ownPackageName = context.getPackageName();
    }

    public abstract String getMasterPackage();

    /**
     * True when this package is the master.
     */
    public boolean isActive() {
        return ownPackageName.equals(getMasterPackage());
    }
}
