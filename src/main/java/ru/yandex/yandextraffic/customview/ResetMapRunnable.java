/*
 * Posted to the main looper on a city change: it clears the map image to transparent and reloads
 * through startLoading.
 */
package ru.yandex.yandextraffic.customview;

class ResetMapRunnable implements Runnable {
    final MapScaleControlView view;

    ResetMapRunnable(MapScaleControlView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.mapImage.setImageResource(android.R.color.transparent);
        view.startLoading();
    }
}
