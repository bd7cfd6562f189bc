/*
 * Compares the host app's manifest with what the account library needs, reporting each mismatch
 * through reportError. The constructor captures the app context, its package name and the debug
 * flag; all later checks read them. Component checks look a class up in PackageManager by a
 * ConfigKeys kind, then optionally check the permission guarding it or whether it resolves an
 * intent built from an IntentFilter. verifyProvider and verifyService inspect the provider and
 * authenticator service the caller has already looked up. Checks keep running after a logged
 * problem, so one pass can report several.
 */
package com.yandex.auth.config;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

import java.util.List;
import java.util.Locale;

/**
 * Checks the host app's manifest against what the library needs. A problem is an error in a
 * debug app (IllegalStateException) and a log entry otherwise.
 */
public final class ManifestVerifier {
    /**
     * Tag shared by the warnings for optional components and by every logOrThrow call.
     */
    private static final String TAG = AndroidUtils.buildLogTag(ManifestVerifier.class);

    public static final String[] INTERNET_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };

    /**
     * Account-related permission names; all but GET_ACCOUNTS are given as literal strings instead
     * of Manifest constants.
     */
    public static final String[] ACCOUNT_PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS,
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.AUTHENTICATE_ACCOUNTS",
            "android.permission.USE_CREDENTIALS",
    };

    /**
     * Kind codes that choose which PackageManager lookup findComponent and checkIntentFilter use;
     * any value other than SERVICE or RECEIVER falls to the activity branch.
     */
    public static final class ConfigKeys {
        public static final int ACTIVITY = 1;
        public static final int SERVICE = 2;
        public static final int RECEIVER = 3;

        private ConfigKeys() {}
    }

    /**
     * Null when no holder is given; packageName is then null too.
     */
    public final Context context;
    public final String packageName;
    public final boolean debug;

    public ManifestVerifier(ContextHolder holder, AuthAppConfig config) {
        this.context = holder != null ? holder.getBaseContext() : null;
        this.packageName = context != null ? context.getPackageName() : null;
        // A null config counts as a release app, so problems are only logged.
        this.debug = config != null && config.isDebugApp();
    }

    /**
     * Every failed check ends here; in a debug app the throw stops the checks that would follow.
     */
    public void reportError(String message) {
        AuthHelper.logOrThrow(TAG, message, debug, null);
    }

    /**
     * Static, so the caller passes the debug flag itself; the exception's text is appended
     * directly after the message with no separator.
     */
    public static void reportException(boolean debug, String message, Exception e) {
        AuthHelper.logOrThrow(TAG, message + e, debug, e);
    }

    /**
     * Locale.US keeps the messages the same whatever the device locale.
     */
    public static String formatMessage(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Scans the uses-permission entries; a null array, as PackageInfo has when fetched without
     * GET_PERMISSIONS or when nothing is requested, gives false.
     */
    public static boolean usesPermission(PackageInfo info, String permission) {
        if (info.requestedPermissions != null) {
            for (String requested : info.requestedPermissions) {
                if (permission.equals(requested)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan over the permissions the app defines itself (permission elements), matched by
     * name.
     */
    public static boolean declaresPermission(PackageInfo info, String permission) {
        if (info.permissions != null) {
            for (PermissionInfo declared : info.permissions) {
                if (permission.equals(declared.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The permission that guards the AM provider and the cross-app screens; it is the app's own
     * (declared and used).
     */
    public String getBackupPermission() {
        // A debug app is expected to guard with the _DEBUG name, so a debug build and a release
        // build define different permissions.
        return debug ? "com.yandex.permission.READ_CREDENTIALS_DEBUG" : "com.yandex.permission.READ_CREDENTIALS";
    }

    /**
     * Throws NameNotFoundException when the class is not declared for that kind; callers rely on
     * that exception as the "missing" signal.
     */
    private ComponentInfo findComponent(PackageManager pm, ComponentName name, int key, int flags)
            throws PackageManager.NameNotFoundException {
        switch (key) {
            case ConfigKeys.SERVICE:
                return pm.getServiceInfo(name, flags);
            case ConfigKeys.RECEIVER:
                return pm.getReceiverInfo(name, flags);
            default:
                return pm.getActivityInfo(name, flags);
        }
    }

    /**
     * A required component must be declared; an optional one is only noted when missing.
     */
    public ComponentName verifyComponent(PackageManager pm, String className, String purpose, int key,
            boolean required) {
        ComponentName name = new ComponentName(packageName, className);
        try {
            // Flags 0 because only existence matters; the returned info is discarded.
            findComponent(pm, name, key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            String message = formatMessage("AM verification error: %s is not declared in manifest. It is needed for %s",
                    className, purpose);
            if (required) {
                reportError(message);
            } else {
                // A missing optional component only warns, even in a debug app.
                Log.w(TAG, message);
            }
        }
        // The name is returned whether or not the component was found.
        return name;
    }

    public ComponentName verifyProtectedComponent(PackageManager pm, String className, String purpose, int key,
            boolean required, String permission) {
        ComponentName name = verifyComponent(pm, className, purpose, key, required);
        try {
            // Looked up a second time to read its permission; if it is missing, verifyComponent
            // has already reported that, so the catch below stays silent.
            ComponentInfo info = findComponent(pm, name, key, 0);
            // getReceiverInfo also returns an ActivityInfo, so receivers take the ActivityInfo
            // branch; any other info type yields null and is reported as unprotected.
            String actual = info instanceof ServiceInfo ? ((ServiceInfo) info).permission
                    : info instanceof android.content.pm.ActivityInfo ? ((android.content.pm.ActivityInfo) info).permission
                    : null;
            // Called on the expected permission, so that argument must not be null; a component
            // without a permission attribute gives null here and fails the check.
            if (!permission.equals(actual)) {
                reportError(formatMessage("AM verification error: %s must be protected by %s", className, permission));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // already reported
        }
        return name;
    }

    public IntentFilter createIntentFilter(String action, String data, String category) {
        IntentFilter filter = new IntentFilter(action);
        if (data != null) {
            Uri uri = Uri.parse(data);
            filter.addDataScheme(uri.getScheme());
            if (uri.getHost() != null) {
                filter.addDataAuthority(uri.getHost(), null);
            }
        }
        if (category != null) {
            filter.addCategory(category);
        }
        return filter;
    }

    public void verifyIntentFilter(PackageManager pm, String className, IntentFilter filter, int key) {
        checkIntentFilter(pm, className, filter, key, true);
    }

    /**
     * Whether the component receives intents the filter describes; a required filter that is
     * missing is reported.
     */
    public boolean checkIntentFilter(PackageManager pm, String className, IntentFilter filter, int key,
            boolean required) {
        // The probe intent uses only the first action, scheme, authority and category of the
        // filter; any further entries are not tested.
        Intent intent = new Intent(filter.getAction(0));
        if (filter.countDataSchemes() > 0) {
            String authority = filter.countDataAuthorities() > 0 ? filter.getDataAuthority(0).getHost() : "";
            intent.setData(Uri.parse(filter.getDataScheme(0) + "://" + authority));
        }
        if (filter.countCategories() > 0) {
            intent.addCategory(filter.getCategory(0));
        }
        // Restricting to the host package means only this app's components can match.
        intent.setPackage(packageName);
        List<ResolveInfo> found;
        switch (key) {
            case ConfigKeys.SERVICE:
                found = pm.queryIntentServices(intent, 0);
                break;
            case ConfigKeys.RECEIVER:
                found = pm.queryBroadcastReceivers(intent, 0);
                break;
            default:
                found = pm.queryIntentActivities(intent, 0);
        }
        if (found != null) {
            for (ResolveInfo info : found) {
                // Activities and receivers resolve with activityInfo, services with serviceInfo;
                // name is the fully qualified class name, so className must be given that way to
                // match.
                ComponentInfo component = info.activityInfo != null ? info.activityInfo : info.serviceInfo;
                if (component != null && className.equals(component.name)) {
                    return true;
                }
            }
        }
        // An optional filter that does not resolve just returns false without a report.
        if (required) {
            reportError(formatMessage("AM verification error: %s has no intent-filter for %s", className, intent));
        }
        return false;
    }

    /**
     * The AM provider must exist, be exported and be readable only with the backup permission.
     */
    public void verifyProvider(ProviderInfo info) {
        // Null means no provider was found, so nothing else can be checked.
        if (info == null) {
            reportError(formatMessage("AM verification error: declare a provider extending "
                    + "com.yandex.auth.sync.AccountProvider with android:readPermission=\"%s\"", getBackupPermission()));
            return;
        }
        // Export and read permission are checked independently, so both can be reported for one
        // provider.
        if (!info.exported) {
            reportError(formatMessage("AM verification error: provider %s must be exported", info.name));
        }
        if (!getBackupPermission().equals(info.readPermission)) {
            reportError(formatMessage("AM verification error: provider %s must have android:readPermission=\"%s\"",
                    info.name, getBackupPermission()));
        }
    }

    /**
     * The AM service must be com.yandex.auth.AuthenticationService with its authenticator
     * meta-data.
     */
    public void verifyService(PackageManager pm, ResolveInfo info) {
        if (info == null || info.serviceInfo == null) {
            reportError("AM verification error: declare com.yandex.auth.AuthenticationService with the "
                    + "android.accounts.AccountAuthenticator intent-filter");
            return;
        }
        // An unexpected service class is reported, but its meta-data is still checked.
        if (!"com.yandex.auth.AuthenticationService".equals(info.serviceInfo.name)) {
            reportError(formatMessage("AM verification error: unexpected AM service %s", info.serviceInfo.name));
        }
        try {
            // Fetched again with GET_META_DATA because the ResolveInfo passed in may come from a
            // query without that flag, whose metaData is null.
            Bundle metaData = pm.getServiceInfo(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData == null || !metaData.containsKey("android.accounts.AccountAuthenticator")) {
                reportError("AM verification error: AuthenticationService needs <meta-data "
                        + "android:name=\"android.accounts.AccountAuthenticator\" android:resource=\"@xml/authenticator\" />");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The exception text names the component that could not be found.
            reportError(formatMessage("AM verification error: %s", e));
        }
    }
}
