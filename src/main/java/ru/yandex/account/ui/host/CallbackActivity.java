/*
 * Activity base that sends the results of activities it starts to per-request callbacks, forwards
 * pause and resume to its listener group and to the datasync database manager, and lets its back
 * stack consume back presses before the default handling.
 */
package ru.yandex.account.ui.host;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.yandex.datasync.DatabaseManagerFactory;

import ru.yandex.account.ui.ActivityResultCallback;
import ru.yandex.account.ui.ListenerGroup;

public class CallbackActivity extends Activity {
    // Callbacks keyed by the request code they were started with.
    private static final SparseArray<ActivityResultCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Shared by all instances, so request codes stay unique across activities, just as the
     * callback map they key is shared.
     */
    private static int requestCounter = 0;
    private final BackStack backStack = new BackStack();
    private final ListenerGroup listenerGroup = new ListenerGroup();

    @Override
    protected void onResume() {
        super.onResume();
        this.listenerGroup.notifyResumed();
        DatabaseManagerFactory.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.listenerGroup.notifyPaused();
        DatabaseManagerFactory.getInstance().onPause();
    }

    @Override
    public void onBackPressed() {
        if (!this.backStack.popAndDismiss()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes go to the default handling. Each callback is removed after it
        // runs, so a request code is answered only once.
        ActivityResultCallback cb = pendingCallbacks.get(requestCode);
        if (cb != null) {
            cb.onActivityResult(this, resultCode, data);
            pendingCallbacks.remove(requestCode);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startActivityForCallback(Intent intent, ActivityResultCallback callback) {
        // Incremented before use, so the first request code is 1.
        requestCounter++;
        pendingCallbacks.put(requestCounter, callback);
        startActivityForResult(intent, requestCounter);
    }
}
