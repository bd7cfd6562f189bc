package ru.yandex.yandextraffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import com.yandex.mapkit.geometry.Point;

import ru.yandex.places.api.PlaceType;
import ru.yandex.places.api.Places;
import ru.yandex.places.api.PlacesRoot;
import ru.yandex.yandextraffic.api.TrafficApi;
import trafficdata.TrafficDataServer;

/**
 * Shared steps of the widget tests: the traffic data stand-in, placing a widget the way a launcher does
 * (provider xml from the manifest, bind, APPWIDGET_UPDATE broadcast), running the service intents the app
 * sends, and waiting for the background tasks. Also clears the process-wide caches the code keeps in
 * static fields, which outlive one test in Robolectric's class loader.
 */
public final class WidgetTestSupport {
    public static final String SERVER_PROPERTY = "ru.yandex.yandextraffic.api.server";
    private static int nextWidgetId = 1;

    private WidgetTestSupport() {
    }

    public static TrafficDataServer startServer() throws Exception {
        resetStatics();
        TrafficDataServer server = TrafficDataServer.start(0);
        System.setProperty(SERVER_PROPERTY, server.url());
        return server;
    }

    public static void stopServer(TrafficDataServer server) {
        TrafficApi.shutdown();
        System.clearProperty(SERVER_PROPERTY);
        if (server != null) {
            server.stop();
        }
    }

    /** A home written into the places model (the current user's, or the anonymous one). */
    public static void writeHome(double lat, double lon, String address, String name) {
        Places places = PlacesRoot.loadModel().getModel();
        for (int i = 0; i < places.size(); i++) {
            if (places.get(i).getType() == PlaceType.HOME) {
                places.get(i).update(new Point(lat, lon), address, name);
            }
        }
    }

    public static void resetStatics() throws Exception {
        clear("ru.yandex.yandextraffic.preferences.PreferenceStore", "cache");
        clear("ru.yandex.yandextraffic.preferences.WidgetPreferences", "bitmapCache");
        clear("ru.yandex.yandextraffic.preferences.WidgetPreferences", "pointMapCache");
        clear("ru.yandex.yandextraffic.widget.WidgetHelper", "widgets");
        clear("ru.yandex.yandextraffic.TrafficWidgetProvider", "pendingIntents");
        Field instance = Class.forName("ru.yandex.yandextraffic.location.LocationProvider").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TrafficApi.shutdown();
    }

    private static void clear(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /** A fresh GPS fix, as the location shadows deliver it. */
    public static Location fix(double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        return location;
    }

    /**
     * Installs the provider as its manifest entry and appwidget-provider xml declare it, binds a new id
     * (options = the launcher's size in dp, or none) and sends the launcher's APPWIDGET_UPDATE.
     */
    public static int placeWidget(Class<?> providerClass, int minWidth, int maxHeight) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, providerClass);
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = receiver.loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.getEventType() != XmlResourceParser.START_TAG) {
            xml.next();
        }
        String ns = "http://schemas.android.com/apk/res/android";
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        info.initialLayout = xml.getAttributeResourceValue(ns, "initialLayout", 0);
        info.configure = new ComponentName(context.getPackageName(), xml.getAttributeValue(ns, "configure"));
        ShadowAppWidgetManager shadow = shadowOf(AppWidgetManager.getInstance(context));
        shadow.addInstalledProvider(info);
        int id = nextWidgetId++;
        Bundle options = new Bundle();
        if (minWidth > 0) {
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        }
        shadow.setAllowedToBindAppWidgets(true);
        AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(id, component, options);
        // as the system does: the update goes to this provider only
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass() == providerClass) {
                wrapper.getBroadcastReceiver().onReceive(context, update);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Alarms the app has set (each refresh ends by scheduling the next one). */
    public static int alarms() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** Idles the main looper (Volley deliveries, onPostExecute) while the background tasks run. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // the widget is redrawn one second after the level update
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
