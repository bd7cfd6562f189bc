package com.yandex.auth.analytics;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * The host app's side of the identifier exchange: asked with code 101 and a "receiver", it sends
 * its device id and uuid to that receiver. Also counts the library's resumed screens.
 */
public final class AnalyticsReceivers extends ResultReceiver {
    public static final int REQUEST_IDENTIFIERS = 101;
    private static volatile AnalyticsReceivers instance;
    private static int resumedActivities;

    private AnalyticsReceivers() {
        super(null);
    }

    public static AnalyticsReceivers getInstance() {
        if (instance == null) {
            synchronized (AnalyticsReceivers.class) {
                if (instance == null) {
                    instance = new AnalyticsReceivers();
                }
            }
        }
        return instance;
    }

    public static ResultReceiver getDefaultReceiver() {
        return getInstance();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode != REQUEST_IDENTIFIERS || resultData == null) {
            return;
        }
        final ResultReceiver receiver = resultData.getParcelable("receiver");
        if (receiver == null) {
            return;
        }
        // the identifier request may block; the asking side waits with a timeout
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsInfo info = AnalyticsInfo.getInstance();
                Bundle ids = new Bundle();
                ids.putString(AnalyticsIdentifiers.DEVICE_ID, info.getDeviceId(true));
                ids.putString(AnalyticsIdentifiers.UUID, info.getUuid(true));
                receiver.send(0, ids);
            }
        }, "am-identifiers").start();
    }

    public static synchronized void activityResumed() {
        resumedActivities++;
    }

    public static synchronized void activityPaused() {
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    public static synchronized boolean hasResumedActivity() {
        return resumedActivities > 0;
    }
}
