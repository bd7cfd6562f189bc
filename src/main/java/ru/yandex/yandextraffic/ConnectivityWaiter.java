/*
 * Runs a callback once, when a connected network appears or a timeout passes, whichever comes
 * first. start registers a connectivity broadcast receiver and posts a timeout task on the main
 * looper. Both paths end in fire, which calls stop to unregister the receiver and cancel the
 * timeout, then runs the callback. The owner can also call stop directly to give up waiting
 * without running the callback.
 */
package ru.yandex.yandextraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class ConnectivityWaiter {
    private final Runnable callback;
    private final Context context;
    private final ConnectivityReceiver receiver = new ConnectivityReceiver();
    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread called
     * start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new WaiterTimeoutTask(this);

    private ConnectivityWaiter(Context context, Runnable callback, long timeoutMillis) {
        this.context = context;
        this.callback = callback;

        context.registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    public static ConnectivityWaiter start(Context context, Runnable callback, long timeoutMillis) {
        return new ConnectivityWaiter(context, callback, timeoutMillis);
    }

    /**
     * Must run at most once per waiter, since unregisterReceiver throws IllegalArgumentException
     * for a receiver that is no longer registered.
     */
    public void stop() {
        handler.removeCallbacks(timeoutTask);
        context.unregisterReceiver(receiver);
    }

    final void fire() {
        // stop runs before the callback so that neither the receiver nor the timeout can fire it a
        // second time.
        stop();
        callback.run();
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // Only a connected active network fires; broadcasts reporting no network or a lost
                // connection are ignored.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    fire();
                }
            }
        }
    }
}
