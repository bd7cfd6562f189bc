/*
 * Relays package-added and package-changed broadcasts as the library's own actions, but only for
 * intents that pass the signature check. The map from system to custom actions also supplies the
 * filter's actions, and an added package is additionally passed by name to
 * AmDetector.wakeUpAmProvider.
 */
package com.yandex.auth.receivers;

import android.content.Context;
import android.content.Intent;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.sync.AmDetector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PackageActionReceiver extends AuthenticationServiceReceiver {

    private final Map<String, String> amActions;

    public PackageActionReceiver() {
        amActions = new HashMap<String, String>();
        amActions.put(Intent.ACTION_PACKAGE_ADDED, "com.yandex.auth.action.AM_PACKAGE_ADDED");
        amActions.put(Intent.ACTION_PACKAGE_CHANGED, "com.yandex.auth.action.AM_PACKAGE_CHANGED");
    }

    @Override
    public final boolean accepts(Context context, Intent intent) {
        return AuthHelper.hasMatchingSignature(context, intent, false);
    }

    @Override
    public final void process(Context context, Intent intent) {
        final String amAction = amActions.get(intent.getAction());
        new StringBuilder("onProcess intent ").append(intent.getAction()).append(" mapped am action is ").append(amAction);
        if (amAction != null) {
            // The forwarded intent keeps the original data URI, so its receivers still get the
            // package: URI.
            Intent i = new Intent(amAction, intent.getData());
            context.sendBroadcast(i);
            new StringBuilder("Sent broadcast with intent: ").append(i.toString());
        }

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // For a package: URI the scheme-specific part is the bare package name, e.g.
            // package:com.example.app gives com.example.app.
            AmDetector.wakeUpAmProvider(context, intent.getData().getSchemeSpecificPart());
        }
    }

    @Override
    public final Collection<String> getActions() {
        return amActions.keySet();
    }

    @Override
    public final String getDataScheme() {
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        return "package";
    }
}
