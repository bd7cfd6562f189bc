package ru.yandex.yandextraffic;

import android.os.Looper;

import java.util.concurrent.Callable;

import ru.yandex.yandextraffic.api.TrafficApi;
import trafficdata.TrafficDataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test steps shared by the plugin tests: the traffic data stand-in with TrafficApi pointed at it (and the
 * process-wide caches cleared), and a wait that keeps the main looper running while background requests complete.
 */
public class PluginServer {
    private final TrafficDataServer server;

    public PluginServer() throws Exception {
        WidgetTestSupport.resetStatics();
        server = TrafficDataServer.start(0);
        System.setProperty("ru.yandex.yandextraffic.api.server", server.url());
    }

    public void stop() {
        TrafficApi.shutdown();
        System.clearProperty("ru.yandex.yandextraffic.api.server");
        server.stop();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
