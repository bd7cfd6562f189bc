/*
 * Checks what the application's onCreate sets up in the main process and leaves out in a secondary
 * one. It also checks how the startup identifier request waits for a network. registered scans the
 * receivers Robolectric recorded for a class name plus action, and waiting uses it to see whether
 * ConnectivityWaiter's receiver is registered. SecondaryProcessApplication reports the running
 * process under a ":remote" name before the normal onCreate runs.
 */
package ru.yandex.yandextraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.crashlytics.android.answers.Answers;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import ru.yandex.places.api.PlacesRoot;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void onCreateStartsAccountsIdentifiersPlacesAndTheScreenReceiver() {
        TrafficApplication app = (TrafficApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppStartup.isInitialized());
        assertNotNull(new WidgetPreferences(app).getUuid());
        assertNotNull(PlacesRoot.loadModel());
        assertTrue(registered(ScreenOnReceiver.class.getName(), Intent.ACTION_SCREEN_ON));

        TrafficApplication.logEvent("widget.set", new HashMap<>(Collections.singletonMap("size", "big")));
        // Both analytics libraries must record the event; the map prints as {size=big}, and the
        // first library's entry is only required to contain it.
        assertTrue(last(YandexMetrica.getReportedEvents()).contains("widget.set {size=big}"));
        assertEquals("widget.set {size=big}", last(Answers.getInstance().getLoggedEvents()));
    }

    @Test
    @Config(application = SecondaryProcessApplication.class)
    public void aSecondaryProcessStopsAfterCrashReporting() {
        TrafficApplication app = (TrafficApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        // In a secondary process neither the account-change receiver nor the screen-on receiver is
        // registered.
        assertFalse(registered("ru.yandex.account.session.AccountDeletionReceiver", "com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED"));
        assertFalse(registered(ScreenOnReceiver.class.getName(), Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void withoutNetworkTheIdentifierRequestWaitsAndAsksAgain() {
        TrafficApplication app = (TrafficApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the stored identifiers and the active network gives the request something to
        // fetch and no way to fetch it.
        app.getSharedPreferences("startup_client_identifiers", Context.MODE_PRIVATE).edit().clear().commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        app.requestStartupIdentifier();
        shadowOf(Looper.getMainLooper()).idle();
        // With no network, the request registers the connectivity receiver and waits.
        assertTrue(waiting());

        // the timeout asks again; still no network, so it waits again
        shadowOf(Looper.getMainLooper()).idleFor(TrafficApplication.ONE_MINUTE_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(waiting());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network plus CONNECTIVITY_ACTION wakes the receiver; afterwards it
        // must be gone and a uuid stored.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting());
        assertNotNull(app.getSharedPreferences("startup_client_identifiers", Context.MODE_PRIVATE).getString("uuid", null));
    }

    public static class SecondaryProcessApplication extends TrafficApplication {
        @Override
        public void onCreate() {
            // The process is named after the package plus ":remote" and uses this pid; it is set
            // before super.onCreate so that startup sees it.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    getPackageName() + ":remote", android.os.Process.myPid(), null);
            shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
            super.onCreate();
        }
    }

    private static boolean waiting() {
        // The receiver is a nested class, so its runtime name contains "$".
        return registered(ConnectivityWaiter.class.getName() + "$ConnectivityReceiver", ConnectivityManager.CONNECTIVITY_ACTION);
    }

    static boolean registered(String receiverClass, String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Both the class name and an action in the filter must match; the same receiver
            // registered for another action does not count.
            if (wrapper.broadcastReceiver.getClass().getName().equals(receiverClass) && wrapper.intentFilter.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    private static String last(java.util.List<String> events) {
        // Throws IndexOutOfBoundsException when no event was recorded.
        return events.get(events.size() - 1);
    }
}
