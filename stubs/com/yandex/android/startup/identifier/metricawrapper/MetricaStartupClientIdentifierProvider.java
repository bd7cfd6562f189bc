/*
 * Stand-in for the startup-identifier service client (outside code no registry serves). The
 * real service hands out a uuid and a device id once per install; this stand-in makes them itself
 * the first time a network is connected, keeps them in the app's preferences, and answers every
 * later request with the kept pair. With no identifiers kept and no network it answers with a
 * network error, as the service's client does. Callbacks run on the main thread.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;

import java.util.UUID;

public class MetricaStartupClientIdentifierProvider {
    public static final int ERROR_NETWORK = 1;

    private static final String PREFERENCES = "startup_client_identifiers";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public MetricaStartupClientIdentifierProvider(Context context) {
    }

    public void requestCallback(Context context, StartupClientIdentifierDataCallback callback) {
        requestStartupClientIdentifierData(context, callback);
    }

    public void requestStartupClientIdentifierData(Context context, final StartupClientIdentifierDataCallback callback) {
        final StartupClientIdentifierData data = load(context.getApplicationContext());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRequestStartupClientIdentifierComplete(data);
            }
        });
    }

    private static synchronized StartupClientIdentifierData load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (uuid == null || deviceId == null) {
            if (!isConnected(context)) {
                return new Data(null, null, ERROR_NETWORK, "network is not available");
            }
            uuid = UUID.randomUUID().toString().replace("-", "");
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_UUID, uuid).putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return new Data(uuid, deviceId, 0, null);
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static final class Data implements StartupClientIdentifierData {
        private final String uuid;
        private final String deviceId;
        private final int errorCode;
        private final String errorDescription;

        Data(String uuid, String deviceId, int errorCode, String errorDescription) {
            this.uuid = uuid;
            this.deviceId = deviceId;
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public boolean hasError() {
            return errorCode != 0;
        }

        @Override
        public boolean isNetworkError() {
            return errorCode == ERROR_NETWORK;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getErrorDescription() {
            return errorDescription;
        }
    }
}
