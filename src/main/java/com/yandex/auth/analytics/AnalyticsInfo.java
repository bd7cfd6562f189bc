/*
 * Process-wide holder of the values behind analytics parameters: the library's fixed build and
 * version strings, the host package and version name, and the device id and uuid.
 * setIdentifierProvider must run first, as StartupState does, or requestIdentifiers returns false
 * without asking anyone. Identifiers can also come from a config through setConfig, and
 * applyConfig copies the known ones into a config that lacks them. Identifiers are replaced only
 * by non-null values, so a later empty answer never erases one already known.
 */
package com.yandex.auth.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.AmConfig;

/**
 * What the library knows for its statistics: the host's identifiers (from the startup identifier
 * provider or a config) and the library/app versions.
 */
public final class AnalyticsInfo {
    private static final AnalyticsInfo instance = new AnalyticsInfo();

    public final String amBuild = "3051";
    public final String amVersion = "4.62";
    public String masterPackage;
    public String masterVersion;
    public String clientPackage;
    public String clientVersion;

    private Context context;
    private StartupClientIdentifierProvider provider;
    private volatile String deviceId;
    private volatile String uuid;

    private AnalyticsInfo() {}

    public static AnalyticsInfo getInstance() {
        return instance;
    }

    public synchronized void setIdentifierProvider(Context context, StartupClientIdentifierProvider provider) {
        // The application context is kept when available, so holding it does not keep an Activity
        // alive; otherwise the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.provider = provider;
        this.clientPackage = this.context.getPackageName();
        // If the package cannot be found, clientVersion keeps its previous value, which is null on
        // the first call.
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(clientPackage, 0);
            this.clientVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * With request, missing identifiers are asked from the provider first (this may block).
     */
    public String getUuid(boolean request) {
        if (uuid == null && request) {
            requestIdentifiers();
        }
        return uuid;
    }

    public String getDeviceId(boolean request) {
        if (deviceId == null && request) {
            requestIdentifiers();
        }
        return deviceId;
    }

    /**
     * Asks the provider for the identifiers; false when it has none to give.
     */
    public boolean requestIdentifiers() {
        StartupClientIdentifierProvider current;
        Context currentContext;
        // Provider and context are read under the lock, but the blocking request runs outside it,
        // so a slow provider does not hold up setIdentifierProvider.
        synchronized (this) {
            current = provider;
            currentContext = context;
        }
        if (current == null || currentContext == null) {
            return false;
        }
        StartupClientIdentifierData data = current.requestBlocking(currentContext);
        if (data == null || data.hasError()) {
            return false;
        }
        if (data.getUuid() != null) {
            uuid = data.getUuid();
        }
        if (data.getDeviceId() != null) {
            deviceId = data.getDeviceId();
        }
        // True only when both ids are known, possibly from earlier calls or a config. Example:
        // provider returns only a uuid, deviceId was set earlier by setConfig: the result is true.
        return uuid != null && deviceId != null;
    }

    /**
     * Takes the identifiers a config carries.
     */
    public void setConfig(AmConfig config) {
        if (config == null) {
            return;
        }
        // A config's non-null ids override those already held; null ones leave them unchanged.
        if (config.config.mUuid != null) {
            uuid = config.config.mUuid;
        }
        if (config.config.mDeviceId != null) {
            deviceId = config.config.mDeviceId;
        }
        if (config.getPackageName() != null) {
            clientPackage = config.getPackageName();
        }
    }

    /**
     * Gives a config the identifiers it lacks.
     */
    public void applyConfig(AmConfig config) {
        if (config.config.mUuid == null && uuid != null) {
            config.setUuid(uuid);
        }
        if (config.config.mDeviceId == null && deviceId != null) {
            config.setDeviceId(deviceId);
        }
    }
}
