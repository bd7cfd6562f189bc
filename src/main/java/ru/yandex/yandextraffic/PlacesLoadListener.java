/*
 * Receives the loaded places, stores the list on the service and picks out the home and work
 * entries. For each one it records the place on the service and runs the matching change listener
 * once, so the current location is applied at once. It then attaches the same listener to that
 * place with onChange. Loading progress and errors are ignored.
 */
package ru.yandex.yandextraffic;

import com.yandex.runtime.Error;

import ru.yandex.places.api.Container;
import ru.yandex.places.api.Place;
import ru.yandex.places.api.PlaceType;
import ru.yandex.places.api.Places;
import ru.yandex.places.api.PlacesListener;

class PlacesLoadListener implements PlacesListener {

    final TrafficService service;

    PlacesLoadListener(TrafficService service) {
        this.service = service;
    }

    @Override
    public void onLoaded(Places places, Container container) {
        this.service.places = places;
        int size = places.size();
        for (int i = 0; i < size; ++i) {
            Place place = places.get(i);
            // Other place types are skipped; if several places share a type, the service field
            // ends up holding the last one in the list.
            if (place.getType() == PlaceType.HOME) {
                this.service.homePoint = place;
                // The listener runs here before onChange attaches it for later changes.
                this.service.homeChangeListener.run();
                this.service.homePoint.onChange(service.homeChangeListener);
            } else if (place.getType() == PlaceType.WORK) {
                this.service.workPoint = place;
                this.service.workChangeListener.run();
                this.service.workPoint.onChange(service.workChangeListener);
            }
        }
    }

    @Override
    public void onLoading(boolean loading) {
    }

    @Override
    public void onError(Error error) {
    }
}
