/*
 * Receives the result of a startup identifier request. When both uuid and device id are present,
 * it passes them to the account session and initialises the data-sync database manager. Otherwise
 * it waits up to TrafficApplication.ONE_MINUTE_MILLIS for a connection and then runs the
 * application's refresh task.
 */
package ru.yandex.yandextraffic;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.datasync.DatabaseManagerFactory;

import ru.yandex.account.session.AccountSession;

class IdentifierInitCallback implements StartupClientIdentifierDataCallback {
    final TrafficApplication application;

    IdentifierInitCallback(TrafficApplication application) {
        this.application = application;
    }

    @Override
    public void onRequestStartupClientIdentifierComplete(StartupClientIdentifierData data) {
        String uuid = data.getUuid();
        String devId = data.getDeviceId();
        // Both values are needed; if either one is null, neither the session nor the database
        // manager is initialised.
        if (uuid != null && devId != null) {
            AccountSession.setStartupIdentifiers(uuid, devId);
            DatabaseManagerFactory.getInstance().initialize(uuid, devId);
        } else {
            ConnectivityWaiter.start(application, application.refreshTask, TrafficApplication.ONE_MINUTE_MILLIS);
        }
    }
}
