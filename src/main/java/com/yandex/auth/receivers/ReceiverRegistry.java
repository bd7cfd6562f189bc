/*
 * Registers receivers with a Context, building each receiver's IntentFilter from its declared
 * actions and optional data scheme, and keeps every registered receiver in a list.
 */
package com.yandex.auth.receivers;

import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public final class ReceiverRegistry {
    public final List<AuthenticationServiceReceiver> receivers;

    public ReceiverRegistry() {
        super();
        this.receivers = new ArrayList<AuthenticationServiceReceiver>();
    }

    public final void register(Context context, AuthenticationServiceReceiver receiver) {
        // The filter is built once and cached on the receiver, so registering the same receiver
        // again reuses it, while the list gains a second entry.
        if (receiver.intentFilter == null) {
            receiver.intentFilter = new IntentFilter();
            for (String action : receiver.getActions()) {
                receiver.intentFilter.addAction(action);
            }
            if (receiver.getDataScheme() != null) receiver.intentFilter.addDataScheme(receiver.getDataScheme());
        }
        context.registerReceiver(receiver, receiver.intentFilter);
        receivers.add(receiver);
    }
}
