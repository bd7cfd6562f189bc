/*
 * Broadcast receiver base that runs a subclass's process step only when its accepts check passes;
 * subclasses also report the actions and data scheme they listen for.
 */
package com.yandex.auth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collection;

/**
 * A receiver AuthenticationService registers while it runs; it handles only the intents it
 * accepts.
 */
public abstract class AuthenticationServiceReceiver extends BroadcastReceiver {
    IntentFilter intentFilter;

    /**
     * Final, so every subclass keeps the accepts gate in front of process.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (accepts(context, intent)) {
            process(context, intent);
        }
    }

    public abstract boolean accepts(Context context, Intent intent);

    public abstract void process(Context context, Intent intent);

    public abstract Collection<String> getActions();

    public abstract String getDataScheme();
}
