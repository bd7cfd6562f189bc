/*
 * Runs 30 seconds after a request; if no fix has arrived, it unregisters the provider and clears
 * its updating flag without calling the callback.
 */
package ru.yandex.yandextraffic.location;

class LocationTimeout implements Runnable {

	final LocationProvider provider;
	
	LocationTimeout(LocationProvider provider) {
		this.provider = provider;
	}

	@Override
	public void run() {
		if (provider.updating) {
			provider.locationManager.removeUpdates(provider);
			provider.updating = false;
		}
	}
}
