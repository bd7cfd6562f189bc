/*
 * Fetches the traffic forecast for the widget's city, at most once a minute per widget, and saves
 * it in WidgetPreferences as a map of levels sorted by time. updateForecast runs in the
 * background: it resolves the city's region id, downloads the shared forecast JSON and hands it to
 * parseForecast. onPostExecute then notifies the listener on the main thread whether or not
 * anything changed.
 */
package ru.yandex.yandextraffic.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

public class ForecastTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private int appWidgetId;
	private WidgetPreferences prefs;
	private ForecastListener listener;
	
	public interface ForecastListener {
		void onForecastUpdated();
	}

	public ForecastTask(Context context, ForecastListener listener, int appWidgetId) {
		super();

		this.context = context;
		this.appWidgetId = appWidgetId;
		this.prefs = new WidgetPreferences(context);
		this.listener = listener;
	}

	protected void notifyListener(Void result) {
		if (listener != null) {
			listener.onForecastUpdated();
		}
	}

	protected Void updateForecast(Void... unused) {
		Calendar calendar = Calendar.getInstance();
		Calendar lastUpdate = prefs.getLastUpdateForecast(appWidgetId);
		// A missing timestamp, or one at least 60000 ms old, allows a fetch; otherwise the stored
		// map stays as it is.
		if (lastUpdate == null || calendar.getTimeInMillis() - lastUpdate.getTimeInMillis() >= 60 * 1000) {
			// last update more than 1 min ago
			Log.d("yandexTraffic", "Start forecast update");
			try {
				Integer cityId = prefs.getCityId(this.appWidgetId);
				if (cityId != null) {
					City city = City.findById(context, cityId);
					if (city != null) {
						int regionId = city.getRegionId();
						String data = TrafficApi.fetchText(TrafficApi.getForecastUrl(), context);
						parseForecast(data, regionId);
						// Stamped even when the fetch returned null or the region was absent, so a
						// failed attempt still waits a minute before the next one.
						prefs.setLastUpdateForecast(this.appWidgetId, Calendar.getInstance());	
					}
				}					
			} catch (Exception ex) {
				Log.e("yandexTraffic", "Error retrieving forecast", ex);
			}
		}
		return null;
	}

	private boolean parseForecast(String data, int regionId) {
		if (data == null) {
			return false;
		}
		
		try {
			JSONObject root = new JSONObject(data);			
			// The top-level object is keyed by region id as a string, e.g. region 7 is looked up
			// under "7".
			if (root.has(String.valueOf(regionId))) {
				JSONObject region = root.getJSONObject(String.valueOf(regionId));
				if (region != null) {
					JSONObject jams = region.getJSONObject("jams");
					
					// The TreeMap keeps entries in ascending order of their integer keys, whatever
					// order the JSON keys arrive in.
					TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
										
						Iterator<String> it = jams.keys();
					while (it.hasNext()) {
						String time = it.next();
						try {
							JSONObject point = jams.getJSONObject(time);
							int level = point.getInt("from");
							// An entry that is not an object or lacks an integer "from" is
							// skipped; a key that is not an integer throws NumberFormatException,
							// which reaches the outer catch.
							map.put(Integer.parseInt(time), level);
						} catch (JSONException ignored) {}
					}

					prefs.setPointMap(this.appWidgetId, map);
				}
				return true;
			} else {
				// A region missing from the response leaves the previous map untouched.
				return false;
			}
		} catch (Exception ex) {
			// Any other failure, including a region without "jams", clears the stored map.
			prefs.setPointMap(this.appWidgetId, null);
			Log.i("yandexTraffic", "Exception in parse forecast", ex);
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	protected Void doInBackground(Void... unused) {
		return updateForecast(unused);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		notifyListener(result);
	}	
}
