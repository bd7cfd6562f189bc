/*
 * Runs the application through a device-like start and the host's follow-up steps under
 * Robolectric, printing each outcome and saving a PNG of every widget and screen. run boots twice
 * to see whether the stored uuid survives. It then places four widget kinds against a local
 * traffic data server, replays the services they started, and waits for one alarm per widget.
 * Finally it reads and draws each widget and opens the settings screen for the last one. idle
 * drains the main looper after each step, so that posted work finishes before its result is read.
 */
package ru.yandex.yandextraffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.yandex.auth.accountops.AppStartup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.yandex.places.api.PlacesRoot;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.settings.SettingsActivity;
import trafficdata.TrafficDataServer;

/**
 * The start command's host (see README): Robolectric creates the Application from the manifest as a
 * device would; this class then does the host's part — a second boot, placing each widget kind and
 * delivering its update against the traffic data stand-in, opening the settings screen — printing
 * what happened and writing a screenshot of each widget and screen to target/screens.
 * Not a test: run it with `mvn test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * Resolved against the process's working directory, so a Maven run from the module writes into
     * its target folder.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Controllers keyed by service class name, so a service started again reuses its created
     * instance and is not created twice, as the system keeps one instance per started service.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Pre-incremented before each start, so the first onStartCommand gets id 1 and each later
     * start a new id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Robolectric has already created the manifest's Application and run its onCreate when the
        // test starts; the cast fails if the manifest names another class.
        TrafficApplication app = (TrafficApplication) RuntimeEnvironment.getApplication();
        idle();
        // Kept to compare with the uuid read after the second boot.
        String uuid = new WidgetPreferences(app).getUuid();
        say("onCreate finished: account library started: %s, uuid stored: %s, places model created: %s",
                AppStartup.isInitialized(), uuid, PlacesRoot.loadModel() != null);

        // A second onCreate in the same process imitates another boot; the comparison below shows
        // whether startup kept or overwrote the stored uuid.
        app.onCreate();
        idle();
        say("second boot: stored uuid %s", uuid.equals(new WidgetPreferences(app).getUuid()) ? "reused" : "replaced");

        TrafficDataServer server = WidgetTestSupport.startServer();
        try {
            WidgetTestSupport.fix(55.755814, 37.617635);
            // Parallel arrays: sizes[i] is the width and height for kinds[i], e.g.
            // TrafficInformerWide at 300 by 150; the same numbers go through dp() for its
            // screenshot.
            Class<?>[] kinds = {TrafficInformerTight.class, TrafficInformerWide.class, TrafficInformerBig.class, TrafficInformer2x2.class};
            int[][] sizes = {{40, 40}, {300, 150}, {300, 250}, {150, 150}};
            int[] ids = new int[kinds.length];
            for (int i = 0; i < kinds.length; i++) {
                ids[i] = WidgetTestSupport.placeWidget(kinds[i], sizes[i][0], sizes[i][1]);
            }
            // as the system does: the services the widgets started run their commands
            runStartedServices();
            // each refresh ends by scheduling the widget's next one
            WidgetTestSupport.await(() -> WidgetTestSupport.alarms() == kinds.length);
            // Each refresh has now run, so the manager holds the latest remote views for every id.
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            for (int i = 0; i < kinds.length; i++) {
                // Robolectric's getViewFor inflates the remote views last set for that id into a
                // real view that can be searched and drawn.
                View view = shadowOf(manager).getViewFor(ids[i]);
                TextView level = view.findViewById(R.id.traffic_level);
                TextView city = view.findViewById(R.id.city_label);
                // A layout may lack either text view, so a missing one prints "-" instead of
                // failing.
                say("%s placed as widget %d: level %s, city %s; %s", kinds[i].getSimpleName(), ids[i],
                        level == null ? "-" : level.getText(), city == null ? "-" : city.getText(),
                        shot(kinds[i].getSimpleName(), view, dp(sizes[i][0]), dp(sizes[i][1])));
            }
            // The settings screen is opened for the last placed widget, the TrafficInformer2x2
            // one.
            int id = ids[ids.length - 1];

            // The widget id travels in EXTRA_APPWIDGET_ID, as when the system opens a widget's
            // configuration; setup() runs create, start and resume.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    new android.content.Intent(app, SettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                    .setup().get();
            idle();
            View screen = settings.getWindow().getDecorView();
            // The decor view holds the whole window, drawn at 1080 by 1920 pixels.
            say("settings screen opened for widget %d: %s", id, shot("settings", screen, 1080, 1920));
        } finally {
            // Runs even when a step throws, so the server's port and threads are released.
            WidgetTestSupport.stopServer(server);
        }
    }

    /** As the system does: a started service is created once, then each start reaches onStartCommand. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        android.content.Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty; a service started during another's command is also handled in this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                // The unchecked cast assumes the component named in the intent is a Service
                // subclass.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            say("%s started with %s", intent.getComponent().getShortClassName(), intent.getAction());
            // Flags 0 mark an ordinary start, not a redelivery.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs work the commands posted to the main looper before the caller waits on alarms.
        idle();
    }

    private static int dp(int value) {
        // Truncates toward zero: at density 1.5, 40 becomes 60 pixels and 25 becomes 37.
        return (int) (value * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
    }

    private static String shot(String name, View view, int width, int height) throws Exception {
        // A view that is not attached to a window has no size until it is measured with EXACTLY
        // specs and laid out at the origin; without that it would draw nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // ARGB_8888 keeps transparency, which the PNG preserves.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        // An earlier file with the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "screenshot " + file;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String format, Object... args) {
        System.out.println("[app] " + String.format(format, args));
    }
}
