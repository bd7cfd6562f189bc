/*
 * Sets up crash reporting in every process of the application. Only in the main process does it go
 * on to initialise data sync, the account session, places, analytics reporting and startup
 * identifier requests, and to register a screen-on broadcast receiver. logEvent sends each event
 * both to the analytics hub and to Answers. requestStartupIdentifier reuses one provider, built
 * lazily, together with a shared callback.
 */
package ru.yandex.yandextraffic;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.yandex.android.analytics.AnalyticsHub;
import com.yandex.android.metrica.MetricaApiKeyReporter;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.android.startup.identifier.metricawrapper.MetricaStartupClientIdentifierProvider;
import com.yandex.datasync.DatabaseManagerFactory;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import ru.yandex.account.session.AccountSession;
import ru.yandex.places.api.PlacesRoot;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

public class TrafficApplication extends Application {

    /**
     * One minute in milliseconds, 60000.
     */
    static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

    final Runnable refreshTask = new ApplicationStartTask(this);

    private final StartupClientIdentifierDataCallback identifierCallback = new IdentifierInitCallback(this);

    private MetricaStartupClientIdentifierProvider startupIdentifierProvider;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this,
            new Crashlytics(),
            new CrashlyticsNdk());

        // Secondary processes stop here, so Fabric is the only setup done in them.
        if (!com.yandex.runtime.Runtime.isMainProcess(this)) {
            Log.e("yandexTraffic", "wrong process");
            return;
        }

        Log.i("yandexTraffic", "correct process");

        DatabaseManagerFactory.initialize(this);
        // Resumed and then paused straight after initialisation, which leaves the manager in the
        // paused state.
        DatabaseManagerFactory.getInstance().onResume();
        DatabaseManagerFactory.getInstance().onPause();
        AccountSession.initialize(this, "0BzjHNKT48mDW5a7hymOrXuNn/oyi7zzSb9/Szs4K3BP8gko7kcw/zX+1Q73pDGO",
                "0BiyTYeW45yAUMbrh33c/K1sIrjHqR8+C2l9jcKTXunMVqnSab/rouTb0VE/oJoC");
        WidgetPreferences wp = new WidgetPreferences(this);

        MetricaStartupClientIdentifierProvider identifierProvider = new MetricaStartupClientIdentifierProvider(this);

        // Two identifier requests go out: one through a throwaway provider with an
        // IdentifierSaveCallback that gets the widget preferences, and one through the shared
        // provider with identifierCallback.
        identifierProvider.requestCallback(this, new IdentifierSaveCallback(this, wp));
        requestStartupIdentifier();

        PlacesRoot.initialize(getResources().getString(R.string.settings_home), getResources().getString(R.string.settings_work), null);

        MetricaApiKeyReporter metricaApiKeyReporter = new MetricaApiKeyReporter(this, "YOUR_METRICA_API_KEY");
        AnalyticsHub.getInstance().addReporter(metricaApiKeyReporter);

        final IntentFilter screenState = new IntentFilter(Intent.ACTION_SCREEN_ON);
        this.registerReceiver(new ScreenOnReceiver(this), screenState);
    }

    /**
     * Each entry of params becomes a custom attribute of the Answers event; params must not be
     * null, because keySet is called on it.
     */
    public static void logEvent(String name, HashMap<String, String> params) {
        AnalyticsHub.getInstance().trackEvent(name, params);

        CustomEvent event = new CustomEvent(name);
        for (String key : params.keySet()) {
            event.putCustomAttribute(key, params.get(key));
        }
        Answers.getInstance().logCustom(event);
    }

    /**
     * Builds the provider on the first call and keeps it in the field, so later calls reuse it
     * along with the same identifierCallback.
     */
    final void requestStartupIdentifier() {
        if (startupIdentifierProvider == null) {
            startupIdentifierProvider = new MetricaStartupClientIdentifierProvider(this);
        }
        startupIdentifierProvider.requestStartupClientIdentifierData(this, identifierCallback);
    }
}
