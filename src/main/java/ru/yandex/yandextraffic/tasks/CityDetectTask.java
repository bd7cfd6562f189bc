/*
 * Runs city detection off the main thread and then reports the outcome. detectCity first looks for
 * a city whose span box holds the point, then for the nearest city whose span-weighted distance is
 * under the limit. It writes the id through WidgetPreferences and returns true only when the
 * stored id changed. deliverResult runs on the main thread and ignores that flag: it reports
 * whatever city is stored, so the listener also hears an unchanged city.
 */
package ru.yandex.yandextraffic.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.Log;

import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

/**
 * Finds the city that contains the location, or else the nearest one. It stores the city id under
 * appWidgetId and reports the stored city's name to the listener.
 */
public class CityDetectTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private int appWidgetId;
	private WidgetPreferences prefs;
	private CityListener listener;
	private Location location;
	/**
	 * Upper bound on the weighted score, whose unit is metres multiplied by the averaged span.
	 */
	private static float maxDistance = 50 * 1000;

	public interface CityListener {
		void onCityFound(String cityName);
	}

	public CityDetectTask(Context context, int appWidgetId, CityListener listener, Location location) {
		super();

		this.context = context;
		this.appWidgetId = appWidgetId;
		this.prefs = new WidgetPreferences(context);
		this.listener = listener;
		this.location = location;
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * Does nothing when no city id is stored or when the id matches no known city.
	 */
	protected void deliverResult(Boolean result) {
		Integer cityId = prefs.getCityId(appWidgetId);
		if (cityId != null) {
			City city = City.findById(context, cityId);
			if (city != null && listener != null) {
				listener.onCityFound(city.getName(context));
			}
		}
	}

	protected Boolean detectCity(Void... unused) {
		boolean result = false;

		try {
			if (location != null) {
				Double latitude = location.getLatitude();				
				Double longitude = location.getLongitude();

				City cities[] = City.getCities(context);
				for (City city: cities) {
					Pair<Pair<Double, Double>, Pair<Double, Double>> bounds = getBounds(city);
												
					// bounds.first is the (top, right) corner and bounds.second the (bottom, left) corner.
					// The first city, in getCities order, whose box strictly contains the point
					// wins.
					if (latitude < bounds.first.first && latitude > bounds.second.first &&
							longitude < bounds.first.second && longitude > bounds.second.second) {
						Integer cityId = prefs.getCityId(appWidgetId);
						// The same city is already stored, so nothing is written and false is
						// returned.
						if (cityId != null && cityId == city.getId()) {
							return false;
						} else {
							prefs.setCityId(appWidgetId, city.getId());
							return true;
						}						
					}
				}
				
				// nearest city by distance weighted with the city's span
				float distance = maxDistance;
				City nearestCity = null;
				for (City city: cities) {
					// The distance in metres is multiplied by the mean span: spans "0.5,0.3" (mean
					// 0.4) at 20000 m score 8000, while spans averaging 1.0 at 60000 m score 60000
					// and lose.
					float cityDistance = averageSpan(city) * distanceToPoint(location, city.getLatitude(), city.getLongitude()); 
					if (cityDistance < distance) {
						distance = cityDistance;
						nearestCity = city;
					}
				}
				
				// Stores the city only when the best score is under 50000 and differs from the
				// stored id; an unchanged city falls through to false.
				if (distance < maxDistance && nearestCity != null) {
					Integer cityId = prefs.getCityId(appWidgetId);
					if (cityId == null || cityId != nearestCity.getId()) {
						prefs.setCityId(appWidgetId, nearestCity.getId());
						return true;
					}
				}
			} else {
				Log.e("yandexTraffic", "Last known location is null");
			}
		} catch (Exception ex) {
			Log.e("yandexTraffic", "Error retrieving city", ex);
		}

		// Reached only without a change, because every path that stores an id returns true itself.
		return result;
	}

	private float averageSpan(City city) {
		String[] split = city.getSpn().split(",");
		Double vspan = Double.parseDouble(split[0]);
	    Double hspan = Double.parseDouble(split[1]);
	    return (float) (0.5 * (hspan + vspan)); 
	}

	private Pair<Pair<Double, Double>, Pair<Double, Double>> getBounds(City city) {
		String[] split = city.getSpn().split(",");
		Double vspan = Double.parseDouble(split[0]);
	    Double hspan = Double.parseDouble(split[1]);
	    
		// Spans "0.6,0.4" around (50, 30) give latitude 49.8 to 50.2 from the second value and
		// longitude 29.7 to 30.3 from the first.
		double top = city.getLatitude() + (hspan / 2.0d);
		double right =	city.getLongitude() + (vspan / 2.0d);
		double bottom =	city.getLatitude() - (hspan / 2.0d);
		double left = city.getLongitude() - (vspan / 2.0d);
		return new Pair<Pair<Double, Double>, Pair<Double, Double>>(
				new Pair<Double, Double>(top, right), 
				new Pair<Double, Double>(bottom, left));
	}
	
	private float distanceToPoint(Location from, float latitude, float longitude) {
		// The provider name is empty; distanceTo uses only the coordinates and returns metres.
		Location to = new Location("");
		to.setLatitude(latitude);
		to.setLongitude(longitude);
		return from.distanceTo(to);
	}

	@Override
	protected Boolean doInBackground(Void... unused) {
		return detectCity(unused);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}	
}
