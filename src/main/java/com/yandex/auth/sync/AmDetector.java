/*
 * Finds the account-library providers installed on the device by their read permission and picks
 * one provider per package. Packages are scored by the version in their meta-data or by the score
 * their provider returns. wakeUpAmProvider connects once to a package's provider to start it. A
 * missing package, provider or score comes back as an empty list, null or 0.
 */
package com.yandex.auth.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.yandex.auth.sync.database.TokenProviderReader;
import com.yandex.auth.util.AccountUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds the account-library installations on the device: an AM provider is a content provider
 * readable only with the READ_CREDENTIALS permission; a package's score is its library version
 * (meta-data com.yandex.auth.VERSION).
 */
public final class AmDetector {
    public static final String VERSION_META_DATA = "com.yandex.auth.VERSION";
    static final String READ_CREDENTIALS = "com.yandex.permission.READ_CREDENTIALS";
    static final String READ_CREDENTIALS_DEBUG = "com.yandex.permission.READ_CREDENTIALS_DEBUG";

    private AmDetector() {}

    /**
     * A provider counts only if it has an authority and its read permission is exactly the plain
     * or the debug credentials permission.
     */
    private static boolean isAmProvider(ProviderInfo info) {
        return info != null && info.authority != null
                && (READ_CREDENTIALS.equals(info.readPermission) || READ_CREDENTIALS_DEBUG.equals(info.readPermission));
    }

    /**
     * The AM providers of all packages (this one included).
     */
    public static Collection<ProviderInfo> findProviders(PackageManager pm, String ownPackageName) {
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        // GET_PROVIDERS is needed for PackageInfo.providers to be filled; without it, that array
        // is null for every package.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packages != null) {
            for (PackageInfo info : packages) {
                if (info.providers != null) {
                    for (ProviderInfo provider : info.providers) {
                        if (isAmProvider(provider)) {
                            result.add(provider);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The AM providers of one package.
     */
    public static Collection<ProviderInfo> findPackageProviders(PackageManager pm, String packageName) {
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        try {
            // An unknown package name goes to the catch below and yields an empty list.
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (isAmProvider(provider)) {
                        result.add(provider);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return result;
    }

    /**
     * The services of one package that act as the system account authenticator.
     */
    public static Collection<ResolveInfo> findAuthenticatorServices(PackageManager pm, String packageName) {
        // This is the platform's intent action for account authenticator services; setting the
        // package restricts the match to that package's own services.
        Intent intent = new Intent("android.accounts.AccountAuthenticator");
        intent.setPackage(packageName);
        List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        return services != null ? services : Collections.<ResolveInfo>emptyList();
    }

    public static ProviderInfo getProviderInfo(PackageManager pm, String packageName) {
        if (packageName == null) {
            return null;
        }
        Collection<ProviderInfo> providers = findPackageProviders(pm, packageName);
        // When a package declares several AM providers, the first one the package manager lists is
        // used.
        return providers.isEmpty() ? null : providers.iterator().next();
    }

    /**
     * The library version the package declares, 0 when it declares none.
     */
    public static float getPackageScore(PackageManager pm, String packageName) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The value's type depends on how the manifest writes it: a numeric literal arrives as
            // a Number, and other text arrives as a String.
            Object value = metaData != null ? metaData.get(VERSION_META_DATA) : null;
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            } else if (value != null) {
                // For example, the string "2.5" gives 2.5f, while text that is not a number throws
                // NumberFormatException and the method returns 0.
                return Float.parseFloat(value.toString());
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (NumberFormatException ignored) {
        }
        return 0f;
    }

    public static float getLibraryVersion(PackageManager pm, String packageName) {
        return getPackageScore(pm, packageName);
    }

    /**
     * The score the provider itself reports (its "score" resource), 0 when it reports none.
     */
    public static float getProviderScore(TokenProviderReader reader, ProviderInfo info) {
        // The provider's score resource is read as a single string; null means the provider
        // returned none.
        String score = reader.readToken(AccountUtils.buildUri(info.authority, "score"));
        try {
            // A null or unparsable reply scores 0, the same as a package with no version
            // meta-data.
            return score != null ? Float.parseFloat(score) : 0f;
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Starts the given package's AM provider (and so its process) by connecting to it once.
     */
    public static void wakeUpAmProvider(Context context, String packageName) {
        ProviderInfo info = getProviderInfo(context.getPackageManager(), packageName);
        if (info == null) {
            return;
        }
        // A SecurityException, thrown when this app lacks the provider's permission, is ignored.
        try {
            // A provider's authority attribute may list several authorities separated by
            // semicolons, so only the first is used to connect.
            ContentProviderClient client = context.getContentResolver()
                    .acquireUnstableContentProviderClient(info.authority.split(";")[0]);
            // Acquiring the client is what starts the provider's process, and releasing it at once
            // keeps no connection open. A null client means no provider answered for that
            // authority.
            if (client != null) {
                client.release();
            }
        } catch (SecurityException ignored) {
        }
    }
}
