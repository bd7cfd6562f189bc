/*
 * Signs a user in against a local passport server and starts the places model. With two widgets
 * placed and the traffic service created, it writes a home place for that account. It then checks
 * that the stored home of each widget carries that latitude and name. The order matters: account,
 * session and sync database come first, then a fresh places model, and the home is written only
 * after the service exists. The finally block logs out and stops both servers, so that later tests
 * in the process start signed out.
 */
package ru.yandex.yandextraffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.yandex.auth.AmTypes;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.datasync.DatabaseManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import ru.yandex.account.session.AccountSession;
import ru.yandex.account.ui.host.CallbackActivity;
import ru.yandex.places.api.Place;
import ru.yandex.places.api.PlacesRoot;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import trafficdata.TrafficDataServer;

/** The traffic service follows the signed-in user's places and puts them into every widget. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlacesSyncTest {
    @Test
    public void homeWrittenForTheAccountReachesEveryWidget() throws Exception {
        TrafficDataServer server = WidgetTestSupport.startServer();
        PassportFixture passport = new PassportFixture();
        Context context = RuntimeEnvironment.getApplication();
        try {
            // a user signed in before: the app starts with the account library's current account
            passport.start(context);
            // The token addUser returns is what the account is built with, and "3002" is passed as
            // the uid in both places.
            String xToken = passport.server.addUser("widget.user", "3002", "Widget User");
            YandexAccount account = YandexAccount.newInstance("widget.user", xToken, "login", "3002",
                    AmTypes.Affinity.PROD);
            YandexAccountManager.from(context).addAccount(account);
            YandexAccountManager.from(context).setCurrentAccount(account);
            AccountSession.initialize(context, PassportFixture.CLIENT_ID, PassportFixture.CLIENT_SECRET);
            DatabaseManagerFactory.initialize(context);
            DatabaseManagerFactory.getInstance().initialize("uuid", "device");
            // A model left from earlier in the process is replaced, so the new one starts from the
            // signed-in state set above.
            newModel();
            int big = WidgetTestSupport.placeWidget(TrafficInformerBig.class, 300, 250);
            int wide = WidgetTestSupport.placeWidget(TrafficInformerWide.class, 250, 40);
            // Only create() runs; no start command is delivered.
            Robolectric.buildService(TrafficService.class).create();
            idle();

            WidgetTestSupport.writeHome(55.73, 37.59, "Lva Tolstogo 16, Moscow", "Lva Tolstogo 16");
            // Lets the update caused by the write reach the widget preferences before they are
            // read.
            idle();

            WidgetPreferences prefs = new WidgetPreferences(context);
            for (int id : new int[] {big, wide}) {
                // Latitude is stored as text, so 55.73 reads back as "55.73".
                assertEquals("55.73", prefs.getHomeLocation(id).getLatitude());
                assertEquals("Lva Tolstogo 16", prefs.getHomeLocation(id).getName());
            }
        } finally {
            // Logs out through a session bound to an unstarted CallbackActivity; the idle that
            // follows lets the logout finish before the servers stop.
            new AccountSession(Robolectric.buildActivity(CallbackActivity.class).get()).logOut();
            idle();
            passport.stop();
            WidgetTestSupport.stopServer(server);
        }
    }

    /** PlacesRoot is created once per process; this makes the one a fresh start creates. */
    private static void newModel() throws Exception {
        // Reads the private static field by reflection; the old model is detached from the global
        // session listeners and the field cleared, so that initialize builds a new one. The cast
        // assumes the old model is a session listener.
        Field instance = PlacesRoot.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object old = instance.get(null);
        if (old != null) {
            AccountSession.removeGlobalListener((AccountSession.SessionListener) old);
            instance.set(null, null);
        }
        PlacesRoot.initialize("Home", "Work", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
