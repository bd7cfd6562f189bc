package ru.yandex.yandextraffic.settings;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.yandex.auth.AmTypes;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.datasync.DatabaseManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import ru.yandex.account.session.AccountSession;
import ru.yandex.account.ui.host.CallbackActivity;
import ru.yandex.places.api.PlacesRoot;
import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.TrafficInformerWide;
import ru.yandex.yandextraffic.WidgetTestSupport;
import ru.yandex.yandextraffic.api.TrafficApi;
import trafficdata.TrafficDataServer;

/**
 * Steps the settings tests share: the traffic data stand-in, the application's start, a widget
 * placed on the home screen, opening the screen for it and waiting for its background tasks.
 */
public final class SettingsTestSupport {
    public static final String SERVER_PROPERTY = "ru.yandex.yandextraffic.api.server";
    static PassportFixture passport;

    private SettingsTestSupport() {
    }

    /**
     * Starts the stand-in servers and does what the application's start does for this screen;
     * nobody is signed in.
     */
    public static TrafficDataServer start() throws Exception {
        // caches in static fields outlive a test in Robolectric's class loader
        WidgetTestSupport.resetStatics();
        clear("ru.yandex.yandextraffic.preferences.WidgetPreferences", "listeners");
        // a fetch of an earlier test whose answer can no longer be delivered would hold up the
        // shared serial executor: it is ended as an interrupted fetch ends
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("com.android.volley.toolbox.RequestFuture")) {
                    thread.getKey().interrupt();
                    break;
                }
            }
        }
        TrafficDataServer server = TrafficDataServer.start(0);
        System.setProperty(SERVER_PROPERTY, server.url());
        Context context = RuntimeEnvironment.getApplication();
        passport = new PassportFixture();
        passport.start(context);
        AccountSession.initialize(context, PassportFixture.CLIENT_ID, PassportFixture.CLIENT_SECRET);
        new AccountSession(Robolectric.buildActivity(CallbackActivity.class).get()).logOut();
        DatabaseManagerFactory.initialize(context);
        PlacesRoot.initialize(context.getString(R.string.settings_home), context.getString(R.string.settings_work), null);
        return server;
    }

    /**
     * The serial executor is shared by all tests: the screen's fetches end first while the server
     * still answers, or a fetch cut off by the shutdown would hold up later tasks.
     */
    public static void stop(TrafficDataServer server) throws Exception {
        for (int round = 0; round < 5; round++) {
            final boolean[] drained = {false};
            AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
            for (int i = 0; i < 500 && !drained[0]; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // tasks that the finished ones posted get their own round
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        TrafficApi.shutdown();
        System.clearProperty(SERVER_PROPERTY);
        if (server != null) {
            server.stop();
        }
        if (passport != null) {
            passport.stop();
            passport = null;
        }
    }

    /** An account of the account library (known to the passport stand-in). */
    public static YandexAccount addAccount(String login, String uid) {
        String xToken = passport.server.addUser(login, uid, login);
        YandexAccount account = YandexAccount.newInstance(login, xToken, "login", uid, AmTypes.Affinity.PROD);
        YandexAccountManager.from(RuntimeEnvironment.getApplication()).addAccount(account);
        return account;
    }

    /** Signed in before the app started: the library's current account, read at the start. */
    public static void signIn(String login, String uid) {
        Context context = RuntimeEnvironment.getApplication();
        YandexAccountManager.from(context).setCurrentAccount(addAccount(login, uid));
        AccountSession.initialize(context, PassportFixture.CLIENT_ID, PassportFixture.CLIENT_SECRET);
    }

    private static void clear(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((java.util.Collection<?>) value).clear();
        }
    }

    /** A widget put on the home screen: the provider gets its update as from the launcher. */
    public static int placeWidget() {
        Context context = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TrafficInformerWide.class, R.layout.widget_layout_map);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The screen as the launcher opens it to configure the widget (or the service, with action). */
    public static ActivityController<SettingsActivity> open(int appWidgetId, String action) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setClass(context, SettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

}
