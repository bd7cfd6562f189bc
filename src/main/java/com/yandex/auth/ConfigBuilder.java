/*
 * Builds account-library configurations and carries them between components as serialized bytes.
 * getProdBuilder or getTestBuilder fills a ConfigData with the package, debug flag, affinity, one
 * service and the hosts, the setters add client values, and build returns an AmConfig over a fresh
 * copy. putToIntent and toBundle store the bytes under EXTRA_CONFIG, and configFromBundle or
 * configFromActivityIntent read them back. The static host overrides are read only in the
 * constructor, so setDefaultHosts must run before a builder is created.
 */
package com.yandex.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.yandex.android.analytics.Reporter;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Builds an AmConfig. The prod and test builders differ in affinity and hosts; the hosts can be
 * pointed elsewhere for the whole process with setDefaultHosts (a stand-in server on this machine).
 */
public class ConfigBuilder {
    public static final String EXTRA_CONFIG = "com.yandex.auth.CONFIG";

    private static String sOauthHost;
    private static String sRegistratorHost;
    /**
     * Read only while sOauthHost is set; without an override every host is secure.
     */
    private static boolean sOauthSecure = true;

    private final ConfigData data = new ConfigData();

    private ConfigBuilder(Context context, boolean forceRelease, AmTypes.Service service,
            AmTypes.Affinity affinity) {
        data.mPackageName = context.getPackageName();
        // A debuggable app counts as debug unless forceRelease is passed, which forces release
        // behaviour even in a debug build.
        data.mIsDebugApp = !forceRelease
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        data.mAffinity = affinity;
        data.mServices = new AmTypes.Service[] { service };
        boolean test = affinity == AmTypes.Affinity.TEST;
        // An override replaces the host for both affinities; without one, TEST picks the test host
        // and every other affinity the prod host.
        data.mOauthHost = sOauthHost != null ? sOauthHost
                : test ? "oauth-test.sso.example" : "oauth.sso.example";
        data.mOauthSecure = sOauthHost != null ? sOauthSecure : true;
        data.mRegistratorHost = sRegistratorHost != null ? sRegistratorHost
                : test ? "registrator-test.sso.example" : "registrator.sso.example";
        // The team OAuth host follows the OAuth override but has no test variant.
        data.mYtOauthHost = sOauthHost != null ? sOauthHost : "oauth-team.sso.example";
        // Team and payment OAuth take the same security flag as OAuth.
        data.mYtOauthSecure = data.mOauthSecure;
        data.mPaymentOauthSecure = data.mOauthSecure;
    }

    /**
     * Points the OAuth and registrator hosts of every builder made afterwards at the given
     * host[:port] values; null restores the built-in hosts.
     */
    public static void setDefaultHosts(String oauthHost, boolean oauthSecure, String registratorHost) {
        // Example: a non-null OAuth host with oauthSecure false makes OAuth, team OAuth and
        // payment OAuth insecure in later builders, while a null registrator host keeps the
        // built-in registrator host.
        sOauthHost = oauthHost;
        sOauthSecure = oauthSecure;
        sRegistratorHost = registratorHost;
    }

    public static ConfigBuilder getProdBuilder(Context context, boolean forceRelease,
            AmTypes.Service service) {
        return new ConfigBuilder(context, forceRelease, service, AmTypes.Affinity.PROD);
    }

    public static ConfigBuilder getTestBuilder(Context context, boolean forceRelease,
            AmTypes.Service service) {
        return new ConfigBuilder(context, forceRelease, service, AmTypes.Affinity.TEST);
    }

    public ConfigBuilder setTheme(AmTypes.Theme theme) {
        data.mTheme = theme;
        return this;
    }

    public ConfigBuilder setClientId(String clientId) {
        data.mClientId = clientId;
        return this;
    }

    public ConfigBuilder setClientSecret(String clientSecret) {
        data.mClientSecret = clientSecret;
        return this;
    }

    public ConfigBuilder setXtokenClientId(String clientId) {
        data.mXtokenClientId = clientId;
        return this;
    }

    public ConfigBuilder setXtokenClientSecret(String clientSecret) {
        data.mXtokenClientSecret = clientSecret;
        return this;
    }

    public ConfigBuilder setAnalyticsTracker(Reporter reporter) {
        // Writes a static field of AuthHelper, so it affects the whole process rather than only
        // the config this builder makes.
        AuthHelper.analyticsReporter = reporter;
        return this;
    }

    public ConfigBuilder setIdentifierProvider(StartupClientIdentifierProvider provider) {
        // Like setAnalyticsTracker, stored statically in AuthHelper and not in the config.
        AuthHelper.startupIdentifierProvider = provider;
        return this;
    }

    public ConfigBuilder setUidRequired(boolean uidRequired) {
        data.mUidRequired = uidRequired;
        return this;
    }

    /**
     * Each call gives a config of its own, so later setter calls do not change configs built
     * before.
     */
    public AmConfig build() {
        // Copies by writing the data to bytes and reading them back; a failed write throws
        // IllegalStateException from toBytes.
        return new AmConfig(fromBytes(data.toBytes()));
    }

    public static void putToIntent(AmConfig config, Intent intent) {
        intent.putExtra(EXTRA_CONFIG, config.toBytes());
    }

    public static Bundle toBundle(AmConfig config) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(EXTRA_CONFIG, config.toBytes());
        return bundle;
    }

    /**
     * A missing or unreadable config gives null.
     */
    public static AmConfig configFromBundle(Bundle bundle) {
        // A null bundle or an absent key gives null without trying to deserialize.
        byte[] bytes = bundle != null ? bundle.getByteArray(EXTRA_CONFIG) : null;
        ConfigData config = bytes != null ? fromBytes(bytes) : null;
        return config != null ? new AmConfig(config) : null;
    }

    public static AmConfig configFromActivityIntent(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null ? configFromBundle(intent.getExtras()) : null;
    }

    private static ConfigData fromBytes(byte[] bytes) {
        try {
            ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                // Any failure, including a class mismatch or bytes holding another type, is caught
                // below and gives null.
                return (ConfigData) stream.readObject();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
