package ru.yandex.yandextraffic.settings;

class PlacesChangeListener implements ru.yandex.a.b.a_2.a_3 {
    final SettingsActivity activity;

    PlacesChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        // Any exception from applyPlaces is printed and not passed back to the caller.
        try {
            activity.applyPlaces();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
