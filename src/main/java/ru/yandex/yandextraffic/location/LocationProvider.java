/*
 * Supplies device location through a process-wide singleton that is also the platform
 * LocationListener. requestLocation registers for fine, low-power updates and posts a 30-second
 * LocationTimeout on the handler. The first fix cancels that timeout, reaches the stored callback
 * and unregisters; the timeout instead unregisters without calling back. The updating flag and
 * locationManager are package-visible so that LocationTimeout can read and clear them.
 * getLastLocation picks the newest cached fix from three providers and starts a fresh request when
 * that fix is missing or stale.
 */
package ru.yandex.yandextraffic.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationProvider implements LocationListener {
	/**
	 * Built by the first getInstance call; later calls ignore their Context.
	 */
	private static LocationProvider instance;
    private static final Comparator<Location> timeComparator = new LocationTimeComparator();
    private LocationCallback listener;

	/**
	 * True while a request is outstanding, and true before any request; cleared by the first fix
	 * or by the timeout, whichever comes first.
	 */
	boolean updating = true;
    
    public interface LocationCallback {
		public void onLocationReceived(Location location);
    }
	
	LocationManager locationManager = null;
    /**
     * Bound to the looper of the thread that constructs the singleton, which is where timeouts
     * run.
     */
    final Handler handler = new Handler(Looper.myLooper());

    private LocationProvider(Context context) {
    	Object ss = context.getSystemService(Context.LOCATION_SERVICE);
	    if (ss != null) {
	    	locationManager = (LocationManager)ss;
	    }
    }

    public static LocationProvider getInstance(Context context) {
    	if (instance == null) {
    		instance = new LocationProvider(context);
    	}
		return instance;
    }
    
    public void requestLocation(LocationCallback listener) {
    	// Replaces any earlier callback even when locationManager is null, in which case nothing
    	// is requested.
    	this.listener = listener;
    	if (locationManager != null) {
	    	updating = true;
	    	// Each call posts another timeout; onLocationChanged removes all pending ones at once.
	    	handler.postDelayed(new LocationTimeout(this), 30000);
	    	Criteria criteria = new Criteria();
	    	criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    	criteria.setAltitudeRequired(false);
	    	criteria.setBearingRequired(false);
	    	criteria.setCostAllowed(false);
	    	criteria.setSpeedRequired(false);
	    	criteria.setPowerRequirement(Criteria.POWER_LOW);
	    	try {
				// Asks for updates at most every 1000 ms or 1 m; exceptions from registration are
				// swallowed, which leaves the timeout to clear updating.
				locationManager.requestLocationUpdates(1000, 1, criteria, this, Looper.myLooper());
			} catch (IllegalArgumentException ex) {
			} catch (NullPointerException e) {
			}
    	}
    }
			
    public Location getLastLocation() {
    	List<Location> locations = new ArrayList<Location>();
    	locations.add(getLastKnownLocation(LocationManager.GPS_PROVIDER));
    	locations.add(getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
    	locations.add(getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    	
    	Calendar calendar = Calendar.getInstance();
    	
    	// The comparator ranks null below any fix, so the newest non-null location wins and null
    	// comes back only when all three are null.
    	Location lastLocation = Collections.max(locations, timeComparator);

    	// A missing fix, or one older than 5 minutes (300000 ms), starts a new request that keeps
    	// the callback of a pending one; the stale or null value is still returned.
    	if (lastLocation == null || (calendar.getTimeInMillis() - lastLocation.getTime() > 5 * 60 * 1000)) {
    		requestLocation(updating ? listener : null);
    	}
    	
    	return lastLocation;
    }

    private Location getLastKnownLocation(String providerName) {
    	try {
    		if (locationManager != null) {
    			Location location = locationManager.getLastKnownLocation(providerName);
		        if(location != null) {
		        	// Fixes with an accuracy radius above 10000 m are treated as absent.
		        	if(location.getAccuracy() > 10000) {
		        		return null;
		        	} else {
		        		return location;
		        	}
		        } else {
		        	return null;
		        }
    		} else {
		        return null;
    		}
    	} catch (IllegalArgumentException ex) {
            Log.d("yandexTraffic", "Cannot acces Provider " + providerName);
    		return null;
    	}
    }

	@Override
	public void onLocationChanged(Location location) {
		updating = false;
		// A null token removes every pending callback on the handler, including timeouts posted by
		// repeated requests.
		handler.removeCallbacksAndMessages(null);
		if (listener != null) {
			listener.onLocationReceived(location);
		}
		// Unregistering after the first fix makes each request deliver one location.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
		
	}

	@Override
	public void onProviderEnabled(String s) {
		
	}

	@Override
	public void onProviderDisabled(String s) {
		
	}

	public boolean isLocationAvailable() {						
		boolean isLocationAvailable = false;

		try {
			// A null locationManager makes this throw; the catch below leaves the result false.
			isLocationAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isLocationAvailable = isLocationAvailable || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// Falls back to a cached fix; this call may itself start a new request when that fix is
		// missing or stale.
		isLocationAvailable = isLocationAvailable || (getLastLocation() != null);
		return isLocationAvailable;
	}
}
