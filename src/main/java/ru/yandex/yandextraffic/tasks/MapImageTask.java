/*
 * Downloads a static traffic map for the widget's city, sized to the widget, and stores the bitmap
 * in WidgetPreferences. renderMap runs in the background and fetches at most once per ten minutes,
 * unless a listener is set, in which case it always fetches. onPostExecute then hands the stored
 * bitmap to the listener. setListener must therefore be called before execute for both the bypass
 * and the callback to apply.
 */
package ru.yandex.yandextraffic.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Calendar;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

public class MapImageTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private int appWidgetId;
	private WidgetPreferences prefs;
	private MapListener listener;
	/**
	 * Passed to fetchBitmap as Volley's cache flag.
	 */
	private boolean useCache;
	
	public interface MapListener {
		void onMapRendered(Bitmap bitmap);
	}

	public MapImageTask(Context context, int appWidgetId, boolean useCache) {
		super();

		this.context = context;
		this.appWidgetId = appWidgetId;
		this.prefs = new WidgetPreferences(context);
		this.useCache = useCache;
	}
	

	public void setListener(MapListener listener) {
		this.listener = listener;
	}

	protected void notifyListener(Void result) {
		if (listener != null) {
			// Reports the stored bitmap, which is the previous one if this run was skipped or
			// failed.
			listener.onMapRendered(prefs.getBitmap(appWidgetId));			
		}
	}

	public Void renderMap(Void... unused) {
		Calendar calendar = Calendar.getInstance();
		Calendar lastUpdate = prefs.getLastUpdateMap(appWidgetId);
		if (listener != null || (lastUpdate == null || (calendar.getTimeInMillis() - lastUpdate.getTimeInMillis()) >= 10 * 60 * 1000)) {
			// last update more than 10 min ago
			Log.d("yandexTraffic", "Start map update");
			try {
				Integer cityId = prefs.getCityId(this.appWidgetId);
				if (cityId != null) {
					City city = City.findById(context, cityId);
					if (city != null) {
						TrafficWidget widget = WidgetHelper.get(context, this.appWidgetId);
						if (widget != null) {
							int widgetWidth = widget.getContentWidth();
							int widgetHeight = widget.getContentHeight();
							Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							
							// Each side is capped by the display size and then raised to at least
							// 200 px: a 180x400 widget on a 1080x1920 display requests 200x400.
							int sizeX = widgetWidth <= size.x ? widgetWidth : size.x;
							int sizeY = widgetHeight <= size.y ? widgetHeight : size.y;
							
							if (sizeX < 200) sizeX = 200;
							if (sizeY < 200) sizeY = 200;
							
							// A positive zoom puts z in the URL; otherwise the city's span is
							// used.
							Integer zoom = prefs.getMapZoom(context, this.appWidgetId);							
								
							String url = TrafficApi.buildStaticMapUrl(city.getLongitude(), city.getLatitude(), city.getSpn(), zoom, sizeX, sizeY);
							Bitmap bitmap = TrafficApi.fetchBitmap(url, context, useCache);

							if (bitmap != null) {
								Bitmap updatedBitmap = bitmap;
								if (bitmap.getConfig() == null) {
									// A bitmap with no known config is copied into an immutable
									// RGB_565 bitmap before it is stored.
									updatedBitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
								}
								prefs.setBitmap(this.appWidgetId, updatedBitmap);
								// The timestamp moves only on success, so a failed fetch is
								// retried on the next run.
								prefs.setLastUpdateMap(this.appWidgetId, Calendar.getInstance());
							}
						}
					}
				}					
			} catch (Exception ex) {
				Log.e("yandexTraffic", "Error retrieving map image", ex);
			}
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... unused) {
		return renderMap(unused);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		notifyListener(result);
	}
}
