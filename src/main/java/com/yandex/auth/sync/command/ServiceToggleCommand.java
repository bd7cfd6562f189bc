/*
 * Enables or disables this app's AuthenticationService depending on whether masterLookup and
 * authenticatorLookup report active. If only masterLookup does, it marks boot in progress, enables
 * and starts the service, and asks the previously registered authenticator package to stop its
 * own. If only authenticatorLookup does, it stops and disables the service. When both agree, it
 * only wakes the current master's provider.
 */
package com.yandex.auth.sync.command;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.yandex.auth.AuthenticationService;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.sync.AmDetector;
import com.yandex.auth.sync.BootStatus;

public final class ServiceToggleCommand extends AccountCommand {

    public ServiceToggleCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        AccountManagerFactory.resetDecision();

        boolean shouldRunAuthService = masterLookup.isActive();
        boolean authenticatorActive = authenticatorLookup.isActive();
        // Start the service when we are suggested but not the master yet
        boolean switchOnService = shouldRunAuthService && !authenticatorActive;
        // Stop the service when we are the master but no longer suggested
        boolean switchOffService = !shouldRunAuthService && authenticatorActive;

        new StringBuilder()
                .append(context.getPackageName()).append(": isSuggested = ").append(shouldRunAuthService)
                .append(", isMaster = ").append(authenticatorActive);

        if (switchOnService) {
            // Set before the service starts, so a sync running during the switch treats account
            // changes as arriving mid-boot.
            BootStatus.getInstance().inProgress = true;
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the process alive while the component state changes.
            pm.setComponentEnabledSetting(new ComponentName(context, AuthenticationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(context, AuthenticationService.class));
            context.startService(serviceIntent);

            // Stop the authenticator service of the other package
            String currentPackage = context.getPackageName();
            // The other package is asked to stop only when this lookup still names a package other
            // than this app.
            String oldAuthenticatorPackage = authenticatorLookup.getMasterPackage();

            boolean shouldStopService = oldAuthenticatorPackage != null
                    && !currentPackage.equals(oldAuthenticatorPackage);
            if (shouldStopService) {
                Intent intent = authenticatorLookup.buildAccountIntent(context, "com.yandex.action.STOP_AUTH_SERVICE");
                if (intent != null) {
                    try {
                        // A refused stop request is swallowed, so the switch still completes.
                        context.startService(intent);
                    } catch (SecurityException ignored) {
                    }
                }
            }
        } else if (switchOffService) {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(context, AuthenticationService.class);
            context.stopService(intent); // service must be stopped first
            pm.setComponentEnabledSetting(new ComponentName(context, AuthenticationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else {
            // Reached when both lookups report active, or when neither does.
            AmDetector.wakeUpAmProvider(context, masterLookup.getMasterPackage());
        }
    }
}
