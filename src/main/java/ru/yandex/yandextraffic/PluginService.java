/*
 * Base service that keeps traffic widgets refreshed. On creation it opens the database once,
 * builds the widget storage, and registers receivers for connectivity, screen and minute-tick
 * broadcasts, which feed synthetic intents back into handleIntent. Start requests also go straight
 * to handleIntent, which subclasses implement. Static helpers gather widget ids from the three
 * provider classes, keep those whose stored size matches their provider, and arm one repeating
 * elapsed-time alarm from the shortest stored update period.
 */
package ru.yandex.yandextraffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.Vector;

import ru.yandex.yandextraffic.preferences.WidgetStorage;
import ru.yandex.yandextraffic.util.IntArrayList;
import ru.yandex.yandextraffic.widgets.WidgetIds;
import ru.yandex.yandextraffic.widgets.WidgetSize;

public abstract class PluginService extends Service {
    /**
     * The widget manager is asked for the ids of each provider class separately, so callers can
     * still tell which size each id came from.
     */
    protected static WidgetIds getWidgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] idsTight = manager.getAppWidgetIds(new ComponentName(context, TrafficInformerTight.class));
        int[] idsWide = manager.getAppWidgetIds(new ComponentName(context, TrafficInformerWide.class));
        int[] idsBig = manager.getAppWidgetIds(new ComponentName(context, TrafficInformerBig.class));
        return new WidgetIds(idsTight, idsWide, idsBig);
    }

    /**
     * Handles an intent delivered to the service or forwarded by its receivers.
     *
     * @param intent
     */
    public abstract void handleIntent(Intent intent);

    @Override
    public void onCreate() {
        Log.d("yandexTraffic", "Service started");
        try {
            // The readable database is opened and closed once at start. Any exception is swallowed
            // so the rest of onCreate still runs.
            SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
            db.close();
        } catch (Exception ex) {

        }
        AppWidgetManager.getInstance(this);
        storage = new WidgetStorage(this);
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        stateFilter.addAction(Intent.ACTION_SCREEN_ON);
        stateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Both receivers are registered on the service context and unregistered in onDestroy.
        // StateReceiver also toggles the tick receiver when the screen turns on and off.
        registerReceiver(stateReceiver, stateFilter);
        registerReceiver(timeTickReceiver, timeTickFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Each unregister has its own try. The tick receiver may already be unregistered after a
        // screen-off, and the resulting exception would otherwise skip the second call and
        // super.onDestroy.
        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception ex) {
        }

        try {
            unregisterReceiver(timeTickReceiver);
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    protected WidgetStorage storage;
    private BroadcastReceiver stateReceiver = new StateReceiver(this);
    /**
     * Not private, because StateReceiver registers and unregisters this receiver with
     * timeTickFilter on screen changes.
     */
    public BroadcastReceiver timeTickReceiver = new TimeTickReceiver(this);
    IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

    /**
     * Wrapping the array as a List lets callers merge ids with addAll and test them with contains.
     */
    protected static List wrapIds(int[] appWidgetIds) {
        return new IntArrayList(appWidgetIds);
    }

    /**
     * Takes the smallest stored period over all size-matched widgets, skipping null and -1, and
     * arms a single repeating alarm that sends updateAllWidgets to TrafficPluginService. For
     * example, periods 900000, -1 and 300000 give 300000.
     */
    public static void scheduleUpdates(Context context, boolean immediate) {
        List widgetIds = getAllWidgetIds(context);
        WidgetStorage storage = new WidgetStorage(context);
        long minUpdateTime = -1;
        for (Object widgetIdObject : widgetIds) {
            Integer widgetId = (Integer) widgetIdObject;
            Long updateTime = storage.getUpdatePeriod(widgetId);
            if (updateTime != null && updateTime != -1) {
                // -1 means no period has been seen yet, so the first valid period is taken as is,
                // and later ones replace it only when smaller.
                minUpdateTime = (minUpdateTime != -1 && minUpdateTime <= updateTime) ? minUpdateTime : updateTime;
            }
        }
        Log.d("yandexTraffic", "Calculated period = " + minUpdateTime);
        // With no period stored, an immediate request still fires now, and 0 becomes both the
        // trigger offset and the repeat interval. Without immediate, -1 reaches the cancel branch.
        if (minUpdateTime == -1 && immediate) {
            minUpdateTime = 0;
        }
        Log.d("yandexTraffic", "Setting alarm for update with updateRate " + minUpdateTime);
        Intent updateIntent = new Intent(context, TrafficPluginService.class);
        updateIntent.setAction("ru.yandex.yandextraffic.intent.updateAllWidgets");
        // The fixed action, data URI and request code 0 identify the PendingIntent, so
        // FLAG_CANCEL_CURRENT replaces any earlier one and cancel targets the same alarm.
        updateIntent.setData(Uri.parse("yandexTrafficPlugin://updateAllWidgets"));
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (minUpdateTime >= 0) {
            alarmManager.cancel(alarmIntent);
            // Elapsed realtime keeps the schedule independent of wall-clock changes. Immediate
            // fires now; otherwise a period of 300000 puts the first trigger five minutes ahead.
            long triggetAtTime = SystemClock.elapsedRealtime();
            if (!immediate) {
                triggetAtTime += minUpdateTime;
            }
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggetAtTime, minUpdateTime, alarmIntent);
        } else {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Merges tight, wide and big ids in that order, then keeps only ids whose stored size matches
     * their provider. If an id appears under several providers, the later check wins, so Big
     * overrides Normal, which overrides Tiny.
     */
    protected static List getAllWidgetIds(Context context) {
        List widgetIds = new Vector();
        WidgetIds widgetIdsObject = PluginService.getWidgetIds(context);
        final List smallIds = wrapIds(widgetIdsObject.getTightIds());
        widgetIds.addAll(smallIds);
        final List mediumIds = wrapIds(widgetIdsObject.getWideIds());
        widgetIds.addAll(mediumIds);
        final List bigIds = wrapIds(widgetIdsObject.getBigIds());
        widgetIds.addAll(bigIds);
        List result = new Vector(widgetIds.size());
        WidgetStorage storage = new WidgetStorage(context);
        for (Object appWidgetIdObject : widgetIds) {
            int appWidgetId = (Integer) appWidgetIdObject;
            WidgetSize size = null;
            if (smallIds.contains(appWidgetId)) {
                size = WidgetSize.Tiny;
            }
            if (mediumIds.contains(appWidgetId)) {
                size = WidgetSize.Normal;
            }
            if (bigIds.contains(appWidgetId)) {
                size = WidgetSize.Big;
            }
            if (size != null && storage.matchesSize(appWidgetId, size)) {
                result.add(appWidgetId);
            }
        }
        return result;

    }
}
